/*
 * Draws one row of a lazy report list: the report at index is shown as a card with a 12dp gap
 * below it. A click records the report's id and the tab in ReportHandleHolder before it calls
 * onOpenHandle.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import me.welrotix.business.ReportHandleHolder

import org.json.JSONObject

class ReportItemContent(
    private val items: List<JSONObject>,
    private val onOpenHandle: () -> Unit,
    private val tab: MutableState<Int>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val r = items[index]
        // The click stores the tab selected at the moment of tapping, and stores 0 as the id if
        // the report has none.
        ReportCard(
            report = r,
            tabStatus = tab.value,
            onClick = {
                // Hand the selected report and current tab to the handle screen
                ReportHandleHolder.reportId = r.optLong("id")
                ReportHandleHolder.status = tab.value
                onOpenHandle()
            }
        )
        Spacer(modifier = Modifier.height(12.dp))
    }
}
