/*
 * Builds the in-app pay type in order: title, image, optional key, then one ItemModel per entry of
 * the data array, stored in items with itemsLen as their count.
 */
package com.me.model;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Google in-app pay type: "title" and "data" are required; each data entry is an ItemModel whose
 * code is the Play product id (SKU). "public_key" is the Play licence key of the app, optional.
 */
public class PaymentINAPPModel extends BaseModel {
	public ItemModel[] items;
	public int itemsLen;
	private String publicKey = "";
	
	public PaymentINAPPModel(String json,int imageId) throws JSONException {
		super(json);
		title = jObj.getString("title");
		imageLogoID = imageId;
		// Without this key, publicKey keeps "", so getPublicKey never returns null.
		if(jObj.has("public_key"))
			publicKey = jObj.getString("public_key");
		// A missing "title" or "data" throws JSONException out of the constructor, so no
		// half-built model escapes.
		JSONArray jArray = new JSONArray(jObj.getString("data"));
		itemsLen = jArray.length();
		items = new ItemModel[itemsLen];
		for (int i = 0; i < itemsLen; i++) {
			items[i] = new ItemModel(jArray.getString(i));
		}
	}
	
	public String getPublicKey() {
		return publicKey;
	}
}
