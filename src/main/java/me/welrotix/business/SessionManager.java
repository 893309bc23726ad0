/*
 * Stores the login token and a cached copy of the user's profile fields in a private
 * SharedPreferences file, and relays session-level events (session invalid, ban, outdated client)
 * to one static listener of each kind. Each notify method reads its listener into a local and
 * posts the callback to the main looper, so it may be called from any thread, and a listener set
 * to null in between is not invoked. Writes use apply, so they are asynchronous but visible to
 * later reads through the same preferences.
 */
package me.welrotix.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import me.welrotix.model.User;

import org.json.JSONObject;

/**
 * 会话管理器：负责 Token 与用户信息的持久化。
 * 使用 SharedPreferences 持久化。
 */
public class SessionManager {

    private static final String PREFS_NAME = "xinyu_session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_XINYU_ID = "xinyu_id";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_QQ = "qq_number";
    private static final String KEY_AVATAR = "avatar_url";
    private static final String KEY_NICKNAME = "nickname";

    private final SharedPreferences prefs;

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public interface SessionInvalidListener {
        void onSessionInvalid();
    }
    public interface BanListener {
        void onBanKicked();
        void onBanBlockedSilent();
    }
    public interface ClientVersionListener {
        void onClientVersionInvalid();
    }

    /**
     * Only one listener of each kind is held; setting a new one replaces the old, and clearSession
     * does not reset them.
     */
    private static SessionInvalidListener invalidListener;
    private static BanListener banListener;
    private static ClientVersionListener versionListener;

    public static void setSessionInvalidListener(SessionInvalidListener listener) {
        invalidListener = listener;
    }
    public static void notifySessionInvalid() {
        SessionInvalidListener listener = invalidListener;
        if (listener != null) MAIN_HANDLER.post(listener::onSessionInvalid);
    }
    public static void setBanListener(BanListener listener) {
        banListener = listener;
    }
    public static void notifyBanKicked() {
        BanListener listener = banListener;
        if (listener != null) MAIN_HANDLER.post(listener::onBanKicked);
    }
    public static void notifyBanBlocked() {
        BanListener listener = banListener;
        if (listener != null) MAIN_HANDLER.post(listener::onBanBlockedSilent);
    }
    public static void setClientVersionListener(ClientVersionListener listener) {
        versionListener = listener;
    }
    public static void notifyClientVersionInvalid() {
        ClientVersionListener listener = versionListener;
        if (listener != null) MAIN_HANDLER.post(listener::onClientVersionInvalid);
    }

    public SessionManager(Context context) {
        // Taking the application context keeps the manager from holding on to the caller's
        // context.
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        // An absent token reads as an empty string here, while getToken returns null for the same
        // case.
        String token = prefs.getString(KEY_TOKEN, "");
        return token != null && !token.isEmpty();
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    /** 保存登录成功后的会话信息 */
    public void saveLoginResult(String token, JSONObject user) {
        // optString returns an empty string for a missing key, so absent profile fields are stored
        // as empty rather than skipped.
        prefs.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_XINYU_ID, user.optString("xinyuId"))
                .putString(KEY_EMAIL, user.optString("email"))
                .putString(KEY_QQ, user.optString("qqNumber"))
                .putString(KEY_AVATAR, user.optString("avatarUrl"))
                .putString(KEY_NICKNAME, user.optString("nickname"))
                .apply();
    }

    /** 更新用户信息 */
    public void updateUser(JSONObject user) {
        prefs.edit()
                .putString(KEY_XINYU_ID, user.optString("xinyuId"))
                .putString(KEY_EMAIL, user.optString("email"))
                .putString(KEY_QQ, user.optString("qqNumber"))
                .putString(KEY_AVATAR, user.optString("avatarUrl"))
                .putString(KEY_NICKNAME, user.optString("nickname"))
                .apply();
    }

    /** 更新头像本地缓存 */
    public void updateAvatar(String avatarUrl) {
        // Changes only the avatar key and leaves the token and other fields untouched.
        prefs.edit().putString(KEY_AVATAR, avatarUrl).apply();
    }

    /** 更新昵称本地缓存 */
    public void updateNickname(String nickname) {
        prefs.edit().putString(KEY_NICKNAME, nickname).apply();
    }

    /** 获取当前用户快照 */
    public User getCurrentUser() {
        // No user is returned without a token, even if profile fields remain; otherwise missing
        // fields read as empty strings.
        if (!isLoggedIn()) return null;
        return new User(
                prefs.getString(KEY_XINYU_ID, ""),
                prefs.getString(KEY_EMAIL, ""),
                prefs.getString(KEY_QQ, ""),
                prefs.getString(KEY_AVATAR, ""),
                prefs.getString(KEY_NICKNAME, "")
        );
    }

    /** 清除本地会话 */
    public void clearSession() {
        // Removes every key in the file, token included, so isLoggedIn becomes false.
        prefs.edit().clear().apply();
    }
}
