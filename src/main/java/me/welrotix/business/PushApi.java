/*
 * Reads the push RegistrationID and posts it with the session token to /api/push/bind. When the ID
 * is not ready yet, reportWithRetry runs again on the main looper after RETRY_DELAY_MS, passing a
 * growing retry count, and gives up silently after MAX_RETRY retries.
 */
package me.welrotix.business;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import me.welrotix.net.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送通道业务层 API 封装。
 * 获取 RegistrationID 并上报服务端绑定；
 * RegistrationID 尚未就绪时延迟重试，最多 MAX_RETRY 次。
 */
public class PushApi {

    private static final String TAG = "PushApi";

    private static final int MAX_RETRY = 5;
    private static final long RETRY_DELAY_MS = 2000L;

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * 上报 RegistrationID 到服务端绑定。
     */
    public static void reportRegistrationId(Context context, String token) {
        // The application context is taken so the delayed retries keep no reference to a
        // shorter-lived caller context.
        reportWithRetry(context.getApplicationContext(), token, 0);
    }

    /** RegistrationID 为空时轮询，最多重试 MAX_RETRY 次 */
    private static void reportWithRetry(Context context, String token, int retryCount) {
        if (TextUtils.isEmpty(token)) return;

        String registrationId;
        try {
            registrationId = JPushInterface.getRegistrationID(context);
        } catch (Exception e) {
            registrationId = null;
        }

        // A lookup that throws is treated like an empty ID. With a count of 0 to 4 another attempt
        // is scheduled, so the first call plus five retries cover about ten seconds before giving
        // up.
        if (TextUtils.isEmpty(registrationId)) {
            if (retryCount < MAX_RETRY) {
                MAIN_HANDLER.postDelayed(
                        () -> reportWithRetry(context, token, retryCount + 1),
                        RETRY_DELAY_MS);
            }
            return;
        }

        final String regId = registrationId;
        JSONObject body = new JSONObject();
        try { body.put("registrationId", regId); } catch (JSONException ignored) {}

        // The bind result is only logged; a server error is not retried.
        ApiClient.postWithAuth("/api/push/bind", token, body,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        Log.d(TAG, "RegistrationID 上报成功: " + regId);
                    }

                    @Override
                    public void onError(int code, String error) {
                        Log.w(TAG, "RegistrationID 上报失败: code=" + code + ", msg=" + error);
                    }
                });
    }
}
