/*
 * Wraps the Checkout billing library to check and buy one in-app product. isPurchased2 loads the
 * in-app purchases and product details, then reports whether the product is owned. doPurchase2
 * waits until billing is ready, starts a purchase flow, and turns its outcome into true or false.
 * Both methods store the last known state in purchased and answer through PurchaseCallback. The
 * constructor casts the Activity's application to FlagApplication to get the per-activity billing
 * object, so any other Application class fails there.
 */
package com.nordafen.miwallpaper.flag;

import android.app.Activity;

import com.nordafen.util.AppUtils;
import com.nordafen.util.Logger.LogTag;

import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

/**
 * Checks and buys the single in-app product "com.nordafen.miwallpaper.flag". Results arrive
 * through PurchaseCallback, and purchased is null when the state is unknown.
 */
public class FlagPurchaser {
	
	private static LogTag log = new LogTag("FlagPurchaser");
	
	public interface PurchaseCallback {
		public void onResult(FlagPurchaser purchaser, Boolean purchased);
	}
	
	public final Activity activity;
	public final org.solovyev.android.checkout.ActivityCheckout billing;
	
	/**
	 * Last known ownership: true after a successful or already-owned purchase, null after a failed
	 * or unsupported purchase attempt, and set from the loaded inventory by isPurchased2.
	 */
	private Boolean purchased;
	
	/**
	 * Created lazily on the first isPurchased2 call and reused by later calls.
	 */
	private org.solovyev.android.checkout.Inventory billingClient;
	
	public FlagPurchaser(Activity activity) {
		this.activity = activity;
		billing = ((FlagApplication)activity.getApplication()).getActivityBilling(activity);
	}
	
	public void isPurchased2(final PurchaseCallback callback) {
		if (billingClient == null)
			billingClient = billing.makeInventory();
		billingClient.load(
				org.solovyev.android.checkout.Inventory.Request.create().loadPurchases("inapp").loadSkus("inapp", "com.nordafen.miwallpaper.flag"),
				new org.solovyev.android.checkout.Inventory.Callback() {
					@Override
					public void onLoaded(org.solovyev.android.checkout.Inventory.Products result) {
						for (org.solovyev.android.checkout.Inventory.Product purchase : result) {
							log.d("isPurchased(): PRODUCTS " + purchase.id);
							log.d("isPurchased(): SKUS " + purchase.getSkus().toString());
							log.d("isPurchased(): PURCHASES " + purchase.getPurchases().toString());
						}
						// Ownership comes only from the "inapp" product entry; the loop above just
						// logs what was loaded.
						purchased = result.get("inapp").isPurchased("com.nordafen.miwallpaper.flag");
						log.d("isPurchased(): " + purchased);
						callback.onResult(FlagPurchaser.this, purchased);
					}
				});
	}
	
	public void doPurchase2(final PurchaseCallback callback) {
		log.d("doPurchase(): SCHEDULING");
		billing.whenReady(new org.solovyev.android.checkout.Checkout.EmptyListener() {
			@Override
			public void onReady(final org.solovyev.android.checkout.BillingRequests launcher) {
				log.d("doPurchase(): PERFORMING");
				if (billing.isBillingSupported("inapp")) {
					billing.createPurchaseFlow(new RequestListener<Purchase>() {
						@Override
						public void onError(int error, Exception e) {
							// The flow is released on both the error path and the success path, so
							// each doPurchase2 call registers a fresh one through
							// createPurchaseFlow.
							billing.destroyPurchaseFlow();
							log.d("doPurchase(): FAILED - " + error + ", " + e.getMessage());
							// 7: the item is already owned
							if (error == 7) {
								purchased = true;
								callback.onResult(FlagPurchaser.this, true);
							}
							else {
								// Any other error leaves the state unknown, yet the caller is told
								// false rather than null.
								purchased = null;
								callback.onResult(FlagPurchaser.this, false);
							}
						}

						@Override
						public void onSuccess(final Purchase result) {
							billing.destroyPurchaseFlow();
							log.d("doPurchase(): SUCCESSFUL");
							purchased = true;
							callback.onResult(FlagPurchaser.this, true);
						}
					});
					// The third argument goes to the billing request as the payload string, and
					// the flow registered just above receives the result.
					launcher.purchase(
							"inapp",
							"com.nordafen.miwallpaper.flag",
							AppUtils.xorBase64("O4jGHFMf2Y8RHD/IZK+Ol2ovJ11BMzCmqzjWZPFA7rfLh/Y6NFBIXuxXj8tuh24ONRLLO2Pb0bwA8DVJGjmeEO2qL3WjUwceSwCyQ7JVgxcv79lnWfeZhM0Sgt/CdrtPGoKZ6kE6f37fByi9DF426ouWQe15uN3t4KMdJGGYZD2xRsE2QeWZYPB3Bfw54qRV8Qu7Tuykgu6v4HBXfHSQreuP9TDouxbN/Zdv2QQX+RmAriIcmaHrPPYfhr+EvGVo0a9Sy7YqAHfq+iQsDHtkafVSW85MA5iuT5XYaDDPxQ7RjyUAcuwfVTGnKYhS+QaK0tzSJ6rFU0itFgAlUltyjgX5CscHbBdkZWAtAN/ogyn9F0b++AmgOClQp+eviJH5LkiEfyNT"),
							billing.getPurchaseFlow());
				}
				else {
					// When billing is unsupported, callers get the same false answer as for a
					// failed purchase.
					log.d("doPurchase(): NOT SUPPORTED");
					purchased = null;
					callback.onResult(FlagPurchaser.this, false);
				}
			}
		});
	}
}
