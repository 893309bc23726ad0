/*
 * Wraps the ban endpoints: two authenticated GETs read the caller's ban status and ban permission,
 * and two authenticated JSON posts ban a target or lift its ban.
 */
package me.welrotix.business;

import me.welrotix.net.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封禁 API 封装。
 * 对应后端路由：/api/ban/*
 */
public class BanApi {

    /** 当前账号的封禁状态：{banned, user, activeBan, history} */
    public static void banStatus(String token, ApiClient.ApiCallback cb) {
        ApiClient.getWithAuth("/api/ban/status", token, cb);
    }

    /** 检查当前用户封禁权限：{admin} */
    public static void checkPerm(String token, ApiClient.ApiCallback cb) {
        ApiClient.getWithAuth("/api/ban/perm", token, cb);
    }

    /** 封禁：target 为新语号或邮箱 */
    public static void banUser(String token, String target, int days, String reason,
                               boolean deviceBan, boolean ipBan, ApiClient.ApiCallback cb) {
        JSONObject body = new JSONObject();
        // A JSONException is caught and ignored, so the post is still sent with whichever keys
        // were put before it.
        try {
            body.put("target", target);
            body.put("days", days);
            body.put("reason", reason);
            // deviceBan and ipBan go as JSON booleans, and days as a number.
            body.put("deviceBan", deviceBan);
            body.put("ipBan", ipBan);
        } catch (JSONException ignored) {}
        ApiClient.postWithAuth("/api/ban/ban", token, body, cb);
    }

    /** 解封 */
    public static void unbanUser(String token, String target, ApiClient.ApiCallback cb) {
        JSONObject body = new JSONObject();
        try { body.put("target", target); } catch (JSONException ignored) {}
        ApiClient.postWithAuth("/api/ban/unban", token, body, cb);
    }
}
