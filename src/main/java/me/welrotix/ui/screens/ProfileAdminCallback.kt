/*
 * Sets the shared ban-admin flag from the admin field of a reply; errors leave it unchanged.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import org.json.JSONObject

internal class ProfileAdminCallback(
    private val isBanAdmin: MutableState<Boolean>,
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        // Null data or a missing field gives false.
        setBanAdmin(isBanAdmin, data?.optBoolean("admin", false) == true)
    }

    override fun onError(code: Int, msg: String) {}
}
