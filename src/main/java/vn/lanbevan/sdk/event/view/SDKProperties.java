/*
 * Holds the client settings JSON in a process-wide singleton and exposes each field as a string
 * for a URL query. setJson must run before any getter, since the getters read jObj directly;
 * LayerEvent calls it with the JSON it receives. Each string getter passes its value through
 * Utilities.encodeParam and returns an empty string when the key is missing. getSecretKey returns
 * the raw value and getDTime a long.
 */
package vn.lanbevan.sdk.event.view;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.sdk.event.utils.Utilities;

public class SDKProperties {
	public static final String KEY_ACCESS_TOKEN = "access_token";
	static final String KEY_CHANNEL = "channel";
	static final String KEY_PLATFORM = "platform";
	static final String KEY_USER_AGENT = "user_agent";
	static final String KEY_TELCO = "telco";
	static final String KEY_LANG = "lang";
	static final String KEY_IP_USER = "ip_user";
	static final String KEY_VERSION = "version";
	static final String KEY_APP = "app";
	static final String KEY_DEVICE_ID = "device_id";
	static final String KEY_SECRET =  "secret_key";
	static final String KEY_DTIME =  "dtime";
	static final String KEY_MOBO_ID =  "mobo_id";
	static final String KEY_FACEBOOK_ID =  "facebook_id";

	
	JSONObject jObj;
	
	static SDKProperties sdkProperties;

	/**
	 * Created on the first call and kept for the life of the process, so every caller shares the
	 * same jObj.
	 */
	public static SDKProperties getInstance() {
		if (sdkProperties == null) {
			sdkProperties = new SDKProperties();
		}
		return  sdkProperties;
	}

	private SDKProperties() {
	}

	/**
	 * A string that fails to parse leaves the previous jObj in place, so the earlier settings stay
	 * in effect.
	 */
	public void setJson(String json) {
		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getAccessToken() {

		try {
			return Utilities.encodeParam(jObj.getString(KEY_ACCESS_TOKEN));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getApp() {

		try {
			return Utilities.encodeParam(jObj.getString(KEY_APP));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getChannel() {
		try {
			return Utilities.encodeParam(jObj.getString(KEY_CHANNEL));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	public long getDTime() {
		try {
			// getLong also accepts a numeric string; a missing or non-numeric value yields 0,
			// which adds no clock offset.
			return jObj.getLong(KEY_DTIME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public String getDeviceID() {

		try {
			return Utilities.encodeParam(jObj.getString(KEY_DEVICE_ID));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getIPUser() {

		try {
			return Utilities.encodeParam(jObj.getString(KEY_IP_USER));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getLang() {

		try {
			return Utilities.encodeParam(jObj.getString(KEY_LANG));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getMoboID() {

		try {
			return Utilities.encodeParam(jObj.getString(KEY_MOBO_ID));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}


	public String getPlatform() {

		try {
			return Utilities.encodeParam(jObj.getString(KEY_PLATFORM));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getSecretKey() {

		try {
			// Not passed through encodeParam; LayerEvent uses this value as its signing key rather
			// than as a query value.
			return jObj.getString(KEY_SECRET);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getTelco() {

		try {
			return Utilities.encodeParam(jObj.getString(KEY_TELCO));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getUserAgent() {

		try {
			return Utilities.encodeParam(jObj.getString(KEY_USER_AGENT));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getVersion() {

		try {
			return Utilities.encodeParam(jObj.getString(KEY_VERSION));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
}
