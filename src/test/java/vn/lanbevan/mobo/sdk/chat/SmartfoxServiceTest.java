package vn.lanbevan.mobo.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.util.ConfigData;
import stub.server.StubServer;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.RegisterResponse;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatMessage;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.ConfigManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/** The chat connection (SmartfoxService + SmartfoxMessageHandler) against the stand-in chat server. */
@RunWith(RobolectricTestRunner.class)
public class SmartfoxServiceTest {

    private RegisterResponse me;
    private final List<SmartFox> peers = new ArrayList<SmartFox>();

    /** Another signed-in chat user on its own client, with its session key. */
    private static final class Peer {
        String id;
        String sfsKey;
        SmartFox sfs;
        final BlockingQueue<BaseEvent> events = new LinkedBlockingQueue<BaseEvent>();
    }

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void signIn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Field field = MoboSDK.class.getDeclaredField("mActivity");
        field.setAccessible(true);
        field.set(null, activity);
        Method setupDatabase = MoboSDK.class.getDeclaredMethod("setupDatabase");
        setupDatabase.setAccessible(true);
        setupDatabase.invoke(MoboSDK.getInstance());
        ModelManagement.getInstance().refresh();
        ConfigManager.getInstance().applyServerUrls();
        MoboAPI.setUrl(RuntimeEnvironment.getApplication().getString(R.string.url_graph_mobo));
        MoboAPI.setPrefix("(+84)");
        Bundle params = new Bundle();
        params.putString("device_id", "chat-data-" + System.nanoTime());
        MoboAPI.getInstance().setParams(params);

        me = register();
        ModelMoboUserInfo.getInstance().setUserId(me.getMoboId());
        ModelMoboUserInfo.getInstance().setUserAccessToken(me.getAccessToken());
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
        for (SmartFox peer : peers) {
            peer.disconnect();
        }
    }

    @Test
    public void aPeersChatReachesMyStoreAndRecentList() throws Exception {
        Peer peer = peer();
        String room = ChatUtils.genGroupId(me.getMoboId(), peer.id);
        String content = "{\"R\":\"" + room + "\",\"T\":\"" + System.currentTimeMillis() + "\",\"M\":\"xin+ch%C3%A0o\",\"CID\":\"c-1\"}";
        SFSObject chat = new SFSObject();
        chat.put("content", new SFSDataWrapper(SFSDataType.UTF_STRING, SecurityUtils.encryptRC4(peer.sfsKey, content)));
        chat.put("from", new SFSDataWrapper(SFSDataType.UTF_STRING, peer.id));
        peer.sfs.send(new ExtensionRequest("chat", chat));

        waitFor(() -> ModelManagement.getInstance().getChatMessage("c-1") != null);
        DBModelChatMessage received = ModelManagement.getInstance().getChatMessage("c-1");
        assertEquals("xin chào", received.getMessage());
        assertEquals(peer.id, received.getFromUserId());
        assertEquals(1, received.getType());
        assertEquals(1, ModelManagement.getInstance().getChatRecent(room).getIsRead());
        BaseEvent deliver = next(peer, "deliver");
        assertEquals(Integer.valueOf(1), ((SFSObject) deliver.getArguments().get("params")).getInt("issend"));
    }

    @Test
    public void leavingAGroupDropsItLocallyAndTellsTheOthers() throws Exception {
        Peer owner = peer();
        Peer other = peer();
        SFSObject create = new SFSObject();
        create.put("userIds", new SFSDataWrapper(SFSDataType.UTF_STRING, me.getMoboId() + ";" + other.id));
        create.put("name", new SFSDataWrapper(SFSDataType.UTF_STRING, "team"));
        owner.sfs.send(new ExtensionRequest("createGroup", create));
        final String groupId = ((SFSObject) next(owner, "createGroup").getArguments().get("params")).getUtfString("groupId");
        waitFor(() -> ModelManagement.getInstance().getGroupMember(groupId) != null);
        assertEquals(1, ModelManagement.getInstance().getGroupMember(groupId).getIsGroup());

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
        assertNull(SmartfoxService.sendTextMessage("hello", "1_2", "c-2"));
    }

    private Peer peer() throws Exception {
        final RegisterResponse user = register();
        final Peer peer = new Peer();
        peer.id = user.getMoboId();
        peer.sfs = new SmartFox(false);
        peer.sfs.addEventListener(SFSEvent.CONNECTION, event -> {
            SFSObject login = new SFSObject();
            login.put("token", new SFSDataWrapper(SFSDataType.UTF_STRING, user.getAccessToken()));
            peer.sfs.send(new LoginRequest(user.getMoboId(), "", "ServerMobo", login));
        });
        peer.sfs.addEventListener(SFSEvent.LOGIN, event -> {
            String key = Base64.encodeToString((user.getAccessToken() + user.getMoboId()).getBytes(), Base64.NO_WRAP);
            key = SecurityUtils.getMD5(key).substring(0, 10);
            try {
                peer.sfsKey = SecurityUtils.decryptRC4(key, ((SFSObject) event.getArguments().get("data")).getUtfString("sfskey"));
            } catch (Exception e) {
                peer.sfsKey = "";
            }
        });
        peer.sfs.addEventListener(SFSEvent.EXTENSION_RESPONSE, peer.events::add);
        ConfigData config = new ConfigData();
        config.setHost("127.0.0.1");
        config.setPort(StubServer.CHAT_PORT);
        config.setZone("ServerMobo");
        peer.sfs.connect(config);
        peers.add(peer.sfs);
        waitFor(() -> peer.sfsKey != null);
        return peer;
    }

    private static BaseEvent next(Peer peer, String cmd) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            BaseEvent event = peer.events.poll();
            if (event != null && cmd.equals(String.valueOf(event.getArguments().get("cmd")))) {
                return event;
            }
            if (event == null) {
                Thread.sleep(5);
            }
        }
        throw new AssertionError("no " + cmd);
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
        RegisterResponse user = Message.fromJson(reply[0], Message.class).getDataObject(RegisterResponse.class);
        assertNotNull(user);
        return user;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
