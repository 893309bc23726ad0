/*
 * Global mutable slot for the report being handled, with both values defaulting to 0.
 */
package me.welrotix.business

/** 举报处理中持有 reportId、status */
object ReportHandleHolder {
    var reportId: Long = 0L
    var status: Int = 0
}
