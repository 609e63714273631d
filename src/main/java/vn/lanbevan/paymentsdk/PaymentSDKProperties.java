/*
 * Holds one shared instance that parses a JSON configuration string and hands out its fields, most
 * of them URL-encoded through Utilities.encodeParam, plus a stack of recall entries (a URL and a
 * token) kept in SharedPreferences. setJson must run before any getter: the getters catch only
 * JSONException, so with jObj still null the call throws NullPointerException. pushRecall adds an
 * entry on top of the stack, loadRecall reads the top entry into recallURL and recallParamToken,
 * and delRecall removes it, so entries come back last-in, first-out.
 */
package vn.lanbevan.paymentsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.me.utils.Log;
import vn.lanbevan.sdk.event.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSDKProperties
{
    /**
     * Parsed configuration; stays null until a setJson call parses successfully.
     */
    JSONObject jObj = null;
    /**
     * Filled by loadRecall from the top stack slot; they keep their previous values when the stack
     * is empty.
     */
    String recallURL, recallParamToken;
	
	private static final String PREFS_NAME = "ppanillacerotua150205";
    static final String KEY_CHANNEL = "channel";
    static final String KEY_VERSION = "version";
    static final String KEY_LANG = "lang";
    static final String KEY_LANGUAGE = "language";
    static final String KEY_APP = "app";
    
    static final String KEY_TELCO = "telco";
    static final String KEY_USER_AGENT = "user_agent";
    static final String KEY_IP_USER = "ip_user";
    static final String KEY_IP = "ip";
    static final String KEY_PLATFORM = "platform";
    static final String KEY_ACCESS_TOKEN = "access_token";
    static final String KEY_MOBO_ID = "mobo_id";
    static final String KEY_DEVICE_ID = "device_id";
    
    static final String KEY_SECRET = "secret_key";
    static final String KEY_DTIME = "dtime";
    static final String KEY_PACKAGENAME = "package_name";
    static final String KEY_LOCATION = "location";
    static final String KEY_SDKVERSION = "sdk_version";
   
    
 	static PaymentSDKProperties payProperties = null;
 	
 	/**
 	 * Lazily creates the shared instance on the first call and returns that same object
 	 * afterwards.
 	 */
 	public static PaymentSDKProperties getInstance()
 	{
 		if (payProperties == null)
 		{
 			payProperties = new PaymentSDKProperties();
 		}
 		return payProperties;
 	}
 	
	private PaymentSDKProperties() {
	}

	
	public void setJson(String info){
		// the JSON carries the secret key and access token, so its content is not logged
		Log.debug("setJson");
		 try {
			
		    // If parsing throws, this assignment is skipped, so jObj keeps whatever an earlier
		    // call stored, or null.
		    jObj = new JSONObject(info);
		 } catch (JSONException e) {
		     e.printStackTrace();
		 }
	}
	
	public String getChannel(){
		// A missing key makes getString throw, and the catch leaves this empty string as the
		// result; every getter below follows this pattern.
		String result = "";
		try {
			
			result = Utilities.encodeParam(jObj.getString(KEY_CHANNEL));
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public String getVersion(){
		String result = "";
		try {
			
			result = Utilities.encodeParam(jObj.getString(KEY_VERSION));
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public String getLang(){
		String result = "";
		try {
			
			result = Utilities.encodeParam(jObj.getString(KEY_LANG));
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public String getLanguage(){
		String result = "";
		try {
			
			// Reads the "lang" key, the same one getLang reads, so both methods return the same
			// value; KEY_LANGUAGE is not read anywhere here.
			result = Utilities.encodeParam(jObj.getString(KEY_LANG));
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public String getApp(){
		String result = "";
		try {
			
			result = Utilities.encodeParam(jObj.getString(KEY_APP));
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public String getTelco(){
		String result = "";
		try {
			
			result = Utilities.encodeParam(jObj.getString(KEY_TELCO));
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public String getUserAgent(){
		String result = "";
		try {
			
			result = Utilities.encodeParam(jObj.getString(KEY_USER_AGENT));
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public String getIPUser(){
		String result = "";
		try {
			
			result = Utilities.encodeParam(jObj.getString(KEY_IP_USER));
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public String getIP(){
		String result = "";
		try {
			
			// Reads "ip_user", the same key as getIPUser.
			result = Utilities.encodeParam(jObj.getString(KEY_IP_USER));
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public String getPlatform(){
		String result = "";
		try {
			result = Utilities.encodeParam(jObj.getString(KEY_PLATFORM));
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public String getAccessToken(){
		String result = "";
		try {
			
			result = Utilities.encodeParam(jObj.getString(KEY_ACCESS_TOKEN));
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public String getMoboID(){
		String result = "";
		try {
			
			result = Utilities.encodeParam(jObj.getString(KEY_MOBO_ID));
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public String getDeviceID(){
		String result = "";
		try {
			
			result = Utilities.encodeParam(jObj.getString(KEY_DEVICE_ID));
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	
	public String getSecretKey(){
		String result = "";
		try {
			
			// From here on, the string getters return the raw value without encodeParam.
			result = jObj.getString(KEY_SECRET);
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public long getDTime(){
		// Stays 0 when "dtime" is missing or is not a number.
		long result = 0;
		try {
			
			result = jObj.getLong(KEY_DTIME);
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public String getPackageName(){
		String result = "";
		try {
			
			result = jObj.getString(KEY_PACKAGENAME);
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public String getLocation(){
		String result = "";
		try {
			result = jObj.getString(KEY_LOCATION);
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public String getSDKVersion(){
		String result = "";
		try {
			
			result = jObj.getString(KEY_SDKVERSION);
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	static final String KEY_EXIST = "recallExist";
	static final String KEY_URL = "recallurl";
	static final String KEY_PARAM = "recallparam";
 	public void pushRecall(Context context, String url, String p_token) {
		// Mode 0 is Context.MODE_PRIVATE; the same preference file holds the counter and every
		// slot.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// The counter is the number of stored entries and also the index of the top slot. Slots
		// are numbered from 1, so a counter of 0 means the stack is empty.
		int nExist = settings.getInt(KEY_EXIST, 0);
		nExist++; // push at the next slot
		Log.debug( "PaymentSDK",nExist +"pushRecall: " + url);
		SharedPreferences.Editor editor = settings.edit();
		// push recall operation
		editor.putInt(KEY_EXIST, nExist);
		// Slot keys are the prefix plus the index. For example, with a counter of 2 the new entry
		// goes under "recallurl3" and "recallparam3", and the counter becomes 3.
		editor.putString(KEY_URL + nExist, url);
		editor.putString(KEY_PARAM + nExist, p_token);
		editor.commit();
	}
 	
 	
 	public boolean loadRecall(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// Only the top slot is read, and nothing is removed; a later call returns the same entry
		// until delRecall pops it.
		int nExist = settings.getInt(KEY_EXIST, 0);
		if (nExist > 0) {
			recallURL = settings.getString(KEY_URL + nExist, null);
			recallParamToken = settings.getString(KEY_PARAM + nExist, null);
			// Returns true only when both the URL and the token are present in the top slot. The
			// fields are still overwritten, possibly with null, when this check fails.
			if (recallURL != null && recallParamToken != null) {
				Log.debug( "PaymentSDK", nExist + "loadRecall: " + recallURL);
				return true;
			}
		}
		
		Log.debug("PaymentSDK", "loadRecall empty");
		return false;
	}
 	
 	public void delRecall(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		int nExist = settings.getInt(KEY_EXIST, 0);

		// With an empty stack nothing is written, so the counter never goes below 0.
		if (nExist == 0) {
			Log.debug("delRecall empty");
		} else {
			Log.debug( "PaymentSDK", "delRecall at " + nExist);
			SharedPreferences.Editor editor = settings.edit();
			// Pops the top slot. For example, with a counter of 3 it removes "recallurl3" and
			// "recallparam3" and stores 2, so the next loadRecall reads slot 2.
			editor.remove(KEY_URL + nExist);
			editor.remove(KEY_PARAM + nExist);
			nExist--;
			editor.putInt(KEY_EXIST, nExist);
			editor.commit();
		}
	}
}
