/*
 * Stand-in for the GCM client library's registrar (Google Cloud Messaging, shut down in 2019).
 * register() issues a registration id made from the sender ids and the package and hands it
 * to the app as the GCM service would: a REGISTRATION broadcast to the app's own receiver,
 * which starts the app's GCMBaseIntentService. The id is kept for getRegistrationId().
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.text.TextUtils;
import android.util.Base64;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    /** A device always qualifies here: there is no Play store package to look for. */
    public static void checkDevice(Context context) {
    }

    /** Fails as the library does when the app declares no permission for its GCM messages. */
    public static void checkManifest(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.permissions != null) {
                for (PermissionInfo p : info.permissions) {
                    // Any permission name with this ending passes here, where the library wants
                    // the app's own package name before it and also checks the receivers.
                    if (p.name.endsWith(".permission.C2D_MESSAGE")) {
                        return;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // falls through to the failure below
        }
        throw new IllegalStateException("Application does not define permission .permission.C2D_MESSAGE");
    }

    /**
     * A stored id is returned even after the app's version changes; the library then clears it and
     * gives an empty string.
     */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PROPERTY_REG_ID, regId).commit();
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            intent.putExtra(EXTRA_ERROR, "INVALID_SENDER");
        } else {
            String source = TextUtils.join(",", senderIds) + ":" + context.getPackageName();
            intent.putExtra(EXTRA_REGISTRATION_ID, "APA91b" + Base64.encodeToString(source.getBytes(),
                    Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));
        }
        context.sendOrderedBroadcast(intent, null);
    }
}
