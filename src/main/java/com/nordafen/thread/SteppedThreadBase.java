package com.nordafen.thread;

import com.nordafen.util.Logger.LogTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Every dispatch holds the listeners lock, so addListener from another thread waits until the
 * current dispatch ends.
 */
public abstract class SteppedThreadBase extends Thread {

  private static final LogTag log = new LogTag("SteppedThread");

  /**
   * Code outside this class must also synchronize on this list when changing it, or a running
   * dispatch can fail with ConcurrentModificationException.
   */
  public List<StepListener> listeners = new ArrayList<>();

  protected boolean paused;

  public SteppedThreadBase(String name, boolean paused) {
    super(name);
    this.paused = paused;
  }

  public void addListener(StepListener listener, boolean addFirst) {
    synchronized (listeners) {
      if (addFirst) {
        // Puts the listener ahead of those already registered, so it is called first.
        listeners.add(0, listener);
      } else {
        listeners.add(listener);
      }
    }
  }

  protected void dispatchFinish() {
    synchronized (listeners) {
      for (StepListener listener : listeners) {
        listener.onFinish();
      }
    }
  }

  /**
   * Called when stepping pauses or resumes. Listeners are not notified.
   *
   * @param paused true when pausing, false when resuming.
   */
  protected void dispatchPause(boolean paused) {
    synchronized (listeners) {
      for (StepListener listener : listeners) {
      }
    }
  }

  /**
   * Dispatches a step to all listeners.
   *
   * @param time current System.nanoTime() value
   * @param dt nanoseconds since the previous step
   */
  protected void dispatchStep(long time, long dt) {
    synchronized (listeners) {
      for (StepListener listener : listeners) {
        listener.onStep(time, dt);
      }
    }
  }

  protected void dispatchStart() {
    synchronized (listeners) {
      for (StepListener listener : listeners) {
        listener.onStart();
      }
    }
  }

  public abstract void setPaused(boolean paused);

  public abstract void startStepping();

  public abstract void stopStepping();
}
