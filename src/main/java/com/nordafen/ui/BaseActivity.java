/*
 * Activity base that hands activity results and permission results to registered listeners and
 * removes each listener that returns true. On destroy, every listener still registered gets one
 * final call flagged isLastCall, after which both sets are cleared. PermissionRequest builds on
 * this: it takes a request code from a static counter, registers itself before asking the system,
 * and reports each outcome through its callback, either at once or when the result comes back.
 */
package com.nordafen.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.nordafen.util.Logger.LogTag;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BaseActivity extends AppCompatActivity {

  public interface ActivityResultListener {

    boolean handleActivityResult(int requestCode, int resultCode, Intent data, boolean isLastCall);
  }

  public interface PermissionListener {

    boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults, boolean isLastCall);
  }

  private static LogTag log = new LogTag("BaseActivity");

  /**
   * Hash sets, so delivery order is unspecified and adding the same listener twice keeps one
   * entry.
   */
  private Set<ActivityResultListener> activityResultListeners = new HashSet<>();
  private Set<PermissionListener> permissionListeners = new HashSet<>();

  public void addActivityResultListener(ActivityResultListener listener) {
    activityResultListeners.add(listener);
  }

  public void addPermissionListener(PermissionListener listener) {
    permissionListeners.add(listener);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Iterator<ActivityResultListener> i = activityResultListeners.iterator();
    while (i.hasNext()) {
      ActivityResultListener listener = i.next();
      // A true return means the result was consumed; removing through the iterator avoids a
      // ConcurrentModificationException during the loop.
      if (listener.handleActivityResult(requestCode, resultCode, data, false)) {
        i.remove();
      }
    }
  }

  public void removeActivityResultListener(ActivityResultListener listener) {
    activityResultListeners.remove(listener);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Iterator<PermissionListener> i = permissionListeners.iterator();
    while (i.hasNext()) {
      PermissionListener listener = i.next();
      if (listener.handlePermissionResult(requestCode, permissions, grantResults, false)) {
        i.remove();
      }
    }
  }

  @Override
  protected void onDestroy() {
    Iterator<ActivityResultListener> iterator = activityResultListeners.iterator();
    while (iterator.hasNext()) {
      ActivityResultListener listener = iterator.next();
      // Final call with codes 0 and null data; return values are ignored because the set is
      // cleared next.
      listener.handleActivityResult(0, 0, null, true);
    }
    activityResultListeners.clear();
    Iterator<PermissionListener> permissionIterator = permissionListeners.iterator();
    while (permissionIterator.hasNext()) {
      PermissionListener listener = permissionIterator.next();
      listener.handlePermissionResult(0, null, null, true);
    }
    permissionListeners.clear();
    super.onDestroy();
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    // A null intent is dropped and nothing is started.
    if (intent != null) {
      super.startActivityForResult(intent, requestCode);
    }
  }

  public static class PermissionRequest implements PermissionListener {

    /**
     * Shared across all requests; each constructor pre-increments it, so the first request gets
     * code 124.
     */
    private static int requestCounter = 123;

    public final BaseActivity activity;

    public final String permission;

    public final PermissionRequest.PermissionRequestCallback listener;

    private int requestCode;

    public PermissionRequest(BaseActivity activity, String permission,
        PermissionRequest.PermissionRequestCallback listener) {
      this.activity = activity;
      this.permission = permission;
      this.listener = listener;

      requestCode = ++requestCounter;
    }

    private void requestPermission() {
      // Below API 23 nothing is requested and no listener is registered, because permissions are
      // granted at install.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        activity.addPermissionListener(this);

        activity.requestPermissions(new String[] { permission }, requestCode);
      }
    }

    /**
     * Returns false below API 23 or when the permission is already granted.
     */
    public boolean shouldShowRationale() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
          return activity.shouldShowRequestPermissionRationale(permission);
        }
      }
      return false;
    }

    @Override
    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults,
        boolean isLastCall) {
      // Results for other request codes are ignored; the last call from onDestroy carries code 0
      // and is taken by every request still waiting.
      if (requestCode == this.requestCode || isLastCall) {
        if (isLastCall) {
          // Reports -1 and returns false; onDestroy clears the set itself.
          listener.onResult(this, this.permission, -1, true);
          return false;
        }

        // A non-empty result reports grantResults[0] and removes this listener; an empty result,
        // for example an interrupted request, reports -1 and leaves the listener registered.
        if (permissions.length > 0) {
          listener.onResult(this, this.permission, grantResults[0], false);
          return true;
        }

        listener.onResult(this, this.permission, -1, false);
      }
      return false;
    }

    /**
     * Returns true when the callback has already been given the outcome, and false when a system
     * request is pending and the result arrives later through handlePermissionResult. With request
     * false and the permission missing, the callback gets the denied check value straight away;
     * below API 23 it always gets PERMISSION_GRANTED.
     */
    public boolean requestIfNeeded(boolean request) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
          if (!request) {
            listener.onResult(this, this.permission, permissionCheck, false);
            return true;
          }

          requestPermission();
          return false;
        }
        listener.onResult(this, this.permission, permissionCheck, false);
        return true;
      }
      listener.onResult(this, this.permission, PackageManager.PERMISSION_GRANTED, false);
      return true;
    }

    public interface PermissionRequestCallback {

      void onResult(PermissionRequest permissionRequest, String permission, int grantResult, boolean isLastCall);
    }
  }
}
