/*
 * Applies a foreground drawable given by the foregroundCompat attribute when the layout is
 * inflated with attributes; the one-argument constructor skips this.
 */
package com.nordafen.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.nordafen.res.Resources2;

/**
 * {@link FrameLayout} that reads its foreground from the foregroundCompat attribute.
 */
public class AppCompatFrameLayout extends FrameLayout {
    public AppCompatFrameLayout(Context context) {
        super(context);
    }

    public AppCompatFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadForeground(context, attrs);
    }

    public AppCompatFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadForeground(context, attrs);
    }

    private void loadForeground(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, Resources2.Styleable.AppCompatFrameLayout);
            final Drawable foreground;
            // On Lollipop and later the TypedArray resolves the drawable itself; earlier releases
            // take the resource id and load it through AppCompatResources, which can also inflate
            // vector drawables there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                foreground = a.getDrawable(Resources2.Styleable.AppCompatFrameLayout_foregroundCompat);
            } else {
                // -1 marks an unset attribute and leaves the foreground null.
                int foregroundId = a.getResourceId(Resources2.Styleable.AppCompatFrameLayout_foregroundCompat, -1);
                if (foregroundId != -1) {
                    foreground = AppCompatResources.getDrawable(context, foregroundId);
                } else {
                    foreground = null;
                }
            }
            // When foregroundCompat is unset, foreground is null and this clears any foreground set
            // by the FrameLayout style.
            setForeground(foreground);
            // Returns the TypedArray to its pool; it must not be used after this.
            a.recycle();
        }
    }
}
