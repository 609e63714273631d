/*
 * Handles all four contexts in handle: /media stores or returns raw bytes by path outside any
 * lock, while /config, /log and /graph take parameters from the query and, for POST, the form
 * body, and build their reply while holding the Accounts.class lock that the static synchronized
 * lookups of Accounts also use. Replies are JSON envelopes with code, message, an identical msg
 * and optional data, sent with status 200; any exception gives status 500 with its text. In /graph
 * the access_token selects the calling account, and t picks Vietnamese text unless lang is en.
 */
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
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the SDK's HTTP back end, served under four contexts of StubServer:
 * /config  the domain-config hosts (domain_bk_*): ?control=init&func=server answers code "1" with
 *          the url_* hosts of this server;
 * /graph   the account API that MoboAPI calls: POST ?control=api&func=NAME, form body with the
 *          common parameters and the call's own; answers {"code","message","data"} worked out
 *          from the state in Accounts;
 * /log     the remote log switch (.../api/log/device -> status, upload) and the uploaded lines;
 * /media   files kept with POST/PUT under a path, served back with GET, 404 otherwise.
 * A PIN that the real service would text is printed to the server log and kept for the check.
 */
public class ApiHttp implements HttpHandler {

    /** The device-id secret: R.string.secretkey_id of the app (res/values/settings.xml). */
    static final String SECRET_KEY_ID = "mobo-stub-secret-key";

    /** Release state: the newest version and whether versions below it must update. */
    private static String latestVersion = null;
    private static boolean forcedUpdate = false;
    private static String updateLink = null;
    /** The games (the "app" that every call names) that their operator made multi-account. */
    private static final Set<String> multiAccountGames = ConcurrentHashMap.newKeySet();
    private static final Map<String, Boolean> options = new ConcurrentHashMap<String, Boolean>();
    private static final Map<String, byte[]> media = new ConcurrentHashMap<String, byte[]>();
    /** Lines uploaded to the log host. */
    public static final List<String> logLines = new ArrayList<String>();

    static {
        options.put("event", true);
        options.put("game", true);
        options.put("chat", true);
        options.put("me_button", true);
        options.put("gm", false);
    }

    private static final String[][] COUNTRIES = {
            {"VN", "84", "Việt Nam"}, {"US", "1", "United States"}, {"TH", "66", "Thailand"},
            {"SG", "65", "Singapore"}, {"KH", "855", "Cambodia"}, {"LA", "856", "Laos"},
    };

    /** Publishes a release: clients with another sdk_version get 600001 (forced) or 600002. */
    public static void release(String version, boolean forced, String link) {
        latestVersion = version;
        forcedUpdate = forced;
        updateLink = link;
    }

    /** The remote log switch of one device (the decrypted device id). */
    public static void setLogSwitch(String deviceId, int status, int upload) {
        synchronized (Accounts.class) {
            Accounts.Device d = Accounts.device(deviceId);
            d.logStatus = status;
            d.logUpload = upload;
        }
    }

    /** The funnel steps (sendTracking) received from one device, in order. */
    public static List<Integer> trackingSteps(String deviceId) {
        synchronized (Accounts.class) {
            return new ArrayList<Integer>(Accounts.device(deviceId).trackingSteps);
        }
    }

