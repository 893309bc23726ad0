/*
 * Handles the outcome of a block request: success shows a notice, passes null to setConfirmBlock
 * for the confirm state, then calls refreshAll with the stored token and states.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

class BlockFriendCallback(
    private val confirmBlock: MutableState<FriendItem?>,
    private val token: String,
    private val friends: MutableState<List<FriendItem>?>,
    private val requestCount: MutableIntState,
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        AppNotice.success("已加入黑名单")
        setConfirmBlock(confirmBlock, null)
        refreshAll(token, friends, requestCount)
    }

    override fun onError(code: Int, msg: String) {
        // The error code is ignored, so only msg reaches the user.
        AppNotice.error(msg)
    }
}
