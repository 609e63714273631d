/*
 * Exercises the chat compose layer under Robolectric, with a ChatFixture that supplies the
 * signed-in user, an activity and peers online over SmartFox. Each test seeds shared singletons
 * first: the SessionManagement current group, the static LayerMenuChatComposeChat.isGroup flag,
 * ModelManagement friends and database rows. Only then does it build the layer through openChat.
 * Assertions read the layer's static lists listChatMessages and listGroupChat rather than the row
 * views. Peer-side events come from the fixture's next, and asynchronous status changes are polled
 * with waitFor.
 */
package vn.lanbevan.mobo.sdk.chat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.lanbevan.mobo.sdk.chat.ChatFixture.next;
import static vn.lanbevan.mobo.sdk.chat.ChatFixture.register;
import static vn.lanbevan.mobo.sdk.chat.ChatFixture.waitFor;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.smartfoxserver.v2.entities.data.SFSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sfs2x.client.core.BaseEvent;
import vn.lanbevan.mobo.model.RegisterResponse;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatFixture;
import vn.lanbevan.mobo.sdk.chat.ChatFixture.Peer;
import vn.lanbevan.mobo.sdk.chat.db.DatabaseService;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatMessage;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelFriend;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.DialogManager;

/**
 * The conversation screens against the stand-in chat server: the signed-in user chats through the
 * SDK's SmartfoxService, the other users through their own SmartFox client.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    /**
     * Copied from the fixture in setUp so each test reaches the activity and the registered user
     * directly.
     */
    private Activity activity;
    private RegisterResponse me;
    private ChatFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ChatFixture("chat-view");
        activity = fixture.activity;
        me = fixture.me;
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the fixture is always closed before the next
        // setUp builds another.
        fixture.close();
    }

    /**
     * Points the session at the group and sets the static isGroup flag (0 for the direct chats, 1
     * for groups, as these tests use it) before building the layer. Idling the main looper
     * afterwards runs whatever construction posted, so the static lists are filled before the
     * caller asserts.
     */
    private LayerMenuChatComposeChat openChat(String groupId, String name, int isGroup) {
        SessionManagement.getInstance().setCurGroupId(groupId);
        SessionManagement.getInstance().setCurGroupName(name);
        // isGroup is static and carries over between layers and tests, which is why every openChat
        // call sets it.
        LayerMenuChatComposeChat.isGroup = isGroup;
        LayerMenuChatComposeChat layer = new LayerMenuChatComposeChat(activity);
        ShadowLooper.idleMainLooper();
        return layer;
    }

    @Test
    public void sentMessageShowsSendingReachesThePeerAndIsMarkedDelivered() throws Exception {
        Peer peer = fixture.online(register());
        // genGroupId builds the one-to-one conversation id from the two mobo ids.
        String groupId = ChatUtils.genGroupId(me.getMoboId(), peer.id);
        // Connection status 1 is set before opening because the connected notice checked below is
        // expected with it.
        ModelMoboChat.getInstance().setConnectionStatus(1);
        LayerMenuChatComposeChat layer = openChat(groupId, "Peer", 0);
        // the connected notice shows on opening, without holding up the screen, and goes 2 s later
        View notice = layer.findViewById(R.id.sdk_mobo_menu_chat_connection_layout);
        assertEquals(View.VISIBLE, notice.getVisibility());
        // idleFor moves the paused main looper's clock 2 s forward, running the delayed hide
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, notice.getVisibility());

        ((EditText) layer.findViewById(R.id.sdk_mobo_footer_menu_chat_compose_et_input)).setText("xin chao");
        layer.findViewById(R.id.sdk_mobo_footer_menu_chat_compose_btn_submit).performClick();

        // The sent row is in the list at once, before any server reply, which is why its status is
        // still 3, the sending state.
        assertEquals(1, LayerMenuChatComposeChat.listChatMessages.size());
        final DBModelChatMessage row = LayerMenuChatComposeChat.listChatMessages.get(0);
        assertEquals("xin chao", row.getMessage());
        assertEquals(0, row.getType());
        assertEquals(3, row.getStatus());

        // next waits for the peer's own SmartFox client to report a "chat" event; null means none
        // came. Its "params" object carries the sender's id under "from".
        BaseEvent chat = next(peer.events, "chat");
        assertNotNull("the peer got no chat", chat);
        assertEquals(me.getMoboId(), ((SFSObject) chat.getArguments().get("params")).getUtfString("from"));

        // Delivery is acknowledged asynchronously, so the stored row is polled by cid until it
        // leaves 3; either 1 or 2 then counts as delivered.
        waitFor(() -> ModelManagement.getInstance().getChatMessage(row.getCid()).getStatus() != 3);
        int status = ModelManagement.getInstance().getChatMessage(row.getCid()).getStatus();
        assertTrue("delivered status, got " + status, status == 1 || status == 2);
    }

    @Test
    public void historyOpensOnTheNewestTwentyAndEachPullAddsTwentyOlder() throws Exception {
        // The other user is never brought online; only the local database is read.
        String groupId = ChatUtils.genGroupId(me.getMoboId(), "100000999");
        // 45 rows with timestamps 1 ms apart, ending 100 s ago minus 44 ms, each id equal to its
        // timestamp, so m0 is the oldest and m44 the newest.
        long base = System.currentTimeMillis() - 100000;
        List<DBModelChatMessage> rows = new ArrayList<DBModelChatMessage>();
        for (int i = 0; i < 45; i++) {
            rows.add(new DBModelChatMessage(base + i, "m" + i, "100000999", groupId, "10:00", "01/01/2026", 0,
                    String.valueOf(base + i), 1, 1));
        }
        DatabaseService.addOrUpdateListChatMessage(rows);

        LayerMenuChatComposeChat layer = openChat(groupId, "Old friend", 0);
        // The first page is the newest 20 of 45: 45 - 20 = 25, so m25 to m44, oldest first.
        assertEquals(20, LayerMenuChatComposeChat.listChatMessages.size());
        assertEquals("m25", LayerMenuChatComposeChat.listChatMessages.get(0).getMessage());
        assertEquals("m44", LayerMenuChatComposeChat.listChatMessages.get(19).getMessage());

        // onRefresh is the pull handler; 2.1 s of looper time lets the delayed older-page load
        // run.
        layer.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // 25 older rows remain and the pull takes 20 of them, m5 to m24, so the list now starts at
        // m5 with 40 rows.
        assertEquals(40, LayerMenuChatComposeChat.listChatMessages.size());
        assertEquals("m5", LayerMenuChatComposeChat.listChatMessages.get(0).getMessage());

        layer.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Only 5 remain, so this pull adds m0 to m4 and the list stops at 45 rather than 60.
        assertEquals(45, LayerMenuChatComposeChat.listChatMessages.size());
        assertEquals("m0", LayerMenuChatComposeChat.listChatMessages.get(0).getMessage());
    }

    @Test
    public void aGroupNamesEachSenderAboveTheirMessages() throws Exception {
        // A plain group id, not one built by genGroupId, opened with isGroup 1.
        String groupId = "g-names";
        // Only sender 100000901 gets a friend record, whose JSON carries the display name; sender
        // 100000902 has none.
        ModelManagement.getInstance().addOrUpdateFriend(new DBModelFriend(100000901L, "{\"id\":\"100000901\",\"name\":\"An\"}",
                SessionManagement.getInstance().getSessionId()));
        long base = System.currentTimeMillis() - 1000;
        DatabaseService.addOrUpdateListChatMessage(Arrays.asList(
                new DBModelChatMessage(base, "chao", "100000901", groupId, "10:00", "01/01/2026", 1, "n1", 1, 1),
                new DBModelChatMessage(base + 1, "xin chao", "100000902", groupId, "10:00", "01/01/2026", 1, "n2", 1, 1)));

        // In group mode listGroupChat is built, and its rows of type 2 are headers whose message
        // holds the sender's name.
        openChat(groupId, "Nhom", 1);
        List<String> names = new ArrayList<String>();
        for (DBModelChatMessage row : LayerMenuChatComposeChat.listGroupChat)
            if (row.getType() == 2)
                names.add(row.getMessage());
        // a sender with no friend record is named by their id, not by the sender before them
        assertEquals(Arrays.asList("An", "100000902"), names);
    }

    @Test
    public void createdGroupOpensItsConversation() throws Exception {
        // Two peers online, so the created group has two members besides the signed-in user.
        Peer first = fixture.online(register());
        Peer second = fixture.online(register());
        // Clearing the current group id means a non-empty id after the wait can only come from the
        // group-creation path.
        SessionManagement.getInstance().setCurGroupId("");

        // createGroupChat is static and goes through the SDK's own SmartFox connection; members
        // hear of the group through a groupAdded event.
        SmartfoxService.createGroupChat(Arrays.asList(first.id, second.id));

        assertNotNull("the member was not told", next(first.events, "groupAdded"));
        // The SDK opens the new conversation itself, so the wait watches DialogManager's current
        // layer.
        waitFor(() -> DialogManager.getInstance().getCurrentLayer() instanceof LayerMenuChatComposeChat);
        String groupId = SessionManagement.getInstance().getCurGroupId();
        assertFalse(groupId.isEmpty());
        // The id must differ from the one-to-one id with the first member, so the opened
        // conversation is the group, not the direct chat.
        assertFalse(groupId.equals(ChatUtils.genGroupId(me.getMoboId(), first.id)));
        assertEquals(1, LayerMenuChatComposeChat.isGroup);
    }
}
