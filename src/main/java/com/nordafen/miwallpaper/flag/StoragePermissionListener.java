/*
 * Applies the outcome of the storage permission request started by ScreenshotToggleListener. A
 * grant checks the box and enables screenshots. A denial that still warrants a rationale, with
 * more calls to come, only shows the rationale. Any other denial unchecks the box and disables
 * screenshots, and it also disables the box when no rationale is due. Both paths end with
 * recordChange.
 */
package com.nordafen.miwallpaper.flag;

import android.content.pm.PackageManager;
import com.nordafen.ui.BaseActivity.PermissionRequest;

class StoragePermissionListener implements PermissionRequest.PermissionRequestCallback {

  final ScreenshotToggleListener toggleListener;
  final FlagSettingsActivity activity;

  StoragePermissionListener(ScreenshotToggleListener toggleListener, FlagSettingsActivity activity) {
    this.toggleListener = toggleListener;
    this.activity = activity;
  }

  @Override
  public void onResult(PermissionRequest request, String permission, int grantResult, boolean isLastCall) {
    // This is an identity check, so results for a request that has since been replaced are
    // ignored.
    if (request != toggleListener.request) {
      return;
    }

    FlagSettings settings;
    if (grantResult == PackageManager.PERMISSION_GRANTED) {
      toggleListener.fragment.setScreenshotChecked(true);
      settings = toggleListener.fragment.settings.setScreenshotsEnabled(true);
    } else {
      boolean showRationale = request.shouldShowRationale();
      // When a rationale should be shown and isLastCall is false, the rationale is shown and
      // nothing is changed yet.
      if (!isLastCall && showRationale) {
        activity.showPermissionRationale(request);
        return;
      }
      if (!showRationale) {
        toggleListener.fragment.screenshotCheckBox.setEnabled(false);
      }
      toggleListener.fragment.setScreenshotChecked(false);
      settings = toggleListener.fragment.settings.setScreenshotsEnabled(false);
    }
    settings.recordChange();
  }


}
