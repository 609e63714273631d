package vn.lanbevan.mobo.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import org.cocos2dx.platform.PlatformActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;
import than.chi.mong.vn.game.mobo.FsGame;
import vn.lanbevan.mobo.util.PhoneInformation;

/**
 * Push registration through the GCM stand-in, from the first Lua login (a class of its own: it needs the
 * start-up of a fresh process).
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private interface Condition {
        boolean holds();
    }

    private static void await(Condition condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.holds());
    }

    private Intent gcmService() {
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (GCMIntentService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void loginRegistersForPushAndTheTokenReachesTheDevice() throws Exception {
        StubServer.start();
        Robolectric.buildActivity(FsGame.class).create().start().resume();
        PlatformActivity.sendMsgToJava(PlatformActivity.MSG_LOGIN, 21, "");

        // the GCM stand-in answers the registration through the app's receiver
        await(() -> gcmService() != null);
        Robolectric.buildService(GCMIntentService.class, gcmService()).create().startCommand(0, 1);

        await(() -> GCMRegistrar.getRegistrationId(app).length() > 0
                && GCMRegistrar.getRegistrationId(app).equals(PhoneInformation.getInstance().getDeviceToken()));
    }
}
