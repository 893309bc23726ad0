/*
 * Thin static wrappers that turn each IM action (user search, friend requests, friends, blacklist,
 * conversations, messages, uploads, profile) into one authenticated call on ApiClient. Query
 * values go through enc, request bodies are built as JSONObjects, and the caller's token and
 * callback are passed straight through, so every result arrives only through that callback.
 * Endpoints that return lists use the array variants of ApiClient. The class holds no state, so
 * its calls can be made in any order.
 */
package me.welrotix.business;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.welrotix.net.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM 业务层 API 封装。
 * 基于 /api/** 接口，需要登录态。
 */
public class ImApi {

    /**
     * URL-encodes a query value as UTF-8 form data, so a space becomes '+' and '&' becomes '%26'
     * and cannot split the query; if UTF-8 were reported unsupported, the raw string is used
     * instead.
     */
    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { return s; }
    }

    // --- 好友 ---

    public static void searchUser(String token, String xinyuId, ApiClient.ApiCallback callback) {
        ApiClient.getWithAuth("/api/users/search?xinyuId=" + enc(xinyuId), token, callback);
    }

    public static void sendFriendRequest(String token, String toXinyuId, String message,
                                          ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("toXinyuId", toXinyuId);
            // org.json drops a key whose value is null, so a null message is left out of the body
            // rather than sent as null.
            body.put("message", message);
        } catch (JSONException ignored) {}
        ApiClient.postWithAuth("/api/friends/request", token, body, callback);
    }

    public static void getFriendRequests(String token, ApiClient.ApiArrayCallback callback) {
        ApiClient.getWithAuthArray("/api/friends/requests", token, callback);
    }

    public static void respondFriendRequest(String token, long requestId, boolean accept,
                                             ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("requestId", requestId);
            body.put("accept", accept);
        } catch (JSONException ignored) {}
        ApiClient.postWithAuth("/api/friends/respond", token, body, callback);
    }

    public static void getFriends(String token, ApiClient.ApiArrayCallback callback) {
        ApiClient.getWithAuthArray("/api/friends", token, callback);
    }

    public static void deleteFriend(String token, String friendXinyuId, ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try { body.put("friendXinyuId", friendXinyuId); } catch (JSONException ignored) {}
        ApiClient.postWithAuth("/api/friends/delete", token, body, callback);
    }

    // --- 黑名单 ---

    public static void addBlacklist(String token, String blockedXinyuId, ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        // The blacklist endpoints take the target under the key xinyuId, not blockedXinyuId.
        try { body.put("xinyuId", blockedXinyuId); } catch (JSONException ignored) {}
        ApiClient.postWithAuth("/api/blacklist/add", token, body, callback);
    }

    public static void removeBlacklist(String token, String blockedXinyuId, ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try { body.put("xinyuId", blockedXinyuId); } catch (JSONException ignored) {}
        ApiClient.postWithAuth("/api/blacklist/remove", token, body, callback);
    }

    public static void getBlacklist(String token, ApiClient.ApiArrayCallback callback) {
        ApiClient.getWithAuthArray("/api/blacklist", token, callback);
    }

    // --- 会话 & 消息 ---

    public static void getConversations(String token, ApiClient.ApiArrayCallback callback) {
        ApiClient.getWithAuthArray("/api/conversations", token, callback);
    }

    public static void getMessages(String token, String peerXinyuId, Long beforeId, int limit,
                                   ApiClient.ApiArrayCallback callback) {
        // Builds the page query with the peer first, then limit, then beforeId only when it is
        // given; for example, peer 'a b' with limit 20 and beforeId 100 gives
        // /api/messages?peerXinyuId=a+b&limit=20&beforeId=100, while a null beforeId omits that
        // parameter.
        StringBuilder sb = new StringBuilder("/api/messages?peerXinyuId=").append(enc(peerXinyuId));
        sb.append("&limit=").append(limit);
        if (beforeId != null) sb.append("&beforeId=").append(beforeId);
        ApiClient.getWithAuthArray(sb.toString(), token, callback);
    }

    public static void markRead(String token, String peerXinyuId, ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try { body.put("peerXinyuId", peerXinyuId); } catch (JSONException ignored) {}
        ApiClient.postWithAuth("/api/messages/read", token, body, callback);
    }

    // --- 文件上传 ---

    public static void uploadChatImage(String token, byte[] fileBytes, String fileName, String mimeType,
                                       ApiClient.ApiCallback callback) {
        // Passes null as the third argument and sends the bytes as the multipart part named file,
        // together with the caller's file name and MIME type; uploadAvatar does the same against
        // its own path.
        ApiClient.postMultipartWithAuth("/api/upload/chat-image", token, null,
                "file", fileBytes, fileName, mimeType, callback);
    }

    // --- 用户资料 ---

    public static void updateNickname(String token, String nickname, ApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try { body.put("nickname", nickname); } catch (JSONException ignored) {}
        // Only the server copy changes here; the cached nickname in SessionManager is updated
        // separately through its updateNickname.
        ApiClient.postWithAuth("/api/user/update", token, body, callback);
    }

    public static void uploadAvatar(String token, byte[] fileBytes, String fileName, String mimeType,
                                    ApiClient.ApiCallback callback) {
        ApiClient.postMultipartWithAuth("/api/user/avatar", token, null,
                "file", fileBytes, fileName, mimeType, callback);
    }

    // --- 用户档案查询 ---

    public static void getUserProfile(String token, String xinyuId, ApiClient.ApiCallback callback) {
        ApiClient.getWithAuth("/api/users/profile?xinyuId=" + enc(xinyuId), token, callback);
    }
}
