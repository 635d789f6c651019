/*
 * Estimates how fast nested pre-scrolling moves an app bar. The first pre-scroll for an app bar
 * obtains a new VelocityTracker with a synthetic down event at offset zero, and later pre-scrolls
 * add move events at the running sum of dy. Stopping the nested scroll adds an up event, computes
 * the velocity and clears the tracking fields, so the next gesture starts over.
 */
package com.nordafen.view;

import android.content.Context;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.nordafen.util.Logger;

import java.lang.ref.WeakReference;

/**
 * App bar behavior that feeds the nested pre-scroll offsets into a {@link VelocityTracker}.
 */
public class AppBarLayoutBehaviorFix extends AppBarLayout.Behavior {

    private static final Logger.LogTag logger = new Logger.LogTag("AppBarLayoutBehaviorFix");

    /**
     * Held weakly, so the behavior does not keep the app bar alive; once it is collected, the next
     * pre-scroll is treated as a new gesture.
     */
    private WeakReference<AppBarLayout> appBarLayoutRef;
    private VelocityTracker velocityTracker;

    /**
     * Sum of dy since tracking began, used as the y coordinate of the synthetic events; for
     * example, pre-scrolls of 10 then 15 give moves at 10 and 25.
     */
    private int scrollOffset;

    public AppBarLayoutBehaviorFix() {
    }

    public AppBarLayoutBehaviorFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private AppBarLayout getAppBarLayout() {
        return appBarLayoutRef != null ? appBarLayoutRef.get() : null;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child,
                                   View target, int type) {
        if (getAppBarLayout() != null) {
            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP,
                    0, scrollOffset, 0);
            velocityTracker.addMovement(event);
            event.recycle();
            // Units of 1000 give the velocity in pixels per second.
            velocityTracker.computeCurrentVelocity(1000);
            velocityTracker.getYVelocity();
            appBarLayoutRef = null;
            scrollOffset = 0;
            velocityTracker.recycle();
            velocityTracker = null;
        }
        super.onStopNestedScroll(coordinatorLayout, child, target, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child,
                                  View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // A different child, or none tracked yet, begins a new gesture: any old tracker is
        // recycled, and the dy of this first call is not counted.
        if (child != getAppBarLayout()) {
            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            velocityTracker = VelocityTracker.obtain();
            scrollOffset = 0;
            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN,
                    0, scrollOffset, 0);
            velocityTracker.addMovement(event);
            event.recycle();
            appBarLayoutRef = new WeakReference<>(child);
        } else {
            scrollOffset += dy;
            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE,
                    0, scrollOffset, 0);
            velocityTracker.addMovement(event);
            event.recycle();
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child,
                                       View directTargetChild, View target, int nestedScrollAxes, int type) {
        return super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
    }
}
