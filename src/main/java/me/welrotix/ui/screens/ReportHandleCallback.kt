/*
 * Ends a report handling request. Submitting is cleared on both paths, and only success shows a
 * notice and calls onBack.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

internal class ReportHandleCallback(
    private val onBack: () -> Unit,
    private val submitting: MutableState<Boolean>,
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        setSubmitting(submitting, false)
        AppNotice.success("处理完成")
        // onBack is the last step, after the flag and the notice are set.
        onBack()
    }

    override fun onError(code: Int, msg: String) {
        setSubmitting(submitting, false)
        AppNotice.error(msg)
    }
}
