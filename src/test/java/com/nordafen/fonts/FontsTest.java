/*
 * Tests choosing a font from the settings screen under Robolectric. Each test builds
 * FlagSettingsActivity, gives its GL preview a surface, opens the text appearance panel and then
 * its font picker, and acts on the picker's FontsRecyclerView. setUp fills Typeface's private
 * system font map and installs a provider package signed with a certificate from the app's
 * resources, so the picker can list system fonts and fetch downloadable ones. Results are checked
 * in three places: the stored "overlayFont" string, the appearance panel's font label, and the
 * typeface of the preview engine's text texture, read by reflection. Three shadows cover buffer
 * font loading, font files and, for one test, Play services availability.
 */
package com.nordafen.fonts;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.graphics.FontFamily;
import android.graphics.Typeface;
import android.graphics.fonts.FontVariationAxis;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.provider.FontsContractCompat;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nordafen.fonts.provider.FontsProviderStandIn;
import com.nordafen.miwallpaper.flag.FlagSettings;
import com.nordafen.miwallpaper.flag.FlagSettingsActivity;
import com.nordafen.miwallpaper.flag.FontPickerFragment;
import com.nordafen.miwallpaper.flag.R;
import com.nordafen.miwallpaper.flag.TextAppearanceFragment;
import com.nordafen.opengl.TextTexture;
import com.nordafen.opengl.utils.GLWorldSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFontFamily;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Text appearance → changeFont as the settings screen starts: the picker, system and downloadable
 * picks reaching the stored settings, the label and the preview engine's text, and a failed fetch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FontsTest.ShadowBufferFontFamily.class, FontsTest.ShadowFileTypeface.class})
public class FontsTest {
	// Only openPicker sets controller and holder, and tearDown uses both. Every test must
	// therefore call openPicker.
	private ActivityController<FlagSettingsActivity> controller;
	private FlagSettingsActivity activity;
	private FakeSurfaceHolder holder;
	// Kept so a test can remove a family from provider.families before the picker asks for it.
	private FontsProviderStandIn provider;
	// Captured from the appearance panel before the picker opens, so tests can still read the
	// label after the picker closes.
	private TextView fontLabel;

