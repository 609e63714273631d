package com.me.model;

import org.json.JSONException;

public class NTPModel extends BaseModel {

	public int timestamps;
	
	public NTPModel(String jString) throws JSONException {
		super(jString);
		// Throws if "timestamps" is missing.
		timestamps = jObj.getInt("timestamps");
	}

}
