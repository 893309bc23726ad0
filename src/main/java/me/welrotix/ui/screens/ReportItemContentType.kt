/*
 * Maps a list index to the content type of the report there.
 */
package me.welrotix.ui.screens

import org.json.JSONObject

class ReportItemContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
