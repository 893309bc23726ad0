/*
 * Connects the WebSocket and reports the push registration id, doing nothing when the token is
 * null or empty.
 */
package me.welrotix

import android.content.Context
import me.welrotix.business.PushApi
import me.welrotix.business.WebSocketManager

/**
 * 有令牌时连接 WebSocket 并上报推送注册信息
 */
suspend fun registerPush(token: String?, context: Context) {
    if (!token.isNullOrEmpty()) {
        WebSocketManager.getInstance().connect(token)
        PushApi.reportRegistrationId(context, token)
    }
}