    /** The operator's switch: a multi-account game's users may hold several game accounts and switch between them. */
    public static void setMultiAccount(String app, boolean multi) {
        if (multi)
            multiAccountGames.add(app);
        else
            multiAccountGames.remove(app);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String context = ex.getHttpContext().getPath();
            if (context.startsWith("/media")) {
                handleMedia(ex);
                return;
            }
            Map<String, String> p = params(ex);
            String reply;
            synchronized (Accounts.class) {
                if (context.startsWith("/config"))
                    reply = config(ex, p);
                else if (context.startsWith("/log"))
                    reply = log(ex, p);
                else
                    reply = api(p);
            }
            send(ex, 200, reply.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    // ------------------------------- /config -------------------------
    private String config(HttpExchange ex, Map<String, String> p) {
        if (!"init".equals(p.get("control")) || !"server".equals(p.get("func")))
            return envelope("0", "unknown request", null);
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null)
            host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        String base = "http://" + host;
        JsonObject d = new JsonObject();
        d.addProperty("url_graph_mobo", base + "/graph");
        d.addProperty("url_service_mobo", base + "/event");
        d.addProperty("url_log_sdk", base + "/log");
        d.addProperty("url_payment_service", base + "/payment");
        d.addProperty("url_payment_mopay", base + "/mopay");
        d.addProperty("url_mobo_api", base + "/chat");
        d.addProperty("url_mobo_media", base + "/media");
        d.addProperty("url_mobo_ftp", base + "/media");
        d.addProperty("url_mobo_sfs", host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host);
        return envelope("1", "ok", d);
    }

    // ------------------------------- /log -------------------------
    private String log(HttpExchange ex, Map<String, String> p) {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/api/log/device")) {
            Accounts.Device d = Accounts.device(p.get("device_id"));
            JsonObject data = new JsonObject();
            data.addProperty("status", d.logStatus);
            data.addProperty("upload", d.logUpload);
            return envelope("1", "ok", data);
        }
        if (path.contains("/api/log/data")) {
            String line = ex.getRequestURI().getRawQuery();
            try {
                line = URLDecoder.decode(line == null ? "" : line, "UTF-8");
            } catch (Exception ignored) {
            }
            logLines.add(line);
            System.out.println("[log] " + line);
            return envelope("1", "ok", null);
        }
        return envelope("0", "unknown request", null);
    }

    // ------------------------------- /media -------------------------
    private void handleMedia(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if ("POST".equals(method) || "PUT".equals(method)) {
            media.put(path, readAll(ex.getRequestBody()));
            send(ex, 200, envelope("1", "ok", null).getBytes(StandardCharsets.UTF_8), "application/json");
            return;
        }
        byte[] body = media.get(path);
        if (body == null) {
            send(ex, 404, new byte[0], "text/plain");
            return;
        }
        send(ex, 200, body, path.endsWith(".png") ? "image/png" : "application/octet-stream");
    }

