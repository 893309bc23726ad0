/*
 * Stand-in for XinYu's backend, which is not part of this repository: a small working server in
 * memory, on one port. It speaks the app's HTTP envelope {code, msg, data} with Bearer tokens,
 * answers 401 for a bad token, 403 with 4031 for a banned account and 403 with 4340 for a client
 * older than the minimum version, serves uploads and plain pages, and carries the app's WebSocket
 * at /ws (Bearer token as over HTTP). The endpoints live in the *Routes classes beside it. It sends no mail: every
 * code it would mail is logged and kept in {@link #mailbox}.
 *
 * Run: java … me.welrotix.stub.StubServer <port> [banAdmins=<id,id>] [reportHandlers=<id,id>] [minVersion=<x.y.z>]
 */
package me.welrotix.stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer extends Dispatcher {

    /** A business error: answered as HTTP 200 with {code, msg, data}. */
    public static class Fail extends Exception {
        final int code;
        final JSONObject data;
        public Fail(int code, String msg) { this(code, msg, null); }
        public Fail(int code, String msg, JSONObject data) { super(msg); this.code = code; this.data = data; }
    }

    public interface Handler { Object handle(Call call) throws Exception; }
    public interface WsHandler { void handle(User from, JSONObject msg) throws Exception; }

    /** One account. */
    public static class User {
        public String xinyuId, email, qqNumber, nickname, avatarUrl = "", password;
        public long bannedUntil;           // ms; 0 = not banned
        public JSONObject toJson() {
            return new JSONObject(Map.of("xinyuId", xinyuId, "email", email, "qqNumber", qqNumber,
                    "nickname", nickname, "avatarUrl", avatarUrl));
        }
    }

    /** One message, private (to set) or in a group (groupNo set). */
    public static class Msg {
        public long id, createdAt;
        public String from, to, groupNo, msgType, content;
        public boolean recalled;
        public JSONObject toJson() {
            return obj("id", id, "fromXinyuId", from, "from", from, "to", to == null ? JSONObject.NULL : to,
                    "groupNo", groupNo == null ? JSONObject.NULL : groupNo, "msgType", msgType,
                    "content", recalled ? "" : content, "createdAt", createdAt, "recalled", recalled);
        }
    }

    /** One group: members in join order, each with the time its mute ends (0 = not muted). */
    public static class Group {
        public String groupNo, name, avatarUrl = "", notice = "", owner;
        public final Set<String> admins = new LinkedHashSet<>();
        public final Map<String, Long> members = new LinkedHashMap<>();
        public boolean mutedAll;
        public String roleOf(String id) { return id.equals(owner) ? "owner" : admins.contains(id) ? "admin" : "member"; }
    }

    /** One request as a route sees it. */
    public class Call {
        public final RecordedRequest req;
        public final HttpUrl url;
        public User user;                   // set for authenticated routes
        JSONObject body;
        Map<String, String> fields;
        Map<String, byte[]> files;
        Map<String, String> fileTypes;
        Call(RecordedRequest req) { this.req = req; this.url = req.getRequestUrl(); }
        public String query(String name) { String v = url.queryParameter(name); return v == null ? "" : v; }
        public String header(String name) { String v = req.getHeader(name); return v == null ? "" : v; }
        public JSONObject json() {
            if (body == null) {
                try { body = new JSONObject(req.getBody().clone().readUtf8()); } catch (JSONException e) { body = new JSONObject(); }
            }
            return body;
        }
        public String field(String name) { parts(); String v = fields.get(name); return v == null ? "" : v; }
        public byte[] file(String name) { parts(); return files.get(name); }
        public String fileType(String name) { parts(); return fileTypes.get(name); }
        private void parts() {
            if (fields != null) return;
            fields = new HashMap<>(); files = new HashMap<>(); fileTypes = new HashMap<>();
            MediaType type = MediaType.parse(header("Content-Type"));
            if (type == null || type.parameter("boundary") == null) return;
            try (MultipartReader reader = new MultipartReader(req.getBody().clone(), type.parameter("boundary"))) {
                MultipartReader.Part part;
                while ((part = reader.nextPart()) != null) {
                    Headers h = part.headers();
                    String disp = h.get("Content-Disposition");
                    String name = param(disp, "name");
                    if (param(disp, "filename") != null) {
                        files.put(name, part.body().readByteArray());
                        fileTypes.put(name, h.get("Content-Type"));
                    } else {
                        fields.put(name, part.body().readUtf8());
                    }
                }
            } catch (IOException ignored) {}
        }
    }

    private static String param(String disposition, String key) {
        if (disposition == null) return null;
        for (String p : disposition.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    final MockWebServer server = new MockWebServer();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Set<String> open = new HashSet<>();
    private final Map<String, WsHandler> wsRoutes = new HashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> tokens = new HashMap<>();          // token -> xinyuId
    public final Map<String, String> mailbox = new ConcurrentHashMap<>();  // address -> last code mailed
    public final Set<String> banAdmins = new HashSet<>();
    public final Set<String> reportHandlers = new HashSet<>();
    public String minVersion = "";
    // shared stores: friends (both directions), blacklists (owner -> blocked), messages, read marks, groups
    public final Map<String, Set<String>> friends = new HashMap<>();
    public final Map<String, Set<String>> blacklists = new HashMap<>();
    public final List<Msg> messages = new ArrayList<>();
    /** "reader|peerId" or "reader|g:groupNo" -> id of the last message read. */
    public final Map<String, Long> readMarks = new HashMap<>();
    public final Map<String, Group> groups = new LinkedHashMap<>();
    public final List<ModerationRoutes.Ban> bans = new ArrayList<>();
    /** xinyuId -> "device:<X-Device-Id>" / "ip:<a.b.c>" (segment of X-Forwarded-For) it was seen with. */
    public final Map<String, Set<String>> seenFrom = new HashMap<>();
    /** xinyuId -> push registration id bound by the app. */
    public final Map<String, String> pushIds = new ConcurrentHashMap<>();
    private long nextMsgId = 1;
    private int nextGroupNo = 500001;
    private final Map<String, List<WebSocket>> sockets = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, String> uploadTypes = new HashMap<>();
    private final Set<String> captchas = new HashSet<>();
    private int nextId = 100001;
    private int handshakes;

    public StubServer() {
        server.setDispatcher(this);
        AuthRoutes.register(this);
        GroupRoutes.register(this);
        ModerationRoutes.register(this);
        ChatRoutes.register(this);
        SocialRoutes.register(this);
        GroupSettingsRoutes.register(this);
    }

    public void start(int port) throws IOException { server.start(java.net.InetAddress.getByName("127.0.0.1"), port); }
    public void stop() throws IOException {
        for (List<WebSocket> list : sockets.values()) for (WebSocket ws : list) ws.close(1001, "bye");
        server.shutdown();
    }
    public String url() { return "http://127.0.0.1:" + server.getPort(); }

    // ---- registration ----

    /** A route that needs a valid token: call.user is set. */
    public void get(String path, Handler h) { routes.put("GET " + path, h); }
    public void post(String path, Handler h) { routes.put("POST " + path, h); }
    /** A route open without a token. */
    public void openGet(String path, Handler h) { get(path, h); open.add("GET " + path); }
    public void openPost(String path, Handler h) { post(path, h); open.add("POST " + path); }
    /** A WebSocket message type sent by the app. */
    public void onWs(String type, WsHandler h) { wsRoutes.put(type, h); }

    // ---- shared helpers for the routes and the tests ----

    public synchronized User createUser(String email, String password, String nickname) {
        User u = new User();
        u.xinyuId = String.valueOf(nextId++);
        u.email = email;
        u.qqNumber = email.endsWith("@qq.com") ? email.substring(0, email.indexOf('@')) : "";
        u.nickname = nickname;
        u.password = password;
        users.put(u.xinyuId, u);
        return u;
    }

    public synchronized Msg addMessage(String from, String to, String groupNo, String msgType, String content) {
        Msg m = new Msg();
        m.id = nextMsgId++;
        m.createdAt = System.currentTimeMillis();
        m.from = from; m.to = to; m.groupNo = groupNo; m.msgType = msgType; m.content = content;
        messages.add(m);
        return m;
    }

    public synchronized Group createGroup(String owner, String name) {
        Group g = new Group();
        g.groupNo = String.valueOf(nextGroupNo++);
        g.name = name;
        g.owner = owner;
        g.members.put(owner, 0L);
        groups.put(g.groupNo, g);
        return g;
    }

    public Set<String> friendsOf(String id) { return friends.computeIfAbsent(id, k -> new LinkedHashSet<>()); }
    public Set<String> blacklistOf(String id) { return blacklists.computeIfAbsent(id, k -> new LinkedHashSet<>()); }

    public synchronized User findUser(String idOrEmail) {
        User u = users.get(idOrEmail);
        if (u != null) return u;
        for (User x : users.values()) if (x.email.equalsIgnoreCase(idOrEmail)) return x;
        return null;
    }

    public synchronized String issueToken(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.xinyuId);
        return t;
    }

    public synchronized String issueCaptcha() {
        String c = "cap-" + UUID.randomUUID();
        captchas.add(c);
        return c;
    }

    /** A captcha token is good once. */
    public synchronized void useCaptcha(String token) throws Fail {
        if (!captchas.remove(token)) throw new Fail(1002, "人机验证失败，请重试");
    }

    /** "Mails" a code: logged and kept for the tests. */
    public void mail(String address, String code) {
        mailbox.put(address.toLowerCase(), code);
        System.out.println("[stub-server] mail to " + address + ": code " + code);
    }

    /** Stores an upload and returns the path it is served back under. */
    public synchronized String store(String folder, byte[] bytes, String mime) {
        String ext = mime != null && mime.contains("png") ? ".png" : ".jpg";
        String path = "/uploads/" + folder + "/" + UUID.randomUUID() + ext;
        uploads.put(path, bytes);
        uploadTypes.put(path, mime == null ? "image/jpeg" : mime);
        return path;
    }

    public void push(String xinyuId, JSONObject msg) {
        List<WebSocket> list = sockets.get(xinyuId);
        if (list != null) for (WebSocket ws : list) ws.send(msg.toString());
    }

    /** How many WebSocket handshakes have reached the server, counted as they are read, before they are answered. */
    public int handshakes() {
        try {
            for (RecordedRequest r; (r = server.takeRequest(0, TimeUnit.MILLISECONDS)) != null; ) {
                if (r.getRequestUrl().encodedPath().equals("/ws")) handshakes++;
            }
        } catch (InterruptedException ignored) {}
        return handshakes;
    }

    public boolean online(String xinyuId) {
        List<WebSocket> list = sockets.get(xinyuId);
        return list != null && !list.isEmpty();
    }

    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); } catch (JSONException ignored) {}
        return o;
    }

    // ---- dispatch ----

    @Override
    public synchronized MockResponse dispatch(RecordedRequest req) {
        Call call = new Call(req);
        String path = call.url.encodedPath();
        try {
            if (path.equals("/ws")) return upgrade(call.header("Authorization").replaceFirst("^Bearer ", ""));
            if (path.equals("/captcha.html")) return page(captchaPage());
            if (path.equals("/avatars/default.png")) return image(DEFAULT_AVATAR, "image/png");
            if (uploads.containsKey(path)) return image(uploads.get(path), uploadTypes.get(path));
            String key = req.getMethod() + " " + path;
            Handler h = routes.get(key);
            if (h == null) return new MockResponse().setResponseCode(404);
            if (!minVersion.isEmpty() && older(call.header("X-Client-Version"), minVersion)) {
                return envelope(403, 4340, "客户端版本过低", null);
            }
            if (!open.contains(key)) {
                String token = call.header("Authorization").replaceFirst("^Bearer ", "");
                String id = tokens.get(token);
                if (id == null) return envelope(401, 401, "登录态已失效", null);
                call.user = users.get(id);
                seen(call);
                if (call.user.bannedUntil > System.currentTimeMillis() && !path.equals("/api/ban/status")) {
                    return envelope(403, 4031, "账号已被封禁", null);
                }
            }
            return envelope(200, 0, "ok", h.handle(call));
        } catch (Fail f) {
            return envelope(200, f.code, f.getMessage(), f.data);
        } catch (Exception e) {
            e.printStackTrace();
            return envelope(500, 500, String.valueOf(e), null);
        }
    }

    private void seen(Call call) {
        Set<String> marks = seenFrom.computeIfAbsent(call.user.xinyuId, k -> new HashSet<>());
        if (!call.header("X-Device-Id").isEmpty()) marks.add("device:" + call.header("X-Device-Id"));
        String ip = call.header("X-Forwarded-For").split(",")[0].trim();
        if (!ip.isEmpty()) marks.add("ip:" + ip.substring(0, Math.max(0, ip.lastIndexOf('.'))));
    }

    private static boolean older(String version, String min) {
        String[] a = version.isEmpty() ? new String[]{"0"} : version.split("\\."), b = min.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].replaceAll("\\D", "0")) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].replaceAll("\\D", "0")) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static MockResponse envelope(int status, int code, String msg, Object data) {
        JSONObject o = obj("code", code, "msg", msg, "data", data == null ? JSONObject.NULL : data);
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString());
    }

    private static MockResponse page(String html) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html);
    }

    private static MockResponse image(byte[] bytes, String type) {
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(bytes));
    }

    private String captchaPage() {
        return "<!doctype html><html><body><p>人机验证</p><button onclick=\"window.XinYuCaptcha.onResult('"
                + issueCaptcha() + "')\">我不是机器人</button></body></html>";
    }

    private MockResponse upgrade(String token) {
        String id = tokens.get(token);
        if (id == null) return envelope(401, 401, "登录态已失效", null);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                sockets.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(ws);
            }
            @Override public void onMessage(WebSocket ws, String text) {
                synchronized (StubServer.this) {
                    try {
                        JSONObject msg = new JSONObject(text);
                        String type = msg.optString("type");
                        if (type.equals("ping")) { ws.send("{\"type\":\"pong\"}"); return; }
                        WsHandler h = wsRoutes.get(type);
                        if (h != null) h.handle(users.get(id), msg);
                    } catch (Fail f) {
                        ws.send(obj("type", "error", "code", f.code, "msg", f.getMessage()).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override public void onClosing(WebSocket ws, int code, String reason) { drop(ws); ws.close(1000, null); }
            @Override public void onFailure(WebSocket ws, Throwable t, Response r) { drop(ws); }
            private void drop(WebSocket ws) {
                List<WebSocket> list = sockets.get(id);
                if (list != null) list.remove(ws);
            }
        });
    }

    /** The default avatar: an 8×8 solid grey PNG. */
    private static final byte[] DEFAULT_AVATAR = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAD0lEQVR42mOYhwMwDC0JAE16doHOStijAAAAAElFTkSuQmCC");

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer();
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            if (kv[0].equals("banAdmins")) s.banAdmins.addAll(List.of(kv[1].split(",")));
            if (kv[0].equals("reportHandlers")) s.reportHandlers.addAll(List.of(kv[1].split(",")));
            if (kv[0].equals("minVersion")) s.minVersion = kv[1];
        }
        s.start(Integer.parseInt(args[0]));
        System.out.println("[stub-server] listening on " + s.url());
    }
}
