/*
 * Binds the JDK HttpServer to an ephemeral loopback port, merges query and form-encoded body
 * parameters, and dispatches each request by path suffix while holding the instance lock; JSON or
 * runtime errors come back as HTTP 400 with the exception text.
 */
package tesla3.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN (not part of the apps): a small in-process replacement for the cars' tracking server,
 * which commands the cars' devices and is not rebuilt. It serves, on 127.0.0.1, every path the apps
 * call on every {@code *.example} host (see {@link ExampleHosts}), answering from its own state: the
 * accounts (serial and token), each account's device readings, track points by date, the commands
 * it was sent, its device settings string, its subscription and uploaded receipts, the support chat
 * messages, and the app version with its download. Billing answers unpaid (countdown 0) unless a
 * caller sets it.
 */
public final class TrackingServer {

    /** One car's account and what the server knows of its device. */
    public static final class Account {
        public final String serial;
        public final String token;
        /** Device readings answered by androidjs.php: battery, dinam, door, speed, anten, temp. */
        public final Map<String, Object> readings = new LinkedHashMap<>();
        /** Track points by date (yyyy-MM-dd), each {lat, lon, time}. */
        public final Map<String, JSONArray> tracks = new TreeMap<>();
        /** The "net" field of every send-net.php call, in order. */
        public final List<String> commands = new ArrayList<>();
        /** The device settings string of api.php. */
        public String majol1 = "";
        /** Subscription fields of api.php; unpaid unless set. */
        public int countdown;
        public String expiryType = "expired";
        public int currentInstallment;
        public int totalInstallments;
        public int guaranteeDays;
        public String onlinePaymentLink = "";
        public String cardNumber = "";
        public String messengerId = "";
        public String receiptImage = "";
        /** The bytes of every receipt uploaded to api.php. */
        public final List<byte[]> receipts = new ArrayList<>();

        Account(String serial, String token) {
            this.serial = serial;
            this.token = token;
        }

