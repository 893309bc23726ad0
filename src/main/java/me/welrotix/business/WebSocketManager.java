/*
 * Keeps one WebSocket to the server's /ws endpoint, authenticated with the session token, and
 * turns incoming JSON frames into listener callbacks on the main thread. connect stores the token
 * and calls doConnect. OkHttp callbacks then drive the state: onOpen marks the socket live, resets
 * backoff, starts the heartbeat and flushes queued messages, while a close or failure ends in
 * handleDisconnect, which schedules doConnect again through the main-looper Handler. Chat sends
 * made while offline are queued; recall and read sends are not. disconnect sets manualClose, which
 * stops every reconnect path until connect is called again.
 */
package me.welrotix.business;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import me.welrotix.net.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket 长连接管理器（单例）。
 *
 * 功能：
 * - 通过 token 建立 WS 连接（/ws，token 放在 Authorization 头）
 * - 心跳 25s，断线指数退避重连（1s → 2s → 4s → ... → 30s）
 * - 发送队列：消息排队待连接建立后发出
 * - 事件分发：收到 chat/ack/friend_event 等分发给监听器
 */
public class WebSocketManager {

    /**
     * volatile together with the synchronized getInstance keeps a single instance across threads.
     */
    private static volatile WebSocketManager instance;

    private static final long HEARTBEAT_INTERVAL_MS = 25_000L;
    /**
     * Backoff delays run 1, 2, 4, 8, 16 and then 30 seconds, because doubling 16 gives 32, which
     * is capped at RETRY_MAX_MS; a successful open resets the delay to 1 second.
     */
    private static final long RETRY_BASE_MS = 1_000L;
    private static final long RETRY_MAX_MS = 30_000L;
    /**
     * Messages beyond this count are dropped while offline, though the send methods still report
     * true.
     */
    private static final int MAX_PENDING_QUEUE = 200;

