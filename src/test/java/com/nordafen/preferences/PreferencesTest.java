/*
 * Tests the custom preference classes. Each one is built reflectively through its (Context,
 * AttributeSet) constructor from attributes made with Robolectric's AttributeSetBuilder. It is
 * then added to an empty PreferenceScreen in a hosted PreferenceFragmentCompat and registered as a
 * listener on that screen's SharedPreferences. Tests write to those preferences directly and check
 * that checked state, values, summaries and row widgets follow; they also check what clicks and
 * setters store. Several preferences share one long under their store key and each changes only
 * the bits of its mask. App supplies per-key defaults that win over the XML default.
 */
package com.nordafen.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordafen.miwallpaper.flag.R;
import com.nordafen.prefs.PrefsManager;
import com.nordafen.res.Resources2;
import com.nordafen.view.AppCompatFrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The preference controls on a PreferenceFragmentCompat screen, built as the XML inflater builds
 * them, and the view helpers. The caller's part: an application giving the app defaults, the
 * screen's preferences registered for changes of the screen's shared preferences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PreferencesTest.App.class)
public class PreferencesTest {
	public static class App extends Application implements PreferenceDefaults {
		final Map<String, Object> defaults = new HashMap<>();

		@Override
		public Object getDefault(String key, Object effectiveDefault) {
			// A key present in the map wins even when its value is null; otherwise the passed-in
			// default applies. Tests fill the map before adding the preference that reads it.
			return defaults.containsKey(key) ? defaults.get(key) : effectiveDefault;
		}

		@Override
		public PrefsManager getConfig() {
			// Each call makes a new PrefsManager over the config preferences.
			return new PrefsManager(this, "config");
		}
	}

