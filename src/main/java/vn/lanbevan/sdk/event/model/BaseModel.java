/*
 * Holds one parsed JSON object and reads fields from it, returning 0 or an empty string when a key
 * is missing. Subclasses read further fields from the protected object in their own constructors.
 */
package vn.lanbevan.sdk.event.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseModel {
	protected JSONObject jObj;
	
	/**
	 * A null string leaves jObj unset; malformed text throws JSONException to the caller.
	 */
	public BaseModel(String jString) throws JSONException{
		if (jString != null) {
			jObj = new JSONObject(jString);
		}
	}
	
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
	
	public String getStringOnData(String key){
		String result = "";
		try {
			// The data field is read as a string and then parsed a second time as JSON.
			JSONObject data = new JSONObject(jObj.getString("data"));
			result = data.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
