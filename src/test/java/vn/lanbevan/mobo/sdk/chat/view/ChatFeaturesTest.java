/*
 * Robolectric tests that drive the chat screens through DialogManager and check what reaches the
 * chat server, other signed-in SmartFox peers and the local store. Before each test, setUp clears
 * the static DialogManager instance, the click guard's time and the game list layer, and only then
 * builds a new ChatFixture that provides the activity and the registered user "me". Several
 * helpers recur across the tests. invitesMe posts a friend invite over HTTP as another user, and
 * befriend follows it with my acceptance through ChatAPI. current blocks until DialogManager shows
 * a layer of the wanted class, and tap advances the main looper's clock before clicking. Several
 * checks read static lists on the layer classes rather than their adapters.
 */
package vn.lanbevan.mobo.sdk.chat.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vn.lanbevan.mobo.sdk.chat.ChatFixture.api;
import static vn.lanbevan.mobo.sdk.chat.ChatFixture.register;
import static vn.lanbevan.mobo.sdk.chat.ChatFixture.setStatic;
import static vn.lanbevan.mobo.sdk.chat.ChatFixture.waitFor;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSDataWrapper;
import com.smartfoxserver.v2.entities.data.SFSObject;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.BlockingQueue;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.requests.ExtensionRequest;
import stub.server.ChatHttp;
import vn.lanbevan.mobo.model.*;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.ChatFixture;
import vn.lanbevan.mobo.sdk.chat.ChatFixture.Peer;
import vn.lanbevan.mobo.sdk.chat.adapter.AdapterMenuChatSettingGroupMembers;
import vn.lanbevan.mobo.sdk.chat.adapter.EmoticonFactory;
import vn.lanbevan.mobo.sdk.chat.db.DatabaseService;
import vn.lanbevan.mobo.sdk.chat.db.model.*;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.*;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.*;
import vn.lanbevan.mobo.view.LayerMenuChatMain;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * The chat jobs around the conversation (the hub's entries, GM support, new chat, group pages,
 * settings, add friend, assistant inbox, admin notices, failed sends, emoticons) against the
 * stand-in chat server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFeaturesTest {

    private Activity activity;
    private RegisterResponse me;
    /**
     * Built anew in setUp and closed in tearDown; activity and me are read from it once per test.
     */
    private ChatFixture fixture;

    private static SessionManagement session() {
        return SessionManagement.getInstance();
    }

    private static ModelManagement store() {
        return ModelManagement.getInstance();
    }

    private static DialogManager dialogs() {
        return DialogManager.getInstance();
    }

    /**
     * A static list on the conversation layer, so the tests can read the shown rows without
     * holding that layer.
     */
    private static List<DBModelChatMessage> rows() {
        return LayerMenuChatComposeChat.listChatMessages;
    }

    /**
     * Also static, filled by the new chat screen as friend pages load.
     */
    private static List<ModelFriend> friends() {
        return LayerMenuChatComposeMessage.listFriend;
    }

    @Before
    public void setUp() throws Exception {
        // Static state outlives a Robolectric test, so the singleton field is cleared by
        // reflection before the fixture starts.
        setStatic(DialogManager.class, "instance", null);
        setStatic(SdkUtils.class, "lastClickTime", 0L); // the clock restarts each test
        DialogManager.gameListLayer = null;
        fixture = new ChatFixture("chat-features");
        activity = fixture.activity;
        me = fixture.me;
    }

    @After
    public void tearDown() {
        // The fixture closes first; a dialog still open from the test is dismissed afterwards.
        fixture.close();
        if (DialogManager.dialog != null)
            DialogManager.dialog.dismiss();
    }

    /** The user asks me for friendship: F_FRIEND_INVITE posted as the user's own app does. */
    private void invitesMe(RegisterResponse user) throws Exception {
        // The key is the first 10 characters of the MD5 of the Base64 form of token plus id;
        // NO_WRAP keeps a trailing newline out of the hashed text.
        String key = SecurityUtils.getMD5(Base64.encodeToString((user.getAccessToken() + user.getMoboId()).getBytes(),
                Base64.NO_WRAP)).substring(0, 10);
        // The from/to JSON names the inviter and me, and it is RC4-encrypted with that key.
        String data = SecurityUtils.encryptRC4(key, "{\"from\":\"" + user.getMoboId() + "\",\"to\":\"" + me.getMoboId() + "\"}");
        // Only data is URL-encoded, and it is encoded twice; command and token go into the form
        // body as they are.
        String body = "command=F_FRIEND_INVITE&token=" + user.getAccessToken() + "&data="
                + URLEncoder.encode(URLEncoder.encode(data, "UTF-8"), "UTF-8");
        // setDoOutput turns the request into a POST to the API URL that ModelDomain holds.
        HttpURLConnection http = (HttpURLConnection) new URL(ModelDomain.getInstance().getUrlMoboApi()).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(body.getBytes("UTF-8"));
        // The "\A" delimiter makes next() return the whole response body, which must carry code
        // "1".
        try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
            assertTrue(in.useDelimiter("\\A").next().contains("\"code\":\"1\""));
        }
    }

    private void befriend(RegisterResponse user) throws Exception {
        invitesMe(user);
        // After my acceptance both users are friends, which is what the friend lists below need.
        api(l -> ChatAPI.getInstance().friendAccept(user.getMoboId(), l));
    }

    private static <T> T current(Class<T> type) throws InterruptedException {
        waitFor(() -> type.isInstance(dialogs().getCurrentLayer()));
        return type.cast(dialogs().getCurrentLayer());
    }

    /** Taps a view once the click guard's interval has passed. */
    private static void tap(View view) {
        // A full second of looper time passes first, so the click is not dropped as too close to
        // the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        // Runs whatever the click posted before the test reads the result.
        ShadowLooper.idleMainLooper();
    }

    /** The params of the next extension event cmd, or null. */
    private static SFSObject next(BlockingQueue<BaseEvent> events, String cmd) throws InterruptedException {
        BaseEvent event = ChatFixture.next(events, cmd);
        // ChatFixture.next yields null when no event with that cmd arrives, and that null is
        // passed on.
        return event == null ? null : (SFSObject) event.getArguments().get("params");
    }

    /**
     * Counts the assistant or admin inbox messages of one room; the tests pass "1" after friend
     * invites and "2" after admin notices.
     */
    private static int inbox(String room) {
        int n = 0;
        for (DBModelMoboMessage m : store().getListMoboMessage())
            n += room.equals(m.getGroupId()) ? 1 : 0;
        return n;
    }

    private static void send(LayerMenuChatComposeChat layer, String text) {
        ((EditText) layer.findViewById(R.id.sdk_mobo_footer_menu_chat_compose_et_input)).setText(text);
        tap(layer.findViewById(R.id.sdk_mobo_footer_menu_chat_compose_btn_submit));
    }

    @Test
    public void gmSupportFromTheHubShowsHistoryWithTheDoneMarkerAndSends() throws Exception {
        // The expected group id below is built from this support id, so the test waits until it
        // has loaded.
        waitFor(() -> "100000000".equals(ModelMoboChat.getInstance().getModelSupportUser().getUserId()));
        ChatHttp.gmSays(me.getMoboId(), "Chao ban");
        ChatHttp.gmSays(me.getMoboId(), "<server_notify>issue done");

        // With -1 the hub goes straight to a conversation, which must be the pair of me and the
        // support id.
        dialogs().showGameList(-1);
        LayerMenuChatComposeChat layer = current(LayerMenuChatComposeChat.class);
        // The two GM lines sent above make the history.
        waitFor(() -> rows().size() == 2);
        assertEquals(ChatUtils.genGroupId(me.getMoboId(), "100000000"), session().getCurGroupId());
        // Exactly one of the two rows may have type 7; the plain greeting must not.
        int done = 0;
        for (DBModelChatMessage row : rows())
            done += row.getType() == 7 ? 1 : 0;
        assertEquals(1, done);

        send(layer, "can giup");
        // The session keeps the row just submitted; its cid is used to look up the store's copy.
        DBModelChatMessage sent = session().getLastSenderLastMessage();
        assertEquals("can giup", sent.getMessage());
        // Polls the store's record for that cid until its status becomes 1, not the local row
        // object.
        waitFor(() -> store().getChatMessage(sent.getCid()).getStatus() == 1);
    }

    @Test
    public void theHubsChatTabOpensNewChatTwiceAndAddFriend() throws Exception {
        dialogs().showGameList(1);
        tap(current(LayerMenuChatMain.class).findViewById(R.id.sdk_mobo_menu_chat_recent_btn_new_chat));
        LayerMenuChatComposeMessage compose = current(LayerMenuChatComposeMessage.class);
        tap(compose.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_back));
        // the second time the screen puts its search field back into the search row
        tap(current(LayerMenuChatMain.class).findViewById(R.id.sdk_mobo_menu_chat_recent_btn_new_chat));
        // Opening new chat again reuses the same layer instance instead of building another.
        assertSame(compose, current(LayerMenuChatComposeMessage.class));
        tap(compose.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_back));
        tap(current(LayerMenuChatMain.class).findViewById(R.id.sdk_mobo_menu_chat_recent_btn_add_friend));
        current(LayerMenuChatLocationAndContactlistFriend.class);
    }

    @Test
    public void newChatListsFriendsTenAPageAndSearchesThem() throws Exception {
        List<String> ids = new ArrayList<>();
        // Eleven friends make one full page of ten plus a second page of one.
        for (int i = 0; i < 11; i++) {
            RegisterResponse friend = register();
            befriend(friend);
            ids.add(friend.getMoboId());
        }
        dialogs().showComposeMessage();
        LayerMenuChatComposeMessage layer = current(LayerMenuChatComposeMessage.class);
        waitFor(() -> friends() != null && friends().size() == 10);
        layer.onLoadMore();
        // Advances the looper clock 2.1 s so that work which onLoadMore posted with a delay can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        waitFor(() -> friends().size() == 11);
        Set<String> listed = new HashSet<>();
        for (ModelFriend f : friends())
            listed.add(f.getId());
        // Set comparison: order does not matter, but every friend must appear and no one else may.
        assertEquals(new HashSet<String>(ids), listed);

        // Finding the row by a ModelFriend built from only the id relies on equality by id; a -1
        // index would throw here.
        ModelFriend last = friends().get(friends().indexOf(new ModelFriend(ids.get(10))));
        ((EditText) layer.findViewById(R.id.sdk_mobo_menu_chat_compose_message_et_search)).setText(last.getFullName());
        // Typing the full name must narrow the dynamic list to that one friend, so the registered
        // names must differ.
        assertEquals(Arrays.asList(last), LayerMenuChatComposeMessage.listDynamicFriend);
    }

    @Test
    public void groupPagesListAndOneOpensItsChat() throws Exception {
        // One page is owned by me and one by another user, and both must be listed.
        String mine = ChatHttp.openGroupPage(me.getMoboId(), "Trang cua toi");
        String other = ChatHttp.openGroupPage(register().getMoboId(), "Trang khac");

        // a user with no friend yet gets the group pages row on the new chat screen
        dialogs().showComposeMessage();
        ListView friendList = (ListView) current(LayerMenuChatComposeMessage.class).findViewById(R.id.sdk_mobo_menu_chat_compose_message_lv_friendlist);
        waitFor(() -> friendList.getAdapter() != null && friendList.getAdapter().getCount() > 0);
        // Row 0 with id "1" is the group pages entry, not a friend.
        assertEquals("1", ((ModelFriend) friendList.getAdapter().getItem(0)).getId());
        friendList.performItemClick(null, 0, 0);
        LayerMenuChatComposeMessageListGroup layer = current(LayerMenuChatComposeMessageListGroup.class);
        ListView list = (ListView) layer.findViewById(R.id.sdk_mobo_menu_chat_compose_list_group_lv_grouplist);
        waitFor(() -> list.getAdapter().getCount() >= 4); // header, 2 pages, footer
        Map<String, Integer> rows = new HashMap<>();
        // Indices run from 1 to count minus 2, skipping the header and footer rows.
        for (int i = 1; i < list.getAdapter().getCount() - 1; i++)
            rows.put(((ModelGroupPage) list.getAdapter().getItem(i)).getId(), i);
        assertTrue(rows.containsKey(other));

        list.performItemClick(null, rows.get(mine), 0);
        current(LayerMenuChatComposeChat.class);
        assertEquals(mine, session().getCurGroupId());
        // Opening a page stores its member record with group type 1.
        assertEquals(1, store().getGroupMember(mine).getGroupType());
    }

    @Test
    public void groupSettingsRenameAndAddAFriendReachTheMembers() throws Exception {
        RegisterResponse friend = register();
        befriend(friend);
        // The friend is online so the groupAdded event sent to them can be read.
        Peer friendPeer = fixture.online(friend);
        // With the current group cleared, the id of the group created next is read back from the
        // session once its conversation shows.
        session().setCurGroupId("");
        Peer member = fixture.online(register());
        // The group holds an online member and a third user who never connects.
        SmartfoxService.createGroupChat(Arrays.asList(member.id, register().getMoboId()));
        current(LayerMenuChatComposeChat.class);
        String groupId = session().getCurGroupId();

        dialogs().showGroupSetting();
        LayerMenuChatSettingGroup settings = current(LayerMenuChatSettingGroup.class);
        // Lets the settings layer fill its name field before the first name is saved.
        ShadowLooper.idleMainLooper();
        EditText name = (EditText) settings.findViewById(R.id.sdk_mobo_menu_chat_setting_group_et_name);
        String first = name.getText().toString();
        name.setText("Nhom moi");
        tap(settings.findViewById(R.id.sdk_mobo_menu_chat_setting_group_btn_save_name));
        SFSObject changed = next(member.events, "groupInfoChanged");
        assertEquals(groupId, changed.getUtfString("groupId"));
        assertEquals("Nhom moi", changed.getUtfString("name"));
        // renaming it back to its first name reaches the members too
        name.setText(first);
        tap(settings.findViewById(R.id.sdk_mobo_menu_chat_setting_group_btn_save_name));
        assertEquals(first, next(member.events, "groupInfoChanged").getUtfString("name"));

        tap(settings.findViewById(R.id.sdk_mobo_menu_chat_setting_group_ll_add_member));
        LayerMenuChatSettingAddFriend layer = current(LayerMenuChatSettingAddFriend.class);
        ListView list = (ListView) layer.findViewById(R.id.sdk_mobo_menu_chat_setting_add_lv_friendlist);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // Row 0 is expected to be the befriended user, who is then added to the group.
        list.performItemClick(null, 0, 0);
        tap(layer.findViewById(R.id.sdk_mobo_menu_chat_compose_message_btn_create));
        assertTrue(next(member.events, "userJoinGroup").getUtfString("members").contains(friend.getMoboId()));
        assertEquals(groupId, next(friendPeer.events, "groupAdded").getUtfString("groupId"));

        // a member with no avatar does not keep the picture of the member the recycled row showed
        AdapterMenuChatSettingGroupMembers members = new AdapterMenuChatSettingGroupMembers(activity,
                Arrays.asList(new ModelMember("1", "Lan", ""), new ModelMember("2", "Mai", null)));
        // A fresh row is built for the first member, then reused as convertView for the second.
        View row = members.getView(0, null, null);
        ImageView avatar = (ImageView) row.findViewById(R.id.sdk_mobo_menu_chat_setting_group_member_item_iv_avatar);
        // A picture put on the row as if the first member's avatar had loaded into it.
        Drawable lansPicture = new ColorDrawable(Color.RED);
        avatar.setImageDrawable(lansPicture);
        // The second member has a null avatar, so binding must replace the drawable left by the
        // first.
        members.getView(1, row, null);
        assertNotSame(lansPicture, avatar.getDrawable());
    }

    @Test
    public void deletingASingleChatInSettingsEmptiesItsStoreAndRecentRow() throws Exception {
        String groupId = ChatUtils.genGroupId(me.getMoboId(), register().getMoboId());
        long now = System.currentTimeMillis();
        List<DBModelChatMessage> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++)
            rows.add(new DBModelChatMessage(now + i, "m" + i, me.getMoboId(), groupId, "10:00", "01/01/2026", 0, "d" + (now + i), 0, 1));
        DatabaseService.addOrUpdateListChatMessage(rows);
        // The recent row starts with "m2" as its last message, which the delete must replace.
        store().addOrUpdateChatRecent(new DBModelChatRecent(now, groupId, "m2", "10:00", "01/01/2026", now, "", 0, null, 0));
        session().setCurGroupId(groupId);
        session().setCurGroupName("Ban");
        // 0 marks a single chat, so the settings screen shows the single chat options.
        LayerMenuChatComposeChat.isGroup = 0;

        dialogs().showChatSetting();
        tap(current(LayerMenuChatSetting.class).findViewById(R.id.sdk_mobo_menu_chat_setting_rl_delete));
        // The confirm dialog's second button carries out the delete.
        DialogManager.dialog.findViewById(R.id.btnMoboDialog2).performClick();

        assertTrue(DatabaseService.getChatMessageByGroupId(groupId, "0").isEmpty());
        // The recent row stays, but its last message becomes the no-message title.
        assertEquals(activity.getString(R.string.menu_chat_no_message_title), store().getChatRecent(groupId).getLastMessage());
    }

    @Test
    public void aMoboIdSearchFindsTheUserAndTheInviteReachesThem() throws Exception {
        // The searched user is online so the InviteFriend event can reach their queue.
        Peer other = fixture.online(register());

        dialogs().showContactList(0);
        LayerMenuChatLocationAndContactlistFriend layer = current(LayerMenuChatLocationAndContactlistFriend.class);
        ((EditText) layer.findViewById(R.id.sdk_mobo_menu_chat_friends_moboid_et_search_id)).setText(other.id);
        tap(layer.findViewById(R.id.sdk_mobo_menu_chat_friends_moboid_btn_search));
        // Advances the looper clock 1.6 s so the delayed search result can be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        TextView name = (TextView) layer.findViewById(R.id.sdk_mobo_menu_chat_friends_moboid_tv_name);
        // A name appears only once the search has found the user.
        waitFor(() -> name.getText().length() > 0);
        tap(layer.findViewById(R.id.sdk_mobo_menu_chat_friends_moboid_fl_request));

        SFSObject invite = next(other.events, "InviteFriend");
        assertNotNull("the request did not arrive", invite);
        // The event names me as the sender in user_id.
        assertEquals(me.getMoboId(), invite.getUtfString("user_id"));
    }

    @Test
    public void assistantInboxAcceptsAndDeniesFriendRequests() throws Exception {
        RegisterResponse asker = register();
        RegisterResponse denied = register();
        // Only the asker is online; the denied user's answer is checked through the API instead.
        BlockingQueue<BaseEvent> events = fixture.online(asker).events;
        invitesMe(asker);
        // Each invite is awaited before the next, so the inbox count steps from 1 to 2.
        waitFor(() -> inbox("1") == 1);
        invitesMe(denied);
        waitFor(() -> inbox("1") == 2);

        dialogs().showAssistantChat();
        ListView list = (ListView) current(LayerMenuChatAssistantMobo.class).findViewById(R.id.sdk_mobo_chat_assistant_mobo_lv_notice);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        Map<String, View> rows = new HashMap<>();
        // Rows are keyed by sender id; items that are not DBModelMoboMessage, such as headers, are
        // skipped, and getView with a null convertView builds a new row each time.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof DBModelMoboMessage)
                rows.put(((DBModelMoboMessage) list.getAdapter().getItem(i)).getUserId(), list.getAdapter().getView(i, null, list));

        tap(rows.get(asker.getMoboId()).findViewById(R.id.sdk_mobo_chat_assistant_mobo_friend_request_ll_accept));
        assertNotNull("the asker was not told", next(events, "AcceptFriend"));

        tap(rows.get(denied.getMoboId()).findViewById(R.id.sdk_mobo_chat_assistant_mobo_friend_request_ll_deny));
        // A deny needs its confirmation dialog's second button.
        DialogManager.dialog.findViewById(R.id.btnMoboDialog2).performClick();
        waitFor(() -> inbox("1") == 1);
        // the deny reaches the server after the row leaves the inbox
        waitFor(() -> !ChatHttp.requestPending(me.getMoboId(), denied.getMoboId()));
        String answer = api(l -> ChatAPI.getInstance().friendAccept(denied.getMoboId(), l));
        assertEquals("2", Message.fromJson(answer, Message.class).getCode()); // no request left
    }

    @Test
    public void anAdminNoticeLinkOpensTheWebView() throws Exception {
        // The link's URL and its anchor text are both checked once the span is clicked.
        String link = "http://127.0.0.1:18080/media/news";
        ChatHttp.adminNotice(me.getMoboId(), "Xem <a href=\"" + link + "\">tin moi</a>");
        waitFor(() -> inbox("2") == 1);

        dialogs().showAdminChat();
        ListView list = (ListView) current(LayerMenuChatAdminMobo.class).findViewById(R.id.sdk_mobo_chat_admin_mobo_lv_notice);
        // Row 0 is not the notice; the notice's view is built from row 1.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        TextView text = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.sdk_mobo_chat_admin_mobo_friend_request_ok_tv_notice);
        // The anchor must become exactly one ClickableSpan, which is then clicked directly.
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.getText().length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(text);

        current(LayerMenuChatAdminMoboWebView.class);
        // The session carries the URL and the anchor's text to the web view layer.
        assertEquals(link, session().getWebViewURL());
        assertEquals("tin moi", session().getWebViewTitle());
    }

    @Test
    public void aNoticeCheckedInDeleteModeIsDeletedAndTheOtherStays() throws Exception {
        ChatHttp.adminNotice(me.getMoboId(), "Tin mot");
        ChatHttp.adminNotice(me.getMoboId(), "Tin hai");
        waitFor(() -> inbox("2") == 2);

        dialogs().showAdminChat();
        LayerMenuChatAdminMobo layer = current(LayerMenuChatAdminMobo.class);
        ListView list = (ListView) layer.findViewById(R.id.sdk_mobo_chat_admin_mobo_lv_notice);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        // The header's delete button switches the list into check mode.
        tap(layer.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_delete));
        // Both cids are taken before the click, since the list changes after the delete.
        String checked = ((DBModelMoboMessage) list.getAdapter().getItem(1)).getCid();
        String kept = ((DBModelMoboMessage) list.getAdapter().getItem(2)).getCid();
        list.performItemClick(null, 1, 0);
        tap(layer.findViewById(R.id.sdk_mobo_chat_admin_mobo_ll_delete_single_sub));
        DialogManager.dialog.findViewById(R.id.btnMoboDialog2).performClick();
        waitFor(() -> inbox("2") == 1);
        assertNotNull(store().getMoboMessage(kept));
        assertNull(store().getMoboMessage(checked));
    }

    @Test
    public void offlineTapSendsNothingAndARefusedSendEndsFailedAndCanBeDeleted() throws Exception {
        String groupId = "100000998_100000999"; // a room I am not in
        // A recent row lets the layer treat the room as a known chat.
        store().addOrUpdateChatRecent(new DBModelChatRecent(1L, groupId, "", "10:00", "01/01/2026", 1L, "", 0, null, 0));
        session().setCurGroupId(groupId);
        session().setCurGroupName("Ban");
        LayerMenuChatComposeChat.isGroup = 0;
        // The layer is built directly rather than shown through DialogManager.
        LayerMenuChatComposeChat layer = new LayerMenuChatComposeChat(activity);
        SmartfoxService.close();
        waitFor(() -> !SmartfoxService.isConnected());
        // While disconnected the tap adds no row and the typed text stays in the input.
        send(layer, "bi tu choi");
        assertTrue(rows().isEmpty());
        EditText input = (EditText) layer.findViewById(R.id.sdk_mobo_footer_menu_chat_compose_et_input);
        assertEquals("bi tu choi", input.getText().toString());

        // The key is cleared so the wait below ends only after a new login sets a fresh one.
        ModelMoboChat.getInstance().setSfsKey(null);
        SmartfoxService.connectAndLogin();
        waitFor(() -> SmartfoxService.isConnected() && ModelMoboChat.getInstance().getSfsKey() != null);
        // The tap reuses the text still in the input from the offline attempt.
        tap(layer.findViewById(R.id.sdk_mobo_footer_menu_chat_compose_btn_submit));
        DBModelChatMessage row = rows().get(0);
        // The server refuses the room, and the in-memory row's status reaches -2.
        waitFor(() -> row.getStatus() == -2);
        // After updateDBChatMessage, the database's last row for the room must also hold -2.
        store().updateDBChatMessage();
        assertEquals(-2, DatabaseService.getLastChatMessage(groupId).getStatus());

        ListView list = (ListView) layer.findViewById(R.id.sdk_mobo_menu_chat_compose_chat_lv_content);
        // Row 1 of the content list is the refused message; its error view opens the error dialog.
        tap(list.getAdapter().getView(1, null, list).findViewById(R.id.sdk_mobo_menu_chat_im_mine_item_ll_error));
        DialogManager.dialog.findViewById(R.id.sdk_mobo_dialog_chat_error_tv_delete).performClick();
        // Deleting removes the row from both the database and the shown list.
        waitFor(() -> DatabaseService.getLastChatMessage(groupId) == null && rows().isEmpty());
    }

    @Test
    public void aSendToAGroupLeftOnAnotherPhoneFailsFromTheHubAndItsRetryFailsAgain() throws Exception {
        Peer member = fixture.online(register());
        session().setCurGroupId("");
        SmartfoxService.createGroupChat(Arrays.asList(member.id, register().getMoboId()));
        current(LayerMenuChatComposeChat.class);
        String groupId = session().getCurGroupId();
        Peer otherPhone = fixture.online(me); // signs this phone out
        SFSObject leave = new SFSObject();
        leave.put("groupId", new SFSDataWrapper(SFSDataType.UTF_STRING, groupId));
        // The second session leaves the group as me, so this phone is not told by its own request.
        otherPhone.sfs.send(new ExtensionRequest("leaveGroup", leave));
        assertEquals(1, next(otherPhone.events, "leaveGroup").getInt("result").intValue());
        // The cleared key makes the wait below pass only after this phone has logged in again.
        ModelMoboChat.getInstance().setSfsKey(null);
        SmartfoxService.connectAndLogin();
        waitFor(() -> SmartfoxService.isConnected() && ModelMoboChat.getInstance().getSfsKey() != null);

        dialogs().showGameList(1);
        ListView recent = (ListView) current(LayerMenuChatMain.class).findViewById(R.id.sdk_mobo_menu_chat_recent_lv);
        // Opens the recent row for the left group from the hub's chat tab.
        for (int i = 0; i < recent.getAdapter().getCount(); i++)
            if (groupId.equals(((DBModelChatRecent) recent.getAdapter().getItem(i)).getGroupId()))
                recent.performItemClick(null, i, 0);
        LayerMenuChatComposeChat layer = current(LayerMenuChatComposeChat.class);
        // an active user is not asked to activate or upgrade
        assertEquals(View.GONE, layer.findViewById(R.id.sdk_mobo_menu_chat_compose_chat_ll_no_active).getVisibility());
        assertEquals(View.GONE, layer.findViewById(R.id.sdk_mobo_menu_chat_compose_chat_ll_update_required).getVisibility());
        send(layer, "con ai khong");
        DBModelChatMessage sent = session().getLastSenderLastMessage();
        waitFor(() -> sent.getStatus() == -2);

        ListView list = (ListView) layer.findViewById(R.id.sdk_mobo_menu_chat_compose_chat_lv_content);
        // The last list row is the message just refused.
        tap(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.sdk_mobo_menu_chat_im_mine_item_ll_error));
        DialogManager.dialog.findViewById(R.id.sdk_mobo_dialog_chat_error_tv_retry).performClick();
        // A retry replaces the failed row with a new one of another cid, and that one fails too.
        waitFor(() -> rows().size() == 1 && !rows().get(0).getCid().equals(sent.getCid()) && rows().get(0).getStatus() == -2);
    }

    @Test
    public void anEmoticonPickedOnTheConversationsPanelGoesIntoTheInput() throws Exception {
        // A single chat with a user id that is never registered; only the emoticon panel is
        // checked.
        session().setCurGroupId(ChatUtils.genGroupId(me.getMoboId(), "100000999"));
        session().setCurGroupName("Ban");
        LayerMenuChatComposeChat.isGroup = 0;
        dialogs().showComposeChat();
        LayerMenuChatComposeChat layer = current(LayerMenuChatComposeChat.class);
        tap(layer.findViewById(R.id.sdk_mobo_footer_menu_chat_compose_iv_emoticon));
        // The emoticon panel lives on the keyboard dialog, not on the conversation layer.
        ViewPager pager = (ViewPager) dialogs().getKeyboardDialog().findViewById(R.id.chat_footer_viewpager_emotion);
        // The first emoticon of the pager's first page.
        View emoticon = ((ViewGroup) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getChildAt(0);
        emoticon.performClick();
        EditText input = (EditText) layer.findViewById(R.id.sdk_mobo_footer_menu_chat_compose_et_input);
        // The view's tag indexes EMOTIONS_SMILE, and the input must then hold exactly that string.
        assertEquals(EmoticonFactory.EMOTIONS_SMILE[(Integer) emoticon.getTag()], input.getText().toString());
    }
}