        /** Adds a track point to the day of time ("yyyy-MM-dd HH:mm:ss"). */
        public synchronized Account addTrackPoint(double lat, double lon, String time) {
            try {
                tracks.computeIfAbsent(time.substring(0, 10), d -> new JSONArray())
                        .put(new JSONObject().put("lat", lat).put("lon", lon).put("time", time));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private int lastMessageId;
    /** The support number api.php answers. */
    public volatile String supportPhone = "";
    /** The version check_version_td740.php answers, and the file soft/30tesla3.apk serves. */
    public volatile String currentVersion = "3.0";
    public volatile byte[] apk = new byte[0];

    private TrackingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts an empty server and points every *.example host at it. */
    public static TrackingServer start() throws IOException {
        TrackingServer trackingServer = new TrackingServer();
        trackingServer.server.start();
        ExampleHosts.install(trackingServer.server.getAddress().getPort());
        return trackingServer;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Account addAccount(String serial, String token) {
        Account account = new Account(serial, token);
        accounts.put(serial, account);
        return account;
    }

    public synchronized Account account(String serial) {
        return accounts.get(serial);
    }

    /** Adds a chat message as the server would store it, and returns its id. */
    public synchronized int addMessage(String serial, String sender, String text, boolean read) {
        try {
            messages.add(new JSONObject().put("id", ++lastMessageId).put("serial", serial)
                    .put("sender", sender).put("message", text).put("is_read", read ? 1 : 0));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return lastMessageId;
    }

    /** The stored chat messages of a serial, oldest first. */
    public synchronized List<JSONObject> messages(String serial) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : messages) {
            if (m.optString("serial").equals(serial)) list.add(m);
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        try {
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            if (path.endsWith("/soft/30tesla3.apk")) {
                send(exchange, 200, "application/vnd.android.package-archive", apk);
                return;
            }
            JSONObject answer;
            synchronized (this) {
                if (path.endsWith("/androidjs.php")) {
                    answer = vehicle(params);
                } else if (path.endsWith("/send-net.php")) {
                    answer = command(params);
                } else if (path.endsWith("/api.php")) {
                    if (contentType.startsWith("multipart/form-data")) {
                        answer = receipt(multipart(contentType, body));
                    } else {
                        answer = settings(params);
                    }
                } else if (path.endsWith("/api_chat.php")) {
                    answer = exchange.getRequestMethod().equals("POST")
                            ? chatAction(new JSONObject(new String(body, StandardCharsets.UTF_8)))
                            : chatList(params.getOrDefault("serial", ""));
                } else if (path.endsWith("/soft/check_version_td740.php")) {
                    // no version published: status false
                    answer = new JSONObject().put("status", !currentVersion.isEmpty()).put("current_version", currentVersion);
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Account known(Map<String, String> params) {
        Account account = accounts.get(params.getOrDefault("serial", ""));
        return account != null && account.token.equals(params.get("token")) ? account : null;
    }

    private static JSONObject refused() throws JSONException {
        return new JSONObject().put("status", false).put("msg", "سریال یا توکن نامعتبر است");
    }

    /** androidjs.php: the device readings, and with a date that day's track (none: status false). */
    private JSONObject vehicle(Map<String, String> params) throws JSONException {
        Account account = known(params);
        if (account == null) return refused();
        JSONObject answer = new JSONObject().put("status", true);
        for (Map.Entry<String, Object> reading : account.readings.entrySet()) {
            answer.put(reading.getKey(), reading.getValue());
        }
        String date = params.get("date");
        if (date != null) {
            if (!account.tracks.containsKey(date)) {
                return new JSONObject().put("status", false).put("msg", "مسیری برای این روز ثبت نشده");
            }
            answer.put("track", account.tracks.get(date));
        }
        return answer;
    }

    /** send-net.php: records the command for the device. */
    private JSONObject command(Map<String, String> params) throws JSONException {
        Account account = known(params);
        if (account == null) return refused();
        account.commands.add(params.getOrDefault("net", ""));
        return new JSONObject().put("status", true).put("msg", "فرمان ثبت شد");
    }

    /** api.php GET: device settings, support number and subscription. */
    private JSONObject settings(Map<String, String> params) throws JSONException {
        Account account = known(params);
        if (account == null) return refused().put("phone_number", supportPhone);
        return new JSONObject()
                .put("status", account.countdown > 0)
                .put("msg", account.countdown > 0 ? "" : "اشتراک به اتمام رسیده")
                .put("majol1", account.majol1)
                .put("phone_number", supportPhone)
                .put("countdown", account.countdown)
                .put("expiry_type", account.expiryType)
                .put("current_installment", account.currentInstallment)
                .put("total_installments", account.totalInstallments)
                .put("guarantee_days", account.guaranteeDays)
                .put("online_payment_link", account.onlinePaymentLink)
                .put("card_number", account.cardNumber)
                .put("shared_messenger_id", account.messengerId)
                .put("receipt_image", account.receiptImage);
    }

    /** api.php POST multipart: stores an uploaded receipt. */
    private JSONObject receipt(Map<String, byte[]> parts) throws JSONException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String name : new String[] {"serial", "token"}) {
            params.put(name, new String(parts.getOrDefault(name, new byte[0]), StandardCharsets.UTF_8));
        }
        Account account = known(params);
        byte[] image = parts.get("receipt_image");
        if (account == null || image == null || image.length == 0) return refused();
        account.receipts.add(image);
        account.receiptImage = "receipt_" + account.serial + "_" + account.receipts.size() + ".jpg";
        return new JSONObject().put("status", true).put("msg", "رسید با موفقیت دریافت شد");
    }

    private JSONObject chatList(String serial) throws JSONException {
        return new JSONObject().put("status", "success").put("messages", new JSONArray(messages(serial)));
    }

    /** api_chat.php POST: send_message, mark_as_read, edit_message, delete_message. */
    private JSONObject chatAction(JSONObject request) throws JSONException {
        String action = request.optString("action");
        String serial = request.optString("serial");
        switch (action) {
            case "send_message":
                int id = addMessage(serial, request.optString("sender", "user"), request.getString("message"), false);
                return new JSONObject().put("status", "success").put("message_id", id);
            case "mark_as_read":
                // the user has read what was sent to them
                for (JSONObject m : messages(serial)) {
                    if (!m.optString("sender").equals("user")) m.put("is_read", 1);
                }
                return new JSONObject().put("status", "success");
            case "edit_message":
            case "delete_message":
                JSONObject message = null;
                for (JSONObject m : messages) {
                    if (m.getInt("id") == request.getInt("message_id")) message = m;
                }
                if (message == null || action.equals("edit_message") && !message.optString("serial").equals(serial)) {
                    return new JSONObject().put("status", "error").put("message", "پیام یافت نشد");
                }
                if (action.equals("edit_message")) {
                    message.put("message", request.getString("new_message"));
                } else {
                    messages.remove(message);
                }
                return new JSONObject().put("status", "success");
            default:
                return new JSONObject().put("status", "error").put("message", "عملیات نامعتبر");
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9))
                .getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                content.write(body, headersEnd + 4, Math.max(0, next - 2 - (headersEnd + 4)));
                parts.put(name, content.toByteArray());
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
