package vn.lanbevan.mobo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import than.chi.mong.vn.game.mobo.FsGame;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.view.uis.MessageDialog;

/** The account tab's change-password screen and the rules it checks before asking the server. */
@RunWith(RobolectricTestRunner.class)
public class MenuChangePasswordTest {
    private FsGame game;
    private ChangePasswordLayer layer;

    @Before
    public void setUp() throws Exception {
        game = MenuFixture.startGame();
        MenuFixture.signIn("secret1");
        // Cleared before the layer is shown, as MenuFixture.startSignedIn also does.
        BaseLayer.showLayerFlag = false;
        layer = new ChangePasswordLayer(game);
        DialogManager.getInstance().showLayer(layer);
        // the game's resume shows the current layer again a second later (MoboSDK.updateLanguageAndLayer):
        // let that pass so the dialogs the screen shows come after it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        // Destroys DialogManager's dialog, so the next test's game finds none left shown.
        MenuFixture.finishGame();
    }

    private MessageDialog save(String old, String pw, String again) {
        ((EditText) layer.findViewById(R.id.editText1)).setText(old);
        ((EditText) layer.findViewById(R.id.editText2)).setText(pw);
        ((EditText) layer.findViewById(R.id.editText3)).setText(again);
        // Compares dialog identity, not count. A local rule shows its dialog while click idles the
        // looper, so that dialog is returned. A server request answers later, so null comes back.
        Dialog before = ShadowDialog.getLatestDialog();
        MenuFixture.click(layer.findViewById(R.id.mobo_update_save));
        Dialog shown = ShadowDialog.getLatestDialog();
        return shown != before && shown instanceof MessageDialog ? (MessageDialog) shown : null;
    }

    private String text(int res) {
        return game.getString(res);
    }

    @Test
    public void localRulesStopTheRequest() {
        // The empty old password is reported first; then, with an old password given, the two
        // differing new passwords are reported.
        assertEquals(text(R.string.LayerChangePassword_dialog_error_old_password), save("", "secret2", "secret2").contentText.getText().toString());
        assertEquals(text(R.string.LayerChangePassword_dialog_error_password_not_match),
                save("secret1", "secret2", "secret3").contentText.getText().toString());
    }

    @Test
    public void wrongOldPasswordIsRefusedByTheServer() throws Exception {
        save("wrong-one", "secret2", "secret2");
        // The reply arrives on another thread, so the test polls until the latest dialog is a
        // MessageDialog tagged -1.
        MenuFixture.waitFor("the server's answer", () -> ShadowDialog.getLatestDialog() instanceof MessageDialog
                && ((MessageDialog) ShadowDialog.getLatestDialog()).tag == -1);
        // the old password still signs in
        String phone = ModelMoboUserInfo.getInstance().getUserPhoneNo();
        assertEquals("500010", MenuFixture.call(l -> MoboAPI.getInstance().authorize(phone, "secret1", l)).getCode());
    }

    @Test
    public void newPasswordIsSavedAndTheAccountTabComesBack() throws Exception {
        save("secret1", "secret2", "secret2");
        MenuFixture.waitFor("the success dialog", () -> ShadowDialog.getLatestDialog() instanceof MessageDialog
                && ((MessageDialog) ShadowDialog.getLatestDialog()).tag == 1);
        String phone = ModelMoboUserInfo.getInstance().getUserPhoneNo();
        // Signing in with secret2 now gives the same code the wrong-old-password test gets for the
        // unchanged secret1.
        assertEquals("500010", MenuFixture.call(l -> MoboAPI.getInstance().authorize(phone, "secret2", l)).getCode());

        MessageDialog done = (MessageDialog) ShadowDialog.getLatestDialog();
        // Calls the layer's dialog callback directly, with the dialog's own tag, instead of
        // clicking a button. It must bring back the main menu with the account tab selected.
        layer.onDialogResult(done, done.tag, 0);
        assertTrue(DialogManager.getInstance().getCurrentLayer() instanceof LayerMenuChatMain);
        assertTrue(DialogManager.getInstance().getCurrentLayer().findViewById(R.id.sdk_mobo_menu_main_tab_account).isSelected());
    }
}
