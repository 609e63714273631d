package vn.lanbevan.mobo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.platform.PlatformActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.Accounts;
import than.chi.mong.vn.game.mobo.FsGame;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.switchaccount.MoboSwitchAccount;
import vn.lanbevan.mobo.switchaccount.SwitchAccountView;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.sdk.lib.Preference;

/** Switching between the game accounts of one Mobo user (listService, authorizeService). */
@RunWith(RobolectricTestRunner.class)
public class MenuSwitchAccountTest {
    private static final String SELECTED = "AdapterSwitchAccountListAccount_Pre";
    private FsGame game;
    private String token;

    @Before
    public void setUp() throws Exception {
        game = MenuFixture.startGame();
        token = MenuFixture.signIn("secret1");
        assertEquals("500210", MenuFixture.call(l -> MoboAPI.getInstance().addService(token, "Second hero", l)).getCode());
        Cocos2dxLuaJavaBridge.calls.clear();
        PlatformActivity.sendMsgToJava(PlatformActivity.MSG_SET_LOGOUT_CALLBACK, 21, null);
        BaseLayer.showLayerFlag = false;
    }

    @After
    public void tearDown() {
        MenuFixture.finishGame();
    }

    private SwitchAccountView openList() throws InterruptedException {
        final BaseLayer before = DialogManager.getInstance().getCurrentLayer();
        MoboSwitchAccount.getInstance().manageAccount(game, true);
        MenuFixture.waitFor("the account list", () -> DialogManager.getInstance().getCurrentLayer() != before
                && DialogManager.getInstance().getCurrentLayer() instanceof SwitchAccountView);
        return (SwitchAccountView) DialogManager.getInstance().getCurrentLayer();
    }

    @Test
    public void pickingTheSecondAccountSignsTheGameInAgain() throws Exception {
        SwitchAccountView view = openList();
        ListView list = (ListView) view.findViewById(R.id.listView1);
        assertEquals(2, list.getAdapter().getCount());

        Preference.getInstance().save(SELECTED, "1");
        MenuFixture.click(view.findViewById(R.id.login_game));
        MenuFixture.waitFor("a new token", () -> !token.equals(ModelMoboUserInfo.getInstance().getUserAccessToken()));
        String newToken = ModelMoboUserInfo.getInstance().getUserAccessToken();
        assertEquals(ModelMoboUserInfo.getInstance().getUserId(), Accounts.userIdForToken(newToken));
        MenuFixture.waitFor("the Lua logout callback", () -> Cocos2dxLuaJavaBridge.calls.contains("21 "));
    }

    @Test
    public void theSwitchedAccountIsPreselectedNextTime() throws Exception {
        SwitchAccountView view = openList();
        Preference.getInstance().save(SELECTED, "1");
        MenuFixture.click(view.findViewById(R.id.login_game));
        MenuFixture.waitFor("a new token", () -> !token.equals(ModelMoboUserInfo.getInstance().getUserAccessToken()));

        Preference.getInstance().save(SELECTED, "0");
        view = openList();
        assertEquals("the current account is preselected", "1", Preference.getInstance().get(SELECTED));
        // picking the same account again is a fresh sign-in to it
        String before = ModelMoboUserInfo.getInstance().getUserAccessToken();
        MenuFixture.click(view.findViewById(R.id.login_game));
        MenuFixture.waitFor("another token", () -> !before.equals(ModelMoboUserInfo.getInstance().getUserAccessToken()));
        assertNotEquals(before, ModelMoboUserInfo.getInstance().getUserAccessToken());
        assertTrue(Accounts.userIdForToken(ModelMoboUserInfo.getInstance().getUserAccessToken()) != null);
    }
}
