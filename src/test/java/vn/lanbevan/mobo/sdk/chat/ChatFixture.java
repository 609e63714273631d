/*
 * Shared setup for the chat tests. The constructor starts the test servers and opens the SDK's
 * database on a fresh activity. It then points MoboAPI at the graph URL, registers a new user,
 * fills the user and chat singletons, and connects SmartfoxService to the local chat port,
 * returning only after a session key has arrived. online() signs further users in on separate
 * SmartFox clients whose extension events queue up for next(). All waiting goes through waitFor or
 * next, which turn the main looper so that callbacks posted there run. Callers must call close()
 * after each test to drop every connection.
 */
package vn.lanbevan.mobo.sdk.chat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSDataWrapper;
import com.smartfoxserver.v2.entities.data.SFSObject;

import org.robolectric.Robolectric;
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
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.util.ConfigData;
import stub.server.StubServer;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.RegisterResponse;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.util.ConfigManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * The chat tests' common start: the app's store on a fresh activity, a new user signed in whose
 * SmartfoxService is connected to the stand-in chat server, and other users on their own clients.
 */
public final class ChatFixture {

    public final Activity activity;
    public final RegisterResponse me;
    /**
     * Clients opened by online(), kept only so close() can disconnect each one.
     */
    private final List<SmartFox> peers = new ArrayList<SmartFox>();

    /** Another signed-in chat user on its own client, with its session key; its extension events queue up. */
    public static final class Peer {
        public String id;
        public String sfsKey;
        public SmartFox sfs;
        /**
         * Filled by the client's EXTENSION_RESPONSE listener; next() takes events off it in
         * arrival order.
         */
        public final BlockingQueue<BaseEvent> events = new LinkedBlockingQueue<BaseEvent>();
    }

    /** device names the device id the API sees. */
    public ChatFixture(String device) throws Exception {
        StubServer.start();
        activity = openStore();
        // Empties the cached chat models so data from the previous test's user cannot appear.
        ModelManagement.getInstance().refresh();
        ConfigManager.getInstance().applyServerUrls();
        MoboAPI.setUrl(RuntimeEnvironment.getApplication().getString(R.string.url_graph_mobo));
        MoboAPI.setPrefix("(+84)");
        Bundle params = new Bundle();
        // The nanoTime suffix keeps each fixture's device id distinct across tests in one run.
        params.putString("device_id", device + "-" + System.nanoTime());
        MoboAPI.getInstance().setParams(params);

        me = register();
        ModelMoboUserInfo.getInstance().setUserId(me.getMoboId());
        ModelMoboUserInfo.getInstance().setUserAccessToken(me.getAccessToken());
        ModelMoboUserInfo.getInstance().setUserFullName("Me");
        ModelMoboUserInfo.getInstance().setUserActive(true);
        ChatAPI.getInstance().createPrivateKey();
        // The key is cleared before connecting so the wait below can pass only once this login
        // delivers a new one.
        ModelMoboChat.getInstance().setSfsKey(null);
        ModelMoboChat.getInstance().setSmartfoxIp("127.0.0.1");
        ModelMoboChat.getInstance().setSmartfoxPort(String.valueOf(StubServer.CHAT_PORT));
        SmartfoxService.connectAndLogin();
        // Both conditions are needed: the socket can be connected before login has returned the
        // key.
        waitFor(() -> SmartfoxService.isConnected() && ModelMoboChat.getInstance().getSfsKey() != null);
    }

    /** A fresh activity as the SDK's, with the SDK's store opened on it. */
    public static Activity openStore() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // MoboSDK's static activity is set first, then its private setupDatabase is invoked
        // reflectively on the singleton.
        setStatic(MoboSDK.class, "mActivity", activity);
        Method setupDatabase = MoboSDK.class.getDeclaredMethod("setupDatabase");
        setupDatabase.setAccessible(true);
        setupDatabase.invoke(MoboSDK.getInstance());
        return activity;
    }

    /**
     * getDeclaredField looks only at the named class, so the field must be declared there and not
     * inherited; null as the target means the field must be static.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public void close() {
        SmartfoxService.close();
        for (SmartFox peer : peers) {
            peer.disconnect();
        }
    }

    public interface Call {
        void run(ResultListener<String> listener) throws Exception;
    }

    /** Runs one API call and turns the main looper until its reply ("" for a failure). */
    public static String api(Call call) throws Exception {
        // A one-element array lets the anonymous listener store the reply. null means no answer
        // yet, and a failure is mapped to "" so a failed call also ends the wait instead of timing
        // out.
        final String[] reply = new String[1];
        call.run(new ResultListener<String>() {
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
        return reply[0];
    }

    public static RegisterResponse register() throws Exception {
        // The phone is "09" plus eight digits between 10000000 and 99999998; a nanoTime remainder
        // of 5, for example, gives "0910000005".
        final String phone = "09" + (10000000 + (System.nanoTime() % 89999999));
        String reply = api(l -> MoboAPI.getInstance().registerQuickly(phone, l));
        RegisterResponse user = Message.fromJson(reply, Message.class).getDataObject(RegisterResponse.class);
        // Fails the test when the reply carries no registration data.
        assertNotNull(user);
        return user;
    }

    /** Signs the user in on the chat server with its own client. */
    public Peer online(final RegisterResponse user) throws InterruptedException {
        final Peer peer = new Peer();
        peer.id = user.getMoboId();
        peer.sfs = new SmartFox(false);
        // On connecting, the client logs into zone ServerMobo with the user's id, an empty
        // password and the access token in the login parameters.
        peer.sfs.addEventListener(SFSEvent.CONNECTION, event -> {
            SFSObject login = new SFSObject();
            login.put("token", new SFSDataWrapper(SFSDataType.UTF_STRING, user.getAccessToken()));
            peer.sfs.send(new LoginRequest(user.getMoboId(), "", "ServerMobo", login));
        });
        peer.sfs.addEventListener(SFSEvent.LOGIN, event -> {
            // The RC4 key is the first 10 characters of the MD5 of the Base64 of token plus id,
            // with no line wrapping. Any failure to decrypt sets the key to "" so the wait below
            // still ends.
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
        // A key of "" from a failed decrypt also ends this wait, so callers receive a Peer whose
        // sfsKey may be empty.
        waitFor(() -> peer.sfsKey != null);
        return peer;
    }

    /** The next extension event cmd of the queue, or null after 10 s. */
    public static BaseEvent next(BlockingQueue<BaseEvent> events, String cmd) throws InterruptedException {
        // Gives up after 10 s. Events for other commands are taken off the queue and dropped, so a
        // later call cannot find them.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            BaseEvent event = events.poll();
            if (event != null && cmd.equals(String.valueOf(event.getArguments().get("cmd")))) {
                return event;
            }
            // Sleeps only when the queue was empty, so a backlog is drained without delay.
            if (event == null) {
                Thread.sleep(5);
            }
        }
        return null;
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // Checks once more after the loop, so a condition that turned true on the last pass still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
