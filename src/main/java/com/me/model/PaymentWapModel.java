/*
 * Reads the web pay type. Unlike the promotion model, a missing url throws JSONException here
 * instead of defaulting to "".
 */
package com.me.model;

import org.json.JSONException;

/**
 * Web payment pay type: "title" and "url" (the page shown in wvWapsite) are required.
 */
public class PaymentWapModel extends BaseModel {
	private String url;
	
	public PaymentWapModel(String json,int imageId) throws JSONException {
		super(json);
		imageLogoID = imageId;
		title = jObj.getString("title");
		url = jObj.getString("url");
	}
	
	public String getUrl() {
		return url;
	}
}
