package com.nordafen.opengl;

import android.app.Application;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.nordafen.opengl.render.GLGeometry;
import com.nordafen.opengl.render.Projection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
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

	@Test
	public void gridCoordinatesFollowTheStripsVertexNumbers() {
		GLGeometry.TriangleStrip grid = new GLGeometry.TriangleStrip("grid", GLGeometry.AttributeFlags.INDICES, 0, true);
		grid.generateGrid(3, 2);
		float[] vertices = grid.getVertexData(false);
		int offset = grid.offsets[GLGeometry.Offsets.INDICES];
		// The strip numbers vertices row by row: vertex k is column k % 3 of row k / 3.
		for (int k = 0; k < 6; k++) {
			assertEquals(k % 3, vertices[k * grid.stride + offset], 0f);
			assertEquals(k / 3, vertices[k * grid.stride + offset + 1], 0f);
		}
	}

	@Test
	public void newProjectionReachesTheMvpAfterItWasComputed() {
		Projection drawn = new Projection();
		Projection fresh = new Projection();
		drawn.setLookAt(0f, 0f, 5f, 0f, 0f, 0f, 0f, 1f, 0f);
		fresh.setLookAt(0f, 0f, 5f, 0f, 0f, 0f, 0f, 1f, 0f);
		drawn.getMvpMatrix();
		drawn.setProjection(Projection.ProjectionType.ORTOHRAPHIC, 2f, 1f, 10f, 0f, false);
		fresh.setProjection(Projection.ProjectionType.ORTOHRAPHIC, 2f, 1f, 10f, 0f, false);
		assertArrayEquals(fresh.getMvpMatrix(), drawn.getMvpMatrix(), 0f);
	}
}
