/*
 * Stand-in for com.facebook.AppEventsLogger of the Facebook Android SDK 3.x (app-install
 * analytics): activateApp only logs the call; nothing is sent.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

	private static final String TAG = "AppEventsLogger";

	public static void activateApp(Context context, String applicationId) {
		Log.i(TAG, "activateApp " + applicationId + " (" + context.getPackageName() + ")");
	}
}
