/*
 * Finishes a nickname save. Both outcomes clear the saving flag. Only success closes the dialog,
 * stores newNickname through the session manager and republishes the current user.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.business.SessionManager
import me.welrotix.model.User
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

internal class ProfileNicknameCallback(
    private val sessionManager: SessionManager,
    private val newNickname: String,
    private val saving: MutableState<Boolean>,
    private val showNicknameDialog: MutableState<Boolean>,
    private val currentUser: MutableState<User?>,
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        setSaving(saving, false)
        setShowNicknameDialog(showNicknameDialog, false)
        // The stored name is the value that was sent, not anything read from the reply.
        sessionManager.updateNickname(newNickname)
        currentUser.value = sessionManager.getCurrentUser()
        AppNotice.success("昵称已更新")
    }

    /**
     * The dialog is left open on failure, and the server message is shown unchanged.
     */
    override fun onError(code: Int, msg: String) {
        setSaving(saving, false)
        AppNotice.error(msg)
    }
}