    // ------------------------------- /graph -------------------------
    private String api(Map<String, String> p) {
        String func = p.get("func");
        if (!"api".equals(p.get("control")) || func == null)
            return envelope("0", "unknown request", null);
        String lang = p.get("lang");
        boolean en = "en".equals(lang);
        String device = p.get("device_id");
        String prefix = p.get("prefix");
        String token = p.get("access_token");
        Accounts.Account me = Accounts.byToken(token);
        JsonObject d = new JsonObject();
        switch (func) {
            case "getNtp":
                d.addProperty("timestamps", System.currentTimeMillis() / 1000);
                return envelope("103", "ok", d);
            case "sendInformation":
                return sendInformation(p);
            case "sendTracking": {
                try {
                    Accounts.device(device).trackingSteps.add(Integer.parseInt(p.get("type")));
                } catch (NumberFormatException e) {
                    return envelope("0", "bad type", null);
                }
                return envelope("1", "ok", null);
            }
            case "updateChannel": {
                Accounts.Device dv = Accounts.device(device);
                dv.channel = p.get("channel");
                dv.referrer = p.get("referrer");
                return envelope("1", "ok", null);
            }
            case "sendGameInfo": {
                Accounts.Device dv = Accounts.device(device);
                dv.pushToken = p.get("device_token");
                dv.gameInfo = p.get("info");
                return envelope("1", "ok", null);
            }
            case "getServerList": {
                JsonArray list = new JsonArray();
                LinkedHashSet<String> seen = new LinkedHashSet<String>();
                for (Accounts.Device dv : Accounts.devices.values()) {
                    JsonObject info = parse(dv.gameInfo);
                    if (info != null && info.has("server_id") && seen.add(info.get("server_id").getAsString()))
                        list.add(info.get("server_id"));
                }
                return envelope("1", "ok", list);
            }
            case "getPhoneCode": {
                JsonArray list = new JsonArray();
                for (String[] c : COUNTRIES) {
                    JsonObject o = new JsonObject();
                    o.addProperty("country", c[0]);
                    o.addProperty("phone", c[1]);
                    o.addProperty("name", c[2]);
                    o.addProperty("icon", "/media/flags/" + c[0].toLowerCase() + ".png");
                    list.add(o);
                }
                return envelope("700010", "ok", list);
            }
            case "trackAppsFlyer":
                if (me == null)
                    return invalidToken(en);
                me.appsflyerId = p.get("appsflyer_id");
                return envelope("500220", "ok", null);
            case "authorizeDevice": {
                Accounts.Device dv = Accounts.device(device);
                JsonArray list = new JsonArray();
                List<String> ids = new ArrayList<String>(dv.signedIn.keySet());
                if (me != null && ids.remove(me.id))
                    ids.add(0, me.id);
                for (String id : ids) {
                    Accounts.Account a = Accounts.accounts.get(id);
                    JsonObject o = account(a);
                    o.addProperty("access_token", dv.signedIn.get(id));
                    list.add(o);
                }
                if (list.size() == 0)
                    return envelope("500011", t(en, "Chưa có tài khoản đăng nhập trên máy này", "No account is signed in on this device"), null);
                return envelope("500010", "ok", list);
            }
            case "getLoginAccount": {
                JsonArray list = new JsonArray();
                for (String id : Accounts.device(device).used) {
                    Accounts.Account a = Accounts.accounts.get(id);
                    if (a.mappedTo != null)
                        continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("mobo_id", a.id);
                    o.addProperty("is_active", a.active);
                    o.addProperty("phone", a.phoneShown == null ? "" : a.phoneShown);
                    o.addProperty("temporary", a.fullname);
                    list.add(o);
                }
                return envelope("700010", "ok", list);
            }
            case "registerQuickly": {
                String phone = Accounts.normalise(p.get("phone"), prefix);
                if (phone == null)
                    return badPhone(en);
                Accounts.Account a = Accounts.byPhone(phone);
                if (a != null && a.active) {
                    d = account(a);
                    return envelope("100", t(en, "Số điện thoại đã đăng ký, mời nhập mật khẩu", "This phone is registered, please enter the password"), d);
                }
                if (a == null)
                    a = Accounts.create(phone, p.get("phone"), false);
                d = account(a);
                d.addProperty("access_token", Accounts.signIn(a, device, null));
                return envelope("500020", t(en, "Đăng ký thành công", "Registered"), d);
            }
            case "registerGuest": {
                Accounts.Device dv = Accounts.device(device);
                Accounts.Account a = dv.guestId == null ? null : Accounts.accounts.get(dv.guestId);
                if (a != null && a.mappedTo != null)
                    a = Accounts.accounts.get(a.mappedTo);
                if (a != null && a.active) {
                    d = account(a);
                    return envelope("500024", t(en, "Tài khoản khách của máy này đã gắn số " + a.phoneShown + ", mời đăng nhập bằng mật khẩu",
                            "This device's guest account now uses the phone " + a.phoneShown + ", please sign in with its password"), d);
                }
                if (a == null) {
                    a = Accounts.create(null, null, true);
                    dv.guestId = a.id;
                }
                d = account(a);
                d.addProperty("access_token", Accounts.signIn(a, device, null));
                return envelope("500020", t(en, "Đăng ký thành công", "Registered"), d);
            }
            case "authorize":
            case "authorizeServiceMap": {
                Accounts.Account a = Accounts.byPhone(Accounts.normalise(p.get("phone"), prefix));
                String error = checkPassword(a, p.get("password"), en);
                if (error != null)
                    return error;
                if ("authorizeServiceMap".equals(func) && me != null && me != a && me.guest && me.phone == null) {
                    a.services.addAll(me.services);
                    me.services.clear();
                    me.mappedTo = a.id;
                    Accounts.dropSessions(me.id);
                }
                d = account(a);
                d.addProperty("access_token", Accounts.signIn(a, device, null));
                return envelope("500010", t(en, "Đăng nhập thành công", "Signed in"), d);
            }
            case "logout":
                if (token != null)
                    Accounts.signOut(token);
                return envelope("1", "ok", null);
            case "getUserInfo": {
                if (me == null)
                    return invalidToken(en);
                d = account(me);
                d.addProperty("avatar", "");
                d.addProperty("email", "");
                d.addProperty("device_id", device);
                return envelope("500102", "ok", d);
            }
            case "checkLevel": {
                if (me == null)
                    return invalidToken(en);
                d.addProperty("level", String.valueOf(me.level));
                return envelope("500100", "ok", d);
            }
            case "checkPhoneService":
            case "checkPhone": {
                String phone = Accounts.normalise(p.get("phone"), prefix);
                if (phone == null)
                    return badPhone(en);
                Accounts.Account a = Accounts.byPhone(phone);
                if (a == null || !a.active)
                    return envelope("500061", t(en, "Số điện thoại chưa được sử dụng", "The phone is free"), null);
                d.addProperty("mobo_id", a.id);
                d.addProperty("fullname", a.fullname);
                if ("checkPhoneService".equals(func) && a.services.isEmpty())
                    return envelope("500062", t(en, "Số điện thoại thuộc tài khoản chưa chơi game này", "The phone's account has no game account here"), d);
                return envelope("500060", t(en, "Số điện thoại đã được sử dụng", "The phone is already used"), d);
            }
            case "sendActiveCode": {
                if (me == null)
                    return invalidToken(en);
                String phone = Accounts.normalise(p.get("phone"), prefix);
                if (phone == null)
                    return badPhone(en);
                Accounts.Account owner = Accounts.byPhone(phone);
                if (owner != null && owner != me && owner.active)
                    return envelope("500060", t(en, "Số điện thoại đã được sử dụng", "The phone is already used"), null);
                if (me.pin == null || !phone.equals(me.pinPhone)) {
                    me.pin = Accounts.newPin();
                    me.pinPhone = phone;
                    me.pinPhoneShown = p.get("phone");
                    me.pinSends = 0;
                }
                return textPin(me.pin, ++me.pinSends, phone, me.id, "active", en);
            }
            case "activateAccount": {
                if (me == null)
                    return invalidToken(en);
                if (!me.id.equals(p.get("mobo_id")))
                    return envelope("500071", t(en, "Tài khoản không hợp lệ", "Invalid account"), null);
                if (me.pin == null)
                    return envelope("500072", t(en, "Hãy lấy mã kích hoạt trước", "Ask for an activation code first"), null);
                if (!me.pin.equals(p.get("pin")))
                    return envelope("500071", t(en, "Mã kích hoạt không đúng", "Wrong activation code"), null);
                String password = p.get("password");
                if ((password == null || password.isEmpty()) && me.password == null)
                    return envelope("500073", t(en, "Hãy nhập mật khẩu", "Please enter a password"), null);
                Accounts.Account owner = Accounts.byPhone(me.pinPhone);
                if (owner != null && owner != me) {
                    if (owner.active)
                        return envelope("500060", t(en, "Số điện thoại đã được sử dụng", "The phone is already used"), null);
                    owner.phone = null;
                    owner.phoneShown = null;
                }
                me.phone = me.pinPhone;
                me.phoneShown = me.pinPhoneShown;
                if (password != null && !password.isEmpty())
                    me.password = password;
                if (me.guest || me.fullname.isEmpty())
                    me.fullname = me.phoneShown;
                me.guest = false;
                me.active = true;
                me.level = Math.max(me.level, 2);
                me.pin = null;
                me.pinPhone = null;
                me.pinSends = 0;
                return envelope("500070", t(en, "Kích hoạt tài khoản thành công", "Account activated"), account(me));
            }
            case "sendForgetCode": {
                Accounts.Account a = Accounts.byPhone(Accounts.normalise(p.get("phone"), prefix));
                if (a == null || !a.active)
                    return envelope("500011", t(en, "Số điện thoại chưa đăng ký", "This phone is not registered"), null);
                if (a.resetPin == null) {
                    a.resetPin = Accounts.newPin();
                    a.resetSends = 0;
                }
                return textPin(a.resetPin, ++a.resetSends, a.phone, a.id, "reset", en);
            }
            case "forgotPassword": {
                Accounts.Account a = Accounts.byPhone(Accounts.normalise(p.get("phone"), prefix));
                if (a == null || !a.active)
                    return envelope("500011", t(en, "Số điện thoại chưa đăng ký", "This phone is not registered"), null);
                if (a.resetPin == null || !a.resetPin.equals(p.get("pin")))
                    return envelope("500131", t(en, "Mã xác nhận không đúng", "Wrong code"), null);
                String password = p.get("password");
                if (password == null || password.isEmpty())
                    return envelope("500132", t(en, "Hãy nhập mật khẩu mới", "Please enter a new password"), null);
                a.password = password;
                a.resetPin = null;
                a.resetSends = 0;
                Accounts.dropSessions(a.id);
                d = account(a);
                d.addProperty("access_token", Accounts.signIn(a, device, null));
                return envelope("500130", t(en, "Đổi mật khẩu thành công", "Password changed"), d);
            }
            case "changePassword": {
                if (me == null)
                    return invalidToken(en);
                if (!me.id.equals(p.get("mobo_id")) || me.password == null || !me.password.equals(p.get("old_password")))
                    return envelope("500131", t(en, "Mật khẩu cũ không đúng", "The old password is wrong"), null);
                String password = p.get("password");
                if (password == null || password.isEmpty())
                    return envelope("500132", t(en, "Hãy nhập mật khẩu mới", "Please enter a new password"), null);
                me.password = password;
                return envelope("500130", t(en, "Đổi mật khẩu thành công", "Password changed"), null);
            }
            case "authorizeFacebook":
            case "authorizeFacebookV2": {
                String fb = p.get("fb_token");
                if (fb == null || fb.isEmpty())
                    return envelope("authorizeFacebookV2".equals(func) ? "500015" : "500011",
                            t(en, "Chưa đăng nhập Facebook", "Not signed in to Facebook"), null);
                Accounts.Account a = Accounts.byFacebook(fb);
                if (a == null) {
                    if ("authorizeFacebookV2".equals(func))
                        return envelope("500014", t(en, "Hãy nhập số điện thoại", "Please enter your phone number"), null);
                    return envelope("500011", t(en, "Facebook chưa gắn với tài khoản nào", "This Facebook user has no account"), null);
                }
                d = account(a);
                d.addProperty("level", String.valueOf(a.level));
                d.addProperty("access_token", Accounts.signIn(a, device, null));
                return envelope("500013", t(en, "Đăng nhập thành công", "Signed in"), d);
            }
            case "registerFacebook": {
                String fb = p.get("fb_token");
                if (fb == null || fb.isEmpty())
                    return envelope("500011", t(en, "Chưa đăng nhập Facebook", "Not signed in to Facebook"), null);
                if (Accounts.byFacebook(fb) != null)
                    return envelope("500018", t(en, "Facebook đã gắn với tài khoản khác", "This Facebook user already has an account"), null);
                String phone = Accounts.normalise(p.get("phone"), prefix);
                if (phone == null)
                    return badPhone(en);
                Accounts.Account a = Accounts.byPhone(phone);
                if (a != null && a.active) {
                    d.addProperty("fullname", a.fullname);
                    d.addProperty("mobo_id", a.id);
                    if (a.fbToken != null)
                        return envelope("500017", t(en, "Số điện thoại đã gắn với Facebook khác", "The phone is linked to another Facebook user"), d);
                    return envelope("500016", t(en, "Số điện thoại đã đăng ký, đăng nhập để kết nối Facebook", "The phone is registered: sign in to connect Facebook"), d);
                }
                if (a == null)
                    a = Accounts.create(phone, p.get("phone"), false);
                a.fbToken = fb;
                d = account(a);
                d.addProperty("access_token", Accounts.signIn(a, device, null));
                return envelope("500019", t(en, "Đăng ký thành công", "Registered"), d);
            }
            case "mapFacebookAccount": {
                Accounts.Account a = Accounts.byPhone(Accounts.normalise(p.get("phone"), prefix));
                String error = checkPassword(a, p.get("password"), en);
                if (error != null)
                    return error;
                String fb = p.get("fb_token");
                Accounts.Account other = Accounts.byFacebook(fb);
                if (fb == null || fb.isEmpty() || (other != null && other != a))
                    return envelope("500018", t(en, "Facebook đã gắn với tài khoản khác", "This Facebook user already has an account"), null);
                a.fbToken = fb;
                return envelope("500120", t(en, "Kết nối Facebook thành công", "Facebook connected"), null);
            }
            case "listService": {
                if (me == null)
                    return invalidToken(en);
                Accounts.Session s = Accounts.sessions.get(token);
                JsonArray list = new JsonArray();
                for (Accounts.Service sv : me.services) {
                    JsonObject o = new JsonObject();
                    o.addProperty("is_current", sv.id.equals(s.serviceId));
                    o.addProperty("fullname", sv.name);
                    o.addProperty("mobo_service_id", sv.id);
                    o.addProperty("mobo_id", me.id);
                    o.addProperty("token_login", sv.tokenLogin);
                    list.add(o);
                }
                return envelope("500200", "ok", list);
            }
            case "addService": {
                if (me == null)
                    return invalidToken(en);
                String name = p.get("name") == null ? "" : p.get("name").trim();
                if (name.isEmpty())
                    return envelope("500211", t(en, "Hãy nhập tên tài khoản", "Please enter a name"), null);
                for (Accounts.Service sv : me.services) {
                    if (sv.name.equalsIgnoreCase(name))
                        return envelope("500212", t(en, "Tên tài khoản đã có", "This name is taken"), null);
                }
                Accounts.addService(me, name);
                return envelope("500210", t(en, "Tạo tài khoản thành công", "Account created"), null);
            }
            case "authorizeService": {
                if (me == null)
                    return invalidToken(en);
                if (me.id.equals(p.get("mobo_id"))) {
                    for (Accounts.Service sv : me.services) {
                        if (sv.id.equals(p.get("mobo_service_id")) && sv.tokenLogin.equals(p.get("token_login"))) {
                            Accounts.Session s = Accounts.sessions.get(token);
                            d.addProperty("mobo_id", me.id);
                            d.addProperty("access_token", Accounts.signIn(me, s.deviceId, sv.id));
                            return envelope("500010", t(en, "Đăng nhập thành công", "Signed in"), d);
                        }
                    }
                }
                return envelope("500011", t(en, "Tài khoản không hợp lệ", "Invalid account"), null);
            }
            default:
                return envelope("0", "unknown function " + func, null);
        }
    }

