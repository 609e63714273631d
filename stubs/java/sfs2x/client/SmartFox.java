package sfs2x.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.requests.IRequest;
import sfs2x.client.util.ConfigData;

/**
 * Stand-in for the SmartFoxServer 2X Java client (vendor jar, not served by a registry). It speaks
 * the stand-in chat server's line protocol (stub.server.ChatSocketServer): one JSON object per
 * line, UTF-8, over plain TCP to ConfigData host:port.
 * Client to server: {"t":"login","user","pass","zone","params":{..}} and {"t":"ext","cmd","params"}.
 * Server to client: {"t":"login","data":{..}}, {"t":"loginError","errorMessage"},
 * {"t":"ext","cmd","params":{..}}.
 * Events are dispatched on the client's reader thread, as the real client does on its own thread.
 * A manual disconnect() ends the link without a connectionLost event.
 */
public class SmartFox {

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final boolean debug;
    private final Map<String, List<IEventListener>> listeners = new HashMap<String, List<IEventListener>>();
    private ConfigData config;
    private volatile Socket socket;
    private volatile Writer writer;
    private volatile boolean connecting;
    private volatile boolean manualDisconnect;

    public SmartFox(boolean debug) {
        this.debug = debug;
    }

    public synchronized void addEventListener(String eventType, IEventListener listener) {
        List<IEventListener> list = listeners.get(eventType);
        if (list == null) {
            list = new CopyOnWriteArrayList<IEventListener>();
            listeners.put(eventType, list);
        }
        list.add(listener);
    }

    public ConfigData getConfig() {
        return config;
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** Opens the link on a background thread; the result arrives as a "connection" event. */
    public void connect(final ConfigData cfg) {
        this.config = cfg;
        connecting = true;
        manualDisconnect = false;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(hostOf(cfg.getHost()), cfg.getPort()), CONNECT_TIMEOUT_MS);
                    writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                    socket = s;
                } catch (IOException e) {
                    connecting = false;
                    closeQuietly(s);
                    fire(SFSEvent.CONNECTION, args("success", false, "errorMessage", e.getMessage()));
                    return;
                }
                connecting = false;
                fire(SFSEvent.CONNECTION, args("success", true));
                readLoop(s);
            }
        }, "sfs-client");
        thread.setDaemon(true);
        thread.start();
    }

    public void disconnect() {
        manualDisconnect = true;
        Socket s = socket;
        socket = null;
        closeQuietly(s);
    }

    public void send(IRequest request) {
        Writer w = writer;
        if (w == null || !isConnected()) {
            return;
        }
        String line = request.toMessage().toString();
        if (debug) {
            System.out.println("[SmartFox] > " + line);
        }
        try {
            synchronized (this) {
                w.write(line);
                w.write('\n');
                w.flush();
            }
        } catch (IOException e) {
            lost(e.getMessage());
        }
    }

    private void readLoop(Socket s) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                if (debug) {
                    System.out.println("[SmartFox] < " + line);
                }
                handle(JsonParser.parseString(line).getAsJsonObject());
            }
            lost("closed by server");
        } catch (Exception e) {
            lost(e.getMessage());
        }
    }

    private void handle(JsonObject message) {
        String t = message.has("t") ? message.get("t").getAsString() : "";
        if ("login".equals(t)) {
            // Only data is passed: the SmartFoxServer client's login event also carries the User
            // as "user", which is null here.
            fire(SFSEvent.LOGIN, args("data", SFSObject.fromJson(object(message, "data"))));
        } else if ("loginError".equals(t)) {
            // No errorCode is passed, unlike the SmartFoxServer client, whose loginError event
            // carries both a code and a message.
            fire(SFSEvent.LOGIN_ERROR, args("errorMessage", string(message, "errorMessage")));
        } else if ("ext".equals(t)) {
            // Only these three line types produce events, so logout, handshake, socketError,
            // configLoadSuccess and the retry and HTTP types declared in SFSEvent are never fired
            // here.
            fire(SFSEvent.EXTENSION_RESPONSE, args("cmd", string(message, "cmd"),
                    "params", SFSObject.fromJson(object(message, "params"))));
        }
    }

    private void lost(String reason) {
        Socket s = socket;
        socket = null;
        closeQuietly(s);
        if (!manualDisconnect && s != null) {
            manualDisconnect = true;
            // The reason is the I/O error's message or "closed by server", not one of the client's
            // disconnection reasons such as "idle" or "kick".
            fire(SFSEvent.CONNECTION_LOST, args("reason", reason));
        }
    }

    private void fire(String type, Map<String, Object> arguments) {
        List<IEventListener> list;
        synchronized (this) {
            list = listeners.get(type) == null ? new ArrayList<IEventListener>() : listeners.get(type);
        }
        BaseEvent event = new SFSEvent(type, arguments);
        for (IEventListener listener : list) {
            try {
                listener.dispatch(event);
            } catch (Exception e) {
                System.err.println("[SmartFox] listener error on " + type + ": " + e);
            }
        }
    }

    private static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static JsonObject object(JsonObject message, String key) {
        JsonElement element = message.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject message, String key) {
        JsonElement element = message.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /** Accepts "host", "host:port" or "scheme://host[:port]/..." and keeps only the host. */
    private static String hostOf(String host) {
        String h = host == null ? "127.0.0.1" : host.trim();
        int scheme = h.indexOf("://");
        if (scheme >= 0) {
            h = h.substring(scheme + 3);
        }
        int slash = h.indexOf('/');
        if (slash >= 0) {
            h = h.substring(0, slash);
        }
        int colon = h.indexOf(':');
        return colon >= 0 ? h.substring(0, colon) : h;
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
