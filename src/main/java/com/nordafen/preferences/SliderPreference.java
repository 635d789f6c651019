/*
 * Shows a float preference as a seek bar with a summary line. The value is read from shared
 * preferences, falling back first to the application's PreferenceDefaults and then to the XML
 * default. It is normalized to about 0..1, either linearly between minValue and maxValue or by an
 * optional Mapper named in XML. onBindViewHolder finds the summary and seek bar views;
 * updateSeekBar then sets the bar position and refreshes the summary, and it runs again when this
 * preference's key changes.
 */
package com.nordafen.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordafen.res.Resources2;
import com.nordafen.util.Logger;

public class SliderPreference extends Preference implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final Logger.LogTag logger = new Logger.LogTag("SliderPreference");
	/**
	 * Summary texts chosen by the normalized value, which splits the range into equal parts; used
	 * only when no explicit summary is set.
	 */
	private CharSequence[] summaries;
	private float maxValue, minValue;
	private float defaultValue;
	private TextView summaryView;
	private SeekBar seekBar;
    private ProAwarePreference proAttrs;
    private PreferenceDefaults defaults;

	/**
	 * Turns a raw value into a seek bar fraction using the configured min and max; when a Mapper
	 * is present it replaces linear normalization for both the bar and the summary.
	 */
	public interface Mapper {
		public float map(float min, float max, float value);
	}
	private Mapper mapper;

	public SliderPreference(Context context, AttributeSet attrs) {
		// The context is wrapped in the Material preference theme overlay before the superclass
		// reads its attributes.
		super(new ContextThemeWrapper(context, Resources2.Style.PreferenceThemeOverlay_v14_Material), attrs);
		initAttributes(context, attrs, 0, 0);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		TypedArray a = context.obtainStyledAttributes(attrs, Resources2.Styleable.SliderPreference, defStyleAttr, defStyleRes);
		try {
			summaries = a.getTextArray(Resources2.Styleable.SliderPreference_summaries);
			minValue = a.getFloat(Resources2.Styleable.SliderPreference_minValue, 0f);
			maxValue = a.getFloat(Resources2.Styleable.SliderPreference_maxValue, 1f);

			// The mapper class is loaded by name and needs a public no-argument constructor; on
			// any failure mapper stays null and the linear formula is used.
			String mapperClass = a.getString(Resources2.Styleable.SliderPreference_mapperClass);
			if (mapperClass != null) {
				try {
					mapper = (Mapper) Class.forName(mapperClass).newInstance();
					// trace message, built but not logged
					(new Object[1])[0] = "Got a mapper: " + mapper + ", of class: " + mapperClass;
				} catch (Exception e) {
					(new Object[1])[0] = "Cannot instantiate mapper of class: " + mapperClass + ", reason: " + e;
				}
			}
		} finally {
			a.recycle();
		}

        proAttrs = new ProAwarePreference(context, attrs, defStyleAttr, defStyleRes);
        // The application object must implement PreferenceDefaults, or this cast throws during
        // construction.
        defaults = (PreferenceDefaults) context.getApplicationContext();
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		summaryView = (TextView) holder.findViewById(android.R.id.summary);
		seekBar = (SeekBar) holder.findViewById(Resources2.id.seekbar);
		// Syncs the bar and summary to the stored value each time the row is bound.
		updateSeekBar();
	}

	private void updateSeekBar() {
		if (seekBar != null) {
			// trace message, built but not logged
			(new Object[1])[0] = "updateSeekBar(" + getKey() + "): " + getNormalizedValue();

			// Progress is the bar's max scaled by the normalized value and truncated; e.g. max 100
			// and value 0.25 give 25.
			seekBar.setProgress((int) (seekBar.getMax() * getNormalizedValue()));
		}
		// The summary is refreshed even when no seek bar is bound.
		updateSummary();
	}

	private void updateSummary() {
		if (summaryView != null) {
			CharSequence summary = getSummary();
			// An empty summary hides the view instead of showing blank text.
			if (!TextUtils.isEmpty(summary)) {
				summaryView.setText(summary);
				summaryView.setVisibility(View.VISIBLE);
			} else {
				summaryView.setVisibility(View.GONE);
			}
		}
	}

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Kept so getValue can pass the XML default as the hard fallback.
        return defaultValue = a.getFloat(index, 0f);
    }

	@Override
	protected float getPersistedFloat(float defaultReturnValue) {
        // When persistence is off, the caller's default is returned and PreferenceDefaults is not
        // consulted.
        if (!shouldPersist()) {
            return defaultReturnValue;
        }
        // Lookup order is the stored value, then the app default for this key, then
        // defaultReturnValue; getDefault must return a non-null Float here, or the cast or
        // unboxing fails.
        float result = getSharedPreferences().getFloat(getKey(), (Float) defaults.getDefault(getKey(), defaultReturnValue));
		// trace message, built but not logged
		(new Object[1])[0] = "getPersistedFloat(" + getKey() + "): hard default: " + defaultReturnValue + ", app default: " + (defaults.getDefault(getKey(), defaultReturnValue)) + ", result: " + result;
		return result;
    }

	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary(summary);
	}

	public float getValue() {
		float result = getPersistedFloat(defaultValue);
		// trace message, built but not logged
		(new Object[1])[0] = "getValue(" + getKey() + "): default: " + defaultValue + ", result: " + result;
		return result;
	}

	public float getNormalizedValue() {
		if (mapper != null) {
			float value = getValue();
			// trace message, built but not logged
			(new Object[1])[0] = "getNormalizedValue(" + getKey() + "): " + value + " -> " + mapper.map(minValue, maxValue, value) + " - " + minValue + " -> " + maxValue + " - " + (seekBar != null ? seekBar.getMax() : null);
			return mapper.map(minValue, maxValue, getValue());
		} else {
			(new Object[1])[0] = "getNormalizedValue(" + getKey() + "): " + ((getValue() - minValue) / (maxValue - minValue)) + " - " + minValue + " -> " + maxValue + " - " + (seekBar != null ? seekBar.getMax() : null);
			// The linear case requires maxValue to differ from minValue; e.g. min 10, max 30 and
			// value 15 give 0.25.
			return (getValue() - minValue) / (maxValue - minValue);
		}
	}

    @Override
    public CharSequence getSummary() {
        CharSequence summary = super.getSummary();
		// Computed summaries apply only when no explicit summary is set and the array is
		// non-empty.
		if (summary == null && summaries != null && summaries.length > 0) {
			float value = getValue();
			// trace message, built but not logged
			(new Object[1])[0] = "getSummary(" + getKey() + "): value: " + value;
			float normalizedValue = (mapper != null ? mapper.map(minValue, maxValue, value) : (value - minValue) / (maxValue - minValue));
			// Example: with 4 summaries, normalized 0.6 gives index 2; exactly 1.0 gives 4, which
			// is clamped to 3, and values below 0 are clamped to 0.
			int index = (int) (normalizedValue * (summaries.length));
			index = Math.min(index, summaries.length - 1);
			index = Math.max(0, index);
			summary = summaries[index];
		}
        return summary;
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only a change to this preference's own key moves the bar.
		if (key.equals(getKey())) {
			updateSeekBar();
		}
	}
}
