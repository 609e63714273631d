package vn.lanbevan.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;
import vn.lanbevan.sdk.event.view.GoogleInappActivity;
import vn.lanbevan.sdk.event.webviewclient.MTWebviewClient;

/** J9: links of the event page in the app's own scheme run as commands. */
@RunWith(RobolectricTestRunner.class)
public class MTWebviewClientTest {

    private Activity activity;
    private ShadowActivity shadow;
    private WebView web;
    private MTWebviewClient client;
    private String scheme;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadow = shadowOf(activity);
        MTSDK.getInstance().init(activity, "{}");
        web = new WebView(activity);
        client = new MTWebviewClient(null);
        scheme = activity.getString(R.string.cliect_id);
    }

    @Test
    public void pageCommandReachesItsAction() {
        assertTrue(client.shouldOverrideUrlLoading(web,
                scheme + "://action=event&method=google&code=goi_vang_1&data=offer%2D7"));
        Intent buy = shadow.getNextStartedActivity();
        assertEquals(GoogleInappActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("goi_vang_1", buy.getStringExtra("code"));
        assertEquals("offer-7", MTSDK.metaData);

        assertTrue(client.shouldOverrideUrlLoading(web, scheme + "://action=open_browser&url=http%3A%2F%2F127.0.0.1%3A18080%2Fevent"));
        Intent browse = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://127.0.0.1:18080/event", browse.getDataString());

        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/event/?control=event&func=rules"));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void unknownActionDoesNothing() {
        assertTrue(client.shouldOverrideUrlLoading(web, scheme + "://action=dance&url=http%3A%2F%2Fx"));
        assertNull(shadow.getNextStartedActivity());
    }
}
