/*
 * Tests SmartfoxService against the local chat server, using a freshly signed-in user from
 * ChatFixture for each test and closing every connection afterwards. Other users join as Peers on
 * their own SmartFox clients. They send extension requests that the service must store and answer,
 * and their queued events show what the service sent back. The tests cover an incoming direct
 * chat, leaving a group, and sending after the connection is closed.
 */
package vn.lanbevan.mobo.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.lanbevan.mobo.sdk.chat.ChatFixture.register;
import static vn.lanbevan.mobo.sdk.chat.ChatFixture.waitFor;

import android.content.Intent;

import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSDataWrapper;
import com.smartfoxserver.v2.entities.data.SFSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.requests.ExtensionRequest;
import vn.lanbevan.mobo.model.RegisterResponse;
import vn.lanbevan.mobo.sdk.chat.ChatFixture.Peer;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatMessage;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.sdk.lib.SecurityUtils;

/** The chat connection (SmartfoxService + SmartfoxMessageHandler) against the stand-in chat server. */
@RunWith(RobolectricTestRunner.class)
public class SmartfoxServiceTest {

    private ChatFixture fixture;
    private RegisterResponse me;

    @Before
    public void signIn() throws Exception {
        fixture = new ChatFixture("chat-data");
        me = fixture.me;
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void aPeersChatReachesMyStoreAndRecentList() throws Exception {
        Peer peer = peer();
        // The pair's room id, the same id under which the service files the recent-chat row.
        String room = ChatUtils.genGroupId(me.getMoboId(), peer.id);
        // R is the room, T the time, M the URL-encoded text and CID the client id looked up below.
        // Decoding M once turns "+" into spaces, "%C3%A0" into "à" and "%25" into "%", which gives
        // the asserted text.
        String content = "{\"R\":\"" + room + "\",\"T\":\"" + System.currentTimeMillis() + "\",\"M\":\"xin+ch%C3%A0o+100%25\",\"CID\":\"c-1\"}";
        SFSObject chat = new SFSObject();
        // Encrypted with the peer's own session key, as the peer's client would send it.
        chat.put("content", new SFSDataWrapper(SFSDataType.UTF_STRING, SecurityUtils.encryptRC4(peer.sfsKey, content)));
        chat.put("from", new SFSDataWrapper(SFSDataType.UTF_STRING, peer.id));
        peer.sfs.send(new ExtensionRequest("chat", chat));

        waitFor(() -> ModelManagement.getInstance().getChatMessage("c-1") != null);
        DBModelChatMessage received = ModelManagement.getInstance().getChatMessage("c-1");
        assertEquals("xin chào 100%", received.getMessage());
        assertEquals(peer.id, received.getFromUserId());
        // An incoming chat from a peer is stored with type 1, and its recent row with isRead 1.
        assertEquals(1, received.getType());
        assertEquals(1, ModelManagement.getInstance().getChatRecent(room).getIsRead());
        BaseEvent deliver = next(peer, "deliver");
        // The service answers the sender with a deliver command whose issend is 1.
        assertEquals(Integer.valueOf(1), ((SFSObject) deliver.getArguments().get("params")).getInt("issend"));
        // the me button's notice carries the text as received, decoded once
        waitFor(() -> {
            // The SDK's chat-receiver broadcast must carry the decoded text, found among every
            // broadcast the application has sent.
            for (Intent notice : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                if (ChatUtils.getInstance().chatReceiverAction.equals(notice.getAction())
                        && notice.getStringExtra("message").contains("xin chào 100%"))
                    return true;
            return false;
        });
    }

    @Test
    public void leavingAGroupDropsItLocallyAndTellsTheOthers() throws Exception {
        Peer owner = peer();
        Peer other = peer();
        SFSObject create = new SFSObject();
        create.put("userIds", new SFSDataWrapper(SFSDataType.UTF_STRING, me.getMoboId() + ";" + other.id));
        create.put("name", new SFSDataWrapper(SFSDataType.UTF_STRING, "team"));
        owner.sfs.send(new ExtensionRequest("createGroup", create));
        // The owner's createGroup reply names the new group's id; my side learns of it only
        // through the server's push.
        final String groupId = ((SFSObject) next(owner, "createGroup").getArguments().get("params")).getUtfString("groupId");
        waitFor(() -> ModelManagement.getInstance().getGroupMember(groupId) != null);
        assertEquals(1, ModelManagement.getInstance().getGroupMember(groupId).getIsGroup());

        // After this the local member and recent rows must be gone, and the other member must get
        // userLeaveGroup naming me.
        SmartfoxService.leaveGroup(groupId);

        waitFor(() -> ModelManagement.getInstance().getGroupMember(groupId) == null);
        assertNull(ModelManagement.getInstance().getChatRecent(groupId));
        SFSObject left = (SFSObject) next(other, "userLeaveGroup").getArguments().get("params");
        assertEquals(me.getMoboId(), left.getUtfString("userId"));
    }

    @Test
    public void nothingIsSentAfterTheConnectionCloses() throws Exception {
        SmartfoxService.close();
        assertTrue(!SmartfoxService.isConnected());
        // Once closed, a send returns null instead of a message.
        assertNull(SmartfoxService.sendTextMessage("hello", "1_2", "c-2"));
    }

    private Peer peer() throws Exception {
        return fixture.online(register());
    }

    /**
     * Throws with the command's name instead of returning null, so a missing reply fails with a
     * readable message.
     */
    private static BaseEvent next(Peer peer, String cmd) throws InterruptedException {
        BaseEvent event = ChatFixture.next(peer.events, cmd);
        if (event == null) {
            throw new AssertionError("no " + cmd);
        }
        return event;
    }
}
