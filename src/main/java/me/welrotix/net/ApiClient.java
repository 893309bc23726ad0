/*
 * Sends HTTP requests through one shared OkHttp client and delivers each outcome to a callback on
 * the Android main thread. Each public method builds a JSON, multipart or GET request against
 * BASE_URL, some with a Bearer token. It then hands the request to one of three executors, which
 * add device and version headers, run the call asynchronously and unwrap a JSON envelope of code,
 * msg and data. A 403 whose body carries 4031 or 4340, and any 401, become errors and are also
 * reported to SessionManager before any parsing. The static deviceId and clientVersion are shared
 * by all requests and read at send time.
 */
package me.welrotix.net;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.welrotix.business.SessionManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API客户端工具类
 * - 所有网络请求在子线程执行，结果回调到主线程
 * - 统一处理 403（封禁/客户端版本过低）和 401（登录态失效）
 */
public class ApiClient {

    /** 服务器地址：系统属性 xinyu.server 可改写 */
    public static final String BASE_URL = System.getProperty("xinyu.server", "http://203.0.113.10:2274");

    /** 设备ID，每次请求自动携带 X-Device-Id 头 */
    public static volatile String deviceId = null;

    /** APP 版本号，每次请求自动携带 X-Client-Version 头 */
    public static volatile String clientVersion = null;

    /**
     * Media type for every JSON request body, declaring UTF-8 encoding.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * OkHttp runs callbacks on its own worker threads, so every result is re-posted through this
     * main-looper handler and onSuccess/onError always run on the UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * A single client instance is shared by all calls so its connection pool and dispatcher are
     * reused; connect and read time out after 15 s, writes after 30 s.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /** POST（无需鉴权）*/
    public static void post(String path, JSONObject body, ApiCallback callback) {
        // body must be non-null: toString() runs on the caller's thread, outside the executor's
        // try, so a null here throws to the caller and no callback fires.
        RequestBody rb = RequestBody.create(body.toString(), JSON);
        Request req = new Request.Builder()
                .url(BASE_URL + path)
                .post(rb)
                .build();
        enqueue(req, callback);
    }

    /** POST（无需鉴权），失败时同时回调响应中的 data */
    public static void post(String path, JSONObject body, ApiErrorDataCallback callback) {
        RequestBody rb = RequestBody.create(body.toString(), JSON);
        Request req = new Request.Builder()
                .url(BASE_URL + path)
                .post(rb)
                .build();
        // Routed to enqueueFull instead of enqueue so that a non-zero envelope code still passes
        // its data object to the callback.
        enqueueFull(req, callback);
    }

    /** POST（Bearer token）*/
    public static void postWithAuth(String path, String token, JSONObject body, ApiCallback callback) {
        // The token is appended after "Bearer " exactly as given; no check is made on it.
        RequestBody rb = RequestBody.create(body.toString(), JSON);
        Request req = new Request.Builder()
                .url(BASE_URL + path)
                .header("Authorization", "Bearer " + token)
                .post(rb)
                .build();
        enqueue(req, callback);
    }

