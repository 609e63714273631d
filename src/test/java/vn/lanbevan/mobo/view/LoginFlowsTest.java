/*
 * Drives the SDK's login screens inside a running FsGame that MenuFixture starts, against the
 * server whose accounts Accounts reads back. Tests move through layers by watching DialogManager's
 * current layer, clicking views and waiting with MenuFixture.until. A flow starts either by
 * showing InputPhoneLayer directly or by sending Lua's login message through PlatformActivity, and
 * what Lua receives is checked in Cocos2dxLuaJavaBridge.calls. setUp resets the language to 0,
 * clears the recorded Lua calls and signs StandInLogin out. tearDown logs the token out on the
 * server and clears the user, so every test begins on phone entry. Gallery answers the media
 * lookup for the photo-pick test.
 */
package vn.lanbevan.mobo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.StandInLogin;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.platform.PlatformActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stub.server.Accounts;
import than.chi.mong.vn.game.mobo.FsGame;
import vn.lanbevan.mobo.model.LevelManager;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.BackgroundView;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;

/** Guest, language, country, Facebook, the Lua login/logout messages and the level upgrade, end to end. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowsTest {
    private FsGame game;

    @Before
    public void setUp() throws Exception {
        game = MenuFixture.startGame();
        // The language is DialogManager state shared across tests; 0 is the starting point the
        // language test switches away from.
        DialogManager.getInstance().changeLanguage(0);
        Cocos2dxLuaJavaBridge.calls.clear();
        StandInLogin.signOut();
    }

    /** Signs the user out on the server and in the app: the next Lua login on this device starts at phone entry. */
    @After
    public void tearDown() throws Exception {
        // A test that never signed in leaves the token null or empty, and then no server logout is
        // made.
        final String token = ModelMoboUserInfo.getInstance().getUserAccessToken();
        if (token != null && !token.isEmpty())
            MenuFixture.call(l -> MoboAPI.getInstance().logout(token, l));
        ModelMoboUserInfo.getInstance().clearUserInfo();
        ModelMoboUserInfo.getInstance().clearUserFbInfo();
        StandInLogin.signOut();
        MenuFixture.finishGame();
    }

    private static BaseLayer current() {
        return DialogManager.getInstance().getCurrentLayer();
    }

    private static void type(BaseLayer layer, int id, String text) {
        ((EditText) layer.findViewById(id)).setText(text);
    }

    private static String text(BaseLayer layer, int id) {
        return ((TextView) layer.findViewById(id)).getText().toString();
    }

    /**
     * nanoTime % 89999999 lies between 0 and 89999998; adding 10000000 gives an 8-digit number up
     * to 99999998, so each test registers a phone like 09 plus 8 digits that is unlikely to exist
     * already.
     */
    private static String newPhone() {
        return "09" + (10000000 + System.nanoTime() % 89999999);
    }

    /** Lua's login message; waits for the phone entry that the SDK shows. */
    private static BaseLayer luaLogin(int handle) throws InterruptedException {
        // Capturing the current layer keeps an earlier phone entry still on screen from being
        // taken for the new one.
        final BaseLayer before = current();
        // The handle is what Lua's callback is keyed by; recorded calls start with it, as in "31
        // {...}".
        PlatformActivity.sendMsgToJava(PlatformActivity.MSG_LOGIN, handle, "");
        MenuFixture.until("phone entry", () -> current() != before && current() instanceof InputPhoneLayer);
        return current();
    }

    private static void registerPhone(BaseLayer input) throws InterruptedException {
        // Typing a new phone and pressing next registers it; the welcome layer is the sign that it
        // went through.
        type(input, R.id.well_come_ed_phone, newPhone());
        MenuFixture.click(input.findViewById(R.id.well_come_bt_next));
        MenuFixture.until("the welcome layer", () -> current() instanceof WelcomeMessageLayer);
    }

    /** The level upgrade that the welcome shows after its 3 s, with the text of the mode expected. */
    private LevelUpgradeView awaitUpgrade(int content) throws InterruptedException {
        // Only a welcome still on screen needs the 3 s advance and the redraw; otherwise the
        // upgrade may already be showing.
        if (current() instanceof WelcomeMessageLayer) {
            BaseLayer welcome = current();
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            // Robolectric gives the pill animation no surface, so its render thread never draws:
            // the test posts the last frame's redraw, which ends the welcome
            for (int i = 0; i < welcome.getChildCount(); i++)
                if (welcome.getChildAt(i) instanceof BackgroundView)
                    ((BackgroundView) welcome.getChildAt(i)).requestRedraw();
        }
        MenuFixture.until("the level upgrade", () -> current() instanceof LevelUpgradeView);
        // The mode's string takes the greeting name and then the current level as its two format
        // arguments.
        String expected = String.format(game.getString(content), ModelMoboUserInfo.getInstance().getSayHelloUser(),
                String.valueOf(LevelManager.getInstance().getLevel()));
        assertEquals(expected, text(current(), R.id.well_come_text_header2));
        return (LevelUpgradeView) current();
    }

    @Test
    public void loginNowSignsInAGuest() throws Exception {
        BaseLayer input = new InputPhoneLayer(game, "", "");
        DialogManager.getInstance().showLayer(input);
        MenuFixture.click(input.findViewById(R.id.login_now));
        MenuFixture.until("the guest welcome", () -> current() instanceof WelcomeMessageLayer);
        // The token maps to the id the app holds, Accounts has no phone for it, and the user is
        // not active: that is what a guest is here.
        String id = Accounts.userIdForToken(ModelMoboUserInfo.getInstance().getUserAccessToken());
        assertEquals(ModelMoboUserInfo.getInstance().getUserId(), id);
        assertNull(Accounts.phoneOf(id));
        assertFalse(ModelMoboUserInfo.getInstance().isUserActive());
    }

    @Test
    public void languageRowSwitchesToEnglishAndRebuildsTheLayer() throws Exception {
        final BaseLayer input = new InputPhoneLayer(game, "", "");
        DialogManager.getInstance().showLayer(input);
        String vietnamese = text(input, R.id.login_title);
        // The language row switches 0 to 1 and replaces the layer, so the wait compares against
        // the old instance.
        MenuFixture.click(input.findViewById(R.id.re_layout_select_language_with_text));
        MenuFixture.until("a new phone entry", () -> current() != input && current() instanceof InputPhoneLayer);
        assertEquals(1, DialogManager.getInstance().getLanguage());
        assertEquals(game.getString(R.string.LayerInputPhone_title), text(current(), R.id.login_title));
        assertNotEquals(vietnamese, text(current(), R.id.login_title));
        assertEquals("VI", text(current(), R.id.tv_country_name));
    }

    @Test
    public void countryPickerFiltersAndReturnsTheCode() throws Exception {
        BaseLayer input = new InputPhoneLayer(game, "", "");
        DialogManager.getInstance().showLayer(input);
        MenuFixture.click(input.findViewById(R.id.layout_select_country_code));
        // The picker opens during the click, so no wait is needed before this check.
        assertTrue(current() instanceof CountryCodeLayer);
        final BaseLayer picker = current();
        final ListView list = (ListView) picker.findViewById(R.id.listview_country);
        // The adapter fills after the list loads, so the test waits for more than one entry before
        // filtering.
        MenuFixture.until("the country list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);

        type(picker, R.id.sdk_mobo_message_et_search, "thai");
        // The search runs on this container's click, not while typing; "thai" leaves a single
        // entry.
        MenuFixture.click(picker.findViewById(R.id.sdk_mobo_menu_chat_compose_message_ll_search));
        assertEquals(1, list.getAdapter().getCount());
        // performItemClick with no view picks row 0, the filtered entry, and the picker returns to
        // phone entry.
        list.performItemClick(null, 0, 0);
        MenuFixture.until("phone entry", () -> current() instanceof InputPhoneLayer);
        // The label shows the code with a plus in parentheses, while DialogManager keeps the bare
        // digits.
        assertEquals("(+66)", text(current(), R.id.tv_select_country_code));
        assertEquals("66", DialogManager.getInstance().getCountryCode());
    }

    @Test
    public void facebookLoginAsksForAPhoneOnceAndThenWelcomes() throws Exception {
        BaseLayer input = luaLogin(51);
        // nobody signed in to the stand-in: nothing logs in
        MenuFixture.click(input.findViewById(R.id.login_facebook_connect));
        // One second of looper time gives a login attempt room to change the screen; the same
        // layer and empty token show that none happened.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertSame(input, current());
        assertTrue(ModelMoboUserInfo.getInstance().getUserAccessToken().isEmpty());

        String fb = "fb" + System.nanoTime();
        // signIn sets the account the Facebook button will return: its id, display name and token.
        StandInLogin.signIn(fb, "Lan Tran", "token-" + fb);
        MenuFixture.click(input.findViewById(R.id.login_facebook_connect));
        // A first Facebook login whose account has no phone asks for one before welcoming.
        MenuFixture.until("the Facebook phone layer", () -> current() instanceof LayerFacebookInputPhone);
        registerPhone(current());
        final String id = ModelMoboUserInfo.getInstance().getUserId();
        awaitUpgrade(R.string.LevelUpgradeView_content_login);

        // Lua's logout message returns to phone entry; the same Facebook account must then go
        // straight to the welcome.
        PlatformActivity.sendMsgToJava(PlatformActivity.MSG_LOGOUT, 52, "");
        MenuFixture.until("phone entry", () -> current() instanceof InputPhoneLayer);
        input = current();
        MenuFixture.click(input.findViewById(R.id.login_facebook_connect));
        MenuFixture.until("the Facebook welcome", () -> current() instanceof WelcomeMessageLayer);
        // The new token maps to the same user id, so no second account was made.
        assertEquals(id, Accounts.userIdForToken(ModelMoboUserInfo.getInstance().getUserAccessToken()));
        assertTrue(ModelMoboUserInfo.getInstance().isUserFbLogin());
        awaitUpgrade(R.string.LevelUpgradeView_content_facebook);
    }

    @Test
    public void luaLoginCallbackGetsTheIssuedToken() throws Exception {
        registerPhone(luaLogin(31));
        final String token = ModelMoboUserInfo.getInstance().getUserAccessToken();
        // The token must be one the server issued, not only one held in the app.
        assertNotNull(Accounts.userIdForToken(token));
        // Lua gets handle 31, a space, and the token as JSON.
        MenuFixture.until("the Lua login callback", () -> Cocos2dxLuaJavaBridge.calls.contains("31 {\"accessToken\":\"" + token + "\"}"));
    }

    @Test
    public void luaLogoutClearsTheUserAndALaterLoginShowsPhoneEntry() throws Exception {
        registerPhone(luaLogin(41));
        final String token = ModelMoboUserInfo.getInstance().getUserAccessToken();
        awaitUpgrade(R.string.LevelUpgradeView_content_login);

        PlatformActivity.sendMsgToJava(PlatformActivity.MSG_LOGOUT, 43, "");
        MenuFixture.until("phone entry", () -> current() instanceof InputPhoneLayer);
        // The server no longer maps the old token to a user, so the logout reached it.
        assertNull(Accounts.userIdForToken(token));
        assertTrue(ModelMoboUserInfo.getInstance().getUserAccessToken().isEmpty());
        assertFalse(ModelMoboUserInfo.getInstance().isUserActive());
        luaLogin(42);

        // a screen that signs the user out tells Lua through the logout callback
        BaseLayer link = new LoginView(game, "", "");
        DialogManager.getInstance().showLayer(link);
        MenuFixture.click(link.findViewById(R.id.me_button_wellcome_text));
        // Recorded calls are "handle payload"; "43 " with an empty payload is the logout callback
        // under the handle of the earlier logout message.
        MenuFixture.until("the Lua logout callback", () -> Cocos2dxLuaJavaBridge.calls.contains("43 "));
        assertTrue(current() instanceof InputPhoneLayer);
    }

    /** The media store's answer for one picked image, as the gallery provider gives it. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set the file before Robolectric creates the provider; every query
         * returns it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // One row holding path, under the requested columns or, when none are asked for, only
            // DATA.
            MatrixCursor cursor = new MatrixCursor(columns != null ? columns : new String[] { MediaStore.Images.ImageColumns.DATA });
            cursor.addRow(new Object[] { path });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * Writes are ignored: insert gives null and delete and update report 0 rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void levelUpgradeShowsThePickedPhotoAndOpensFromPayment() throws Exception {
        registerPhone(luaLogin(61));
        LevelUpgradeView upgrade = awaitUpgrade(R.string.LevelUpgradeView_content_login);

        MenuFixture.click(upgrade.findViewById(R.id.level_upgrade_pick));
        // The pick button starts a document picker for a result; capturing the intent lets the
        // test answer it.
        Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File photo = File.createTempFile("pick", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 4x4 PNG on disk, so the view can decode a bitmap from the resolved path.
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = photo.getPath();
        // Registers Gallery under the "media" authority, so any lookup of a media row reads
        // Gallery.path.
        Robolectric.buildContentProvider(Gallery.class).create("media");
        // the phone's media documents provider, which serves the picked document
        ProviderInfo documents = new ProviderInfo();
        documents.packageName = "com.android.providers.media";
        documents.name = "com.android.providers.media.MediaDocumentsProvider";
        documents.authority = "com.android.providers.media.documents";
        // A provider declared with the PROVIDER_INTERFACE filter makes DocumentsContract treat the
        // documents authority as a documents provider, so the picked uri counts as a document.
        shadowOf(game.getPackageManager()).addOrUpdateProvider(documents);
        shadowOf(game.getPackageManager()).addIntentFilterForProvider(new ComponentName(documents.packageName, documents.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // Another layer is shown before the result arrives, so the later wait proves that the
        // result brings the upgrade back.
        DialogManager.getInstance().showLayer(new InputPhoneLayer(game, "", ""));
        Intent picked = new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A7"));
        // The result is answered against the captured pick intent, so it reaches the request that
        // started it.
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, picked);
        MenuFixture.until("the upgrade again", () -> current() == upgrade);
        // imagePath is static, so the later picks in this test change the same value.
        assertEquals(photo.getPath(), LevelUpgradeView.imagePath);
        assertNotNull(((ImageView) upgrade.findViewById(R.id.level_upgrade_image)).getDrawable());

        // a cancelled pick (request 31) comes back to the view without a photo
        game.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT), 31);
        // startActivityForResult records the intent, and getNextStartedActivity hands it back with
        // a cancelled result and no data.
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("", LevelUpgradeView.imagePath);
        assertSame(upgrade, current());
        // a plain pick (request 31) of a media address that is not a document keeps its photo
        game.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT), 31);
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(photo.getPath(), LevelUpgradeView.imagePath);

        // A PaymentSDK notify with code 1 moves the screen off this upgrade and on to the account
        // mode, checked through its text.
        MoboSDK.getInstance().onSdkNotify("PaymentSDK", 1, "");
        MenuFixture.until("the account upgrade", () -> current() != upgrade);
        awaitUpgrade(R.string.LevelUpgradeView_content_account);
    }
}
