/*
 * Resolves a message's content to an image URL, saves it to the gallery, and shows a success or
 * error notice by result.
 */
package me.welrotix.ui.screens

import android.content.Context
import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.components.resolveImageUrl
import me.welrotix.util.ImageSaver

internal suspend fun saveMessageImage(context: Context, msg: GroupMessageItem) {
    val ok = ImageSaver.saveToGallery(context, resolveImageUrl(msg.content))
    if (ok) AppNotice.success("已保存到相册") else AppNotice.error("保存失败")
}
