/*
 * Runs one in-app billing purchase for the SKU passed in the "code" intent extra and hands the
 * result to MTSDK. onCreate sets up IabHelper with the public key from the MTSDK activity's
 * resources. Once setup succeeds, it launches the purchase flow, whose outcome returns through
 * onActivityResult to mPurchaseFinishedListener. A matching purchase is packed into JSON and
 * submitted with MTSDK.metaData, and a failure at any billing step finishes the activity.
 */
package vn.lanbevan.sdk.event.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.me.billing.IabHelper;
import com.me.billing.IabResult;
import com.me.billing.Inventory;
import com.me.billing.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;

public class GoogleInappActivity extends Activity {
	IabHelper mHelper;
	private String TAG = "gooogleInappActivity";
	private String ITEM_SKU = " ";

	/**
	 * The JSON keys mirror the Purchase field names, and the whole object is sent to MTSDK as one
	 * string.
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result,
				Purchase purchase) {
			if (result.isFailure()) {
				finish();
			} else if (purchase.getSku().equals(ITEM_SKU)) {
				JSONObject ret = new JSONObject();

				try {
					ret.put("mPurchaseState", purchase.getPurchaseState());
					ret.put("mPurchaseTime", purchase.getPurchaseTime());
					ret.put("mDeveloperPayload", purchase.getDeveloperPayload());
					ret.put("mItemType", purchase.getItemType());
					ret.put("mOrderId", purchase.getOrderId());
					ret.put("mOriginalJson", purchase.getOriginalJson());
					ret.put("mPackageName", purchase.getPackageName());
					ret.put("mSignature", purchase.getSignature());
					ret.put("mSku", purchase.getSku());
					ret.put("mToken", purchase.getToken());
					Log.d(TAG, "Purchase info received for " + purchase.getSku());
					MTSDK.getInstance().submitToM2ApterinAppSuccess(ret.toString(), MTSDK.metaData);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Second step of consumeItem: after the inventory query succeeds, consumes the stored purchase
	 * of ITEM_SKU so that the item can be bought again.
	 */
	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			if (result.isFailure()) {
				finish();
			} else {
				mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU),
						mConsumeFinishedListener);
			}
		}
	};

	public void consumeItem() {
		mHelper.queryInventoryAsync(mReceivedInventoryListener);
	}

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
			} else {
				finish();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Lets IabHelper claim the purchase flow's result first; only results it does not handle
		// reach the superclass.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The key comes from the MTSDK activity, not this one, so MTSDK must already hold an
		// activity when this starts.
		String base64EncodedPublicKey = MTSDK.getInstance().getActivity().getString(R.string.google_inapp_public_key);
		// Set before setup begins, since the purchase flow and both listeners compare against
		// ITEM_SKU.
		ITEM_SKU = getIntent().getStringExtra("code");
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d(TAG, "In-app Billing setup failed: " + result);
					finish();
				} else {
					Log.d(TAG, "In-app Billing is set up OK");
					mHelper.launchPurchaseFlow(GoogleInappActivity.this, ITEM_SKU,
							10001, mPurchaseFinishedListener,
							"mypurchasetoken");
				}
			}
		});
	}

	/**
	 * Releases the billing helper when the activity ends; mHelper is null afterwards.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}
}
