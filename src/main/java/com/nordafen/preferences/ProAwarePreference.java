package com.nordafen.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.nordafen.res.Resources2;

/**
 * Reads the isPro attribute from a preference's XML. Preferences hold it as a field, and
 * FlagsPreferenceHelper extends it.
 */
public class ProAwarePreference {
    protected boolean pro;

    public ProAwarePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, Resources2.Styleable.Preference, defStyleAttr, defStyleRes);
        try {
            // False when the attribute is absent.
            pro = a.getBoolean(Resources2.Styleable.Preference_isPro, false);
        } finally {
            a.recycle();
        }
    }
}
