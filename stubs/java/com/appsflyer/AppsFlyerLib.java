/*
 * Stand-in for the AppsFlyer attribution library (its old static API): logs the calls,
 * sends nothing.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
    private static String sKey;

    public static void setAppsFlyerKey(String key) {
        sKey = key;
    }

    public static void sendTracking(Context context) {
        Log.i("AppsFlyerLib", "sendTracking " + context.getPackageName() + " key set: " + (sKey != null));
    }
}
