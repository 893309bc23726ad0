/*
 * Refreshes the session's user from the user object in a reply and republishes it to the shared
 * Compose state.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.business.SessionManager
import me.welrotix.model.User
import me.welrotix.net.ApiClient
import org.json.JSONObject

internal class ProfileUserRefreshCallback(
    private val sessionManager: SessionManager,
    private val currentUser: MutableState<User?>,
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        // Without data or a user object nothing changes; errors are ignored too.
        val u = data?.optJSONObject("user") ?: return
        sessionManager.updateUser(u)
        currentUser.value = sessionManager.getCurrentUser()
    }

    override fun onError(code: Int, msg: String) {}
}
