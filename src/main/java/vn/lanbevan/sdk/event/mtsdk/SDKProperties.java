/*
 * Lazily created singleton that holds a JSON object of session and device values, with one getter
 * for each key constant. setJson must run before any getter. Each getter reads one string and
 * returns an empty string when the key is missing. All getters except the secret key pass the
 * value through Utilities.encodeParam before returning it.
 */
package vn.lanbevan.sdk.event.mtsdk;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.sdk.event.utils.Utilities;

public class SDKProperties {
	public static final String KEY_ACCESS_TOKEN = "access_token";
	public static final String KEY_SECRET = "secret_key";
	public static final String KEY_MOBO_ID = "mobo_id";

	public static final String KEY_APP = "app";
	public static final String KEY_TELCO = "telco";
	public static final String KEY_CHANNEL = "channel";
	public static final String KEY_LANG = "lang";
	public static final String KEY_PLATFORM = "platform";
	public static final String KEY_USER_AGENT = "user_agent";
	public static final String KEY_FACEBOOK_ID = "facebook_id";
	public static final String KEY_DEVICE_ID = "device_id";
	public static final String KEY_IP_USER = "ip_user";
	public static final String KEY_VERSION = "version";
	
	/**
	 * One copy serves every caller of getInstance for as long as the class stays loaded.
	 */
	static SDKProperties sdkProperties;
	
	/**
	 * Null until setJson parses text successfully; a failed parse keeps whatever object was there
	 * before.
	 */
	JSONObject jObj;
	
	private SDKProperties() {
	}
	
	public static SDKProperties getInstance(){
		if (sdkProperties == null) {
			sdkProperties = new SDKProperties();
		}
		return sdkProperties;
	}
	
	/**
	 * Replaces the whole object, so keys from an earlier call that are absent from the new text
	 * are no longer readable.
	 */
	public void setJson(String jsonstring){
		try {
			jObj = new JSONObject(jsonstring);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads access_token and returns it after encodeParam. When getString throws, encodeParam is
	 * skipped, so the result stays the empty default.
	 */
	public String getAccessToken(){
		String result = "";
		try {
			result = jObj.getString(KEY_ACCESS_TOKEN);
			result = Utilities.encodeParam(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Unlike every other getter here, this one returns the stored secret exactly as read, without
	 * encodeParam.
	 */
	public String getSecretKey(){
		String result = "";
		try {
			result = jObj.getString(KEY_SECRET);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same pattern for mobo_id: read, then encode, with an empty string returned on a missing key.
	 */
	public String getMoboID(){
		String result = "";
		try {
			result = jObj.getString(KEY_MOBO_ID);
			result = Utilities.encodeParam(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String getApp(){
		String result = "";
		try {
			result = jObj.getString(KEY_APP);
			result = Utilities.encodeParam(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
		
	/**
	 * telco, channel, lang and platform below all follow the read-then-encode pattern, each keyed
	 * by its constant.
	 */
	public String getTelco(){
		String result = "";
		try {
			result = jObj.getString(KEY_TELCO);
			result = Utilities.encodeParam(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String getChannel(){
		String result = "";
		try {
			result = jObj.getString(KEY_CHANNEL);
			result = Utilities.encodeParam(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String getLang(){
		String result = "";
		try {
			result = jObj.getString(KEY_LANG);
			result = Utilities.encodeParam(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String getPlatform(){
		String result = "";
		try {
			result = jObj.getString(KEY_PLATFORM);
			result = Utilities.encodeParam(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The user agent is read from JSON rather than taken from the device, so it is only as current
	 * as the last setJson call.
	 */
	public String getUserAgent(){
		String result = "";
		try {
			result = jObj.getString(KEY_USER_AGENT);
			result = Utilities.encodeParam(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * An empty string here can mean either a stored empty value or a missing facebook_id key;
	 * callers cannot tell the two apart.
	 */
	public String getFacebookID(){
		String result = "";
		try {
			result = jObj.getString(KEY_FACEBOOK_ID);
			result = Utilities.encodeParam(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * device_id, ip_user and version are encoded the same way; each lookup failure is printed and
	 * then swallowed.
	 */
	public String getDeviceID(){
		String result = "";
		try {
			result = jObj.getString(KEY_DEVICE_ID);
			result = Utilities.encodeParam(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String getIPUser(){
		String result = "";
		try {
			result = jObj.getString(KEY_IP_USER);
			result = Utilities.encodeParam(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The last getter also reads only from jObj, so calling it before setJson reaches a null
	 * object.
	 */
	public String getVersion(){
		String result = "";
		try {
			result = jObj.getString(KEY_VERSION);
			result = Utilities.encodeParam(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
