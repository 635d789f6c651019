/*
 * Checks what the Apply button on the wallpaper settings screen does with free and paid edits, and
 * how that depends on whether billing reports the product as owned. Each test gets a fresh
 * activity from start, edits its FlagSettings, marks the edit with recordChange, and calls apply.
 * apply clicks the button and pumps the main looper until either the pro dialog shows or the
 * activity finishes. Stored state is read back through a new FlagSettings, so it shows what was
 * committed rather than the activity's pending edit. Tests that need an owned or purchasable
 * product call bindBillingService before apply, so the billing bind reaches the BillingService
 * class below.
 */
package com.nordafen.miwallpaper.flag;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.nordafen.miwallpaper.flag.FlagWallpaperRenderer.Rotation;
import com.nordafen.miwallpaper.flag.countries.CountryList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.PurchaseVerifier;
import org.solovyev.android.checkout.RequestListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Apply on the settings screen with free and paid settings. Billing answers unpaid here (the Play
 * Store's billing service binds with no binder); some tests register a stand-in billing service.
 */
@RunWith(RobolectricTestRunner.class)
public class ProCheckTest {
	/**
	 * Product id that BillingService lists as owned and that PURCHASE names as its productId, so
	 * the listed item and its purchase data agree.
	 */
	private static final String SKU = "com.nordafen.miwallpaper.flag";
	/**
	 * Purchase JSON in the in-app billing response shape, where purchaseState 0 means purchased.
	 * getPurchases returns it when owned, and the test also hands it back as INAPP_PURCHASE_DATA
	 * in the buy result.
	 */
	private static final String PURCHASE = "{\"orderId\":\"1\",\"packageName\":\"com.nordafen.miwallpaper.flag\",\"productId\":\""
			+ SKU + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t\"}";
	/**
	 * Signature sent with PURCHASE. ownedProductNotSignedWithTheAppsKeyStillAsks relies on
	 * Checkout's default check rejecting it, and the other billing tests replace that check.
	 */
	private static final String SIGNATURE = "c2lnbmVk";

	private ActivityController<FlagSettingsActivity> controller;
	private FlagSettingsActivity activity;

	@Before
	public void start() {
		// setup runs the activity through create, start, resume and visible, so the Apply button
		// is laid out and clickable when a test begins.
		controller = Robolectric.buildActivity(FlagSettingsActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stop() {
		// Finishes the lifecycle so each test's activity is destroyed before the next test builds
		// its own.
		controller.pause().stop().destroy();
	}

	@Test
	public void applyWithFreeSettingsSavesAndFinishes() {
		// Rotation is a free setting, so Apply saves it with billing unbound and no dialog.
		activity.getSettings().setRotation(Rotation.ROT_90).recordChange();
		apply();
		assertNull(proDialog());
		assertEquals(Rotation.ROT_90, new FlagSettings(activity).getRotation());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void proceedDropsOnlyThePaidSettings() {
		FlagSettings edit = activity.getSettings();
		// One free change mixed with paid ones. The next line writes further paid settings
		// straight through the editor by key.
		edit.setRotation(Rotation.ROT_90).setCountryCode(CountryList.countries[0]).setOverlayText("Hi").setNormalMap("x");
		edit.getEditor().putInt("resolution", 20).putFloat("light0Ambient", 0.3f).putFloat("normalMapScaleX", 2f);
		edit.recordChange();
		apply();
		AlertDialog dialog = proDialog();
		assertEquals(activity.getString(R.string.needsPro), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The positive button proceeds without pro. Finishing can come from work posted later, so
		// the test waits for it before asserting.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(activity::isFinishing);
		assertTrue(activity.isFinishing());
		FlagSettings saved = new FlagSettings(activity);
		assertEquals(Rotation.ROT_90, saved.getRotation());
		// The free rotation is stored, while none of the six paid keys is present in storage at
		// all.
		assertTrue(Collections.disjoint(saved.getPrefs().getAll().keySet(),
				Arrays.asList("countryCode", "overlayText", "normalMap", "resolution", "light0Ambient", "normalMapScaleX")));
	}

	@Test
	public void failedPurchaseShowsSnackbarAndKeepsEdits() {
		activity.getSettings().setCountryCode(CountryList.countries[0]).recordChange();
		apply();
		// The negative button starts a purchase. With no billing service bound it fails, and the
		// activity stays open.
		proDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		String failed = activity.getString(R.string.purchaseFailed);
		// The failure text appears only after Checkout's callback is posted, so the view tree is
		// searched again after each looper pass.
		idleUntil(() -> findText(activity.getWindow().getDecorView(), failed));
		assertTrue(findText(activity.getWindow().getDecorView(), failed));
		assertFalse(activity.isFinishing());
		// The pending edit keeps the country, but storage has none, so a failed purchase loses
		// neither the edit nor saves it.
		assertEquals(CountryList.countries[0].countryCode, activity.getSettings().getCountryCode());
		assertNull(new FlagSettings(activity).getCountryCode());
	}

	@Test
	public void applyWithProductOwnedSavesPaidSettings() throws Exception {
		// Owned and verified: getPurchases lists SKU and the replaced verifier accepts it, so
		// Apply saves the paid country without a dialog.
		bindBillingService(true, true);
		activity.getSettings().setCountryCode(CountryList.countries[0]).recordChange();
		apply();
		assertNull(proDialog());
		assertTrue(activity.isFinishing());
		assertEquals(CountryList.countries[0].countryCode, new FlagSettings(activity).getCountryCode());
	}

	@Test
	public void ownedProductNotSignedWithTheAppsKeyStillAsks() throws Exception {
		// Owned but not verified: Checkout's own signature check stays in place, so the purchase
		// does not count and the dialog appears.
		bindBillingService(true, false);
		activity.getSettings().setCountryCode(CountryList.countries[0]).recordChange();
		apply();
		assertNotNull(proDialog());
		assertNull(new FlagSettings(activity).getCountryCode());
	}

	@Test
	public void completedPurchaseSavesPaidSettings() throws Exception {
		// Not owned but verification replaced: the dialog appears, and the purchase is completed
		// by hand below.
		bindBillingService(false, true);
		activity.getSettings().setCountryCode(CountryList.countries[0]).recordChange();
		apply();
		proDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Checkout launches getBuyIntent's PendingIntent with startIntentSenderForResult, which
		// Robolectric records instead of running. The record shows that the flow reached the buy
		// screen.
		idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		// Builds the result the buy screen returns: response code 0 for success, with the purchase
		// data and signature that Checkout parses.
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE)
				.putExtra("INAPP_DATA_SIGNATURE", SIGNATURE);
		// Sends the result back under the recorded request code so Checkout matches it to the
		// pending purchase. RESULT_OK together with code 0 completes the purchase, and the
		// activity then saves and finishes.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, result);
		idleUntil(activity::isFinishing);
		assertTrue(activity.isFinishing());
		assertEquals(CountryList.countries[0].countryCode, new FlagSettings(activity).getCountryCode());
	}

	/**
	 * Registers a stand-in for the Play Store's billing service: billing supported, the product
	 * owned or not. It cannot sign with the app's key, so when verified is true Checkout's signature
	 * check is replaced for this test.
	 */
	private void bindBillingService(boolean owned, boolean verified) throws Exception {
		// Robolectric answers any bindService matching this action and package with the given
		// component and binder, so Checkout's bind gets BillingService.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), new BillingService(owned));
		if (verified) {
			// Looked up with getDeclaredMethod and made accessible, then invoked on the
			// application's billing manager. The replacement passes every purchase to onSuccess
			// unchecked, which lets SIGNATURE through.
			Method setVerifier = Billing.class.getDeclaredMethod("setPurchaseVerifier", PurchaseVerifier.class);
			setVerifier.setAccessible(true);
			setVerifier.invoke(((FlagApplication) activity.getApplication()).getBillingManager(), new PurchaseVerifier() {
				@Override
				public void verify(List<Purchase> purchases, RequestListener<List<Purchase>> listener) {
					listener.onSuccess(purchases);
				}
			});
		}
	}

	/** Checkout answers from its own thread and posts to the main looper: wait for the dialog or the finish. */
	private void apply() {
		activity.findViewById(R.id.apply).performClick();
		// Returns once either outcome is visible. If neither comes within idleUntil's ten seconds,
		// the test's own assertions report it.
		idleUntil(() -> proDialog() != null || activity.isFinishing());
	}

	/**
	 * Pumps the main looper until done holds or about ten seconds pass, sleeping 20 ms between
	 * passes so Checkout's thread can post its answer. The first idle runs before the first check.
	 * A timeout does not fail here: it just returns.
	 */
	private static void idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Returns the first AlertDialog still showing, or null. The isShowing check skips dialogs
	 * already dismissed.
	 */
	private static AlertDialog proDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing())
				return (AlertDialog) dialog;
		return null;
	}

	/**
	 * Searches the view tree depth-first for a TextView whose text equals the string exactly.
	 */
	private static boolean findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (findText(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/**
	 * Answers the billing calls for one SKU. Most calls return code 0, success. getSkuDetails
	 * returns an empty details list, and getBuyIntent returns a PendingIntent over an empty
	 * intent, which the test never runs.
	 */
	private static class BillingService extends IInAppBillingService.Stub {
		private final boolean owned;

		BillingService(boolean owned) {
			this.owned = owned;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			// Only in-app queries list the product, so a query of any other type comes back empty
			// even when owned.
			boolean listed = owned && "inapp".equals(type);
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", list(listed, SKU));
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list(listed, PURCHASE));
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", list(listed, SIGNATURE));
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String token) {
			return 0;
		}

		@Override
		public int stub(int apiVersion, String packageName, String type) {
			return 0;
		}

		@Override
		public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> skus, String sku, String type, String payload) {
			return null;
		}

		private static ArrayList<String> list(boolean listed, String item) {
			// Builds a new ArrayList, because putStringArrayList takes that type. It holds the
			// single item, or nothing.
			return listed ? new ArrayList<>(Collections.singletonList(item)) : new ArrayList<String>();
		}
	}
}
