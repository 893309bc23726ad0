/*
 * Maps a list index to the key of the report at that index.
 */
package me.welrotix.ui.screens

import org.json.JSONObject

class ReportItemKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
