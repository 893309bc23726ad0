/*
 * Support code for group settings: an in-memory avatar cache keyed by group number, a blocking
 * image upload, and thin wrappers over GroupApi member actions. Every wrapper except dissolveGroup
 * shares one callback, which runs onDone on success and shows the server message on error.
 */
package me.welrotix.ui.screens

import android.content.Context
import android.net.Uri
import me.welrotix.business.GroupApi
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 群会话的本地缓存（头像） */
object GroupSessionCache {
    /**
     * Entries live only in memory, so they are lost when the process ends. Saving again for the
     * same group replaces the earlier URL.
     */
    private val avatars = mutableMapOf<String, String>()

    fun saveAvatar(groupNo: String, url: String) { avatars[groupNo] = url }

    fun remove(groupNo: String) { avatars.remove(groupNo) }
}

object MediaUploadHelper {
    /** 阻塞上传一张图片，成功返回其地址（在 IO 线程调用） */
    fun uploadImage(context: Context, token: String, uri: Uri): Result<String> = runCatching {
        // The whole image is read into memory. A null stream throws here, and runCatching turns
        // that into a failure Result.
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // If the content resolver reports no type, the upload is labelled image/jpeg.
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "image", bytes.toRequestBody(mime.toMediaType())).build()
        // token is sent as the raw Authorization value, with no scheme prefix added here.
        val req = Request.Builder().url(ApiClient.BASE_URL + "/api/groups/avatar").header("Authorization", token).post(body).build()
        // execute blocks the calling thread. use closes the response after the body is parsed.
        val json = XinYuNetwork.http.newCall(req).execute().use { JSONObject(it.body!!.string()) }
        // Any code other than 0 fails, including a missing code, which reads as -1. The failure
        // carries msg, or 上传失败 if msg is absent.
        if (json.optInt("code", -1) != 0) error(json.optString("msg", "上传失败"))
        // If data or avatarUrl is missing, this throws, and that also ends up as a failure Result.
        json.getJSONObject("data").getString("avatarUrl")
    }
}

// 成员操作：成功后执行 onDone，失败提示服务端消息
private fun actionCallback(onDone: () -> Unit) = object : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) = onDone()
    override fun onError(code: Int, msg: String) = AppNotice.error(msg)
}

fun inviteMembers(token: String, groupNo: String, ids: List<String>, onDone: () -> Unit) =
    GroupApi.inviteMembers(token, groupNo, ids, actionCallback(onDone))

fun setAdmin(token: String, groupNo: String, xinyuId: String, makeAdmin: Boolean, onDone: () -> Unit) =
    GroupApi.setAdmin(token, groupNo, xinyuId, makeAdmin, actionCallback(onDone))

fun transferOwnership(token: String, groupNo: String, xinyuId: String, onDone: () -> Unit) =
    GroupApi.transferOwner(token, groupNo, xinyuId, actionCallback(onDone))

/** minutes 为禁言时长（分钟），0 表示永久 */
fun updateMuteRequest(token: String, groupNo: String, xinyuId: String, minutes: Int, onDone: () -> Unit) =
    GroupApi.muteMember(token, groupNo, xinyuId, true, minutes, actionCallback(onDone))

fun removeMember(token: String, groupNo: String, xinyuId: String, onDone: () -> Unit) =
    GroupApi.removeMember(token, groupNo, xinyuId, actionCallback(onDone))

/**
 * This action uses DissolveGroupCallback instead of the shared actionCallback.
 */
fun dissolveGroup(token: String, groupNo: String, onDone: () -> Unit) =
    GroupApi.dissolveGroup(token, groupNo, DissolveGroupCallback(onDone))
