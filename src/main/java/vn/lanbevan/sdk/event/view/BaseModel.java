/*
 * Wraps one parsed JSON object and reads fields from it, returning 0 or an empty string instead of
 * throwing when a key is missing or has the wrong type.
 */
package vn.lanbevan.sdk.event.view;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseModel {
	protected JSONObject jObj;
	public BaseModel(String json) throws JSONException {
		if (json != null) {
			jObj = new JSONObject(json);
		}
	}

	public int getInt(String key) {
		int ret = 0;
		try {
			ret = jObj.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public String getString(String key) {
		String ret = "";
		try {
			ret = jObj.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public String getStringOnData(String key) {
		String ret = "";
		try {
			// The "data" field holds JSON text that is parsed again on every call before the key
			// lookup.
			JSONObject jObjOnData = new JSONObject(jObj.getString("data"));
			ret = jObjOnData.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
