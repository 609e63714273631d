/*
 * Holds a payment method's required title and the drawable id passed in by the caller.
 */
package com.me.model;

import org.json.JSONException;

public class MopayModel extends BaseModel {
	public MopayModel(String json,int imageId) throws JSONException {
		super(json);
		imageLogoID = imageId;
		title = jObj.getString("title");
	}
}
