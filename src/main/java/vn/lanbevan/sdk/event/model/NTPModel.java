/*
 * Reads the timestamps integer from JSON, throwing JSONException when that key is absent.
 */
package vn.lanbevan.sdk.event.model;

import org.json.JSONException;

public class NTPModel extends BaseModel {

	public int timestamps;
	
	public NTPModel(String jString) throws JSONException {
		super(jString);
		timestamps = jObj.getInt("timestamps");
	}

}
