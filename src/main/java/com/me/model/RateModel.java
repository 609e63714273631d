/*
 * Parses one rate group with required title, identify and items keys and turns each element of the
 * items array into a RateItemModel; any missing required key throws JSONException.
 */
package com.me.model;

import org.json.JSONArray;
import org.json.JSONException;

public class RateModel extends BaseModel {
	private String identify;
	public RateItemModel[] items;
	public int itemsLen;
	
	public RateModel(String json) throws JSONException {
		super(json);
		title = jObj.getString("title");
		identify = jObj.getString("identify");
		JSONArray jArray = new JSONArray(jObj.getString("items"));
		itemsLen = jArray.length();
		items = new RateItemModel[itemsLen];
		for (int i = 0; i < itemsLen; i++) {
			items[i] = new RateItemModel(jArray.getString(i));
		}
	}
	
	public String getIdentify(){
		return identify;
	}
	
}
