/*
 * Process-wide ban detail JSON. @Volatile makes writes visible across threads.
 */
package me.welrotix.business

import org.json.JSONObject

/**
 * 全局封禁信息
 */
object BanInfoHolder {
    @Volatile
    var detail: JSONObject? = null
    fun set(json: JSONObject?) { detail = json }
    fun clear() { detail = null }
}
