/*
 * Handles the Play Store install-referrer broadcast. It splits the "referrer" extra into
 * &-separated key=value pairs and URL-decodes each pair. It stores utm_source and utm_medium in
 * the private shared preferences named by INSTALL_PREFERENCE. It also passes utm_source to
 * MoboSDK.updateChannel along with the raw referrer. One try block wraps the whole loop, so an
 * exception such as a malformed escape stops processing of the remaining pairs.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.URLDecoder;

import vn.lanbevan.mobo.sdk.MoboSDK;

public class ReferrerReceiver extends BroadcastReceiver {

    public static final String INSTALL_PREFERENCE = "MESDK_InstallPrefrences";
    public static final String utm_source_key     = "utm_source";
    public static final String utm_medium_key     = "utm_medium";
    String url = null;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	// Broadcasts with any other action are ignored.
    	if(intent.getAction().compareTo("com.android.vending.INSTALL_REFERRER") == 0) {
	        Log.d("ReferrerReceiver", "onReceive");
	        String url = null;
	        try {      
	            if (intent.hasExtra("referrer")) {
	                // Save install preferences.
	
	            	url = intent.getStringExtra("referrer");
	                // The referrer provides the keys utm_source and utm_medium.
	                // Split the referrer into key/value pairs and store them.
	                String[] vars = intent.getStringExtra("referrer").split("&");
	                // Loop through the key value pairs.
	                for(String keyValue : vars) {
	                    // For example, "utm_source=google%20play&utm_medium=cpc" yields utm_source
	                    // "google play" and utm_medium "cpc". A pair with no '=' gives one part
	                    // and is skipped. "a=b=c" keeps only "b" as the value.
	                    String[] splits = keyValue.split("=");
	                    if ((splits != null) && (splits.length >= 2)) {
	                        String key = URLDecoder.decode(splits[0], "UTF-8");
	                        String value = URLDecoder.decode(splits[1], "UTF-8");
	                        Log.d("ReferrerReceiver", key+" = "+value);
	
	                        // Each key gets its own synchronous commit. A key repeated in the
	                        // referrer overwrites the earlier value.
	                        if (utm_source_key.equals(key)) context.getSharedPreferences(INSTALL_PREFERENCE,0).edit().putString(utm_source_key, value).commit();
	                        else if (utm_medium_key.equals(key)) context.getSharedPreferences(INSTALL_PREFERENCE,0).edit().putString(utm_medium_key, value).commit();
	                        // Runs once per utm_source pair and passes the whole undecoded
	                        // referrer string as the second argument.
	                        if(utm_source_key.equals(key)) MoboSDK.getInstance().updateChannel(value, url);
	                    }
	                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
    	}
    }
}
