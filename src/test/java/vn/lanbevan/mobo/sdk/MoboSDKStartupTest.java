/*
 * Runs the SDK start-up end to end. Each test starts StubServer, builds and resumes FsGame, and
 * sends Lua messages through PlatformActivity. It then polls with await until background requests
 * and posted callbacks have produced the expected layer, dialog, stored value or server record.
 * The server keeps its records across tests, so tests either use unique ids or count existing
 * records first. tearDown resets the release info, the signed-in user and any open dialog, which
 * static SDK state would otherwise carry into the next test.
 */
package vn.lanbevan.mobo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.cocos2dx.platform.PlatformActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.server.ApiHttp;
import stub.server.StubServer;
import than.chi.mong.vn.game.mobo.FsGame;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.util.PhoneInformation;
import vn.lanbevan.mobo.view.BaseLayer;
import vn.lanbevan.mobo.view.InputPhoneLayer;
import vn.lanbevan.paymentsdk.PaymentSDKProperties;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;
import vn.lanbevan.sdk.lib.Preference;
import vn.lanbevan.sdk.lib.ResultListener;

/** The SDK's start-up as FsGame drives it from the Lua messages, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class MoboSDKStartupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FsGame game;

    @After
    public void tearDown() {
        // Clears any forced release a test set, so later start-ups see no update.
        ApiHttp.release(null, false, null);
        ModelMoboUserInfo.getInstance().clearUserInfo2();
        if (DialogManager.dialog != null)
            DialogManager.dialog.dismiss();
    }

    /**
     * Checks once, then up to 500 more times, draining the main looper and sleeping 20 ms between
     * checks: about 10 seconds in all. This lets both posted callbacks and background threads
     * progress; on timeout it fails with the given label.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        boolean holds = condition.getAsBoolean();
        for (int i = 0; i < 500 && !holds; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            holds = condition.getAsBoolean();
        }
        assertTrue(what, holds);
    }

    private static BaseLayer layer() {
        return DialogManager.getInstance().getCurrentLayer();
    }

    /** Starts the game and sends Lua's first login; returns the layer shown before. */
    private BaseLayer luaLogin() {
        // StubServer must be running before the game starts its requests.
        StubServer.start();
        game = Robolectric.buildActivity(FsGame.class).create().start().resume().get();
        // The layer is captured before the login message, so callers can tell a newly shown layer
        // from one left by an earlier test.
        BaseLayer before = layer();
        PlatformActivity.sendMsgToJava(PlatformActivity.MSG_LOGIN, 21, "");
        return before;
    }

    /** The whole chain: config, NTP, device registration, sign-on check; ends in a new phone-entry layer. */
    private void reachPhoneEntry() throws InterruptedException {
        final BaseLayer before = luaLogin();
        // Requiring a different layer as well as the right type keeps a phone-entry layer from a
        // previous test from passing early.
        await("phone entry", () -> layer() != before && layer() instanceof InputPhoneLayer);
    }

    @Test
    public void luaLoginRunsTheStartupChainToThePhoneEntryAndAppliesTheNtpOffset() throws Exception {
        // Setting a non-zero offset first proves that the start-up chain replaced it.
        MoboAPI.setTimeOffset(12345L);
        reachPhoneEntry();
        // the server's id for this device, decrypted with the otp and the app's key, is kept
        assertTrue(Preference.getInstance().get("MoboCurrentDeviceID").startsWith("identify-"));
        // stand-in and device share one clock: server time minus device time is about zero
        assertTrue(String.valueOf(MoboAPI.getTimeOffset()), Math.abs(MoboAPI.getTimeOffset()) <= 2);
    }

    @Test
    public void forcedUpdateShowsItsDialogAndStopsTheWayToLogin() throws Exception {
        String link = "http://127.0.0.1:18080/media/game-9.9.9.apk";
        // Makes the server report version 9.9.9 as a forced update with a download link.
        ApiHttp.release("9.9.9", true, link);
        final BaseLayer before = luaLogin();
        // Waits for the dialog that has the force-update button, not for just any dialog.
        await("update dialog", () -> DialogManager.dialog != null && DialogManager.dialog.isShowing()
                && DialogManager.dialog.findViewById(R.id.btnMoboDialog1ForceUpdate) != null);
        Dialog update = DialogManager.dialog;
        String message = ((TextView) update.findViewById(R.id.tvDialogMessageForceUpdate)).getText().toString();
        // The dialog message must name the new version.
        assertTrue(message, message.contains("9.9.9"));

        update.findViewById(R.id.btnMoboDialog1ForceUpdate).performClick();
        // The button must open the download link with ACTION_VIEW.
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(link, open.getDataString());
        // Draining for about a second lets any pending work run. The update dialog must still be
        // showing and the layer must be unchanged, so login never proceeds.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(update.isShowing());
        assertSame(before, layer());
    }

    @Test
    public void remoteLogSwitchMakesTheLoggerUploadTheSdkLines() throws Exception {
        reachPhoneEntry();
        // Log lines are cleared under the same class lock the test holds when reading them.
        synchronized (stub.server.Accounts.class) {
            ApiHttp.logLines.clear();
        }
        // Turns the remote log switch on for the device id stored by the first start-up.
        ApiHttp.setLogSwitch(Preference.getInstance().get("MoboCurrentDeviceID"), 1, 1);
        // the next start registers the same device again, and its Logger asks the log host;
        // from its answer on, the SDK's lines (here each API call's) are uploaded
        reachPhoneEntry();
        // Every 25th poll, roughly every half second, a track event is sent so that new API calls
        // keep producing log lines to upload.
        final int[] turn = {0};
        await("uploaded lines", () -> {
            if (turn[0]++ % 25 == 0)
                PlatformActivity.sendMsgToJava(PlatformActivity.MSG_TRACK_EVENT, 0, "downloading");
            synchronized (stub.server.Accounts.class) {
                return ApiHttp.logLines.toString().contains("Tag:MoboAPI&Msg:goto api ~~> sendTracking");
            }
        });
    }

    @Test
    public void characterInfoBecomesGameDataAndReachesTheServerOnceAPushTokenExists() throws Exception {
        reachPhoneEntry();
        deliverPushToken();
        String server = sendCharacterInfo();
        // The camelCase characterName is stored in the game data as character_name.
        assertTrue(MTSDK.gameData.contains("\"character_name\":\"Hiep\""));
        // The server list must include the new server, which shows the character info reached the
        // server.
        awaitServerListWith(server);
    }

    /**
     * Same as the previous test with the order reversed. Character info sent before the token must
     * still reach the server once the token arrives.
     */
    @Test
    public void characterInfoSentBeforeThePushTokenReachesTheServerWhenTheTokenComes() throws Exception {
        reachPhoneEntry();
        String server = sendCharacterInfo();
        deliverPushToken();
        awaitServerListWith(server);
    }

    /** The GCM stand-in answers the registration through the app's service. */
    private void deliverPushToken() throws InterruptedException {
        // Drains the started-service queue. Services other than GCMIntentService are discarded,
        // and the first match is built and run so it can handle the registration.
        await("push registration", () -> {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (GCMIntentService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
                    return true;
                }
            }
            return false;
        });
        // The token is ready when the registration id is set and PhoneInformation reports the same
        // device token.
        await("push token", () -> GCMRegistrar.getRegistrationId(app).length() > 0
                && GCMRegistrar.getRegistrationId(app).equals(PhoneInformation.getInstance().getDeviceToken()));
    }

    /** Lua's character info (message 5) on a new server; returns the server id. */
    private static String sendCharacterInfo() throws InterruptedException {
        // nanoTime makes the server id unique, so a server from an earlier test cannot satisfy the
        // checks.
        String server = "s" + System.nanoTime();
        PlatformActivity.sendMsgToJava(PlatformActivity.MSG_SUBMIT_EXTEND_DATA, 0,
                "{\"characterId\":\"77\",\"characterName\":\"Hiep\",\"serverId\":\"" + server + "\"}");
        // Waits until message 5 has become MTSDK.gameData carrying the new server.
        await("game data", () -> MTSDK.gameData != null && MTSDK.gameData.contains(server));
        return server;
    }

    private static void awaitServerListWith(String server) throws InterruptedException {
        final String[] list = new String[1];
        // Each poll sends a new server-list request. A failure leaves the result unchanged and a
        // reply without the server does not match, so polling continues either way.
        await("server list", () -> {
            MoboSDK.getInstance().getServerList(new ResultListener<String>() {
                public void onSuccess(String data) {
                    list[0] = data;
                }

                public void onFail(String error) {
                }
            });
            return list[0] != null && list[0].contains(server);
        });
    }

    @Test
    public void funnelStepsReachTheServerFromStartAndLuaTrackEvents() throws Exception {
        reachPhoneEntry();
        // Counts the steps already recorded for this device, since the server keeps records from
        // earlier tests.
        final String device = PhoneInformation.getInstance().getDeviceInfo().getString("device_id");
        final int known = ApiHttp.trackingSteps(device).size();
        // Starting another game instance must send funnel step 0.
        Robolectric.buildActivity(FsGame.class).create().start().resume();
        await("step 0", () -> ApiHttp.trackingSteps(device).size() == known + 1);
        PlatformActivity.sendMsgToJava(PlatformActivity.MSG_TRACK_EVENT, 0, "downloading");
        await("step 1", () -> ApiHttp.trackingSteps(device).size() == known + 2);
        // An unknown name sends no step. The next rise in the count comes from "downloaded" alone,
        // and the recorded order is exactly 0, 1, 2.
        PlatformActivity.sendMsgToJava(PlatformActivity.MSG_TRACK_EVENT, 0, "unknown");
        PlatformActivity.sendMsgToJava(PlatformActivity.MSG_TRACK_EVENT, 0, "downloaded");
        await("step 2", () -> ApiHttp.trackingSteps(device).size() == known + 3);
        List<Integer> steps = ApiHttp.trackingSteps(device);
        assertEquals(Arrays.asList(0, 1, 2), new ArrayList<Integer>(steps.subList(known, steps.size())));
    }

    @Test
    public void moduleNoticesReloadTheHostsStartTheEventSdkAndToggleTheMeButton() throws Exception {
        reachPhoneEntry();
        // -4: the config is fetched again and its hosts handed to the API and the event SDK
        MoboAPI.setUrl("http://127.0.0.1:1/gone");
        MTSDK.getInstance().setEVENT_LIB_DOMAIN_NAME("", null);
        MoboSDK.getInstance().onSdkNotify("EventSDK", -4, "");
        await("event host", () -> game.getString(R.string.url_service_mobo).equals(MTSDK.getInstance().getEVENT_LIB_DOMAIN_NAME()));
        final String[] reply = new String[1];
        MoboSDK.getInstance().getServerList(new ResultListener<String>() {
            public void onSuccess(String data) {
                reply[0] = data;
            }

            public void onFail(String error) {
                reply[0] = "fail";
            }
        });
        await("graph host", () -> reply[0] != null);
        // A reply carrying code "1", rather than a failure, shows that the API host was restored.
        assertTrue(reply[0], reply[0].contains("\"code\":\"1\""));

        // LoginSDK -3: the event SDK and the payment JSON get the signed-in user
        ModelMoboUserInfo.getInstance().setUserId("100000077");
        ModelMoboUserInfo.getInstance().setUserAccessToken("tok-startup-3");
        MoboSDK.getInstance().onSdkNotify("LoginSDK", -3, "");
        // One main-looper drain must be enough for the notice's work to be applied before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertTrue(MTSDK.moboSDKData.contains("tok-startup-3"));
        assertEquals("tok-startup-3", PaymentSDKProperties.getInstance().getAccessToken());
        assertEquals("100000077", PaymentSDKProperties.getInstance().getMoboID());

        // -2 / -1 from any other module hide and show the Me button
        while (shadowOf(app).getNextStartedService() != null) {
        }
        MoboSDK.getInstance().onSdkNotify("EventSDK", -2, "");
        // The notice starts a service whose mebtn extra names the action.
        assertEquals("hideMebtn", shadowOf(app).getNextStartedService().getStringExtra("mebtn"));
        MoboSDK.getInstance().onSdkNotify("EventSDK", -1, "");
        assertEquals("showMebtn", shadowOf(app).getNextStartedService().getStringExtra("mebtn"));
    }
}
