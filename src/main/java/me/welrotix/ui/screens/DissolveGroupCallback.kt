/*
 * Reacts to a dissolve-group request: on success it shows a notice and then runs onGroupClosed,
 * and on error it only shows the server message.
 */
package me.welrotix.ui.screens

import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

internal class DissolveGroupCallback(
    private val onGroupClosed: () -> Unit
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject) {
        AppNotice.success("群聊已解散")
        onGroupClosed()
    }

    override fun onError(code: Int, msg: String) {
        AppNotice.error(msg)
    }
}
