/*
 * GCMBroadcastReceiver asks this method which service to start. Returning the full class name lets
 * it reach GCMIntentService by that name.
 */
package vn.lanbevan.mobo.sdk;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Hands GCM intents to the SDK's GCMIntentService, which lives outside the application package.
 */
public class GCMReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();
	}
}
