/*
 * Edits a working copy of the flag settings, named "edit", and shows it live: a
 * FlagWallpaperEngine built with the same name renders in the layout's GLWorldSurfaceView. Menu
 * buttons open one dialog fragment per settings area. Apply runs preferences.connect and, on OK,
 * copies the working copy into the default settings and finishes. Share captures a screenshot from
 * the preview engine, asking for storage permission first when needed. busyCount, changed through
 * setBusy, fades the menu out while any work is running. The working copy survives recreation
 * through onSaveInstanceState and onCreate.
 */
package com.nordafen.miwallpaper.flag;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.nordafen.ui.BaseActivity;
import com.nordafen.opengl.utils.GLWorldSurfaceView;
import com.nordafen.util.AppUtils;
import com.nordafen.util.Logger.LogTag;
import com.nordafen.prefs.PrefsManager;
import com.nordafen.view.ViewUtils;

public class FlagSettingsActivity extends BaseActivity implements FlagSettingsProvider {
	private static final LogTag LOG=new LogTag("FlagSettingsActivity");
	private FlagSettings preferences;
	private View menuView;
	private GLWorldSurfaceView surfaceView;
	private FlagWallpaperEngine previewEngine;
	/**
	 * Net count of setBusy(true) calls minus setBusy(false) calls; the menu is shown only at 0.
	 * For example, two true calls and one false call leave 1, so the menu stays hidden.
	 */
	private int busyCount=0;
	/**
	 * Non-null only while a snackbar is on screen; its dismiss callback sets it back to null.
	 */
	private Snackbar snackbar;
	private AppUtils.PendingDialog progressIndicator;
	/**
	 * Called at the end of onCreate, after the layout is set, and ends by applying the current
	 * busy state to the menu.
	 */
	private void bindMenu(View view) {
		menuView = view;
		menuView.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFragment(ImageFragment.newInstance());
			}
		});
		menuView.findViewById(R.id.rendering).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFragment(RenderingSettingsFragment.newInstance());
			}
		});
		menuView.findViewById(R.id.lighting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFragment(LightingFragment.newInstance());
			}
		});
		menuView.findViewById(R.id.physics).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFragment(PhysicsFragment.newInstance());
			}
		});
		menuView.findViewById(R.id.text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFragment(TextSettingsFragment.newInstance());
			}
		});
		menuView.findViewById(R.id.textPosition).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFragment(TextAppearanceFragment.newInstance());
			}
		});
		menuView.findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFragment(AboutFragment.newInstance());
			}
		});
		menuView.findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				validateSettings();
			}
		});
		menuView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skipped after onDestroy, which clears previewEngine.
				if(previewEngine!=null) {
					final FlagWallpaperEngine.ScreenshotCallback callback=new FlagWallpaperEngine.ScreenshotCallback() {
						@Override
						public void onScreenshot(Context context, Uri uri) {
							if(uri!=null) {
								Intent shareIntent=new Intent(Intent.ACTION_SEND);
								shareIntent.setType("image/*");
								shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
								startActivity(Intent.createChooser(shareIntent,getString(R.string.shareScreenshot)));
							}
						}
					};
					// Before Android M, hasStoragePermission always returns true, so the
					// screenshot is taken at once.
					if(hasStoragePermission()) {
						previewEngine.captureScreenshot(callback);
					} else {
						final PermissionRequest request;
						request=new PermissionRequest(FlagSettingsActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionRequest.PermissionRequestCallback() {
							@Override
							public void onResult(PermissionRequest request,String permission,int grantResult,boolean isLastCall) {
								if(grantResult==PackageManager.PERMISSION_GRANTED) {
									previewEngine.captureScreenshot(callback);
								} else {
									boolean showRationale=request.shouldShowRationale();
									// The rationale shows only when isLastCall is false and
									// shouldShowRationale is true.
									if(!isLastCall && showRationale)
										showPermissionRationale(request);
								}
							}
						});
						request.requestIfNeeded(true);
					}
				}
			}
		});
		refreshMenuVisibility();
	}
	/**
	 * The fragment's canonical class name serves as its tag, so at most one instance of each
	 * fragment class is open; tapping the same button again while it shows does nothing.
	 */
	public void showFragment(android.support.v4.app.DialogFragment frag) {
		android.support.v4.app.FragmentManager manager=getSupportFragmentManager();
		android.support.v4.app.Fragment existing=manager.findFragmentByTag(frag.getClass().getCanonicalName());
		if(existing==null) {
			frag.show(manager,frag.getClass().getCanonicalName());
		}
	}
	/**
	 * Only on Android M and later. Cancel reports a denial with isLastCall set to true, so onResult
	 * does not reopen this dialog.
	 */
	public void showPermissionRationale(final PermissionRequest request) {
		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(FlagSettingsActivity.this);
			builder.setCancelable(true);
			builder.setMessage(getString(R.string.screenshotPermissionsMessage));
			// With a request there are Retry and Cancel buttons; without one there is only Close.
			if(request!=null) {
				builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						request.requestIfNeeded(true);
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						request.listener.onResult(request,request.permission,PackageManager.PERMISSION_DENIED,true);
					}
				});
			} else {
				builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
			builder.create().show();
		}
	}
	public void setBusy(boolean busy) {
		// Not clamped: an unpaired setBusy(false) makes the count -1, which also keeps the menu
		// hidden.
		busyCount+=busy?1:-1;
		refreshMenuVisibility();
	}
	/**
	 * Returns false and shows nothing while another snackbar is still visible.
	 */
	public boolean showSnackbar(int id) {
		if(snackbar==null) {
			snackbar=AppUtils.makeSnackbar(id,getWindow().getDecorView().findViewById(android.R.id.content),Snackbar.LENGTH_SHORT).addCallback(new Snackbar.Callback() {
				@Override
				public void onDismissed(Snackbar snack, int event) {
					snackbar=null;
					super.onDismissed(snack,event);
					// Detaches this callback from the dismissed snackbar.
					snack.removeCallback(this);
				}
			});
			snackbar.show();
			return true;
		}
		return false;
	}
	/**
	 * Only RESULT_OK has any effect. The default settings are cleared, filled with every entry of
	 * the working copy, marked configured and recorded as changed, and the activity then finishes.
	 * Any other result leaves the saved settings alone and keeps the activity open.
	 */
	protected void applyAndFinish(int result) {
		if(result== Activity.RESULT_OK) {
			FlagSettings settings=new FlagSettings(this);
			settings.getEditor().clear();
			settings.putAll(preferences.getPrefs().getAll());
			settings.markConfigured();
			settings.recordChange();
			finish();
		}
	}
	/**
	 * Repeated true calls keep a single dialog; false with no dialog open returns at once.
	 */
	protected void setProgressVisible(boolean visible) {
		if(visible) {
			if(progressIndicator==null)
				progressIndicator=new AppUtils.PendingDialog(this);
		} else {
			if(progressIndicator==null)
				return;
			progressIndicator.release();
			progressIndicator=null;
		}
	}
	protected void refreshMenuVisibility() {
		// ViewUtils.animateAlpha receives true only when busyCount is exactly 0.
		ViewUtils.animateAlpha(menuView,busyCount==0,true);
	}
	public FlagWallpaperEngine getPreviewEngine() {
		return previewEngine;
	}

	public boolean hasStoragePermission() {
		boolean hasPermission=true;
		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			int result=checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			hasPermission=result== PackageManager.PERMISSION_GRANTED;
		}
		return hasPermission;
	}

	/**
	 * connect either returns a final result at once or returns PENDING and reports later through
	 * the callback. The progress dialog stays up until one of those two paths hides it.
	 */
	protected void validateSettings() {
		setProgressVisible(true);
		PrefsManager.Result result;
		result = preferences.connect(this, new PrefsManager.ResultCallback() {
					@Override
					public void onComplete(PrefsManager.Result result) {
						setProgressVisible(false);
						// Only an OK result applies; any other result on this path just hides the
						// progress dialog.
						if(result==PrefsManager.Result.OK)
							applyAndFinish(Activity.RESULT_OK);
					}
				});
		// A result other than OK or PENDING goes to applyAndFinish(RESULT_CANCELED), which does
		// nothing, so the user stays on the screen.
		if(result!=PrefsManager.Result.PENDING) {
			setProgressVisible(false);
			if (result == PrefsManager.Result.OK)
				applyAndFinish(Activity.RESULT_OK);
			else
				applyAndFinish(Activity.RESULT_CANCELED);
		}
	}

	@Override
	public FlagSettings getSettings() {
		return preferences;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		busyCount=0;
		// Registered with recursive set to true, so nested fragments are included too. When a
		// fragment starts, each other FlagDialogFragment gets onBeforeShow; when it resumes, each
		// gets onAfterShow.
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(new android.support.v4.app.FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentStarted(android.support.v4.app.FragmentManager fm, android.support.v4.app.Fragment fragment) {
				super.onFragmentStarted(fm, fragment);
				for(android.support.v4.app.Fragment other:fm.getFragments()) {
					if(other!=fragment) {
						if(other instanceof FlagDialogFragment) {
							((FlagDialogFragment)other).onBeforeShow(fragment);
						}
					}
				}
			}
			@Override
			public void onFragmentResumed(android.support.v4.app.FragmentManager fm, android.support.v4.app.Fragment fragment) {
				for(android.support.v4.app.Fragment other:fm.getFragments()) {
					if(other!=fragment) {
						if(other instanceof FlagDialogFragment) {
							((FlagDialogFragment)other).onAfterShow(fragment);
						}
					}
				}
				super.onFragmentResumed(fm, fragment);
			}
		},true);
		super.onCreate(savedInstanceState);
		// After recreation, the working copy is rebuilt from the bundle under key "flag", so
		// unapplied edits survive. On a fresh start it is copied from the saved default settings
		// instead.
		if(savedInstanceState!=null) {
			preferences=new FlagSettings(this,"edit");
			preferences.getEditor().clear();
			preferences.restoreFromBundle(savedInstanceState,"flag");
		} else {
			preferences=new FlagSettings(this,"edit");
			FlagSettings prefs=new FlagSettings(this);
			preferences.getEditor().clear();
			preferences.putAll(prefs.getPrefs().getAll());
			preferences.recordChange();
		}
		setContentView(R.layout.activity_settings);
		surfaceView=findViewById(R.id.flag);
		// Given the same "edit" name as the working copy; the wallpaper service passes null here.
		previewEngine=new FlagWallpaperEngine(this,"edit");
		surfaceView.runner.setScene(previewEngine);
		bindMenu(findViewById(R.id.menuContainer));
	}
	@Override
	protected void onDestroy() {
		// Releases the renderer before the engine and settings references are cleared.
		surfaceView.runner.release();
		previewEngine=null;
		preferences=null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Rendering stops while the activity is paused and restarts in onResume.
		surfaceView.runner.setEnabled(false);
	}
	@Override
	protected void onResume() {
		surfaceView.runner.setEnabled(true);
		super.onResume();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same "flag" key that onCreate reads back.
		preferences.saveToBundle(outState,"flag");
	}
}
