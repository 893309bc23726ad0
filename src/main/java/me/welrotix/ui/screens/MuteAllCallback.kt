/*
 * Reports the result of a mute-all request: success copies the requested value into shared Compose
 * state and shows a notice, while failure shows the server message.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

class MuteAllCallback(
    private val checked: Boolean,
    private val mutedAllState: MutableState<Boolean>
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        // The state changes only here, so a failed request leaves the previous mute-all value in
        // place.
        mutedAllState.value = checked
        AppNotice.success(if (checked) "已开启全员禁言" else "已关闭全员禁言")
    }

    override fun onError(code: Int, msg: String) {
        AppNotice.error(msg)
    }
}
