/*
 * Parses an SMS payment method with a required title and data array, where each data element
 * becomes an SMSItemModel, plus optional prices and exchange lists of plain ItemModel.
 */
package com.me.model;

import org.json.JSONArray;
import org.json.JSONException;

public class PaymentSMSModel extends BaseModel {
	public SMSItemModel[] items;
	public ItemModel[] prices,exchange;
	public int itemsLen,pricesLen,exchangeLen;
	
	public PaymentSMSModel(String json,int imageId) throws JSONException {
		super(json);
		title = jObj.getString("title");
		imageLogoID = imageId;
		
		JSONArray jArray = new JSONArray(jObj.getString("data"));
		itemsLen = jArray.length();
		items = new SMSItemModel[itemsLen];
		for (int i = 0; i < itemsLen; i++) {
			items[i] = new SMSItemModel(jArray.getString(i));
		}
		// An absent prices or exchange key leaves that array null and its length 0, so check
		// pricesLen and exchangeLen before indexing.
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
	
	 
}
