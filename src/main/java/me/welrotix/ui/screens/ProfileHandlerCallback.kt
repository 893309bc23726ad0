/*
 * Sets the shared report-handler flag from the handler field of a reply; errors leave it
 * unchanged.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import org.json.JSONObject

internal class ProfileHandlerCallback(
    private val isReportHandler: MutableState<Boolean>,
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        // Null data or a missing field gives false.
        setReportHandler(isReportHandler, data?.optBoolean("handler", false) == true)
    }

    override fun onError(code: Int, msg: String) {}
}
