package com.me.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play in-app billing v3 helper's purchase record. The stand-in never makes one
 * by itself: only a test's own call (IabHelper.setTestPurchase) gives the user a purchase.
 */
public class Purchase {
	int mPurchaseState;
	long mPurchaseTime;
	String mDeveloperPayload = "";
	String mItemType = IabHelper.ITEM_TYPE_INAPP;
	String mOrderId;
	String mOriginalJson;
	String mPackageName;
	String mSignature = "";
	String mSku;
	String mToken;

	/**
	 * Unlike the sample class, which parses Play's JSON and signature, this builds the JSON from
	 * its own arguments with a state of 0 and no developer payload, and leaves the signature
	 * empty.
	 */
	public Purchase(String packageName, String sku, String orderId, String token) {
		mPackageName = packageName;
		mSku = sku;
		mOrderId = orderId;
		mToken = token;
		mPurchaseTime = System.currentTimeMillis();
		JSONObject o = new JSONObject();
		try {
			o.put("orderId", orderId);
			o.put("packageName", packageName);
			o.put("productId", sku);
			o.put("purchaseTime", mPurchaseTime);
			o.put("purchaseState", mPurchaseState);
			o.put("purchaseToken", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mOriginalJson = o.toString();
	}

	public int getPurchaseState() { return mPurchaseState; }
	public long getPurchaseTime() { return mPurchaseTime; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getItemType() { return mItemType; }
	public String getOrderId() { return mOrderId; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getPackageName() { return mPackageName; }
	public String getSignature() { return mSignature; }
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
}