    /** Device registration: hands out (or finds again) the device id, encrypted with the device's otp. */
    private String sendInformation(Map<String, String> p) {
        JsonObject di = parse(p.get("di"));
        if (di == null)
            return envelope("0", "bad device information", null);
        String fingerprint = str(di, "did1") + "|" + str(di, "android_id") + "|" + str(di, "imei");
        String current = str(di, "did_current");
        String deviceId = current != null && current.startsWith("identify-") && Accounts.devices.containsKey(current) ? current : null;
        if (deviceId == null) {
            for (Accounts.Device dv : Accounts.devices.values()) {
                if (dv.id.startsWith("identify-") && fingerprint.equals(dv.fingerprint))
                    deviceId = dv.id;
            }
        }
        if (deviceId == null)
            deviceId = Accounts.newDeviceId();
        Accounts.Device dv = Accounts.device(deviceId);
        dv.fingerprint = fingerprint;
        dv.packageName = p.get("package_name");
        String otp = str(di, "otp");
        if (otp == null)
            otp = str(di, "deviceKey");
        JsonObject d = new JsonObject();
        JsonObject country = parse(p.get("country_info"));
        String location = country == null ? null : str(country, "location");
        d.addProperty("location", location == null ? "0,0" : location);
        d.addProperty("is_multi", multiAccountGames.contains(String.valueOf(p.get("app"))));
        d.addProperty("device_id", otp == null ? "" : encrypt(otp + Base64.getEncoder().encodeToString(SECRET_KEY_ID.getBytes(StandardCharsets.UTF_8)), deviceId));
        JsonObject opts = new JsonObject();
        for (Map.Entry<String, Boolean> e : options.entrySet())
            opts.addProperty(e.getKey(), e.getValue());
        d.add("options", opts);
        boolean en = "en".equals(p.get("lang"));
        String version = p.get("sdk_version");
        if (latestVersion != null && !latestVersion.equals(version)) {
            d.addProperty("link", updateLink);
            d.addProperty("message", t(en, "Đã có phiên bản mới " + latestVersion, "Version " + latestVersion + " is out"));
            return envelope(forcedUpdate ? "600001" : "600002", t(en, "Có bản cập nhật", "Update available"), d);
        }
        return envelope("600000", "ok", d);
    }

