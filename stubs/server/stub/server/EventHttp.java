package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the event host (url_service_mobo), served under /event of StubServer:
 * ?control=event&func=get_link  the event page of the signed-in user (signed like the app signs it:
 *        otp = 6-digit TOTP of the event secret, token = HMAC-MD5 of f + every parameter + otp);
 *        an HTML page whose buttons are the app's page commands, links in its own scheme
 *        (cliect_id://action=...): a Google Play pack of an event, open browser, rate app, like and
 *        share on Facebook, invite friends. Unknown token or bad signature: an HTML error, 403.
 * ?control=payment&func=payment_google&receipt_data=&meta_data=  the Play receipt of a pack bought
 *        from that page: checked against the pack the page offered (meta_data), credited once per
 *        purchase token; answers data.url_return, the page that shows the order. A bad receipt
 *        answers 400.
 * ?control=event&func=order&id=  that page; ?control=event&func=rules  the events' rules.
 * State (events, offers made, orders) is kept in memory.
 */
public class EventHttp implements HttpHandler {

    /** The app's R.string.event_secret_key (res/values/strings_event.xml), which signs get_link. */
    static final String EVENT_SECRET_KEY = "mobo-stub-event-key";
    /** The app's R.string.cliect_id: the scheme of the page commands. */
    static final String CLIENT_ID = "mtevent";
    /** The app these events belong to (rate-app link). */
    static final String APP_PACKAGE = "than.chi.mong.vn.game.mobo";
    /** The game's Facebook page (like link). */
    static final String FACEBOOK_PAGE_ID = "100000000000001";
    /** OTP steps of 30 s accepted either side of the server's clock. */
    private static final int OTP_WINDOW = 2;

    /** One event: a Play pack (SKU) and the gold it gives. */
    public static class Event {
        public final String id;
        public final String title;
        public final String sku;
        public final int gold;

        Event(String id, String title, String sku, int gold) {
            this.id = id;
            this.title = title;
            this.sku = sku;
            this.gold = gold;
        }
    }

    /** A pack the page offered to a user: what meta_data stands for. */
    static class Offer {
        String userId;
        Event event;
    }

    public static class Order {
        public String id;
        public String userId;
        public String eventId;
        public String sku;
        public String purchaseToken;
        public int gold;
    }

    private static final Map<String, Event> events = new LinkedHashMap<String, Event>();
    private static final Map<String, Offer> offers = new LinkedHashMap<String, Offer>();
    /** Orders by Play purchase token. */
    public static final Map<String, Order> orders = new LinkedHashMap<String, Order>();

    static {
        addEvent("ev1", "Gói vàng nhỏ", "goi_vang_1", 100);
        addEvent("ev2", "Gói vàng lớn", "goi_vang_2", 550);
    }

    public static synchronized void addEvent(String id, String title, String sku, int gold) {
        events.put(id, new Event(id, title, sku, gold));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = query(ex.getRequestURI().getRawQuery());
            String f = p.get("control") + "|" + p.get("func");
            String host = "http://" + ex.getRequestHeaders().getFirst("Host") + "/event";
            if ("event|get_link".equals(f)) {
                getLink(ex, p, host);
            } else if ("payment|payment_google".equals(f)) {
                paymentGoogle(ex, p, host);
            } else if ("event|order".equals(f)) {
                order(ex, p);
            } else if ("event|rules".equals(f)) {
                rules(ex);
            } else {
                send(ex, 404, json(-1, "Unknown call " + f, null), "application/json; charset=UTF-8");
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e), "text/plain; charset=UTF-8");
        }
    }

    private void getLink(HttpExchange ex, Map<String, String> p, String host) throws IOException {
        String token = p.get("access_token");
        String userId = Accounts.userIdForToken(token);
        String fault = null;
        if (userId == null) {
            fault = "Phiên đăng nhập không hợp lệ.";
        } else if (!otpValid(p.get("otp"))) {
            fault = "Mã thời gian không hợp lệ.";
        } else if (!signatureValid(p)) {
            fault = "Chữ ký không hợp lệ.";
        }
        if (fault != null) {
            send(ex, 403, page("Sự kiện", "<p class='err'>" + html(fault) + "</p>"), "text/html; charset=UTF-8");
            return;
        }
        String name = Accounts.nameOf(userId);
        StringBuilder b = new StringBuilder();
        b.append("<p>Xin chào ").append(html(name == null || name.isEmpty() ? userId : name)).append("</p>");
        synchronized (EventHttp.class) {
            for (Event e : events.values()) {
                int bought = 0;
                for (Order o : orders.values()) {
                    if (o.userId.equals(userId) && o.eventId.equals(e.id)) {
                        bought++;
                    }
                }
                String meta = "offer-" + (offers.size() + 1);
                Offer offer = new Offer();
                offer.userId = userId;
                offer.event = e;
                offers.put(meta, offer);
                b.append("<div class='ev'><b>").append(html(e.title)).append("</b> - ").append(e.gold)
                        .append(" vàng (đã mua ").append(bought).append(")<br>")
                        .append(link("Mua", "action=event&method=google&code=" + enc(e.sku) + "&data=" + enc(meta)))
                        .append("</div>");
            }
        }
        b.append("<p>")
                .append(link("Thể lệ", "action=open_browser&url=" + enc(host + "/?control=event&func=rules"))).append(" ")
                .append(link("Đánh giá", "action=rating_app&package_name=" + enc(APP_PACKAGE))).append(" ")
                .append(link("Thích trang", "action=like_facebook&facebook_page_id=" + enc(FACEBOOK_PAGE_ID))).append(" ")
                .append(link("Chia sẻ", "action=share_facebook&url=" + enc(host + "/?control=event&func=rules")
                        + "&name=" + enc("Sự kiện") + "&message=" + enc("Cùng tham gia sự kiện") + "&caption=" + enc(APP_PACKAGE)
                        + "&description=" + enc(events.size() + " sự kiện đang diễn ra") + "&image="))
                .append(" ").append(link("Mời bạn", "action=invite_friend"))
                .append("</p>");
        send(ex, 200, page("Sự kiện", b.toString()), "text/html; charset=UTF-8");
    }

    private void paymentGoogle(HttpExchange ex, Map<String, String> p, String host) throws IOException {
        String meta = p.get("meta_data");
        String receipt = p.get("receipt_data");
        Order order;
        synchronized (EventHttp.class) {
            Offer offer = meta == null ? null : offers.get(meta);
            JsonObject r = null;
            try {
                JsonElement e = receipt == null ? null : JsonParser.parseString(receipt);
                r = e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                r = null;
            }
            String sku = r != null && r.has("mSku") ? r.get("mSku").getAsString() : null;
            String purchaseToken = r != null && r.has("mToken") ? r.get("mToken").getAsString() : null;
            int state = r != null && r.has("mPurchaseState") ? r.get("mPurchaseState").getAsInt() : -1;
            String fault = null;
            if (offer == null) {
                fault = "Unknown meta_data";
            } else if (r == null || purchaseToken == null || purchaseToken.isEmpty()) {
                fault = "Bad receipt";
            } else if (!offer.event.sku.equals(sku)) {
                fault = "Receipt is for " + sku + ", not " + offer.event.sku;
            } else if (state != 0) {
                fault = "Purchase state " + state;
            }
            if (fault != null) {
                send(ex, 400, json(-1, fault, null), "application/json; charset=UTF-8");
                return;
            }
            order = orders.get(purchaseToken);
            if (order == null) {
                order = new Order();
                order.id = "EV" + (orders.size() + 1);
                order.userId = offer.userId;
                order.eventId = offer.event.id;
                order.sku = sku;
                order.purchaseToken = purchaseToken;
                order.gold = offer.event.gold;
                orders.put(purchaseToken, order);
                System.out.println("[event] order " + order.id + ": " + order.gold + " gold to " + order.userId);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("url_return", host + "/?control=event&func=order&id=" + enc(order.id));
        send(ex, 200, json(1, "OK", data), "application/json; charset=UTF-8");
    }

    private void order(HttpExchange ex, Map<String, String> p) throws IOException {
        String id = p.get("id");
        Order found = null;
        synchronized (EventHttp.class) {
            for (Order o : orders.values()) {
                if (o.id.equals(id)) {
                    found = o;
                }
            }
        }
        if (found == null) {
            send(ex, 404, page("Đơn hàng", "<p class='err'>Không có đơn " + html(id) + "</p>"), "text/html; charset=UTF-8");
        } else {
            send(ex, 200, page("Đơn hàng", "<p>Đơn " + html(found.id) + ": đã cộng " + found.gold + " vàng.</p>"),
                    "text/html; charset=UTF-8");
        }
    }

    private void rules(HttpExchange ex) throws IOException {
        StringBuilder b = new StringBuilder("<ul>");
        synchronized (EventHttp.class) {
            for (Event e : events.values()) {
                b.append("<li>").append(html(e.title)).append(": ").append(e.gold).append(" vàng</li>");
            }
        }
        send(ex, 200, page("Thể lệ", b.append("</ul>").toString()), "text/html; charset=UTF-8");
    }

    /** The otp is the TOTP of the event secret at one of the steps around now. */
    private static boolean otpValid(String otp) {
        if (otp == null) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        for (int i = -OTP_WINDOW; i <= OTP_WINDOW; i++) {
            if (otp.equals(totp(EVENT_SECRET_KEY, now + i * 30L))) {
                return true;
            }
        }
        return false;
    }

    /** token = hex HMAC-MD5(secret, control+func + the parameters in the app's order + otp). */
    private static boolean signatureValid(Map<String, String> p) {
        String[] keys = {"access_token", "channel", "platform", "user_agent", "telco", "lang", "ip_user", "version",
                "app", "device_id", "info"};
        StringBuilder sign = new StringBuilder(p.get("control") + p.get("func"));
        for (String k : keys) {
            sign.append(p.get(k) == null ? "" : p.get(k));
        }
        sign.append(p.get("otp"));
        String expected = hex(hmac("HmacMD5", EVENT_SECRET_KEY, sign.toString().getBytes(StandardCharsets.UTF_8)));
        return expected.equals(p.get("token"));
    }

    private static String totp(String key, long unixSec) {
        byte[] hash = hmac("HmacSHA1", key, ByteBuffer.allocate(8).putLong(unixSec / 30).array());
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format("%06d", binary % 1000000);
    }

    private static byte[] hmac(String algorithm, String key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) {
            b.append(String.format("%02x", x & 0xff));
        }
        return b.toString();
    }

    private static String link(String text, String command) {
        return "<a class='btn' href='" + html(CLIENT_ID + "://" + command) + "'>" + html(text) + "</a>";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + html(title) + "</title>"
                + "<style>body{font-family:sans-serif;background:#F4F6F9;color:#1D2733}.ev{margin:8px 0}"
                + ".btn{display:inline-block;margin:4px;padding:6px 10px;background:#2B6CB0;color:#FFF;text-decoration:none}"
                + ".err{color:#B00020}</style></head><body><h3>" + html(title) + "</h3>" + body + "</body></html>";
    }

    private static String json(int code, String message, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        if (data != null) {
            o.add("data", data);
        }
        return o.toString();
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")
                .replace("\"", "&quot;");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        if (raw == null) {
            return p;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
