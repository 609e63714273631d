/*
 * Feeds links to MTWebviewClient.shouldOverrideUrlLoading and checks what each command starts. The
 * links use the app's own scheme, taken from R.string.cliect_id, and the commands lead to the
 * purchase screen, a browser view, the Facebook page, FacebookActivity's feed dialog, or the
 * requests dialog. Each test starts from a fresh activity that MTSDK.init has run on, a new
 * WebView, and a client built with null. Started intents are read back one at a time from the
 * activity's shadow with getNextStartedActivity, which returns null when none are left. tearDown
 * signs out any StandInLogin user a test set.
 */
package vn.lanbevan.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.facebook.Session;
import com.facebook.StandInLogin;
import com.facebook.widget.WebDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.sdk.event.controller.facebook.FacebookActivity;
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
        // The string holds only the scheme name; the tests append the separator.
        scheme = activity.getString(R.string.cliect_id);
    }

    @After
    public void tearDown() {
        StandInLogin.signOut();
    }

    @Test
    public void pageCommandReachesItsAction() {
        // True means the client handled the link itself. code becomes the intent's code extra, and
        // data is percent-decoded into the static MTSDK.metaData, so %2D turns into a hyphen.
        assertTrue(client.shouldOverrideUrlLoading(web,
                scheme + "://action=event&method=google&code=goi_vang_1&data=offer%2D7"));
        Intent buy = shadow.getNextStartedActivity();
        assertEquals(GoogleInappActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("goi_vang_1", buy.getStringExtra("code"));
        assertEquals("offer-7", MTSDK.metaData);

        // The url parameter is percent-decoded before it becomes the data of an ACTION_VIEW
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(web, scheme + "://action=open_browser&url=http%3A%2F%2F127.0.0.1%3A18080%2Fevent"));
        Intent browse = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://127.0.0.1:18080/event", browse.getDataString());

        // An ordinary http link returns false, leaving the WebView to load it, and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/event/?control=event&func=rules"));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void unknownActionDoesNothing() {
        // An unknown action is still consumed and returns true, but starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(web, scheme + "://action=dance&url=http%3A%2F%2Fx"));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void likeCommandOpensThePageInTheFacebookAppOrElseOnTheWeb() {
        assertTrue(client.shouldOverrideUrlLoading(web, scheme + "://action=like_facebook&facebook_page_id=1234"));
        // The first attempt builds a page URI in the Facebook app's own scheme from
        // facebook_page_id.
        assertEquals("fb://page/1234", shadow.getNextStartedActivity().getDataString());

        // without the Facebook app only the browser takes the link
        shadowOf(activity.getApplication()).checkActivities(true);
        Uri page = Uri.parse("http://touch.facebook.com/pages/x/1234");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "a.browser";
        browser.activityInfo.name = "a.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
        assertTrue(client.shouldOverrideUrlLoading(web, scheme + "://action=like_facebook&facebook_page_id=1234"));
        assertEquals(page, shadow.getNextStartedActivity().getData());
    }

    @Test
    public void shareCommandOpensTheFeedDialogOfTheSignedInUserAndTellsTheOutcome() throws Exception {
        StandInLogin.signIn("fb-7", "Lan", "fb-token-7");
        assertTrue(client.shouldOverrideUrlLoading(web,
                scheme + "://action=share_facebook&url=http%3A%2F%2F127.0.0.1%3A18080%2Fevent&message=Xin%20chao&name=Event"));
        Intent share = shadow.getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        // The share arguments travel to FacebookActivity as a JSON string in the json extra.
        assertEquals("http://127.0.0.1:18080/event", new JSONObject(share.getStringExtra("json")).getString("url"));

        // FacebookActivity is built from the very intent the client started, so it receives that
        // JSON.
        FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, share).setup().get();
        ShadowLooper.idleMainLooper();
        // the stand-in's feed dialog ends as a user's cancel: the page's user is told the post failed
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        // The message must equal common_dialog_fail, and the activity then finishes.
        assertEquals(activity.getString(R.string.common_dialog_fail), shadowOf(told).getMessage().toString());
        assertTrue(facebook.isFinishing());
    }

    @Test
    public void inviteCommandSignsInAndOpensTheRequestsDialog() {
        StandInLogin.signIn("fb-8", "Hoa", "fb-token-8");
        assertTrue(client.shouldOverrideUrlLoading(web, scheme + "://action=invite_friend"));
        // Session opening is posted to the main looper, so the looper is drained before the
        // session token and the latest dialog are checked.
        ShadowLooper.idleMainLooper();
        assertEquals("fb-token-8", Session.getActiveSession().getAccessToken());
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
    }
}
