/*
 * Runs the flag settings screen and the wallpaper service together under Robolectric with native
 * graphics, in the order the system would drive them. It registers the fonts provider and sets up
 * the activity, then calls the preview surface's callbacks with the view's laid-out size. It
 * builds an engine from the service, gives it a 1080x1920 surface and makes it visible. The main
 * looper is then idled in steps so work posted to it can run. Afterwards the decor view is drawn
 * to a PNG, the texture each flag holds is read by reflection, and everything is torn down in
 * reverse order.
 */
package com.nordafen.miwallpaper.flag;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.nordafen.fonts.FontsTest;
import com.nordafen.opengl.utils.GLWorldSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part and no more: starts the settings screen and the wallpaper service as the system
 * would, lets both run, prints what each shows, saves a picture of the settings screen and stops them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void start() throws Exception {
		// The provider is installed before the activity is set up, so it is already present when
		// the screen starts.
		FontsTest.registerProvider(RuntimeEnvironment.getApplication());
		ActivityController<FlagSettingsActivity> settings = Robolectric.buildActivity(FlagSettingsActivity.class).setup();
		FlagSettingsActivity activity = settings.get();
		GLWorldSurfaceView preview = activity.findViewById(R.id.flag);
		// The holder's callbacks are called by hand through fireCreated, with the size the view
		// got from layout.
		FakeSurfaceHolder previewHolder = shadowOf(preview).getFakeSurfaceHolder();
		fireCreated(previewHolder, preview.getWidth(), preview.getHeight());

		FlagWallpaperService service = Robolectric.setupService(FlagWallpaperService.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		// This SurfaceView only supplies a holder. fireCreated reaches only the callbacks already
		// on that holder, so engine.onCreate must run before it.
		FakeSurfaceHolder wallpaperHolder = shadowOf(new SurfaceView(service)).getFakeSurfaceHolder();
		engine.onCreate(wallpaperHolder);
		fireCreated(wallpaperHolder, 1080, 1920);
		engine.onVisibilityChanged(true);

		// Thirty rounds of a 100 ms sleep plus a main-looper idle, about three seconds in all.
		// Other threads get time to post work, and the looper runs whatever they posted.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Settings screen: " + root.getWidth() + "x" + root.getHeight() + ", preview "
				+ preview.getWidth() + "x" + preview.getHeight() + ", menu "
				+ (activity.findViewById(R.id.menuContainer).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		// The bitmap takes the decor view's size, so root.draw paints the whole view tree into it.
		// PNG is lossless and ignores the quality value of 100.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory. If target/ is missing there,
		// FileOutputStream throws FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream("target/settings-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wallpaper: 1080x1920, visible, flag showing " + shows(engine) + "; preview flag showing "
				+ shows(preview));

		// Teardown mirrors startup: hide the engine, destroy its surface, destroy the engine, then
		// the preview surface, then the activity.
		engine.onVisibilityChanged(false);
		fireDestroyed(wallpaperHolder);
		engine.onDestroy();
		fireDestroyed(previewHolder);
		settings.pause().stop().destroy();
		System.out.println("Settings screen picture: target/settings-screen.png");
	}

	/** What the flag of a wallpaper engine or preview view draws: read from the runner's scene. */
	private static String shows(Object host) throws Exception {
		// Follows host.runner.scene.flag by reflection, and the cast requires that flag to be a
		// FlagWallpaperRenderer. A ResourceTexture is reported by its resource entry name. Any
		// other texture, null included, goes through String.valueOf, so a missing texture prints
		// "null".
		Object runner = field(host, "runner");
		Object flag = field(field(runner, "scene"), "flag");
		com.nordafen.opengl.GLTexture texture = ((FlagWallpaperRenderer) flag).getCurrentTexture();
		return texture instanceof com.nordafen.opengl.ResourceTexture
				? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(((com.nordafen.opengl.ResourceTexture) texture).resId)
				: String.valueOf(texture);
	}

	private static Object field(Object owner, String name) throws Exception {
		// Walks from the runtime class up through each superclass, so a private field declared in
		// a base class is found too. The first class that declares the name wins. If none does,
		// the thrown exception carries the name.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				java.lang.reflect.Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * For each callback in holder order, surfaceCreated comes before surfaceChanged with RGBA_8888
	 * and the given size.
	 */
	private static void fireCreated(FakeSurfaceHolder holder, int width, int height) {
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, width, height);
		}
	}

	private static void fireDestroyed(FakeSurfaceHolder holder) {
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
	}
}
