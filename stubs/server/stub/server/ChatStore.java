package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * In-memory state of the stand-in chat service, shared by ChatSocketServer (live routing) and
 * ChatHttp (the chat HTTP API): rooms and their messages, friendships and friend requests, the
 * system (assistant/admin) messages, GM support history, locations. Also the chat crypto: the
 * per-user private key (first 10 hex chars of MD5(Base64(token + userId))) and RC4 + Base64.
 */
final class ChatStore {

    /** The GM support user every account can talk to (not a Mobo account). */
    static final String SUPPORT_USER_ID = "100000000";
    static final String SUPPORT_NAME = "GM";

    static final class Room {
        String id;
        String name = "";
        String avatar = "";
        int isGroup;
        int isPage;
        int isSupport;
        String adminId;
        final Set<String> members = new LinkedHashSet<String>();
        /** Chat contents as sent ({R,T,M,CID}) with the sender. */
        final List<JsonObject> messages = new ArrayList<JsonObject>();
    }

    /** A message of a user's assistant ("1") or admin ("2") room. */
    static final class SystemMessage {
        String room;
        String userId;
        String fullname;
        String avatar = "";
        String cid;
        long time;
        String text;
    }

    static final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    static final Set<String> users = new LinkedHashSet<String>();
    static final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
    /** to -> (from -> request cid). */
    static final Map<String, Map<String, String>> requests = new HashMap<String, Map<String, String>>();
    static final Map<String, List<SystemMessage>> system = new HashMap<String, List<SystemMessage>>();
    static final Map<String, double[]> locations = new HashMap<String, double[]>();
    static final Map<String, Integer> languages = new HashMap<String, Integer>();
    static final Map<String, String> games = new LinkedHashMap<String, String>();
    private static long nextGroup = 900000001L;
    static volatile ChatSocketServer socket;

    private ChatStore() {
    }

    static synchronized void seen(String userId) {
        if (userId != null) {
            users.add(userId);
        }
    }

    static String nameOf(String userId) {
        if (SUPPORT_USER_ID.equals(userId)) {
            return SUPPORT_NAME;
        }
        String name = Accounts.nameOf(userId);
        return name == null || name.isEmpty() ? userId : name;
    }

    static boolean exists(String userId) {
        return SUPPORT_USER_ID.equals(userId) || Accounts.phoneOf(userId) != null || Accounts.nameOf(userId) != null
                || users.contains(userId);
    }

    /** The id ChatUtils.genGroupId gives a one-to-one room: smaller id first. */
    static String pairId(String a, String b) {
        return Long.parseLong(a) < Long.parseLong(b) ? a + "_" + b : b + "_" + a;
    }

    /** The one-to-one room of two users, created on first use. */
    static synchronized Room pairRoom(String a, String b) {
        String id = pairId(a, b);
        Room room = rooms.get(id);
        if (room == null) {
            room = new Room();
            room.id = id;
            room.members.add(a);
            room.members.add(b);
            room.isSupport = SUPPORT_USER_ID.equals(a) || SUPPORT_USER_ID.equals(b) ? 1 : 0;
            rooms.put(id, room);
        }
        return room;
    }

    /** A known room, or the pair room that a "a_b" id names. */
    static synchronized Room room(String id) {
        Room room = rooms.get(id);
        if (room == null && id != null && id.matches("\\d+_\\d+")) {
            String[] ids = id.split("_");
            room = pairRoom(ids[0], ids[1]);
        }
        return room;
    }

    static synchronized Room newGroup(String creator, List<String> others, String name) {
        Room room = new Room();
        room.id = String.valueOf(nextGroup++);
        room.isGroup = 1;
        room.adminId = creator;
        room.members.add(creator);
        room.members.addAll(others);
        if (name == null || name.isEmpty()) {
            List<String> names = new ArrayList<String>();
            for (String m : room.members) {
                names.add(nameOf(m));
            }
            name = String.join(", ", names);
        }
        room.name = name;
        rooms.put(room.id, room);
        return room;
    }

    static synchronized Set<String> friendsOf(String userId) {
        Set<String> set = friends.get(userId);
        if (set == null) {
            set = new LinkedHashSet<String>();
            friends.put(userId, set);
        }
        return set;
    }

    static synchronized List<SystemMessage> systemOf(String userId) {
        List<SystemMessage> list = system.get(userId);
        if (list == null) {
            list = new ArrayList<SystemMessage>();
            system.put(userId, list);
        }
        return list;
    }

    /** A user as ModelFriend JSON, seen from viewer. */
    static JsonObject friendJson(String viewer, String userId) {
        JsonObject o = new JsonObject();
        o.addProperty("id", userId);
        o.addProperty("name", nameOf(userId));
        o.addProperty("full_name", nameOf(userId));
        o.addProperty("avatar", "");
        synchronized (ChatStore.class) {
            o.addProperty("is_friend", friendsOf(viewer).contains(userId) ? "1" : "0");
            Map<String, String> toThem = requests.get(userId);
            o.addProperty("is_request", toThem != null && toThem.containsKey(viewer) ? "1" : "0");
        }
        ChatSocketServer s = socket;
        o.addProperty("online", s != null && s.isOnline(userId) ? 1 : 0);
        return o;
    }

    static JsonArray membersJson(Room room) {
        JsonArray array = new JsonArray();
        for (String m : room.members) {
            JsonObject o = new JsonObject();
            o.addProperty("id", m);
            o.addProperty("name", nameOf(m));
            o.addProperty("avatar", "");
            array.add(o);
        }
        return array;
    }

    /** A system message's content as the SDK reads it (ModelChatContent keys). */
    static JsonObject contentJson(SystemMessage m) {
        JsonObject c = new JsonObject();
        c.addProperty("R", m.room);
        c.addProperty("T", m.time);
        c.addProperty("M", urlEncode(m.text));
        c.addProperty("CID", m.cid);
        c.addProperty("AT", "1");
        c.addProperty("U", m.userId);
        c.addProperty("N", m.fullname);
        c.addProperty("A", m.avatar);
        return c;
    }

    static String urlEncode(String text) {
        try {
            return java.net.URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    // ------------------------------- crypto -------------------------

    static String privateKey(String token, String userId) {
        String b64 = Base64.getEncoder().encodeToString((token + userId).getBytes(StandardCharsets.UTF_8));
        return md5(b64).substring(0, 10);
    }

    static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            String h = new BigInteger(1, digest.digest(s.getBytes(StandardCharsets.UTF_8))).toString(16);
            while (h.length() < 32) {
                h = "0" + h;
            }
            return h;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String rc4(String key, String text) {
        try {
            Cipher cipher = Cipher.getInstance("RC4");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "RC4"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String unrc4(String key, String base64) {
        try {
            Cipher cipher = Cipher.getInstance("RC4");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "RC4"));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
