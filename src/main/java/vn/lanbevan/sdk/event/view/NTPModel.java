/*
 * Reads an integer "timestamps" field; if it is missing or not numeric, the constructor throws.
 */
package vn.lanbevan.sdk.event.view;

import org.json.JSONException;

public class NTPModel extends BaseModel{
	public int timestamps;
	public NTPModel(String json) throws JSONException {
		super(json);
		timestamps = jObj.getInt("timestamps");
	}
}
