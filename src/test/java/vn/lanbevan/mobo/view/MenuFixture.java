package vn.lanbevan.mobo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stub.server.Accounts;
import stub.server.StubServer;
import than.chi.mong.vn.game.mobo.FsGame;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.ModelNotificationSettings;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

/** The menu tests' common start: a running game, the stand-in server and a signed-in user. */
final class MenuFixture {
    private MenuFixture() {
    }

    static FsGame startGame() throws ReflectiveOperationException {
        StubServer.start();
        // setup() takes the activity through create, start and resume.
        FsGame game = Robolectric.buildActivity(FsGame.class).setup().get();
        // the SDK's start-up (MoboSDK.initMoboSDK) binds its store to the app before anything reads it
        ModelMoboUserInfo.getInstance().moveFromDBToModelMoboUserInfo();
        // each test starts its own clock, so the click guard's static time must start again too
        Field last = SdkUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
        MoboAPI.setUrl(game.getString(R.string.url_graph_mobo));
        MoboAPI.setPrefix("(+84)");
        Bundle params = new Bundle();
        // nanoTime makes the device id differ for every game started.
        params.putString("device_id", "menu-device-" + System.nanoTime());
        params.putString("lang", "en");
        MoboAPI.getInstance().setParams(params);
        // Runs what the activity and these settings posted to the main looper, so each test starts
        // from a settled state.
        ShadowLooper.idleMainLooper();
        return game;
    }

    /** The menu's start: a signed-in user, the Me button and the game and chat tabs on, no menu open yet. */
    static FsGame startSignedIn() throws Exception {
        FsGame game = startGame();
        signIn("secret1");
        ModelNotificationSettings.getInstance().setMeButton(true);
        ModelNotificationSettings.getInstance().setGame(true);
        ModelMoboChat.getInstance().setIsGameMaintain(false);
        ModelMoboChat.getInstance().setIsChatMaintain(false);
        // Clears the static game list layer and flag that an earlier test may have left set.
        DialogManager.gameListLayer = null;
        BaseLayer.showLayerFlag = false;
        return game;
    }

    /** What the activity's onDestroy does: the next test's game finds no dialog left shown. */
    static void finishGame() {
        DialogManager.getInstance().destroyDialog();
    }

    /** Turns the main looper until the condition holds (replies arrive on other threads). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The ten-second limit is wall time, since the replies come from real threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs only tasks already due, without moving the looper's clock, so delayed posts
            // stay pending; until covers those.
            ShadowLooper.idleMainLooper();
            // Gives the reply threads time to post before the next check.
            Thread.sleep(5);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Like waitFor, but the game's clock runs too (delayed posts, the start-up's and the welcome's steps). */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each turn moves the clock 50 ms. For example, a post delayed one second needs twenty
            // turns.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    static Message call(Consumer<ResultListener<String>> request) throws InterruptedException {
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals.
        final String[] reply = new String[1];
        request.accept(new ResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                reply[0] = result;
            }

            @Override
            public void onFail(String error) {
                // A failure is wrapped as JSON with code "fail", so Message.fromJson parses both
                // outcomes and a caller's code assertion fails showing the error.
                reply[0] = "{\"code\":\"fail\",\"message\":\"" + error + "\"}";
            }
        });
        waitFor("no reply", () -> reply[0] != null);
        return Message.fromJson(reply[0], Message.class);
    }

    /** Registers a new phone, activates it with a password and signs the SDK in as that user. */
    static String signIn(String password) throws InterruptedException {
        // Same ten-digit form as LoginScreensTest.newPhone, with eight digits from nanoTime after
        // "09".
        final String phone = "09" + (10000000 + System.nanoTime() % 89999999);
        Message reg = call(l -> MoboAPI.getInstance().registerQuickly(phone, l));
        // Registration must answer with this code. Its data object carries access_token and
        // mobo_id, which the later calls need.
        assertEquals("500020", reg.getCode());
        JsonObject user = reg.getDataObject(JsonObject.class);
        final String token = user.get("access_token").getAsString();
        final String id = user.get("mobo_id").getAsString();
        // The reply isn't checked; the PIN is read from Accounts instead of an SMS.
        call(l -> MoboAPI.getInstance().sendActiveCode(phone, token, l));
        final String pin = Accounts.activationPin(phone, "(+84)");
        assertNotNull(pin);
        assertEquals("500070", call(l -> MoboAPI.getInstance().activateAccount(id, pin, password, token, l)).getCode());
        // Fills the model directly, so the SDK acts as signed in without any login screen.
        ModelMoboUserInfo.getInstance().setUserId(id);
        ModelMoboUserInfo.getInstance().setUserAccessToken(token);
        ModelMoboUserInfo.getInstance().setUserPhoneNo(phone);
        ModelMoboUserInfo.getInstance().setUserActive(true);
        return token;
    }

    /** Clicks past the SDK's double-click guard. */
    static void click(android.view.View view) {
        // Under Robolectric, SystemClock.sleep moves the simulated clock forward rather than
        // blocking, so two seconds pass between any two clicks.
        SystemClock.sleep(2000);
        view.performClick();
        // Runs what the click posted at once; replies from other threads still need waitFor.
        ShadowLooper.idleMainLooper();
    }
}
