/*
 * Exercises the OpenGL rendering code. A WorldRunner is driven through the surface callbacks fired
 * by hand on a Robolectric holder, and shadow classes record the GL and EGL calls so frame order
 * can be checked. The render thread fills the shared calls list while the test thread polls it
 * with waitForCall. Further tests cover FrameTask stepping on its own clock, the vertex numbering
 * of a grid strip, and a Projection whose MVP was computed before its projection changed.
 */
package com.nordafen.opengl;

import android.app.Application;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.nordafen.opengl.render.GLGeometry;
import com.nordafen.opengl.render.Projection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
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
	/**
	 * Written from the render or clock thread and read on the test thread, hence synchronized.
	 * Readers copy it before counting so their iteration does not race with adds.
	 */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Static because the static shadow methods write to it. Only drawsFramesThroughItsStages
	 * activates those shadows.
	 */
	private static final List<String> glCalls = Collections.synchronizedList(new ArrayList<>());

	/** Robolectric's GL and EGL stand-ins, recording the calls that show a frame's depth state and presentation. */
	@Implements(GLES20.class)
	public static class RecordingGLES20 extends ShadowGLES20 {
		@Implementation
		protected static void glEnable(int cap) {
			// Records the capability instead of calling into GL.
			glCalls.add("enable " + cap);
		}
	}

	@Implements(EGL14.class)
	public static class RecordingEGL14 extends ShadowEGL14 {
		@Implementation
		protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
			// Records the swap and reports success so the loop goes on to the next frame.
			glCalls.add("swap");
			return true;
		}
	}

	@Implements(EGLExt.class)
	public static class RecordingEGLExt {
		@Implementation
		protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long time) {
			// Records the timestamp call, which the test expects right before the swap.
			glCalls.add("present");
			return true;
		}
	}

	private void fireChanged(FakeSurfaceHolder holder, int width, int height) {
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
	}

	/**
	 * Polls up to 200 times at 50 ms, about ten seconds, for count occurrences of call. It then
	 * asserts, so a stalled render thread fails here instead of hanging the test.
	 */
	private void waitForCall(String call, int count) throws InterruptedException {
		for (int i = 0; i < 200 && Collections.frequency(new ArrayList<>(calls), call) < count; i++) {
			Thread.sleep(50);
		}
		assertTrue(Collections.frequency(new ArrayList<>(calls), call) >= count);
	}

	@Test
	@Config(shadows = { RecordingGLES20.class, RecordingEGL14.class, RecordingEGLExt.class })
	public void drawsFramesThroughItsStages() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FakeSurfaceHolder holder = shadowOf(new SurfaceView(app)).getFakeSurfaceHolder();
		WorldRunner runner = new WorldRunner();
		// init runs before the callbacks are fired, because the loops below call whatever
		// callbacks it registered on the holder.
		runner.init(app, holder);
		runner.setScene(new FrameTask(1_000_000L) {
			@Override
			protected boolean update(long frameTimeNanos, long deltaNanos) {
				// Returning true on every step keeps frames coming, so the draw count keeps rising
				// for waitForCall.
				return true;
			}
		});
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		fireChanged(holder, 320, 480);
		// The boolean places the callback before the stages (true) or after them (false), as the
		// expected order pre, draw, post shows.
		runner.renderer.addCallback(renderer -> calls.add("pre"), true);
		runner.renderer.addStage(new GlStateListener() {
			@Override
			public void select(GLRenderer renderer) {
				calls.add("select " + renderer.getSurfaceWidth() + "x" + renderer.getSurfaceHeight());
			}

			@Override
			public void render(GLRenderer renderer, int value) {
				calls.add("draw");
			}
		});
		runner.renderer.addCallback(renderer -> calls.add("post"), false);
		// Enabled only after the stage and both callbacks are in place, so the first recorded
		// frame already includes all three.
		runner.setEnabled(true);
		try {
			waitForCall("draw", 3);
			// select appears only on the first frame, and the second frame goes straight to draw,
			// so a stage is selected per surface size and not per frame.
			assertEquals(Arrays.asList("pre", "select 320x480", "draw", "post", "pre", "draw", "post"),
					new ArrayList<>(calls).subList(0, 7));
			// The surface has a depth buffer, so depth testing is on; each frame's timestamp is set before its swap.
			List<String> gl = new ArrayList<>(glCalls);
			assertTrue(gl.contains("enable " + GLES20.GL_DEPTH_TEST));
			// Checks the first swap: the entry just before it must be the present call.
			assertEquals("present", gl.get(gl.indexOf("swap") - 1));

			// A new surface size selects the stage again, and frames go on.
			fireChanged(holder, 640, 480);
			// Asserted with no wait, so select for the new size must already have run by the time
			// surfaceChanged returns on the test thread.
			assertTrue(calls.contains("select 640x480"));
			int drawn = Collections.frequency(new ArrayList<>(calls), "draw");
			waitForCall("draw", drawn + 3);
		} finally {
			// Runs even when an assertion fails, so the surface is destroyed and the runner
			// released before the next test.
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
			protected boolean update(long frameTimeNanos, long deltaNanos) {
				calls.add("update");
				return true;
			}
		};
		// With null arguments the task steps only on its own clock. The empty list after 200 ms
		// shows nothing steps until setActive(true).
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
		// A 3 by 2 grid has six vertices. Each vertex record is stride floats long and holds its
		// column and row at the INDICES offset. For example, vertex 4 is column 4 % 3 = 1 of row 4
		// / 3 = 1.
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
		// drawn computes its MVP before the projection changes, while fresh computes it only
		// afterwards. Equal matrices show that setProjection reaches an MVP already computed once.
		drawn.getMvpMatrix();
		drawn.setProjection(Projection.ProjectionType.ORTOHRAPHIC, 2f, 1f, 10f, 0f, false);
		fresh.setProjection(Projection.ProjectionType.ORTOHRAPHIC, 2f, 1f, 10f, 0f, false);
		assertArrayEquals(fresh.getMvpMatrix(), drawn.getMvpMatrix(), 0f);
	}
}
