/*
 * Lazily created singleton that wraps the SharedPreferences of the activity MoboSDK holds when
 * getInstance is first called. It offers int and string reads with fixed fallbacks, and writes
 * that commit synchronously. Every accessor catches any exception, logs it through MoboLogger and
 * returns a fixed value, so callers never see an error. Because instance is never reset, the store
 * stays bound to that first activity's preferences.
 */
package vn.lanbevan.mobo.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.sdk.MoboSDK;

public class PreferenceStore {
	
	private static PreferenceStore instance = null;
	SharedPreferences sharedPref = null;
	
	private PreferenceStore(){
		Activity activity = MoboSDK.getInstance().getActivity();
		MoboSDK.getInstance().getActivity();
		// getPreferences returns a file private to this activity class, so another activity
		// reading through its own getPreferences will not see these values.
		sharedPref = activity.getPreferences(Context.MODE_APPEND);
	}
	
	public static PreferenceStore getInstance() {
		if (instance == null) {
			instance = new PreferenceStore();
		}
		return instance;
	}
	
	/**
	 * A missing key yields -1, while a read that throws (for example, a key stored as a string)
	 * yields 1.
	 */
	public Integer getIntPreference(String key) {
		try {
			int rs = sharedPref.getInt(key, -1);
			return rs;
		}catch(Exception e) {
			MoboLogger.getInstance().error("PreferenceManager",
					"getIntegerPreference Error: " + e.getMessage());
		}
		return 1;
	}
	
	/**
	 * Both a missing key and a stored -1 come back as 0, so callers cannot tell the two cases
	 * apart.
	 */
	public Integer getIntPreferenceOrZero(String key) {
		try {
			int rs = sharedPref.getInt(key, 0);
			if (rs == -1) {
				return 0;
			}else {
				return rs;
			}
		}catch(Exception e) {
			MoboLogger.getInstance().error("PreferenceManager",
					"getIntegerPreference Error: " + e.getMessage());
		}
		return 0;
	}
	
	public String getStringPreference(String key) {
		try {
			// A missing key yields the string "0", and a failed read yields null.
			String rs = sharedPref.getString(key, "0");
			return rs;
		}catch(Exception e) {
			MoboLogger.getInstance().error("PreferenceManager",
					"getStringPreference Error: " + e.getMessage());
		}
		return null;
	}
	
	public void updateStringPreference(String key, String value) {
		try {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(key, value);
			// commit writes to disk before returning, so a later read sees the new value.
			editor.commit();
		}catch(Exception e) {
			MoboLogger.getInstance().error("PreferenceManager",
					"updateStringPreference Error: " + e.getMessage());
		}
	}
	public void updateIntPreference(String key, int value) {
		try {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt(key, value);
			editor.commit();
		}catch(Exception e) {
			MoboLogger.getInstance().error("PreferenceManager",
					"updateIntegerPreference Error: " + e.getMessage());
		}
	}

}
