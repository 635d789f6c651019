/*
 * Resolves a font descriptor into a typeface for a TextView from one of three sources: a
 * downloadable family fetched asynchronously through the Play services font provider, a named
 * system family created directly, or a clock font file read from the system fonts directory.
 * Descriptors round-trip through a compact string made of a kind digit, a style digit and the
 * name. Downloaded typefaces are kept in a 16-entry LRU cache keyed by the query string passed to
 * requestFont and guarded by the class lock. The clock and system font maps are each built once on
 * first call under that same lock and then reused, even when they came out null.
 */
package com.nordafen.fonts;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.provider.FontRequest;
import android.support.v4.provider.FontsContractCompat;
import android.support.v4.util.LruCache;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nordafen.res.Resources2;
import com.nordafen.util.AppUtils;
import com.nordafen.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class FontLoader {
    private static final Logger.LogTag logger = new Logger.LogTag("Fonts");

    private static boolean initialized = false;

    private static boolean systemLoaded = false;

    /**
     * Builds a request for the Play services font provider; the last argument is the certificate
     * array resource used to verify the provider package.
     */
    public static FontRequest createProviderRequest(String fontName) {
        return new FontRequest("com.google.android.gms.fonts", "com.google.android.gms", fontName, Resources2.array.com_google_android_gms_fonts_certs);
    }

    /**
     * Turns a failed font request reason into a message and folds in the Play services state. When
     * showError is set and the problem is one the user can resolve, it shows the resolution dialog
     * for an Activity context or fires the resolution intent otherwise, and returns null once
     * either is launched. Otherwise the message carries the reason code, plus the Play services
     * error string when services are not available. Returns null for a null context.
     */
    public static String getErrorMessage(Context context, int error, boolean showError) {
        if (context != null) {
            Context appContext = context.getApplicationContext();
            String errorMessage = null;
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int errorCode = availability.isGooglePlayServicesAvailable(appContext);
            if (errorCode != ConnectionResult.SUCCESS) {
                if (showError && availability.isUserResolvableError(errorCode)) {
                    if (context instanceof Activity) {
                        // 1213 is the request code of the resolution dialog
                        availability.getErrorDialog((Activity) context, errorCode, 1213).show();
                        return null;
                    } else {
                        // Without an Activity there is no window for a dialog, so the resolution
                        // goes out as a pending intent; if that is null or cancelled, control
                        // falls through to the text message.
                        PendingIntent errorIntent = availability.getErrorResolutionPendingIntent(appContext, new ConnectionResult(errorCode));
                        if (errorIntent != null) {
                            try {
                                errorIntent.send();
                                return null;
                            } catch (PendingIntent.CanceledException e) {
                                // ignore, just fall through
                            }
                        }
                    }
                }
                // Also reached when showError is false or the error cannot be resolved by the
                // user.
                errorMessage = availability.getErrorString(errorCode);
            }
            // errorMessage stays null when Play services report SUCCESS, so the failure is then
            // reported by the reason code alone.
            if (errorMessage != null) {
                return context.getString(Resources2.string.fontRequestFailed, error, errorMessage);
            } else {
                return context.getString(Resources2.string.fontRequestFailedNoMessage, error);
            }
        } else {
            return null;
        }
    }
    /**
     * Kind codes; each value is also the first character of the encoded descriptor string, so each
     * must stay a single digit.
     */
    public static final int KIND_DOWNLOADABLE = 0;
    public static final int KIND_SYSTEM = 1;
    public static final int KIND_FALLBACK = 2;

    /**
     * Identifies a chosen font by name, source kind and style; for clock fonts the name is the
     * full file path used as the key of the clock font map.
     */
    public static class FontDescriptor {
        // name, kind, style
        public final String name;
        public final int kind;
        public final int style;

        public FontDescriptor(String name, int kind, int style) {
            this.name = name;
            this.kind = kind;
            this.style = style;
        }

        /**
         * Decodes the form written by toEncodedString: the first char is the kind digit, the
         * second the style digit, and the rest is the name. For example "12serif" gives kind 1
         * (system), style 2, name "serif". Returns null for null, for strings shorter than two
         * chars, for styles outside 0 to 3 and for kinds other than 0 to 2; a two-char string such
         * as "00" yields an empty name.
         */
        public static FontDescriptor parse(String encoded) {
            if (encoded != null) {

                if (encoded.length() < 2) {
                    return null;
                }

                // A non-digit character gives a value outside 0 to 3 here, so it is rejected like
                // any other bad style.
                int style = encoded.charAt(1) - '0';
                if (style < 0 || style > 3) {
                    return null;
                }

                int kind = encoded.charAt(0) - '0';
                if (kind == KIND_DOWNLOADABLE) {
                    return new FontDescriptor(encoded.substring(2), KIND_DOWNLOADABLE, style);
                }
                if (kind == KIND_SYSTEM) {
                    return new FontDescriptor(encoded.substring(2), KIND_SYSTEM, style);
                }
                if (kind == KIND_FALLBACK) {
                    return new FontDescriptor(encoded.substring(2), KIND_FALLBACK, style);
                }
            }
            return null;
        }

        /**
         * Concatenation starts from an empty string so the two ints are appended as digits rather
         * than added: kind 2, style 0 and name "/system/fonts/Clockopia.ttf" become
         * "20/system/fonts/Clockopia.ttf".
         */
        public static String toEncodedString(FontDescriptor font) {
            if (font != null) {
                return "" + font.kind + font.style + font.name;
            } else {
                return null;
            }
        }

        /**
         * Clock fonts keep their path as the name, so only the file name is shown:
         * "/system/fonts/AndroidClock.ttf" shows as "AndroidClock.ttf".
         */
        public String getDisplayName() {
            if (kind == KIND_FALLBACK) {
                return new File(name).getName();
            }
            return name;
        }

        /**
         * All three fields must match, so the same family in two styles or from two sources counts
         * as two different fonts.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof FontDescriptor) {
                FontDescriptor other = (FontDescriptor)o;
                return other.name.equals(name) && other.kind == kind && other.style == style;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return toEncodedString(this);
        }
    }

    /**
     * Holds up to 16 downloaded typefaces; every get and put happens inside a block synchronized
     * on FontLoader.class.
     */
    private static LruCache<String, Typeface> fontCache = new LruCache<String, Typeface>(16);

    /**
     * Shows fontText, or the font's display name, in textView using the font. A downloadable font
     * loads asynchronously: its callback is stored as the view's tag, and a result is applied only
     * while the tag still holds that same callback. A later applyFont on the same view replaces or
     * clears the tag, so a stale result is dropped. A null font resets the view to the default
     * typeface, no error and either fontText or the default string.
     */
    public static void applyFont(Context context, TextView textView, FontDescriptor font, String fontText) {
        if (font != null) {
            if (font.kind == KIND_DOWNLOADABLE) {
                final FontsContractCompat.FontRequestCallback asyncCallback = new FontsContractCompat.FontRequestCallback() {
                    @Override
                    public void onTypefaceRetrieved(Typeface typeface) {
                        if (textView.getTag() == this) {
                            textView.setTag(null);
                            textView.setError(null);
                            textView.setText(fontText != null ? fontText : font.getDisplayName());
                            textView.setTypeface(typeface);
                        }
                    }

                    @Override
                    public void onTypefaceRequestFailed(int reason) {
                        if (textView.getTag() == this) {
                            textView.setTag(null);
                            // showError is false here, so a failed load only sets the error text
                            // and never launches a dialog or a resolution intent.
                            textView.setError(FontLoader.getErrorMessage(context, reason, false));
                            textView.setText(fontText != null ? fontText : font.getDisplayName());
                            textView.setTypeface(null);
                        }
                    }
                };
                // The tag must be set before requestFont, because a cached typeface is delivered
                // synchronously inside that call and the callback checks the tag.
                textView.setTag(asyncCallback);
                // The built query string is also the key the cache is checked and filled under.
                requestFont(context, new FontQueryBuilder(font.name).build(), asyncCallback);
            } else {
                Typeface typeface;
                if (font.kind == KIND_FALLBACK) {
                    textView.setTag(null);
                    textView.setText(fontText != null ? fontText : font.getDisplayName());
                    // Null when the path is not among the loaded clock fonts, which leaves the
                    // default typeface.
                    typeface = getFallbackFont(font.name);
                } else {
                    textView.setTag(null);
                    textView.setText(fontText != null ? fontText : font.getDisplayName());
                    typeface = Typeface.create(font.name, font.style);
                }
                textView.setTypeface(typeface);
            }
        } else {
            // Clearing the tag also makes any pending downloadable callback for this view ignore
            // its result.
            textView.setTag(null);
            textView.setError(null);
            textView.setTypeface(null);
            if (fontText != null) {
                textView.setText(fontText);
            } else {
                textView.setText(Resources2.string.def);
            }
        }
    }

    /**
     * A cached typeface is delivered at once on the calling thread. Otherwise the provider is
     * asked, with its work on the app's background handler, and the callback is wrapped so that a
     * success is cached under fontName. Two misses for the same name at the same time both go to
     * the provider.
     */
    public static void requestFont(Context context, String fontName, FontsContractCompat.FontRequestCallback asyncCallback) {
        Typeface typeface;

        synchronized (FontLoader.class) {
            typeface = fontCache.get(fontName);
        }

        if (typeface != null) {
            asyncCallback.onTypefaceRetrieved(typeface);
        } else {
            FontRequest request = createProviderRequest(fontName);
            FontsContractCompat.requestFont(context, request, new CachingCallback(fontName, asyncCallback), AppUtils.getBackgroundHandler());
        }
    }

    /**
     * Holds the caller's callback weakly, so a pending request does not keep it alive; if it has
     * been collected, a success is still cached but nothing is delivered.
     */
    private static class CachingCallback extends FontsContractCompat.FontRequestCallback {
        public final String fontName;
        public final WeakReference<FontsContractCompat.FontRequestCallback> callbackRef;

        public CachingCallback(String fontName, FontsContractCompat.FontRequestCallback callback) {
            this.fontName = fontName;
            callbackRef = new WeakReference<FontsContractCompat.FontRequestCallback>(callback);
        }

        @Override
        public void onTypefaceRequestFailed(int reason) {
            FontsContractCompat.FontRequestCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onTypefaceRequestFailed(reason);
            }
        }

        @Override
        public void onTypefaceRetrieved(Typeface typeface) {
            synchronized (FontLoader.class) {
                // Cached before delivery, so the next request for this name hits the cache even
                // when the caller is gone; failures are never cached.
                fontCache.put(fontName, typeface);
            }
            FontsContractCompat.FontRequestCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onTypefaceRetrieved(typeface);
            }
        }
    }

    /**
     * Set on the first call, so the file lookup runs only once even when it found nothing.
     */
    private static boolean fallbackLoaded = false;
    private static Map<String, Typeface> systemFontMap;
    /**
     * Candidate clock font files; each one that loads becomes a map entry keyed by its path.
     */
    private static final String[] clockFontPaths = { "/system/fonts/LG_Number_Roboto_Thin.ttf", "/system/fonts/AndroidClock.ttf", "/system/fonts/Clockopia.ttf" };
    private static Map<String, Typeface> fallbackFontMap;
    private static Typeface defaultTypeface;

    /**
     * Loads whichever clock font files open and skips any that throw. An empty result becomes
     * null, and because fallbackLoaded is already set, that null is returned on every later call,
     * so callers must check for it.
     */
    public synchronized static Map<String, Typeface> getFallbackFontMap() {
        if (!fallbackLoaded) {
            fallbackLoaded = true;
            fallbackFontMap = new HashMap<String, Typeface>();
            for (String path : clockFontPaths) {
                try {
                    Typeface font = Typeface.createFromFile(path);
                    if (font != null) {
                        fallbackFontMap.put(path, font);
                    }
                } catch (Throwable t) {
                    // ignore
                }
            }

            if (fallbackFontMap.isEmpty()) {
                fallbackFontMap = null;
            }
        }
        return fallbackFontMap;
    }

    /**
     * The clock font of that name, or null when it is missing or the device has no clock font
     * files; a null typeface shows the default one.
     */
    public static Typeface getFallbackFont(String name) {
        Map<String, Typeface> fallbackFonts = getFallbackFontMap();
        return fallbackFonts != null ? fallbackFonts.get(name) : null;
    }

    /**
     * Fetches the platform's map of named system families by reflection on a private Typeface
     * field, trying only once; if the field is missing or cannot be read, the map stays null from
     * then on.
     */
    public synchronized static Map<String, Typeface> getSystemFontMap() {
        if (!systemLoaded) {
            systemLoaded = true;

            try {
                // Only supplies an instance to pass to Field.get.
                Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                Field field = Typeface.class.getDeclaredField("sSystemFontMap");
                field.setAccessible(true);
                systemFontMap = (Map<String, Typeface>)field.get(typeface);
            } catch (Throwable t) {
                // the map stays null when the field cannot be read
            }
        }
        return systemFontMap;
    }    
}
