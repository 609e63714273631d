/*
 * Checks MTSDK's event screens under Robolectric: opening the event tab from the game menu,
 * closing the event dialog, and the event purchase screen. The first test needs StubServer running
 * and the FsGame start-up to hand the event host to MTSDK, then signs in with a token registered
 * on the graph host. The other two call MTSDK.init directly with a JSON string. MTSDK.web and the
 * GuiManager, MoboSDK and DialogManager singletons keep state between calls, and the tests read
 * results back through them.
 */
package vn.lanbevan.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.platform.PlatformActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stub.server.StubServer;
import than.chi.mong.vn.game.mobo.FsGame;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.ModelNotificationSettings;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatFixture;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;
import vn.lanbevan.sdk.event.uis.GuiManager;
import vn.lanbevan.sdk.event.uis.LayerBase;
import vn.lanbevan.sdk.event.uis.MeDialog;
import vn.lanbevan.sdk.event.view.GoogleInappActivity;
import vn.lanbevan.sdk.event.view.LayerEvent;
import vn.lanbevan.sdk.event.webviewclient.MTWebviewClient;
import vn.lanbevan.sdk.lib.OnSdkNotify;

@RunWith(RobolectricTestRunner.class)
public class MTSDKTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** J8: the menu's event tab opens the signed get_link URL of the event host in a web view, 90% of the screen. */
    @Test
    public void eventTabLoadsSignedLinkThatTheEventHostAccepts() throws Exception {
        StubServer.start();
        final FsGame game = Robolectric.buildActivity(FsGame.class).setup().get();
        // Lua's first login runs the SDK's start-up, which hands the event host to MTSDK
        PlatformActivity.sendMsgToJava(PlatformActivity.MSG_LOGIN, 21, "");
        final String domain = game.getString(R.string.url_service_mobo);
        // Start-up finishes asynchronously, so this drains the looper and sleeps 20 ms until MTSDK
        // reports the expected domain. It gives up after 500 rounds, about 10 seconds, so a failed
        // start-up surfaces in the asserts below instead of hanging.
        for (int i = 0; i < 500 && !domain.equals(MTSDK.getInstance().getEVENT_LIB_DOMAIN_NAME()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The token comes from a real registration on the graph host, so the signed link fetched
        // below can be answered with 200.
        ModelMoboUserInfo.getInstance().setUserAccessToken(registeredToken(game.getString(R.string.url_graph_mobo)));
        // Login, server info and the event notification flag are all set before the menu opens,
        // because the tab reads them when it builds the link.
        MoboSDK.getInstance().doAction("LoginSDK", -3, "");
        MoboSDK.getInstance().sendGameInfo("{\"serverId\":\"1\"}");
        ModelNotificationSettings.getInstance().setEvent(true);

        // Tab 2 is the one asserted below to show a LayerEvent whose WebView is the shared
        // MTSDK.web.
        DialogManager.getInstance().showGameList(2);
        ShadowLooper.idleMainLooper();

        MeDialog dialog = GuiManager.getInstance().getMedialog();
        assertTrue(dialog.isShowing());
        WebView web = ((LayerEvent) GuiManager.getInstance().getCurrentLayer()).getWebview();
        assertEquals(web, MTSDK.web);
        int width = game.getResources().getDisplayMetrics().widthPixels;
        // The cast truncates 0.9 of the screen width: a 480-pixel screen gives 432.
        assertEquals((int) (width * 0.9), dialog.getLayerContainer().getLayoutParams().width);
        assertTrue(shadowOf(web).getWebViewClient() instanceof MTWebviewClient);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL is passed as the failure message, so a wrong link is printed.
        assertTrue(url, url.startsWith(domain + "/?control=event&func=get_link&access_token="));

        // The link is fetched directly to prove the event host accepts it. The page must carry
        // command links in the client-id scheme, with the ampersand HTML-escaped as it appears in
        // markup.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        String page = read(c.getInputStream());
        String scheme = game.getString(R.string.cliect_id) + "://";
        assertTrue(page, page.contains(scheme + "action=event&amp;method=google&amp;code="));
        assertTrue(page.contains(scheme + "action=invite_friend"));
    }

    /** J12: closing the event page hides its dialog; the listener hears -2 on show and -1 on close. */
    @Test
    public void closingTheEventPageHidesItsDialog() {
        // init takes a JSON string with access_token, secret_key and dtime; no server is needed
        // here.
        MTSDK.getInstance().init(activity, "{\"access_token\":\"tok-close\",\"secret_key\":\"k\",\"dtime\":0}");
        final List<Integer> codes = new ArrayList<Integer>();
        MTSDK.getInstance().show(activity, "{}", new OnSdkNotify() {
            @Override
            public void onSdkNotify(String module, int code, String content) {
                codes.add(code);
            }
        });
        assertTrue(GuiManager.getInstance().getMedialog().isShowing());

        // The close button is clicked on the layer that show made current.
        GuiManager.getInstance().getCurrentLayer().closeButton.performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(GuiManager.getInstance().getMedialog().isShowing());
        assertFalse(LayerBase.showLayerFlag);
        // The listener hears -2 when the page shows and -1 when it closes, in that order and
        // nothing else.
        assertEquals(Arrays.asList(-2, -1), codes);
    }

    /** J10: with the billing stand-in unpaid, the event purchase screen closes and nothing is sent. */
    @Test
    public void eventPurchaseEndsUnpaid() {
        MTSDK.getInstance().init(activity, "{}");
        // MTSDK.web is static, so clearing it keeps a WebView left by an earlier test out of this
        // one.
        MTSDK.web = null;
        Intent intent = new Intent(activity, GoogleInappActivity.class).putExtra("code", "goi_vang_1");
        GoogleInappActivity buy = Robolectric.buildActivity(GoogleInappActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(buy.isFinishing());
        // When unpaid, the purchase screen finishes itself without starting any further activity.
        assertEquals(null, shadowOf(buy).getNextStartedActivity());
    }

    /**
     * Sets the graph URL, phone prefix and request params on the static MoboAPI, so later MoboAPI
     * calls use them too. The nanoTime suffix gives each run a fresh device_id before
     * ChatFixture.register returns its access token.
     */
    private static String registeredToken(String graphUrl) throws Exception {
        MoboAPI.setUrl(graphUrl);
        MoboAPI.setPrefix("(+84)");
        Bundle params = new Bundle();
        params.putString("device_id", "event-test-" + System.nanoTime());
        params.putString("lang", "vi");
        params.putString("platform", "android");
        MoboAPI.getInstance().setParams(params);
        return ChatFixture.register().getAccessToken();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Copies until read returns -1 at the end of the stream. With a 4096-byte buffer read
        // never returns 0, so the > 0 test ends only there.
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        // The bytes are decoded as UTF-8 only after all have arrived, so a multi-byte character
        // split across reads stays intact.
        return out.toString("UTF-8");
    }
}
