/*
 * Reads a picked image from a content URI and names it from the current time and MIME type. It
 * then starts the avatar upload on the main thread, and AvatarUploadCallback finishes the work.
 * Every read failure ends in the same error notice.
 */
package me.welrotix.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.welrotix.business.ImApi
import me.welrotix.business.SessionManager
import me.welrotix.model.User
import me.welrotix.ui.components.AppNotice

internal suspend fun uploadPickedAvatar(
    context: Context,
    uri: Uri,
    token: String,
    sessionManager: SessionManager,
    currentUser: MutableState<User?>,
) {
    try {
        // This is null when the provider cannot open the URI; use closes the stream after reading.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        // Any type without png in it, such as image/webp, gets .jpg.
        val ext = if (mime.contains("png")) ".png" else ".jpg"
        val fileName = "avatar_${System.currentTimeMillis()}$ext"
        withContext(Dispatchers.Main) {
            if (bytes != null && bytes.isNotEmpty()) {
                AppNotice.warn("头像上传中…")
                ImApi.uploadAvatar(token, bytes, fileName, mime, AvatarUploadCallback(sessionManager, currentUser))
            } else {
                AppNotice.error("图片读取失败")
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { AppNotice.error("图片读取失败") }
    }
}
