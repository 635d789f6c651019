package com.nordafen.thread;

/**
 * All callbacks run on the stepping thread: onStart once, onStep for each step, onFinish once.
 */
public interface StepListener {

  void onStart();

  /**
   * This method is called on every step of the thread.
   *
   * @param time current System.nanoTime() value
   * @param dt nanoseconds since the previous step
   */
  void onStep(long time, long dt);

  void onFinish();
}
