/*
 * No call checks that setup has finished or that the helper is still live, unlike the sample
 * helper, which throws IllegalStateException when it is not set up.
 */
package com.me.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the Play in-app billing v3 helper (IabHelper of the billing sample; no registry
 * serves it). It answers unpaid: setup succeeds, the inventory holds no purchase and a purchase
 * flow ends with "user canceled". Only a test's own call to setTestPurchase gives the next flow
 * for that product a purchase, which then sits in the inventory until it is consumed.
 * Listeners are called on the main thread, as the real helper does.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** What the user owns on this device (shared by every helper, as the Play store would be). */
	static final Inventory sOwned = new Inventory();
	/** Set only by a test: the purchase the next flow for its product ends with. */
	static Purchase sTestPurchase;

	private final Context mContext;
	private String mDebugTag = "IabHelper";
	private boolean mDebugLog = false;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * The key is ignored, so no purchase signature is ever checked, unlike the sample helper.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	/** Test hook: the next purchase flow for purchase's product succeeds with it. */
	public static void setTestPurchase(Purchase purchase) {
		sTestPurchase = purchase;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Billing stand-in set up for " + mContext.getPackageName());
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		synchronized (sOwned) {
			inv.mPurchaseMap.putAll(sOwned.mPurchaseMap);
		}
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		launchPurchaseFlow(act, sku, requestCode, listener, "");
	}

	/**
	 * Unlike the sample helper, which starts the Play purchase intent and reports through
	 * handleActivityResult, this ignores act and requestCode and posts the listener at once.
	 */
	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		final Purchase p = sTestPurchase;
		if (p != null && p.mSku.equals(sku)) {
			sTestPurchase = null;
			p.mDeveloperPayload = extraData == null ? "" : extraData;
			synchronized (sOwned) {
				sOwned.mPurchaseMap.put(sku, p);
			}
			logDebug("Purchase of " + sku + " granted by the test");
			post(new Runnable() {
				public void run() {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), p);
				}
			});
			return;
		}
		logDebug("Purchase of " + sku + " not paid");
		post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final boolean owned;
		synchronized (sOwned) {
			owned = purchase != null && sOwned.mPurchaseMap.remove(purchase.mSku) != null;
		}
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, owned
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.mSku)
						: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned"));
			}
		});
	}

	/** The flows above end at once, so no result is ever pending here. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Empty here, where the sample helper unbinds from the billing service.
	 */
	public void dispose() {
	}

	private void post(Runnable r) {
		mHandler.post(r);
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}
}
