/*
 * Runs a loop on its own thread that calls every listener's step callback, then waits until a
 * fixed interval has passed since that step began. Other threads control it through this object's
 * monitor: startStepping starts the thread, setPaused and stopStepping change flags under the lock
 * and call notifyAll to wake any wait. Each pass of the loop runs queued tasks, dispatches a step
 * with the elapsed nanoseconds, then sleeps until the deadline. stopStepping blocks until run has
 * dispatched finish and the thread has ended.
 */
package com.nordafen.thread;

import com.nordafen.util.Logger.LogTag;

import java.util.ArrayList;
import java.util.List;

public class SteppedThread extends SteppedThreadBase {
  private static final LogTag log = new LogTag("SteppedThread");
  
  public final int priority;
  public final long intervalNanos;
  
  protected boolean running = false;
  /**
   * Guarded by this object's lock, and hasPendingTasks marks that it is non-empty; runningTasks is
   * only touched by runPendingTasks.
   */
  protected List<Runnable> pendingTasks = new ArrayList<>();
  protected List<Runnable> runningTasks = new ArrayList<>();
  protected boolean hasPendingTasks = false;
  
  public SteppedThread(String name, long intervalNanos, int priority, boolean paused) {
    super(name, paused);
    this.priority = priority;
    this.intervalNanos = intervalNanos;
  }

  
  /**
   * Queued tasks are moved to runningTasks under the lock and then run after the lock is released,
   * so the monitor is not held while a task runs.
   */
  protected void runPendingTasks() {
    synchronized (this) {
      if (hasPendingTasks) {
        hasPendingTasks = false;
        runningTasks.addAll(pendingTasks);
        pendingTasks.clear();
      }
    }
    if (!runningTasks.isEmpty()) {
      for (int i = 0, n = runningTasks.size(); i < n; i++) {
        Runnable r = runningTasks.get(i);
        r.run();
      }
      runningTasks.clear();
    }
  }
  
  @Override
  public synchronized void setPaused(boolean paused) {
    this.paused = paused;
    notifyAll();
  }
  
  @Override
  public synchronized void startStepping() {
    if (!running) {
      running = true;
      start();
    }
  }
  
  @Override
  public void stopStepping() {
    boolean needJoin;
    synchronized(this) {
      if (running) {
        running = false;
        needJoin = true;
        notifyAll();
      } else {
        needJoin = false;
      }
    }
    if (needJoin) {
      // Repeats notify and join until the thread has ended; an interrupted join is ignored and
      // retried.
      while (isAlive()) {
        synchronized(this) { notifyAll(); }
        try { join(); } catch (InterruptedException e) { }
      }
    }
  }
  
  @Override
  public void run() {
    dispatchStart();
    // Applied from inside the stepping thread, so it changes this thread's own priority.
    setPriority(priority);
    long lastStepTime = System.nanoTime();
    boolean keepStepping = true;
    while(keepStepping) {
      boolean wasPaused = false;
      boolean waiting = false;
      synchronized (this) {
        wasPaused = paused;
        waiting = running && paused;
      }
      // While paused, queued tasks still run each time the thread wakes; the loop ends on resume
      // or stop.
      while (waiting) {
        dispatchPause(true);
        runPendingTasks();
	  	  synchronized(this) {
	        try {
	          // Checked again under the lock, so a resume that came after the check above is not
	          // lost.
	          if (running && paused) {
	            wait();
	          }
		  	  } catch (InterruptedException e) {
		  	    e.printStackTrace();
		  	  }
		      waiting = running && paused;
	  	  }
	    }
      if (wasPaused) {
        dispatchPause(false);
        // Restarting the clock keeps the pause out of the next dt, so a 2 s pause does not show up
        // as a 2e9 ns step.
        lastStepTime = System.nanoTime();
      }
      runPendingTasks();
      // Stopping skips the step, but queued tasks and onFinish still run after the loop.
      synchronized(this) {
        if (!running) {
          break;
        }
      }
      final long stepTime = System.nanoTime();
      final long dt = stepTime - lastStepTime;
      dispatchStep(stepTime, dt);
      // An interval of zero or less runs steps back to back with no wait.
      if (intervalNanos > 0) {
        final long deadline = stepTime + intervalNanos;
        synchronized(this) {
          long waitNanos = deadline - System.nanoTime();
          // Re-waits after a spurious wakeup or a notifyAll from setPaused; a pause takes effect
          // on the next pass.
          while(running && waitNanos > 0) {
            try {
              // The wait is split into milliseconds and leftover nanoseconds: 16,666,667 ns
              // becomes 16 ms and 666,667 ns.
              final long waitMs = waitNanos / 1000000l;
              wait(waitMs, (int) (waitNanos - 1000000l*waitMs));
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            if (!running) {
              keepStepping = false;
              break;
            }
            waitNanos = deadline - System.nanoTime();
          }
        }
      }
      // dt is measured from one step's start to the next, so it includes step work and the wait.
      lastStepTime = stepTime;
    }
    runPendingTasks();
    dispatchFinish();
  }

}
