/*
 * Parses a top-level JSON array and builds one MopayBankPriceItemModel per element, so itemsLen
 * always equals items.length.
 */
package com.me.model;

import org.json.JSONArray;
import org.json.JSONException;

public class MopayBankPriceModel extends BaseModel{
	public MopayBankPriceItemModel[] items;
	public int itemsLen;
	
	public MopayBankPriceModel(String json) throws JSONException {
		// The array text is parsed here rather than by the base constructor; an empty array gives
		// a zero-length items and itemsLen 0.
		super(null);
		JSONArray jArray = new JSONArray(json);
		itemsLen = jArray.length();
		items = new MopayBankPriceItemModel[itemsLen];
		for (int i = 0; i < itemsLen; i++) {
			items[i] = new MopayBankPriceItemModel(jArray.getString(i));
		}
	}
}
