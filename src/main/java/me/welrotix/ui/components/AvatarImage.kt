/*
 * Turns a stored avatar path into a full URL and shows it as a circular, cropped async image.
 */
package me.welrotix.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import me.welrotix.net.ApiClient

/** 将相对路径的头像 URL 补全为完整地址 */
fun resolveImageUrl(path: String?): String {
    // Null or empty paths fall back to the default avatar on the API host.
    if (path.isNullOrEmpty()) return "${ApiClient.BASE_URL}/avatars/default.png"
    if (path.startsWith("http://") || path.startsWith("https://")) return path
    // Joined with no separator, so a relative path like "/a.png" needs its own leading slash.
    return "${ApiClient.BASE_URL}$path"
}

/** 统一头像显示：均为圆形 */
@Composable
fun AvatarImage(
    avatarUrl: String?,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    AsyncImage(
        model = resolveImageUrl(avatarUrl),
        contentDescription = "头像",
        modifier = modifier
            .size(size)
            .clip(CircleShape),
        contentScale = ContentScale.Crop,
    )
}
