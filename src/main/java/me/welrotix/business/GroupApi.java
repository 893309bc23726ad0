/*
 * Builds the group requests and hands each to ApiClient along with the token. List reads use the
 * array callback and all other calls use the object callback. Reads put groupNo into the query
 * string as given. Writes post a JSON body that starts with groupNo, mostly through the body
 * helper, which adds further key and value pairs in order. The group avatar goes as multipart, and
 * updateGroup sends only the fields that are not null.
 */
package me.welrotix.business;

import java.util.Collections;
import java.util.List;
import me.welrotix.net.ApiClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群聊 API 封装。
 * 对应后端路由：/api/groups/*
 */
public class GroupApi {

    /** 我加入的群 */
    public static void getGroups(String token, ApiClient.ApiArrayCallback cb) {
        ApiClient.getWithAuthArray("/api/groups", token, cb);
    }

    /** 群详情：{groupNo, name, avatarUrl, notice, ownerXinyuId, memberCount, myRole, mutedAll} */
    public static void getGroupDetail(String token, String groupNo, ApiClient.ApiCallback cb) {
        ApiClient.getWithAuth("/api/groups/detail?groupNo=" + groupNo, token, cb);
    }

    /** 按群号加入 */
    public static void joinGroup(String token, String groupNo, ApiClient.ApiCallback cb) {
        JSONObject body = new JSONObject();
        try { body.put("groupNo", groupNo); } catch (JSONException ignored) {}
        ApiClient.postWithAuth("/api/groups/join", token, body, cb);
    }

    /** 群成员：[{xinyuId, nickname, avatarUrl, role, muted}] */
    public static void getGroupMembers(String token, String groupNo, ApiClient.ApiArrayCallback cb) {
        ApiClient.getWithAuthArray("/api/groups/members?groupNo=" + groupNo, token, cb);
    }

    /** 创建群聊：{groupNo, name, avatarUrl}，创建者为群主 */
    public static void createGroup(String token, String name, List<String> memberIds, ApiClient.ApiCallback cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("name", name);
            // memberIds goes as a JSON array of the given ids; the client itself adds no id for
            // the creator.
            body.put("memberIds", new JSONArray(memberIds));
        } catch (JSONException ignored) {}
        ApiClient.postWithAuth("/api/groups/create", token, body, cb);
    }

    /** 群消息（新消息在前）：[{id, fromXinyuId, fromNickname, fromAvatarUrl, msgType, content, createdAt, senderRole, recalled}] */
    public static void getGroupMessages(String token, String groupNo, Long beforeId, int limit, ApiClient.ApiArrayCallback cb) {
        // limit is always sent and beforeId only when it is not null: groupNo "1001", limit 50 and
        // beforeId 88 give "/api/groups/messages?groupNo=1001&limit=50&beforeId=88".
        String path = "/api/groups/messages?groupNo=" + groupNo + "&limit=" + limit;
        if (beforeId != null) path += "&beforeId=" + beforeId;
        ApiClient.getWithAuthArray(path, token, cb);
    }

    // --- 群设置 / 群管理 ---

    private static JSONObject body(String groupNo, Object... kv) {
        // kv holds keys at even indexes and their values at the odd index right after each;
        // groupNo is always put first.
        JSONObject body = new JSONObject();
        try {
            body.put("groupNo", groupNo);
            // Example: body("1001", "xinyuId", "u7", "admin", true) gives
            // {"groupNo":"1001","xinyuId":"u7","admin":true}; a JSONException ends the loop and
            // the keys put so far are returned.
            for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        } catch (JSONException ignored) {}
        return body;
    }

    /** 邀请好友入群 */
    public static void inviteMembers(String token, String groupNo, List<String> xinyuIds, ApiClient.ApiCallback cb) {
        // The ids are wrapped in a JSONArray so they go as one array value.
        ApiClient.postWithAuth("/api/groups/invite", token, body(groupNo, "xinyuIds", new JSONArray(xinyuIds)), cb);
    }

    /** 设置 / 取消管理员（仅群主） */
    public static void setAdmin(String token, String groupNo, String xinyuId, boolean admin, ApiClient.ApiCallback cb) {
        ApiClient.postWithAuth("/api/groups/admin", token, body(groupNo, "xinyuId", xinyuId, "admin", admin), cb);
    }

    /** 转让群主 */
    public static void transferOwner(String token, String groupNo, String xinyuId, ApiClient.ApiCallback cb) {
        ApiClient.postWithAuth("/api/groups/transfer", token, body(groupNo, "xinyuId", xinyuId), cb);
    }

    /** 禁言 / 解除禁言，minutes 为 0 表示永久 */
    public static void muteMember(String token, String groupNo, String xinyuId, boolean mute, int minutes, ApiClient.ApiCallback cb) {
        // minutes is sent whether mute is true or false.
        ApiClient.postWithAuth("/api/groups/mute", token, body(groupNo, "xinyuId", xinyuId, "mute", mute, "minutes", minutes), cb);
    }

    /** 全员禁言开关 */
    public static void muteAll(String token, String groupNo, boolean mutedAll, ApiClient.ApiCallback cb) {
        ApiClient.postWithAuth("/api/groups/mute-all", token, body(groupNo, "mutedAll", mutedAll), cb);
    }

    /** 移出成员 */
    public static void removeMember(String token, String groupNo, String xinyuId, ApiClient.ApiCallback cb) {
        ApiClient.postWithAuth("/api/groups/remove", token, body(groupNo, "xinyuId", xinyuId), cb);
    }

    /** 解散群聊（仅群主） */
    public static void dissolveGroup(String token, String groupNo, ApiClient.ApiCallback cb) {
        // With no pairs the body is just {"groupNo": groupNo}; leaveGroup sends the same shape.
        ApiClient.postWithAuth("/api/groups/dissolve", token, body(groupNo), cb);
    }

    /** 退出群聊 */
    public static void leaveGroup(String token, String groupNo, ApiClient.ApiCallback cb) {
        ApiClient.postWithAuth("/api/groups/leave", token, body(groupNo), cb);
    }

    /** 上传群头像：{avatarUrl} */
    public static void uploadGroupAvatar(String token, String groupNo, byte[] bytes, String fileName, String mime, ApiClient.ApiCallback cb) {
        // groupNo is the only text field; the image goes as the part named "file".
        ApiClient.postMultipartWithAuth("/api/groups/avatar", token, Collections.singletonMap("groupNo", groupNo),
                "file", bytes, fileName, mime, cb);
    }

    /** 修改群资料；为 null 的项不改 */
    public static void updateGroup(String token, String groupNo, String name, String avatarUrl, String notice, ApiClient.ApiCallback cb) {
        JSONObject body = body(groupNo);
        try {
            // putOpt skips a null value, so a null name, avatarUrl or notice leaves that key out
            // of the body, while an empty string is still sent.
            body.putOpt("name", name);
            body.putOpt("avatarUrl", avatarUrl);
            body.putOpt("notice", notice);
        } catch (JSONException ignored) {}
        ApiClient.postWithAuth("/api/groups/profile", token, body, cb);
    }
}
