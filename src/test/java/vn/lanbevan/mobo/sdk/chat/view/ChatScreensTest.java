package vn.lanbevan.mobo.sdk.chat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSDataWrapper;
import com.smartfoxserver.v2.entities.data.SFSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.util.ConfigData;
import stub.server.StubServer;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.RegisterResponse;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.db.DatabaseService;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatMessage;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * The conversation screens against the stand-in chat server: the signed-in user chats through the
 * SDK's SmartfoxService, the other users through their own SmartFox client.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    private Activity activity;
    private RegisterResponse me;
    private final List<SmartFox> peers = new ArrayList<SmartFox>();

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Field field = MoboSDK.class.getDeclaredField("mActivity");
        field.setAccessible(true);
        field.set(null, activity);
        Method setupDatabase = MoboSDK.class.getDeclaredMethod("setupDatabase");
        setupDatabase.setAccessible(true);
        setupDatabase.invoke(MoboSDK.getInstance());

        MoboAPI.setUrl(RuntimeEnvironment.getApplication().getString(R.string.url_graph_mobo));
        MoboAPI.setPrefix("(+84)");
        Bundle params = new Bundle();
        params.putString("device_id", "chat-view-" + System.nanoTime());
        MoboAPI.getInstance().setParams(params);

        me = register();
        ModelMoboUserInfo.getInstance().setUserId(me.getMoboId());
        ModelMoboUserInfo.getInstance().setUserAccessToken(me.getAccessToken());
        ModelMoboUserInfo.getInstance().setUserFullName("Me");
        ModelMoboUserInfo.getInstance().setUserActive(true);
        ChatAPI.getInstance().createPrivateKey();
        ModelMoboChat.getInstance().setSfsKey(null);
        ModelMoboChat.getInstance().setSmartfoxIp("127.0.0.1");
        ModelMoboChat.getInstance().setSmartfoxPort(String.valueOf(StubServer.CHAT_PORT));
        SmartfoxService.connectAndLogin();
        waitFor(() -> SmartfoxService.isConnected() && ModelMoboChat.getInstance().getSfsKey() != null);
    }

    @After
    public void tearDown() {
        SmartfoxService.close();
        for (SmartFox peer : peers)
            peer.disconnect();
    }

    private static RegisterResponse register() throws InterruptedException {
        final String phone = "09" + (10000000 + (System.nanoTime() % 89999999));
        final String[] reply = new String[1];
        MoboAPI.getInstance().registerQuickly(phone, new ResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                reply[0] = result;
            }

            @Override
            public void onFail(String error) {
                reply[0] = "";
            }
        });
        waitFor(() -> reply[0] != null);
        return Message.fromJson(reply[0], Message.class).getDataObject(RegisterResponse.class);
    }

    /** Another user signed in on the chat server with its own client; its extension events queue up. */
    private String peer(final BlockingQueue<BaseEvent> events) throws InterruptedException {
        final RegisterResponse user = register();
        final SmartFox sfs = new SmartFox(false);
        final boolean[] loggedIn = new boolean[1];
        sfs.addEventListener(SFSEvent.CONNECTION, new IEventListener() {
            @Override
            public void dispatch(BaseEvent event) {
                SFSObject login = new SFSObject();
                login.put("token", new SFSDataWrapper(SFSDataType.UTF_STRING, user.getAccessToken()));
                login.put("appId", new SFSDataWrapper(SFSDataType.INT, 1));
                sfs.send(new LoginRequest(user.getMoboId(), "", "ServerMobo", login));
            }
        });
        sfs.addEventListener(SFSEvent.LOGIN, new IEventListener() {
            @Override
            public void dispatch(BaseEvent event) {
                loggedIn[0] = true;
            }
        });
        sfs.addEventListener(SFSEvent.EXTENSION_RESPONSE, new IEventListener() {
            @Override
            public void dispatch(BaseEvent event) {
                events.add(event);
            }
        });
        ConfigData config = new ConfigData();
        config.setHost("127.0.0.1");
        config.setPort(StubServer.CHAT_PORT);
        config.setZone("ServerMobo");
        sfs.connect(config);
        peers.add(sfs);
        waitFor(() -> loggedIn[0]);
        return user.getMoboId();
    }

    private LayerMenuChatComposeChat openChat(String groupId, String name, int isGroup) {
        SessionManagement.getInstance().setCurGroupId(groupId);
        SessionManagement.getInstance().setCurGroupName(name);
        LayerMenuChatComposeChat.isGroup = isGroup;
        LayerMenuChatComposeChat layer = new LayerMenuChatComposeChat(activity);
        ShadowLooper.idleMainLooper();
        return layer;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static BaseEvent nextEvent(BlockingQueue<BaseEvent> events, String cmd) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            BaseEvent event = events.poll();
            if (event != null && cmd.equals(String.valueOf(event.getArguments().get("cmd"))))
                return event;
            if (event == null)
                Thread.sleep(5);
        }
        return null;
    }

    @Test
    public void sentMessageShowsSendingReachesThePeerAndIsMarkedDelivered() throws Exception {
        BlockingQueue<BaseEvent> peerEvents = new LinkedBlockingQueue<BaseEvent>();
        String peerId = peer(peerEvents);
        String groupId = ChatUtils.genGroupId(me.getMoboId(), peerId);
        LayerMenuChatComposeChat layer = openChat(groupId, "Peer", 0);

        ((EditText) layer.findViewById(R.id.sdk_mobo_footer_menu_chat_compose_et_input)).setText("xin chao");
        layer.findViewById(R.id.sdk_mobo_footer_menu_chat_compose_btn_submit).performClick();

        assertEquals(1, LayerMenuChatComposeChat.listChatMessages.size());
        final DBModelChatMessage row = LayerMenuChatComposeChat.listChatMessages.get(0);
        assertEquals("xin chao", row.getMessage());
        assertEquals(0, row.getType());
        assertEquals(3, row.getStatus());

        BaseEvent chat = nextEvent(peerEvents, "chat");
        assertNotNull("the peer got no chat", chat);
        assertEquals(me.getMoboId(), ((SFSObject) chat.getArguments().get("params")).getUtfString("from"));

        waitFor(() -> ModelManagement.getInstance().getChatMessage(row.getCid()).getStatus() != 3);
        int status = ModelManagement.getInstance().getChatMessage(row.getCid()).getStatus();
        assertTrue("delivered status, got " + status, status == 1 || status == 2);
    }

    @Test
    public void historyOpensOnTheNewestTwentyAndEachPullAddsTwentyOlder() throws Exception {
        String groupId = ChatUtils.genGroupId(me.getMoboId(), "100000999");
        long base = System.currentTimeMillis() - 100000;
        List<DBModelChatMessage> rows = new ArrayList<DBModelChatMessage>();
        for (int i = 0; i < 45; i++) {
            rows.add(new DBModelChatMessage(base + i, "m" + i, "100000999", groupId, "10:00", "01/01/2026", 0,
                    String.valueOf(base + i), 1, 1));
        }
        DatabaseService.addOrUpdateListChatMessage(rows);

        LayerMenuChatComposeChat layer = openChat(groupId, "Old friend", 0);
        assertEquals(20, LayerMenuChatComposeChat.listChatMessages.size());
        assertEquals("m25", LayerMenuChatComposeChat.listChatMessages.get(0).getMessage());
        assertEquals("m44", LayerMenuChatComposeChat.listChatMessages.get(19).getMessage());

        layer.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(40, LayerMenuChatComposeChat.listChatMessages.size());
        assertEquals("m5", LayerMenuChatComposeChat.listChatMessages.get(0).getMessage());

        layer.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(45, LayerMenuChatComposeChat.listChatMessages.size());
        assertEquals("m0", LayerMenuChatComposeChat.listChatMessages.get(0).getMessage());
    }

    @Test
    public void createdGroupOpensItsConversation() throws Exception {
        BlockingQueue<BaseEvent> firstEvents = new LinkedBlockingQueue<BaseEvent>();
        BlockingQueue<BaseEvent> secondEvents = new LinkedBlockingQueue<BaseEvent>();
        String first = peer(firstEvents);
        String second = peer(secondEvents);
        SessionManagement.getInstance().setCurGroupId("");

        SmartfoxService.createGroupChat(Arrays.asList(first, second));

        assertNotNull("the member was not told", nextEvent(firstEvents, "groupAdded"));
        waitFor(() -> DialogManager.getInstance().getCurrentLayer() instanceof LayerMenuChatComposeChat);
        String groupId = SessionManagement.getInstance().getCurGroupId();
        assertFalse(groupId.isEmpty());
        assertFalse(groupId.equals(ChatUtils.genGroupId(me.getMoboId(), first)));
        assertEquals(1, LayerMenuChatComposeChat.isGroup);
    }
}
