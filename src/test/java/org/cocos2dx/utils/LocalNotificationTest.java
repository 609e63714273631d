/*
 * Checks the local-notification path under Robolectric. PSLocalNotification schedules alarms in
 * the shadowed AlarmManager. The test fires them by handing each alarm's saved intent to
 * PSReceiver, then reads the posted notification back from the shadowed NotificationManager. Every
 * test starts from a created FsGame, and removal calls must clear both scheduled alarms and posted
 * notifications.
 */
package org.cocos2dx.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import than.chi.mong.vn.game.mobo.FsGame;
import than.chi.mong.vn.game.mobo.R;
import than.chi.mong.vn.game.mobo.SplashActivity;

/** Local notifications as FsGame sets them up: alarm -> PSReceiver -> notification opening SplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private Application app;
    private AlarmManager alarms;
    private NotificationManager notifications;

    /**
     * Only create() runs on FsGame. The alarm and notification services are taken from the same
     * application, and Robolectric shadows them so the tests can inspect them.
     */
    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(FsGame.class).create();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Robolectric records alarms but never fires them. This helper delivers the alarm's saved
     * intent to a new PSReceiver by hand, as the system would.
     */
    private Intent fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        new PSReceiver().onReceive(app, intent);
        return intent;
    }

    @Test
    public void alarmFromNowPostsNotificationThatOpensSplash() {
        long before = System.currentTimeMillis();
        PSLocalNotification.addLocalNotificationFromNow(7, "Boss", "The boss is back", 60);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // Sixty seconds from now means at least 60000 ms after the time read just before
        // scheduling.
        assertTrue(alarm.triggerAtTime >= before + 60000L);
        fire(alarm);

        Notification n = shadowOf(notifications).getNotification(7);
        assertNotNull(n);
        assertEquals("Boss", shadowOf(n).getContentTitle().toString());
        // The small icon must resolve to R.drawable.icon.
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        // Tapping the notification must start SplashActivity, as read from the content
        // PendingIntent's saved intent.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());

        // Removing id 7 must cancel both the pending alarm and the notification already posted.
        PSLocalNotification.removeLocalNotification(7);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertNull(shadowOf(notifications).getNotification(7));
    }

    @Test
    public void dailyAlarmAlreadyPassedTodayStartsTomorrowAndRemoveAllCancelsEveryId() {
        // Five minutes ago has already passed today, so the daily alarm must move to tomorrow.
        // Even at 00:02 the time read is 23:57, which still lies about 23h55m ahead.
        java.util.Calendar now = java.util.Calendar.getInstance();
        now.add(java.util.Calendar.MINUTE, -5);
        PSLocalNotification.addLocalNotificationDaily(1, "Daily", "gift", now.get(java.util.Calendar.HOUR_OF_DAY),
                now.get(java.util.Calendar.MINUTE));
        PSLocalNotification.addLocalNotificationFromNow(2, "Later", "x", 10);

        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            // Only the daily alarm repeats. The one-off alarm for id 2 has interval 0 and is
            // skipped.
            if (a.interval > 0) {
                // A 24-hour repeat is 86,400,000 ms.
                assertEquals(24 * 3600 * 1000L, a.interval);
                assertTrue(a.triggerAtTime > System.currentTimeMillis() + 23 * 3600 * 1000L);
            }
        }

        // Both ids must be cancelled without the test naming either of them.
        PSLocalNotification.removeAllLocalNotifications();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void unknownIconPostsNothing() {
        // An icon name that matches no drawable must post nothing for id 3.
        PSReceiver.onNotify(app, 3, "t", "t", "x", "no_such_icon", SplashActivity.class.getName());
        assertNull(shadowOf(notifications).getNotification(3));
    }
}
