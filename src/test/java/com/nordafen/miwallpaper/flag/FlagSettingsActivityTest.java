/*
 * Drives FlagSettingsActivity under Robolectric through each settings panel. After each user step
 * it checks the key written to the "flag.edit" preferences, the value the preview engine now
 * applies, and what the panel shows. The engine's value is its private settings field, read with
 * ReflectionHelpers. Every test starts in start(), which builds the activity and fires created and
 * changed callbacks on the preview holder at 480x800. Every test ends in stop(), which destroys
 * that surface and, unless that is already done, the activity. Input is made the way a user makes
 * it: clicks, one DPAD-left key on a bar, spinner selections, slider thumbs, picker rows,
 * permission answers and activity results. After each one the main looper is idled so posted work
 * runs.
 */
package com.nordafen.miwallpaper.flag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.nordafen.colors.ColorsRecyclerView.ColorsAdapter;
import com.nordafen.miwallpaper.flag.FlagWallpaperEngine.WallpaperSettings;
import com.nordafen.miwallpaper.flag.FlagWallpaperRenderer.Rotation;
import com.nordafen.miwallpaper.flag.countries.CountryList;
import com.nordafen.miwallpaper.flag.countries.NormalMaps;
import com.nordafen.opengl.utils.GLWorldSurfaceView;

