/*
 * Checks how the SDK handles push messages and the install referrer under Robolectric. Each test
 * starts the FsGame activity first. It then either feeds GCM RECEIVE intents into GCMIntentService
 * and inspects the resulting notification and its target intent, or hands one INSTALL_REFERRER
 * intent to two receivers and reads back the stored medium, channel and partner code. The service
 * posts its notification asynchronously, so await turns the main looper while polling. endGame
 * runs after every test and uses the game field, so every test must call startGame before anything
 * else.
 */
package vn.lanbevan.mobo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.ReferrerReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import asia.mobibaba.sdk.receiver.AnalyticsReceiver;
import asia.mobibaba.sdk.receiver.StringHelper;
import than.chi.mong.vn.game.mobo.FsGame;
import vn.lanbevan.mobo.model.ChannelInfo;

/** Pushed messages through the GCM stand-in, and the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageAndReferrerTest {
    /**
     * Robolectric's application context; the notification manager, shared preferences and both
     * receivers all work through this one context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<FsGame> game;

    private void startGame() {
        game = Robolectric.buildActivity(FsGame.class).create().start().resume();
    }

    /** Ends the game as the system does, so the SDK's singletons hold no screen into the next test. */
    @After
    public void endGame() {
        game.pause().stop().destroy();
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Polls at most 500 times, draining the main looper and sleeping 20 ms each round, which gives
     * a condition roughly 10 s; the final assert fails the test if it still does not hold.
     */
    private static void await(Condition condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.holds());
    }

    private void runService(Intent intent) {
        // Each call builds and starts a fresh service instance for the one intent, with no start
        // flags and start id 1.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pushedMessagesOpenTheirTarget() throws Exception {
        startGame();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Type "3" with a data array whose second element is a URL is expected to yield a
        // notification that opens that URL through ACTION_VIEW.
        Intent web = new Intent("com.google.android.c2dm.intent.RECEIVE");
        web.putExtra("message", "Gift code inside");
        web.putExtra("type", "3");
        web.putExtra("data", "[\"x\",\"http://127.0.0.1:18080/media/event.html\"]");
        runService(web);
        await(() -> shadowOf(nm).getNotification(0) != null);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Gift code inside", shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://127.0.0.1:18080/media/event.html", open.getDataString());

        // Cleared so that notification id 0, checked next, can only come from the second push.
        nm.cancelAll();
        // Type "1" with a one-element data array is expected to launch the game's SplashActivity
        // instead of a URL.
        Intent own = new Intent("com.google.android.c2dm.intent.RECEIVE");
        own.putExtra("message", "Come back");
        own.putExtra("type", "1");
        own.putExtra("data", "[\"x\"]");
        runService(own);
        await(() -> shadowOf(nm).getNotification(0) != null);
        Intent launch = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        assertEquals("than.chi.mong.vn.game.mobo.SplashActivity", launch.getComponent().getClassName());

        // a push without data shows nothing
        nm.cancelAll();
        Intent bare = new Intent("com.google.android.c2dm.intent.RECEIVE");
        bare.putExtra("message", "No data");
        bare.putExtra("type", "1");
        runService(bare);
        // There is nothing to await when the expected result is absence, so the test gives the
        // service a fixed 300 ms and then drains the main looper before checking.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void installReferrerSetsTheChannelAndThePartnerCode() {
        startGame();
        // The same intent goes to both receivers, and each writes its own part of what is asserted
        // below.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
        referrer.putExtra("referrer", "utm_source=facebook&utm_medium=cpc");
        new ReferrerReceiver().onReceive(app, referrer);
        new AnalyticsReceiver().onReceive(app, referrer);
        // Runs any work the receivers posted, so their writes are visible before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        // utm_medium lands in the install preference, utm_source becomes the channel, and the
        // whole raw referrer string is kept as the partner code.
        assertEquals("cpc", app.getSharedPreferences(ReferrerReceiver.INSTALL_PREFERENCE, 0)
                .getString(ReferrerReceiver.utm_medium_key, null));
        assertEquals("facebook", ChannelInfo.getInstance().getChannel());
        assertEquals("utm_source=facebook&utm_medium=cpc", StringHelper.readPartnerCode(app));
    }
}
