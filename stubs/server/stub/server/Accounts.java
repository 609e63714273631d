package stub.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the account store behind the SDK back end: the Mobo accounts (phone, password,
 * PINs, Facebook link, level, game accounts), their access tokens and the devices that used
 * them. Kept in memory and shared by every handler of StubServer (chat, payment and event read
 * the token owners through the static lookups).
 */
public class Accounts {

    /** One game account (service) under a Mobo account. */
    public static class Service {
        public String id;
        public String name;
        public String tokenLogin;
    }

    public static class Account {
        public String id;
        /** Normalised phone (country code + number), null for a guest without phone. */
        public String phone;
        /** The phone as the user typed it. */
        public String phoneShown;
        public String password;
        public String fullname = "";
        public boolean active;
        public boolean guest;
        public String fbToken;
        public int level;
        public String appsflyerId;
        /** Activation PIN, the phone it binds and how often it was sent. */
        public String pin;
        public String pinPhone;
        public String pinPhoneShown;
        public int pinSends;
        /** Password reset PIN and how often it was sent. */
        public String resetPin;
        public int resetSends;
        /** Set when a guest was merged into a phone account. */
        public String mappedTo;
        public final List<Service> services = new ArrayList<Service>();
    }

    /** A token and what it opens: the account and the game account in use. */
    public static class Session {
        public String userId;
        public String serviceId;
        public String deviceId;
    }

    public static class Device {
        public String id;
        /** The hardware ids the device registered with, to know it again without did_current. */
        public String fingerprint;
        public String guestId;
        /** Accounts signed in on this device, newest first, with their tokens. */
        public final LinkedHashMap<String, String> signedIn = new LinkedHashMap<String, String>();
        /** Every account ever used on this device, newest first. */
        public final List<String> used = new ArrayList<String>();
        public final List<Integer> trackingSteps = new ArrayList<Integer>();
        public String channel;
        public String referrer;
        public String pushToken;
        public String gameInfo;
        /** The package of the app that registered the device. */
        public String packageName;
        public int logStatus = 1;
        public int logUpload = 0;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static long nextId = 100000001L;
    private static int nextService = 1;
    private static int nextDevice = 1;

    static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    static final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    static final Map<String, Device> devices = new LinkedHashMap<String, Device>();

    // ------------------------------- lookups used by the other handlers -------------------------
    public static synchronized String userIdForToken(String token) {
        if (token == null)
            return null;
        Session s = sessions.get(token);
        return s == null ? null : s.userId;
    }

    public static synchronized String phoneOf(String userId) {
        Account a = accounts.get(userId);
        return a == null ? null : a.phoneShown;
    }

    public static synchronized String nameOf(String userId) {
        Account a = accounts.get(userId);
        return a == null ? null : a.fullname;
    }

    /** The activation PIN last texted for the account with this phone (as a test would read the SMS). */
    public static synchronized String activationPin(String phone, String prefix) {
        String p = normalise(phone, prefix);
        for (Account a : accounts.values()) {
            if (a.pin != null && a.pinPhone != null && a.pinPhone.equals(p))
                return a.pin;
        }
        return null;
    }

    /** The password reset PIN last texted to this phone. */
    public static synchronized String resetPin(String phone, String prefix) {
        Account a = byPhone(normalise(phone, prefix));
        return a == null ? null : a.resetPin;
    }

    // ------------------------------- store -------------------------
    /**
     * Country code + number, digits only: a leading 0 is replaced by the country code, a number
     * that already starts with it is kept. null when it is not 8 to 15 digits long.
     */
    static String normalise(String phone, String prefix) {
        if (phone == null)
            return null;
        String digits = phone.replaceAll("[^0-9]", "");
        String cc = (prefix == null || prefix.replaceAll("[^0-9]", "").isEmpty()) ? "84" : prefix.replaceAll("[^0-9]", "");
        String full;
        if (digits.startsWith("0"))
            full = cc + digits.substring(1);
        else if (digits.startsWith(cc) && digits.length() >= cc.length() + 9)
            full = digits;
        else
            full = cc + digits;
        if (full.length() - cc.length() < 8 || full.length() > 15)
            return null;
        return full;
    }

    static String newToken() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String newPin() {
        return String.format("%04d", RANDOM.nextInt(10000));
    }

    static Account byPhone(String normalised) {
        if (normalised == null)
            return null;
        for (Account a : accounts.values()) {
            if (normalised.equals(a.phone))
                return a;
        }
        return null;
    }

    static Account byFacebook(String fbToken) {
        if (fbToken == null || fbToken.isEmpty())
            return null;
        for (Account a : accounts.values()) {
            if (fbToken.equals(a.fbToken))
                return a;
        }
        return null;
    }

    static Account byToken(String token) {
        String id = userIdForToken(token);
        return id == null ? null : accounts.get(id);
    }

    static Account create(String phone, String phoneShown, boolean guest) {
        Account a = new Account();
        a.id = String.valueOf(nextId++);
        a.phone = phone;
        a.phoneShown = phoneShown;
        a.guest = guest;
        a.level = guest ? 0 : 1;
        a.fullname = guest ? "Guest " + a.id : (phoneShown == null ? "" : phoneShown);
        addService(a, "Mobo " + a.id);
        accounts.put(a.id, a);
        return a;
    }

    static Service addService(Account a, String name) {
        Service s = new Service();
        s.id = String.valueOf(nextService++);
        s.name = name;
        s.tokenLogin = newToken();
        a.services.add(s);
        return s;
    }

    static Device device(String deviceId) {
        String key = deviceId == null || deviceId.isEmpty() ? "unknown" : deviceId;
        Device d = devices.get(key);
        if (d == null) {
            d = new Device();
            d.id = key;
            devices.put(key, d);
        }
        return d;
    }

    /** A device id the server hands out ("identify-N"). */
    static String newDeviceId() {
        return "identify-" + (nextDevice++) + "-" + newToken().substring(0, 8);
    }

    /** Opens a session of the account on the device and answers its new token. */
    static String signIn(Account a, String deviceId, String serviceId) {
        String token = newToken();
        Session s = new Session();
        s.userId = a.id;
        s.serviceId = serviceId != null ? serviceId : (a.services.isEmpty() ? null : a.services.get(0).id);
        s.deviceId = deviceId;
        sessions.put(token, s);
        Device d = device(deviceId);
        String old = d.signedIn.remove(a.id);
        if (old != null)
            sessions.remove(old);
        LinkedHashMap<String, String> rest = new LinkedHashMap<String, String>(d.signedIn);
        d.signedIn.clear();
        d.signedIn.put(a.id, token);
        d.signedIn.putAll(rest);
        d.used.remove(a.id);
        d.used.add(0, a.id);
        return token;
    }

    static void signOut(String token) {
        Session s = sessions.remove(token);
        if (s == null)
            return;
        Device d = devices.get(s.deviceId == null || s.deviceId.isEmpty() ? "unknown" : s.deviceId);
        if (d != null && token.equals(d.signedIn.get(s.userId)))
            d.signedIn.remove(s.userId);
    }

    /** Ends every session of the account (after a password change elsewhere, a merge...). */
    static void dropSessions(String userId) {
        List<String> tokens = new ArrayList<String>();
        for (Map.Entry<String, Session> e : sessions.entrySet()) {
            if (e.getValue().userId.equals(userId))
                tokens.add(e.getKey());
        }
        for (String t : tokens)
            signOut(t);
    }
}
