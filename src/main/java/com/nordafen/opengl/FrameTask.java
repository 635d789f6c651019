/*
 * Runs a subclass's update on each step of a stepping clock and records in an atomic flag whether
 * anything changed since a reader last checked. attach either builds and starts its own
 * SteppedThread, which it then owns, or registers with a clock it is given. setActive pauses the
 * clock only when this task owns it, and release stops only an owned clock. consumeUpdated reads
 * and clears the flag, so each change is reported to just one reader.
 */
package com.nordafen.opengl;

import android.os.Handler;
import android.view.MotionEvent;

import com.nordafen.thread.StepListener;
import com.nordafen.thread.SteppedThread;
import com.nordafen.thread.SteppedThreadBase;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FrameTask implements StepListener {

    protected SteppedThreadBase clock;
    /**
     * True only when attach created the clock; setActive and release drive the clock only in that
     * case.
     */
    protected boolean clockOwned;
    protected boolean active = true;
    public final long intervalNanos;

    /**
     * Starts true, so the first consumeUpdated reports a change before any update has run.
     */
    protected AtomicBoolean updated = new AtomicBoolean( true );

    public FrameTask( long intervalNanos ) {
        this.intervalNanos = intervalNanos;
    }

    /**
     * Return true when this step changed something; tick then raises the updated flag.
     */
    protected abstract boolean update( long frameTimeNanos, long deltaNanos );

    public Handler getHandler() {
        return null;
    }

    public void release() {
        // A shared clock keeps running; only the reference to it is dropped.
        if ( clockOwned ) {
            clockOwned = false;
            clock.stopStepping();
        }
        clock = null;
    }

    protected boolean tick( long frameTimeNanos, long deltaNanos ) {
        if ( update( frameTimeNanos, deltaNanos ) ) {
            // If the flag is already true it stays true, so several updates between reads count as
            // one change.
            updated.compareAndSet( false, true );
            return true;
        }
        return false;
    }

    @Override
    public void onStep( long now, long deltaTime ) {
        tick( now, deltaTime );
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }

    public boolean consumeUpdated() {
        // Returns the previous value and clears it in one atomic step, so two concurrent readers
        // cannot both see the same change.
        return updated.getAndSet( false );
    }

    public void onTouch( MotionEvent motionEvent ) {
    }

    public void attach( GLRenderer renderer, boolean active, SteppedThreadBase clock ) {
        this.active = active;
        if ( clock == null ) {
            clockOwned = true;
            // The thread is named after the concrete subclass.
            this.clock = new SteppedThread( getClass().getSimpleName(), intervalNanos, Thread.NORM_PRIORITY, !this.active );
            this.clock.addListener( this, true );
            this.clock.startStepping();
        } else {
            clockOwned = false;
            this.clock = clock;
            this.clock.addListener( this, true );
        }
    }

    public void setActive( boolean active ) {
        this.active = active;
        // With a shared clock only the field changes; the clock keeps stepping.
        if ( clock != null && clockOwned )
            clock.setPaused( !active );
    }
}
