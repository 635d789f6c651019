/*
 * Gives typed access to one wallpaper's stored preferences. Setters stage values on a shared
 * editor and chain, while getters clamp stored numbers to fixed ranges and fall back to defaults.
 * needsPayment checks whether any paid setting differs from its free default, and clearOverrides
 * removes those same keys. connect links both to FlagPurchaser: if paid values are present it
 * checks ownership and, when the product isn't owned, shows a prompt to drop those values or buy.
 * In that case it returns PENDING and delivers the final answer later through the ResultCallback.
 */
package com.nordafen.miwallpaper.flag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint.Align;

import com.nordafen.prefs.PrefsManager;
import com.nordafen.fonts.FontLoader.FontDescriptor;
import com.nordafen.miwallpaper.flag.FlagWallpaperRenderer.Mode;
import com.nordafen.miwallpaper.flag.FlagWallpaperRenderer.Rotation;
import com.nordafen.miwallpaper.flag.countries.CountryList;
import com.nordafen.miwallpaper.flag.countries.CountryList.Country;
import com.nordafen.miwallpaper.flag.countries.NormalMaps;
import com.nordafen.miwallpaper.flag.countries.NormalMaps.NormalMap;
import com.nordafen.util.Logger.LogTag;

import java.io.File;

public class FlagSettings extends PrefsManager {
	private static final LogTag log = new LogTag("FlagSettings");
	
	/**
	 * The purchase prompt most recently shown by connect; a newer prompt dismisses it before
	 * replacing it.
	 */
	private Dialog dialog;
	
	public FlagSettings(Context context) {
		this(context, null);
	}
	
	/**
	 * A null wallpaperId selects the shared "flag" store; otherwise each wallpaper gets its own
	 * store, for example id "3" gives "flag.3".
	 */
	public FlagSettings(Context context, String wallpaperId) {
		super(context, wallpaperId == null ? "flag" : "flag." + wallpaperId);
	}
	
	/**
	 * Setters only stage changes on the editor from getEditor and return this for chaining;
	 * nothing here commits them.
	 */
	public FlagSettings setImageBehavior(int behavior) {
		getEditor().putInt("imageBehavior", behavior);
		return this;
	}
	
	public FlagSettings setOverlayAlignment(Align align) {
		getEditor().putString("overlayAlignment", align.name());
		return this;
	}
	
	public FlagSettings setRotation(Rotation rotation) {
		getEditor().putInt("rotation", rotation.degrees);
		return this;
	}
	
	public FlagSettings setCountryCode(Country country) {
		getEditor().putString("countryCode", country.countryCode);
		return this;
	}
	
	public FlagSettings setFileName(String fileName) {
		getEditor().putString("fileName", fileName);
		return this;
	}
	
	public FlagSettings setScreenshotsEnabled(boolean enable) {
		// The key is spelled "ensableScreenshots", and isScreenshotsEnabled reads that same
		// spelling, so the two must change together.
		getEditor().putBoolean("ensableScreenshots", enable);
		return this;
	}

	/**
	 * Returns null both when no kind is stored and when the stored name isn't a Mode constant, so
	 * callers can't tell the two cases apart.
	 */
	public FlagWallpaperRenderer.Mode getKind() {
		String kindName = prefs.getString("kind", null);
		if (kindName != null)
			try {
				return Mode.valueOf(kindName);
			}
			catch(Exception e) {
				// unknown kind
			}
		return null;
	}
	
	public FlagWallpaperRenderer.Rotation getRotation() {
		// The stored degrees are clamped between ROT_0 and ROT_270 before lookup, so 400 is read
		// as 270 and -90 as 0.
		return Rotation.fromDegrees(Math.max(Rotation.ROT_0.degrees, Math.min(Rotation.ROT_270.degrees, prefs.getInt("rotation", Rotation.ROT_0.degrees)))); 
	}
	
	public FlagSettings setOverlayText(String text) {
		getEditor().putString("overlayText", text);
		return this;
	}
	
	public FlagSettings setOverlayBehavior(int overlayBehavior) {
		getEditor().putInt("overlayBehavior", overlayBehavior);
		return this;
	}
	
	public float getOverlayBoostFactor() {
		// Clamped to -2..2 with a default of 1, so a stored 3.5 reads as 2.
		return Math.max(-2.0f, Math.min(2.0f, prefs.getFloat("overlayBoostFactor", 1.0f)));
	}
	
	public FlagSettings setOverlayFontStyle(int overlayFontStyle) {
		getEditor().putInt("overlayFontStyle", overlayFontStyle);
		return this;
	}
	
	public FlagSettings setNormalMap(String normalMap) {
		getEditor().putString("normalMap", normalMap);
		return this;
	}
	
	public String getCountryCode() {
		return prefs.getString("countryCode", null);
	}

	public Country getCountry() {
		int index = getCountryIndex();
		return index >= 0 ? CountryList.countries[index] : null;
	}
	
