/*
 * Saves an image message to the gallery after resolving its content into an image URL. It then
 * shows a success notice or an error notice depending on the result.
 */
package me.welrotix.ui.screens

import android.content.Context
import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.components.resolveImageUrl
import me.welrotix.util.ImageSaver

internal suspend fun saveImage(context: Context, msg: ChatMessageItem) {
    val success = ImageSaver.saveToGallery(context, resolveImageUrl(msg.content))
    if (success) AppNotice.success("已保存到相册") else AppNotice.error("保存失败")
}
