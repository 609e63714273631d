package stub.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.platform.PlatformActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import than.chi.mong.vn.game.mobo.SplashActivity;
import vn.lanbevan.mobo.util.DialogManager;

/**
 * The program's run for `bash stubs/start` (not a test: surefire runs it only when asked by name).
 * Robolectric hosts the app in place of a device and this class plays the engine's part: it starts the
 * stand-in back end, opens the launcher, sends the Lua login message as the game's Lua code does, and
 * prints each screen that opens and each call that reaches Lua until the screens settle.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    private static final long RUN_MILLIS = 15000;

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        StubServer server = StubServer.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("[run] launcher opens " + next.getComponent().getClassName());
        ActivityController<Activity> game = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(next.getComponent().getClassName()), next)
                .create().start().resume().visible();

        System.out.println("[run] Lua -> Java: message " + PlatformActivity.MSG_LOGIN + " (login), callback 1");
        PlatformActivity.sendMsgToJava(PlatformActivity.MSG_LOGIN, 1, "");

        Object screen = null;
        Dialog dialog = null;
        int luaCalls = 0;
        for (long end = System.currentTimeMillis() + RUN_MILLIS; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            Object layer = DialogManager.getInstance().getCurrentLayer();
            if (layer != null && layer != screen) {
                screen = layer;
                System.out.println("[run] screen: " + layer.getClass().getSimpleName());
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != dialog && latest.isShowing()) {
                dialog = latest;
                System.out.println("[run] dialog: " + latest.getClass().getSimpleName());
            }
            while (luaCalls < Cocos2dxLuaJavaBridge.calls.size()) {
                System.out.println("[run] Java -> Lua: " + Cocos2dxLuaJavaBridge.calls.get(luaCalls++));
            }
        }
        game.pause().stop().destroy();
        server.stop();
        System.out.println("[run] done");
    }
}
