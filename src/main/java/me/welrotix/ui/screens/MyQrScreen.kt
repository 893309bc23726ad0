package me.welrotix.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.welrotix.business.QrCodeUtil
import me.welrotix.business.SessionManager
import me.welrotix.ui.components.AvatarImage
import me.welrotix.ui.theme.XinYuTheme

/**
 * 我的二维码页：展示当前用户的"个人二维码"，对方扫一扫即可加好友。
 *
 * 二维码内容约定 `xinyu://user/{xinyuId}`。
 *
 * 渲染用 [QrCodeUtil.generate] 一次性算好，存 State 给 Image 显示；
 * 放 Dispatchers.Default 不阻塞 UI。
 */
@Composable
fun MyQrScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // remember keeps one SessionManager for the composable's lifetime, but getCurrentUser below is
    // not remembered, so it runs again on every recomposition.
    val manager = remember { SessionManager(ctx) }
    val user = manager.getCurrentUser()
    val xinyuId = user?.xinyuId.orEmpty()
    val nickname = user?.nickname.orEmpty()
    val avatarUrl = user?.avatarUrl.orEmpty()

    // Null means "not generated yet"; remember keeps the bitmap across recompositions so it is not
    // rebuilt each frame.
    var qrBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Keyed on xinyuId: if the ID changes the running job is cancelled and restarted, while the
    // old bitmap stays on screen until the new one is assigned.
    LaunchedEffect(xinyuId) {
        // Encoding runs on the Default pool and the result is assigned back in the effect's own
        // context; at 3x density the 220dp slot is 660px, so 720px is drawn at close to 1:1.
        qrBitmap = withContext(Dispatchers.Default) {
            // 720px 出图
            QrCodeUtil.generate("xinyu://user/$xinyuId", 720)
        }
    }

    // The top bar applies statusBarsPadding before height, so the 52dp is content height beneath
    // the status-bar inset.
    Column(
        Modifier
            .fillMaxSize()
            .background(XinYuTheme.colors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ─── 顶部栏：返回按钮 + 居中标题 ───
        Box(
            Modifier
                .fillMaxWidth()
                .background(XinYuTheme.colors.surface)
                .statusBarsPadding()
                .height(52.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The button sits at CenterStart and the title at Center of the full-width box, so the
            // title stays centred on screen regardless of the button's width.
            IconButton(
                onClick = onBack,
                modifier = Modifier.align(Alignment.CenterStart)
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    tint = XinYuTheme.colors.textPrimary
                )
            }
            Text(
                "我的二维码",
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium
                ),
                modifier = Modifier.align(Alignment.Center)
            )
        }
        // In the card below, padding before the background acts as an outer margin around the
        // rounded surface, and padding after it acts as inner spacing.
        HorizontalDivider(color = XinYuTheme.colors.divider)

        // ─── 二维码卡片居中 ───
        Column(
            Modifier
                .fillMaxWidth()
                .padding(24.dp)
                .background(XinYuTheme.colors.surface, RoundedCornerShape(12.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 头像 + 昵称 + 新语号 横排
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AvatarImage(avatarUrl = avatarUrl, size = 56.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    // Falls back to the ID when the nickname is empty, so the name line is not
                    // left blank.
                    Text(
                        text = nickname.ifEmpty { xinyuId },
                        style = TextStyle(
                            color = XinYuTheme.colors.textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "新语号：$xinyuId",
                        style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 13.sp)
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
            // 二维码图
            val bm = qrBitmap
            // Copying the delegated state into a local lets the null check smart-cast; the 220dp
            // placeholder keeps the caption from jumping when the image appears.
            if (bm == null) {
                Box(Modifier.size(220.dp))  // 占位
            } else {
                // The 720px bitmap is scaled into the fixed 220dp square.
                Image(
                    bitmap = bm.asImageBitmap(),
                    contentDescription = "我的二维码",
                    modifier = Modifier.size(220.dp)
                )
            }
            Spacer(Modifier.height(16.dp))
            Text(
                "扫一扫上面的二维码，加我为好友",
                style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 13.sp)
            )
        }
    }
}
