/*
 * Runs a single in-app purchase of the item id given in the launching intent, chaining
 * asynchronous IabHelper calls through the listener fields. Setup leads to an inventory query,
 * which consumes any leftover copy of the item and then launches the purchase flow. After a
 * successful purchase, the purchase is sent to Payment for verification, the inventory is queried
 * again, and the item is consumed before the activity finishes. All steps share sItemId,
 * sTransactionId and mHelper. onActivityResult must pass results to mHelper for the purchase flow
 * to report back.
 */
package com.me.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.me.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.paymentsdk.Payment;
import vn.lanbevan.paymentsdk.PaymentSDKProperties;
import vn.lanbevan.sdk.lib.HTTPUtils;

public class MeBillingActivity extends Activity {
	IabHelper mHelper;

	String TAG = "MeBillingActivity";

	String sItemId = "";
	String sTransactionId = "";

	String payloaddata = "BnJfahR12rirew243";
	String base64PublicKey = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requests the no-title window feature, which must happen before any content is set.
		requestWindowFeature(0x1);
		Log.debug(TAG, "V3 build 201503171500");
		Bundle extras = getIntent().getExtras();
		// Without extras, setup still runs, with an empty key and an empty item id.
		if (extras == null) {
			sItemId = "";
			sTransactionId = "";
			base64PublicKey = "";
		} else {
			// Absent keys give null here rather than empty strings.
			sItemId = extras.getString("item_id");
			sTransactionId = extras.getString("transaction_id");
			base64PublicKey = extras.getString("google_inapp_public_key");
			Log.debug(TAG, "sItemId & sTransactionId: " + sItemId + " "
					+ sTransactionId + " " + base64PublicKey);
		}
		mHelper = new IabHelper(this, base64PublicKey);
		mHelper.enableDebugLogging(true, TAG);
		// Purchasing starts only from the inventory callback. If setup fails, nothing finishes the
		// activity.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.debug(TAG, " tiến hành setup môi trường thành công");
				if (!result.isSuccess())
					Log.debug(TAG, " kết quả không thể setup được" + result);
				else {
					Log.debug(TAG, "set up thành công và tiến hành mua sản phẩm");
					mHelper.queryInventoryAsync(mReceivedInventoryListenerOnFirstRun);
				}
			}
		});
	}

	public void onDestroy() {
		super.onDestroy();
		Log.debug(TAG, "Destroying helper.");
		if (mHelper != null)
			mHelper.dispose();
		// Nulling after dispose releases the helper for this activity instance.
		this.mHelper = null;
	}

	private void buyItem(Activity myActivity) {
		Log.debug(TAG, "sản phẩm được mua là : " + sItemId);
		// The request code is passed to the purchase flow, and its result returns through
		// onActivityResult.
		this.mHelper.launchPurchaseFlow(myActivity, sItemId, 10001,
				this.onPurchaseFinish);
	}

	private IabHelper.OnIabPurchaseFinishedListener onPurchaseFinish = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			// A failed or cancelled purchase is reported to the server with the item and access
			// token, and then the activity closes.
			if (result.isFailure()) {
				Log.debug(TAG, "mua sản phẩm không thành công");
				HTTPUtils.sendLog("Payment: Purchased failed " + sItemId + " - " +PaymentSDKProperties.getInstance().getAccessToken(), "Fail reason = " + result.getResponse());
				finish();
			} else {
				Log.debug(TAG,
						"mua sản phẩm thành công , tiến hành gọi lên server và lấy danh sách các sản phẩm đã mua");

				// Verification is requested before consumption, so the server receives the
				// purchase data while the item is still owned.
				requestPaymentSuccess(info);

				// This re-query leads to mReceivedInventoryListener, which consumes the item just
				// bought.
				mHelper.queryInventoryAsync(mReceivedInventoryListener);
			}
		}
	};

	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			if (result.isFailure()) {
				Log.debug(TAG,
						"lấy danh sách các sản phẩm đã mua thất bại");
				MeBillingActivity.this.finish();
			} else {
				Log.debug(TAG,
						"lấy danh sách các sản phẩm đã mua thành công, tiến hành release các sản phẩm đó trên google");
				// Only an owned item is consumed; the consume callback then finishes the activity.
				if (inventory.hasPurchase(sItemId))
					mHelper.consumeAsync(inventory.getPurchase(sItemId),
							mConsumeFinishedListener);
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Finishes whether or not consumption succeeded.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.debug(TAG,
					"Kết quả consume: " + result.getResponse() + " "
							+ result.getMessage());
			MeBillingActivity.this.finish();
		}
	};

	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListenerOnFirstRun = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// On failure, no purchase is launched and the activity stays open.
			if (result.isFailure()) {
				Log.debug(TAG,
						"lấy danh sách các sản phẩm đã mua thất bại");
			} else {
				
				Log.debug(TAG,
						"lấy danh sách các sản phẩm đã mua thành công, tiến hành release các sản phẩm đó trên google");
				
				// A managed item still owned from an earlier purchase cannot be bought again until
				// consumed, so any leftover copy is consumed first.
				if (inventory.hasPurchase(sItemId))
					mHelper.consumeAsync(inventory.getPurchase(sItemId),
							mConsumeFinishedListenerOnFirstRun);
				else {
					buyItem(MeBillingActivity.this);
				}
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListenerOnFirstRun = new IabHelper.OnConsumeFinishedListener() {
		// Launches the purchase even when the consume result is a failure.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			buyItem(MeBillingActivity.this);
		}
	};


	/**
	 * Copies the Purchase fields into a JSON object keyed by their field names. A JSONException is
	 * only printed, and then no verification is sent.
	 */
	private void requestPaymentSuccess(Purchase info) {
		Log.debug(TAG, "gọi lên server");

		JSONObject PurchaseInfo = new JSONObject();
		try {

			PurchaseInfo.put("mPurchaseState", info.mPurchaseState);
			PurchaseInfo.put("mPurchaseTime", info.mPurchaseTime);
			PurchaseInfo.put("mDeveloperPayload", info.mDeveloperPayload);
			PurchaseInfo.put("mItemType", info.mItemType);
			PurchaseInfo.put("mOrderId", info.mOrderId);
			PurchaseInfo.put("mOriginalJson", info.mOriginalJson);
			PurchaseInfo.put("mPackageName", info.mPackageName);
			PurchaseInfo.put("mSignature", info.mSignature);
			PurchaseInfo.put("mSku", info.mSku);
			PurchaseInfo.put("mToken", info.mToken);

			Log.debug(TAG, "Purchase info: " + PurchaseInfo.toString());
			// sTransactionId ties the verification to the transaction supplied by the caller.
			Payment.getInstance().verifyGoogleInapp(PurchaseInfo.toString(), sTransactionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.debug(TAG, "onActivityResult(" + requestCode + "," + resultCode
				+ "," + data);
		// handleActivityResult returns true when it recognised and handled the purchase result;
		// anything else goes to the default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
		else
			Log.debug(TAG, "onActivityResult handled by IABUtil.");
	}
}
