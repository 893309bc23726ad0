package me.welrotix.business

/** 举报证据 */
data class ReportEvidence(
    val msgId: Long,
    val msgType: String,
    val content: String
)
