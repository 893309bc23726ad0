/*
 * Applies the answer to a report-list request to Compose state. On success it clears loading and
 * replaces items and total; on failure it clears loading and shows the message. An answer that
 * isCurrent marks as stale changes nothing, including loading.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState

import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice

import org.json.JSONObject

class ReportManageLoadCallback(
    private val loading: MutableState<Boolean>,
    private val items: MutableState<List<JSONObject>>,
    private val total: MutableState<Int>,
    // False once the tab or page has changed since the request went out: its answer is dropped.
    private val isCurrent: () -> Boolean = { true }
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        if (!isCurrent()) return
        loading.value = false
        val arr = data?.optJSONArray("items")
        val list = mutableListOf<JSONObject>()
        // If the body is null or has no array, the old items are still replaced, by an empty list.
        arr?.let { a ->
            for (i in 0 until a.length()) list.add(a.getJSONObject(i))
        }
        items.value = list
        // If the data is null or has no total, total becomes 0.
        total.value = data?.optInt("total", 0) ?: 0
    }
    override fun onError(code: Int, msg: String) {
        if (!isCurrent()) return
        loading.value = false
        AppNotice.error(msg)
    }
}
