/*
 * Downloads an image on the IO dispatcher and writes its bytes into a new MediaStore image entry.
 * Any exception along the way becomes false.
 */
package me.welrotix.util

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** 把网络图片保存到系统相册（Pictures/XinYu），成功返回 true。 */
object ImageSaver {
    suspend fun saveToGallery(context: Context, url: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // A new OkHttpClient is built for each call. A missing body throws here and ends as
            // false.
            val bytes = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "xinyu_${System.currentTimeMillis()}.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // RELATIVE_PATH is set only from API 29, where the column exists.
                if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/XinYu")
            }
            // A null from insert or openOutputStream throws inside runCatching, so the result is
            // false rather than a crash.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            true
        }.getOrDefault(false)
    }
}
