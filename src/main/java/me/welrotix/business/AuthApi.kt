/*
 * Sends the account requests to the server. Login is one call. Registration is three: email with
 * captcha, then email with code, then ticket with password and an optional avatar. Password
 * recovery has the same three-call shape, keyed by account. Every call except fetchMe goes out
 * without a token; fetchMe is a GET of the current user with the token. Results come back only
 * through the callback passed in.
 */
package me.welrotix.business

import me.welrotix.net.ApiClient
import org.json.JSONObject

/**
 * 账号 API：登录、注册三步、找回密码三步、当前用户
 */
object AuthApi {

    /**
     * login alone takes an ApiErrorDataCallback rather than an ApiCallback.
     */
    fun login(account: String, password: String, captcha: String, callback: ApiClient.ApiErrorDataCallback) {
        val body = JSONObject().put("account", account).put("password", password).put("captcha", captcha)
        ApiClient.post("/api/auth/login", body, callback)
    }

    /**
     * The captchaParam value is sent under the key "captcha".
     */
    fun registerSendCode(email: String, captchaParam: String, callback: ApiClient.ApiCallback) {
        val body = JSONObject().put("email", email).put("captcha", captchaParam)
        ApiClient.post("/api/auth/register/send-code", body, callback)
    }

    fun registerVerifyCode(email: String, code: String, callback: ApiClient.ApiCallback) {
        val body = JSONObject().put("email", email).put("code", code)
        ApiClient.post("/api/auth/register/verify-code", body, callback)
    }

    /** 完成注册：密码与可选头像，multipart 提交 */
    fun registerComplete(
        ticket: String,
        password: String,
        avatarBytes: ByteArray?,
        avatarFilename: String?,
        avatarMimeType: String?,
        callback: ApiClient.ApiCallback,
    ) {
        val fields = mapOf("ticket" to ticket, "password" to password)
        // Ticket and password go as text fields and the avatar as the part named "avatar"; the
        // three avatar arguments are passed on even when null.
        ApiClient.postMultipart("/api/auth/register/complete", fields, "avatar", avatarBytes, avatarFilename, avatarMimeType, callback)
    }

    fun forgotSendCode(account: String, captchaParam: String, callback: ApiClient.ApiCallback) {
        val body = JSONObject().put("account", account).put("captcha", captchaParam)
        ApiClient.post("/api/auth/forgot/send-code", body, callback)
    }

    fun forgotVerifyCode(account: String, code: String, callback: ApiClient.ApiCallback) {
        val body = JSONObject().put("account", account).put("code", code)
        ApiClient.post("/api/auth/forgot/verify-code", body, callback)
    }

    fun forgotReset(ticket: String, password: String, callback: ApiClient.ApiCallback) {
        val body = JSONObject().put("ticket", ticket).put("password", password)
        ApiClient.post("/api/auth/forgot/reset", body, callback)
    }

    fun fetchMe(token: String, callback: ApiClient.ApiCallback) {
        ApiClient.getWithAuth("/api/user/me", token, callback)
    }
}