    private String textPin(String pin, int sends, String phone, String userId, String kind, boolean en) {
        if (sends > 3) {
            JsonObject d = new JsonObject();
            d.addProperty("message", t(en, "Soạn tin nhắn MB " + userId + " gửi 8077 để tự kích hoạt", "Text MB " + userId + " to 8077 to activate by yourself"));
            d.addProperty("content", "MB " + userId);
            d.addProperty("phone", "8077");
            return envelope("500032", t(en, "Đã gửi quá số lần cho phép", "Too many codes sent"), d);
        }
        System.out.println("[sms] to +" + phone + " (" + kind + ", account " + userId + "): PIN " + pin);
        if (sends == 1)
            return envelope("500031", t(en, "Mã xác nhận đã được gửi tới số +" + phone, "A code was texted to +" + phone), null);
        return envelope("500030", t(en, "Mã xác nhận đã được gửi lại tới số +" + phone, "The code was texted again to +" + phone), null);
    }

    private String checkPassword(Accounts.Account a, String password, boolean en) {
        if (a == null || !a.active || a.password == null)
            return envelope("500011", t(en, "Số điện thoại chưa đăng ký", "This phone is not registered"), null);
        if (!a.password.equals(password))
            return envelope("500012", t(en, "Mật khẩu không đúng", "Wrong password"), null);
        return null;
    }

