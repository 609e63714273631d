package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SmartFoxServer 2X chat server (zone "ServerMobo" and its chat extension), on
 * 127.0.0.1. Line protocol: one JSON object per line, UTF-8 (see sfs2x.client.SmartFox).
 * Login: {"t":"login","user":userId,"params":{"token",..}} -> the token must belong to userId
 * (Accounts.userIdForToken); the reply {"t":"login","data":{"sfskey"}} carries a fresh session key,
 * RC4-encrypted with the user's private key. Otherwise {"t":"loginError","errorMessage"}.
 * Extension commands {"t":"ext","cmd","params"}: chat, createGroup, addUserToGroup, changeGroupInfo,
 * leaveGroup, ping. Chats are routed between the room members online (re-encrypted with each
 * receiver's key), kept for those offline until they log in, and answered with deliver.
 */
public class ChatSocketServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final int port;
    private ServerSocket serverSocket;
    private final Map<String, Conn> online = new ConcurrentHashMap<String, Conn>();
    /** Chats for users that were offline: {content (plain JSON), from}. */
    private final Map<String, List<JsonObject>> pending = new HashMap<String, List<JsonObject>>();

    public ChatSocketServer(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        ChatStore.socket = this;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        Socket s = serverSocket.accept();
                        Thread t = new Thread(new Conn(s), "chat-conn");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "chat-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        for (Conn c : new ArrayList<Conn>(online.values())) {
            c.close();
        }
        online.clear();
        if (ChatStore.socket == this) {
            ChatStore.socket = null;
        }
    }

    boolean isOnline(String userId) {
        return userId != null && online.containsKey(userId);
    }

    /** Sends an extension response to a user if online; answers whether it was sent. */
    boolean push(String userId, String cmd, JsonObject params) {
        Conn c = online.get(userId);
        if (c == null) {
            return false;
        }
        c.send(ext(cmd, params));
        return true;
    }

    private static JsonObject ext(String cmd, JsonObject params) {
        JsonObject m = new JsonObject();
        m.addProperty("t", "ext");
        m.addProperty("cmd", cmd);
        m.add("params", params);
        return m;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<String> ids(String joined) {
        List<String> list = new ArrayList<String>();
        if (joined != null) {
            for (String id : joined.split(";")) {
                if (!id.trim().isEmpty()) {
                    list.add(id.trim());
                }
            }
        }
        return list;
    }

    private final class Conn implements Runnable {
        private final Socket socket;
        private Writer writer;
        private String userId;
        private String sfsKey;

        Conn(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    // Each line is read as a single JSON object and the first command may be a
                    // login, unlike SmartFoxServer 2X, which frames binary-serialized SFSObject
                    // packets with a length header and expects a handshake request before login.
                    JsonObject m = JsonParser.parseString(line).getAsJsonObject();
                    JsonObject params = m.has("params") && m.get("params").isJsonObject()
                            ? m.getAsJsonObject("params") : new JsonObject();
                    if ("login".equals(str(m, "t"))) {
                        login(str(m, "user"), params);
                    } else if ("ext".equals(str(m, "t")) && userId != null) {
                        command(str(m, "cmd"), params);
                    }
                }
            } catch (Exception e) {
                // link closed or a broken line: drop the connection
            } finally {
                close();
                if (userId != null && online.remove(userId, this)) {
                    presence("OffFriend");
                }
            }
        }

        synchronized void send(JsonObject message) {
            try {
                writer.write(message.toString());
                writer.write('\n');
                writer.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        private void login(String user, JsonObject params) {
            String token = str(params, "token");
            String owner = Accounts.userIdForToken(token);
            if (owner == null || !owner.equals(user)) {
                JsonObject error = new JsonObject();
                error.addProperty("t", "loginError");
                error.addProperty("errorMessage", "invalid token");
                send(error);
                return;
            }
            userId = owner;
            byte[] bytes = new byte[8];
            RANDOM.nextBytes(bytes);
            sfsKey = new java.math.BigInteger(1, bytes).toString(16);
            ChatStore.seen(userId);
            Conn previous = online.put(userId, this);
            if (previous != null && previous != this) {
                previous.close();
            }
            JsonObject data = new JsonObject();
            data.addProperty("sfskey", ChatStore.rc4(ChatStore.privateKey(token, userId), sfsKey));
            JsonObject reply = new JsonObject();
            reply.addProperty("t", "login");
            reply.add("data", data);
            send(reply);
            presence("OnlFriend");
            List<JsonObject> waiting;
            synchronized (pending) {
                waiting = pending.remove(userId);
            }
            if (waiting != null) {
                for (JsonObject chat : waiting) {
                    JsonObject p = new JsonObject();
                    p.addProperty("content", ChatStore.rc4(sfsKey, str(chat, "content")));
                    p.addProperty("from", str(chat, "from"));
                    send(ext("chat", p));
                }
            }
        }

        private void presence(String cmd) {
            Set<String> friends;
            synchronized (ChatStore.class) {
                friends = new LinkedHashSet<String>(ChatStore.friendsOf(userId));
            }
            JsonObject p = new JsonObject();
            p.addProperty("AUserId", userId);
            for (String f : friends) {
                push(f, cmd, p);
            }
        }

        private void command(String cmd, JsonObject params) {
            if ("chat".equals(cmd)) {
                chat(params);
            } else if ("createGroup".equals(cmd)) {
                createGroup(params);
            } else if ("addUserToGroup".equals(cmd)) {
                addUserToGroup(params);
            } else if ("changeGroupInfo".equals(cmd)) {
                changeGroupInfo(params);
            } else if ("leaveGroup".equals(cmd)) {
                leaveGroup(params);
            } else if ("ping".equals(cmd)) {
                send(ext("pingOK", new JsonObject()));
            }
        }

        private void chat(JsonObject params) {
            String plain = ChatStore.unrc4(sfsKey, str(params, "content"));
            JsonObject content = null;
            try {
                content = plain == null ? null : JsonParser.parseString(plain).getAsJsonObject();
            } catch (Exception ignored) {
            }
            String cid = content == null ? null : str(content, "CID");
            JsonObject deliver = new JsonObject();
            deliver.addProperty("cid", cid);
            ChatStore.Room room = content == null ? null : ChatStore.room(str(content, "R"));
            List<String> others = new ArrayList<String>();
            synchronized (ChatStore.class) {
                if (room != null && room.members.contains(userId)) {
                    JsonObject stored = content.deepCopy();
                    stored.addProperty("U", userId);
                    room.messages.add(stored);
                    for (String m : room.members) {
                        if (!m.equals(userId)) {
                            others.add(m);
                        }
                    }
                }
            }
            if (room == null || !room.members.contains(userId)) {
                deliver.addProperty("code", -1);
                deliver.addProperty("issend", 0);
                send(ext("deliver", deliver));
                return;
            }
            boolean reached = false;
            for (String m : others) {
                Conn c = online.get(m);
                if (c != null) {
                    JsonObject p = new JsonObject();
                    p.addProperty("content", ChatStore.rc4(c.sfsKey, content.toString()));
                    p.addProperty("from", userId);
                    c.send(ext("chat", p));
                    reached = true;
                } else if (!ChatStore.SUPPORT_USER_ID.equals(m)) {
                    JsonObject waiting = new JsonObject();
                    waiting.addProperty("content", content.toString());
                    waiting.addProperty("from", userId);
                    synchronized (pending) {
                        List<JsonObject> list = pending.get(m);
                        if (list == null) {
                            list = new ArrayList<JsonObject>();
                            pending.put(m, list);
                        }
                        list.add(waiting);
                    }
                }
            }
            deliver.addProperty("code", 1);
            deliver.addProperty("issend", reached ? 1 : 0);
            send(ext("deliver", deliver));
        }

        private void createGroup(JsonObject params) {
            List<String> ids = ids(str(params, "userIds"));
            ids.remove(userId);
            JsonObject reply = new JsonObject();
            int result;
            if (ids(str(params, "userIds")).isEmpty()) {
                result = -1;
            } else if (ids.isEmpty()) {
                result = -3;
            } else {
                result = 1;
                for (String id : ids) {
                    if (!ChatStore.exists(id)) {
                        result = -2;
                    }
                }
            }
            if (result != 1) {
                reply.addProperty("result", result);
                send(ext("createGroup", reply));
                return;
            }
            ChatStore.Room room;
            boolean created;
            String name;
            if (ids.size() == 1) {
                created = !ChatStore.rooms.containsKey(ChatStore.pairId(userId, ids.get(0)));
                room = ChatStore.pairRoom(userId, ids.get(0));
                name = ChatStore.nameOf(ids.get(0));
            } else {
                created = true;
                room = ChatStore.newGroup(userId, ids, str(params, "name"));
                name = room.name;
            }
            reply.addProperty("result", 1);
            reply.addProperty("groupId", room.id);
            reply.addProperty("name", name);
            reply.addProperty("avatar", room.avatar);
            reply.addProperty("is_group", room.isGroup);
            send(ext("createGroup", reply));
            if (created) {
                for (String id : ids) {
                    push(id, "groupAdded", groupAdded(room, room.isGroup == 1 ? room.name : ChatStore.nameOf(userId)));
                }
            }
        }

        private JsonObject groupAdded(ChatStore.Room room, String name) {
            JsonObject p = new JsonObject();
            p.addProperty("groupId", room.id);
            p.addProperty("name", name);
            p.addProperty("avatar", room.avatar);
            p.addProperty("is_group", room.isGroup);
            p.addProperty("inviter", userId);
            p.addProperty("isGroupPage", room.isPage);
            return p;
        }

        private void addUserToGroup(JsonObject params) {
            String groupId = str(params, "groupId");
            List<String> ids = ids(str(params, "userIds"));
            ChatStore.Room room = ChatStore.rooms.get(groupId);
            int result = 1;
            if (room == null || room.isGroup != 1) {
                result = -1;
            } else if (!room.members.contains(userId)) {
                result = -2;
            } else if (ids.isEmpty()) {
                result = -3;
            } else {
                for (String id : ids) {
                    if (!ChatStore.exists(id)) {
                        result = -4;
                    }
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("result", result);
            reply.addProperty("groupId", groupId);
            reply.addProperty("userIds", str(params, "userIds"));
            if (result != 1) {
                send(ext("addUserToGroup", reply));
                return;
            }
            List<String> before;
            List<String> added = new ArrayList<String>();
            synchronized (ChatStore.class) {
                before = new ArrayList<String>(room.members);
                for (String id : ids) {
                    if (room.members.add(id)) {
                        added.add(id);
                    }
                }
            }
            send(ext("addUserToGroup", reply));
            ChatStore.Room joined = new ChatStore.Room();
            joined.members.addAll(added);
            JsonObject join = new JsonObject();
            join.addProperty("groupId", groupId);
            join.addProperty("members", ChatStore.membersJson(joined).toString());
            for (String m : before) {
                if (!m.equals(userId)) {
                    push(m, "userJoinGroup", join);
                }
            }
            for (String id : added) {
                push(id, "groupAdded", groupAdded(room, room.name));
            }
        }

        private void changeGroupInfo(JsonObject params) {
            String groupId = str(params, "groupId");
            String name = str(params, "name");
            ChatStore.Room room = ChatStore.rooms.get(groupId);
            JsonObject reply = new JsonObject();
            reply.addProperty("groupId", groupId);
            if (room == null || room.isGroup != 1 || !room.members.contains(userId)) {
                reply.addProperty("result", 0);
                send(ext("changeGroupInfo", reply));
                return;
            }
            List<String> members;
            synchronized (ChatStore.class) {
                if (name != null && !name.isEmpty()) {
                    room.name = name;
                }
                members = new ArrayList<String>(room.members);
            }
            reply.addProperty("result", 1);
            send(ext("changeGroupInfo", reply));
            JsonObject changed = new JsonObject();
            changed.addProperty("groupId", groupId);
            changed.addProperty("name", name);
            changed.addProperty("avatar", (String) null);
            changed.addProperty("userId", userId);
            for (String m : members) {
                if (!m.equals(userId)) {
                    push(m, "groupInfoChanged", changed);
                }
            }
        }

        private void leaveGroup(JsonObject params) {
            String groupId = str(params, "groupId");
            ChatStore.Room room = ChatStore.rooms.get(groupId);
            JsonObject reply = new JsonObject();
            reply.addProperty("groupId", groupId);
            List<String> remaining;
            synchronized (ChatStore.class) {
                if (room == null || !room.members.remove(userId)) {
                    reply.addProperty("result", 0);
                    send(ext("leaveGroup", reply));
                    return;
                }
                remaining = new ArrayList<String>(room.members);
            }
            reply.addProperty("result", 1);
            send(ext("leaveGroup", reply));
            JsonObject left = new JsonObject();
            left.addProperty("groupId", groupId);
            left.addProperty("userId", userId);
            for (String m : remaining) {
                push(m, "userLeaveGroup", left);
            }
        }
    }
}