import io.apptik.widget.MultiSlider;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlagSettingsActivityTest {
	/**
	 * Replaced on every start(). storageRequestsGetTheirLastCallWhenTheScreenCloses calls stop()
	 * and start() itself to get a fresh activity partway through.
	 */
	private ActivityController<FlagSettingsActivity> controller;
	private FlagSettingsActivity activity;
	private FakeSurfaceHolder holder;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(FlagSettingsActivity.class).setup();
		activity = controller.get();
		holder = shadowOf((GLWorldSurfaceView) activity.findViewById(R.id.flag)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		}
		idle();
	}

	@After
	public void stop() {
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		// Some tests destroy the activity themselves, and this check skips the controller's
		// teardown for them.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences prefs(String name) {
		return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** What the preview engine currently applies. */
	private WallpaperSettings engine() {
		// Returns the engine's live settings object, so each call reads what the engine applies at
		// that moment.
		return ReflectionHelpers.getField(activity.getPreviewEngine(), "settings");
	}

	private Fragment panel(Class<?> panel) {
		return activity.getSupportFragmentManager().findFragmentByTag(panel.getCanonicalName());
	}

	/**
	 * Clicks a menu button, idles so the fragment transaction commits, then finds the panel by its
	 * canonical-name tag.
	 */
	private View open(int button, Class<?> panel) {
		activity.findViewById(button).performClick();
		idle();
		return panel(panel).getView();
	}

	private static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	/** One key step to the left, as a user moves a focused bar. */
	private static void nudge(View root, int id) {
		SeekBar bar = root.findViewById(id);
		// onKeyDown is called directly, so the bar needs no real focus. One DPAD_LEFT lowers
		// progress by the bar's key increment.
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		idle();
	}

	@Test
	public void opensPreviewAndMenuAndEachPanelOnce() {
		assertTrue(activity.findViewById(R.id.flag).isShown());
		assertTrue(activity.findViewById(R.id.menuContainer).isShown());
		assertNotNull(engine());
		int[] buttons = {R.id.image, R.id.rendering, R.id.lighting, R.id.physics, R.id.text, R.id.textPosition, R.id.about};
		Class<?>[] panels = {ImageFragment.class, RenderingSettingsFragment.class, LightingFragment.class, PhysicsFragment.class,
				TextSettingsFragment.class, TextAppearanceFragment.class, AboutFragment.class};
		for (int i = 0; i < buttons.length; i++) {
			View view = open(buttons[i], panels[i]);
			assertTrue(panels[i].getSimpleName(), view.isShown());
			Fragment shown = panel(panels[i]);
			// A second click on the same button must not stack another panel. assertSame and the
			// fragment count of 1 check that. close then removes the panel.
			activity.findViewById(buttons[i]).performClick();
			idle();
			assertSame(shown, panel(panels[i]));
			assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
			click(view, R.id.close);
			assertNull(panel(panels[i]));
		}
	}

	@Test
	public void lightingAndPhysicsWriteTheirKeysTheEngineAppliesAndResetsRestoreDefaults() {
		SharedPreferences edit = prefs("flag.edit");
		View lighting = open(R.id.lighting, LightingFragment.class);
		nudge(lighting, R.id.ambient);
		nudge(lighting, R.id.diffuse);
		nudge(lighting, R.id.specular);
		assertEquals(0.45f, edit.getFloat("light0Diffuse", 0), 0.01f);
		// The engine must hold exactly the stored float, with zero tolerance, so any rounding
		// between key and engine would fail here.
		assertEquals(edit.getFloat("light0Ambient", 0), engine().light0Ambient, 0);
		assertEquals(edit.getFloat("light0Diffuse", 0), engine().light0Diffuse, 0);
		assertEquals(edit.getFloat("light0Specular", 0), engine().light0Specular, 0);
		// A field reset removes its key rather than writing the default, and the engine falls back
		// to 0.1. The panel's reset clears the remaining keys, restores specular to 0.5 and closes
		// the panel.
		click(lighting, R.id.ambientReset);
		assertFalse(edit.contains("light0Ambient"));
		assertEquals(0.1f, engine().light0Ambient, 0);
		click(lighting, R.id.reset);
		assertFalse(edit.contains("light0Diffuse") || edit.contains("light0Specular"));
		assertEquals(0.5f, engine().light0Specular, 0);
		assertNull(panel(LightingFragment.class));

		View physics = open(R.id.physics, PhysicsFragment.class);
		nudge(physics, R.id.mass);
		MultiSlider wind = physics.findViewById(R.id.windStrength);
		// Thumb 1 is the upper end of the wind range. Raising it by 500 slider units stores
		// windStrengthMax 4.5, and windStrengthReset returns the engine to 4.
		wind.getThumb(1).setValue(wind.getThumb(1).getValue() + 500);
		idle();
		assertEquals(edit.getFloat("mass", 0), engine().mass, 0);
		assertEquals(4.5f, edit.getFloat("windStrengthMax", 0), 0.01f);
		assertEquals(4.5f, engine().windStrengthMax, 0.01f);
		click(physics, R.id.windStrengthReset);
		assertFalse(edit.contains("windStrengthMax"));
		assertEquals(4f, engine().windStrengthMax, 0);
		click(physics, R.id.reset);
		assertFalse(edit.contains("mass"));
		assertEquals(0.075f, engine().mass, 0);
	}

	/**
	 * The host's part: Robolectric 4.18.1 has no SDK 35 ImageDecoder.nCreate(FileDescriptor, long, ...), which
	 * ImageView.setImageURI reaches for a file; this reads the descriptor as a stream, as its other forms do.
	 */
	@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
	public static class ShadowFileImageDecoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
			return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[4096], src);
		}
	}

	@Test
	@Config(shadows = ShadowFileImageDecoder.class)
	public void imageSourceCountryPickerAndBrowsedImage() throws Exception {
		SharedPreferences edit = prefs("flag.edit");
		View image = open(R.id.image, ImageFragment.class);
		// Source spinner positions: 0 keeps the slideshow section, 1 picks a country and 2 browses
		// for a file.
		Spinner source = image.findViewById(R.id.imageSource);
		assertEquals(View.VISIBLE, image.findViewById(R.id.slideshowSection).getVisibility());

		source.setSelection(1);
		idle();
		// Selecting position 1 opens the country picker. Row 2 is CountryList.countries[2]: its
		// code is stored, and its flag resource reaches both the engine and the preview ImageView.
		RecyclerView countries = panel(CountryPickerFragment.class).getView().findViewById(R.id.countries);
		countries.findViewHolderForAdapterPosition(2).itemView.performClick();
		idle();
		assertNull(panel(CountryPickerFragment.class));
		assertEquals(CountryList.countries[2].countryCode, edit.getString("countryCode", null));
		assertEquals(CountryList.countries[2].flagResId, engine().countryFlagId);
		assertEquals(View.VISIBLE, image.findViewById(R.id.changeFlag).getVisibility());
		assertEquals(CountryList.countries[2].flagResId,
				shadowOf(((ImageView) image.findViewById(R.id.preview)).getDrawable()).getCreatedFromResId());

		source.setSelection(2);
		idle();
		// Switching source removes countryCode at once. The browse result comes later, through
		// receiveResult with the chooser's own intent, so the activity can match it to its
		// request.
		assertFalse(edit.contains("countryCode"));
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2935, chooser.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// A real 40x30 PNG gives the decode something to read. The app then keeps it as its
		// private file "flag", the file the engine is given.
		File picked = File.createTempFile("picked", ".png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The picked image is handled asynchronously. The loop polls for fileName up to 250 times
		// at 20 ms, about five seconds.
		for (int i = 0; i < 250 && !edit.contains("fileName"); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals("flag", edit.getString("fileName", null));
		assertTrue(activity.getFileStreamPath("flag").length() > 0);
		assertEquals(activity.getFileStreamPath("flag"), engine().file);
		assertEquals(View.VISIBLE, image.findViewById(R.id.browseImage).getVisibility());
		assertNotNull(((ImageView) image.findViewById(R.id.preview)).getDrawable());
		// A next pick that cannot be found leaves the stored image in place.
		click(image, R.id.browseImage);
		// From here on, AsyncTasks run on the calling thread. One idle then completes the load of
		// gone.png, which was never created, before the check that the earlier file is still
		// there.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "gone.png"))));
		idle();
		assertTrue(activity.getFileStreamPath("flag").length() > 0);

		// Position 0 removes both fileName and countryCode, and the engine's file becomes null.
		source.setSelection(0);
		idle();
		assertFalse(edit.contains("fileName") || edit.contains("countryCode"));
		assertNull(engine().file);
		assertEquals(View.VISIBLE, image.findViewById(R.id.slideshowSection).getVisibility());
	}

	@Test
	public void imageNormalMapSlideshowAndAdvanceOnTouch() {
		SharedPreferences edit = prefs("flag.edit");
		View image = open(R.id.image, ImageFragment.class);
		((Spinner) image.findViewById(R.id.normalMap)).setSelection(2);
		idle();
		assertEquals(NormalMaps.maps[2].name, edit.getString("normalMap", null));
		assertEquals(NormalMaps.maps[2].resourceId, engine().normalMapId);
		nudge(image, R.id.normalMapStrength);
		nudge(image, R.id.normalMapScaleX);
		nudge(image, R.id.normalMapScaleY);
		assertEquals(edit.getFloat("normalMapStrength", 0), engine().normalMapStrength, 0);
		assertNotEquals(1f, engine().normalMapScaleX, 0);
		assertEquals(edit.getFloat("normalMapScaleY", 0), engine().normalMapScaleY, 0);
		click(image, R.id.normalMapScaleXReset);
		assertEquals(1f, engine().normalMapScaleX, 0);

		MultiSlider delay = image.findViewById(R.id.slideshowDelayMs);
		TextView description = image.findViewById(R.id.slideshowDelayMsDescription);
		// The description shows the delay range in seconds with one decimal, starting at 60.0 to
		// 90.0.
		assertEquals(String.format("Next flag every %.1f to %.1f s", 60f, 90f), description.getText().toString());
		// Thumb value 0 is the slider's lowest position, and it stores 15000 ms rather than 0,
		// which the description shows as 15.0. The field reset removes the key and brings back
		// 60.0.
		delay.getThumb(0).setValue(0);
		idle();
		assertEquals(15000L, edit.getLong("slideshowDelayMsMin", 0));
		assertEquals(15000L, engine().slideshowDelayMsMin);
		assertEquals(String.format("Next flag every %.1f to %.1f s", 15f, 90f), description.getText().toString());
		click(image, R.id.slideshowDelayMsReset);
		assertFalse(edit.contains("slideshowDelayMsMin"));
		assertEquals(String.format("Next flag every %.1f to %.1f s", 60f, 90f), description.getText().toString());

		CheckBox advance = image.findViewById(R.id.imageAdvanceOnTouch);
		assertTrue(advance.isChecked());
		advance.performClick();
		idle();
		// Unchecking advance-on-touch clears bit 0 of imageBehavior. The panel's reset sets it
		// again, giving 1, and closes the panel.
		assertEquals(0, engine().imageBehavior & 1);

		click(image, R.id.reset);
		assertNull(panel(ImageFragment.class));
		for (String key : new String[] {"normalMapStrength", "normalMapScaleY"}) {
			assertFalse(key, edit.contains(key));
		}
		assertEquals(1, engine().imageBehavior);
		assertEquals(NormalMaps.maps[10].resourceId, engine().normalMapId);
		assertFalse(activity.getSettings().needsPayment());
	}

	@Test
	public void textSettingsWriteTextDurationBehaviourAndPosition() {
		SharedPreferences edit = prefs("flag.edit");
		View text = open(R.id.text, TextSettingsFragment.class);
		EditText custom = text.findViewById(R.id.customText);
		custom.setText("Hello");
		idle();
		assertEquals("Hello", engine().overlayText);
		// An empty text removes the overlayText key and leaves the engine's text null rather than
		// an empty string.
		custom.setText("");
		idle();
		assertFalse(edit.contains("overlayText"));
		assertNull(engine().overlayText);

		nudge(text, R.id.durationMs);
		long duration = edit.getLong("overlayDurationMs", 0);
		assertEquals(duration, engine().overlayDurationMs);
		// Duration is stored in ms and shown in seconds with one decimal, for example 1500 ms as
		// "1.5 seconds".
		assertEquals(String.format("%.1f seconds", duration / 1000f),
				((TextView) text.findViewById(R.id.durationMsDescription)).getText().toString());
		// overlayBehavior packs the two checkboxes as bits, with both on giving 3. Unchecking
		// show-on-change leaves 2, so it is the 1 bit. Unchecking show-on-touch then leaves 0, so
		// it is the 2 bit.
		click(text, R.id.textShowOnChange);
		assertEquals(2, engine().overlayBehavior);
		click(text, R.id.textShowOnTouch);
		assertEquals(0, engine().overlayBehavior);
		nudge(text, R.id.overlayX);
		nudge(text, R.id.overlayY);
		assertEquals(edit.getFloat("overlayX", 0), engine().overlayX, 0);
		assertNotEquals(0.5f, engine().overlayY, 0);
		click(text, R.id.overlayYReset);
		assertEquals(0.5f, engine().overlayY, 0);

		// Text typed just before reset must not survive it. This reset keeps the panel open, and
		// its view is looked up again before the fields are checked.
		custom.setText("Hi");
		click(text, R.id.reset);
		text = panel(TextSettingsFragment.class).getView();
		assertEquals("", ((EditText) text.findViewById(R.id.customText)).getText().toString());
		assertTrue(((CheckBox) text.findViewById(R.id.textShowOnChange)).isChecked());
		assertTrue(((CheckBox) text.findViewById(R.id.textShowOnTouch)).isChecked());
		assertEquals(3, engine().overlayBehavior);
		assertEquals(2000L, engine().overlayDurationMs);
		assertEquals(0.5f, engine().overlayX, 0);
		assertNull(engine().overlayText);
	}

	/** Opens the colour picker from a swatch and taps the grid's third item. */
	private int pickColour(View appearance, int swatch) {
		// Item 2's colour is resolved from its resource before the click, so callers can compare
		// it with what the prefs and engine receive. The picker closes itself after a pick.
		click(appearance, swatch);
		RecyclerView colours = panel(ColorPickerFragment.class).getView().findViewById(R.id.colors);
		int colour = activity.getColor(((ColorsAdapter) colours.getAdapter()).getColorResId(2));
		colours.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.color).performClick();
		idle();
		assertNull(panel(ColorPickerFragment.class));
		return colour;
	}

	@Test
	public void textAppearanceWritesSizesAlignmentStyleAndColours() {
		SharedPreferences edit = prefs("flag.edit");
		View appearance = open(R.id.textPosition, TextAppearanceFragment.class);
		nudge(appearance, R.id.textFontSize);
		nudge(appearance, R.id.textOutlineSize);
		nudge(appearance, R.id.textOutlineBlur);
		nudge(appearance, R.id.textBoostFactor);
		assertEquals(edit.getInt("overlayFontSize", 0), engine().overlayFontSize);
		// One step left takes the outline size from 1 to 0 and the blur from 2 to 1, and the
		// blur's reset brings back 2.
		assertEquals(0, engine().overlayOutlineSize);
		assertEquals(1, engine().overlayOutlineBlur);
		assertEquals(edit.getFloat("overlayBoostFactor", 0), engine().overlayBoostFactor, 0);
		click(appearance, R.id.textOutlineBlurReset);
		assertEquals(2, engine().overlayOutlineBlur);

		((Spinner) appearance.findViewById(R.id.alignment)).setSelection(0);
		idle();
		assertEquals(Align.LEFT, engine().overlayAlignment);
		// Bold and then italic combine into BOLD_ITALIC, since Typeface's style constants are bit
		// flags.
		click(appearance, R.id.fontBold);
		click(appearance, R.id.fontItalic);
		assertEquals(Typeface.BOLD_ITALIC, engine().overlayFontStyle);

		int text = pickColour(appearance, R.id.textColor);
		int outline = pickColour(appearance, R.id.outlineColor);
		assertEquals(text, engine().overlayTextColor);
		assertEquals(outline, edit.getInt("overlayOutlineColor", 0));
		assertEquals(outline, engine().overlayOutlineColor);
		// One reset restores both colours: white text on a black outline.
		click(appearance, R.id.resetTextAndOutlineColor);
		assertEquals(Color.WHITE, engine().overlayTextColor);
		assertEquals(Color.BLACK, engine().overlayOutlineColor);

		click(appearance, R.id.reset);
		appearance = panel(TextAppearanceFragment.class).getView();
		assertFalse(((CheckBox) appearance.findViewById(R.id.fontBold)).isChecked());
		assertFalse(((CheckBox) appearance.findViewById(R.id.fontItalic)).isChecked());
		assertEquals(1, ((Spinner) appearance.findViewById(R.id.alignment)).getSelectedItemPosition());
		assertEquals(0, engine().overlayFontStyle);
		assertEquals(30, engine().overlayFontSize);
		assertEquals(1, engine().overlayOutlineSize);
		assertEquals(1f, engine().overlayBoostFactor, 0);
		assertEquals(Align.CENTER, engine().overlayAlignment);
	}

	@Test
	public void renderingSlidersRotationAndReset() {
		SharedPreferences edit = prefs("flag.edit");
		View rendering = open(R.id.rendering, RenderingSettingsFragment.class);
		nudge(rendering, R.id.resolution);
		nudge(rendering, R.id.timestepMultiplier);
		nudge(rendering, R.id.resampleFactor);
		// The resolution key drives the engine's gridSize. The panel's reset brings back 13.
		assertEquals(edit.getInt("resolution", 0), engine().gridSize);
		assertNotEquals(13, engine().gridSize);
		assertEquals(edit.getInt("timestepMultiplier", 0), engine().timestepMultiplier);
		assertNotEquals(1, engine().timestepMultiplier);
		assertEquals(edit.getFloat("resampleFactor", 0), engine().resampleFactor, 0);
		assertNotEquals(1f, engine().resampleFactor, 0);

		// Rotation moves in quarter turns and wraps around. Left from ROT_0 gives ROT_270, and two
		// rights from there pass ROT_0 to reach ROT_90.
		click(rendering, R.id.rotateLeft);
		assertEquals(Rotation.ROT_270, engine().rotation);
		click(rendering, R.id.rotateRight);
		click(rendering, R.id.rotateRight);
		assertEquals(Rotation.ROT_90, engine().rotation);
		click(rendering, R.id.resetRotation);
		assertEquals(Rotation.ROT_0, engine().rotation);
		// One more right turn just before reset, so the later ROT_0 check shows that reset clears
		// rotation too. This reset leaves the panel open.
		click(rendering, R.id.rotateRight);

		click(rendering, R.id.reset);
		assertNotNull(panel(RenderingSettingsFragment.class));
		assertEquals(Rotation.ROT_0, engine().rotation);
		assertEquals(13, engine().gridSize);
		assertEquals(1, engine().timestepMultiplier);
	}

	@Test
	@Config(qualifiers = "land")
	public void rotationButtonsTurnTheSameWayInLandscape() {
		// The same steps and expected values as in portrait, with the land qualifier, so the
		// buttons' direction must not depend on orientation.
		View rendering = open(R.id.rendering, RenderingSettingsFragment.class);
		click(rendering, R.id.rotateLeft);
		assertEquals(Rotation.ROT_270, engine().rotation);
		click(rendering, R.id.rotateRight);
		click(rendering, R.id.rotateRight);
		assertEquals(Rotation.ROT_90, engine().rotation);
	}

	@Test
	public void screenshotsToggleAsksForStorageAndShowsTheRationaleWhenRefused() {
		View rendering = open(R.id.rendering, RenderingSettingsFragment.class);
		CheckBox screenshots = rendering.findViewById(R.id.enableScreenshots);
		assertFalse(screenshots.isChecked());
		// The rationale is forced on so that a refusal leads to the explaining dialog. Its
		// negative button leaves the box unchecked and the engine's flag off.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		screenshots.performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		idle();
		Dialog rationale = ShadowDialog.getLatestDialog();
		assertTrue(rationale.isShowing());
		assertEquals(activity.getString(R.string.screenshotPermissionsMessage),
				((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
		((AlertDialog) rationale).getButton(Dialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(screenshots.isChecked());
		assertFalse(engine().screenshotsEnabled);

		screenshots.performClick();
		request = shadowOf(activity).getLastRequestedPermission();
		// The permission is granted in the shadow application before the result is delivered, so a
		// later check of the permission passes too.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		idle();
		assertTrue(screenshots.isChecked());
		assertTrue(engine().screenshotsEnabled);
	}

	@Test
	public void storageRequestsGetTheirLastCallWhenTheScreenCloses() {
		CheckBox screenshots = open(R.id.rendering, RenderingSettingsFragment.class).findViewById(R.id.enableScreenshots);
		screenshots.performClick();
		// Destroying the activity while the request is pending must settle it.
		controller.pause().stop().destroy();
		// Still waiting: told that no answer came, the screen turns screenshots off.
		assertFalse(screenshots.isEnabled());
		// The key is read as it is stored. The default of true means this passes only if false was
		// actually written, not merely left absent.
		assertFalse(prefs("flag.edit").getBoolean("ensableScreenshots", true));

		// stop() and start() give a fresh activity and holder. stop() skips the controller because
		// this activity is already destroyed.
		stop();
		start();
		screenshots = open(R.id.rendering, RenderingSettingsFragment.class).findViewById(R.id.enableScreenshots);
		screenshots.performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		controller.pause().stop().destroy();
		// Answered: closing leaves the granted screenshots on.
		assertTrue(prefs("flag.edit").getBoolean("ensableScreenshots", false));
	}

	@Test
	public void aboutShowsVersionAndLibraries() {
		View about = open(R.id.about, AboutFragment.class);
		// The version text is compared literally, so this expectation must follow the app's
		// version name.
		assertEquals("1.1.16", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
		RecyclerView libraries = about.findViewById(R.id.libraries);
		String[] titles = activity.getResources().getStringArray(R.array.aboutLibrariesTitles);
		assertEquals(titles.length, libraries.getAdapter().getItemCount());
		View first = libraries.findViewHolderForAdapterPosition(0).itemView;
		assertEquals(titles[0], ((TextView) first.findViewById(R.id.title)).getText().toString());
		CharSequence body = ((TextView) first.findViewById(R.id.body)).getText();
		assertTrue(body.toString().startsWith("Copyright"));
		// The first library's body is styled text holding exactly two ClickableSpans.
		assertEquals(2, ((Spanned) body).getSpans(0, body.length(), ClickableSpan.class).length);
	}

	@Test
	public void applyWithFreeSettingsCopiesTheWorkingCopyAndFinishes() {
		// commit writes the value before the activity reads it. The value sits only in the stored
		// file, not in flag.edit, and applying must remove it, which shows the stored file is
		// replaced rather than merged.
		prefs("flag").edit().putFloat("windStrengthMax", 4.5f).commit(); // stored, but not in the working copy
		View physics = open(R.id.physics, PhysicsFragment.class);
		nudge(physics, R.id.mass);
		click(physics, R.id.close);
		activity.findViewById(R.id.apply).performClick();
		idle();
		assertTrue(activity.isFinishing());
		// _lastChangeTs is removed from both maps before comparing. Every other edited entry must
		// then appear in stored with an equal value.
		Map<String, ?> edited = new HashMap<>(prefs("flag.edit").getAll()), stored = new HashMap<>(prefs("flag").getAll());
		edited.remove("_lastChangeTs");
		stored.remove("_lastChangeTs");
		assertTrue(edited.containsKey("mass"));
		assertTrue(stored.entrySet().containsAll(edited.entrySet()));
		assertFalse(stored.containsKey("windStrengthMax"));
	}

	/** The host's part: the device's gallery (MediaStore provider), which Robolectric lacks; it keeps one file. */
	public static class GalleryProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Every insert returns id 1 under the given uri, so the shared uri is EXTERNAL_CONTENT_URI
		 * with id 1 appended.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Every uri opens the same cache file "gallery" in the mode the caller asks for, so
			// the file's length afterwards shows the screenshot was written.
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "gallery"), ParcelFileDescriptor.parseMode(mode));
		}
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void shareAsksForStorageTakesThePreviewScreenshotAndOffersIt() throws Exception {
		// Registered under the MediaStore authority, so the image insert and file open that share
		// performs land in GalleryProvider.
		Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
		activity.findViewById(R.id.share).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent chooser = null;
		// Polls up to 250 times at 20 ms. Each getNextStartedActivity call consumes one started
		// intent, so starts that are not choosers are passed over.
		for (int i = 0; i < 250 && chooser == null; i++) {
			Thread.sleep(20);
			idle();
			Intent started = shadowOf(activity).getNextStartedActivity();
			chooser = started != null && Intent.ACTION_CHOOSER.equals(started.getAction()) ? started : null;
		}
		assertNotNull(chooser);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared stream must be the uri GalleryProvider's insert returned.
		assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(new File(activity.getCacheDir(), "gallery").length() > 0);
	}
}
