package com.nordafen.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.nordafen.res.Resources2;

/**
 * Maps one option onto the bits of mask within a long stored under storeKey, so several instances
 * can share one stored long.
 */
public class FlagsPreferenceHelper extends ProAwarePreference {
    public final String storeKey;
    public final long mask;
    public final boolean invert;

    public FlagsPreferenceHelper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray a = context.obtainStyledAttributes(attrs, Resources2.Styleable.FlagsPreference, defStyleAttr, defStyleRes);
        try {
            storeKey = a.getString(Resources2.Styleable.FlagsPreference_store);
            // The mask is read as a float and truncated to long. The default 0 selects no bits.
            mask = (long) a.getFloat(Resources2.Styleable.FlagsPreference_mask, 0f);
            invert = a.getBoolean(Resources2.Styleable.FlagsPreference_invert, false);
        } finally {
            a.recycle();
        }
    }

    protected long getMaskedValue(long value) {
        return (value & mask);
    }

    protected long mergeBits(long current, long value, boolean checked) {
        // Bits outside mask are kept. Inside mask they take value's bits when checked differs from
        // invert, otherwise they are cleared. E.g. mask 0x6, current 0x9, value 0x6, invert false:
        // checked true gives 0xf, false gives 0x9.
        return ((current & ~mask) | ((checked == invert ? 0 : value) & mask));
    }

    public long loadFlags(SharedPreferences preferences, PreferenceDefaults defaults, long defaultValue) {
        return getMaskedValue(preferences.getLong(storeKey, (Long) defaults.getDefault(storeKey, defaultValue)));
    }

    protected boolean matchesFlags(long flags, long value) {
        // True when the masked bits match, reversed when invert is set.
        return invert ^ ((value & mask) == (flags & mask));
    }

    public boolean isFlagSet(SharedPreferences preferences, PreferenceDefaults defaults, long value, boolean isDefault) {
        // With isDefault, an unsaved key falls back to value itself, so it reads as matching;
        // otherwise it falls back to 0.
        long flags = preferences.getLong(storeKey, (Long) defaults.getDefault(storeKey, isDefault ? value : 0L));
        return matchesFlags(flags, value);
    }

    public boolean saveFlags(SharedPreferences preferences, PreferenceDefaults defaults, long value, boolean isDefault, boolean checked) {
        long defValue = (isDefault ? value : 0);
        long current = preferences.getLong(storeKey, (long) defaults.getDefault(storeKey, defValue));
        long flags = mergeBits(current, value, checked);
        // Writes only on a real change and reports whether it did. apply() commits asynchronously.
        if (flags != current) {
            preferences.edit().putLong(storeKey, flags).apply();
            return true;
        }
        return false;
    }
}
