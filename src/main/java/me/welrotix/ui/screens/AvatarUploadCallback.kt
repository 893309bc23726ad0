/*
 * Handles an avatar upload reply. A non-empty avatarUrl is stored through the session manager, and
 * the re-read user is pushed into the shared Compose state. Any other reply shows an error.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.business.SessionManager
import me.welrotix.model.User
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

internal class AvatarUploadCallback(
    private val sessionManager: SessionManager,
    private val currentUser: MutableState<User?>,
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        // Null data or a missing key both give an empty string, which is the failure case.
        val url = data?.optString("avatarUrl") ?: ""
        if (url.isNotEmpty()) {
            sessionManager.updateAvatar(url)
            currentUser.value = sessionManager.getCurrentUser()
            AppNotice.success("头像已更新")
        } else {
            AppNotice.error("头像上传失败")
        }
    }

    override fun onError(code: Int, msg: String) {
        AppNotice.error("头像上传失败：$msg")
    }
}
