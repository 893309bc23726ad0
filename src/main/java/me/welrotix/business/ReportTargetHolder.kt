/*
 * Global report target kept between screens, and clear() resets all three fields.
 */
package me.welrotix.business

import org.json.JSONArray
import org.json.JSONObject

/** 举报目标持有（用户 ID、昵称、可选证据） */
object ReportTargetHolder {
    var targetId: String = ""
    var targetName: String = ""
    var evidence: List<ReportEvidence> = emptyList()

    /**
     * Returns "" when there is no evidence. Otherwise it returns a JSON array with one object per
     * item, holding msgId, msgType and content.
     */
    fun evidenceJson(): String {
        if (evidence.isEmpty()) return ""
        val arr = JSONArray()
        for (e in evidence) {
            val o = JSONObject()
            o.put("msgId", e.msgId)
            o.put("msgType", e.msgType)
            o.put("content", e.content)
            arr.put(o)
        }
        return arr.toString()
    }

    fun clear() {
        targetId = ""
        targetName = ""
        evidence = emptyList()
    }
}
