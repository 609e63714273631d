/*
 * Schedules and cancels local notifications with AlarmManager. Each alarm fires a broadcast to
 * PSReceiver whose extras carry the title, text, icon name, launch activity name and app name.
 * Every public method returns without effect until init has stored a context. Scheduled ids are
 * kept as a comma-separated list in Cocos2dxHelper's key-value store, so
 * removeAllLocalNotifications can cancel alarms set in an earlier process. Alarms are matched by
 * request code (the id) together with the same component and action, because extras play no part
 * in PendingIntent matching.
 */
package org.cocos2dx.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Static state shared by all calls; init fills it and the scheduling methods copy it into each
 * alarm's extras.
 */
public class PSLocalNotification {
    private static final String TAG = PSLocalNotification.class.getSimpleName();
    private static Context mContext;
    private static String mStartActivityName;
    private static String mAppName;
    private static String mNotifyIcon;
    /**
     * Storage key for the comma-separated list of scheduled ids.
     */
    private static final String CONFIG_NOTIFY_KEY = "__ps-notify-key__";

    public static void init(Context context, String startActivityName, String appName, String notifyIcon) {
        mContext = context;
        mStartActivityName = startActivityName;
        mAppName = appName;
        mNotifyIcon = notifyIcon;
    }

    /**
     * Reads the stored list, adds or removes one id and writes the list back. The LinkedHashSet
     * keeps insertion order and drops duplicates. For example, stored "3,5" plus id 7 gives
     * "3,5,7", adding 5 again changes nothing, and removing 5 then gives "3,7".
     */
    private static void recordNotify(int id, boolean addOrRemove) {
        String[] oldIds = TextUtils.split(Cocos2dxHelper.getStringForKey(CONFIG_NOTIFY_KEY, ""), ",");
        LinkedHashSet<String> set = new LinkedHashSet<String>(oldIds.length + 1);
        for (String oldId : oldIds) {
            // Skips empty pieces, such as those between doubled commas.
            if (oldId.length() > 0) {
                set.add(oldId);
            }
        }

        if (addOrRemove) {
            set.add(String.valueOf(id));
        }
        else {
            set.remove(String.valueOf(id));
        }

        String content = TextUtils.join(",", set);
        Cocos2dxHelper.setStringForKey(CONFIG_NOTIFY_KEY, content);
    }


    /**
     * Returns null when no list is stored; otherwise returns the parsed ids and erases the stored
     * list. Entries that do not parse as integers are silently dropped.
     */
    private static List<Integer> clearAllNotify() {
        List<Integer> ids = null;
        String content = Cocos2dxHelper.getStringForKey(CONFIG_NOTIFY_KEY, null);
        if (content != null) {
            String[] strs = TextUtils.split(content, ",");
            ids = new ArrayList<Integer>(strs.length);
            for (String s : strs) {
                try {
                    if (s.length() > 0) {
                        ids.add(Integer.parseInt(s));
                    }
                }
                catch (Exception e) {
                }
            }
            Cocos2dxHelper.setStringForKey(CONFIG_NOTIFY_KEY, null);
        }
        return ids;
    }

    /**
     * Sets a one-shot alarm that fires delaySeconds after now.
     */
    public static void addLocalNotificationFromNow(int id, String title, String text, int delaySeconds) {
        if (mContext == null) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        try {
            Intent intent = new Intent(mContext, PSReceiver.class);
            intent.setAction(PSReceiver.LOCAL_NOTIFY);

            Bundle bundle = new Bundle();
            bundle.putInt("id", id);
            bundle.putString("ticker", mAppName);
            bundle.putString("title", title);
            bundle.putString("text", text);
            bundle.putString("iconName", mNotifyIcon);
            bundle.putString("activityName", mStartActivityName);
            bundle.putString("appName", mAppName);
            intent.putExtras(bundle);

            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // id. Setting an alarm with it replaces that id's earlier alarm rather than adding a
            // second one.
            PendingIntent pi = PendingIntent.getBroadcast(mContext, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            if (pi != null) {
                // The id is recorded before the alarm is set, so an exception thrown by set still
                // leaves it in the list.
                recordNotify(id, true);
                // Multiplying by 1000L works in long arithmetic, so large delays do not overflow
                // int. For example, 90 seconds becomes 90000 ms.
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000L,
                        pi);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "addLocalNotificationFromNow error!", e);
        }
    }

    /**
     * Sets an alarm that repeats every 24 hours at hour:minute local time.
     */
    public static void addLocalNotificationDaily(int id, String title, String text, int hour, int minute) {
        if (mContext == null) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        try {
            Intent intent = new Intent(mContext, PSReceiver.class);
            intent.setAction(PSReceiver.LOCAL_NOTIFY);

            Bundle bundle = new Bundle();
            bundle.putInt("id", id);
            bundle.putString("ticker", mAppName);
            bundle.putString("title", title);
            bundle.putString("text", text);
            bundle.putString("iconName", mNotifyIcon);
            bundle.putString("activityName", mStartActivityName);
            bundle.putString("appName", mAppName);
            intent.putExtras(bundle);

            PendingIntent pi = PendingIntent.getBroadcast(mContext, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            if (pi != null) {
                recordNotify(id, true);

                // Builds today's hour:minute:00.000 in the default time zone. If that moment has
                // already passed, it moves to tomorrow. For example, at 20:15 with hour 9 and
                // minute 30, today's 09:30 is past, so the first alarm is tomorrow at 09:30.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.setTimeZone(TimeZone.getDefault());
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long selectTime = calendar.getTimeInMillis();
                long dayMillSec = 1000 * 60 * 60 * 24L;
                if (System.currentTimeMillis() > selectTime) {
                    selectTime += dayMillSec;
                }
                // The interval is a fixed 86,400,000 ms after the first trigger.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, selectTime, dayMillSec, pi);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "addLocalNotificationDaily error!", e);
        }
    }

    /**
     * Cancels one id's alarm and any notification already posted under that id.
     */
    public static void removeLocalNotification(int id) {
        if (mContext == null) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        Intent intent = new Intent(mContext, PSReceiver.class);
        intent.setAction(PSReceiver.LOCAL_NOTIFY);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
        // just to be cancelled. The id is then left in the stored list.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, id, intent,
                PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            alarmManager.cancel(pi);
            recordNotify(id, false);
        }

        // The shown notification is cancelled even when no alarm was found.
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }

    /**
     * Cancels the alarm of every recorded id, then clears all posted notifications. Alarms whose
     * ids were never recorded stay scheduled.
     */
    public static void removeAllLocalNotifications() {
        if (mContext == null) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        // The stored list is erased here, before the alarms below are cancelled.
        List<Integer> ids = clearAllNotify();
        if (ids != null) {
            for (int id : ids) {
                Intent intent = new Intent(mContext, PSReceiver.class);
                intent.setAction(PSReceiver.LOCAL_NOTIFY);
                PendingIntent pi = PendingIntent.getBroadcast(mContext, id, intent,
                        PendingIntent.FLAG_NO_CREATE);
                if (pi != null) {
                    alarmManager.cancel(pi);
                }
            }
        }

        cancelAllNotify();
    }

    /**
     * Removes every notification this app currently shows. Scheduled alarms are left in place.
     */
    public static void cancelAllNotify() {
        if (mContext == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

}
