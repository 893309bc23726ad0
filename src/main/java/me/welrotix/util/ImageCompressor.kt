/*
 * Reads an image from a content Uri and returns JPEG bytes at quality 80. The image is shrunk
 * first when its longer side exceeds 1280.
 */
package me.welrotix.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

/** 发送前压缩图片：解码、长边缩到 1280 以内，再按 JPEG 编码；读不出图片时返回 null。 */
object ImageCompressor {
    private const val MAX_SIDE = 1280

    fun compress(context: Context, uri: Uri): ByteArray? {
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        // For example, 4000x3000 gives a scale of 0.32 and a 1280x960 result. An 800x600 image
        // gives 1.6, so it keeps its full size.
        val scale = MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true) else bitmap
        return ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
    }
}
