/*
 * Lets components get the FlagSettings instance they should read.
 */
package com.nordafen.miwallpaper.flag;

public interface FlagSettingsProvider {
	public FlagSettings getSettings();
}
