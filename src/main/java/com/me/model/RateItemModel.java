/*
 * Reads an optional identify, message and description from one JSON object string into fields the
 * getters return; an absent key leaves its field null.
 */
package com.me.model;

import org.json.JSONException;

public class RateItemModel extends BaseModel {
	protected String identify;
	protected String message;
	protected String description;
	
	public RateItemModel(String json) throws JSONException {
		super(json);
		if(jObj.has("identify"))
			identify = jObj.getString("identify");
		if(jObj.has("message"))
			message = jObj.getString("message");
		if(jObj.has("description"))
			description = jObj.getString("description");
	}
	
	public String getIdentify(){
		return identify;
	}
	public String getMessage(){
		return message;
	}
	public String getDescription(){
		return description;
	}
}
