/*
 * Tests of switching between several game accounts of one Mobo user through the account list
 * (SwitchAccountView), backed by the server classes in stub.server. Every test starts the game,
 * empties the recorded Lua bridge calls and registers logout callback 21. After that, a sign-in
 * shows up in Cocos2dxLuaJavaBridge.calls as a logout entry and then a login entry carrying the
 * new access token. tearDown switches multi-account mode off on the server and on the user model,
 * since both are static state that later tests would inherit.
 */
package vn.lanbevan.mobo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.platform.PlatformActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import stub.server.Accounts;
import stub.server.ApiHttp;
import than.chi.mong.vn.game.mobo.FsGame;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.switchaccount.MoboSwitchAccount;
import vn.lanbevan.mobo.switchaccount.SwitchAccountView;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.sdk.lib.Preference;

/** Switching between the game accounts of one Mobo user (listService, authorizeService). */
@RunWith(RobolectricTestRunner.class)
public class MenuSwitchAccountTest {
    /**
     * Preference key for the row index of the chosen account, stored as a string such as "1".
     */
    private static final String SELECTED = "AdapterSwitchAccountListAccount_Pre";
    private FsGame game;
    /**
     * Access token from the second test's sign-in; compared against the SDK's token to detect a
     * fresh login.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        game = MenuFixture.startGame();
        // Cleared before the callback is registered, so each test's expected list begins with that
        // callback's "21 " entry.
        Cocos2dxLuaJavaBridge.calls.clear();
        PlatformActivity.sendMsgToJava(PlatformActivity.MSG_SET_LOGOUT_CALLBACK, 21, null);
        BaseLayer.showLayerFlag = false;
    }

    @After
    public void tearDown() {
        // Undoes the server-side multi-account switch for this app, which the first test turns on.
        ApiHttp.setMultiAccount(game.getString(R.string.mobosdk_app), false);
        ModelMoboUserInfo.getInstance().setMultiFlag(false);
        MenuFixture.finishGame();
    }

    private static BaseLayer current() {
        return DialogManager.getInstance().getCurrentLayer();
    }

    /**
     * Asks MoboSwitchAccount to show the account manager and waits for a SwitchAccountView that is
     * not the layer current before the call, so a list left open earlier cannot end the wait.
     */
    private SwitchAccountView openList() throws InterruptedException {
        final BaseLayer before = DialogManager.getInstance().getCurrentLayer();
        MoboSwitchAccount.getInstance().manageAccount(game, true);
        MenuFixture.waitFor("the account list", () -> DialogManager.getInstance().getCurrentLayer() != before
                && DialogManager.getInstance().getCurrentLayer() instanceof SwitchAccountView);
        return (SwitchAccountView) DialogManager.getInstance().getCurrentLayer();
    }

