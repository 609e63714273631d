/*
 * Robolectric tests that show each login layer through DialogManager, type into its fields, click,
 * and check which layer or MessageDialog follows. Each test also checks the stored user state in
 * ModelMoboUserInfo and the server-side accounts in Accounts. setUp starts a game through
 * MenuFixture, zeroes the click guard's static time and selects language index 0, and tearDown
 * dismisses the SDK's keyboard dialog. clickForDialog notes how many dialogs had been shown before
 * a click and returns the newest MessageDialog after that mark, whose tag and text the tests
 * assert. newPhone makes fresh ten-digit numbers so that each registration starts from an unused
 * phone.
 */
package vn.lanbevan.mobo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import stub.server.Accounts;
import than.chi.mong.vn.game.mobo.FsGame;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.util.PhoneInformation;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.uis.MessageDialog;

/** The login screens as DialogManager shows them, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {
    /**
     * The activity from MenuFixture.startGame; every layer is built on it.
     */
    private FsGame game;

    @Before
    public void setUp() throws Exception {
        game = MenuFixture.startGame();
        // the click guard's time and the language index are static; each test starts its own clock
        Field last = SdkUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
        DialogManager.getInstance().changeLanguage(0);
    }

    /** The SDK dialog outlives the test's activity; it is closed while this test's looper runs. */
    @After
    public void tearDown() {
        DialogManager.getInstance().getKeyboardDialog().dismiss();
    }

    /**
     * Returns the layer it was given, so tests can show and query it in one line.
     */
    private BaseLayer show(BaseLayer layer) {
        DialogManager.getInstance().showLayer(layer);
        return layer;
    }

    private BaseLayer current() {
        return DialogManager.getInstance().getCurrentLayer();
    }

    private void type(BaseLayer layer, int id, String text) {
        ((EditText) layer.findViewById(id)).setText(text);
    }

    /** Clicks and waits for a MessageDialog shown after the click (the SDK may show its own dialog again meanwhile). */
    private MessageDialog clickForDialog(View button) throws InterruptedException {
        // Only dialogs shown after this count are considered, so an older MessageDialog never
        // satisfies the wait.
        final int before = ShadowDialog.getShownDialogs().size();
        MenuFixture.click(button);
        MenuFixture.waitFor("a dialog", () -> newMessageDialog(before) != null);
        // Queried again after the wait, since the wait's condition returns only a boolean.
        return newMessageDialog(before);
    }

    /**
     * Scans from the newest shown dialog back to the mark, so the latest MessageDialog wins;
     * returns null when none came after it.
     */
    private static MessageDialog newMessageDialog(int from) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= from; i--)
            if (shown.get(i) instanceof MessageDialog)
                return (MessageDialog) shown.get(i);
        return null;
    }

    /**
     * The country code label of a layer, which activationPin needs together with the phone.
     */
    private String prefix(BaseLayer layer) {
        return ((TextView) layer.findViewById(R.id.tv_select_country_code)).getText().toString();
    }

    private static String newPhone() {
        // With a non-negative nanoTime the suffix lies in 10000000..99999998; for example
        // 123456789 % 89999999 = 33456790, plus 10000000 gives 0943456790.
        return "09" + (10000000 + System.nanoTime() % 89999999);
    }

    @Test
    public void newPhoneIsRegisteredAndWelcomed() throws Exception {
        BaseLayer input = show(new InputPhoneLayer(game, "", ""));
        type(input, R.id.well_come_ed_phone, newPhone());
        // An unused phone goes straight to the welcome layer without asking for a password.
        MenuFixture.click(input.findViewById(R.id.well_come_bt_next));
        MenuFixture.waitFor("the welcome layer", () -> current() instanceof WelcomeMessageLayer);
        assertFalse(ModelMoboUserInfo.getInstance().isUserActive());
        // The stored token must belong to an account the server now knows.
        assertNotNull(Accounts.userIdForToken(ModelMoboUserInfo.getInstance().getUserAccessToken()));
    }

    @Test
    public void knownPhoneAsksForThePasswordAndAWrongOneIsRefused() throws Exception {
        // signIn gives the stored user a phone that already has the password secret1.
        MenuFixture.signIn("secret1");
        String phone = ModelMoboUserInfo.getInstance().getUserPhoneNo();
        BaseLayer input = show(new InputPhoneLayer(game, "", "(+84)"));
        type(input, R.id.well_come_ed_phone, phone);
        MenuFixture.click(input.findViewById(R.id.well_come_bt_next));
        MenuFixture.waitFor("the password layer", () -> current() instanceof SessionLayer);

        BaseLayer session = current();
        type(session, R.id.well_come_ed_phone, "wrong1");
        // A wrong password leaves the session layer in place and shows a dialog tagged -1.
        assertEquals(-1, clickForDialog(session.findViewById(R.id.well_come_bt_next)).tag);
        type(session, R.id.well_come_ed_phone, "secret1");
        MenuFixture.click(session.findViewById(R.id.well_come_bt_next));
        MenuFixture.waitFor("the welcome layer", () -> current() instanceof WelcomeMessageLayer);
        assertTrue(ModelMoboUserInfo.getInstance().isUserActive());
    }

    @Test
    public void aServiceMapRetriedAfterAWrongPasswordStillMapsTheGuest() throws Exception {
        MenuFixture.signIn("secret1");
        String phone = ModelMoboUserInfo.getInstance().getUserPhoneNo();
        // a device of its own: the guest mapped here is no other test's guest
        Bundle device = PhoneInformation.getInstance().getDeviceInfo();
        // A unique device id makes the server create a new guest for this test.
        device.putString("device_id", "map-device-" + System.nanoTime());
        MoboAPI.getInstance().setParams(device);
        // login_now signs in as that guest.
        MenuFixture.click(show(new InputPhoneLayer(game, "", "")).findViewById(R.id.login_now));
        MenuFixture.waitFor("the guest welcome", () -> current() instanceof WelcomeMessageLayer);
        String guestToken = ModelMoboUserInfo.getInstance().getUserAccessToken();

        // what the guest's phone entry does when the phone's account has not played this game (500062)
        ModelMoboUserInfo.getInstance().setUserPhoneNo(phone);
        // The map flag makes the session layer's sign-in merge the guest into the phone's account.
        ModelMoboUserInfo.getInstance().setMap(true);
        BaseLayer session = show(new SessionLayer(game));
        type(session, R.id.well_come_ed_phone, "wrong1");
        // The wrong password comes first, so the map is checked as a retry after that failure.
        assertEquals(-1, clickForDialog(session.findViewById(R.id.well_come_bt_next)).tag);
        type(session, R.id.well_come_ed_phone, "secret1");
        MenuFixture.click(session.findViewById(R.id.well_come_bt_next));
        MenuFixture.waitFor("the welcome layer", () -> current() instanceof WelcomeMessageLayer);
        // the guest was mapped into the account, which ends the guest's session
        assertNull(Accounts.userIdForToken(guestToken));
        // The flag is cleared once the map succeeds.
        assertFalse(ModelMoboUserInfo.getInstance().isMap());
    }

    @Test
    public void aRefusedPhoneOnTheGuestsPhoneEntryKeepsTheGuest() throws Exception {
        MenuFixture.click(show(new InputPhoneLayer(game, "", "")).findViewById(R.id.login_now));
        MenuFixture.waitFor("the guest welcome", () -> current() instanceof WelcomeMessageLayer);
        String id = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        BaseLayer input = show(new GuestInputPhoneLayer(game, "", ""));
        // A phone the layer refuses.
        type(input, R.id.welcome_input_phone, "12");
        MessageDialog error = clickForDialog(input.findViewById(R.id.welcome_bt_next));
        // The refusal's dialog is tagged -2, and its left button closes it.
        assertEquals(-2, error.tag);
        error.findViewById(R.id.message_dialog_button_left).performClick();
        // The guest's id, token and layer are all unchanged after the refusal.
        assertEquals(id, ModelMoboUserInfo.getInstance().getUserId());
        assertEquals(token, ModelMoboUserInfo.getInstance().getUserAccessToken());
        assertSame(input, current());
    }

    @Test
    public void emptyPhoneShowsTheInputDialog() throws Exception {
        BaseLayer input = show(new InputPhoneLayer(game, "", ""));
        type(input, R.id.well_come_ed_phone, "");
        MessageDialog dialog = clickForDialog(input.findViewById(R.id.well_come_bt_next));
        // An empty field gets the prompt to enter a phone, and the layer stays.
        assertEquals(game.getString(R.string.LayerInputPhone_dialog_input_phone), dialog.contentText.getText().toString());
        assertTrue(current() instanceof InputPhoneLayer);
    }

    @Test
    public void passwordResetChecksPinAndPassword() throws Exception {
        MenuFixture.signIn("secret1");
        String phone = ModelMoboUserInfo.getInstance().getUserPhoneNo();
        SessionLayer session = (SessionLayer) show(new SessionLayer(game));
        // The forget link leads to the layer that sets a new password with a PIN.
        MenuFixture.click(session.findViewById(R.id.well_come_forget));
        MenuFixture.waitFor("the reset layer", () -> current() instanceof CreateNewPasswordLayer);
        BaseLayer reset = current();

        // a password that fails SdkUtils.isValidPassword never reaches the server
        type(reset, R.id.well_come_ed_phone0, "1234");
        type(reset, R.id.well_come_ed_phone, "a b");
        assertEquals(game.getString(R.string.error_pass),
                clickForDialog(reset.findViewById(R.id.well_come_bt_next)).contentText.getText().toString());

        // Accounts.resetPin returns the PIN the server issued for that phone and prefix.
        String pin = Accounts.resetPin(phone, "(+84)");
        // A wrong PIN is always different from the real one: "1111" when the real PIN is "0000",
        // otherwise "0000".
        type(reset, R.id.well_come_ed_phone0, pin.equals("0000") ? "1111" : "0000");
        type(reset, R.id.well_come_ed_phone, "secret2");
        assertEquals(-1, clickForDialog(reset.findViewById(R.id.well_come_bt_next)).tag);

        type(reset, R.id.well_come_ed_phone0, pin);
        MessageDialog done = clickForDialog(reset.findViewById(R.id.well_come_bt_next));
        // Success is tagged 1, and its left button leads to the welcome layer.
        assertEquals(1, done.tag);
        ((View) done.findViewById(R.id.message_dialog_button_left)).performClick();
        MenuFixture.waitFor("the welcome layer", () -> current() instanceof WelcomeMessageLayer);
    }

    @Test
    public void freePhoneIsLinkedAndActivatedByPin() throws Exception {
        BaseLayer input = show(new InputPhoneLayer(game, "", ""));
        MenuFixture.click(input.findViewById(R.id.login_now));
        MenuFixture.waitFor("the guest welcome", () -> current() instanceof WelcomeMessageLayer);

        // LoginView links a phone to the signed-in guest.
        BaseLayer link = show(new LoginView(game, "", ""));
        String phone = newPhone();
        type(link, R.id.well_come_ed_phone, phone);
        MenuFixture.click(link.findViewById(R.id.well_come_bt_next));
        MenuFixture.waitFor("the activation layer", () -> current() instanceof ActiveAccountView);

        BaseLayer activate = current();
        // The PIN the server issued, looked up with the prefix the link layer shows.
        String pin = Accounts.activationPin(phone, prefix(link));
        type(activate, R.id.well_come_ed_phone0, pin.equals("0000") ? "1111" : "0000");
        type(activate, R.id.well_come_ed_phone, "secret1");
        assertEquals(-1, clickForDialog(activate.findViewById(R.id.well_come_bt_next)).tag);
        // A wrong PIN leaves the account inactive.
        assertFalse(ModelMoboUserInfo.getInstance().isUserActive());

        type(activate, R.id.well_come_ed_phone0, pin);
        // The right PIN gives a dialog tagged 0 and an active account.
        assertEquals(0, clickForDialog(activate.findViewById(R.id.well_come_bt_next)).tag);
        assertTrue(ModelMoboUserInfo.getInstance().isUserActive());
    }

    @Test
    public void selfActivationSmsShowsOnItsOwnDialogOnly() throws Exception {
        MenuFixture.click(show(new InputPhoneLayer(game, "", "")).findViewById(R.id.login_now));
        MenuFixture.waitFor("the guest welcome", () -> current() instanceof WelcomeMessageLayer);
        BaseLayer link = show(new LoginView(game, "", ""));
        type(link, R.id.well_come_ed_phone, newPhone());
        MenuFixture.click(link.findViewById(R.id.well_come_bt_next));
        MenuFixture.waitFor("the activation layer", () -> current() instanceof ActiveAccountView);

        // the fourth code asked for is refused with the SMS to text for self activation
        BaseLayer activate = current();
        MessageDialog sms = null;
        // The dialog kept is the one from the third tap.
        for (int i = 0; i < 3; i++)
            sms = clickForDialog(activate.findViewById(R.id.well_come_forget));
        // The SMS view is visible only on the refusal of a further code.
        assertEquals(View.VISIBLE, sms.findViewById(R.id.message_dialog_sms).getVisibility());
        type(activate, R.id.well_come_ed_phone0, "0");
        type(activate, R.id.well_come_ed_phone, "secret1");
        MessageDialog wrongPin = clickForDialog(activate.findViewById(R.id.well_come_bt_next));
        // The wrong PIN dialog must not show the SMS view left from that refusal.
        assertEquals(View.GONE, wrongPin.findViewById(R.id.message_dialog_sms).getVisibility());
    }

    @Test
    public void sdkKeyboardTypesIntoTheTouchedField() throws Exception {
        BaseLayer input = show(new InputPhoneLayer(game, "", ""));
        EditText phone = (EditText) input.findViewById(R.id.well_come_ed_phone);
        phone.setText("");
        long now = SystemClock.uptimeMillis();
        // A touch down on the field opens the SDK keyboard for that field.
        phone.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        KeyboardView keyboard = (KeyboardView) DialogManager.getInstance().getKeyboardDialog().findViewById(R.id.keyboard_view);
        assertEquals(View.VISIBLE, keyboard.getVisibility());

        // getOnKeyboardActionListener is protected in KeyboardView, so it is reached by
        // reflection.
        Method m = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        m.setAccessible(true);
        KeyboardView.OnKeyboardActionListener keys = (KeyboardView.OnKeyboardActionListener) m.invoke(keyboard);
        keys.onKey('0', null);
        keys.onKey('9', null);
        keys.onKey('8', null);
        // -5 is Keyboard.KEYCODE_DELETE and removes the 8 just typed, which leaves "09".
        keys.onKey(-5, null);
        assertEquals("09", phone.getText().toString());
        // -3 is Keyboard.KEYCODE_CANCEL, which must hide the keyboard.
        keys.onKey(-3, null);
        assertEquals(View.GONE, keyboard.getVisibility());
    }
}
