/*
 * Builds the rendering settings dialog. Sliders for resolution, timestep multiplier and resample
 * factor are bound to their preference keys through the inherited helpers, and three buttons step
 * or reset the rotation. A checkbox shows whether screenshots are enabled, and it is checked only
 * when the setting is on and storage permission is held. setScreenshotChecked does that sync under
 * the updating flag, which ScreenshotToggleListener reads so that programmatic changes are not
 * taken as user toggles. Each change is written through settings and followed by recordChange.
 */
package com.nordafen.miwallpaper.flag;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import com.nordafen.miwallpaper.flag.FlagWallpaperRenderer.Rotation;

public class RenderingSettingsFragment extends FlagDialogFragment {

    /**
     * permissionResult carries a fresh answer from the permission callback, and null means the
     * activity is asked instead. For example, with screenshots enabled in settings but no
     * permission, the box ends up unchecked.
     */
    void setScreenshotChecked(Boolean permissionResult) {
      if (updating) {
        return;
      }
      // While the flag is set, ScreenshotToggleListener ignores the change event that setChecked
      // fires, so syncing the box never writes the setting or starts a permission request.
      updating = true;
      if (screenshotCheckBox != null) {
        FlagSettingsActivity activity = (FlagSettingsActivity) getActivity();
        if (activity != null) {
          // Need to know if we have permission.
          boolean hasPermission =
            permissionResult == null ? activity.hasStoragePermission() : permissionResult;
          screenshotCheckBox.setChecked(settings.isScreenshotsEnabled() && hasPermission);
        }
      }
      updating = false;
    }
    
    /**
     * The field is null until onCreateView assigns it, which is why setScreenshotChecked checks it
     * first.
     */
    CheckBox screenshotCheckBox;
    boolean updating = false;

    public static RenderingSettingsFragment newInstance() {
        return new RenderingSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_rendering, container);

        SeekBar resolutionBar = v.findViewById(R.id.resolution);
        View resolutionReset = v.findViewById(R.id.resolutionReset);
        bindIntSeekBar(resolutionBar, resolutionReset, "resolution", 13, 7, 35, true, false, null);

        SeekBar speedBar = v.findViewById(R.id.timestepMultiplier);
        View speedReset = v.findViewById(R.id.timestepMultiplierReset);
        bindIntSeekBar(speedBar, speedReset, "timestepMultiplier", 1, 5, 1, false, false, null);

        SeekBar resample = v.findViewById(R.id.resampleFactor);
        View resampleReset = v.findViewById(R.id.resampleFactorReset);
        bindFloatSeekBar(resample, resampleReset, 4, "resampleFactor", 1f, 0.25f, 1f, false, false, null);

        View rotLeft = v.findViewById(R.id.rotateLeft);
        rotLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The left button steps back one rotation in either orientation: each step turns
                // the flag the same way on a portrait and a landscape surface.
                settings.setRotation(Rotation.previous(settings.getRotation())).recordChange();
            }
        });
        View rotRight = v.findViewById(R.id.rotateRight);
        rotRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.setRotation(Rotation.next(settings.getRotation())).recordChange();
            }
        });
        View rotResetButton = v.findViewById(R.id.resetRotation);
        rotResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rotation is reset to ROT_0 whatever its current value.
                settings.setRotation(Rotation.ROT_0).recordChange();
            }
        });
        screenshotCheckBox = v.findViewById(R.id.enableScreenshots);
        // The sync runs before the toggle listener is attached, so the initial state is not
        // written back.
        setScreenshotChecked(null);
        screenshotCheckBox.setOnCheckedChangeListener(new ScreenshotToggleListener(this));
        View reset = v.findViewById(R.id.reset);
        reset.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only these four keys are cleared, so resampleFactor and the screenshot
                        // setting keep their stored values.
                        settings.getEditor().remove("kind").remove("resolution").remove("rotation").remove("timestepMultiplier");
                        settings.recordChange();
                        // refreshView follows recordChange so the controls are redrawn from the
                        // cleared settings.
                        refreshView();
                    }
                }
        );

        addPrefsListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // When this key changes the box is re-synced, with null passed so that permission
                // is read from the activity.
                if ("ensableScreenshots".equals(key)) {
                    setScreenshotChecked(null);
                }
            }
        });

        return v;
    }

}
