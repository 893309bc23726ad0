package me.welrotix.business;

import me.welrotix.net.ApiClient;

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
    public static void createGroup(String token, String name, java.util.List<String> memberIds, ApiClient.ApiCallback cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("name", name);
            body.put("memberIds", new org.json.JSONArray(memberIds));
        } catch (JSONException ignored) {}
        ApiClient.postWithAuth("/api/groups/create", token, body, cb);
    }

    /** 群消息（新消息在前）：[{id, fromXinyuId, fromNickname, fromAvatarUrl, msgType, content, createdAt, senderRole, recalled}] */
    public static void getGroupMessages(String token, String groupNo, Long beforeId, int limit, ApiClient.ApiArrayCallback cb) {
        String path = "/api/groups/messages?groupNo=" + groupNo + "&limit=" + limit;
        if (beforeId != null) path += "&beforeId=" + beforeId;
        ApiClient.getWithAuthArray(path, token, cb);
    }
}
