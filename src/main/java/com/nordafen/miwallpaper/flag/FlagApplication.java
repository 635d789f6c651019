/*
 * Keeps one shared billing object for the process and one lazily started checkout per live
 * activity. onCreate registers lifecycle callbacks, so every activity created after that point
 * gets an ActivityHolder in activityHolders, keyed by the activity, and every destroyed one has
 * its holder removed and released. For BaseActivity instances, the holder's result listener is
 * also registered, so activity results reach that activity's checkout. getActivityBilling looks up
 * the holder for an activity; getBillingManager builds the shared Billing on first call. Each
 * activity's checkout is built from that shared Billing.
 */
package com.nordafen.miwallpaper.flag;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.nordafen.ui.BaseActivity;
import com.nordafen.util.AppUtils;
import com.nordafen.util.Logger.LogTag;

import java.util.HashMap;
import java.util.Map;

public class FlagApplication extends Application {
	private static final LogTag billingLog = new LogTag("Billing");
	/**
	 * Filled and emptied only by lifecycleCallbacks, so an activity has an entry only between its
	 * onActivityCreated and onActivityDestroyed.
	 */
	private Map<Activity,ActivityHolder> activityHolders=new HashMap<>();
	private org.solovyev.android.checkout.Billing billingManager;
	private final boolean loggingEnabled;

	/**
	 * Holds the per-activity checkout and the listener that feeds activity results into it.
	 */
	private static class ActivityHolder {
		public final Activity activity;
		private BaseActivity.ActivityResultListener resultListener;
		private org.solovyev.android.checkout.ActivityCheckout billing;

		public ActivityHolder(Activity activity) {
			this.activity=activity;
		}
		/**
		 * Clears the field after stop(), so a later getBilling() builds a fresh object instead of
		 * reusing this one.
		 */
		private void release() {
			if(billing!=null) {
				billing.stop();
				billing=null;
			}
		}
		/**
		 * Created lazily on first use and cached until release(); start() runs once, right after
		 * creation.
		 */
		public org.solovyev.android.checkout.ActivityCheckout getBilling() {
			if(billing==null) {
				billing=org.solovyev.android.checkout.Checkout.forActivity(activity,((FlagApplication)activity.getApplication()).getBillingManager());
				billing.start();
			}
			return billing;
		}
		/**
		 * Created once and cached, so the same instance is passed to both
		 * addActivityResultListener and removeActivityResultListener.
		 */
		public BaseActivity.ActivityResultListener getResultListener() {
			if(resultListener==null) {
				resultListener=new BaseActivity.ActivityResultListener() {
					@Override
					public boolean handleActivityResult(int requestCode, int resultCode, Intent data, boolean handledByHandler) {
						// Goes through getBilling(), so a result arriving before any checkout
						// exists creates and starts one.
						getBilling().onActivityResult(requestCode,resultCode,data);
						return false;
					}
				};
			}
			return resultListener;
		}
	}

	private ActivityLifecycleCallbacks lifecycleCallbacks=new ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			ActivityHolder holder=new ActivityHolder(activity);
			activityHolders.put(activity,holder);
			if(activity instanceof BaseActivity) {
				((BaseActivity)activity).addActivityResultListener(holder.getResultListener());
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {

		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			// Removed first, so getActivityBilling for this activity returns null from here on,
			// even while the checkout is being stopped.
			ActivityHolder holder=activityHolders.remove(activity);
			if(activity instanceof BaseActivity) {
				((BaseActivity)activity).removeActivityResultListener(holder.getResultListener());
			}
			holder.release();
		}
	};

	public FlagApplication() {
		this(false);
	}
	protected FlagApplication(boolean enableLogging) {
		this.loggingEnabled = enableLogging;
	}
	/**
	 * Returns null for an activity that has not been created yet or has already been destroyed;
	 * otherwise it may create and start the checkout on this call.
	 */
	public org.solovyev.android.checkout.ActivityCheckout getActivityBilling(Activity activity) {
		ActivityHolder holder=activityHolders.get(activity);
		return holder!=null?holder.getBilling():null;
	}
	/**
	 * Built on first call and reused after that, so every activity checkout shares this one
	 * Billing. The logging flag is read only at this first build.
	 */
	public org.solovyev.android.checkout.Billing getBillingManager() {
		if(billingManager==null) {
			billingManager=new org.solovyev.android.checkout.Billing(this,new org.solovyev.android.checkout.Billing.DefaultConfiguration() {
				@Override
				public String getPublicKey() {
					return AppUtils.xorBase64("O4jGHFMf2Y8RHD/IZK+Ol2ovJ11BMzCmqzjWZPFA7rfLh/Y6NFBIXuxXj8tuh24ONRLLO2Pb0bwA8DVJGjmeEO2qL3WjUwceSwCyQ7JVgxcv79lnWfeZhM0Sgt/CdrtPGoKZ6kE6f37fByi9DF426ouWQe15uN3t4KMdJGGYZD2xRsE2QeWZYPB3Bfw54qRV8Qu7Tuykgu6v4HBXfHSQreuP9TDouxbN/Zdv2QQX+RmAriIcmaHrPPYfhr+EvGVo0a9Sy7YqAHfq+iQsDHtkafVSW85MA5iuT5XYaDDPxQ7RjyUAcuwfVTGnKYhS+QaK0tzSJ6rFU0itFgAlUltyjgX5CscHbBdkZWAtAN/ogyn9F0b++AmgOClQp+eviJH5LkiEfyNT");
				}
			});
			if(loggingEnabled) {
				org.solovyev.android.checkout.Billing.setLogger(new org.solovyev.android.checkout.Logger() {
					@Override
					public void e(String source, String message, Throwable error) {
					}

					@Override
					public void e(String source, String message) {
					}

					@Override
					public void w(String source, String message) {
					}

					@Override
					public void d(String source, String message) {
					}

					@Override
					public void v(String source, String message) {
					}

					@Override
					public void v(String source, String message, Throwable error) {
					}

					@Override
					public void d(String source, String message, Throwable error) {
					}

					@Override
					public void i(String source, String message) {
					}

					@Override
					public void i(String source, String message, Throwable error) {
					}

					@Override
					public void w(String source, String message, Throwable error) {
					}
				});
			}
		}
		return billingManager;
	}
	@Override
	public void onCreate() {
		// Set before super.onCreate and before any activity is created, so it already applies when
		// the first activity loads its vector resources.
		android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		super.onCreate();
		// Activities created before this call get no holder, so getActivityBilling returns null
		// for them.
		registerActivityLifecycleCallbacks(lifecycleCallbacks);
	}
}
