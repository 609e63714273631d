/*
 * Robolectric tests of the floating Me button and of the tabbed menu hub, both reached through the
 * DialogManager singleton. Every test starts from a signed-in game and switches the event tab on.
 * Tests then flip ModelNotificationSettings flags in place of server settings before opening a
 * screen. Button tests take the service intent DialogManager asked for, run it through a
 * METouchService built by Robolectric and read DialogManager's static flags. Hub tests call
 * showGameList with a tab index and inspect the single view in the hub's content frame.
 */
package vn.lanbevan.mobo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import than.chi.mong.vn.game.mobo.FsGame;
import vn.lanbevan.mobo.model.ModelNotificationSettings;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.view.chatmenu.AccountView;
import vn.lanbevan.mobo.view.chatmenu.GameListView;
import vn.lanbevan.mobo.view.chatmenu.GameUnsupportView;
import vn.lanbevan.sdk.event.uis.GuiManager;

/** The floating Me button and the menu hub it opens. */
@RunWith(RobolectricTestRunner.class)
public class MenuHubTest {
    /**
     * The signed-in game activity; its shadow holds the service intents that DialogManager starts.
     */
    private FsGame game;

    @Before
    public void setUp() throws Exception {
        game = MenuFixture.startSignedIn();
        // The settings object is a process-wide singleton, so the event flag is set again before
        // each test; tests that need a tab off clear its flag themselves.
        ModelNotificationSettings.getInstance().setEvent(true);
    }

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so the next startSignedIn never meets a game still
        // running.
        MenuFixture.finishGame();
    }

    /**
     * Consumes the next intent queued by startService, so calls must follow the order in which
     * commands were sent; fails if nothing was queued, if the target is not METouchService or if
     * the "mebtn" extra differs.
     */
    private Intent nextServiceCommand(String command) {
        Intent intent = shadowOf(game).getNextStartedService();
        assertNotNull(intent);
        assertEquals(METouchService.class.getName(), intent.getComponent().getClassName());
        assertEquals(command, intent.getStringExtra("mebtn"));
        return intent;
    }

    @Test
    public void meButtonIsShownAndHiddenThroughTheService() {
        DialogManager.getInstance().showMebtn();
        Intent show = nextServiceCommand("showMebtn");
        // Robolectric only records startService calls; the test builds the service from the
        // captured intent and runs onStartCommand itself, which is where the button is actually
        // shown.
        ServiceController<METouchService> service = Robolectric.buildService(METouchService.class, show).create();
        service.startCommand(0, 1);
        assertTrue("the button is up", DialogManager.layerFlag);
        assertEquals(1, METouchService.displayMode);

        DialogManager.getInstance().hideMebtn();
        // The same service instance gets the hide command under start id 2, as a second
        // startService would deliver it.
        service.withIntent(nextServiceCommand("hideMebtn")).startCommand(0, 2);
        assertFalse("the button is gone", DialogManager.layerFlag);
        assertFalse(DialogManager.mebtnEnabled);
        service.destroy();
    }

    @Test
    public void meButtonStaysHiddenWhenTheServerTurnedItOff() {
        ModelNotificationSettings.getInstance().setMeButton(false);
        // layerFlag is static and may still be true from another test; clearing it makes the
        // assertion below depend on this show command alone.
        DialogManager.layerFlag = false;
        DialogManager.getInstance().showMebtn();
        Robolectric.buildService(METouchService.class, nextServiceCommand("showMebtn")).create().startCommand(0, 1);
        assertFalse(DialogManager.layerFlag);
    }

    /**
     * Asserts that the current layer is the hub and that its content frame holds exactly one
     * child, so switching tabs must replace the view rather than stack a new one.
     */
    private Object tabContent() {
        BaseLayer layer = DialogManager.getInstance().getCurrentLayer();
        assertTrue(layer instanceof LayerMenuChatMain);
        ViewGroup content = (ViewGroup) layer.findViewById(R.id.sdk_mobo_menu_main_fl_content);
        assertEquals(1, content.getChildCount());
        return content.getChildAt(0);
    }

    @Test
    public void hubShowsEachTabTheServerLeftOn() {
        DialogManager.getInstance().showGameList(0);
        assertTrue(tabContent() instanceof GameListView);
        LayerMenuChatMain hub = DialogManager.gameListLayer;
        assertTrue(hub.findViewById(R.id.sdk_mobo_menu_main_tab_game).isSelected());

        // A second call with index 3 reuses the hub already open, swaps the games view for
        // AccountView and moves the selected state from one tab button to the other.
        DialogManager.getInstance().showGameList(3);
        assertSame(hub, DialogManager.getInstance().getCurrentLayer());
        assertTrue(tabContent() instanceof AccountView);
        assertFalse(hub.findViewById(R.id.sdk_mobo_menu_main_tab_game).isSelected());
        assertTrue(hub.findViewById(R.id.sdk_mobo_menu_main_tab_account).isSelected());
    }

    @Test
    public void tabsTheServerTurnedOffShowTheUnsupportedView() {
        // With both flags off, index 0 and index 2 each get a GameUnsupportView in place of their
        // normal content.
        ModelNotificationSettings.getInstance().setGame(false);
        ModelNotificationSettings.getInstance().setEvent(false);
        DialogManager.getInstance().showGameList(0);
        assertTrue(tabContent() instanceof GameUnsupportView);
        DialogManager.getInstance().showGameList(2);
        assertTrue(tabContent() instanceof GameUnsupportView);
    }

    @Test
    public void tappingATabSwitchesTheContentAndTheEventTabReopensItsPage() {
        DialogManager.getInstance().showGameList(3);
        LayerMenuChatMain hub = DialogManager.gameListLayer;
        // The games flag is cleared after the hub is built, so the tap must consult the settings
        // at switch time, not when the hub was made.
        ModelNotificationSettings.getInstance().setGame(false);
        MenuFixture.click(hub.findViewById(R.id.sdk_mobo_menu_main_tab_game));
        assertTrue(tabContent() instanceof GameUnsupportView);
        assertTrue(hub.findViewById(R.id.sdk_mobo_menu_main_tab_game).isSelected());

        // the welcome's notice starts the event SDK with the user's token; the event page, once
        // closed, opens again on the next tap of its tab
        MoboSDK.getInstance().onSdkNotify("LoginSDK", -3, "");
        // The first tap on the event tab opens the GuiManager dialog, which must be showing before
        // its close button is used.
        MenuFixture.click(hub.findViewById(R.id.sdk_mobo_menu_main_tab_event));
        assertTrue(GuiManager.getInstance().getMedialog().isShowing());
        GuiManager.getInstance().getCurrentLayer().closeButton.performClick();
        // Drains the main looper so whatever the close tap queued has run before isShowing is
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(GuiManager.getInstance().getMedialog().isShowing());
        // The second tap must show the dialog again even though it was closed.
        MenuFixture.click(hub.findViewById(R.id.sdk_mobo_menu_main_tab_event));
        assertTrue(GuiManager.getInstance().getMedialog().isShowing());
    }
}
