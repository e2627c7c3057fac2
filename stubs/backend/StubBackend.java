/*
 * Stand-in for the app's backend server, which can't be had. A small HTTP server on loopback that
 * answers every path the app posts (form bodies, accessToken/deviceId headers, replies
 * {"code", "msg", "data"}), with real state: verification codes issued then checked, users,
 * tokens and devices, config URLs that point at pages it serves, products and payways from
 * products.json, orders that stay unpaid (only markPaid, a test's own call, pays one), STS
 * credentials and an upload target for the OSS client, and a subtitle task service whose
 * segments come from the posted range and languages (a plain replacement for speech
 * recognition and translation; without membership, for the first five minutes only), and a
 * /video/url that fetches the pasted link and answers the media address it leads to or names.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers every request from one loopback handler: a PUT to any path is taken as an OSS upload,
 * /static/ and /pages/ are served as files and generated pages, and everything else is decoded as
 * a form and passed to serve, which holds the object's lock so the maps and counters change one
 * request at a time. The shared state fixes the order a test must follow: a code from
 * /user/sendVerificationCode before /user/loginByPhone or /user/bindPhone, a token before
 * /apps/sts, an upload signed with those credentials before /task/post, and two /task/query calls
 * before any segments appear. A reply's code is 0 on success, 401 when a call needs a token that
 * is not known, 404 for an unknown path and 1 for any other refusal, while a JSON failure ends in
 * a bare 500.
 */
public final class StubBackend {
    public static final class User {
        public String uid;
        public String phone = "";
        public String token;
        public long expireTime;
        /** Times that /user/loginByAccesstoken found this user. */
        public int tokenLogins;
    }

    public static final class Order {
        public String id;
        public User user;
        public JSONObject product;
        public JSONObject payway;
        public boolean paid;
    }

    public static final class Task {
        public long start;
        public long end;
        public String fromLang;
        public String toLang;
        public int queries;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final JSONObject catalog;
    /** Codes issued by /user/sendVerificationCode, by phone number. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    public final Map<String, User> usersByToken = new ConcurrentHashMap<>();
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** Objects that the OSS client put, by key ("audio/<md5>.m4a"). */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** Subtitle tasks by fileHash. */
    public final Map<String, Task> tasks = new ConcurrentHashMap<>();
    /** STS credentials issued, access key id to {secret, security token}: one account for every OSS endpoint. */
    public static final Map<String, String[]> credentials = new ConcurrentHashMap<>();
    /** The OSS endpoint that /apps/sts names; null names this server. */
    public volatile String ossEndpoint;
    /** The release that /apps/checkUpdate offers; null offers none. */
    public volatile JSONObject release;
    private int nextUid = 10000;
    private int nextOrder = 1;

