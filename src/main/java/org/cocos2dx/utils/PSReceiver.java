/*
 * Receives the alarm broadcasts scheduled by PSLocalNotification and turns their extras into a
 * status-bar notification. onReceive fills an empty ticker or title from appName and passes
 * everything to onNotify. onNotify resolves the icon and activity by name and posts the
 * notification under the broadcast's id, so removeLocalNotification can later cancel it by the
 * same number.
 */
package org.cocos2dx.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class PSReceiver extends BroadcastReceiver {
    private static final String TAG = PSReceiver.class.getSimpleName();

    /**
     * Used as the full action when scheduling and as a required suffix when receiving.
     */
    public static String LOCAL_NOTIFY = ".PS_NOTIFY";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "received: " + intent.getAction());
        // Any action ending in ".PS_NOTIFY" is accepted; all others are ignored after logging.
        if (intent.getAction() != null && intent.getAction().endsWith(LOCAL_NOTIFY)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A missing id falls back to 0.
                int id = bundle.getInt("id", 0);
                String ticker = bundle.getString("ticker");
                String title = bundle.getString("title");
                String text = bundle.getString("text");
                String iconName = bundle.getString("iconName");
                String activityName = bundle.getString("activityName");
                String appName = bundle.getString("appName");
                if (ticker == null || ticker.length() == 0) {
                    ticker = appName;
                }
                if (title == null || title.length() == 0) {
                    title = appName;
                }
                // Only a null text is replaced. An empty text stays empty and does not fall back
                // to appName.
                if (text == null) {
                    text = "";
                }
                PSReceiver.onNotify(context, id, ticker, title, text, iconName, activityName);
            }
        }
    }


    /**
     * Can also be called directly to post a notification immediately.
     */
    public static void onNotify(Context context, int id, String ticker, String title, String text, String iconName, String activityName) {
        if (context == null) {
            return;
        }

        // getIdentifier returns 0 when no drawable has that name, and then nothing is posted.
        int icon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        if (icon == 0) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        try {
            // Class.forName throws when activityName names no class; the catch below logs it and
            // nothing is posted.
            Intent intent = new Intent(context, Class.forName(activityName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 is used for every notification, so all of them share one content
            // PendingIntent that opens the named activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (pendingIntent == null) {
                return;
            }

            // Tapping the notification opens the activity and dismisses the notification; it plays
            // the default sound.
            Notification notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(ticker)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setContentIntent(pendingIntent)
                    .build();
            if (notification != null) {
                notificationManager.notify(id, notification);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "onNotify error!", e);
        }
    }
}
