/*
 * Robolectric tests that drive the SDK's in-game menu inside a signed-in game that MenuFixture
 * starts before each test and finishes after it. Tests open the menu hub through DialogManager and
 * identify the tab on screen by the view placed in its content frame. Private fields of services,
 * menus and the server-side ChatStore are read by reflection. The Me button and log window
 * services are run by hand: each is built from the start intent the game queued and then given its
 * start commands. Results that arrive later are polled with MenuFixture.waitFor.
 */
package vn.lanbevan.mobo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stub.server.Accounts;
import stub.server.ChatHttp;
import than.chi.mong.vn.game.mobo.FsGame;
import vn.lanbevan.mobo.model.GameInfo;
import vn.lanbevan.mobo.model.ModelDomain;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.ModelNotificationSettings;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatRecent;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatComposeChat;
import vn.lanbevan.mobo.showlogwindown.LogWindowManager;
import vn.lanbevan.mobo.showlogwindown.ShowLogService;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.view.chatmenu.AccountView;
import vn.lanbevan.mobo.view.chatmenu.ChatRecentView;
import vn.lanbevan.mobo.view.chatmenu.DeviceInfoDialog;
import vn.lanbevan.mobo.view.chatmenu.GameListUtils;
import vn.lanbevan.mobo.view.chatmenu.GameListView;
import vn.lanbevan.mobo.view.chatmenu.GameUnsupportView;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.Preference;

/** The menu hub's tabs, the Me button's drag and badge, and the debug log window. */
@RunWith(RobolectricTestRunner.class)
public class MenuTabsTest {
    /**
     * The activity started for each test; it is the Context for strings and broadcasts, and its
     * shadow reports the activities and services it started.
     */
    private FsGame game;

    @Before
    public void setUp() throws Exception {
        game = MenuFixture.startSignedIn();
    }

    @After
    public void tearDown() {
        // This is a static, so the maintenance message one test sets would otherwise remain for
        // every later test in the same process.
        ChatHttp.gamesMaintenance = null;
        MenuFixture.finishGame();
    }

    /**
     * Returns the first child of the hub's content frame, which is the view of the tab on screen;
     * DialogManager.gameListLayer must already be set, or findViewById is called on null and
     * throws.
     */
    private Object tabContent() {
        ViewGroup content = (ViewGroup) DialogManager.gameListLayer.findViewById(R.id.sdk_mobo_menu_main_fl_content);
        return content.getChildAt(0);
    }

    /** A private (or, for a Class, static) field's value. */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // For a Class owner the field is looked up on that class, and f.get ignores its argument
        // for a static field; for an instance only fields declared by its exact runtime class are
        // found, not inherited ones.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void gameListShowsTheServersGamesAndATapOpensOrLaunchesThem() throws Exception {
        // Sets the media base, which the expected icon URL further down is built from.
        ModelDomain.getInstance().setUrlMoboMedia(game.getString(R.string.url_mobo_media));
        // Picasso records the image URLs asked for (a blank bitmap each, no download); a new one per test,
        // since the last test's loader thread has ended
        final List<String> images = new CopyOnWriteArrayList<String>();
        // Replaces Picasso's static singleton field, so code that asks Picasso for its shared
        // instance gets this one, with the recording handler added.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, new Picasso.Builder(game).addRequestHandler(new RequestHandler() {
            @Override
            public boolean canHandleRequest(Request data) {
                // List.add always returns true, so this handler records and claims every request
                // that reaches it.
                return images.add(data.uri.toString()); // resources go to Picasso's own handler first
            }