    private String invalidToken(boolean en) {
        return envelope("500001", t(en, "Phiên đăng nhập đã hết hạn", "The session has expired"), null);
    }

    private String badPhone(boolean en) {
        return envelope("500021", t(en, "Số điện thoại không hợp lệ", "Invalid phone number"), null);
    }

    private static JsonObject account(Accounts.Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("mobo_id", a.id);
        o.addProperty("fullname", a.fullname);
        o.addProperty("phone", a.phoneShown == null ? "" : a.phoneShown);
        o.addProperty("is_active", a.active);
        return o;
    }

    private static String t(boolean en, String vi, String english) {
        return en ? english : vi;
    }

    static String envelope(String code, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.addProperty("msg", message);
        if (data != null)
            o.add("data", data);
        return o.toString();
    }

    private static JsonObject parse(String json) {
        if (json == null)
            return null;
        try {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** 3DES-ECB with the first 24 hex characters of MD5(key), Base64 without wrapping (as the app decrypts). */
    static String encrypt(String key, String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            SecretKeySpec spec = new SecretKeySpec(hex.substring(0, 24).getBytes(), "DESede");
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.ENCRYPT_MODE, spec);
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equals(ex.getRequestMethod()))
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parseForm(String form, Map<String, String> p) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty())
                continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            try {
                p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                p.put(k, v);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
