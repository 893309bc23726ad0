/*
 * Handles the ban-status reply. Only a non-null body with banned true stores the detail in
 * BanInfoHolder, disconnects the WebSocket and raises the kicked flag. Errors and other replies
 * change nothing.
 */
package me.welrotix

import androidx.compose.runtime.MutableState
import me.welrotix.business.BanInfoHolder
import me.welrotix.business.WebSocketManager
import me.welrotix.net.ApiClient
import org.json.JSONObject

/**
 * 封禁回调：AppNavigation 内部使用
 */
internal class BanCheckCallback(
    private val banKickedState: MutableState<Boolean>
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        if (data != null && data.optBoolean("banned", false)) {
            BanInfoHolder.set(data)
            WebSocketManager.getInstance().disconnect()
            banKickedState.value = true
        }
    }
    override fun onError(code: Int, msg: String) {
        // 查询失败不处理
    }
}