	@Before
	public void setUp() throws Exception {
		// The host as a device has it: system fonts (the legacy graphics host lists none) and the
		// Google Fonts provider, signed with the certificate the app checks.
		Field field = Typeface.class.getDeclaredField("sSystemFontMap");
		field.setAccessible(true);
		Map<String, Typeface> systemFonts = (Map<String, Typeface>) field.get(null);
		for (String name : new String[] {"sans-serif", "serif", "monospace"}) {
			systemFonts.put(name, Typeface.create(name, Typeface.NORMAL));
		}
		// Mapped to a bold sans-serif typeface, so the first test can check that this row's
		// preview has style Typeface.BOLD.
		systemFonts.put("sans-serif-black", Typeface.create("sans-serif", Typeface.BOLD));
		provider = registerProvider(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// The preview surface is destroyed through its callbacks before the activity is torn down,
		// the reverse of openPicker's order.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		controller.pause().stop().destroy();
	}

	@Test
	public void pickerListsSystemAndDownloadableSectionsWithCurrentFontChecked() {
		// The pick is written through FlagSettings before the activity starts, so the picker opens
		// with that row already checked.
		FlagSettings stored = new FlagSettings(RuntimeEnvironment.getApplication());
		stored.getEditor().putString("overlayFont", "10serif");
		stored.recordChange();
		FontsRecyclerView fonts = openPicker();
		FontsRecyclerView.FontsAdapter adapter = (FontsRecyclerView.FontsAdapter) fonts.getAdapter();

		List<String> titles = new ArrayList<>();
		List<String> items = new ArrayList<>();
		// The adapter returns null for section headers. A header's title is read from its bound
		// row, which row scrolls into view first.
		for (int i = 0; i < adapter.getItemCount(); i++) {
			Object item = adapter.getItem(i);
			if (item == null) {
				titles.add(((TextView) row(fonts, i)).getText().toString());
			} else {
				items.add(item.toString());
			}
		}
		// The overlay font's picker asks for kinds 2 (system fonts); the engine draws no clock font.
		assertEquals(Arrays.asList("System fonts", "Sans serif", "Serif", "Display", "Handwriting"), titles);
		// System names come first, then the downloadable families in groups of three under the
		// four section titles in order. For example, Roboto, Open Sans and Lato fall under Sans
		// serif, and Dancing Script, Pacifico and Caveat under Handwriting.
		assertEquals(Arrays.asList("10monospace", "10sans-serif", "11sans-serif-black", "10serif", "00Roboto", "00Open Sans", "00Lato",
				"00Merriweather", "00Lora", "00Playfair Display", "00Lobster", "00Abril Fatface", "00Righteous",
				"00Dancing Script", "00Pacifico", "00Caveat"), items);
		// position parses the encoded string into a descriptor, so rows are found by value rather
		// than by a fixed index.
		assertTrue(((CheckBox) row(fonts, position(adapter, "10serif")).findViewById(R.id.checkbox)).isChecked());
		assertFalse(((CheckBox) row(fonts, position(adapter, "00Lobster")).findViewById(R.id.checkbox)).isChecked());
		TextView black = row(fonts, position(adapter, "11sans-serif-black")).findViewById(R.id.preview);
		assertEquals(Typeface.BOLD, black.getTypeface().getStyle());
	}

	@Test
	public void repopulatedPickerKeepsOneGapAboveEachHeader() {
		FontsRecyclerView fonts = openPicker();
		// A second populate on the same view must not stack a second decoration. The header sits
		// one row above Roboto, the first family of its section, and its top decoration must equal
		// exactly one offset.
		fonts.populate(activity, 2, R.array.fontSections, R.array.fontPreviews, R.array.fontSectionNames);
		View header = row(fonts, position((FontsRecyclerView.FontsAdapter) fonts.getAdapter(), "00Roboto") - 1);
		assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.recyclerViewSectionHeadingOffset),
				fonts.getLayoutManager().getTopDecorationHeight(header));
	}

	@Test
	public void storedClockFontMissingFromTheDeviceShowsItsFileName() {
		FlagSettings stored = new FlagSettings(RuntimeEnvironment.getApplication());
		// This file does not exist on the host, so ShadowFileTypeface throws for it. The label
		// must still show the path's last segment.
		stored.getEditor().putString("overlayFont", "20/system/fonts/Clockopia.ttf");
		stored.recordChange();
		openPicker();
		assertEquals("Clockopia.ttf", fontLabel.getText().toString());
	}

	@Test
	public void systemFontIsStoredShownAndDrawn() {
		FontsRecyclerView fonts = openPicker();
		// The click is followed by idle so the dialog can close and the label update before the
		// checks.
		row(fonts, position((FontsRecyclerView.FontsAdapter) fonts.getAdapter(), "10serif")).performClick();
		idle();

		assertEquals("10serif", activity.getSettings().getPrefs().getString("overlayFont", null));
		assertNull(fragment(FontPickerFragment.class));
		assertEquals("serif", fontLabel.getText().toString());
		Typeface serif = Typeface.create("serif", Typeface.NORMAL);
		assertEquals(serif, fontLabel.getTypeface());
		// The engine updates its text texture later, so await polls for it. The assertEquals after
		// it fails with both values shown if await ran out of tries.
		await(() -> serif.equals(engineTypeface()));
		assertEquals(serif, engineTypeface());
	}

	@Test
	public void downloadableFontIsFetchedStoredAndDrawn() {
		FontsRecyclerView fonts = openPicker();
		row(fonts, position((FontsRecyclerView.FontsAdapter) fonts.getAdapter(), "00Lobster")).performClick();
		// The fetch runs asynchronously. The wait ends only once the key is written and the label
		// and the engine hold one and the same non-null typeface object.
		await(() -> activity.getSettings().getPrefs().getString("overlayFont", null) != null
				&& fontLabel.getTypeface() != null && fontLabel.getTypeface() == engineTypeface());

		assertEquals("00Lobster", activity.getSettings().getPrefs().getString("overlayFont", null));
		assertNull(fragment(FontPickerFragment.class));
		assertEquals("Lobster", fontLabel.getText().toString());
		assertNotNull(fontLabel.getTypeface());
		assertNotSame(Typeface.DEFAULT, fontLabel.getTypeface());
		assertSame(fontLabel.getTypeface(), engineTypeface());
	}

	@Test
	@Config(shadows = ShadowGoogleApiAvailability.class)
	public void undeliverableFamilyStoresNothingAndTellsTheUser() {
		// Pacifico is removed before the picker opens. The expected outcome is the no-message text
		// formatted with FAIL_REASON_FONT_NOT_FOUND, nothing stored, and the picker dialog still
		// showing.
		provider.families.remove("Pacifico");
		FontsRecyclerView fonts = openPicker();
		// Taken before the click, because the snackbar is looked up from this view's root view
		// afterwards.
		View root = fragment(FontPickerFragment.class).getView();
		row(fonts, position((FontsRecyclerView.FontsAdapter) fonts.getAdapter(), "00Pacifico")).performClick();
		await(() -> root.getRootView().findViewById(android.support.design.R.id.snackbar_text) != null);

		TextView snackbar = root.getRootView().findViewById(android.support.design.R.id.snackbar_text);
		assertNotNull(snackbar);
		assertEquals(activity.getString(R.string.fontRequestFailedNoMessage,
				FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND), snackbar.getText().toString());
		assertNull(activity.getSettings().getPrefs().getString("overlayFont", null));
		assertTrue(fragment(FontPickerFragment.class).getDialog().isShowing());
	}

	// The order matters. The preview surface exists before any panel opens. The textPosition
	// button opens the appearance panel, and the font label is taken from it before changeFont
	// opens the picker. Each click is followed by idle so the fragment transaction commits and
	// findFragmentByTag can see the new fragment.
	private FontsRecyclerView openPicker() {
		controller = Robolectric.buildActivity(FlagSettingsActivity.class).setup();
		activity = controller.get();
		GLWorldSurfaceView preview = activity.findViewById(R.id.flag);
		holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
		}
		activity.findViewById(R.id.textPosition).performClick();
		idle();
		View appearance = fragment(TextAppearanceFragment.class).getView();
		fontLabel = appearance.findViewById(R.id.textFont);
		appearance.findViewById(R.id.changeFont).performClick();
		idle();
		return fragment(FontPickerFragment.class).getView().findViewById(R.id.fonts);
	}

	private DialogFragment fragment(Class<? extends DialogFragment> type) {
		// Fragments are tagged with their class's canonical name. After a dismissal the lookup
		// returns null, which the tests assert.
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getCanonicalName());
	}

	private static int position(FontsRecyclerView.FontsAdapter adapter, String encoded) {
		return adapter.positionOf(FontLoader.FontDescriptor.parse(encoded));
	}

	private static View row(FontsRecyclerView fonts, int position) {
		// Scrolls first so the RecyclerView binds a holder at that position; a position never
		// bound would give a null holder.
		fonts.scrollToPosition(position);
		idle();
		return fonts.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The typeface of the preview engine's text texture. */
	private Typeface engineTypeface() {
		try {
			Object engine = activity.getPreviewEngine();
			Field textState = engine.getClass().getDeclaredField("textState");
			textState.setAccessible(true);
			Object state = textState.get(engine);
			Field texture = state.getClass().getDeclaredField("texture");
			texture.setAccessible(true);
			TextTexture text = (TextTexture) texture.get(state);
			return text != null ? text.typeface : null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the engine's render thread and the font fetch's background thread run, idling the main looper. */
	private static void await(BooleanSupplier done) {
		// At most 200 rounds of 50 ms, about ten seconds. done is checked before each sleep, so it
		// returns at once when already true. On timeout it returns silently, which is why callers
		// assert afterwards.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers the provider stand-in under the Google Fonts authority and package, as a device has them. */
	public static FontsProviderStandIn registerProvider(Context context) {
		ProviderInfo info = new ProviderInfo();
		info.authority = FontsProviderStandIn.AUTHORITY;
		info.packageName = FontsProviderStandIn.PACKAGE;
		info.name = FontsProviderStandIn.class.getName();
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = FontsProviderStandIn.PACKAGE;
		// Only the first entry of the certificate array is used. Base64.DEFAULT turns it into the
		// signature bytes.
		String cert = context.getResources().getStringArray(R.array.com_google_android_gms_fonts_certs_provider)[0];
		pkg.signatures = new Signature[] {new Signature(Base64.decode(cert, Base64.DEFAULT))};
		pkg.providers = new ProviderInfo[] {info};
		shadowOf(context.getPackageManager()).installPackage(pkg);
		return Robolectric.buildContentProvider(FontsProviderStandIn.class).create(info).get();
	}

	// Play services as a device with the genuine package has it (the provider stand-in carries the
	// app's own certificate, which Play services' own check would reject).
	@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
	public static class ShadowGoogleApiAvailability {
		@Implementation
		protected int isGooglePlayServicesAvailable(Context context) {
			return ConnectionResult.SUCCESS;
		}
	}

	// A stand-in for the native font loading the legacy graphics host lacks: a buffer loads when it
	// holds a TrueType font, as the device's loader would take it.
	@Implements(value = FontFamily.class, isInAndroidSdk = false)
	public static class ShadowBufferFontFamily extends ShadowFontFamily {
		@Implementation
		protected boolean addFontFromBuffer(ByteBuffer font, int ttcIndex, FontVariationAxis[] axes, int weight, int italic) {
			// An absolute getInt reads four bytes at index 0 in the buffer's byte order and leaves
			// the buffer's position unchanged.
			return font.getInt(0) == 0x00010000;
		}
	}

	// As a device loads font files: a file that is not there gives no typeface.
	@Implements(value = Typeface.class, isInAndroidSdk = false)
	public static class ShadowFileTypeface extends ShadowLegacyTypeface {
		@Implementation
		protected static Typeface createFromFile(String path) {
			// The file's existence is checked before delegating, so a missing path throws.
			// storedClockFontMissingFromTheDeviceShowsItsFileName depends on this.
			if (!new File(path).exists()) {
				throw new RuntimeException("Font asset not found " + path);
			}
			return ShadowLegacyTypeface.createFromFile(path);
		}
	}
}