    public static synchronized WebSocketManager getInstance() {
        if (instance == null) instance = new WebSocketManager();
        return instance;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client;

    private WebSocket webSocket;
    /**
     * connected is volatile because it is written on OkHttp and heartbeat threads and read by the
     * send methods on any thread.
     */
    private volatile boolean connected;
    private String token;

    private ScheduledExecutorService heartbeatExecutor;
    private final List<WsListener> listeners = new CopyOnWriteArrayList<>();
    private final List<String> pendingQueue = new CopyOnWriteArrayList<>();

    private long retryDelayMs = RETRY_BASE_MS;
    /**
     * manualClose is set only by disconnect and cleared by connect; while it is set, doConnect and
     * triggerReconnect do nothing.
     */
    private boolean manualClose;
    /**
     * One shared Runnable, so removeCallbacks can cancel a pending retry before another is posted.
     */
    private final Runnable retryRunnable = this::doConnect;

    private WebSocketManager() {
        // OkHttp's own protocol pings every 20 seconds run alongside the JSON ping that the
        // heartbeat sends every 25 seconds.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .build();
    }

    public interface WsListener {
        void onChatMessage(JSONObject msg);
        void onAck(JSONObject ack);
        void onRecall(long msgId);
        void onFriendEvent(String event);
        void onConnectionChanged(boolean connected);
        void onServerError(int code, String msg);
        void onGroupChatMessage(JSONObject msg);
        void onGroupRecall(String groupNo, long msgId);
        void onGroupEvent(String type, JSONObject payload);
        void onBanEvent(JSONObject payload);
    }

    /**
     * Empty defaults, so a listener overrides only the events it needs.
     */
    public static abstract class SimpleWsListener implements WsListener {
        @Override public void onChatMessage(JSONObject msg) {}
        @Override public void onAck(JSONObject ack) {}
        @Override public void onRecall(long msgId) {}
        @Override public void onFriendEvent(String event) {}
        @Override public void onConnectionChanged(boolean connected) {}
        @Override public void onServerError(int code, String msg) {}
        @Override public void onGroupChatMessage(JSONObject msg) {}
        @Override public void onGroupRecall(String groupNo, long msgId) {}
        @Override public void onGroupEvent(String type, JSONObject payload) {}
        @Override public void onBanEvent(JSONObject payload) {}
    }

    private synchronized void startHeartbeat() {
        // Shutting down any earlier executor first keeps a single ping schedule per open socket;
        // the first ping goes out 25 seconds after opening.
        stopHeartbeat();
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
        heartbeatExecutor.scheduleAtFixedRate(this::doPing, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized void stopHeartbeat() {
        if (heartbeatExecutor != null) {
            heartbeatExecutor.shutdownNow();
            heartbeatExecutor = null;
        }
    }

    private void doPing() {
        WebSocket ws = this.webSocket;
        if (ws == null || !connected) return;
        try {
            JSONObject ping = new JSONObject();
            ping.put("type", "ping");
            // OkHttp's send returns false when the socket is closing or its outgoing buffer is
            // full, and that is treated like a lost connection.
            boolean sent = ws.send(ping.toString());
            if (!sent) {
                handleDisconnect();
            }
        } catch (JSONException ignored) {
            // 序列化很少失败，忽略
        } catch (Exception ignored) {
            handleDisconnect();
        }
    }

    public synchronized void connect(String token) {
        this.token = token;
        this.manualClose = false;
        // Dropping a pending retry first means this explicit connect does not race a scheduled
        // one; retryDelayMs is not reset here, only on open.
        this.mainHandler.removeCallbacks(retryRunnable);
        doConnect();
    }

    public synchronized void disconnect() {
        manualClose = true;
        connected = false;
        token = null;
        pendingQueue.clear();
        stopHeartbeat();
        mainHandler.removeCallbacks(retryRunnable);
        if (webSocket != null) {
            // Clearing webSocket before the close completes makes the later onClosed callback fail
            // handleSocketEnd's identity check, so no reconnect follows a logout.
            webSocket.close(1000, "logout");
            webSocket = null;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Null and duplicate listeners are ignored; the copy-on-write list lets a listener remove
     * itself while a dispatch loop is iterating.
     */
    public void addListener(WsListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(WsListener listener) {
        listeners.remove(listener);
    }

    /** 发送聊天消息（加入队列或直接发送） */
    public boolean sendChat(String to, String msgType, String content) {
        JSONObject chatMsg = new JSONObject();
        try {
            chatMsg.put("type", "chat");
            chatMsg.put("to", to);
            chatMsg.put("msgType", msgType);
            chatMsg.put("content", content);
        } catch (JSONException ignored) {
            // 序列化很少失败，忽略
        }
        String payload = chatMsg.toString();

        WebSocket ws = webSocket;
        // When connected, OkHttp's send result is returned directly and nothing is queued.
        if (ws != null && connected) {
            return ws.send(payload);
        }

        // 队列排队
        if (!manualClose && token != null && !token.isEmpty()) {
            // Offline with a live session, the payload is queued and true is returned. A non-null
            // ws here is still opening and its onOpen will flush the queue, so a reconnect is
            // triggered only when no socket exists. After disconnect the token is null and false
            // is returned.
            if (pendingQueue.size() < MAX_PENDING_QUEUE) {
                pendingQueue.add(payload);
            }
            // 正在建立的连接打开时会发出队列，不再重连
            if (ws == null) triggerReconnect();
            return true;
        }
        return false;
    }

    /** 发送群聊消息 */
    public boolean sendGroupChat(String groupNo, String msgType, String content) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("type", "group_chat");
            msg.put("groupNo", groupNo);
            msg.put("msgType", msgType);
            msg.put("content", content);
        } catch (JSONException ignored) {
            // 序列化很少失败，忽略
        }
        String payload = msg.toString();
        WebSocket ws = webSocket;
        if (ws != null && connected) {
            return ws.send(payload);
        }
        if (!manualClose && token != null && !token.isEmpty()) {
            if (pendingQueue.size() < MAX_PENDING_QUEUE) pendingQueue.add(payload);
            if (ws == null) triggerReconnect();
            return true;
        }
        return false;
    }

    /** 发送撤回指令 */
    public boolean sendRecall(long msgId) {
        JSONObject recallMsg = new JSONObject();
        try {
            recallMsg.put("type", "recall");
            recallMsg.put("msgId", msgId);
        } catch (JSONException ignored) {
            // 序列化很少失败，忽略
        }
        WebSocket ws = webSocket;
        // Recalls are never queued: false means nothing was sent, and the caller must retry on its
        // own.
        return ws != null && connected && ws.send(recallMsg.toString());
    }

    /** 群聊撤回指令 */
    public boolean sendGroupRecall(String groupNo, long msgId) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("type", "group_recall");
            msg.put("groupNo", groupNo);
            msg.put("msgId", msgId);
        } catch (JSONException ignored) {}
        WebSocket ws = webSocket;
        return ws != null && connected && ws.send(msg.toString());
    }

    /**
     * 发送群聊已读回执，未连接时不排队。
     */
    public boolean sendGroupRead(String groupNo) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("type", "group_read");
            msg.put("groupNo", groupNo);
        } catch (JSONException ignored) {}
        String payload = msg.toString();
        WebSocket ws = webSocket;
        return ws != null && connected && ws.send(payload);
    }

    // --- 内部实现 ---

