/*
 * On success it ignores the reply and passes all its report state to fetchDetail; on error it
 * clears loading and shows the message.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

internal class ReportDetailLoadCallback(
    private val token: String,
    private val reportId: Long,
    private val loading: MutableState<Boolean>,
    private val detail: MutableState<JSONObject?>,
    private val result: MutableState<Int>,
    private val violationType: MutableState<String>,
    private val handleNote: MutableState<String>,
    private val customPunish: MutableState<Boolean>,
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        // The same token, id and state holders are reused, so fetchDetail writes into the state
        // this callback was built with.
        fetchDetail(token, reportId, loading, detail, result, violationType, handleNote, customPunish)
    }

    override fun onError(code: Int, msg: String) {
        setLoading(loading, false)
        AppNotice.error(msg)
    }
}