    private StubBackend(int port) throws IOException, JSONException {
        catalog = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/products.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubBackend start(int port) throws IOException, JSONException {
        return new StubBackend(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The payment that the real backend learns of from the pay service: a test's own call. */
    public synchronized void markPaid(String orderId) throws JSONException {
        Order order = orders.get(orderId);
        if (order == null || order.paid) {
            return;
        }
        order.paid = true;
        long base = Math.max(order.user.expireTime, System.currentTimeMillis());
        order.user.expireTime = base + order.product.getLong("days") * 24L * 3600L * 1000L;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = read(exchange.getRequestBody());
        try {
            if ("PUT".equals(exchange.getRequestMethod())) {
                // OSS PutObject, path style: /<bucket>/<key>, signed (OSS signature version 1) with the
                // credentials that /apps/sts issued
                String auth = header(exchange, "Authorization");
                String[] issued = credentials.get(auth.replaceFirst("^OSS (.*):[^:]*$", "$1"));
                String token = header(exchange, "x-oss-security-token");
                String toSign = "PUT\n" + header(exchange, "Content-MD5") + "\n" + header(exchange, "Content-Type") + "\n"
                        + header(exchange, "Date") + "\nx-oss-security-token:" + token + "\n" + path;
                // Unlike OSS, which refuses a request whose Date is more than fifteen minutes from
                // its clock and checks Content-MD5 against the body, this stub only signs those
                // two headers and checks neither; it also signs x-oss-security-token alone, where
                // OSS signs every x-oss- header, so a client that sends other x-oss- headers gets
                // 403 here.
                if (issued == null || !issued[1].equals(token) || !auth.endsWith(":" + hmacSha1(issued[0], toSign))) {
                    send(exchange, 403, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>SignatureDoesNotMatch</Code>"
                            + "<Message>The request signature we calculated does not match the signature you provided.</Message>"
                            + "<RequestId>" + UUID.randomUUID() + "</RequestId><HostId>127.0.0.1</HostId></Error>").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                // The bucket segment is dropped and any bucket name is accepted, whereas OSS
                // answers NoSuchBucket for a bucket that does not exist; objects put to different
                // buckets share one key space here.
                String key = path.substring(path.indexOf('/', 1) + 1);
                objects.put(key, body);
                exchange.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
                exchange.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString());
                send(exchange, 200, "text/plain", new byte[0]);
                return;
            }
            if (path.startsWith("/static/")) {
                // The payway icons that products.json names, from the static folder beside it.
                java.nio.file.Path file = Paths.get("stubs/backend/static", Paths.get(path).getFileName().toString());
                if (Files.isRegularFile(file)) {
                    send(exchange, 200, "image/png", Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
                return;
            }
            if (path.startsWith("/pages/")) {
                String name = path.substring("/pages/".length());
                send(exchange, 200, "text/html; charset=utf-8",
                        ("<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> params = parseForm(new String(body, StandardCharsets.UTF_8));
            User user = usersByToken.get(header(exchange, "accessToken"));
            JSONObject reply = new JSONObject();
            reply.put("code", 0);
            reply.put("msg", "ok");
            JSONObject data = new JSONObject();
            String error = serve(path, params, user, header(exchange, "deviceId"), data, reply);
            if (error != null) {
                reply.put("code", reply.getInt("code") == 0 ? 1 : reply.getInt("code"));
                reply.put("msg", error);
            } else {
                reply.put("data", data);
            }
            send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Fills data for path; returns an error message, or null on success. */
    private synchronized String serve(String path, Map<String, String> params, User user, String deviceId,
                                      JSONObject data, JSONObject reply) throws JSONException {
        String base = baseUrl();
        switch (path) {
            case "/apps/config":
                for (String page : new String[]{"guide", "protocol", "policy", "vipService", "contactUs", "aboutUs"}) {
                    data.put(page + "Url", base + "/pages/" + page + ".html");
                }
                data.put("buglyAppid", "");
                return null;
            case "/apps/activate":
                String id = UUID.randomUUID().toString();
                devices.put(id, deviceId);
                data.put("deviceId", id);
                return null;
            case "/apps/checkUpdate":
                if (release != null) {
                    for (String key : new String[]{"url", "optional", "title", "message", "okText"}) {
                        data.put(key, release.get(key));
                    }
                }
                return null;
            case "/apps/sts":
                if (user == null) {
                    return unauthorized(reply);
                }
                String keyId = "STS." + UUID.randomUUID();
                credentials.put(keyId, new String[]{UUID.randomUUID().toString(), UUID.randomUUID().toString()});
                data.put("accessKeyId", keyId);
                data.put("accessKeySecret", credentials.get(keyId)[0]);
                data.put("securityToken", credentials.get(keyId)[1]);
                data.put("endpoint", ossEndpoint != null ? ossEndpoint : base);
                data.put("bucketName", "xzimu-audio");
                return null;
            case "/user/sendVerificationCode": {
                String phone = params.getOrDefault("phone", "");
                if (!phone.matches("1\\d{10}")) {
                    return "手机号格式不正确";
                }
                codes.put(phone, String.format("%06d", random.nextInt(1000000)));
                return null;
            }
            case "/user/loginByPhone":
            case "/user/bindPhone": {
                String phone = params.getOrDefault("phone", "");
                String code = codes.get(phone);
                if (code == null || !code.equals(params.get("code"))) {
                    return "验证码错误";
                }
                codes.remove(phone);
                if (path.equals("/user/bindPhone")) {
                    if (user == null) {
                        return unauthorized(reply);
                    }
                } else {
                    user = null;
                    for (User u : usersByToken.values()) {
                        if (phone.equals(u.phone)) {
                            user = u;
                        }
                    }
                    if (user == null) {
                        user = newUser();
                    }
                    usersByToken.values().remove(user);
                    user.token = UUID.randomUUID().toString();
                    usersByToken.put(user.token, user);
                }
                user.phone = phone;
                putUser(data, user);
                return null;
            }
            case "/user/randomRegister":
                user = newUser();
                usersByToken.put(user.token, user);
                putUser(data, user);
                return null;
            case "/user/loginByAccesstoken":
            case "/user/updateStatus":
                if (user == null) {
                    return unauthorized(reply);
                }
                if (path.equals("/user/loginByAccesstoken")) {
                    user.tokenLogins++;
                }
                putUser(data, user);
                return null;
            case "/user/closeAccount":
                if (user == null) {
                    return unauthorized(reply);
                }
                usersByToken.remove(user.token);
                reply.put("msg", "账号已注销");
                return null;
            case "/trade/productList":
                data.put("products", catalog.getJSONArray("products"));
                JSONArray payways = new JSONArray();
                for (int i = 0; i < catalog.getJSONArray("payways").length(); i++) {
                    JSONObject payway = new JSONObject(catalog.getJSONArray("payways").getJSONObject(i).toString());
                    payway.put("icon", base + payway.getString("icon"));
                    payways.put(payway);
                }
                data.put("payways", payways);
                return null;
            case "/trade/makeOrder": {
                if (user == null) {
                    return unauthorized(reply);
                }
                JSONObject product = find(catalog.getJSONArray("products"), params.get("productId"));
                JSONObject payway = find(catalog.getJSONArray("payways"), params.get("paywayId"));
                if (product == null || payway == null) {
                    return "商品或支付方式不存在";
                }
                Order order = new Order();
                order.id = String.valueOf(nextOrder++);
                order.user = user;
                order.product = product;
                order.payway = payway;
                orders.put(order.id, order);
                data.put("url", base + "/pages/pay.html?order=" + order.id);
                return null;
            }
            case "/task/post": {
                if (user == null) {
                    return unauthorized(reply);
                }
                String hash = params.getOrDefault("fileHash", "");
                if (!objects.containsKey("audio/" + hash + ".m4a")) {
                    return "音频未上传";
                }
                Task task = new Task();
                task.start = Long.parseLong(params.get("start"));
                task.end = Long.parseLong(params.get("end"));
                task.fromLang = params.get("fromLang");
                task.toLang = params.get("toLang");
                if (user.expireTime <= System.currentTimeMillis()) {
                    // Without membership, subtitles are made for the first five minutes only.
                    task.end = Math.min(task.end, 300000);
                }
                tasks.put(hash, task);
                return null;
            }
            case "/task/query": {
                Task task = tasks.get(params.getOrDefault("fileHash", ""));
                if (task == null) {
                    return "任务不存在";
                }
                JSONArray origin = new JSONArray();
                JSONArray trans = new JSONArray();
                // The first query finds the task running; the next one finds it done, with one
                // segment for each 2.5 s of the posted range.
                boolean done = task.queries++ > 0;
                if (done) {
                    for (long t = task.start; t < task.end; t += 2500) {
                        long end = Math.min(t + 2500, task.end);
                        origin.put(new JSONObject().put("start", t).put("end", end).put("text", task.fromLang + " " + t + "-" + end));
                        trans.put(new JSONObject().put("start", t).put("end", end).put("text", task.toLang + " " + t + "-" + end));
                    }
                }
                data.put("status", done ? "DONE" : "RUNNING");
                data.put("origin", origin);
                data.put("trans", trans);
                return null;
            }
            case "/video/url": {
                String url = params.get("url");
                if (url == null || url.isEmpty()) {
                    return "链接为空";
                }
                data.put("url", resolveVideoUrl(url));
                return null;
            }
            default:
                reply.put("code", 404);
                return "not found: " + path;
        }
    }

    /**
     * /video/url's work: the link fetched with redirects followed; media (video/*, audio/*, an HLS
     * playlist) answers its final address, an HTML page the first video address that it names
     * (&lt;video src&gt; or &lt;source src&gt;), anything else or a failed fetch "".
     */
    private static String resolveVideoUrl(String link) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                String type = String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT);
                String finalUrl = connection.getURL().toString();
                if (type.startsWith("video/") || type.startsWith("audio/") || type.contains("mpegurl")) {
                    return finalUrl;
                }
                String text = new String(in.readNBytes(1 << 20), StandardCharsets.UTF_8);
                if (text.startsWith("#EXTM3U")) {
                    return finalUrl;
                }
                if (type.startsWith("text/html")) {
                    Matcher video = Pattern.compile("<(?:video|source)\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']",
                            Pattern.CASE_INSENSITIVE).matcher(text);
                    if (video.find()) {
                        return new URL(connection.getURL(), video.group(1)).toString();
                    }
                }
            }
        } catch (IOException e) {
            // unreachable or refused: the app opens the link in its browser
        }
        return "";
    }

    private User newUser() {
        User user = new User();
        user.uid = String.valueOf(nextUid++);
        user.token = UUID.randomUUID().toString();
        return user;
    }

    private static void putUser(JSONObject data, User user) throws JSONException {
        data.put("accessToken", user.token);
        data.put("uid", user.uid);
        data.put("phone", user.phone);
        data.put("expireTime", user.expireTime);
    }

    private static String unauthorized(JSONObject reply) throws JSONException {
        reply.put("code", 401);
        return "请先登录";
    }

    private static JSONObject find(JSONArray items, String id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (String.valueOf(items.getJSONObject(i).getInt("id")).equals(id)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String hmacSha1(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().toUpperCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
