package com.nordafen.opengl;

import android.app.Application;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A GLRenderer run by a WorldRunner as the wallpaper engine runs it: surface callbacks fired on the
 * holder, a scene that changes every step, stepping enabled.
 */
@RunWith(RobolectricTestRunner.class)
public class GLRendererTest {
	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	private void fireChanged(FakeSurfaceHolder holder, int width, int height) {
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
	}

	private void waitForCall(String call, int count) throws InterruptedException {
		for (int i = 0; i < 200 && Collections.frequency(new ArrayList<>(calls), call) < count; i++) {
			Thread.sleep(50);
		}
		assertTrue(Collections.frequency(new ArrayList<>(calls), call) >= count);
	}

	@Test
	public void drawsFramesThroughItsStages() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FakeSurfaceHolder holder = shadowOf(new SurfaceView(app)).getFakeSurfaceHolder();
		WorldRunner runner = new WorldRunner();
		runner.init(app, holder);
		runner.setScene(new FrameTask(1_000_000L) {
			@Override
			protected boolean update(long frameTimeNanos, long frameIntervalNanos) {
				return true;
			}
		});
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		fireChanged(holder, 320, 480);
		runner.glView.addCallback(renderer -> calls.add("pre"), true);
		runner.glView.addStage(new GlStateListener() {
			@Override
			public void select(GLRenderer renderer) {
				calls.add("select " + renderer.getSurfaceWidth() + "x" + renderer.getSurfaceHeight());
			}

			@Override
			public void setValue(GLRenderer renderer, int value) {
				calls.add("draw");
			}
		});
		runner.glView.addCallback(renderer -> calls.add("post"), false);
		runner.setEnabled(true);
		try {
			waitForCall("draw", 3);
			assertEquals(Arrays.asList("pre", "select 320x480", "draw", "post", "pre", "draw", "post"),
					new ArrayList<>(calls).subList(0, 7));

			// A new surface size selects the stage again, and frames go on.
			fireChanged(holder, 640, 480);
			assertTrue(calls.contains("select 640x480"));
			int drawn = Collections.frequency(new ArrayList<>(calls), "draw");
			waitForCall("draw", drawn + 3);
		} finally {
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceDestroyed(holder);
			}
			runner.release();
		}
	}

	@Test
	public void ownClockStepsOnlyWhileActive() throws Exception {
		FrameTask task = new FrameTask(1_000_000L) {
			@Override
			protected boolean update(long frameTimeNanos, long frameIntervalNanos) {
				calls.add("update");
				return true;
			}
		};
		task.attach(null, false, null);
		try {
			Thread.sleep(200);
			assertTrue(calls.isEmpty());
			task.setActive(true);
			waitForCall("update", 3);
		} finally {
			task.release();
		}
	}
}
