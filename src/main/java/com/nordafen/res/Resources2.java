/*
 * Re-exports resource ids from the app's generated R class, grouped as R groups them (dimen,
 * style, styleable, array, id, layout, string). Code in the shared packages can then read
 * Resources2 rather than import the app's R. Each field holds the same value as its R entry, taken
 * when its nested class is initialised. Nothing is computed here.
 */
package com.nordafen.res;

import com.nordafen.miwallpaper.flag.R;

/**
 * Resource ids that the shared packages (fonts, preferences, views) use, taken from the app's
 * generated R class.
 */
public final class Resources2 {
    /**
     * Group names are spelled as they stand, capitalised (Dimen, Style, Styleable) or lower case
     * (array, id, layout, string), and callers must match that spelling.
     */
    public static final class Dimen {
        /**
         * FontsTest expects this offset, read with getDimensionPixelSize, as the decoration height
         * above a font section header.
         */
        public final static int recyclerViewSectionHeadingOffset = R.dimen.recyclerViewSectionHeadingOffset;
    }
    public static final class Style {
        public final static int PreferenceThemeOverlay_v14_Material = R.style.PreferenceThemeOverlay_v14_Material;
    }
    /**
     * Each int[] is an attribute set for obtainStyledAttributes. Each int beside it is an index
     * into that same array, so an index is meaningful only with its own array.
     */
    public static final class Styleable {
        /**
         * The int[] fields refer to the same array objects as R, not copies, so writing into one
         * is seen through R as well.
         */
        public final static int[] AppCompatFrameLayout = R.styleable.AppCompatFrameLayout;
        public final static int AppCompatFrameLayout_foregroundCompat = R.styleable.AppCompatFrameLayout_foregroundCompat;
        public final static int[] ColorPreference = R.styleable.ColorPreference;
        public final static int ColorPreference_colorPersisterClass = R.styleable.ColorPreference_colorPersisterClass;
        public final static int ColorPreference_hasInvisible = R.styleable.ColorPreference_hasInvisible;
        public final static int ColorPreference_value = R.styleable.ColorPreference_value;
        public final static int[] FlagsPreference = R.styleable.FlagsPreference;
        public final static int FlagsPreference_invert = R.styleable.FlagsPreference_invert;
        /**
         * FlagsPreferenceHelper reads this index with getFloat and truncates the result to a long
         * mask.
         */
        public final static int FlagsPreference_mask = R.styleable.FlagsPreference_mask;
        public final static int FlagsPreference_shift = R.styleable.FlagsPreference_shift;
        /**
         * FlagsPreferenceHelper reads this as the SharedPreferences key of the long that several
         * flag preferences share.
         */
        public final static int FlagsPreference_store = R.styleable.FlagsPreference_store;
        public final static int FlagsPreference_value = R.styleable.FlagsPreference_value;
        public final static int[] FontPreference = R.styleable.FontPreference;
        public final static int FontPreference_fontPersisterClass = R.styleable.FontPreference_fontPersisterClass;
        public final static int[] Preference = R.styleable.Preference;
        public final static int Preference_isPro = R.styleable.Preference_isPro;
        public final static int[] SliderPreference = R.styleable.SliderPreference;
        public final static int SliderPreference_mapperClass = R.styleable.SliderPreference_mapperClass;
        public final static int SliderPreference_maxValue = R.styleable.SliderPreference_maxValue;
        public final static int SliderPreference_minValue = R.styleable.SliderPreference_minValue;
        public final static int SliderPreference_summaries = R.styleable.SliderPreference_summaries;
        public final static int[] TextStylePreference = R.styleable.TextStylePreference;
        public final static int TextStylePreference_sampleProviderClass = R.styleable.TextStylePreference_sampleProviderClass;
        public final static int TextStylePreference_textFormatKey = R.styleable.TextStylePreference_textFormatKey;
        public final static int TextStylePreference_textStyleKey = R.styleable.TextStylePreference_textStyleKey;
        public final static int TextStylePreference_textStylePersisterClass = R.styleable.TextStylePreference_textStylePersisterClass;
    }
    /**
     * Only this certificate array is re-exported. FontsTest signs its provider package with
     * R.array.com_google_android_gms_fonts_certs_provider, taken directly from R.
     */
    public static final class array {
        public final static int com_google_android_gms_fonts_certs = R.array.com_google_android_gms_fonts_certs;
    }
    /**
     * FontsTest reaches a font row's checkbox and preview text through R.id.checkbox and
     * R.id.preview, which hold the same values as the fields here.
     */
    public static final class id {
        public final static int checkbox = R.id.checkbox;
        public final static int divider = R.id.divider;
        public final static int name = R.id.name;
        public final static int preview = R.id.preview;
        public final static int seekbar = R.id.seekbar;
        public final static int switchWidget = R.id.switchWidget;
    }
    public static final class layout {
        public final static int pref_color_dialog = R.layout.pref_color_dialog;
        public final static int pref_font_dialog = R.layout.pref_font_dialog;
        public final static int pref_text_style_dialog = R.layout.pref_text_style_dialog;
        public final static int recycler_view_font_item_downloadable = R.layout.recycler_view_font_item_downloadable;
        public final static int recycler_view_font_item_system = R.layout.recycler_view_font_item_system;
        public final static int recycler_view_font_section = R.layout.recycler_view_font_section;
    }
    /**
     * fontRequestFailedNoMessage is a format string. FontsTest formats it with a
     * FontRequestCallback failure code to build the snackbar text it expects.
     */
    public static final class string {
        public final static int clockFonts = R.string.clockFonts;
        public final static int def = R.string.def;
        public final static int fontRequestFailed = R.string.fontRequestFailed;
        public final static int fontRequestFailedNoMessage = R.string.fontRequestFailedNoMessage;
        public final static int systemFonts = R.string.systemFonts;
    }
}
