/*
 * Builds the profile page: the signed-in user's avatar, nickname, id and email, a list of entry
 * rows, and a logout button. The user, the dialog flags, the saving flag and the two permission
 * flags live in remembered MutableState holders. The holders themselves are handed to callback
 * objects, so results that arrive later can write back and trigger recomposition. Two effects
 * start once when the screen enters composition: one permission check, and a loop that refreshes
 * the profile every 15 seconds. A gallery pick uploads a new avatar on the IO dispatcher, and two
 * boolean flags decide whether the nickname and theme dialogs show.
 */
package me.welrotix.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Report
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.welrotix.business.AuthApi
import me.welrotix.business.BanApi
import me.welrotix.business.ImApi
import me.welrotix.business.ReportApi
import me.welrotix.business.SessionManager
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdButtonType
import me.welrotix.ui.components.AntdInput
import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.components.AvatarImage
import me.welrotix.ui.theme.ThemeManager
import me.welrotix.ui.theme.XinYuTheme

/** 我的/个人页。 */
@Composable
fun ProfileScreen(
    onLogout: () -> Unit,
    onNavigateToMyQr: () -> Unit,
    onNavigateToScan: () -> Unit,
    onNavigateToBanAdmin: () -> Unit,
    onNavigateToReportManage: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one SessionManager across recompositions instead of building a new one each
    // frame.
    val session = remember { SessionManager(context) }
    // Read again on each recomposition, with null turned into an empty string. The polling loop
    // reads session.token directly instead, so it sees the token being cleared.
    val token = session.token.orEmpty()
    val scope = rememberCoroutineScope()

    // The holder is kept alongside the delegated read because callbacks need the holder to write
    // outside composition, while the UI below reads the delegate.
    val currentUserState = remember { mutableStateOf(session.currentUser) }
    val currentUser by currentUserState
    val showNicknameDialogState = remember { mutableStateOf(false) }
    var showNicknameDialog by showNicknameDialogState
    // Only lambdas inside this function change this flag, so it needs no separately kept holder.
    var showThemeDialog by remember { mutableStateOf(false) }
    var nicknameInput by remember { mutableStateOf("") }
    val isSavingState = remember { mutableStateOf(false) }
    var isSaving by isSavingState
    val isBanAdminState = remember { mutableStateOf(false) }
    val isBanAdmin by isBanAdminState
    val isReportHandlerState = remember { mutableStateOf(false) }
    val isReportHandler by isReportHandlerState

    // Keyed on Unit, so this runs once per entry into composition and not on recomposition. With
    // an empty token no check is sent, and both flags stay false, which keeps the admin rows
    // hidden.
    LaunchedEffect(Unit) {
        if (token.isNotEmpty()) {
            BanApi.checkPerm(token, ProfileAdminCallback(isBanAdminState))
            ReportApi.checkPerm(token, ProfileHandlerCallback(isReportHandlerState))
        }
    }

    // A null user yields empty strings here rather than nulls, so the text below never shows
    // "null".
    val nickname = currentUser?.nickname ?: ""
    val xinyuId = currentUser?.xinyuId ?: ""
    val email = currentUser?.email ?: ""

    // 每 15 秒轮询刷新个人资料；token 为空即停。
    LaunchedEffect(Unit) {
        // The first refresh happens only after the first delay. Leaving composition cancels the
        // coroutine at delay. For example, if the token is cleared at 40 s, fetches run at 15 s
        // and 30 s, and the loop breaks at 45 s.
        while (true) {
            delay(15_000L)
            val t = session.token
            if (t.isNullOrEmpty()) break
            // Each pass sends a new request without waiting for the previous reply. The callback
            // gets both the session and the user holder.
            AuthApi.fetchMe(t, ProfileUserRefreshCallback(session, currentUserState))
        }
    }

    // 选择图库图片作为头像
    val pickAvatarLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) {
            // A null uri, as when the picker is cancelled, skips the upload. The coroutine belongs
            // to rememberCoroutineScope, so it is cancelled when the screen leaves composition.
            scope.launch(Dispatchers.IO) {
                // The whole image is read into memory before it is sent.
                uploadPickedAvatar(context, uri, token, session, currentUserState)
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(XinYuTheme.colors.background)) {
        Column(
            modifier = Modifier.fillMaxWidth().background(XinYuTheme.colors.surface)
                .statusBarsPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AvatarImage(
                currentUser?.avatarUrl,
                90.dp,
                Modifier.clickable { pickAvatarLauncher.launch("image/*") },
            )
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An empty nickname falls back to the id. A nickname of "" with id "abc" shows
                // "abc".
                Text(
                    text = nickname.ifEmpty { xinyuId },
                    style = TextStyle(
                        color = XinYuTheme.colors.textPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
                Spacer(Modifier.width(8.dp))
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = "编辑昵称",
                    modifier = Modifier.height(18.dp).clickable {
                        // The input is seeded with the current nickname on each open, so edits
                        // start from it rather than from the last unsaved text.
                        nicknameInput = nickname
                        showNicknameDialog = true
                    },
                    tint = XinYuTheme.colors.textHint,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text("新语号：$xinyuId", style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 15.sp))
            // The email line and its spacer appear only when the email is non-empty.
            if (email.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text("邮箱：$email", style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 13.sp))
            }
            Spacer(Modifier.height(8.dp))
            Text("点击头像可更换", style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 12.sp))
        }

        Spacer(Modifier.height(8.dp))
        Column(modifier = Modifier.background(XinYuTheme.colors.surface)) {
            // 我的二维码
            ProfileEntryRow(Icons.Default.QrCode2, "我的二维码", onNavigateToMyQr)
            HorizontalDivider(modifier = Modifier.padding(start = 52.dp), color = XinYuTheme.colors.background)
            // 扫一扫
            ProfileEntryRow(Icons.Default.QrCodeScanner, "扫一扫", onNavigateToScan)
            HorizontalDivider(modifier = Modifier.padding(start = 52.dp), color = XinYuTheme.colors.background)
            // 外观：跟随系统 / 亮色 / 暗色
            ProfileEntryRow(Icons.Default.DarkMode, "外观") { showThemeDialog = true }
            // The flag turns true only when the permission callback sets it. The divider sits
            // inside the if, so a hidden row leaves no stray divider.
            if (isBanAdmin) {
                HorizontalDivider(modifier = Modifier.padding(start = 52.dp), color = XinYuTheme.colors.background)
                ProfileEntryRow(Icons.Default.Gavel, "封禁/解封用户", onNavigateToBanAdmin)
            }
            if (isReportHandler) {
                HorizontalDivider(modifier = Modifier.padding(start = 52.dp), color = XinYuTheme.colors.background)
                ProfileEntryRow(Icons.Default.Report, "用户举报管理", onNavigateToReportManage)
            }
        }

        // The outer Column fills the screen, so this weighted spacer takes the leftover height and
        // pins the logout button to the bottom.
        Spacer(modifier = Modifier.weight(1f))
        Column(modifier = Modifier.padding(24.dp)) {
            AntdButton(
                text = "退出登录",
                onClick = onLogout,
                type = AntdButtonType.Danger,
                block = true,
            )
        }
    }

    // Save trims the input and rejects an empty result with a notice before isSaving is set. It
    // then marks saving and passes the saving and dialog holders to the callback, which decides
    // when the dialog closes.
    if (showNicknameDialog) {
        // Outside taps and back presses are ignored while a save is pending, and the cancel button
        // is disabled then too.
        AlertDialog(
            onDismissRequest = { if (!isSaving) showNicknameDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val value = nicknameInput.trim()
                        if (value.isEmpty()) { AppNotice.error("昵称不能为空"); return@TextButton }
                        isSaving = true
                        ImApi.updateNickname(
                            token, value,
                            ProfileNicknameCallback(session, value, isSavingState, showNicknameDialogState, currentUserState),
                        )
                    },
                ) { Text(if (isSaving) "保存中…" else "保存", color = XinYuTheme.colors.primary) }
            },
            dismissButton = {
                TextButton(onClick = { showNicknameDialog = false }, enabled = !isSaving) { Text("取消") }
            },
            title = { Text("修改昵称") },
            text = {
                AntdInput(
                    value = nicknameInput,
                    onValueChange = { nicknameInput = it },
                    placeholder = "请输入昵称",
                )
            },
        )
    }

    if (showThemeDialog) {
        // The first element of each pair is the key handed to ThemeManager.setMode and compared
        // with ThemeManager.mode. The second is the label shown.
        val options = listOf("system" to "跟随系统", "light" to "亮色模式", "dark" to "暗色模式")
        AlertDialog(
            onDismissRequest = { showThemeDialog = false },
            confirmButton = {
                TextButton(onClick = { showThemeDialog = false }) { Text("取消") }
            },
            title = { Text("外观") },
            text = {
                Column {
                    for ((key, label) in options) {
                        // Both the row and its radio button set the mode and close the dialog, so
                        // a tap on either target has the same effect.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { ThemeManager.setMode(context, key); showThemeDialog = false }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Selected when the current ThemeManager mode equals this option's
                            // key. The check is evaluated on each recomposition.
                            RadioButton(
                                selected = ThemeManager.mode == key,
                                onClick = { ThemeManager.setMode(context, key); showThemeDialog = false },
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(label, style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 15.sp))
                        }
                    }
                }
            },
        )
    }
}

// 复用的个人页入口行。
@Composable
private fun ProfileEntryRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    // clickable comes before padding, so the ripple and tap area cover the padded space as well.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = XinYuTheme.colors.primary)
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the title take the free width and pushes the arrow icon to the end.
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 16.sp),
        )
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = XinYuTheme.colors.textHint,
        )
    }
}

/**
 * Writing value on a Compose MutableState marks it changed, so composables reading it recompose.
 * This lets non-composable code update the screen.
 */
internal fun setBanAdmin(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setReportHandler(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setShowNicknameDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