    /** POST multipart（无需鉴权），可附带一个文件 */
    public static void postMultipart(String path, Map<String, String> fields,
                                     String fileField, byte[] fileBytes, String fileName, String fileMime,
                                     ApiCallback callback) {
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // A null map simply adds no text parts.
        if (fields != null) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                mb.addFormDataPart(e.getKey(), e.getValue());
            }
        }
        // The file part is added only when both the field name and the bytes are non-null.
        // Otherwise the request carries text fields only, and with no fields either,
        // MultipartBody.Builder.build() throws IllegalStateException on the caller's thread. When
        // a file is attached, fileMime must parse as a media type.
        if (fileField != null && fileBytes != null) {
            mb.addFormDataPart(fileField, fileName,
                    RequestBody.create(fileBytes, MediaType.get(fileMime)));
        }
        Request req = new Request.Builder()
                .url(BASE_URL + path)
                .post(mb.build())
                .build();
        enqueue(req, callback);
    }

    /** 带鉴权的 GET 请求 */
    public static void getWithAuth(String path, String token, ApiCallback callback) {
        Request req = new Request.Builder()
                .url(BASE_URL + path)
                .header("Authorization", "Bearer " + token)
                .get()
                .build();
        enqueue(req, callback);
    }

    /** 带鉴权的 POST multipart 请求 */
    public static void postMultipartWithAuth(String path, String token, Map<String, String> fields,
                                             String fileField, byte[] fileBytes, String fileName, String fileMime,
                                             ApiCallback callback) {
        // Same part assembly as postMultipart, with the same preconditions, plus the Authorization
        // header.
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (fields != null) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                mb.addFormDataPart(e.getKey(), e.getValue());
            }
        }
        if (fileField != null && fileBytes != null) {
            mb.addFormDataPart(fileField, fileName,
                    RequestBody.create(fileBytes, MediaType.get(fileMime)));
        }
        Request req = new Request.Builder()
                .url(BASE_URL + path)
                .header("Authorization", "Bearer " + token)
                .post(mb.build())
                .build();
        enqueue(req, callback);
    }

    /** GET（Bearer token），data 为数组 */
    public static void getWithAuthArray(String path, String token, ApiArrayCallback callback) {
        Request req = new Request.Builder()
                .url(BASE_URL + path)
                .header("Authorization", "Bearer " + token)
                .get()
                .build();
        // Uses the array executor, so the envelope's data is read as a JSONArray, not an object.
        enqueueArray(req, callback);
    }

    // ---- 内部请求执行 ----

    private static void enqueueArray(Request req, ApiArrayCallback callback) {
        // The try catches anything thrown synchronously while adding headers or enqueuing and
        // reports it as code -1 with the exception message.
        try {
            req = withDeviceHeader(req);
            client.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Connection errors, timeouts and cancellations land here; -1 separates local
                    // failures from codes sent by the server.
                    postArrayError(callback, -1, "网络连接失败，请检查网络后重试");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The ban check runs before the 401 check and only peeks the body, so a 403
                    // carrying neither code falls through to normal envelope parsing.
                    int banCode = handleBanResponse(response);
                    if (banCode != 0) {
                        postArrayError(callback, banCode, blockedMessage(banCode));
                        return;
                    }
                    // The body is never read on this path, so the response is closed explicitly
                    // before the session is reported invalid.
                    if (response.code() == 401) {
                        response.close();
                        SessionManager.notifySessionInvalid();
                        postArrayError(callback, 401, "登录态已失效，请重新登录");
                        return;
                    }
                    // try-with-resources closes the body on every path. A missing body becomes "",
                    // and new JSONObject("") throws JSONException, which yields -1 with the
                    // server-error message.
                    try (ResponseBody body = response.body()) {
                        String bodyStr = body != null ? body.string() : "";
                        JSONObject json = new JSONObject(bodyStr);
                        // Other HTTP statuses are not inspected, and the envelope code alone
                        // decides the outcome. A body without "code" counts as -1, and a missing
                        // "msg" gets the default text.
                        int code = json.optInt("code", -1);
                        String msg = json.optString("msg", "请求失败，请稍后重试");
                        if (code == 0) {
                            // optJSONArray returns null when data is absent or not an array, so
                            // onSuccess may receive null.
                            JSONArray data = json.optJSONArray("data");
                            postArraySuccess(callback, data);
                        } else {
                            postArrayError(callback, code, msg);
                        }
                    } catch (IOException | JSONException e) {
                        postArrayError(callback, -1, "服务器响应异常，请稍后重试");
                    }
                }
            });
        } catch (Exception e) {
            postArrayError(callback, -1, "请求发送失败：" + e.getMessage());
        }
    }

    /**
     * Success and error are both posted to the main thread, and exactly one of them is posted per
     * request.
     */
    private static void postArraySuccess(ApiArrayCallback cb, JSONArray data) {
        MAIN_HANDLER.post(() -> cb.onSuccess(data));
    }

    private static void postArrayError(ApiArrayCallback cb, int code, String msg) {
        MAIN_HANDLER.post(() -> cb.onError(code, msg));
    }

    /**
     * Same flow as enqueueArray, with data unwrapped as a JSONObject.
     */
    private static void enqueue(Request req, ApiCallback callback) {
        try {
            req = withDeviceHeader(req);
            client.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    postError(callback, -1, "网络连接失败，请检查网络后重试");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    int banCode = handleBanResponse(response);
                    if (banCode != 0) {
                        postError(callback, banCode, blockedMessage(banCode));
                        return;
                    }
                    if (response.code() == 401) {
                        response.close();
                        SessionManager.notifySessionInvalid();
                        postError(callback, 401, "登录态已失效，请重新登录");
                        return;
                    }
                    try (ResponseBody body = response.body()) {
                        String bodyStr = body != null ? body.string() : "";
                        JSONObject json = new JSONObject(bodyStr);
                        int code = json.optInt("code", -1);
                        String msg = json.optString("msg", "请求失败，请稍后重试");
                        if (code == 0) {
                            // optJSONObject yields null if data is missing or is an array, so
                            // callers must handle a null success payload.
                            JSONObject data = json.optJSONObject("data");
                            postSuccess(callback, data);
                        } else {
                            postError(callback, code, msg);
                        }
                    } catch (IOException | JSONException e) {
                        postError(callback, -1, "服务器响应异常，请稍后重试");
                    }
                }
            });
        } catch (Exception e) {
            postError(callback, -1, "请求发送失败：" + e.getMessage());
        }
    }

    private static void postSuccess(ApiCallback cb, JSONObject data) {
        MAIN_HANDLER.post(() -> cb.onSuccess(data));
    }

    private static void postError(ApiCallback cb, int code, String msg) {
        MAIN_HANDLER.post(() -> cb.onError(code, msg));
    }

    /** 为请求附加设备ID和客户端版本头（如有） */
    private static Request withDeviceHeader(Request req) {
        // newBuilder() starts from the original request. header() replaces any existing header of
        // the same name instead of adding a second one.
        Request.Builder b = req.newBuilder();
        boolean changed = false;
        // Null and empty values are both treated as unset, and the header is then omitted.
        if (deviceId != null && !deviceId.isEmpty()) {
            b.header("X-Device-Id", deviceId);
            changed = true;
        }
        if (clientVersion != null && !clientVersion.isEmpty()) {
            b.header("X-Client-Version", clientVersion);
            changed = true;
        }
        // When neither header applies, the untouched request is returned rather than rebuilt.
        return changed ? b.build() : req;
    }

    /** 执行请求，失败时把响应中的 JSON data 部分一并回调 */
    private static void enqueueFull(Request req, ApiErrorDataCallback callback) {
        // Mirrors enqueue, except that the error callback's third argument carries the envelope's
        // data on server-side errors and null on every other failure.
        try {
            req = withDeviceHeader(req);
            client.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MAIN_HANDLER.post(() -> callback.onError(-1, "网络连接失败，请检查网络后重试", null));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    int banCode = handleBanResponse(response);
                    if (banCode != 0) {
                        // The blocked message is resolved here on the worker thread; only the
                        // finished string is captured by the posted lambda.
                        final String blockedMsg = blockedMessage(banCode);
                        MAIN_HANDLER.post(() -> callback.onError(banCode, blockedMsg, null));
                        return;
                    }
                    if (response.code() == 401) {
                        response.close();
                        SessionManager.notifySessionInvalid();
                        MAIN_HANDLER.post(() -> callback.onError(401, "登录态已失效，请重新登录", null));
                        return;
                    }
                    try (ResponseBody body = response.body()) {
                        String bodyStr = body != null ? body.string() : "";
                        JSONObject json = new JSONObject(bodyStr);
                        int code = json.optInt("code", -1);
                        String msg = json.optString("msg", "请求失败，请稍后重试");
                        // data is extracted before the branch, so both success and a non-zero code
                        // receive it. For example, {"code":5,"msg":"x","data":{...}} calls
                        // onError(5, "x", that object).
                        JSONObject data = json.optJSONObject("data");
                        if (code == 0) {
                            MAIN_HANDLER.post(() -> callback.onSuccess(data));
                        } else {
                            MAIN_HANDLER.post(() -> callback.onError(code, msg, data));
                        }
                    } catch (IOException | JSONException e) {
                        MAIN_HANDLER.post(() -> callback.onError(-1, "服务器响应异常，请稍后重试", null));
                    }
                }
            });
        } catch (Exception e) {
            MAIN_HANDLER.post(() -> callback.onError(-1, "请求发送失败：" + e.getMessage(), null));
        }
    }

    /**
     * Returns 0 for any non-403 response and for a 403 whose body contains neither code. Otherwise
     * it notifies SessionManager and returns the matched code.
     */
    private static int handleBanResponse(Response response) {
        if (response.code() != 403) return 0;

        // Peeked, not consumed: a 403 that is neither code is read again as a normal envelope.
        String bodyStr = "";
        try {
            // peekBody buffers up to the whole body without consuming it. If reading fails,
            // bodyStr stays "", no code matches, and 0 is returned.
            bodyStr = response.peekBody(Long.MAX_VALUE).string();
        } catch (IOException ignored) {
        }

        // This is a plain substring test anywhere in the body and the 4031 check comes first. For
        // example, a 403 body {"code":4031} returns 4031 and triggers notifyBanBlocked, and a body
        // containing both numbers also resolves to 4031.
        if (bodyStr.contains("4031")) {
            SessionManager.notifyBanBlocked();
            return 4031;
        }
        if (bodyStr.contains("4340")) {
            SessionManager.notifyClientVersionInvalid();
            return 4340;
        }
        return 0;
    }

    /**
     * Only 4340 gets the outdated-client text; any other code, in practice 4031, maps to the
     * banned-account message.
     */
    private static String blockedMessage(int code) {
        if (code == 4340) {
            return "客户端版本过低，请更新到最新版本后重试";
        }
        return "账号已被封禁";
    }

    // ---- 回调接口 ----

    public interface ApiCallback {
        /**
         * data may be null when the envelope's data is absent or not an object.
         */
        void onSuccess(JSONObject data);
        /**
         * code is -1 for network, send or parse failures; 401, 4031 or 4340 for session and block
         * cases; otherwise the envelope's own code.
         */
        void onError(int code, String msg);
    }

    /** 带原始 data 的回调：code≠0 时 errorData 为响应中的 data（可能为 null） */
    public interface ApiErrorDataCallback {
        void onSuccess(JSONObject data);
        /**
         * errorData is null for network, send, parse, block and 401 failures.
         */
        void onError(int code, String msg, JSONObject errorData);
    }

    /** 数据为数组的回调 */
    public interface ApiArrayCallback {
        /**
         * data may be null when the envelope's data is absent or not an array.
         */
        void onSuccess(JSONArray data);
        void onError(int code, String msg);
    }
}
