/*
 * Reads the promotions footer from its JSON. A missing title throws JSONException, while a missing
 * url leaves getUrl returning "" rather than null.
 */
package com.me.model;

import org.json.JSONException;

/**
 * Promotions footer: "title" is required; "url" is the page the sale button opens, optional.
 */
public class PaymentPromotionModel extends BaseModel {
	private String url = "";
	
	public PaymentPromotionModel(String json,int imageId) throws JSONException {
		super(json);
		imageLogoID = imageId;
		title = jObj.getString("title");
		if(jObj.has("url"))
			url = jObj.getString("url");
	}
	
	public String getUrl() {
		return url;
	}
}