            @Override
            public Result load(Request request, int networkPolicy) {
                // A 1x1 bitmap completes each load without any network.
                return new Result(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), Picasso.LoadedFrom.NETWORK);
            }
        }).build());
        // Tab index 0 is the games tab.
        DialogManager.getInstance().showGameList(0);
        GameListView view = (GameListView) tabContent();
        ListView list = (ListView) view.findViewById(R.id.rotate_header_grid_view_frame);
        // The ListView wraps its adapter in a HeaderViewListAdapter because it has header or
        // footer views; unwrapping it gives the games adapter, whose count is polled while the
        // games load.
        final BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        MenuFixture.waitFor("the games", () -> adapter.getCount() > 0);

        // A null convertView makes the adapter build a fresh row for item 0; its name text is
        // reused below as the package name.
        View row = adapter.getView(0, null, list);
        String name = ((TextView) row.findViewById(R.id.textView1)).getText().toString();
        // The expected icon is the media base plus the path for game 1 at hdpi density.
        String icon = ModelDomain.getInstance().getUrlMoboMedia() + "/images/games/icon_image/hdpi/1.png";
        MenuFixture.waitFor("the icon from the media host", () -> images.contains(icon));
        MenuFixture.click(row.findViewById(R.id.game_list_layout));
        // The game is not installed yet, so the tap is expected to open its media page with
        // ACTION_VIEW.
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://127.0.0.1:18080/media/games/1", open.getDataString());

        // once the game (package = its name in the stand-in's catalogue) is installed, a tap launches it
        PackageInfo installed = new PackageInfo();
        installed.packageName = name;
        installed.versionName = "1.0";
        // Registering the package in Robolectric's PackageManager makes it count as installed.
        shadowOf(game.getPackageManager()).installPackage(installed);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = name;
        launcher.activityInfo.name = name + ".Main";
        // Makes a MAIN/LAUNCHER query for that package resolve to an activity named name +
        // ".Main", so a launch intent exists.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(name), launcher);
        // After the refresh a new row is built rather than reusing the old one, so the tap reads
        // the installed state.
        view.refreshApps();
        MenuFixture.click(adapter.getView(0, null, list).findViewById(R.id.game_list_layout));
        assertEquals(name, shadowOf(game).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void aGameWithNoMutualFriendsShowsTheNoFriendLineOrItsDownloads() throws Exception {
        // The game reports a download count of "7" and a friend total of "0" with no items.
        GameInfo none = Message.GSON.fromJson("{\"download\":\"7\",\"mutual_friends\":{\"total\":\"0\",\"items\":[]}}", GameInfo.class);
        // The signed-in user is active here, so the no-friend line is expected, with its newlines
        // removed.
        assertEquals(game.getString(R.string.sdk_mobo_gamelist_friend_play_with_you_no_friend).replace("\n", ""),
                GameListUtils.getInstance().getFriendText(none));
        // With the user inactive, the same game's text is expected to start with the download
        // count, "7".
        ModelMoboUserInfo.getInstance().setUserActive(false);
        assertTrue(GameListUtils.getInstance().getFriendText(none).startsWith("7"));
    }

    @Test
    public void gameListInMaintenanceShowsTheUnsupportedView() throws Exception {
        ChatHttp.gamesMaintenance = "back at noon";
        DialogManager.getInstance().showGameList(0);
        // The games view is placed first and replaced only once the maintenance answer comes back,
        // which the wait below polls for.
        assertTrue(tabContent() instanceof GameListView);
        MenuFixture.waitFor("the maintenance answer", () -> tabContent() instanceof GameUnsupportView);
        assertTrue(ModelMoboChat.getInstance().isGameMaintain());
        assertEquals("back at noon", ModelMoboChat.getInstance().getGameMaintainMessage());
    }

    @Test
    public void accountSettingsStoreNotificationsAndSwitchLanguage() throws Exception {
        ChatAPI.getInstance().createPrivateKey();
        // Tab index 3 is the account tab.
        DialogManager.getInstance().showGameList(3);
        MenuFixture.click(((AccountView) tabContent()).findViewById(R.id.layout_thongbao));
        BaseLayer settings = DialogManager.getInstance().getCurrentLayer();
        assertTrue(settings instanceof AccountSettingLayer);

        MenuFixture.click(settings.findViewById(R.id.layout_thongbao));
        // The confirm dialog is the latest one Robolectric saw shown; its retry button confirms
        // the change.
        ShadowDialog.getLatestDialog().findViewById(R.id.sdk_mobo_dialog_chat_error_tv_retry).performClick();
        assertEquals("true", Preference.getInstance().get(MeButtonPopup.NOTIFY_MESSAGE_KEY));
        assertEquals(game.getString(R.string.sdk_mobo_gamelist_account_tb_tt_off),
                ((TextView) settings.findViewById(R.id.tv_tb_tt)).getText().toString());

        // Flips between the two language indexes: 0 gives 1 and 1 gives 0.
        int other = 1 - DialogManager.getInstance().getLanguage();
        MenuFixture.click(settings.findViewById(R.id.re_layout_language_parent));
        ((ListView) settings.findViewById(R.id.list_country)).performItemClick(null, other, other);
        assertEquals(other, DialogManager.getInstance().getLanguage());
        // Changing the language puts a new AccountSettingLayer in place of the old one, so the old
        // reference can no longer be used.
        BaseLayer rebuilt = DialogManager.getInstance().getCurrentLayer();
        assertTrue(rebuilt != settings && rebuilt instanceof AccountSettingLayer);

        MenuFixture.click(rebuilt.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_back));
        assertSame(DialogManager.gameListLayer, DialogManager.getInstance().getCurrentLayer());
        assertTrue(tabContent() instanceof AccountView);
        // The server-side map from user id to language index, read from ChatStore's static field.
        Map<?, ?> byUser = (Map<?, ?>) field(Class.forName("stub.server.ChatStore"), "languages");
        String me = Accounts.userIdForToken(ModelMoboUserInfo.getInstance().getUserAccessToken());
        // Integer.valueOf boxes the index so equals compares it with the boxed value stored in the
        // map.
        MenuFixture.waitFor("the language sent", () -> Integer.valueOf(other).equals(byUser.get(me)));
    }

    @Test
    public void leftMenuChatItemOpensTheRecentChatsAfterTheHubWasClosedAndATapOpensOne() throws Exception {
        // Seeds one recent chat with group id "1_7" and last message "hi there"; the list below
        // should show exactly this row.
        ModelManagement.getInstance().addOrUpdateChatRecent(
                new DBModelChatRecent(3000L, "1_7", "hi there", "10:00", "01/01/2024", 3000L, "", 2, "7", 0));
        // showMebtn only queues a start of METouchService; building the service from that intent
        // and calling startCommand runs it.
        DialogManager.getInstance().showMebtn();
        ServiceController<METouchService> controller = Robolectric.buildService(METouchService.class,
                shadowOf(game).getNextStartedService()).create();
        controller.startCommand(0, 1);
        // The left menu's chat item, reached through the service's private leftMenu and its
        // rootView.
        View chatItem = ((View) field(field(controller.get(), "leftMenu"), "rootView")).findViewById(R.id.popup_chat_left);
        // the game's resume has settled; the hub, on its games tab, is the last screen closed
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        DialogManager.getInstance().showGameList(0);
        final LayerMenuChatMain closed = DialogManager.gameListLayer;
        // Closing the hub must leave DialogManager able to show a layer again, or the chat item
        // below could not open one.
        MenuFixture.click(closed.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_close));
        assertTrue(DialogManager.getInstance().canShowLayer());

        MenuFixture.click(chatItem);
        // The chat item must build a new hub, distinct from the closed one, whose tab is the
        // recent chats.
        MenuFixture.waitFor("the chat tab", () -> DialogManager.gameListLayer != null
                && DialogManager.gameListLayer != closed && tabContent() instanceof ChatRecentView);
        assertSame(DialogManager.gameListLayer, DialogManager.getInstance().getCurrentLayer());
        assertTrue(DialogManager.getInstance().getKeyboardDialog().isShowing());
        // The service is no longer needed; the rest is read from the hub.
        controller.destroy();
        ListView list = (ListView) ((ChatRecentView) tabContent()).findViewById(R.id.sdk_mobo_menu_chat_recent_lv);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("hi there", ((TextView) row.findViewById(R.id.sdk_mobo_chat_tv_last_message)).getText().toString());

        // Tapping the row opens the compose layer and makes the seeded group the current session.
        list.performItemClick(row, 0, 0);
        assertTrue(DialogManager.getInstance().getCurrentLayer() instanceof LayerMenuChatComposeChat);
        assertEquals("1_7", SessionManagement.getInstance().getCurGroupId());
    }

    /**
     * Builds an event with down time and event time both set to now and meta state 0, dispatches
     * it, then recycles it back to MotionEvent's pool.
     */
    private static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void meButtonSnapsToAnEdgeSavesItAndShowsTheChatBadge() throws Exception {
        DialogManager.getInstance().showMebtn();
        ServiceController<METouchService> controller = Robolectric.buildService(METouchService.class,
                shadowOf(game).getNextStartedService()).create();
        controller.startCommand(0, 1);
        // The bubble is the service's private field; its window layout params hold the on-screen
        // position.
        MeButtonPopup bubble = (MeButtonPopup) field(controller.get(), "bubble");
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) bubble.mParentView.getLayoutParams();
        int startX = at.x;
        int startY = at.y;
        // Starting away from the left edge makes the snap to x = 0 an actual change.
        assertTrue(startX > 0);

        // dragged to near the left side, half way down: it snaps to the left edge
        touch(bubble.mParentView, MotionEvent.ACTION_DOWN, startX + 10, startY + 10);
        touch(bubble.mParentView, MotionEvent.ACTION_MOVE, 30, startY + 20);
        touch(bubble.mParentView, MotionEvent.ACTION_UP, 30, startY + 20);
        at = (WindowManager.LayoutParams) bubble.mParentView.getLayoutParams();
        // x snaps to the left edge, while y follows the finger's 10 px move: 100 + (120 - 110) =
        // 110.
        assertEquals(0, at.x);
        assertEquals(startY + 10, at.y);

        // A chat broadcast carrying an unread count of "3" and a text; the bubble badge and the
        // right menu should both show it.
        Intent chat = new Intent(ChatUtils.getInstance().chatReceiverAction);
        chat.putExtra("message", "{\"message\":\"hello from Lan\",\"number\":\"3\",\"type\":\"CHAT\"}");
        game.sendBroadcast(chat);
        // Gives the receiver and any UI work it posts 200 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, bubble.mParentView.findViewById(R.id.sdk_mobo_tab_chat_rl_messages_notification).getVisibility());
        assertEquals("3", ((TextView) bubble.mParentView.findViewById(R.id.sdk_mobo_tab_chat_tv_notify_messages)).getText().toString());
        FloatingMenu menu = (FloatingMenu) field(controller.get(), "rightMenu");
        assertTrue(menu.messageShowing);
        assertEquals("hello from Lan", ((TextView) ((View) field(menu, "mParentView")).findViewById(R.id.tv_mess_chat)).getText().toString());

        // hiding keeps the snapped place for the next show
        DialogManager.getInstance().hideMebtn();
        // hideMebtn queues another start of the service; running it as start id 2 stores the
        // position as strings.
        controller.withIntent(shadowOf(game).getNextStartedService()).startCommand(0, 2);
        assertEquals("0", Preference.getInstance().get("mebuttonXPosition"));
        assertEquals(String.valueOf(startY + 10), Preference.getInstance().get("mebuttonYPosition"));
        controller.destroy();
    }

    @Test
    public void debugPhoneShowsDeviceInfoAndTheLogWindowGetsTheSdkLog() throws Exception {
        // Both constructor strings are empty; only the phone field is used below.
        InputPhoneLayer input = new InputPhoneLayer(game, "", "");
        DialogManager.getInstance().showLayer(input);
        ((EditText) input.findViewById(R.id.well_come_ed_phone)).setText("123456789101112");
        MenuFixture.click(input.findViewById(R.id.well_come_bt_next));
        Dialog info = null;
        // Keeps the last DeviceInfoDialog shown; if none was shown, info stays null and the next
        // line throws.
        for (Dialog d : ShadowDialog.getShownDialogs())
            info = d instanceof DeviceInfoDialog ? d : info;
        assertTrue(info.isShowing());
        assertTrue(((TextView) info.findViewById(R.id.tv_content)).getText().toString().startsWith("Device id : "));

        Intent start = shadowOf(game).getNextStartedService();
        // Skips queued service starts until ShowLogService; if none was queued,
        // getNextStartedService returns null and the loop throws.
        while (!ShowLogService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(game).getNextStartedService(); // the Me button's commands come first
        }
        ServiceController<ShowLogService> log = Robolectric.buildService(ShowLogService.class, start).create();
        log.startCommand(0, 1);
        // a line the SDK logs reaches the window
        MenuFixture.call(l -> ChatAPI.getInstance().gameList(0, 2, "hdpi", l));
        // The window's message lines sit under its private logWindow and mParentView fields.
        ViewGroup lines = (ViewGroup) ((ViewGroup) field(field(log.get(), "logWindow"), "mParentView"))
                .findViewById(R.id.layout_content_message);
        boolean found = false;
        for (int i = 0; i < lines.getChildCount(); i++)
            found |= ((TextView) lines.getChildAt(i)).getText().toString().contains("goto api ~~> gameList");
        assertTrue("the log window shows the SDK's line", found);
        // The log service is stopped through its manager before the controller destroys it.
        LogWindowManager.getInstance().stopLogService();
        log.destroy();
    }
}