    /** A multi-account game (the operator's switch): the user adds a game account from the switch row and picks it. */
    @Test
    public void anAddedGameAccountIsPickedAndLuaHearsTheLogoutThenTheLoginWithItsToken() throws Exception {
        // Multi-account mode is enabled on the server for the app id from resources; the switch
        // row in the account tab is expected to be visible because of it.
        ApiHttp.setMultiAccount(game.getString(R.string.mobosdk_app), true);
        // no one is signed in on this device yet: the Lua login starts at phone entry
        ModelMoboUserInfo.getInstance().clearUserInfo();
        // Saves the cleared user so that the login message below finds no stored session.
        ModelMoboUserInfo.getInstance().syncDB();
        // Login with callback id 22 and an empty payload; the result reaches Lua under 22.
        PlatformActivity.sendMsgToJava(PlatformActivity.MSG_LOGIN, 22, "");
        MenuFixture.until("phone entry", () -> current() instanceof InputPhoneLayer);
        ((EditText) current().findViewById(R.id.well_come_ed_phone)).setText("09" + (10000000 + System.nanoTime() % 89999999));
        MenuFixture.click(current().findViewById(R.id.well_come_bt_next));
        // the new user's one game account is offered first; picking it signs the game in
        MenuFixture.until("the account chooser", () -> current() instanceof SwitchAccountView);
        MenuFixture.click(current().findViewById(R.id.login_game));
        // Two calls are expected: the logout callback with an empty payload, then the login
        // callback with the token as JSON.
        MenuFixture.waitFor("the Lua login", () -> Cocos2dxLuaJavaBridge.calls.size() == 2);
        final String first = ModelMoboUserInfo.getInstance().getUserAccessToken();
        assertEquals(Arrays.asList("21 ", "22 {\"accessToken\":\"" + first + "\"}"), Cocos2dxLuaJavaBridge.calls);

        DialogManager.getInstance().showGameList(0);
        MenuFixture.click(current().findViewById(R.id.sdk_mobo_menu_main_tab_account));
        // The row that opens the account list from the hub's account tab.
        View row = current().findViewById(R.id.RelativeLayout4);
        assertEquals(View.VISIBLE, row.getVisibility());
        MenuFixture.click(row);
        MenuFixture.waitFor("the account list", () -> current() instanceof SwitchAccountView && current().isShown());
        final SwitchAccountView view = (SwitchAccountView) current();
        MenuFixture.click(view.findViewById(R.id.re_layout1));
        Dialog create = ShadowDialog.getLatestDialog();
        // Submitting the create dialog before a name is typed brings up a MessageDialog with the
        // switch-account text; its left button closes it and the name is filled in afterwards.
        MenuFixture.click(create.findViewById(R.id.well_come_bt_next));
        MessageDialog warning = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(game.getString(R.string.LayerSwitchAccount_dialog_content), warning.contentText.getText().toString());
        MenuFixture.click(warning.findViewById(R.id.message_dialog_button_left));
        ((TextView) create.findViewById(R.id.well_come_ed_phone)).setText("Second hero");
        MenuFixture.click(create.findViewById(R.id.well_come_bt_next));
        // Done when the create dialog has closed and the latest dialog is neither it nor the
        // warning, which leaves the success note.
        MenuFixture.waitFor("the success note", () -> !create.isShowing() && ShadowDialog.getLatestDialog() != warning);
        // the note stays up for 2 s, then the list shows both accounts
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        final ListView list = (ListView) view.findViewById(R.id.listView1);
        // Two rows: the account created at sign-up and the one just added.
        assertEquals(2, list.getAdapter().getCount());

        // Emptied so the second login's two calls can be compared on their own.
        Cocos2dxLuaJavaBridge.calls.clear();
        // Clicking the row view built for index 1 selects the added account before login_game
        // signs in with it.
        MenuFixture.click(list.getAdapter().getView(1, null, list));
        MenuFixture.click(view.findViewById(R.id.login_game));
        MenuFixture.waitFor("the Lua login", () -> Cocos2dxLuaJavaBridge.calls.size() == 2);
        String second = ModelMoboUserInfo.getInstance().getUserAccessToken();
        assertNotEquals(first, second);
        // The server maps the new token to the same user id the SDK now holds, so only the game
        // account changed.
        assertEquals(ModelMoboUserInfo.getInstance().getUserId(), Accounts.userIdForToken(second));
        assertEquals(Arrays.asList("21 ", "22 {\"accessToken\":\"" + second + "\"}"), Cocos2dxLuaJavaBridge.calls);
    }

    @Test
    public void theSwitchedAccountIsPreselectedNextTime() throws Exception {
        // Signs a user in and returns the access token.
        token = MenuFixture.signIn("secret1");
        // Adds the second game account through MoboAPI directly rather than through the UI; the
        // call must answer "500210".
        assertEquals("500210", MenuFixture.call(l -> MoboAPI.getInstance().addService(token, "Second hero", l)).getCode());
        SwitchAccountView view = openList();
        // Selects the second row by writing the preference the list reads, instead of tapping it.
        Preference.getInstance().save(SELECTED, "1");
        MenuFixture.click(view.findViewById(R.id.login_game));
        MenuFixture.waitFor("a new token", () -> !token.equals(ModelMoboUserInfo.getInstance().getUserAccessToken()));

        // Stored selection set back to row 0, so the next opening of the list has to write 1
        // itself for the current account.
        Preference.getInstance().save(SELECTED, "0");
        view = openList();
        // Opening the list has put the index of the account now signed in back into the
        // preference.
        assertEquals("the current account is preselected", "1", Preference.getInstance().get(SELECTED));
        // picking the same account again is a fresh sign-in to it
        String before = ModelMoboUserInfo.getInstance().getUserAccessToken();
        MenuFixture.click(view.findViewById(R.id.login_game));
        MenuFixture.waitFor("another token", () -> !before.equals(ModelMoboUserInfo.getInstance().getUserAccessToken()));
        assertNotEquals(before, ModelMoboUserInfo.getInstance().getUserAccessToken());
        // The new token must be one the server knows.
        assertTrue(Accounts.userIdForToken(ModelMoboUserInfo.getInstance().getUserAccessToken()) != null);
    }
}
