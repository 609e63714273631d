package com.me.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one JSON object of the payment service; jObj stays null when the constructor gets a null
 * string (the list models parse a top-level array themselves). Also carries what every pay type
 * shows in the list: its title, its icon and the key and slot it was read from.
 */
public class BaseModel {
	protected JSONObject jObj;
	protected String title;
	protected int imageLogoID;
	protected String payType;
	protected int index;
	
	public BaseModel(String jString) throws JSONException{
		if (jString != null) {
			jObj = new JSONObject(jString);
		}
	}
	
	/**
	 * Returns 0 when the key is missing or not numeric, so a stored 0 and a missing key look the
	 * same.
	 */
	public int getInt(String key){
		int result = 0;
		try {
			result = jObj.getInt(key);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String getString(String key) {
		String result = "";
		try {
			result = jObj.getString(key);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads "data" as a string holding nested JSON and parses it again; returns "" if either level
	 * is missing.
	 */
	public String getStringOnData(String key){
		String result = "";
		try {
			JSONObject data = new JSONObject(jObj.getString("data"));
			result = data.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getImageLogoID() {
		return imageLogoID;
	}
	
	/**
	 * key is the reply key the entry came from ("card", "sms", ...); index its slot in the list.
	 */
	public void setPayType(String key, int index) {
		this.payType = key;
		this.index = index;
	}
	
	public String getPayType() {
		return payType;
	}
	
	public int getIndex() {
		return index;
	}
}
