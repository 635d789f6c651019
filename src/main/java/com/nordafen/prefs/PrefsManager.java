package com.nordafen.prefs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The Preferences Manager
 *
 * Override {@link #connect(Activity, ResultCallback)} to handle a connection before the
 * preferences are used.
 */
public class PrefsManager {
    public final Context context;
    public final String name;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor editor;

    /**
     * Initializes the PrefsManager with the default context and name of the preferences.
     *
     * @param context the context to be used with this manager
     * @param name    the name of this SharedPreferences
     */
    public PrefsManager(Context context, String name) {
        this.context = context;
        this.name = name;
        this.prefs = this.context.getSharedPreferences(this.name, Context.MODE_PRIVATE);
    }

    /**
     * Mark the preferences as configured
     */
    public void markConfigured() {
        // Uses a fresh editor and asynchronous apply, so values pending in the shared editor are
        // not written here.
        this.prefs.edit().putBoolean("isConfigured", true).apply();
    }

    /**
     * @return the shared preferences created or retrieved by this preferences manager
     */
    public SharedPreferences getPrefs() {
        return this.prefs;
    }

    /**
     * One editor is kept and reused, so putValue calls accumulate until a commit; the lint warning
     * is suppressed because commit happens in other methods.
     */
    @SuppressLint("CommitPrefEdits")
    public synchronized SharedPreferences.Editor getEditor() {
        if (this.editor == null) {
            this.editor = this.prefs.edit();
        }
        return this.editor;
    }

    /**
     * Mark the current content of shared preferences with a timestamp
     *
     * The timestamp is persisted into the SharedPreferences instance itself.
     */
    public synchronized void recordChange() {
        // commit writes synchronously and also flushes anything putValue queued.
        getEditor().putLong("_lastChangeTs", new Date().getTime());
        this.editor.commit();
    }

    /**
     * Connect before the preferences are used; the base implementation succeeds immediately
     *
     * @param activity
     * @param callback
     * @return connection result
     */
    public Result connect(Activity activity, ResultCallback callback) {
        // The callback is not called here; the result is returned directly.
        return Result.OK;
    }

    /**
     * Saves the preferences to a bundle
     *
     * @param out the bundle instance to save the preferences to
     * @param keyName the key name where to store the bundle
     */
    public void saveToBundle(Bundle out, String keyName) {
        // Copied into a HashMap because putSerializable needs a Serializable and getAll only
        // promises a Map.
        HashMap<String, Object> prefsMap = new HashMap<String, Object>();
        prefsMap.putAll(prefs.getAll());
        out.putSerializable(keyName, prefsMap);
    }

    @SuppressWarnings("unchecked")
    public void putValue(String key, Object value) {
        SharedPreferences.Editor editor = getEditor();
        // Null values and types other than these five, such as string sets, are skipped; an
        // existing key is kept, not removed.
        if (value == null) {
            return;
        }
        if (value.getClass().equals(Boolean.class)) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value.getClass().equals(Float.class)) {
            editor.putFloat(key, (Float) value);
        } else if (value.getClass().equals(Integer.class)) {
            editor.putInt(key, (Integer) value);
        } else if (value.getClass().equals(Long.class)) {
            editor.putLong(key, (Long) value);
        } else if (value.getClass().equals(String.class)) {
            editor.putString(key, (String) value);
        }
    }

    /**
     * Puts all values from the map into SharedPreferences
     *
     * @param values a detached map with values
     */
    public void putAll(Map<String, ?> values) {
        for (Map.Entry<String, ?> item : values.entrySet()) {
            putValue(item.getKey(), item.getValue());
        }
    }

    /**
     * Restore from bundle
     *
     * Use this method to load preferences from a persisted bundle.
     *
     * @param in
     */
    @SuppressWarnings("unchecked")
    public void restoreFromBundle(Bundle in, String keyName) {
        // Merges into the current values: keys absent from the bundle are kept. Commits even when
        // the key is missing.
        HashMap<String, Object> prefsMap = (HashMap<String, Object>) in
                .getSerializable(keyName);
        if (prefsMap != null) {
            putAll(prefsMap);
        }
        getEditor().commit();
    }

    /**
     * Possible result codes of a connection
     */
    public enum Result {
        OK,
        FAILED,
        PENDING
    }

    public interface ResultCallback {
        /**
         * Handle the result of the connection.
         *
         * @param result
         */
        public void onComplete(Result result);
    }
}