    private synchronized void doConnect() {
        if (manualClose || token == null || token.isEmpty()) return;

        if (webSocket != null) {
            // Cancelling and clearing the old socket first means its later onClosed or onFailure
            // fails handleSocketEnd's identity check and cannot trigger a second reconnect.
            webSocket.cancel();
            webSocket = null;
        }

        String baseUrl = ApiClient.BASE_URL;
        // http://host:port → ws://host:port/ws
        String wsUrl = baseUrl.replace("https://", "wss://").replace("http://", "ws://") + "/ws";

        Request request = new Request.Builder().url(wsUrl).header("Authorization", "Bearer " + token).build();
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                // Runs on an OkHttp thread; backoff returns to 1 second so the next outage starts
                // with short retries.
                connected = true;
                retryDelayMs = RETRY_BASE_MS;
                notifyConnectionChanged(true);
                startHeartbeat();

                // 发送排队消息
                for (String queued : pendingQueue) {
                    // Queued payloads are sent in the order they were added, and the queue is then
                    // emptied.
                    ws.send(queued);
                }
                pendingQueue.clear();
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                handleMessage(text);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // Answering the server's close with code 1000 completes the close handshake, after
                // which onClosed runs.
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                handleSocketEnd(ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                handleSocketEnd(ws);
            }
        });
    }

    /**
     * A socket closed or failed. Synchronized like doConnect, so a socket that doConnect is
     * replacing is never taken for the live one.
     */
    private synchronized void handleSocketEnd(WebSocket ws) {
        if (ws != webSocket) return; // 已被新连接替换的旧连接
        stopHeartbeat();
        handleDisconnect();
    }

    private void handleDisconnect() {
        // Listeners hear about the drop only once per live connection: a failed reconnect attempt,
        // where connected was already false, schedules the next retry without another false
        // notification.
        boolean wasConnected = connected;
        connected = false;
        webSocket = null;

        if (wasConnected) {
            notifyConnectionChanged(false);
        }

        triggerReconnect();
    }

    private void triggerReconnect() {
        if (manualClose || token == null || token.isEmpty()) return;
        // Removing first leaves at most one retry pending. The post uses the current delay and
        // only then doubles it, so successive failures wait 1, 2, 4 seconds and so on.
        mainHandler.removeCallbacks(retryRunnable);
        mainHandler.postDelayed(retryRunnable, retryDelayMs);
        // 指数退避
        retryDelayMs = Math.min(retryDelayMs * 2, RETRY_MAX_MS);
    }

    private void handleMessage(String text) {
        try {
            // Frames that are not JSON objects throw and are ignored. A frame without a type reads
            // as an empty string and falls to default, as do unknown types.
            JSONObject msg = new JSONObject(text);
            String type = msg.optString("type");
            switch (type) {
                case "chat":
                    mainHandler.post(() -> {
                        for (WsListener l : listeners) l.onChatMessage(msg);
                    });
                    break;
                case "ack":
                    mainHandler.post(() -> {
                        for (WsListener l : listeners) l.onAck(msg);
                    });
                    break;
                case "recall":
                    // Values are read before posting so the main-thread callback uses fixed
                    // values; a missing msgId reads as 0.
                    long recalledMsgId = msg.optLong("msgId");
                    mainHandler.post(() -> {
                        for (WsListener l : listeners) l.onRecall(recalledMsgId);
                    });
                    break;
                case "friend_event":
                    String event = msg.optString("event");
                    mainHandler.post(() -> {
                        for (WsListener l : listeners) l.onFriendEvent(event);
                    });
                    break;
                case "group_chat":
                    mainHandler.post(() -> {
                        for (WsListener l : listeners) l.onGroupChatMessage(msg);
                    });
                    break;
                case "group_recall":
                    String recallGroupNo = msg.optString("groupNo");
                    long recallMsgId = msg.optLong("msgId");
                    mainHandler.post(() -> {
                        for (WsListener l : listeners) l.onGroupRecall(recallGroupNo, recallMsgId);
                    });
                    break;
                case "group_dissolved":
                case "group_updated":
                case "muted_changed":
                case "admin_changed":
                    // 群事件：统一交给 onGroupEvent
                    mainHandler.post(() -> {
                        for (WsListener l : listeners) l.onGroupEvent(type, msg);
                    });
                    break;
                case "error":
                    // Missing fields fall back to code -1 and the default message.
                    int code = msg.optInt("code", -1);
                    String errMsg = msg.optString("msg", "未知错误");
                    mainHandler.post(() -> {
                        for (WsListener l : listeners) l.onServerError(code, errMsg);
                    });
                    break;
                case "ban_event":
                {
                    // 封禁事件：通知监听器后踢出
                    mainHandler.post(() -> {
                        // SessionManager.notifyBanKicked posts again, so the global kick runs on a
                        // later main-loop turn, after every WsListener has seen onBanEvent.
                        for (WsListener l : listeners) l.onBanEvent(msg);
                        // 全局监听器统一踢出
                        SessionManager.notifyBanKicked();
                    });
                    break;
                }
                default:
                    break;
            }
        } catch (JSONException ignored) {
            // 非 JSON 消息，忽略
        }
    }

    private void notifyConnectionChanged(boolean isConnected) {
        // Posted to the main looper like the message events, so listeners always run on the main
        // thread.
        mainHandler.post(() -> {
            for (WsListener l : listeners) l.onConnectionChanged(isConnected);
        });
    }
}
