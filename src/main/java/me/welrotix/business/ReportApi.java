/*
 * Static wrappers for the report endpoints: checking permission, submitting a report, listing,
 * fetching one report, claiming it and resolving it. Each call forwards the token and callback to
 * ApiClient, with ids in the query string for reads and in a JSON body for writes. The class keeps
 * no state.
 */
package me.welrotix.business;

import me.welrotix.net.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 违规举报 API 封装。
 * 对应后端路由：/api/report/*
 */
public class ReportApi {

    /** 检查当前用户举报权限 */
    public static void checkPerm(String token, ApiClient.ApiCallback cb) {
        ApiClient.getWithAuth("/api/report/perm", token, cb);
    }

    /** 提交举报 */
    public static void submit(String token, String targetId, String reportType,
                               String reason, String evidence, ApiClient.ApiCallback cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("targetId", targetId);
            body.put("reportType", reportType);
            // Null text fields become empty strings so the keys are always present, since org.json
            // would otherwise drop a null-valued key.
            body.put("reason", reason == null ? "" : reason);
            body.put("evidence", evidence == null ? "" : evidence);
        } catch (JSONException ignored) {}
        ApiClient.postWithAuth("/api/report/submit", token, body, cb);
    }

    /** 按状态分页列表 */
    public static void list(String token, int status, int page, ApiClient.ApiCallback cb) {
        // status and page are appended as plain integers; for example, status 0 and page 1 give
        // /api/report/list?status=0&page=1.
        ApiClient.getWithAuth("/api/report/list?status=" + status + "&page=" + page, token, cb);
    }

    /** 详情 */
    public static void detail(String token, long id, ApiClient.ApiCallback cb) {
        ApiClient.getWithAuth("/api/report/detail?id=" + id, token, cb);
    }

    /** 接单 */
    public static void claim(String token, long id, ApiClient.ApiCallback cb) {
        JSONObject body = new JSONObject();
        try { body.put("id", id); } catch (JSONException ignored) {}
        ApiClient.postWithAuth("/api/report/claim", token, body, cb);
    }

    /** 结单：customPunish=true 使用自定义处罚 */
    public static void resolve(String token, long id, int result, String violationType,
                                String handleNote, boolean customPunish, ApiClient.ApiCallback cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("id", id);
            body.put("result", result);
            // As in submit, null text becomes an empty string; result and customPunish are sent as
            // given.
            body.put("violationType", violationType == null ? "" : violationType);
            body.put("handleNote", handleNote == null ? "" : handleNote);
            body.put("customPunish", customPunish);
        } catch (JSONException ignored) {}
        ApiClient.postWithAuth("/api/report/resolve", token, body, cb);
    }
}
