/*
 * API callback that discards both the success data and any error.
 */
package me.welrotix.ui.screens

import me.welrotix.net.ApiClient
import org.json.JSONObject

internal class IgnoreResultCallback : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {}

    override fun onError(code: Int, msg: String) {}
}
