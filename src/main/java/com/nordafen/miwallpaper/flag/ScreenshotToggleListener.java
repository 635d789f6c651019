/*
 * Reacts to the screenshot checkbox. Unchecking disables the setting at once, and checking enables
 * it only when storage permission is already held. Otherwise it starts a PermissionRequest whose
 * outcome StoragePermissionListener applies later. Events are ignored while the fragment's
 * updating flag is set.
 */
package com.nordafen.miwallpaper.flag;

import android.Manifest;
import android.widget.CompoundButton;
import com.nordafen.ui.BaseActivity.PermissionRequest;

// Requests storage permission before enabling screenshots.
class ScreenshotToggleListener implements CompoundButton.OnCheckedChangeListener {
  final RenderingSettingsFragment fragment;

  ScreenshotToggleListener(RenderingSettingsFragment fragment) {
    this.fragment = fragment;
    request = null;
  }

  /**
   * This holds the request started last, and StoragePermissionListener drops results from any
   * other request.
   */
  PermissionRequest request;

  @Override
  public void onCheckedChanged(CompoundButton button, boolean isChecked) {
    if (fragment.updating) {
      return;
    }

    FlagSettings settings;
    if (isChecked) {
      FlagSettingsActivity activity = (FlagSettingsActivity) fragment.getActivity();
      if (activity == null) {
        return;
      }
      if (!activity.hasStoragePermission()) {
        request = new PermissionRequest(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            new StoragePermissionListener(this, activity));
        request.requestIfNeeded(true);
        return;
      }
      settings = fragment.settings.setScreenshotsEnabled(true);
    } else {
      settings = fragment.settings.setScreenshotsEnabled(false);
    }
    settings.recordChange();
  }
}
