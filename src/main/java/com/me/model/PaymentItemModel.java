/*
 * Parses one payment method object with a required title and data array and an optional subtitle
 * and optional prices and exchange arrays; each array element becomes an ItemModel.
 */
package com.me.model;

import org.json.JSONArray;
import org.json.JSONException;

public class PaymentItemModel extends BaseModel {
	public ItemModel[] items,prices,exchange;
	public int itemsLen,pricesLen,exchangeLen;
	/**
	 * Starts as the empty string, so getSubtitle returns an empty string rather than null when the
	 * key is absent.
	 */
	private String subtitle = "";
	
	public PaymentItemModel(String json,int imageId) throws JSONException {
		super(json);
		title = jObj.getString("title");
		if(jObj.has("subtitle"))
			subtitle =jObj.getString("subtitle");
		imageLogoID = imageId;
		JSONArray jArray = new JSONArray(jObj.getString("data"));
		itemsLen = jArray.length();
		items = new ItemModel[itemsLen];
		for (int i = 0; i < itemsLen; i++) {
			items[i] = new ItemModel(jArray.getString(i));
		}
		// When prices or exchange is absent, that array stays null and its length stays 0. For
		// example, data with three entries and no prices gives itemsLen 3, prices null and
		// pricesLen 0, so check the length before indexing.
		if(jObj.has("prices")) {
			jArray = new JSONArray(jObj.getString("prices"));
			pricesLen = jArray.length();
			prices = new ItemModel[pricesLen];
			for (int i = 0; i < pricesLen; i++) {
				prices[i] = new ItemModel(jArray.getString(i));
			}
		}
		if(jObj.has("exchange")) {
			jArray = new JSONArray(jObj.getString("exchange"));
			exchangeLen = jArray.length();
			exchange = new ItemModel[exchangeLen];
			for (int i = 0; i < exchangeLen; i++) {
				exchange[i] = new ItemModel(jArray.getString(i));
			}
		}
	}
	public String getSubtitle(){
		return subtitle;
	}
}
