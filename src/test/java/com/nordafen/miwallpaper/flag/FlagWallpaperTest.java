/*
 * Runs the flag wallpaper under Robolectric the way the system would, and checks what it draws and
 * how it answers settings and taps. start builds the service's engine, passes the fake surface
 * holder to each registered callback (created, then changed with a size) and makes the engine
 * visible. It then reaches by reflection through the engine's runner to the scene and its flag
 * renderer, and waits until the visible mesh is linked. Most tests then write settings through
 * FlagSettings and recordChange, tap, or sleep, and poll with waitFor. Two tests skip start and
 * drive the renderer, simulation and animations by hand with chosen frame times.
 */
package com.nordafen.miwallpaper.flag;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.nordafen.miwallpaper.flag.FlagWallpaperRenderer.Rotation;
import com.nordafen.miwallpaper.flag.countries.CountryList;
import com.nordafen.miwallpaper.flag.countries.NormalMaps;
import com.nordafen.opengl.FileTexture;
import com.nordafen.opengl.GLRenderer;
import com.nordafen.opengl.GLTexture;
import com.nordafen.opengl.ResourceTexture;
import com.nordafen.opengl.TextTexture;
import com.nordafen.physics.Inertia;
import com.nordafen.physics.Simulation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wallpaper run as the system runs it: FlagWallpaperService's engine created, its surface
 * created and changed, then made visible. Robolectric's GL shadows stand in for the GPU.
 */
