/*
 * Supplies app-wide fallback values per preference key and the shared PrefsManager configuration.
 */
package com.nordafen.preferences;

import com.nordafen.prefs.PrefsManager;

public interface PreferenceDefaults {
    public Object getDefault(String key, Object effectiveDefault);

    public PrefsManager getConfig();
}
