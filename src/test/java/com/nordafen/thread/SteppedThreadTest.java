package com.nordafen.thread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SteppedThreadTest {
	@Test
	public void resumeThatArrivesWhileGoingIntoThePauseIsNotLost() throws Exception {
		// Started paused, as the wallpaper's threads are until the wallpaper is shown.
		SteppedThread thread = new SteppedThread("test", 1_000_000L, Thread.NORM_PRIORITY, true);
		CountDownLatch stepped = new CountDownLatch(1);
		thread.addListener(new StepListener() {
			@Override public void onStart() {}
			@Override public void onStep(long time, long dt) { stepped.countDown(); }
			@Override public void onFinish() {}
		}, false);
		// The resume lands after the thread has seen the pause and before it waits: a task queued
		// here runs just then.
		synchronized (thread) {
			thread.pendingTasks.add(() -> thread.setPaused(false));
			thread.hasPendingTasks = true;
		}
		thread.startStepping();
		try {
			assertTrue(stepped.await(5, TimeUnit.SECONDS));
		} finally {
			thread.stopStepping();
		}
	}
}