@RunWith(RobolectricTestRunner.class)
public class FlagWallpaperTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Values written through this instance, before start or while the engine runs, are expected to
	 * reach the engine, as settingsReachTheFlagAlsoWhileRunning asserts.
	 */
	private final FlagSettings settings = new FlagSettings(app);
	/**
	 * Stays null in tests that never call start, which is how stop knows there is nothing to tear
	 * down.
	 */
	private WallpaperService.Engine engine;
	private FakeSurfaceHolder holder;
	/**
	 * Reached by reflection along runner, then scene, then flag, so renaming any of those fields
	 * makes field throw NoSuchFieldException.
	 */
	private FlagWallpaperEngine world;
	private FlagWallpaperRenderer flag;

	/** Starts the wallpaper and waits for its first frame. */
	private void start() throws Exception {
		start(1080, 1920);
	}

	/**
	 * The order matters: the engine gets its holder in onCreate before any surface callback runs,
	 * and each callback sees surfaceCreated before surfaceChanged carries the size. The first
	 * frame counts as drawn once the visible mesh is linked.
	 */
	private void start(int width, int height) throws Exception {
		FlagWallpaperService service = Robolectric.setupService(FlagWallpaperService.class);
		engine = service.onCreateEngine();
		holder = shadowOf(new SurfaceView(service)).getFakeSurfaceHolder();
		engine.onCreate(holder);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
		engine.onVisibilityChanged(true);
		world = (FlagWallpaperEngine) field(field(engine, "runner"), "scene");
		flag = (FlagWallpaperRenderer) field(world, "flag");
		waitFor(() -> flag.meshVisible.isLinked());
	}

	/**
	 * Undoes start in reverse order: hidden first, then the surface destroyed for every callback,
	 * then the engine destroyed.
	 */
	@After
	public void stop() {
		if (engine != null) {
			engine.onVisibilityChanged(false);
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceDestroyed(holder);
			}
			engine.onDestroy();
		}
	}

	/** Idles the main looper and waits until the condition holds, for at most 10 s. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 200 rounds of a 50 ms sleep plus a looper idle, about 10 s. The final assertTrue
		// calls the condition once more, so a timeout fails the test there, and an exception from
		// the condition propagates.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField sees only fields declared on that exact class. Fields such as
		// mWindowFlags, declared in WallpaperService.Engine rather than the engine's own subclass,
		// are found only by climbing through the superclasses.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Touches the engine as the system delivers a tap, then lets the gesture detector's timers run. */
	private void taps(int count) {
		// Each tap is a down at time down and an up stamped 50 ms later, with the looper idled 50
		// ms between them and 100 ms after. Three taps therefore span about 450 ms. The closing
		// 400 ms idle lets delayed callbacks posted by the touch handling run before the caller
		// checks anything.
		for (int i = 0; i < count; i++) {
			long down = SystemClock.uptimeMillis();
			engine.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			engine.onTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private float[] drawnVertices() throws Exception {
		// The copy is made while holding the renderer's monitor, so a writer that also locks it
		// cannot change the array mid-copy. The clone keeps the snapshot fixed while the
		// simulation runs on.
		synchronized (flag) {
			return ((float[]) field(flag.mesh, "vertices")).clone();
		}
	}

	@Test
	public void drawsFramesOfWavingClothWithPinnedCorners() throws Exception {
		start();
		float[] first = drawnVertices();
		Thread.sleep(1000);
		float[] later = drawnVertices();

		FlagGrid grid = flag.grid;
		// Each vertex takes stride floats in the array, and its position is the first three of
		// them.
		int stride = flag.mesh.stride;
		// Pairs are (column, row), in the argument order of indexOf. The four corners must match
		// exactly across the second between snapshots, while the middle vertex must have moved.
		for (int[] corner : new int[][] {{0, 0}, {0, grid.rows - 1}, {grid.cols - 1, 0}, {grid.cols - 1, grid.rows - 1}}) {
			int at = stride * grid.indexOf(corner[0], corner[1]);
			assertTrue(Arrays.equals(Arrays.copyOfRange(first, at, at + 3), Arrays.copyOfRange(later, at, at + 3)));
		}
		int middle = stride * grid.indexOf(grid.cols / 2, grid.rows / 2);
		assertFalse(Arrays.equals(Arrays.copyOfRange(first, middle, middle + 3), Arrays.copyOfRange(later, middle, middle + 3)));
	}

	@Test
	public void clothIsHeldAlikeOnOppositeBordersAndKeptOnANewResolution() {
		// The flag and its simulation as the engine builds them, under a steady wind along z.
		FlagWallpaperRenderer cloth = new FlagWallpaperRenderer(FlagWallpaperRenderer.Mode.SIMPLE, 0.075f * 13 * 13,
				-125.0f, -125.0f, 125.0f, 125.0f, 13, 13, 13, 13);
		// The cloth is the only updater. Each step advances 16_666_667 ns, so 120 steps cover
		// about 2 s.
		Simulation simulation = new Inertia(new Simulation.Updater[] { cloth }, 0.99999f, 16_666_667L);
		for (int i = 0; i < 120; i++) {
			cloth.applyForce(0f, 0f, 3f);
			simulation.step(16_666_667L);
		}
		FlagGrid grid = cloth.grid;
		// The middle is pushed well past z 50, while mirrored border midpoints stay within 0.5 of
		// each other.
		assertTrue(grid.getPoint(6, 6).getZ() > 50f);
		assertEquals(grid.getPoint(0, 6).getZ(), grid.getPoint(12, 6).getZ(), 0.5f);
		assertEquals(grid.getPoint(6, 0).getZ(), grid.getPoint(6, 12).getZ(), 0.5f);

		// A new resolution, here with fewer rows than columns, starts from the cloth as it is.
		float middle = grid.getPoint(6, 6).getZ();
		// Row 6 of 13 sits halfway down. After reconfiguring to 7 rows, halfway down is row 3,
		// which is why the middle z is read again at (6, 3).
		cloth.configure(FlagWallpaperRenderer.Mode.SIMPLE, 0.075f * 13 * 7, -125.0f, -125.0f, 125.0f, 125.0f, 13, 7, 13, 7);
		assertEquals(middle, cloth.grid.getPoint(6, 3).getZ(), 1e-3f);
	}

	/** The fades driven frame by frame with no surface: no loader runs, so a texture loads when the test says. */
	@Test
	public void fadesWaitForTheOverlayToLoadAndTellTheirEnd() {
		// The second argument creates a GLRenderer with no surface. Frame times passed to
		// onDrawFrame are in nanoseconds, so ms * 1_000_000 turns the loop's 100 ms steps into
		// frame times.
		GLRenderer gl = new GLRenderer(app, true);
		FlagWallpaperRenderer cloth = new FlagWallpaperRenderer(FlagWallpaperRenderer.Mode.SIMPLE, 1f,
				-125.0f, -125.0f, 125.0f, 125.0f, 3, 3, 3, 3);
		OverlayAnimation overlay = new OverlayAnimation(cloth, 500);
		GLTexture first = new ResourceTexture(0, R.drawable.flag_fr), second = new ResourceTexture(0, R.drawable.flag_fr);
		overlay.transitionTo(gl, first, null);
		for (long ms = 100; ms <= 1100; ms += 100) {
			if (ms == 1100) {
				// At the last frame the test makes the load happen itself: it clears the wait and
				// swaps first into the overlay slot, as a finished load would.
				overlay.loadWaitTime = -1;
				cloth.overlayTexture.swapTexture(null, first);
			}
			gl.onDrawFrame(false, ms * 1_000_000L, 0);
			overlay.update(gl);
		}
		// Loaded after 1 s, the overlay fades in from then on.
		assertEquals(0.2f, cloth.overlayTexture.getBlendFactor(), 1e-4f);
		// Finishing while the next overlay waits for the shown one to hide shows the next one in full.
		overlay.transitionTo(gl, second, null);
		overlay.finish(gl);
		assertEquals(1f, cloth.overlayTexture.getBlendFactor(), 0);

		// A one-element array, so the lambda can count calls to the end callback.
		int[] told = {0};
		TextureAnimation fade = new TextureAnimation(cloth, 500);
		fade.start(gl, first, renderer -> told[0]++);
		assertEquals(0, told[0]);
		// The last frame was at 1100 ms. A frame at 1700 ms is more than the 500 ms duration
		// later, so the fade ends on this update and calls back exactly once.
		gl.onDrawFrame(false, 1700_000_000L, 0);
		fade.update(gl);
		assertEquals(1, told[0]);
	}

	@Test
	public void landscapeTurnsTheFlagAQuarterOnFromPortraitForEveryRotation() throws Exception {
		// Stored before start, so the engine reads ROT_90 when it is built. A 1920 by 1080 surface
		// makes it landscape.
		settings.setRotation(Rotation.ROT_90).recordChange();
		start(1920, 1080);
		Object model = field(flag, "model");
		// Up vectors: ROT_0 is (0, 1) in portrait and (-1, 0) in landscape; a step turns each as far the same way.
		waitFor(() -> (float) field(model, "upX") == 0f && (float) field(model, "upY") == -1f);
	}

	/** Stores the settings as the settings panels do. */
	private void store(int resolution, float mass, Rotation rotation, int normalMap, float strength, float scale,
			float light, int timestepMultiplier, float resampleFactor) {
		// Each derived key gets 2× or 3× its base value, so assertFlagFollows can tell each value
		// landed in its own field. normalMap is an index into NormalMaps.maps.
		settings.setRotation(rotation).setNormalMap(NormalMaps.maps[normalMap].name).getEditor()
				.putInt("resolution", resolution).putFloat("mass", mass)
				.putFloat("normalMapStrength", strength).putFloat("normalMapScaleX", scale).putFloat("normalMapScaleY", 2 * scale)
				.putFloat("light0Ambient", light).putFloat("light0Diffuse", 2 * light).putFloat("light0Specular", 3 * light)
				.putInt("timestepMultiplier", timestepMultiplier).putFloat("resampleFactor", resampleFactor);
		// The running engine is expected to pick up the stored values after this call.
		settings.recordChange();
	}

	/**
	 * Only the resample factor is polled. Everything else is asserted at once, so it must already
	 * be applied when recordChange returns, or by the time start sees the first frame linked.
	 */
	private void assertFlagFollows(int resolution, float mass, Rotation rotation, int normalMap, float strength, float scale,
			float light, int timestepMultiplier, float resampleFactor) throws Exception {
		assertEquals(resolution, flag.grid.cols);
		assertEquals(resolution, flag.grid.rows);
		assertEquals(mass, flag.grid.getPoint(1, 1).getMass(), 1e-5f);
		assertEquals(rotation, field(flag, "rotation"));
		assertEquals(NormalMaps.maps[normalMap].resourceId, ((ResourceTexture) flag.normalMapTexture.getTexture()).resId);
		assertEquals(strength, flag.normalMapTexture.getBlendFactor(), 0);
		assertEquals(scale, field(flag, "stretchX"));
		assertEquals(2 * scale, field(flag, "stretchY"));
		assertEquals(light, field(flag.light, "ambientR"));
		assertEquals(2 * light, field(flag.light, "diffuseR"));
		assertEquals(3 * light, field(flag.light, "specularR"));
		// The next step time must be exactly the step interval times the multiplier.
		assertEquals(world.intervalNanos * timestepMultiplier, field(world, "nextStepTime"));
		Object renderer = field(world, "renderer");
		waitFor(() -> field(renderer, "fbo") != null && (float) field(field(renderer, "fbo"), "scale") == resampleFactor);
	}

	@Test
	public void settingsReachTheFlagAlsoWhileRunning() throws Exception {
		store(21, 0.15f, Rotation.ROT_90, 2, 0.5f, 2f, 0.2f, 3, 0.5f);
		start();
		assertFlagFollows(21, 0.15f, Rotation.ROT_90, 2, 0.5f, 2f, 0.2f, 3, 0.5f);

		store(9, 0.05f, Rotation.ROT_180, 4, 0.25f, 0.5f, 0.1f, 2, 0.75f);
		assertFlagFollows(9, 0.05f, Rotation.ROT_180, 4, 0.25f, 0.5f, 0.1f, 2, 0.75f);
	}

	@Test
	public void showsTheCountryElseThePickedFileElseARandomSlideshow() throws Exception {
		start();
		waitFor(() -> flag.getCurrentTexture() instanceof ResourceTexture);
		GLTexture firstRandom = flag.getCurrentTexture();
		// Only the default range and the later 1000 to 1500 ms range are checked. The random value
		// inside each range is not checked.
		Object imageState = field(world, "imageState");
		// Unset, the delay lies within the 60 to 90 s the image panel shows as its default.
		long delay = (long) field(imageState, "nextDelayMs");
		assertTrue(delay >= 60000 && delay <= 90000);
		// Narrowing the range to 1.0 to 1.5 s lets the slideshow advance within waitFor's 10 s
		// limit.
		settings.getEditor().putLong("slideshowDelayMsMin", 1000).putLong("slideshowDelayMsMax", 1500);
		settings.recordChange();
		waitFor(() -> (long) field(imageState, "nextDelayMs") >= 1000 && (long) field(imageState, "nextDelayMs") <= 1500);
		waitFor(() -> flag.getCurrentTexture() != firstRandom);
		assertTrue(flag.getCurrentTexture() instanceof ResourceTexture);

		// The picked image is written to the app's private files under the name that setFileName
		// then refers to.
		File picked = app.getFileStreamPath("flag");
		try (InputStream in = app.getResources().openRawResource(R.drawable.flag_fr)) {
			Files.copy(in, picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		settings.setFileName("flag").recordChange();
		waitFor(() -> flag.getCurrentTexture() instanceof FileTexture);
		assertEquals(picked, ((FileTexture) flag.getCurrentTexture()).file);

		CountryList.Country country = CountryList.countries[7];
		// fileName is removed along with choosing the country, so the flag resource is expected to
		// replace the file texture.
		settings.setCountryCode(country).getEditor().remove("fileName");
		settings.recordChange();
		waitFor(() -> flag.getCurrentTexture() instanceof ResourceTexture
				&& ((ResourceTexture) flag.getCurrentTexture()).resId == country.flagResId);
	}

	private boolean overlayShows(String text) {
		// True only once the text is fully faded in, with a blend factor of exactly 1.0.
		GLTexture shown = flag.overlayTexture.getTexture();
		return shown instanceof TextTexture && ((TextTexture) shown).text.equals(text)
				&& flag.overlayTexture.getBlendFactor() == 1.0f;
	}

	@Test
	public void overlayShowsCountryNameOrTextForItsDurationOnChangeAndTap() throws Exception {
		// Duration 5000 ms. The first check waits for the country's formal name, then measures by
		// wall clock how long it stays before the overlay clears.
		settings.setImageBehavior(0).setOverlayBehavior(3).getEditor().putString("countryCode", "bo").putLong("overlayDurationMs", 5000);
		settings.recordChange();
		CountryList.Country bolivia = settings.getCountry();
		start();
		waitFor(() -> overlayShows(bolivia.formalName));
		long shown = System.nanoTime();
		waitFor(() -> flag.overlayTexture.getTexture() == null);
		assertTrue(System.nanoTime() - shown >= 5000_000_000L);

		// A single tap must bring the same name back.
		taps(1);
		waitFor(() -> overlayShows(bolivia.formalName));

		settings.setOverlayText("Hello").recordChange();
		waitFor(() -> overlayShows("Hello"));
	}

	@Test
	public void tapShowsTheNextImageOnlyWhenImageBehaviorSaysSo() throws Exception {
		// With image behavior 0, the tap below must leave the shown texture unchanged. The 300 ms
		// sleep leaves time for any change to appear.
		settings.setImageBehavior(0).getEditor().putLong("overlayDurationMs", 0);
		settings.recordChange();
		start();
		// The system delivers touches only to an engine that asked for them.
		assertEquals(0, (int) field(engine, "mWindowFlags") & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		waitFor(() -> flag.getCurrentTexture() != null);
		GLTexture before = flag.getCurrentTexture();
		taps(1);
		Thread.sleep(300);
		assertSame(before, flag.getCurrentTexture());

		settings.setImageBehavior(1).recordChange();
		// The next flag is drawn at random and may repeat the shown one (1 in 249): tap again then.
		waitFor(() -> {
			if (flag.getCurrentTexture() == before) {
				taps(1);
			}
			return flag.getCurrentTexture() != before;
		});
	}

	@Test
	public void screenshotGestureSavesTheFrameToTheGalleryAndNotifies() throws Exception {
		// The gallery's stand-in: Robolectric answers the first insert with .../images/media/1.
		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		// Writes to the item URI ending in 1 land in gallery, so its bytes can be inspected
		// afterwards.
		shadowOf(app.getContentResolver()).registerOutputStream(
				Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery);
		settings.setScreenshotsEnabled(true).setImageBehavior(0).recordChange();
		start();
		// Three taps are the screenshot gesture once screenshots are enabled.
		taps(3);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		assertNotNull(shadowOf(notifications).getAllNotifications().get(0).contentIntent);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
		// Checks the first two bytes written to the gallery stream against the expected header
		// bytes.
		assertEquals((byte) 0xFF, gallery.toByteArray()[0]);
		assertEquals((byte) 0xD8, gallery.toByteArray()[1]);
	}
}