	/**
	 * Linear search by code. Returns -1 when no code is stored or the code isn't in CountryList;
	 * getCountry turns that into null and getCountryFlagId into 0.
	 */
	public int getCountryIndex() {
		String cc = getCountryCode();
		if (cc != null) {
			for (int i = 0; i < CountryList.countries.length; i++)
				if (CountryList.countries[i].countryCode.equals(cc))
					return i;
		}
		return -1;
	}
	
	public int getCountryFlagId() {
		Country c = getCountry();
		return c != null ? c.flagResId : 0;
	}
	
	public String getFileName() {
		return prefs.getString("fileName", null);
	}
	
	public File getFile() {
		String fileName = getFileName();
		// The name is resolved inside the app's private files directory through getFileStreamPath;
		// with no stored name there is no file.
		return fileName != null ? context.getFileStreamPath(fileName) : null;
	}
	
	public NormalMaps.NormalMap getNormalMapItem() {
		String normalMap = getNormalMap();
		for (NormalMap map : NormalMaps.maps) {
			if (map.name.equals(normalMap))
				return map;
		}
		return null;
	}
	
	public String getNormalMap() {
		// Defaults to FlagWallpaperEngine.TAG, the value needsPayment treats as the free choice.
		return prefs.getString("normalMap", FlagWallpaperEngine.TAG);
	}
	
	public int getNormalMapIndex() {
		String normalMap = getNormalMap();
		if (normalMap != null) {
			for (int i = 0; i < NormalMaps.maps.length; i++)
				if (NormalMaps.maps[i].name.equals(normalMap))
					return i;
		}
		// Falls back to index 10 when the stored name matches no map, the same entry
		// getNormalMapId uses.
		return 10;
	}
	
	public int getNormalMapId() {
		NormalMap map = getNormalMapItem();
		if (map == null)
			map = NormalMaps.maps[10];
		return map.resourceId;
	}
	
	public float getNormalMapStrength() {
		return prefs.getFloat("normalMapStrength", 1.0f);
	}
	
	public float getNormalMapScaleX() {
		// Both scale axes are clamped to 0.25..4, so a stored 10 reads as 4.
		return Math.max(0.25f, Math.min(4.0f, prefs.getFloat("normalMapScaleX", 1.0f)));
	}
	
	public float getNormalMapScaleY() {
		return Math.max(0.25f, Math.min(4.0f, prefs.getFloat("normalMapScaleY", 1.0f)));
	}
	
	public float getWindStrengthMin() {
		// Minimum and maximum wind are each clamped to 0..5 on their own.
		return Math.max(0.0f, Math.min(5.0f, prefs.getFloat("windStrengthMin", 1.0f)));
	}
	
	public float getWindStrengthMax() {
		return Math.max(0.0f, Math.min(5.0f, prefs.getFloat("windStrengthMax", 4.0f)));
	}
	
	public long getSlideshowDelayMsMin() {
		// The slideshow delays aren't clamped; the defaults are 60000 and 90000 ms.
		return prefs.getLong("slideshowDelayMsMin", 60000L);
	}
	
	public long getSlideshowDelayMsMax() {
		return prefs.getLong("slideshowDelayMsMax", 90000L);
	}
	
	public int getResolution() {
		// Clamped to 7..35 with a default of 13. needsPayment compares the clamped value, so a
		// stored 3 reads as 7 and counts as a paid change.
		return Math.max(
				7, 
				Math.min(35, prefs.getInt("resolution", 13))); 
	}
	
	public int getTimestepMultiplier() {
		return Math.max(1, Math.min(5, prefs.getInt("timestepMultiplier", 1))); 
	}
	
	public float getResampleFactor() {
		return Math.max(0.25f, Math.min(1.0f, prefs.getFloat("resampleFactor", 1.0f))); 
	}
	
	public float getMass() {
		return Math.max(0.02f, Math.min(0.2f, prefs.getFloat("mass", 0.075f))); 
	}
	
	public float getLight0Ambient() {
		return prefs.getFloat("light0Ambient", 0.1f);
	}

	public float getLight0Diffuse() {
		return prefs.getFloat("light0Diffuse", 0.5f);
	}

	public float getLight0Specular() {
		return prefs.getFloat("light0Specular", 0.5f);
	}
	
	public boolean isScreenshotsEnabled() {
		return prefs.getBoolean("ensableScreenshots", false);
	}
	
	public int getImageBehavior() {
		return prefs.getInt("imageBehavior", 1);
	}
	
	public String getOverlayText() {
		return prefs.getString("overlayText", null);
	}
	
	public long getOverlayDurationMs() {
		// The values 0 and -1 pass through unclamped; any other value is forced into 1000..5000
		// ms, for example 300 becomes 1000 and 8000 becomes 5000.
		long duration = prefs.getLong("overlayDurationMs", 2000L);
		if (duration != 0 && duration != -1)
			duration = Math.max(1000L, Math.min(5000L, duration));
		return duration;
	}

	public int getOverlayBehavior() {
		return prefs.getInt("overlayBehavior", 3);
	}

	public int getOverlayTextColor() {
		return prefs.getInt("overlayTextColor", Color.WHITE);
	}