	public static class Host extends AppCompatActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// Set before super.onCreate so the fragment and the AppCompat widgets inflate with
			// AppTheme's attributes.
			setTheme(R.style.AppTheme);
			super.onCreate(savedInstanceState);
			// commitNow adds the fragment synchronously, so setUp can find it by container ID
			// right after setup.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Screen()).commitNow();
		}
	}

	public static class Screen extends PreferenceFragmentCompat {
		/**
		 * Left empty because setUp installs the screen itself.
		 */
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		}
	}

	public static class Sample implements TextStylePreference.TextSampleProvider {
		@Override
		public CharSequence provideSample(PrefsManager prefsRoot, TextStylePreference.TextStyle style, Object model) {
			// The sample is the style's string form, which the text-style test reads in its
			// summary.
			return style.toString();
		}
	}

	private ActivityController<Host> controller;
	private Screen fragment;
	private PreferenceScreen screen;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(Host.class).setup();
		fragment = (Screen) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		PreferenceManager manager = fragment.getPreferenceManager();
		// An empty screen from the fragment's own manager, so added preferences use its context
		// and the same SharedPreferences that prefs holds.
		screen = manager.createPreferenceScreen(manager.getContext());
		fragment.setPreferenceScreen(screen);
		prefs = manager.getSharedPreferences();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private static App app() {
		return (App) RuntimeEnvironment.getApplication();
	}

	private static AttributeSet attrs(Object... idsAndValues) {
		org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		for (int i = 0; i < idsAndValues.length; i += 2) {
			builder.addAttribute((Integer) idsAndValues[i], (String) idsAndValues[i + 1]);
		}
		return builder.build();
	}

	/** Builds a preference as the inflater does, puts it on the screen and registers it for changes. */
	private <T extends Preference> T add(Class<T> type, Object... idsAndValues) throws Exception {
		// The two-argument constructor is the one the inflater calls, so every preference tested
		// here must declare it.
		T preference = type.getConstructor(android.content.Context.class, AttributeSet.class)
				.newInstance(screen.getContext(), attrs(idsAndValues));
		screen.addPreference(preference);
		// The cast requires each preference type to implement OnSharedPreferenceChangeListener.
		// This registration is what makes later direct prefs edits update the preference.
		prefs.registerOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) preference);
		return preference;
	}

	/** Lets the screen bind its rows and returns the preference's row. */
	private View show(Preference preference) {
		// Idling lets the list adapter take in the added preferences and bind their rows.
		// findViewHolderForAdapterPosition gives null for a row that is not laid out.
		shadowOf(Looper.getMainLooper()).idle();
		int position = ((PreferenceGroup.PreferencePositionCallback) fragment.getListView().getAdapter()).getPreferenceAdapterPosition(preference);
		return fragment.getListView().findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void flagsPreferenceChecksAndClearsItsBitBesideSiblings() throws Exception {
		// flags has bit 0 set, so bold (value 1, mask 1) starts checked and italic (value 2, mask
		// 2) starts unchecked.
		prefs.edit().putLong("flags", 1L).commit();
		FlagsPreference bold = add(FlagsPreference.class, android.R.attr.key, "bold", android.R.attr.defaultValue, "false", R.attr.store, "flags", R.attr.value, "1", R.attr.mask, "1");
		FlagsPreference italic = add(FlagsPreference.class, android.R.attr.key, "italic", android.R.attr.defaultValue, "false", R.attr.store, "flags", R.attr.value, "2", R.attr.mask, "2");
		assertTrue(bold.isChecked());
		assertFalse(italic.isChecked());

		// Each click changes only its own mask. Italic sets bit 1, taking flags from 1 to 3, and
		// bold then clears bit 0, taking it from 3 to 2.
		italic.performClick();
		assertEquals(3L, prefs.getLong("flags", 0));
		bold.performClick();
		assertEquals(2L, prefs.getLong("flags", 0));
		assertFalse(bold.isChecked());
		assertTrue(italic.isChecked());
	}

	@Test
	public void flagsListPreferenceMapsEntriesToBitsAndBackWithSummary() throws Exception {
		// Roboto, Open Sans, Lato are bits 4, 5, 6; bit 0 belongs to another preference.
		prefs.edit().putLong("flags", 0x31L).commit();
		// Mask 240 is 0xF0, bits 4 to 7, with shift 4. The stored 0x31 gives (0x31 & 0xF0) >> 4 =
		// 3, which selects the first two entries.
		FlagsListPreference list = add(FlagsListPreference.class, android.R.attr.key, "fonts", android.R.attr.summary, "None",
				android.R.attr.entries, "@array/fontsSans", android.R.attr.entryValues, "@array/fontsSans",
				android.R.attr.defaultValue, "@array/fontsSans", R.attr.store, "flags", R.attr.mask, "240", R.attr.shift, "4");
		Set<String> stored = new HashSet<>(Arrays.asList("Roboto", "Open Sans"));
		assertEquals(stored, list.getValues());
		TextView summary = show(list).findViewById(android.R.id.summary);
		assertEquals(stored, new HashSet<>(Arrays.asList(summary.getText().toString().split(", "))));

		// With the key removed, the XML default applies, which is the whole array. getFlags then
		// shows bits 4 to 6 as 0x70.
		prefs.edit().remove("flags").commit();
		assertEquals(new HashSet<>(Arrays.asList("Roboto", "Open Sans", "Lato")), list.getValues());
		assertEquals(0x70L, list.getFlags());

		// 0x21 is bit 0 plus bit 5, so only Open Sans is selected and the summary becomes that
		// entry alone.
		prefs.edit().putLong("flags", 0x21L).commit();
		assertEquals(Collections.singleton("Open Sans"), list.getValues());
		assertEquals("Open Sans", list.getSummary());

		list.setValues(Collections.singleton("Lato"));
		// Lato is bit 6, 0x40. Bit 0, which is outside the mask, is kept, giving 0x41.
		assertEquals(0x41L, prefs.getLong("flags", 0));
		assertEquals("Lato", list.getSummary());

		list.setValues(Collections.<String>emptySet());
		// An empty set clears only the masked bits, leaving 0x1, and the summary falls back to the
		// XML summary None.
		assertEquals(0x1L, prefs.getLong("flags", 0));
		assertEquals("None", list.getSummary());
	}

	@Test
	public void switchPreferenceFallsBackToAppDefaultThenXmlDefault() throws Exception {
		app().defaults.put("shadow", true);
		// The app default true for shadow overrides its XML false. glow has no app default, so its
		// XML true applies.
		SwitchPreference shadow = add(SwitchPreference.class, android.R.attr.key, "shadow", android.R.attr.defaultValue, "false");
		SwitchPreference glow = add(SwitchPreference.class, android.R.attr.key, "glow", android.R.attr.defaultValue, "true");
		assertTrue(shadow.isChecked());
		assertTrue(glow.isChecked());

		prefs.edit().putBoolean("shadow", false).commit();
		assertFalse(shadow.isChecked());
		// Removing the stored value brings back the app default, not the XML one.
		prefs.edit().remove("shadow").commit();
		assertTrue(shadow.isChecked());
	}

	@Test
	public void sliderPreferenceReadsItsFloatAndGivesItsSummaryBucket() throws Exception {
		// Buckets over 10..20: Sans serif, Serif, Display, Handwriting.
		app().defaults.put("speed", 15f);
		// The app default 15 over 10..20 normalizes to (15 - 10) / (20 - 10) = 0.5 and lands in
		// the third of four buckets, Display. The seek bar sits at half its max.
		SliderPreference slider = add(SliderPreference.class, android.R.attr.key, "speed", android.R.attr.defaultValue, "10.0",
				android.R.attr.layout, "@layout/preference_widget_seekbar", R.attr.summaries, "@array/fontSectionNames",
				R.attr.minValue, "10", R.attr.maxValue, "20");
		assertEquals(0.5f, slider.getNormalizedValue(), 0f);
		View row = show(slider);
		assertEquals(15f, slider.getValue(), 0f);
		assertEquals("Display", ((TextView) row.findViewById(android.R.id.summary)).getText().toString());
		SeekBar seekBar = row.findViewById(Resources2.id.seekbar);
		assertEquals(seekBar.getMax() / 2, seekBar.getProgress());

		// At maxValue the summary takes the last bucket and the bar its max, both updated through
		// the change listener.
		prefs.edit().putFloat("speed", 20f).commit();
		assertEquals("Handwriting", slider.getSummary());
		assertEquals(seekBar.getMax(), seekBar.getProgress());
	}

	@Test
	public void colorPreferenceKeepsColourAndOnOffBitAndDisablesDependentsWhenOff() throws Exception {
		prefs.edit().putInt("textColor", 0xff00ff00).commit();
		// The colour is kept under textColor, while the on/off state is bit 2 of flags (value and
		// mask 4).
		ColorPreference color = add(ColorPreference.class, android.R.attr.key, "textColor", android.R.attr.widgetLayout, "@layout/pref_color_widget",
				R.attr.store, "flags", R.attr.value, "4", R.attr.mask, "4");
		Preference dependent = new Preference(screen.getContext());
		dependent.setKey("textShadow");
		screen.addPreference(dependent);
		dependent.setDependency("textColor");
		View row = show(color);
		assertTrue(color.isChecked());
		assertTrue(dependent.isEnabled());
		assertEquals(0xff00ff00, ((ColorDrawable) row.findViewById(Resources2.id.preview).getBackground()).getColor());

		SwitchCompat switchView = row.findViewById(Resources2.id.switchWidget);
		assertTrue(switchView.isChecked());
		// Switching off clears bit 2, leaving flags at 0. It also disables the dependent and
		// leaves the stored colour unchanged.
		switchView.performClick();
		assertEquals(0L, prefs.getLong("flags", -1));
		assertFalse(color.isChecked());
		assertFalse(dependent.isEnabled());
		assertEquals(0xff00ff00, color.getColor());
	}

	@Test
	public void fontAndTextStylePreferencesShowTheirStoredValues() throws Exception {
		// Each preference reads these values in its own format. The font row shows serif in
		// italic, and the style summary joins the stored text format with Sample's output.
		prefs.edit().putString("font", "12serif").putInt("textStyle", 0x10f).putString("textFormat", "HH:mm").commit();
		FontPreference font = add(FontPreference.class, android.R.attr.key, "font", android.R.attr.summary, "Default");
		TextStylePreference style = add(TextStylePreference.class, android.R.attr.key, "style",
				R.attr.textStyleKey, "textStyle", R.attr.textFormatKey, "textFormat", R.attr.sampleProviderClass, Sample.class.getName());
		TextView preview = show(font).findViewById(android.R.id.summary);
		assertEquals("serif", preview.getText().toString());
		assertEquals(Typeface.ITALIC, preview.getTypeface().getStyle());
		assertEquals("HH:mm / 3", ((TextView) show(style).findViewById(android.R.id.summary)).getText().toString());

		prefs.edit().putString("textFormat", "mm").commit();
		// Changing only textFormat refreshes the style summary through its listener registration.
		assertEquals("mm / 3", style.getSummary().toString());
	}

	@Test
	public void configRecordsItsChangeTimeBeforeAnyEdit() {
		PrefsManager config = app().getConfig();
		// A fresh PrefsManager with nothing edited still writes its change-time key on
		// recordChange.
		config.recordChange();
		assertTrue(config.getPrefs().contains("_lastChangeTs"));
	}

	@Test
	public void appCompatFrameLayoutTakesItsForegroundFromForegroundCompat() {
		// foregroundCompat sets the foreground, and the referenced shape drawable loads as a
		// GradientDrawable.
		AppCompatFrameLayout layout = new AppCompatFrameLayout(controller.get(), attrs(R.attr.foregroundCompat, "@drawable/panel_color_swatch"));
		assertTrue(layout.getForeground() instanceof GradientDrawable);
	}
}
