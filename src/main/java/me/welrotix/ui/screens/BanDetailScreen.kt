/*
 * Builds the account-ban notice screen from the JSON object in BanInfoHolder.detail. It pulls the
 * user, activeBan and history parts and turns each field into a display value, with an empty
 * string or zero when the field is absent. It then lays out, top to bottom, a centered title bar,
 * the avatar and id, a red warning box for the current ban, a boxed list of past bans and a back
 * button. The screen keeps no state of its own: every value is read from the holder while
 * composing, and leaving the screen is delegated entirely to the onBack callback.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.welrotix.business.BanInfoHolder
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdButtonType
import me.welrotix.ui.components.AntdDanger
import me.welrotix.ui.components.AvatarImage
import me.welrotix.ui.theme.XinYuTheme

@Composable
fun BanDetailScreen(
    onBack: () -> Unit
) {
    // detail may be null. Every lookup below uses a safe call plus an elvis default, so a null
    // detail still renders: a blank id, a warning that says 0 days, and the empty-history text.
    val detail = BanInfoHolder.detail
    val user = detail?.optJSONObject("user")
    val activeBan = detail?.optJSONObject("activeBan")
    val history = detail?.optJSONArray("history")

    // optString only falls back to its default when the key is missing; the trailing elvis covers
    // the case where the user object itself is null.
    val xinyuId = user?.optString("xinyuId", "") ?: ""
    val avatarUrl = user?.optString("avatarUrl", "") ?: ""
    val reason = activeBan?.optString("reason", "") ?: ""
    // With no active ban this stays 0, and the warning sentence below still shows, reading "0 天".
    val days = activeBan?.optInt("days", 0) ?: 0
    val expireAt = activeBan?.optString("expireAt", "") ?: ""
    // This is only a display change: every hyphen becomes a slash, so "A-B-C" shows as "A/B/C".
    // Text without hyphens passes through unchanged, and an empty expireAt leaves a gap in the
    // sentence.
    val expireDate = expireAt.replace("-", "/")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(XinYuTheme.colors.surface)
    ) {
        // 顶部导航栏：标题居中（无返回箭头）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(52.dp)
        ) {
            // Within this layout, the bottom button is the only way out, and it forwards to
            // onBack.
            Text(
                text = "账号封禁详细",
                modifier = Modifier.align(Alignment.Center),
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium
                )
            )
        }

        HorizontalDivider(color = XinYuTheme.colors.divider)

        // The content scrolls vertically inside 24dp side padding, so a long history list grows
        // the page instead of being clipped.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
        ) {
            Spacer(Modifier.height(32.dp))

            // 用户信息（头像 + 新语号）
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AvatarImage(
                    avatarUrl = avatarUrl,
                    size = 72.dp
                )
                Spacer(Modifier.height(10.dp))
                // When xinyuId is missing, this Text is still laid out, just with no visible
                // characters.
                Text(
                    text = xinyuId,
                    style = TextStyle(
                        color = XinYuTheme.colors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                )
            }

            Spacer(Modifier.height(24.dp))

            // 封禁警告信息（红色警告）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFFF1F0), RoundedCornerShape(8.dp))
                    .padding(14.dp)
            ) {
                // The content description is what accessibility services announce for the icon;
                // the tint matches the danger color of the text beside it.
                Icon(
                    imageVector = Icons.Default.Error,
                    contentDescription = "禁止登录",
                    modifier = Modifier.size(22.dp),
                    tint = AntdDanger
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    // Both numbers are inserted exactly as read, and this sentence is shown
                    // whether or not activeBan was present.
                    Text(
                        text = "禁止登录账号 $days 天，您可以在 $expireDate 后重新登录。",
                        style = TextStyle(
                            color = AntdDanger,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )
                    // The spacer sits inside the same check, so an empty reason leaves neither a
                    // blank label nor a 6dp gap.
                    if (reason.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "封禁原因：$reason",
                            style = TextStyle(
                                color = Color(0xFFAD4A45),
                                fontSize = 13.sp
                            )
                        )
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            // 历史封禁记录
            Text(
                text = "历史封禁记录",
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            )

            Spacer(Modifier.height(10.dp))

            // A missing array and an empty array both fall through to the "no records" text in the
            // else branch.
            if (history != null && history.length() > 0) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(XinYuTheme.colors.background, RoundedCornerShape(8.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                ) {
                    for (i in 0 until history.length()) {
                        // optJSONObject yields null for entries that are not objects. Such entries
                        // are skipped without a row, so the row count can be smaller than
                        // history.length().
                        val record = history.optJSONObject(i) ?: continue
                        val recDate = record.optString("createdAt", "")
                        val recDays = record.optInt("days", 0)
                        val recStatus = record.optInt("status", 0)
                        // The mapping is 0 for in effect, 1 for lifted, and every other value for
                        // expired, so 2, 5 or -1 all read as expired. A record with no status
                        // field defaults to 0 and is shown as still in effect.
                        val statusText = when (recStatus) {
                            0 -> "生效中"
                            1 -> "已解除"
                            else -> "已到期"
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "[$recDate]",
                                style = TextStyle(
                                    color = XinYuTheme.colors.textPrimary,
                                    fontSize = 13.sp
                                )
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                text = "[禁止登录 $recDays 天]",
                                style = TextStyle(
                                    color = AntdDanger,
                                    fontSize = 13.sp
                                )
                            )
                            // The weighted spacer takes all leftover width in the row, which
                            // pushes the status text to the right edge after the date and day
                            // count.
                            Spacer(Modifier.weight(1f))
                            Text(
                                text = statusText,
                                style = TextStyle(
                                    color = XinYuTheme.colors.textHint,
                                    fontSize = 12.sp
                                )
                            )
                        }
                    }
                    // This footer note is added once, after the loop, inside the same rounded box;
                    // it appears only when at least one history entry exists.
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "时间到期后自动解除",
                        style = TextStyle(
                            color = XinYuTheme.colors.textHint,
                            fontSize = 12.sp
                        )
                    )
                    Spacer(Modifier.height(4.dp))
                }
            } else {
                // This placeholder replaces the whole boxed list, so the footer note about
                // automatic expiry is not shown here.
                Text(
                    text = "暂无封禁记录",
                    style = TextStyle(
                        color = XinYuTheme.colors.textHint,
                        fontSize = 13.sp
                    )
                )
            }

            Spacer(Modifier.weight(1f))

            // This is the screen's only action; onBack is passed through unchanged, so whatever
            // the caller supplies decides where navigation goes.
            AntdButton(
                text = "返回",
                onClick = onBack,
                type = AntdButtonType.Primary,
                block = true
            )

            Spacer(Modifier.height(32.dp))
        }
    }
}