	public int getOverlayOutlineColor() {
		return prefs.getInt("overlayOutlineColor", Color.BLACK);
	}

	public int getOverlayFontStyle() {
		return prefs.getInt("overlayFontStyle", 0);
	}
	
	public Align getOverlayAlignment() {
		try {
			// A stored name that isn't an Align constant falls back to CENTER rather than
			// throwing.
			return Align.valueOf(prefs.getString("overlayAlignment", Align.CENTER.name()));
		}
		catch (IllegalArgumentException e) {
			return Align.CENTER;
		}
	}
	
	public FontDescriptor getOverlayFont() {
		// A null result means no custom font is set; needsPayment treats any non-null result as
		// paid.
		return FontDescriptor.parse(getPrefs().getString("overlayFont", null));
	}
	
	public int getOverlayFontSize() {
		return Math.max(12, Math.min(96, prefs.getInt("overlayFontSize", 30)));
	}

	public float getOverlayX() {
		return Math.max(0.0f, Math.min(1.0f, prefs.getFloat("overlayX", 0.5f)));	
	}
	
	public float getOverlayY() {
		return Math.max(0.0f, Math.min(1.0f, prefs.getFloat("overlayY", 0.5f)));	
	}
	
	public int getOverlayOutlineSize() {
		return Math.max(0, Math.min(10, prefs.getInt("overlayOutlineSize", 1)));
	}
	
	public int getOverlayOutlineBlur() {
		return Math.max(0, Math.min(10, prefs.getInt("overlayOutlineBlur", 2)));
	}
	
	/**
	 * Returns true at the first paid setting that differs from its free default. clearOverrides
	 * removes the same keys checked here.
	 */
	public boolean needsPayment() {
		if (getCountryCode() != null)
			return true;
		if (getFile() != null)
			return true;
		if (getNormalMap() != FlagWallpaperEngine.TAG)
			return true;
		if (getNormalMapStrength() != 1.0f)
			return true;
		if (getNormalMapScaleX() != 1.0f || getNormalMapScaleY() != 1.0f)
			return true;
		if (getOverlayText() != null)
			return true;
		if (getOverlayFont() != null)
				return true;
		if (getResolution() != 13)
			return true;
		if (getLight0Ambient() != 0.1f)
			return true;
		if (getLight0Diffuse() != 0.5f)
			return true;
		if (getLight0Specular() != 0.5f)
			return true;
		return false;
	}
	
	public FlagSettings clearOverrides() {
		getEditor()
			.remove("countryCode")
			.remove("fileName")
			.remove("normalMap")
			.remove("normalMapStrength")
			.remove("normalMapScaleX")
			.remove("normalMapScaleY")
			.remove("overlayText")
			.remove("overlayFont")
			.remove("resolution")
			.remove("light0Ambient")
			.remove("light0Diffuse")
			.remove("light0Specular");
		return this;
	}

	@Override
	public void markConfigured() {
		// The version is applied before the base class marks the store configured.
		prefs.edit().putInt("version", 1).apply();
		super.markConfigured();
	}
	
	@Override
	public Result connect(final Activity activity, final ResultCallback callback) {
		// When only free settings are in use, connect answers OK at once without touching billing.
		boolean needsPayment = needsPayment();
		log.d("Needs paying: " + needsPayment);
		if (needsPayment) {
			final FlagPurchaser purchaser = new FlagPurchaser(activity);
			purchaser.isPurchased2(new FlagPurchaser.PurchaseCallback() {
				@Override
				public void onResult(FlagPurchaser purchaser, Boolean purchased) {
					// An unknown state (null) is handled the same as not purchased.
					if (purchased == null || !purchased) {
						if (dialog != null)
							dialog.dismiss();
						dialog = new android.support.v7.app.AlertDialog.Builder(activity)
							.setMessage(R.string.needsPro)
							.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
				
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Dropping the paid values and recording the change lets the
									// free configuration complete as OK.
									clearOverrides()
										.recordChange();
									callback.onComplete(Result.OK);
								}
							})
							.setNegativeButton(R.string.labelPurchasePro, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									log.d("Starting purchase flow...");
									purchaser.doPurchase2(new FlagPurchaser.PurchaseCallback() {
										@Override
										public void onResult(FlagPurchaser purchaser, Boolean purchased) {
											log.d("Purchase flow completed: " + purchased);
											// Reporting a failure casts activity to
											// FlagSettingsActivity to show the snackbar, so
											// connect relies on being called from that activity.
											if (purchased != null && purchased) {
												callback.onComplete(Result.OK);
											}
											else {
												((FlagSettingsActivity)activity).showSnackbar(R.string.purchaseFailed);
												callback.onComplete(Result.FAILED);
											}
		
										}
									});
								}
							})
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									// Runs whenever this dialog is dismissed and reports FAILED to
									// the same callback.
									callback.onComplete(Result.FAILED);
								}
							})
							.create();
						dialog.show();
					}
					else
						callback.onComplete(Result.OK);
				}
			});
			// PENDING tells the caller that the real result will arrive later through callback.
			return Result.PENDING;
		}
		else
			return Result.OK;
	}
}
