/*
 * Extends ItemModel with optional money, phone and content strings; the parent constructor already
 * requires message and description, so those keys must also be present.
 */
package com.me.model;

import org.json.JSONException;

public class SMSItemModel extends ItemModel {
	protected String phone,money,content;
	public SMSItemModel(String json) throws JSONException {
		super(json);
		if(jObj.has("money"))
			money = jObj.getString("money");
		if(jObj.has("phone"))
			phone = jObj.getString("phone");
		if(jObj.has("content"))
			content = jObj.getString("content");
	}
	 
	public String getMoney() {
		return money;
	}
	public String getPhone(){
		return phone;
	}
	public String getContent(){
		return content;
	}
}
