/*
 * A checkbox preference whose stored state falls back to an app-wide default from
 * PreferenceDefaults before its XML default. The XML default captured in onGetDefaultValue feeds
 * getPersistedBoolean, and a change to this key reads that value back into the checked state.
 */
package com.nordafen.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class SwitchPreference extends android.support.v7.preference.CheckBoxPreference implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Stays false when no XML default is given, since onGetDefaultValue then never runs.
     */
    boolean defaultValue;
    ProAwarePreference proAttrs;
    private PreferenceDefaults defaults;

    public SwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0, 0);
	}

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        proAttrs = new ProAwarePreference(context, attrs, defStyleAttr, defStyleRes);
        defaults = (PreferenceDefaults) context.getApplicationContext();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Remembers the XML default in defaultValue for use as the last fallback.
        return defaultValue = (Boolean) super.onGetDefaultValue(a, index);
    }

    @Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        if (!shouldPersist()) {
            return defaultReturnValue;
        }
        // The final fallback is the stored XML default, not defaultReturnValue; getDefault must
        // return a non-null Boolean here.
        return getSharedPreferences().getBoolean(getKey(), (Boolean) defaults.getDefault(getKey(), defaultValue));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getKey())) {
            setChecked(getPersistedBoolean(defaultValue));
        }
    }
}
