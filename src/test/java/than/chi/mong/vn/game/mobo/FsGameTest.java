/*
 * Drives the real activities under Robolectric and watches what reaches Lua through
 * Cocos2dxLuaJavaBridge.calls. That static record shows a call as "<callback> <argument>" and a
 * release as "release <callback>". Messages from Lua enter through PlatformActivity.sendMsgToJava
 * and are handled on the main thread, so each test drains the main looper before checking.
 * Destroying the activity must release every callback it still holds.
 */
package than.chi.mong.vn.game.mobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.platform.PlatformActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;
import vn.lanbevan.sdk.event.uis.GuiManager;

/** The program's start, the Lua message bus and the back key. */
@RunWith(RobolectricTestRunner.class)
public class FsGameTest {
    private ActivityController<FsGame> controller;
    private FsGame game;

    @Before
    public void setUp() {
        // The record is static and outlives each test, so it is emptied first.
        Cocos2dxLuaJavaBridge.calls.clear();
    }

    /**
     * create() alone is enough for these tests. Draining the looper runs the work the game posts
     * during start-up.
     */
    private void startGame() {
        controller = Robolectric.buildActivity(FsGame.class).create();
        game = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensTheGameOnceAndFinishes() {
        // The launcher must forward to FsGame with CLEAR_TOP and SINGLE_TOP, so a running game is
        // reused, and then finish itself.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FsGame.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertTrue(splash.isFinishing());

        startGame();
        // Once created, the game is the activity PlatformActivity hands out. The first child of
        // its content view is the shared GL surface view.
        assertSame(game, PlatformActivity.getPlatformActivity());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        assertSame(Cocos2dxGLSurfaceView.getInstance(),
                ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void luaCallbacksAreReplacedReleasedAndAnswered() {
        startGame();
        PlatformActivity.sendMsgToJava(PlatformActivity.MSG_SET_LOGOUT_CALLBACK, 11, null);
        // Setting the logout callback again must release the one it replaces, 11.
        PlatformActivity.sendMsgToJava(PlatformActivity.MSG_SET_LOGOUT_CALLBACK, 12, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Cocos2dxLuaJavaBridge.calls.contains("release 11"));

        game.onLogoutListener();
        game.onLoginListener("tok-1");
        shadowOf(Looper.getMainLooper()).idle();
        // the logout callback gets "", the login callback is not registered yet and gets nothing
        assertTrue(Cocos2dxLuaJavaBridge.calls.contains("12 "));
        assertFalse(Cocos2dxLuaJavaBridge.calls.toString().contains("tok-1"));

        // Destroying the activity must release the callback it still holds.
        controller.pause().stop().destroy();
        assertTrue(Cocos2dxLuaJavaBridge.calls.contains("release 12"));
    }

    @Test
    public void unhookedIdsFloatIdsAndZeroCallbacksFollowTheBusRules() {
        startGame();
        // an id with no hook: logged, its callback kept (and released at the end), nothing reaches Lua
        PlatformActivity.sendMsgToJava(99, 31, "x");
        // a float id is truncated: 6.9 is the logout-callback message
        PlatformActivity.sendMsgToJava(6.9f, 41, null);
        // Neither message has been answered yet and nothing was replaced, so the record is still
        // empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Cocos2dxLuaJavaBridge.calls.isEmpty());
        game.onLogoutListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Cocos2dxLuaJavaBridge.calls.contains("41 "));

        // a callback of 0 releases the earlier one and leaves none
        Cocos2dxLuaJavaBridge.calls.clear();
        PlatformActivity.sendMsgToJava(PlatformActivity.MSG_SET_LOGOUT_CALLBACK, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        game.onLogoutListener();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the release of 41 is recorded. After a callback of 0, the logout event calls
        // nothing.
        assertEquals("[release 41]", Cocos2dxLuaJavaBridge.calls.toString());

        controller.pause().stop().destroy();
        // The unhooked message's callback 31 is released only when the game is destroyed.
        assertTrue(Cocos2dxLuaJavaBridge.calls.contains("release 31"));
    }

    @Test
    public void theEventPageEndsWithTheGame() throws Exception {
        // a fresh process: no event dialog built yet
        Field built = GuiManager.class.getDeclaredField("mManager");
        // Both static fields are cleared so that this test does not depend on dialogs left by
        // earlier tests in the same process.
        built.setAccessible(true);
        built.set(null, null);
        MTSDK.guimanager = null;
        // a game that never opened the event page builds no event dialog when it ends
        startGame();
        // init takes a JSON string with an access token, a secret key and dtime 0.
        MTSDK.getInstance().init(game, "{\"access_token\":\"tok-end\",\"secret_key\":\"k\",\"dtime\":0}");
        controller.pause().stop().destroy();
        // Destroying a game must not build the dialog just to close it.
        assertNull(built.get(null));

        // the next game's event page opens in that game and ends with it
        startGame();
        MTSDK.getInstance().init(game, "{\"access_token\":\"tok-end\",\"secret_key\":\"k\",\"dtime\":0}");
        MTSDK.getInstance().show(game, MTSDK.gameData, MoboSDK.getInstance());
        Dialog page = GuiManager.getInstance().getMedialog();
        assertTrue(page.isShowing());
        // The dialog's context wraps the activity that showed it, so its base context identifies
        // the owner.
        assertSame(game, ((ContextWrapper) page.getContext()).getBaseContext());

        controller.pause().stop().destroy();
        // Ending that game must dismiss its page.
        assertFalse(page.isShowing());

        // a later game's page opens in that game, not in the one that showed it before
        startGame();
        MTSDK.getInstance().init(game, "{\"access_token\":\"tok-end\",\"secret_key\":\"k\",\"dtime\":0}");
        MTSDK.getInstance().show(game, MTSDK.gameData, MoboSDK.getInstance());
        // The third game's page must be bound to the third game, not to the destroyed one.
        assertSame(game, ((ContextWrapper) GuiManager.getInstance().getMedialog().getContext()).getBaseContext());
        controller.pause().stop().destroy();
    }

    @Test
    public void firstBackWarnsWithTheGamesMessage() {
        startGame();
        Cocos2dxGLSurfaceView view = Cocos2dxGLSurfaceView.getInstance();
        // The GL view consumes the first back press (returns true), shows the game's toast and
        // keeps the activity running.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Nhấn lần nữa để thoát trò chơi", ShadowToast.getTextOfLatestToast());
        assertFalse(game.isFinishing());
    }
}
