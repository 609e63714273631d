/*
 * Parses a top-level JSON array into RateModel entries, one per element; itemsLen equals
 * items.length and is 0 for an empty array.
 */
package com.me.model;

import org.json.JSONArray;
import org.json.JSONException;

public class RateListModel extends BaseModel{
	public RateModel[] items;
	public int itemsLen;
	public RateListModel(String json) throws JSONException {
		super(null);
		JSONArray jArray = new JSONArray(json);
		itemsLen = jArray.length();
		items = new RateModel[itemsLen];
		for (int i = 0; i < itemsLen; i++) {
			items[i] = new RateModel(jArray.getString(i));
		}
	}

}
