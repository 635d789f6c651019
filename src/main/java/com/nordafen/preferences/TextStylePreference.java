/*
 * A dialog preference for a text style kept under two keys: an int of style flags under styleKey
 * and a format string under formatKey. The two keys and the sample provider and persister classes
 * are named in XML attributes. The summary is a sample built by the TextSampleProvider from the
 * app's PrefsManager, the current style and the current date. It is rebuilt when the preference is
 * attached and whenever either key changes. TextStyle is the value type that pairs flags with
 * format.
 */
package com.nordafen.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v7.preference.PreferenceManager;
import android.util.AttributeSet;

import com.nordafen.prefs.PrefsManager;
import com.nordafen.res.Resources2;
import com.nordafen.util.Logger;

import java.util.Date;

public class TextStylePreference extends android.support.v7.preference.DialogPreference implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final Logger.LogTag logger = new Logger.LogTag("TextStylePreference");
	private String styleKey, formatKey;
	private TextSampleProvider sampleProvider;
    private Persister persister;
    private ProAwarePreference proAttrs;
    private PreferenceDefaults defaults;

    public interface Persister {
    }

	/**
	 * Immutable pair of style flags and format; equality and hashing cover both fields, and a null
	 * format equals only null. E.g. flags 3 with no format hash to 93.
	 */
	public static class TextStyle {
		public final int flags;
		public final String format;

		public TextStyle(int flags, String format) {
			this.flags = flags;
			this.format = format;
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof TextStyle)) {
				return false;
			}

			final TextStyle textStyle = (TextStyle) o;

			if (flags != textStyle.flags) {
				return false;
			}
			if (format != null ? !format.equals(textStyle.format) : textStyle.format != null) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			int result = flags;
			result = 31 * result + (format != null ? format.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			return this.format + " / " + this.flags;
		}
	}

	public interface TextSampleProvider {
		/**
		 * Builds display text for a style; refreshSummary passes the PrefsManager from
		 * PreferenceDefaults and the current Date as the model.
		 */
		public CharSequence provideSample(PrefsManager prefsRoot, TextStyle style, Object model);
	}

	public TextStylePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0, 0);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		TypedArray a = context.obtainStyledAttributes(attrs, Resources2.Styleable.TextStylePreference, defStyleAttr, defStyleRes);
		try {
			// The provider and persister classes are loaded by name through no-argument
			// constructors; a failure leaves the field null.
			String providerClass = a.getString(Resources2.Styleable.TextStylePreference_sampleProviderClass);
			if (providerClass != null) {
				try {
					sampleProvider = (TextSampleProvider) Class.forName(providerClass).newInstance();
					// trace message, built but not logged
					(new Object[1])[0] = "Got a provider: " + sampleProvider + ", of class: " + providerClass;
				} catch (Exception e) {
					(new Object[1])[0] = "Cannot instantiate provider of class: " + providerClass + ", reason: " + e;
				}
			}

            String persisterClass = a.getString(Resources2.Styleable.TextStylePreference_textStylePersisterClass);
            if (persisterClass != null) {
                try {
                    persister = (Persister) Class.forName(persisterClass).newInstance();
                    (new Object[1])[0] = "Got a persister: " + sampleProvider + ", of class: " + persisterClass;
                } catch (Exception e) {
                    (new Object[1])[0] = "Cannot instantiate persister of class: " + persisterClass + ", reason: " + e;
                }
            }

            styleKey = a.getString(Resources2.Styleable.TextStylePreference_textStyleKey);
			formatKey = a.getString(Resources2.Styleable.TextStylePreference_textFormatKey);
		} finally {
			a.recycle();
		}

		// Dialog content always comes from this fixed layout, whatever the XML says.
		setDialogLayoutResource(Resources2.layout.pref_text_style_dialog);

        proAttrs = new ProAwarePreference(context, attrs, defStyleAttr, defStyleRes);
        defaults = (PreferenceDefaults) context.getApplicationContext();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // There is no single default; getTextStyle takes per-key defaults from PreferenceDefaults
        // instead.
        return null;
    }

	public PrefsManager getStyleConfig() {
        if (defaults != null) {
            return defaults.getConfig();
        } else {
            return null;
        }
	}

	/**
	 * Reads both keys on each call and passes 0 and null as the effective defaults to getDefault;
	 * the flags default it returns must be a non-null Integer.
	 */
	public TextStyle getTextStyle() {
		SharedPreferences prefs = getSharedPreferences();
		// only the low byte of the style flags is kept, without bits 2 and 3
		return new TextStyle(prefs.getInt(styleKey, (Integer) defaults.getDefault(styleKey, 0)) & 0xf3, prefs.getString(formatKey, (String) defaults.getDefault(formatKey, null)));
	}

	public void refreshSummary() {
		PrefsManager config = getStyleConfig();
		// Nothing is rendered until the app config is available.
		if (config == null) {
			return;
		}

		TextStyle style = getTextStyle();

		// The sample uses the current date, so the summary shows the time of the last refresh.
		setSummary(sampleProvider.provideSample(config, style, new Date()));
	}

	@Override
	protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
		super.onAttachedToHierarchy(preferenceManager);
		// Shared preferences can be reached only after attachment, so the first summary is built
		// here.
		refreshSummary();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A change to either of the two keys rebuilds the summary.
		if (key.equals(styleKey) || key.equals(formatKey)) {
			refreshSummary();
		}
	}
}
