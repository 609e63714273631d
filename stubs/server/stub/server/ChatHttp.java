package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the chat HTTP API (url_mobo_api = http://127.0.0.1:18080/chat, with the /game,
 * /chat and /friend sub paths). ChatAPI posts command, data and token; data is
 * RC4(privateKey, JSON) URL-encoded twice (the game commands send Base64(JSON)). Replies are
 * {code, data, msg, last_page} with data RC4-encrypted with the same key (Base64 JSON for the game
 * list). Codes: 1 ok, 2 empty, -7 unknown token, -9 undecryptable data, -10 no game account,
 * -12 unknown command. All answers come from ChatStore and Accounts.
 */
public class ChatHttp implements HttpHandler {

    private static final int PAGE = 10;
    /** Test switch: while set, the game list answers maintenance (-1000) with this message. */
    public static volatile String gamesMaintenance;

    public ChatHttp() {
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(read(exchange.getRequestBody()));
        String host = exchange.getRequestHeaders().getFirst("Host");
        String command = form.get("command");
        JsonObject reply;
        try {
            if (command != null && command.startsWith("G_")) {
                reply = game(command, form, host);
            } else {
                reply = chat(command, form, host);
            }
        } catch (Exception e) {
            reply = reply("-9", null, String.valueOf(e.getMessage()));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JsonObject chat(String command, Map<String, String> form, String host) throws Exception {
        String token = form.get("token");
        String me = Accounts.userIdForToken(token);
        if (me == null) {
            return reply("-7", null, "token is not signed in");
        }
        ChatStore.seen(me);
        String key = ChatStore.privateKey(token, me);
        String plain = form.get("data") == null ? null : ChatStore.unrc4(key, URLDecoder.decode(form.get("data"), "UTF-8"));
        if (plain == null) {
            return reply("-9", null, "cannot decrypt data");
        }
        JsonObject in = JsonParser.parseString(plain).getAsJsonObject();
        JsonElement out;
        Boolean lastPage = null;
        synchronized (ChatStore.class) {
            if ("U_GET_USER_INFO".equals(command)) {
                String serviceId, app;
                synchronized (Accounts.class) {
                    Accounts.Session s = Accounts.sessions.get(token);
                    serviceId = s == null ? null : s.serviceId;
                    app = s == null ? null : Accounts.device(s.deviceId).packageName;
                }
                if (serviceId == null) {
                    return reply("-10", null, "no game account");
                }
                JsonObject o = new JsonObject();
                o.addProperty("full_name", ChatStore.nameOf(me));
                o.addProperty("media_url", "http://" + host + "/media");
                o.addProperty("smartfox_ip", host.substring(0, host.lastIndexOf(':')));
                o.addProperty("smartfox_port", String.valueOf(StubServer.CHAT_PORT));
                o.addProperty("bluebox_port", "80");
                o.addProperty("link", "http://" + host + "/media/mobo");
                o.addProperty("ping", 30000);
                o.addProperty("mobo_service_id", serviceId);
                o.addProperty("package_name", app);
                out = o;
            } else if ("U_UPDATE_USER_INFO".equals(command)) {
                ChatStore.languages.put(me, in.get("language").getAsInt());
                out = new JsonObject();
            } else if ("U_COUNTER".equals(command)) {
                int pages = 0;
                for (ChatStore.Room r : ChatStore.rooms.values()) {
                    pages += r.isPage;
                }
                ChatStore.Room support = ChatStore.rooms.get(ChatStore.pairId(me, ChatStore.SUPPORT_USER_ID));
                JsonObject o = new JsonObject();
                o.addProperty("total_gm", String.valueOf(support == null ? 0 : support.messages.size()));
                o.addProperty("total_group_page", String.valueOf(pages));
                out = o;
            } else if ("L_LOCATION_UPDATE".equals(command)) {
                ChatStore.locations.put(me, new double[]{Double.parseDouble(in.get("latitude").getAsString()),
                        Double.parseDouble(in.get("longitude").getAsString())});
                out = new JsonObject();
            } else if ("U_UPLOAD_CONTACTS".equals(command)) {
                JsonArray found = new JsonArray();
                for (JsonElement phone : in.getAsJsonArray("contacts")) {
                    String digits = phone.getAsString().replaceAll("[^0-9]", "");
                    for (String u : ChatStore.users) {
                        String p = Accounts.phoneOf(u);
                        String pd = p == null ? "" : p.replaceAll("[^0-9]", "");
                        if (!u.equals(me) && !pd.isEmpty() && digits.length() > 1
                                && pd.endsWith(digits.substring(1))) {
                            JsonObject f = ChatStore.friendJson(me, u);
                            f.addProperty("username", "84" + digits.substring(1));
                            found.add(f);
                        }
                    }
                }
                if (found.size() == 0) {
                    return reply("2", null, "");
                }
                out = found;
            } else if ("F_GET_GENERAL_INFO".equals(command)) {
                String id = in.get("friend_id").getAsString();
                if (!ChatStore.exists(id)) {
                    return reply("2", null, "no such user");
                }
                out = ChatStore.friendJson(me, id);
            } else if ("F_FRIEND_LIST".equals(command)) {
                int page = in.get("page").getAsInt();
                int limit = in.has("limit") ? in.get("limit").getAsInt() : PAGE;
                List<String> all = new ArrayList<String>(ChatStore.friendsOf(me));
                int from = Math.max(0, page * limit);
                if (from >= all.size()) {
                    return reply("2", null, "");
                }
                JsonArray list = new JsonArray();
                for (String f : all.subList(from, Math.min(all.size(), from + limit))) {
                    list.add(ChatStore.friendJson(me, f));
                }
                lastPage = from + limit >= all.size();
                out = list;
            } else if ("F_FRIEND_INVITE".equals(command)) {
                String to = in.get("to").getAsString();
                if (!ChatStore.exists(to) || to.equals(me)) {
                    return reply("2", null, "no such user");
                }
                String cid = String.valueOf(System.currentTimeMillis());
                Map<String, String> toThem = ChatStore.requests.get(to);
                if (toThem == null) {
                    toThem = new HashMap<String, String>();
                    ChatStore.requests.put(to, toThem);
                }
                toThem.put(me, cid);
                pushSystem(to, me, "InviteFriend", cid, ChatStore.nameOf(me) + " muốn kết bạn");
                out = new JsonObject();
            } else if ("F_FRIEND_ACCEPT".equals(command)) {
                String from = in.get("from").getAsString();
                Map<String, String> toMe = ChatStore.requests.get(me);
                if (toMe == null || toMe.remove(from) == null) {
                    return reply("2", null, "no request");
                }
                ChatStore.friendsOf(me).add(from);
                ChatStore.friendsOf(from).add(me);
                pushSystem(from, me, "AcceptFriend", String.valueOf(System.currentTimeMillis()),
                        ChatStore.nameOf(me) + " đã đồng ý kết bạn");
                out = new JsonObject();
            } else if ("F_FRIEND_DENY".equals(command)) {
                String cid = in.get("cid").getAsString();
                Map<String, String> toMe = ChatStore.requests.get(me);
                if (toMe != null) {
                    toMe.values().remove(cid);
                }
                removeSystem(me, null, cid);
                out = new JsonObject();
            } else if ("F_FRIEND_SUGGEST".equals(command)) {
                double lat = Double.parseDouble(in.get("latitude").getAsString());
                double lon = Double.parseDouble(in.get("longitude").getAsString());
                JsonArray list = new JsonArray();
                for (Map.Entry<String, double[]> e : ChatStore.locations.entrySet()) {
                    if (e.getKey().equals(me) || ChatStore.friendsOf(me).contains(e.getKey())) {
                        continue;
                    }
                    JsonObject f = ChatStore.friendJson(me, e.getKey());
                    double km = Math.hypot(e.getValue()[0] - lat, (e.getValue()[1] - lon) * Math.cos(Math.toRadians(lat))) * 111.2;
                    f.addProperty("distance", (int) Math.round(km));
                    f.add("games", new JsonArray());
                    list.add(f);
                }
                if (list.size() == 0) {
                    return reply("2", null, "");
                }
                out = list;
            } else if ("F_GET_FRIEND_ID_LIST".equals(command)) {
                JsonObject o = new JsonObject();
                JsonArray ids = new JsonArray();
                for (String f : ChatStore.friendsOf(me)) {
                    ids.add(f);
                }
                o.add("friends", ids);
                JsonObject support = new JsonObject();
                support.addProperty("user_id", ChatStore.SUPPORT_USER_ID);
                support.addProperty("fullname", ChatStore.SUPPORT_NAME);
                support.addProperty("avatar", "");
                o.add("support_user", support);
                out = o;
            } else if ("C_GET_SYSTEM_CONVERSATIONS".equals(command)) {
                JsonArray list = new JsonArray();
                for (String room : new String[]{"1", "2"}) {
                    ChatStore.SystemMessage last = null;
                    for (ChatStore.SystemMessage m : ChatStore.systemOf(me)) {
                        if (room.equals(m.room)) {
                            last = m;
                        }
                    }
                    if (last != null) {
                        JsonObject admin = new JsonObject();
                        admin.addProperty("admin_id", room);
                        admin.addProperty("name", "1".equals(room) ? "Assistant" : "Admin");
                        admin.addProperty("avatar", "");
                        JsonObject conv = new JsonObject();
                        conv.add("mobo_admin", admin);
                        conv.add("mobo_message", moboMessage(last));
                        list.add(conv);
                    }
                }
                if (list.size() == 0) {
                    return reply("2", null, "");
                }
                out = list;
            } else if ("C_GET_SYSTEM_MESSAGES".equals(command)) {
                String room = in.get("room_id").getAsString();
                long before = in.get("time").getAsLong();
                List<ChatStore.SystemMessage> older = new ArrayList<ChatStore.SystemMessage>();
                for (ChatStore.SystemMessage m : ChatStore.systemOf(me)) {
                    if (room.equals(m.room) && m.time < before) {
                        older.add(m);
                    }
                }
                if (older.isEmpty()) {
                    return reply("2", null, "");
                }
                JsonArray list = new JsonArray();
                for (ChatStore.SystemMessage m : older.subList(Math.max(0, older.size() - PAGE), older.size())) {
                    list.add(moboMessage(m));
                }
                lastPage = older.size() <= PAGE;
                out = list;
            } else if ("C_DELETE_SYSTEM_MESSAGES".equals(command)) {
                for (String cid : in.get("cid").getAsString().split(",")) {
                    removeSystem(me, null, cid.trim());
                }
                out = new JsonObject();
            } else if ("C_DELETE_MESSAGES_ALL".equals(command)) {
                removeSystem(me, in.get("room_id").getAsString(), null);
                out = new JsonObject();
            } else if ("C_GET_SUPPORT_MESSAGES".equals(command)) {
                ChatStore.Room room = ChatStore.rooms.get(ChatStore.pairId(me, ChatStore.SUPPORT_USER_ID));
                if (room == null || room.messages.isEmpty()) {
                    return reply("2", null, "");
                }
                JsonArray list = new JsonArray();
                for (JsonObject m : room.messages) {
                    JsonObject o = new JsonObject();
                    o.addProperty("content", m.toString());
                    o.addProperty("user_id", m.get("U").getAsString());
                    list.add(o);
                }
                out = list;
            } else if ("C_GET_ROOM_INFO".equals(command)) {
                ChatStore.Room room = ChatStore.room(in.get("room_id").getAsString());
                if (room == null || !room.members.contains(me)) {
                    return reply("2", null, "no such room");
                }
                JsonObject o = new JsonObject();
                String name = room.name;
                if (room.isGroup == 0) {
                    for (String m : room.members) {
                        if (!m.equals(me)) {
                            name = ChatStore.nameOf(m);
                        }
                    }
                }
                o.addProperty("name", name);
                o.addProperty("avatar", room.avatar);
                o.addProperty("is_group", String.valueOf(room.isGroup));
                o.addProperty("is_page", String.valueOf(room.isPage));
                o.addProperty("is_support", String.valueOf(room.isSupport));
                out = o;
            } else if ("C_GET_GROUP_MEMBERS".equals(command)) {
                ChatStore.Room room = ChatStore.room(in.get("room_id").getAsString());
                if (room == null || !room.members.contains(me)) {
                    return reply("2", null, "no such room");
                }
                out = ChatStore.membersJson(room);
            } else if ("C_GET_GROUP_PAGES".equals(command)) {
                int page = in.get("page").getAsInt();
                List<ChatStore.Room> pages = new ArrayList<ChatStore.Room>();
                for (ChatStore.Room r : ChatStore.rooms.values()) {
                    if (r.isPage == 1) {
                        pages.add(r);
                    }
                }
                int from = Math.max(0, page * PAGE);
                if (from >= pages.size()) {
                    return reply("2", null, "");
                }
                JsonArray list = new JsonArray();
                for (ChatStore.Room r : pages.subList(from, Math.min(pages.size(), from + PAGE))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", r.id);
                    o.addProperty("name", r.name);
                    o.addProperty("avatar", r.avatar);
                    o.addProperty("admin_id", r.adminId);
                    o.addProperty("rate", String.valueOf(Math.min(5, 1 + r.members.size() / 10)));
                    list.add(o);
                }
                lastPage = from + PAGE >= pages.size();
                out = list;
            } else {
                return reply("-12", null, "no such API: " + command);
            }
        }
        JsonObject r = reply("1", ChatStore.rc4(key, out.toString()), "");
        if (lastPage != null) {
            r.addProperty("last_page", lastPage);
        }
        return r;
    }

    /** G_GAME_LIST_SDK / G_GAME_INFO_SDK: data is Base64(JSON); the reply data is Base64({"games":[..]}). */
    private JsonObject game(String command, Map<String, String> form, String host) {
        if (gamesMaintenance != null) {
            return reply("-1000", null, gamesMaintenance);
        }
        JsonObject in = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(form.get("data")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String app = in.has("app") ? in.get("app").getAsString() : "empty";
        JsonArray games = new JsonArray();
        synchronized (ChatStore.class) {
            // The catalogue holds every game (app) that has asked for the list.
            if (!ChatStore.games.containsKey(app)) {
                ChatStore.games.put(app, String.valueOf(ChatStore.games.size() + 1));
            }
            for (Map.Entry<String, String> g : ChatStore.games.entrySet()) {
                if ("G_GAME_INFO_SDK".equals(command) && !g.getValue().equals(in.get("game_id").getAsString())) {
                    continue;
                }
                JsonObject o = new JsonObject();
                o.addProperty("id", g.getValue());
                o.addProperty("name", g.getKey());
                o.addProperty("icon_image", g.getValue() + ".png");
                o.addProperty("rate", "5");
                o.addProperty("url", "http://" + host + "/media/games/" + g.getValue());
                o.addProperty("version", "1.0");
                o.addProperty("identifier", g.getKey());
                o.addProperty("package_name", g.getKey());
                games.add(o);
            }
        }
        JsonObject data = new JsonObject();
        data.add("games", games);
        JsonObject r = reply("1", Base64.getEncoder().encodeToString(data.toString().getBytes(StandardCharsets.UTF_8)), "");
        r.addProperty("last_page", true);
        return r;
    }

    /** Operator: the GM answers in a user's support room (read back by C_GET_SUPPORT_MESSAGES). */
    public static void gmSays(String userId, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("R", ChatStore.pairId(userId, ChatStore.SUPPORT_USER_ID));
        m.addProperty("T", System.currentTimeMillis());
        m.addProperty("M", ChatStore.urlEncode(text));
        m.addProperty("CID", "gm-" + System.nanoTime());
        m.addProperty("U", ChatStore.SUPPORT_USER_ID);
        synchronized (ChatStore.class) {
            ChatStore.pairRoom(userId, ChatStore.SUPPORT_USER_ID).messages.add(m);
        }
    }

    /** Operator: an admin notice (room "2") for a user, pushed live as SystemMessage. */
    public static void adminNotice(String userId, String text) {
        synchronized (ChatStore.class) {
            pushSystem(userId, "2", "SystemMessage", String.valueOf(System.nanoTime()), text);
        }
    }

    /** Operator: opens a group page run by adminId; answers its id. */
    public static String openGroupPage(String adminId, String name) {
        synchronized (ChatStore.class) {
            ChatStore.Room room = ChatStore.newGroup(adminId, new ArrayList<String>(), name);
            room.isPage = 1;
            return room.id;
        }
    }

    /** Operator: whether a friend request from `from` to `to` is still pending. */
    public static boolean requestPending(String to, String from) {
        synchronized (ChatStore.class) {
            Map<String, String> toThem = ChatStore.requests.get(to);
            return toThem != null && toThem.containsKey(from);
        }
    }

    /** Adds an assistant-room (admin-room for SystemMessage) message for `to` about `from` and pushes it live. */
    private static void pushSystem(String to, String from, String cmd, String cid, String text) {
        ChatStore.SystemMessage m = new ChatStore.SystemMessage();
        m.room = "SystemMessage".equals(cmd) ? "2" : "1";
        m.userId = from;
        m.fullname = ChatStore.nameOf(from);
        m.cid = cid;
        m.time = System.currentTimeMillis();
        m.text = text;
        ChatStore.systemOf(to).add(m);
        ChatSocketServer socket = ChatStore.socket;
        if (socket != null) {
            JsonObject p = new JsonObject();
            p.addProperty("content", ChatStore.contentJson(m).toString());
            p.addProperty("user_id", from);
            p.addProperty("full_name", m.fullname);
            p.addProperty("avatar", "");
            p.addProperty("time", m.time);
            socket.push(to, cmd, p);
        }
    }

    private static void removeSystem(String userId, String room, String cid) {
        Iterator<ChatStore.SystemMessage> it = ChatStore.systemOf(userId).iterator();
        while (it.hasNext()) {
            ChatStore.SystemMessage m = it.next();
            if ((room != null && room.equals(m.room)) || (cid != null && cid.equals(m.cid))) {
                it.remove();
            }
        }
    }

    private static JsonObject moboMessage(ChatStore.SystemMessage m) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", m.userId);
        o.addProperty("fullname", m.fullname);
        o.addProperty("avatar", m.avatar);
        o.addProperty("content", ChatStore.contentJson(m).toString());
        o.addProperty("time", String.valueOf(m.time));
        return o;
    }

    private static JsonObject reply(String code, String data, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        if (data != null) {
            o.addProperty("data", data);
        }
        o.addProperty("msg", msg);
        return o;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
