/*
 * Reads a picked image from a content URI and uploads it as a group avatar, reporting progress and
 * the outcome through app notices. Reading happens on the caller's dispatcher, while the notices
 * and the upload call are issued on the main dispatcher. On success, the returned URL is written
 * into the shared Compose state so the screen shows the new avatar.
 */
package me.welrotix.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.welrotix.business.GroupApi
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice

import org.json.JSONObject

internal suspend fun readAndUploadAvatar(context: Context, uri: Uri, token: String, groupNo: String, groupAvatar: MutableState<String>) {
    try {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        // When the resolver reports no type, the upload is sent as JPEG.
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        // Any type containing "png", such as image/png, gets .png, and every other type gets .jpg.
        val ext = if (mime.contains("png")) ".png" else ".jpg"
        val fileName = "group_avatar_${System.currentTimeMillis()}$ext"
        withContext(Dispatchers.Main) {
            // A null value means the stream could not be opened, and an empty array means a
            // zero-byte file.
            if (bytes == null || bytes.isEmpty()) {
                AppNotice.error("图片读取失败")
                return@withContext
            }
            AppNotice.warn("群头像上传中…")
            GroupApi.uploadGroupAvatar(token, groupNo, bytes, fileName, mime, object : ApiClient.ApiCallback {
                override fun onSuccess(data: JSONObject?) {
                    // A reply without avatarUrl yields an empty string, which is treated as a
                    // failure.
                    val newUrl = data?.optString("avatarUrl") ?: ""
                    if (newUrl.isNotEmpty()) {
                        groupAvatar.value = newUrl
                        AppNotice.success("群头像已更新")
                    } else {
                        AppNotice.error("群头像上传失败")
                    }
                }

                override fun onError(code: Int, msg: String) {
                    AppNotice.error("群头像上传失败：$msg")
                }
            })
        }
    } catch (_: Exception) {
        // Any failure while reading or starting the upload is reported as a read failure
        withContext(Dispatchers.Main) { AppNotice.error("图片读取失败") }
    }
}
