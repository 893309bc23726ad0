/*
 * Shows and edits one chat group's settings in Jetpack Compose, through three GroupSettingsScreen
 * overloads and a set of helper composables and loaders. The groupNo overload keeps all its state
 * in remembered variables. Retrofit callbacks, a WebSocket listener, an image-picker result and
 * dialog buttons all write that state, and each write causes a recomposition. The groupId/onBack
 * overload calls GroupApi instead. groupResult and groupDetailResult adapt its JSON callbacks to
 * GroupResultCallback, and groupDetailResult fetches the detail first and then the members before
 * it builds one GroupDetail snapshot. The remaining functions pass MutableState holders rather
 * than values, so network callbacks and child composables can change state that the caller owns. A
 * dialog opens when its flag or target holder becomes true or non-null, and it closes when that
 * holder is cleared.
 */
package me.welrotix.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.PermIdentity
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.welrotix.R
import me.welrotix.business.GroupApi
import me.welrotix.business.ImApi
import me.welrotix.business.SessionManager
import me.welrotix.business.group.GroupQrCode
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdButtonType
import me.welrotix.ui.components.AntdDanger
import me.welrotix.ui.components.AntdInput
import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.components.AvatarImage
import me.welrotix.ui.theme.XinYuTheme
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlinx.coroutines.CoroutineScope
import me.welrotix.business.WebSocketManager
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import me.welrotix.model.User

/**
 * Renders the settings page for groupNo. Detail and member data arrive asynchronously and
 * overwrite the defaults below. onGroupClosed is called after a dissolve or leave request
 * completes, and also when a WebSocket event reports that this group was dissolved.
 * onNavigateToManage is handed straight to the member-management row, and onBack only to the
 * top-bar arrow.
 */
@Composable
fun GroupSettingsScreen(
    groupNo: String,
    onBack: () -> Unit,
    onGroupClosed: () -> Unit,
    onNavigateToManage: () -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Remembered, so the same SessionManager instance is reused on every recomposition. The token
    // and the current user's id are still read on each pass, and a missing token or user becomes
    // an empty string instead of null.
    val sessionManager = remember { SessionManager(context) }
    val token = sessionManager.getToken().orEmpty()
    val currentXinyuId = sessionManager.getCurrentUser()?.xinyuId.orEmpty()
    // Coroutines launched from this scope, such as the avatar upload, belong to the composition
    // and are cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()

    var groupName by remember { mutableStateOf("") }
    var groupAvatar by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    var ownerXinyuId by remember { mutableStateOf("") }
    // Filled from the detail response's count, not from members.size. The management row's badge
    // uses members.size, so the two numbers can differ until both requests have returned.
    var memberCount by remember { mutableIntStateOf(0) }
    // Starts as "member", so until the detail arrives isOwnerOrAdmin is false. During that time
    // the notice, avatar and name rows ignore taps, and the danger section offers leaving rather
    // than dissolving.
    var myRole by remember { mutableStateOf("member") }
    var members by remember { mutableStateOf(emptyList<GroupMemberItem>()) }

    // 弹窗状态
    var showNameDialog by remember { mutableStateOf(false) }
    var showNoticeDialog by remember { mutableStateOf(false) }
    // One draft shared by the name dialog and the notice dialog. Each opener copies the current
    // value into it before showing its own dialog, so the draft is valid only for whichever dialog
    // was opened last.
    var editText by remember { mutableStateOf("") }
    // True while an updateGroup request from the name or notice dialog is in flight. It disables
    // both dialogs' buttons and blocks dismissal, and it is cleared in the callback whatever the
    // outcome.
    var saving by remember { mutableStateOf(false) }
    var showQrDialog by remember { mutableStateOf(false) }
    // Null until the LaunchedEffect finishes generating the code. The QR dialog shows placeholder
    // text until then.
    var qrBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var showInviteDialog by remember { mutableStateOf(false) }
    // 好友中尚未入群的人
    val friends = remember { mutableStateOf(emptyList<FriendItem>()) }
    // Recomputed on every recomposition: friends minus anyone whose xinyuId already appears in
    // members, mapped to pairs of (id, display name). Example: friends A("Ann") and B(""), with B
    // already a member, yields [(A, "Ann")]. A friend with an empty nickname would be shown by id.
    val inviteCandidates = friends.value.filter { f -> members.none { it.xinyuId == f.xinyuId } }
        .map { it.xinyuId to it.nickname.ifEmpty { it.xinyuId } }
    // A set of xinyuIds, so ticking the same friend twice cannot add a duplicate. It is emptied
    // each time the invite dialog is opened.
    var selectedInvitees by remember { mutableStateOf(emptySet<String>()) }
    // removeTarget, actionMember and muteTarget each drive one dialog. A non-null value shows that
    // dialog for the given member, and null hides it.
    var removeTarget by remember { mutableStateOf<GroupMemberItem?>(null) }
    var actionMember by remember { mutableStateOf<GroupMemberItem?>(null) }
    var muteTarget by remember { mutableStateOf<GroupMemberItem?>(null) }
    var mutedAll by remember { mutableStateOf(false) }
    var showCloseDialog by remember { mutableStateOf(false) }
    var showLeaveDialog by remember { mutableStateOf(false) }

    // Role strings are compared literally, so any value other than "owner" or "admin", including
    // an empty string, gets member-level rights.
    val isOwnerOrAdmin = myRole == "owner" || myRole == "admin"
    val isOwner = myRole == "owner"

    // Enqueues an asynchronous detail request and returns at once. On Android, Retrofit delivers
    // the callback on the main thread, where it writes the state variables directly.
    fun loadDetail() {
        XinYuNetwork.chatApi.getGroupDetail(
            token, me.welrotix.ui.currentDeviceId(), groupNo,
        ).enqueue(object : Callback<BaseResponse<GroupDetailData>> {
            override fun onResponse(call: Call<BaseResponse<GroupDetailData>>, response: Response<BaseResponse<GroupDetailData>>) {
                val body = response.body()
                // State changes only when the HTTP status is successful, the body reports success
                // and data is present. Any other response leaves the previous values as they were
                // and shows no message.
                if (response.isSuccessful && body?.success == true && body.data != null) {
                    val data = body.data
                    groupName = data.groupName
                    // A null avatar or notice is stored as an empty string. The UI later treats a
                    // blank avatar as having no image source and a blank notice as "not set".
                    groupAvatar = data.groupAvatar.orEmpty()
                    notice = data.notice.orEmpty()
                    ownerXinyuId = data.ownerXinyuId
                    memberCount = data.memberCount
                    myRole = data.myRole
                    mutedAll = data.mutedAll
                }
            }

            // A network failure is swallowed, with no retry or message, so the screen keeps
            // whatever it last loaded.
            override fun onFailure(call: Call<BaseResponse<GroupDetailData>>, t: Throwable) = Unit
        })
    }

    // Replaces the whole member list. A successful response whose data is null empties the list
    // instead of keeping the old one.
    fun loadMembers() {
        XinYuNetwork.chatApi.getGroupMembers(
            token, me.welrotix.ui.currentDeviceId(), groupNo,
        ).enqueue(object : Callback<BaseResponse<List<GroupMemberItem>>> {
            override fun onResponse(call: Call<BaseResponse<List<GroupMemberItem>>>, response: Response<BaseResponse<List<GroupMemberItem>>>) {
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    // After this assignment, inviteCandidates and the current-user nickname lookup
                    // recompute on the next recomposition.
                    members = body.data.orEmpty()
                }
            }

            override fun onFailure(call: Call<BaseResponse<List<GroupMemberItem>>>, t: Throwable) = Unit
        })
    }

    // Reports one Boolean to onDone. It is true only when the HTTP status is successful and the
    // body's success flag is true, and a transport failure reports false. It changes no local
    // state itself, so the caller updates its own fields only when it receives true.
    fun updateGroup(body: GroupProfileUpdateRequest, onDone: (Boolean) -> Unit) {
        XinYuNetwork.chatApi.updateGroupProfile(
            token, me.welrotix.ui.currentDeviceId(), groupNo, body,
        ).enqueue(object : Callback<BaseResponse<Unit>> {
            override fun onResponse(call: Call<BaseResponse<Unit>>, response: Response<BaseResponse<Unit>>) {
                val resp = response.body()
                onDone(response.isSuccessful && resp?.success == true)
            }

            override fun onFailure(call: Call<BaseResponse<Unit>>, t: Throwable) {
                onDone(false)
            }
        })
    }

    // Runs once when the screen enters composition. loadDetail and loadMembers only enqueue their
    // requests, so QR generation starts without waiting for them.
    LaunchedEffect(Unit) {
        loadDetail()
        loadMembers()
        // The bitmap is drawn on Dispatchers.Default, off the main thread. The assignment happens
        // after withContext returns, back in the effect's own context.
        qrBitmap = withContext(Dispatchers.Default) {
            GroupQrCode.bitmap(groupNo)
        }
    }

    // Keyed on Unit, so exactly one listener is registered for the screen's lifetime. onDispose
    // removes the same lambda instance, which is why it is stored in a val and not written inline.
    DisposableEffect(Unit) {
        val listener: (ChatWsEvent) -> Unit = { event ->
            when (event) {
                is ChatWsEvent.GroupDissolved -> if (event.groupNo == groupNo) {
                    // Both dissolution paths, this typed event and the two unknown event types
                    // below, drop the cached session for this group before they leave the screen.
                    GroupSessionCache.remove(groupNo)
                    onGroupClosed()
                }
                is ChatWsEvent.Unknown -> {
                    // opt returns null for a missing key, which becomes an empty string here, so
                    // events that carry no groupNo match only when groupNo itself is empty.
                    val eventGroupNo = event.payload.opt("groupNo")?.toString().orEmpty()
                    // Two event type names count as dissolution. Any other unknown event for this
                    // group triggers a reload of both the detail and the members.
                    if (event.type == "group_disbanded" || event.type == "group_dismissed") {
                        if (eventGroupNo == groupNo) {
                            GroupSessionCache.remove(groupNo)
                            onGroupClosed()
                        }
                    } else if (eventGroupNo == groupNo) {
                        // 本群资料或成员变动时重新拉取
                        loadDetail()
                        loadMembers()
                    }
                }
                else -> Unit
            }
        }
        // Registration happens synchronously inside the effect, so events that arrive before the
        // first network response already reach the listener.
        ChatWebSocketManager.addEventListener(listener)
        onDispose { ChatWebSocketManager.removeEventListener(listener) }
    }

    // 群头像上传
    val avatarLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        // The upload and the profile update both run on IO. Local state and the session cache
        // change only after the server has accepted the update.
        scope.launch {
            // The upload helper runs on the IO dispatcher and returns a Result. A thrown upload
            // error therefore arrives in onFailure below instead of escaping the coroutine.
            val result = withContext(Dispatchers.IO) {
                MediaUploadHelper.uploadImage(context, token, uri)
            }
            // Result.onSuccess is an inline function, so the suspending withContext call inside
            // this lambda runs as part of the launched coroutine.
            result.onSuccess { url ->
                val updated = withContext(Dispatchers.IO) {
                    // The synchronous execute() can throw on network errors. runCatching turns
                    // those errors into null, so they take the same branch as a body whose success
                    // flag is not true.
                    runCatching {
                        XinYuNetwork.chatApi.updateGroupProfile(
                            token, me.welrotix.ui.currentDeviceId(), groupNo,
                            GroupProfileUpdateRequest(groupAvatar = url),
                        ).execute().body()
                    }.getOrNull()
                }
                // Prefers the server's msg text. Without a body it falls back to the generic
                // upload-failed text, and the avatar keeps its old value.
                if (updated?.success != true) {
                    Toast.makeText(context, updated?.msg ?: "上传失败", Toast.LENGTH_LONG).show()
                    return@onSuccess
                }
                // The local value and the group session cache are updated together. Code that
                // reads the cache for this group then sees the same URL as this screen.
                groupAvatar = url
                GroupSessionCache.saveAvatar(groupNo, url)
                Toast.makeText(context, "群头像已更新", Toast.LENGTH_SHORT).show()
            }.onFailure { e ->
                Toast.makeText(context, e.message ?: "上传失败", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Lays out a fixed top bar above a lazy list that fills the remaining height. The dialogs
    // below are composed after this Column, outside the list.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(XinYuTheme.colors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶栏
        Box(
            modifier = Modifier
                .background(XinYuTheme.colors.surface)
                .fillMaxWidth()
                .statusBarsPadding()
                .height(52.dp),
        ) {
            // The arrow calls onBack directly. There is no confirmation and no saving state to
            // wait for.
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                // The non-mirrored ArrowBack icon is deprecated in favour of the auto-mirrored
                // one, so the warning is suppressed here.
                @Suppress("DEPRECATION")
                Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = XinYuTheme.colors.textPrimary)
            }
            Text(
                text = "群设置",
                modifier = Modifier.align(Alignment.Center),
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
        }
        HorizontalDivider(color = XinYuTheme.colors.divider)

        // Every section is a separate item, so the danger section can switch between dissolve and
        // leave without rebuilding the other rows.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
        ) {
            // 群成员区
            item {
                // The add action clears the previous selection, starts a fresh friends request and
                // opens the dialog straight away. The candidate rows appear once the friends
                // callback writes friends. Tapping a member only records it as actionMember, which
                // opens the action dialog.
                MemberSection(
                    count = memberCount,
                    members = members,
                    canManage = isOwnerOrAdmin,
                    onAddClick = {
                        selectedInvitees = emptySet()
                        loadGroupFriends(token, friends)
                        showInviteDialog = true
                    },
                    onMemberClick = { actionMember = it },
                )
            }

            // 群管理
            item { Spacer(modifier = Modifier.height(8.dp)); SectionTitle("群管理") }
            // The badge counts the members list that has been loaded, in parentheses, e.g. "(12)"
            // for twelve entries.
            item {
                SimpleEntryItem(
                    title = "群成员管理",
                    badge = "(${members.size})",
                    onClick = onNavigateToManage,
                )
            }
            // Shows the notice, or a not-set label when the notice is blank. Taps from plain
            // members do nothing, and owners or admins get the notice dialog seeded with the
            // current text.
            item {
                SimpleEntryItem(
                    title = "群公告",
                    subtitle = notice.ifBlank { "未设置" },
                    onClick = {
                        if (isOwnerOrAdmin) {
                            // The draft must be seeded before the dialog flag is set, so the
                            // dialog never shows text left over from the name dialog.
                            editText = notice
                            showNoticeDialog = true
                        }
                    },
                )
            }

            // 群设置
            item { Spacer(modifier = Modifier.height(8.dp)); SectionTitle("群设置") }
            // For owners and admins, a tap launches the system content picker restricted to
            // images. The chosen Uri arrives in avatarLauncher's callback, and a cancelled pick
            // gives null, which is ignored there.
            item {
                SimpleEntryItem(
                    title = "群头像",
                    onClick = {
                        if (isOwnerOrAdmin) avatarLauncher.launch("image/*")
                    },
                ) {
                    // The weight-1 spacer takes all the free width in the row, which pushes the
                    // avatar to the trailing edge.
                    Spacer(modifier = Modifier.weight(1f))
                    AvatarCell(
                        displayName = groupName,
                        size = 44.dp,
                        avatarSource = groupAvatar.ifBlank { null },
                    )
                }
            }
            // Same gating as the notice row. Only owners and admins open the name dialog, which is
            // seeded with the current name.
            item {
                SimpleEntryItem(
                    title = "群聊名称",
                    subtitle = groupName,
                    onClick = {
                        if (isOwnerOrAdmin) {
                            editText = groupName
                            showNameDialog = true
                        }
                    },
                )
            }

            // 我在本群的昵称
            item {
                // This row has no click handler. It only shows the current user's display name
                // within the group.
                EntryItem(
                    title = "我在本群的昵称",
                    icon = Icons.Outlined.PermIdentity,
                ) {
                    // The lookup is redone only when the member list or the current id changes.
                    // Before the members load, or if the user is not in the list, it gives null,
                    // and the fallback text is shown.
                    val me = remember(members, currentXinyuId) {
                        members.find { it.xinyuId == currentXinyuId }
                    }
                    Text(
                        text = me?.let { it.nickname.ifEmpty { it.xinyuId } } ?: "未知",
                        color = XinYuTheme.colors.textSecondary,
                        fontSize = 14.sp,
                    )
                }
            }

            // 二维码
            item {
                // Opens the QR dialog even when the bitmap is not ready, and the dialog then shows
                // its in-progress text.
                EntryItem(
                    title = "群二维码",
                    icon = Icons.Outlined.QrCode,
                    onClick = { showQrDialog = true },
                ) {
                    Spacer(modifier = Modifier.weight(1f))
                    Icon(
                        imageVector = Icons.Outlined.QrCode,
                        contentDescription = "二维码",
                        tint = XinYuTheme.colors.textSecondary,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
            // 群ID
            item {
                // Copies the raw groupNo to the clipboard. There is no toast or other confirmation
                // on this path.
                EntryItem(
                    title = "群ID",
                    icon = Icons.Outlined.KeyboardArrowRight,
                    onClick = {
                        clipboard.setText(androidx.compose.ui.text.AnnotatedString(groupNo))
                    },
                ) {
                    Spacer(modifier = Modifier.weight(1f))
                    Text(text = groupNo, color = XinYuTheme.colors.textSecondary, fontSize = 14.sp)
                    Spacer(modifier = Modifier.size(8.dp))
                    Icon(
                        imageVector = Icons.Outlined.KeyboardArrowRight,
                        contentDescription = "复制",
                        tint = XinYuTheme.colors.textTertiary,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }

            // 危险操作
            item { Spacer(modifier = Modifier.height(8.dp)); SectionTitle("危险操作") }
            // Ownership decides which single danger action is offered. An owner can only dissolve
            // and never sees the leave entry, and everyone else can only leave.
            if (isOwner) {
                item {
                    SimpleEntryItem(
                        title = "解散群聊",
                        titleColor = XinYuTheme.colors.danger,
                        onClick = { showCloseDialog = true },
                    )
                }
            } else {
                item {
                    SimpleEntryItem(
                        title = "退出群聊",
                        titleColor = XinYuTheme.colors.danger,
                        onClick = { showLeaveDialog = true },
                    )
                }
            }
        }
    }

    // ----- 弹窗层 -----

    if (showNameDialog) {
        // While saving, the dialog cannot be dismissed by tapping outside, and both buttons are
        // disabled.
        AlertDialog(
            onDismissRequest = { if (!saving) showNameDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !saving,
                    onClick = {
                        val v = editText.trim()
                        if (v.isNotEmpty()) {
                            // The name is trimmed first. A name that is empty after trimming sends
                            // nothing and leaves the dialog open. saving is set before the request
                            // so a second tap cannot send it again.
                            saving = true
                            updateGroup(GroupProfileUpdateRequest(groupName = v)) { ok ->
                                saving = false
                                // On success the local name is replaced and the dialog closes. On
                                // failure only saving is cleared, so the dialog stays open with
                                // the typed text for another attempt.
                                if (ok) {
                                    groupName = v
                                    showNameDialog = false
                                }
                            }
                        }
                    },
                ) { Text("保存", color = XinYuTheme.colors.brand) }
            },
            dismissButton = {
                TextButton(enabled = !saving, onClick = { showNameDialog = false }) { Text("取消") }
            },
            title = { Text("修改群聊名称") },
            text = {
                BasicTextField(
                    value = editText,
                    onValueChange = { editText = it },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(XinYuTheme.colors.surface, RoundedCornerShape(8.dp))
                        .padding(12.dp),
                    textStyle = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 14.sp),
                )
            },
        )
    }

    // Unlike the name dialog, this one sends even an empty trimmed notice, so saving blank text
    // clears the group notice.
    if (showNoticeDialog) {
        AlertDialog(
            onDismissRequest = { if (!saving) showNoticeDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !saving,
                    onClick = {
                        val v = editText.trim()
                        saving = true
                        updateGroup(GroupProfileUpdateRequest(notice = v)) { ok ->
                            saving = false
                            // The local notice is updated only after the server confirms. On
                            // failure the dialog stays open with the draft intact.
                            if (ok) {
                                notice = v
                                showNoticeDialog = false
                            }
                        }
                    },
                ) { Text("确定", color = XinYuTheme.colors.brand) }
            },
            dismissButton = {
                TextButton(enabled = !saving, onClick = { showNoticeDialog = false }) { Text("取消") }
            },
            title = { Text("群公告") },
            text = {
                BasicTextField(
                    value = editText,
                    onValueChange = { editText = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                        .background(XinYuTheme.colors.surface, RoundedCornerShape(8.dp))
                        .padding(12.dp),
                    maxLines = 8,
                    textStyle = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 14.sp),
                    cursorBrush = SolidColor(XinYuTheme.colors.brand),
                )
            },
        )
    }

    // Can always be dismissed, since it starts no request. It only displays the bitmap generated
    // at startup.
    if (showQrDialog) {
        AlertDialog(
            onDismissRequest = { showQrDialog = false },
            confirmButton = {
                TextButton(onClick = { showQrDialog = false }) { Text("完成") }
            },
            title = { Text("群二维码") },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Copies the delegated state into a local val so the null check smart-casts
                    // and the same bitmap is used for the whole branch.
                    val bmp = qrBitmap
                    if (bmp != null) {
                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = "群二维码",
                            modifier = Modifier.size(208.dp),
                        )
                    } else {
                        Text(
                            text = "二维码生成中…",
                            color = XinYuTheme.colors.textSecondary,
                            fontSize = 13.sp,
                        )
                    }
                }
            },
        )
    }

    // The confirm button is enabled only when at least one friend is ticked. The ids are copied
    // into a list before the dialog flag is cleared, and the trailing lambda reloads the detail
    // and members, which refreshes the count and removes the invitees from inviteCandidates.
    if (showInviteDialog) {
        AlertDialog(
            onDismissRequest = { showInviteDialog = false },
            confirmButton = {
                TextButton(
                    enabled = selectedInvitees.isNotEmpty(),
                    onClick = {
                        val ids = selectedInvitees.toList()
                        showInviteDialog = false
                        inviteMembers(token, groupNo, ids) {
                            loadDetail()
                            loadMembers()
                        }
                    },
                ) { Text("邀请", color = XinYuTheme.colors.brand) }
            },
            dismissButton = { TextButton(onClick = { showInviteDialog = false }) { Text("取消") } },
            title = { Text("邀请成员（已选 ${selectedInvitees.size}）") },
            text = {
                Column {
                    // Each row is one candidate pair. Ticking a box adds its id to the set and
                    // unticking removes it.
                    inviteCandidates.forEach { (xinyuId, name) ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Each toggle builds a new Set instead of mutating the old one.
                            // Assigning the new instance is what Compose detects as a state
                            // change.
                            Checkbox(
                                checked = xinyuId in selectedInvitees,
                                onCheckedChange = { checked ->
                                    selectedInvitees = if (checked) selectedInvitees + xinyuId else selectedInvitees - xinyuId
                                },
                            )
                            Text(name, color = XinYuTheme.colors.textPrimary)
                        }
                    }
                }
            },
        )
    }

    // Shown while actionMember is set. Its display name falls back to the id when the nickname is
    // empty.
    actionMember?.let { mem ->
        val displayName = mem.nickname.ifEmpty { mem.xinyuId }
        AlertDialog(
            onDismissRequest = { actionMember = null },
            confirmButton = {
                TextButton(onClick = { actionMember = null }) { Text("关闭") }
            },
            title = { Text(displayName) },
            text = {
                Column {
                    // Only the owner sees role and ownership actions, and never on the owner's own
                    // row. The setAdmin flag is the inverse of the member's current admin status:
                    // an admin gets false and anyone else gets true.
                    if (isOwner && mem.role != "owner") {
                        TextButton(onClick = {
                            actionMember = null
                            setAdmin(token, groupNo, mem.xinyuId, mem.role != "admin") {
                                loadDetail()
                                loadMembers()
                            }
                        }) {
                            Text(if (mem.role == "admin") "取消管理员" else "设为管理员")
                        }
                        // Transfers ownership to this member. After the call completes, the detail
                        // reload brings in the new myRole, which moves this user out of the
                        // owner-only branches.
                        TextButton(onClick = {
                            actionMember = null
                            transferOwnership(token, groupNo, mem.xinyuId) {
                                loadDetail()
                                loadMembers()
                            }
                        }) {
                            Text("转让群主")
                        }
                    }
                    // Sets muteTarget but leaves actionMember set. The mute dialog, composed later
                    // in this function, opens on top of the action dialog, and picking a duration
                    // clears both.
                    TextButton(onClick = { muteTarget = mem }) {
                        Text("禁言")
                    }
                    // Closes the action dialog in the same click that opens the removal
                    // confirmation, so only the confirmation remains on screen.
                    TextButton(onClick = { removeTarget = mem; actionMember = null }) {
                        Text("移出群聊", color = XinYuTheme.colors.danger)
                    }
                }
            },
        )
    }

    // Shown while muteTarget is set, for the member chosen in the action dialog.
    muteTarget?.let { target ->
        // 禁言时长（分钟），0 表示永久
        val durations = listOf(
            10 to "10分钟",
            60 to "1小时",
            1440 to "1天",
            0 to "永久",
        )
        // Each option is a (minutes, label) pair. The minutes value is what gets sent, e.g. 1440
        // for one day.
        AlertDialog(
            onDismissRequest = { muteTarget = null },
            confirmButton = {
                TextButton(onClick = { muteTarget = null }) { Text("取消") }
            },
            title = { Text("禁言 ${target.nickname.ifEmpty { target.xinyuId }}") },
            text = {
                Column {
                    // Both dialogs are cleared before the request goes out, so they close
                    // immediately. Only the member list is reloaded afterwards, because muting
                    // does not change the group detail.
                    durations.forEach { (minutes, label) ->
                        TextButton(
                            onClick = {
                                muteTarget = null
                                actionMember = null
                                updateMuteRequest(token, groupNo, target.xinyuId, minutes) {
                                    loadMembers()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(label, color = XinYuTheme.colors.textPrimary) }
                    }
                }
            },
        )
    }

    // Asks for confirmation before removal. Confirming closes the dialog first, then reloads the
    // detail and members so the count and the grid drop the removed member.
    removeTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { removeTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    removeTarget = null
                    removeMember(token, groupNo, target.xinyuId) {
                        loadDetail()
                        loadMembers()
                    }
                }) { Text("移出", color = XinYuTheme.colors.danger) }
            },
            dismissButton = { TextButton(onClick = { removeTarget = null }) { Text("取消") } },
            title = { Text("移出群聊？") },
            text = { Text("确认将 ${target.nickname.ifEmpty { target.xinyuId }} 移出群聊？") },
        )
    }

    // Confirming does not clear showCloseDialog. The screen is left through onGroupClosed when
    // dissolveGroup calls back, so the dialog stays visible until then.
    if (showCloseDialog) {
        AlertDialog(
            onDismissRequest = { showCloseDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    dissolveGroup(token, groupNo) {
                        onGroupClosed()
                    }
                }) { Text("解散", color = XinYuTheme.colors.danger) }
            },
            dismissButton = { TextButton(onClick = { showCloseDialog = false }) { Text("取消") } },
            title = { Text("解散群聊？") },
            text = { Text("解散后所有群成员将被移出群聊，聊天记录将被清空。\n此操作不可撤销。") },
        )
    }

    // Same pattern as dissolving: the leave dialog stays open until leaveGroup calls back and
    // onGroupClosed navigates away.
    if (showLeaveDialog) {
        AlertDialog(
            onDismissRequest = { showLeaveDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    leaveGroup(token, groupNo) {
                        onGroupClosed()
                    }
                }) { Text("退出", color = XinYuTheme.colors.danger) }
            },
            dismissButton = { TextButton(onClick = { showLeaveDialog = false }) { Text("取消") } },
            title = { Text("确认退出群聊？") },
            text = { Text("退出后将不再接收本群消息，聊天记录将被清除。") },
        )
    }
}

/**
 * Builds the draft and visibility holders for a settings screen keyed by groupId, plus click
 * lambdas that route through the small setter helpers further down. Its parameters differ from the
 * other two overloads by name and count, which is how Kotlin tells the three apart.
 */
@Composable
fun GroupSettingsScreen(
    groupId: String,
    onBack: () -> Unit,
    onAddMember: () -> Unit,
    onGroupDismissed: () -> Unit,
    onOpenAnnouncements: () -> Unit,
    onOpenHistory: () -> Unit,
) {
    val clipboardManager = LocalClipboardManager.current
    val groupName = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val nameDraft = remember { mutableStateOf("") }
    val noticeDraft = remember { mutableStateOf("") }
    // The displayed group number starts as the groupId passed in. copyGroupNumber copies whatever
    // this holder contains at click time.
    val displayNumber = remember { mutableStateOf(groupId) }
    val showNameDialog = remember { mutableStateOf(false) }
    val showNoticeDialog = remember { mutableStateOf(false) }
    val showInviteSheet = remember { mutableStateOf(false) }
    // Copies the current name into the name draft before showing the name dialog, so the editor
    // always starts from the saved value.
    val openNameEditor = {
        setEditText(nameDraft, nameText(groupName))
        setNameDialogVisible(showNameDialog, true)
    }
    // Writes the number to the clipboard and then shows a success notice, unlike the groupNo
    // screen's ID row, which copies silently.
    val copyGroupNumber = {
        clipboardManager.setText(AnnotatedString(displayNumber.value))
        AppNotice.success("群号已复制")
    }
    // The notice-side counterpart of openNameEditor: seed the notice draft, then show the notice
    // dialog.
    val openNoticeEditor = {
        setEditText(noticeDraft, noticeText(notice))
        setNoticeDialogVisible(showNoticeDialog, true)
    }
    // Only raises the invite sheet flag. It does not clear a selection or load friends, which
    // InviteFriendItem's action does.
    val invite = {
        setInviteSheetVisible(showInviteSheet, true)
    }
    val openAnnouncements = {
        onOpenAnnouncements()
    }
}

/**
 * Renders the member-section header: a title with the live member count and a tappable invite
 * link. Every argument is a state holder, so the header both reads and writes state that the
 * caller owns.
 */
@Composable
fun LazyItemScope.InviteFriendItem(
    token: String,
    memberCount: MutableIntState,
    selectedIds: MutableState<Set<String>>,
    friends: MutableState<List<FriendItem>>,
    showFriendPicker: MutableState<Boolean>,
) {
    // The surface background makes this header look like the other list sections.
    Column(
        modifier = Modifier
            .background(XinYuTheme.colors.surface)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reads intValue during composition, so the header recomposes whenever a loader writes
            // a new count, e.g. "群成员（8）" for 8.
            Text(
                text = "群成员（${memberCountOf(memberCount)}）",
                style = androidx.compose.ui.text.TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
            Spacer(modifier = Modifier.weight(1f))
            // Clears the previous selection and reloads friends before opening the picker
            val invite = remember(token) {
                {
                    // The lambda is remembered per token value. It captures the holders themselves
                    // rather than their values, so it always writes the current selection and
                    // flags of the holders it was first given.
                    setSelectedIds(selectedIds, emptySet())
                    loadGroupFriends(token, friends)
                    setFriendPickerVisible(showFriendPicker, true)
                }
            }
            // The invite link is plain clickable text, not a button, and it takes the whole invite
            // action.
            Text(
                text = "邀请好友",
                style = androidx.compose.ui.text.TextStyle(
                    color = XinYuTheme.colors.primary,
                    fontSize = 14.sp,
                ),
                modifier = Modifier.clickable(onClick = invite),
            )
        }
    }
}

/**
 * One-line accessors that read or assign a holder's value. Taking the holder as a parameter lets a
 * callee change state owned by the caller without Compose delegates.
 */
private fun setEditText(state: MutableState<String>, text: String) { state.value = text }
private fun nameText(state: MutableState<String>) = state.value
private fun noticeText(state: MutableState<String>) = state.value
private fun setNameDialogVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }
private fun setNoticeDialogVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }
private fun setInviteSheetVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }
private fun setFriendPickerVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }
/**
 * Reads intValue rather than a boxed value. Reading it inside composition subscribes the caller to
 * count changes.
 */
private fun memberCountOf(state: MutableIntState) = state.intValue
private fun setSelectedIds(state: MutableState<Set<String>>, ids: Set<String>) { state.value = ids }

// The group action button, the name and
// announcement inputs, and the save and cancel buttons.
@Composable
private fun announcementField(draftAnnouncement: MutableState<String>) {
    // Each keystroke is written into the draft holder, so the holder, not the text field, is the
    // source of truth that a save reads.
    AntdInput(
        value = draftAnnouncement.readText(),
        onValueChange = { draftAnnouncement.setAnnouncementText(it) },
        placeholder = "请输入群公告",
    )
}

@Composable
private fun nameField(draftName: MutableState<String>) {
    // Same pattern as announcementField, but for the group name draft and with its own
    // placeholder.
    AntdInput(
        value = draftName.readText(),
        onValueChange = { draftName.setNameText(it) },
        placeholder = "请输入群名称",
    )
}

@Composable
private fun RowScope.saveButtonLabel(isSaving: MutableState<Boolean>) {
    // The label switches to an in-progress text while the saving flag is true and back to the
    // normal text when it clears.
    Text(if (isSaving.isSaving()) "保存中…" else "保存", color = XinYuTheme.colors.primary)
}

/**
 * Validates and sends a new group name. The trimmed draft must be non-empty. Saving is flagged
 * before the request, and SaveGroupCallback receives the saving flag and both popup flags so the
 * result can reset them.
 */
@Composable
private fun saveGroupButton(
    conversationId: String,
    token: String,
    draftName: MutableState<String>,
    isSaving: MutableState<Boolean>,
    showConfirmAction: MutableState<Boolean>,
    showEditPopup: MutableState<Boolean>,
) {
    // The name is passed as GroupApi.updateGroup's third argument, with null for the next two. The
    // other calls use those positions for the avatar URL and the announcement.
    TextButton(
        onClick = {
            val name = draftName.readText().trim()
            if (name.isEmpty()) {
                // A blank name shows an error notice and returns from the click lambda only,
                // without touching the saving flag or sending anything.
                AppNotice.error("群名称不能为空")
                return@TextButton
            }
            isSaving.setSaving(true)
            GroupApi.updateGroup(
                token,
                conversationId,
                name,
                null,
                null,
                SaveGroupCallback(
                    name = name,
                    isSaving = isSaving,
                    showConfirmAction = showConfirmAction,
                    showEditPopup = showEditPopup,
                ),
            )
        },
    ) { saveButtonLabel(isSaving) }
}

@Composable
private fun RowScope.cancelButtonLabel() {
    Text("取消", color = XinYuTheme.colors.fontLevel1)
}

@Composable
private fun cancelButton(showConfirmAction: MutableState<Boolean>, isSaving: MutableState<Boolean>) {
    // Disabled while saving, so the confirm popup cannot be closed in the middle of a request.
    // Otherwise it just clears the popup flag.
    TextButton(enabled = !isSaving.isSaving(), onClick = { showConfirmAction.setConfirmOpen(false) }) { cancelButtonLabel() }
}

// The receiver is the saving flag; the popup is only closed while nothing is being saved.
private fun MutableState<Boolean>.closeEditIfIdle(showEditPopup: MutableState<Boolean>) {
    if (!isSaving()) {
        showEditPopup.setEditOpen(false)
    }
}

/**
 * The counterpart of closeEditIfIdle for the confirm popup. The receiver is again the saving flag.
 */
private fun MutableState<Boolean>.closeConfirmIfIdle(showConfirmAction: MutableState<Boolean>) {
    if (!isSaving()) {
        showConfirmAction.setConfirmOpen(false)
    }
}

/**
 * Adds one list item holding a full-width danger button. A click only raises the matching dialog
 * flag, and the actual request is made by that dialog's buttons.
 */
private fun LazyListScope.groupActionsItem(
    isOwner: Boolean,
    showDisbandAction: MutableState<Boolean>,
    showLeaveAction: MutableState<Boolean>,
) {
    item {
        Column(
            modifier = Modifier.fillMaxWidth().background(XinYuTheme.colors.surface).padding(16.dp),
        ) {
            // The owner gets only the disband button and everyone else only the leave button,
            // matching the rule in the groupNo screen.
            if (isOwner) {
                AntdButton(text = "解散群聊", onClick = { showDisbandAction.setDisbandOpen(true) }, type = AntdButtonType.Danger, block = true)
            } else {
                AntdButton(text = "退出群聊", onClick = { showLeaveAction.setLeaveOpen(true) }, type = AntdButtonType.Danger, block = true)
            }
        }
    }
}

/**
 * Extension accessors on state holders. setAnnouncementText and setNameText have identical bodies,
 * so either works on any String holder, and the name only documents intent.
 */
private fun MutableState<String>.readText() = value
private fun MutableState<String>.setAnnouncementText(text: String) { value = text }
private fun MutableState<String>.setNameText(text: String) { value = text }
private fun MutableState<Boolean>.isSaving() = value
private fun MutableState<Boolean>.setSaving(saving: Boolean) { value = saving }
private fun MutableState<Boolean>.setConfirmOpen(open: Boolean) { value = open }
private fun MutableState<Boolean>.setEditOpen(open: Boolean) { value = open }
private fun MutableState<Boolean>.setDisbandOpen(open: Boolean) { value = open }
private fun MutableState<Boolean>.setLeaveOpen(open: Boolean) { value = open }


// Shows one block of the group settings list: the member rows in groups of five,
// with a role label for owners and admins.
@Composable
fun LazyItemScope.MemberGrid(myRole: String, members: MutableState<List<GroupMemberItem>>,
    myUserId: MutableState<String>, selectedMember: MutableState<GroupMemberItem?>
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(XinYuTheme.colors.surface).padding(horizontal = 8.dp, vertical = 8.dp),
    ) {
        // Splits the members into rows of five, e.g. 12 members give rows of 5, 5 and 2. The short
        // last row is padded with weight-1 spacers so each avatar keeps one fifth of the width.
        val rows = members.value.chunked(5)
        rows.forEach { row ->
            Row(modifier = Modifier.fillMaxWidth()) {
                row.forEach { m ->
                    val canOp = canOperate(myRole, myUserId, m)
                    // The cell is clickable only when the current user may operate on that member.
                    // A click stores the member in selectedMember, and the caller reacts to that
                    // holder.
                    Column(
                        modifier = Modifier.weight(1f)
                            .clickable(enabled = canOp) { selectedMember.value = m }
                            .padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        AvatarImage(avatarUrl = m.avatarUrl, size = 48.dp)
                        Spacer(Modifier.height(4.dp))
                        // Shows the nickname, or the xinyuId when the nickname is empty, cut to
                        // one line with an ellipsis so long names do not widen the cell.
                        Text(
                            if (m.nickname.isEmpty()) m.xinyuId else m.nickname,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyle(
                                color = XinYuTheme.colors.textPrimary,
                                fontSize = 11.sp,
                            ),
                        )
                        // A role label appears under owners and admins only. Plain members get no
                        // second line, so cells in one row may differ in height.
                        if (m.role == "owner" || m.role == "admin") {
                            val roleText = if (m.role == "owner") "群主" else "管理员"
                            Text(
                                roleText,
                                style = TextStyle(
                                    color = XinYuTheme.colors.primary,
                                    fontSize = 10.sp,
                                ),
                            )
                        }
                    }
                }
                // fill empty cells
                repeat(5 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
    // Spacing after the grid, outside the Column, so it does not share the surface background.
    Spacer(Modifier.height(8.dp))
}

/**
 * Wraps the role string in a new state holder on every call only to match the helper's parameter
 * type. Nothing subscribes to that holder.
 */
private fun canOperate(myRole: String, myUserId: MutableState<String>, member: GroupMemberItem) =
    groupSettingsCanOperate(myUserId.value, mutableStateOf(myRole), member)


/**
 * The owner role string as stored in member and detail data.
 */
private const val ROLE_OWNER = "owner"

private fun readMyRole(myRoleDelegate: MutableState<String>): String = myRoleDelegate.value

// Owners may act on anyone but themselves; admins only on plain members.
private fun groupSettingsCanOperate(myXinyuId: String, myRoleDelegate: MutableState<String>, member: GroupMemberItem): Boolean {
    // A member can never operate on themselves, whatever their role.
    if (member.xinyuId == myXinyuId) return false
    // Roles match exactly. An admin may act on a member only if that member's role is exactly
    // "member", so a member with an empty or unknown role is off limits to admins but not to the
    // owner.
    return when (readMyRole(myRoleDelegate)) {
        ROLE_OWNER -> true
        "admin" -> member.role == "member"
        else -> false
    }
}

// ============================================================
// Private sub-composables (extracted from GroupSettingsScreen)
// ============================================================

// Selectable friend list for the invite dialog; tapping a row toggles its id in the selection.
@Composable
private fun friendListContent(
    friends: MutableState<List<FriendItem>>,
    selectedIds: MutableState<Set<String>>
) {
    // The height cap keeps the list inside the dialog. With more friends than fit, the list
    // scrolls within 320dp.
    LazyColumn(
        modifier = Modifier.heightIn(max = 320.dp)
    ) {
        // Rows are keyed by xinyuId, so they keep their identity when the list changes. LazyColumn
        // rejects duplicate keys, so the friends list must not contain the same id twice.
        items(friendsOf(friends).size, key = { friendsOf(friends)[it].xinyuId }) { index ->
            val friend = friendsOf(friends)[index]
            // checked is read during composition and captured by the click lambda. A tap decides
            // whether to add or remove from that value, then recomposition recomputes it.
            val checked = selectedIdsOf(selectedIds).contains(friend.xinyuId)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Each tap assigns a new Set built with minus or plus, so the change is
                        // observed and tapping twice returns to the original selection.
                        if (checked) setSelectedIds(selectedIds, selectedIdsOf(selectedIds) - friend.xinyuId)
                        else setSelectedIds(selectedIds, selectedIdsOf(selectedIds) + friend.xinyuId)
                    }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The filled check circle marks a selected friend and the outlined circle an
                // unselected one. The icon has no content description, so the name Text carries
                // the meaning.
                Icon(
                    if (checked) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                    null,
                    // Checkbox tint depends on check state
                    tint = if (checked) XinYuTheme.colors.primary else XinYuTheme.colors.textHint
                )
                Spacer(Modifier.width(8.dp))
                AvatarImage(friend.avatarUrl, 36.dp)
                Spacer(Modifier.width(8.dp))
                Text(
                    friend.nickname.ifEmpty { friend.xinyuId },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(
                        color = XinYuTheme.colors.textPrimary,
                        fontSize = 14.sp
                    )
                )
            }
        }
    }
}

// Sends the invitation for the selected friends; with nothing selected it just closes the dialog.
@Composable
private fun inviteButton(
    token: String,
    groupNo: String,
    selectedIds: MutableState<Set<String>>,
    showInviteDialog: MutableState<Boolean>,
    isInviting: MutableState<Boolean>,
    inviteError: MutableState<String?>,
    inviteSucceeded: MutableState<Boolean>,
    inviteMessage: MutableState<String?>,
    invitedIds: MutableState<Set<String>>,
    retryCount: MutableIntState,
    lastError: MutableState<String?>,
    searchKeyword: MutableState<String>
) {
    // An empty selection only closes the dialog. Otherwise the ids go to GroupApi.inviteMembers as
    // a list, and InviteCallback receives the dialog flag and every status holder so it can report
    // the outcome.
    TextButton(
        onClick = {
            if (selectedIdsOf(selectedIds).isEmpty()) { setFlag(showInviteDialog, false); return@TextButton }
            GroupApi.inviteMembers(token, groupNo, selectedIdsOf(selectedIds).toList(), InviteCallback(
                showInviteDialog, token, groupNo, isInviting, inviteError, inviteSucceeded,
                inviteMessage, invitedIds, retryCount, lastError, searchKeyword
            ))
        }
    ) { Text(stringResource(R.string.group_invite_members)) }
}

/**
 * Overloads the earlier cancelButton by parameter list. This one has no saving flag and is never
 * disabled.
 */
@Composable
private fun cancelButton(showInviteDialog: MutableState<Boolean>) {
    TextButton(onClick = { setFlag(showInviteDialog, false) }) {
        Text(stringResource(R.string.constants_shared))
    }
}

/**
 * Clears the selected member, which hides whatever dialog the caller shows while that holder is
 * non-null.
 */
private fun clearSelectedMember(selectedMember: MutableState<GroupMemberItem?>) {
    setSelectedMember(selectedMember, null)
}

/**
 * Plain accessors; reading them inside composition subscribes the caller just as reading .value
 * directly would.
 */
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun friendsOf(state: MutableState<List<FriendItem>>) = state.value
private fun selectedIdsOf(state: MutableState<Set<String>>) = state.value
private fun setSelectedMember(state: MutableState<GroupMemberItem?>, item: GroupMemberItem?) { state.value = item }


// Composables and helpers of GroupSettingsScreen that render the mute-duration options,
// the mute and kick confirmation dialogs and the leave-group button.
@Composable
private fun MuteDurationOptions(
    muteOptions: List<Pair<Int, String>>,
    token: String,
    groupNo: String,
    selectedMember: GroupMemberItem,
    showMuteDialog: MutableState<GroupMemberItem?>,
    showSuccessDialog: MutableState<Boolean>,
    successMessage: MutableState<String?>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // One full-width row per (minutes, label) option, in list order.
        for ((minutes, label) in muteOptions) {
            // The click lambda is rebuilt only when one of its keys changes. The state holders are
            // not keys, so the lambda keeps the holders seen when it was first built.
            val onClick = remember(token, groupNo, selectedMember, minutes, label) {
                {
                    muteMemberFor(
                        token = token,
                        groupNo = groupNo,
                        selectedMember = selectedMember,
                        minutes = minutes,
                        label = label,
                        showMuteDialog = showMuteDialog,
                        showSuccessDialog = showSuccessDialog,
                        successMessage = successMessage
                    )
                }
            }
            Text(
                text = label,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(vertical = 12.dp),
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 15.sp
                )
            )
        }
    }
}

/**
 * Mutes one member for the chosen number of minutes. The true flag is the same parameter that the
 * unmute path elsewhere sets to false with 0 minutes. MuteMemberCallback receives the label and
 * holders so it can close the dialog and report success.
 */
private fun muteMemberFor(
    token: String,
    groupNo: String,
    selectedMember: GroupMemberItem,
    minutes: Int,
    label: String,
    showMuteDialog: MutableState<GroupMemberItem?>,
    showSuccessDialog: MutableState<Boolean>,
    successMessage: MutableState<String?>
) {
    // The request goes through GroupApi, and nothing here waits for it. Any state change happens
    // in MuteMemberCallback.
    GroupApi.muteMember(
        token,
        groupNo,
        selectedMember.xinyuId,
        true,
        minutes,
        MuteMemberCallback(
            label = label,
            showMuteDialog = showMuteDialog,
            showSuccessDialog = showSuccessDialog,
            token = token,
            groupNo = groupNo,
            successMessage = successMessage
        )
    )
}

/**
 * A cancel button that clears the mute target and so closes the mute dialog.
 */
@Composable
private fun CancelMuteButton(
    showMuteDialog: MutableState<GroupMemberItem?>
) {
    // Remembered without keys, so the lambda keeps the holder passed at first composition.
    TextButton(onClick = remember { { clearMuteTarget(showMuteDialog) } }) { Text("取消") }
}

private fun clearMuteTarget(showMuteDialog: MutableState<GroupMemberItem?>) {
    setMuteTarget(showMuteDialog, null)
}

/**
 * Clearing the kick target hides the kick confirmation that the caller shows while it is non-null.
 */
private fun clearKickTarget(showKickDialog: MutableState<GroupMemberItem?>) {
    setKickTarget(showKickDialog, null)
}

/**
 * Names the member with the same nickname-or-id fallback used in the rest of the screen.
 */
@Composable
private fun KickConfirmText(selectedMember: GroupMemberItem) {
    Text(
        "确定将「${selectedMember.nickname.ifEmpty { selectedMember.xinyuId }}」移出群聊吗？"
    )
}

/**
 * The confirm button of the kick dialog. It forwards its holders to kickMemberFor through a lambda
 * keyed on the token, group and member.
 */
@Composable
private fun KickMemberButton(
    token: String,
    groupNo: String,
    selectedMember: GroupMemberItem,
    showKickDialog: MutableState<GroupMemberItem?>,
    kickLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    showMuteDialog: MutableState<GroupMemberItem?>,
    showSuccessDialog: MutableState<Boolean>,
    successMessage: MutableState<String?>,
    memberCount: MutableIntState,
    members: MutableState<List<GroupMemberItem>>,
    isLoading: MutableState<Boolean>
) {
    // Rebuilt only when the token, group or chosen member changes, so a click always removes the
    // member the dialog was opened for.
    val onClick = remember(token, groupNo, selectedMember) {
        {
            kickMemberFor(
                token = token,
                groupNo = groupNo,
                selectedMember = selectedMember,
                showKickDialog = showKickDialog,
                kickLoading = kickLoading,
                errorMessage = errorMessage,
                showMuteDialog = showMuteDialog,
                showSuccessDialog = showSuccessDialog,
                successMessage = successMessage,
                memberCount = memberCount,
                members = members,
                isLoading = isLoading
            )
        }
    }
    TextButton(onClick = onClick) { Text("移出") }
}

/**
 * Sends the removal request. KickMemberCallback receives the kick target, the member list and the
 * count holders that the caller passed, plus new holders for the detail fields, so anything the
 * callback writes to those new holders never reaches the screen.
 */
private fun kickMemberFor(
    token: String,
    groupNo: String,
    selectedMember: GroupMemberItem,
    showKickDialog: MutableState<GroupMemberItem?>,
    kickLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    showMuteDialog: MutableState<GroupMemberItem?>,
    showSuccessDialog: MutableState<Boolean>,
    successMessage: MutableState<String?>,
    memberCount: MutableIntState,
    members: MutableState<List<GroupMemberItem>>,
    isLoading: MutableState<Boolean>
) {
    // Only the member's xinyuId identifies who is removed. The rest of selectedMember is not sent.
    GroupApi.removeMember(
        token,
        groupNo,
        selectedMember.xinyuId,
        KickMemberCallback(
            kickTarget = showKickDialog,
            token = token,
            groupNo = groupNo,
            members = members,
            groupName = mutableStateOf(""),
            groupAvatar = mutableStateOf(""),
            notice = mutableStateOf(""),
            ownerXinyuId = mutableStateOf(""),
            memberCount = memberCount,
            myRole = mutableStateOf(""),
            mutedAll = mutableStateOf(false)
        )
    )
}

/**
 * Another cancel button for the kick dialog, built on clearKickTargetOnCancel.
 */
@Composable
private fun CancelKickButton(
    showKickDialog: MutableState<GroupMemberItem?>
) {
    TextButton(onClick = remember { { clearKickTargetOnCancel(showKickDialog) } }) { Text("取消") }
}

private fun clearKickTargetOnCancel(showKickDialog: MutableState<GroupMemberItem?>) {
    setKickTarget(showKickDialog, null)
}

/**
 * Hides the success dialog by clearing its flag.
 */
private fun hideDialog(showSuccessDialog: MutableState<Boolean>) {
    setDialogVisible(showSuccessDialog, false)
}

/**
 * The confirm button of the leave dialog. onLeave runs only through QuitGroupCallback, after the
 * request completes.
 */
@Composable
private fun LeaveGroupButton(
    token: String,
    groupNo: String,
    onLeave: () -> Unit
) {
    // The lambda is rebuilt only when the token, group or onLeave changes, so repeated
    // recompositions do not allocate a new click handler.
    val onClick = remember(token, groupNo, onLeave) {
        { leaveGroup(token, groupNo, onLeave) }
    }
    TextButton(onClick = onClick) { Text("退出") }
}

/**
 * The same function is called by the groupNo screen's leave dialog with a trailing lambda that
 * leaves the screen.
 */
private fun leaveGroup(
    token: String,
    groupNo: String,
    onLeave: () -> Unit
) {
    GroupApi.leaveGroup(
        token,
        groupNo,
        QuitGroupCallback(onLeave)
    )
}

/**
 * Setting a member opens the mute dialog for them, and null closes it.
 */
private fun setMuteTarget(state: MutableState<GroupMemberItem?>, member: GroupMemberItem?) {
    state.value = member
}

/**
 * Kick-dialog and generic dialog setters, used by the clear and hide helpers above.
 */
private fun setKickTarget(state: MutableState<GroupMemberItem?>, item: GroupMemberItem?) { state.value = item }
private fun setDialogVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }


/**
 * A save button for the name editor. It reads the draft holder when clicked, copies the saved name
 * into currentName on success and closes the editor.
 */
@Composable
private fun SaveGroupButton(
    token: String,
    groupNo: String,
    saving: MutableState<Boolean>,
    groupName: MutableState<String>,
    currentName: MutableState<String>,
    editShown: MutableState<Boolean>,
) {
    // Keyed only on token and groupNo. The captured MutableState objects are read when clicked,
    // so the lambda sends the latest typed name without being rebuilt on each keystroke.
    val onSave = remember(token, groupNo) {
        {
            // The flag is raised before the request, so the label switches to its in-progress text
            // at once.
            saving.setSaving(true)
            GroupApi.updateGroup(
                token, groupNo,
                groupName.getGroupName().trim(),
                null, null,
                object : ApiClient.ApiCallback {
                    // On success the saving flag is cleared, the trimmed draft becomes the current
                    // name, and the editor closes.
                    override fun onSuccess(data: JSONObject?) {
                        saving.setSaving(false)
                        currentName.value = groupName.getGroupName().trim()
                        editShown.value = false
                    }
                    // On error only the saving flag is cleared. The editor stays open with the
                    // draft and no message is shown.
                    override fun onError(code: Int, msg: String) { saving.setSaving(false) }
                },
            )
        }
    }
    TextButton(onClick = onSave) {
        SaveButtonLabel(saving)
    }
}

/**
 * Remembered without keys, so the click keeps the first dialog holder. The button is disabled
 * while a save is running.
 */
@Composable
private fun CloseButton(dialogShown: MutableState<Boolean>, saving: MutableState<Boolean>) {
    val onClick = remember { { dialogShown.setDialogShown(false) } }
    TextButton(onClick = onClick, enabled = !saving.isSaving()) { Text("关闭") }
}

/**
 * Closes the picker by clearing its flag. Nothing else is saved here.
 */
@Composable
private fun PickerButton(pickerShown: MutableState<Boolean>) {
    val onClose = remember { { pickerShown.setPickerShown(false) } }
    TextButton(onClick = onClose) { Text("完成") }
}

/**
 * Centres the group QR code above a hint line and keeps a 220dp slot for the image.
 */
@Composable
private fun QrCodeColumn(qrCode: MutableState<Bitmap?>) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val bmp = qrCode.getQrCode()
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = "群二维码",
                modifier = Modifier.size(220.dp),
            )
        } else {
            // While the bitmap is null, an empty box of the same size holds the space, so the hint
            // does not jump when the image arrives.
            Box(Modifier.size(220.dp))
        }
        Spacer(Modifier.height(8.dp))
        Text("扫一扫二维码即可加入群聊", style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 12.sp))
    }
}

/**
 * Same label logic as saveButtonLabel, under a capitalised name.
 */
@Composable
private fun RowScope.SaveButtonLabel(saving: MutableState<Boolean>) {
    Text(if (saving.isSaving()) "保存中…" else "保存", color = XinYuTheme.colors.primary)
}

/**
 * Assigns the typed text to the name holder, the same as setNameText.
 */
private fun MutableState<String>.groupNameChanged(text: String) {
    value = text
}

/**
 * Closes the invite UI by setting its flag to false.
 */
private fun MutableState<Boolean>.closeInvite() {
    value = false
}

/**
 * The title counts the current selection, e.g. three ticked friends give a count of 3.
 */
@Composable
private fun InviteText(selectedFriends: MutableState<Set<String>>) {
    Text("邀请好友（已选 ${selectedFriends.getSelectedFriends().size} 人）",
        style = TextStyle(fontSize = 16.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium))
}

/**
 * More holder accessors; each only reads or writes value.
 */
private fun MutableState<String>.getGroupName() = value
private fun MutableState<Boolean>.setDialogShown(shown: Boolean) { value = shown }
private fun MutableState<Boolean>.setPickerShown(shown: Boolean) { value = shown }
private fun MutableState<Bitmap?>.getQrCode() = value
private fun MutableState<Set<String>>.getSelectedFriends() = value


/**
 * Overwrites the draft text in one step.
 */
private fun writeEditText(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Typed for a non-null Bitmap holder, unlike the nullable holder that QrCodeColumn reads.
 */
private fun writeQrBitmap(state: MutableState<Bitmap>, bitmap: Bitmap) {
    state.value = bitmap
}

private fun writeSelectedInvitees(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

/**
 * These public writers take non-null holder and item types, so they can set a target but cannot
 * clear it to null.
 */
fun writeRemoveTarget(state: MutableState<GroupMemberItem>, item: GroupMemberItem) {
    state.value = item
}

fun writeActionMember(state: MutableState<GroupMemberItem>, item: GroupMemberItem) {
    state.value = item
}

fun writeMuteTarget(state: MutableState<GroupMemberItem>, item: GroupMemberItem) {
    state.value = item
}

/**
 * Closes the dissolve confirmation without sending anything.
 */
@Composable
fun CancelDissolveButton(state: MutableState<Boolean>) {
    TextButton(
        onClick = { writeShowCloseDialog(state, false) },
        content = { Text("取消") }
    )
}

/**
 * Closes the leave confirmation by clearing its flag.
 */
fun hideLeaveDialog(state: MutableState<Boolean>) {
    writeShowLeaveDialog(state, false)
}

@Composable
fun DissolveGroupButton(token: String, groupNo: String, onDissolved: () -> Unit) {
    // Dissolving calls back only on success, so onDissolved() runs after the server accepts the
    // request. On failure nothing here changes and the dialog stays as it was.
    TextButton(
        onClick = {
            GroupApi.dissolveGroup(
                token, groupNo,
                object : ApiClient.ApiCallback {
                    override fun onSuccess(data: JSONObject?) {
                        onDissolved()
                    }

                    override fun onError(code: Int, message: String) {
                    }
                }
            )
        },
        content = { Text("确定") }
    )
}

/**
 * The cancel button of the leave dialog. It only clears the flag.
 */
@Composable
fun CancelLeaveButton(state: MutableState<Boolean>) {
    TextButton(
        onClick = { writeShowLeaveDialog(state, false) },
        content = { Text("取消") }
    )
}

/**
 * One settings row: a title, an optional value and a trailing arrow when the row is clickable.
 * When clickable is false, taps are ignored and no arrow is drawn, which tells the user the row is
 * read-only.
 */
@Composable
private fun SettingsRow(title: String, value: String, clickable: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = clickable, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 16.sp)
        )
        Spacer(Modifier.weight(1f))
        // An empty value hides both the value text and its small gap, so the row then shows only
        // the title and perhaps the arrow.
        if (value.length > 0) {
            // With weight 2 next to the weight-1 spacer, the value may take up to two thirds of
            // the width the title and arrow leave. fill = false lets a short value stay narrow,
            // and longer text is cut to one line with an ellipsis.
            Text(
                text = value,
                modifier = Modifier.weight(2f, false),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 15.sp)
            )
            Spacer(Modifier.width(4.dp))
        }
        // The arrow is tied to clickable, so rows that cannot be tapped never show one.
        if (clickable) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = XinYuTheme.colors.textHint
            )
        }
    }
}

/**
 * Flag writers used by the dissolve and leave cancel buttons.
 */
private fun writeShowCloseDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeShowLeaveDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The announcement row's title, used as that row's heading in GroupSettingsItem.
 */
private const val ANNOUNCEMENT_TITLE = "群公告"

/**
 * 整块分组 item：群名 / 群号（右带复制图标）/ 群二维码 / 群公告（右值）/ 群管理（admin 才显）。
 */
@Composable
fun LazyItemScope.GroupSettingsItem(
    isAdmin: Boolean,
    onManage: () -> Unit,
    nameEditingState: MutableState<String>,
    nameEditSavingState: MutableState<Boolean>,
    nameEditErrorState: MutableState<String?>,
    groupNumber: String,
    clipboardManager: ClipboardManager,
    qrDialogOpenState: MutableState<Boolean>,
    announcementEditingState: MutableState<String>,
    announcementEditSavingState: MutableState<Boolean>,
) {
    // The rows share one surface-coloured column. Dividers start 16dp in and use the background
    // colour, so they show as gaps aligned with the titles.
    Column(
        modifier = Modifier
            .background(XinYuTheme.colors.surface),
    ) {
        // 群名称：箭头仅 admin 显示
        val groupName = nameEditingState.value
        // Remembered once. On a tap it resets the save flag and error holders passed on first
        // composition, and it changes nothing else.
        val openNameEditor = remember {
            {
                onNameClick(nameEditingState, nameEditSavingState, nameEditErrorState)
            }
        }
        // The row shows the value of nameEditingState. Only admins get a clickable row with an
        // arrow.
        SettingsRow(
            title = "群名称",
            value = groupName,
            clickable = isAdmin,
            onClick = openNameEditor,
        )
        HorizontalDivider(
            color = XinYuTheme.colors.background,
            modifier = Modifier.padding(start = 16.dp),
        )

        // 群号：自写 Row（值 + 复制图标），不用 SettingsRow
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The number row is built by hand so it can end in a copy icon instead of
            // SettingsRow's arrow.
            Text(
                text = "群号",
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 16.sp,
                ),
            )
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = groupNumber,
                style = TextStyle(
                    color = XinYuTheme.colors.textHint,
                    fontSize = 15.sp,
                ),
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Rebuilt when the clipboard or number changes, so the icon always copies the number
            // currently shown.
            val copyNumber = remember(clipboardManager, groupNumber) {
                { copyGroupNumber(clipboardManager, groupNumber) }
            }
            // Only the 18dp icon is clickable. Tapping the number text itself does nothing.
            Icon(
                imageVector = Icons.Default.ContentCopy,
                contentDescription = "复制群号",
                tint = XinYuTheme.colors.primary,
                modifier = Modifier
                    .size(18.dp)
                    .clickable(onClick = copyNumber),
            )
        }
        HorizontalDivider(
            color = XinYuTheme.colors.background,
            modifier = Modifier.padding(start = 16.dp),
        )

        // 群二维码
        val openQr = remember { { onQrClick(qrDialogOpenState) } }
        // Every viewer can open the QR dialog. The empty value means the row shows only the title
        // and an arrow.
        SettingsRow(
            title = "群二维码",
            value = "",
            clickable = true,
            onClick = openQr,
        )
        HorizontalDivider(
            color = XinYuTheme.colors.background,
            modifier = Modifier.padding(start = 16.dp),
        )

        // 群公告：为空时显示"正在开发中"；箭头仅 admin 显示
        val announcementValue = announcementEditingState.value.ifEmpty { "正在开发中" }
        // Remembered once. On a tap, onAnnouncementClick resets only its third argument, the
        // announcement save flag; the other two holders are passed but left unchanged.
        val openAnnouncementDialog = remember {
            {
                onAnnouncementClick(
                    announcementEditingState,
                    nameEditSavingState,
                    announcementEditSavingState,
                )
            }
        }
        // Shows the announcement, or a placeholder text when it is empty. As with the name row,
        // only admins can tap it.
        SettingsRow(
            title = ANNOUNCEMENT_TITLE,
            value = announcementValue,
            clickable = isAdmin,
            onClick = openAnnouncementDialog,
        )

        // The management row and its divider exist only for admins. For others the column ends at
        // the announcement row.
        if (isAdmin) {
            HorizontalDivider(
                color = XinYuTheme.colors.background,
                modifier = Modifier.padding(start = 16.dp),
            )
            // 群管理：admin 才显示整行
            val openManager = remember(onManage) { { onManageClick(onManage) } }
            // Tapping calls the onManage passed in, through onManageClick.
            SettingsRow(
                title = "群管理",
                value = "",
                clickable = true,
                onClick = openManager,
            )
        }
    }

    Spacer(modifier = Modifier.height(8.dp))
}

/**
 * Clears the previous save flag and error so the editor does not open showing an old failure. The
 * name holder is left unchanged.
 */
private fun onNameClick(name: MutableState<String>, saving: MutableState<Boolean>, error: MutableState<String?>) {
    // 打开名称编辑：清掉上次的保存状态与错误
    saving.value = false
    error.value = null
}

/**
 * Copies the number and then shows a success notice, the same action as the copy lambda in the
 * groupId settings overload.
 */
private fun copyGroupNumber(clipboardManager: ClipboardManager, number: String) {
    clipboardManager.setText(AnnotatedString(number))
    AppNotice.success("群号已复制")
}

/**
 * Opening the QR dialog only raises its flag. The bitmap comes from elsewhere.
 */
private fun onQrClick(state: MutableState<Boolean>) { state.value = true }

/**
 * Resets only the announcement save flag. The announcement text and the name save flag are left as
 * they are.
 */
private fun onAnnouncementClick(announcement: MutableState<String>, nameSaving: MutableState<Boolean>, saving: MutableState<Boolean>) {
    saving.value = false
}

/**
 * Invokes the callback directly, so the click lambda has a named target.
 */
private fun onManageClick(onManage: () -> Unit) = onManage()


/**
 * Plain writers that loadGroupDetail and the list loaders use to store parsed fields into the
 * caller's holders.
 */
fun writeGroupName(state: MutableState<String>, s: String) {
    state.value = s
}

fun writeGroupAvatar(state: MutableState<String>, s: String) {
    state.value = s
}

fun writeNotice(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeOwnerXinyuId(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeMemberCount(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun writeMyRole(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeMembers(state: MutableState<List<GroupMemberItem>>, list: List<GroupMemberItem>) {
    state.value = list
}

private fun writeFriends(state: MutableState<List<FriendItem>>, list: List<FriendItem>) {
    state.value = list
}

private fun writeMutedAll(mutedAllDelegate: MutableState<Boolean>, value: Boolean) {
    mutedAllDelegate.value = value
}

/**
 * Fetches the group detail and copies each field into its own holder. It shares no state of its
 * own, so any set of holders can be passed in, including new ones whose values are simply
 * discarded.
 */
internal fun loadGroupDetail(
    groupId: String,
    token: String,
    groupNameDelegate: MutableState<String>,
    groupAvatarDelegate: MutableState<String>,
    noticeDelegate: MutableState<String>,
    ownerXinyuIdDelegate: MutableState<String>,
    memberCountDelegate: MutableIntState,
    myRoleDelegate: MutableState<String>,
    mutedAllDelegate: MutableState<Boolean>,
) {
    // An empty id sends no request and leaves every holder unchanged.
    if (groupId.isEmpty()) return
    GroupApi.getGroupDetail(token, groupId, object : ApiClient.ApiCallback {
        override fun onSuccess(data: JSONObject?) {
            // A success without a JSON body also changes nothing. org.json's opt getters then fill
            // in "", 0 or false for any missing key.
            if (data == null) return
            writeGroupName(groupNameDelegate, data.optString("name"))
            writeGroupAvatar(groupAvatarDelegate, data.optString("avatarUrl"))
            writeNotice(noticeDelegate, data.optString("notice"))
            writeOwnerXinyuId(ownerXinyuIdDelegate, data.optString("ownerXinyuId"))
            writeMemberCount(memberCountDelegate, data.optInt("memberCount"))
            // A missing or empty role is stored as "member", so the owner and admin checks fail
            // closed.
            writeMyRole(myRoleDelegate, data.optString("myRole").ifEmpty { "member" })
            writeMutedAll(mutedAllDelegate, data.optBoolean("mutedAll"))
        }

        override fun onError(code: Int, msg: String) = Unit
    })
}

/**
 * Fetches the member list and replaces the holder's list with one parsed from the JSON array.
 */
internal fun loadGroupMembers(
    groupId: String,
    token: String,
    membersDelegate: MutableState<List<GroupMemberItem>>,
) {
    // An empty id sends no request, so the holder keeps its old list.
    if (groupId.isEmpty()) return
    GroupApi.getGroupMembers(token, groupId, object : ApiClient.ApiArrayCallback {
        override fun onSuccess(data: JSONArray?) {
            val members = mutableListOf<GroupMemberItem>()
            if (data != null) {
                for (i in 0 until data.length()) {
                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than the array.
                    val entry = data.optJSONObject(i) ?: continue
                    members.add(
                        GroupMemberItem(
                            xinyuId = entry.optString("xinyuId"),
                            nickname = entry.optString("nickname"),
                            avatarUrl = entry.optString("avatarUrl"),
                            role = entry.optString("role"),
                            muted = entry.optBoolean("muted"),
                        )
                    )
                }
            }
            // Runs even when the array was null, in which case the holder gets an empty list.
            writeMembers(membersDelegate, members)
        }

        override fun onError(code: Int, msg: String) = Unit
    })
}

/**
 * Fetches the current user's friends for the invite dialog and replaces the friends holder's
 * value.
 */
private fun loadGroupFriends(token: String, friendsDelegate: MutableState<List<FriendItem>>) {
    // An empty token sends no request, and the friends list keeps its previous contents.
    if (token.isEmpty()) return
    ImApi.getFriends(token, object : ApiClient.ApiArrayCallback {
        override fun onSuccess(data: JSONArray?) {
            val list = mutableListOf<FriendItem>()
            if (data != null) {
                for (i in 0 until data.length()) {
                    val obj = data.optJSONObject(i) ?: continue
                    list.add(
                        FriendItem(
                            xinyuId = obj.optString("xinyuId"),
                            nickname = obj.optString("nickname"),
                            avatarUrl = obj.optString("avatarUrl")
                        )
                    )
                }
            }
            writeFriends(friendsDelegate, list)
        }

        override fun onError(code: Int, msg: String) = Unit
    })
}

/**
 * Adapter with token first and groupNo second, forwarding to loadGroupDetail's groupId-first
 * order.
 */
internal fun loadDetail(
    token: String, groupNo: String, groupName: MutableState<String>, groupAvatar: MutableState<String>,
    notice: MutableState<String>, ownerXinyuId: MutableState<String>, memberCount: MutableIntState,
    myRole: MutableState<String>, mutedAll: MutableState<Boolean>,
) = loadGroupDetail(groupNo, token, groupName, groupAvatar, notice, ownerXinyuId, memberCount, myRole, mutedAll)

/**
 * Same argument reordering for the member list loader.
 */
internal fun loadMembers(token: String, groupNo: String, members: MutableState<List<GroupMemberItem>>) =
    loadGroupMembers(groupNo, token, members)

// 群管理页的重新加载：名称、我的角色、全员禁言与成员
internal fun loadGroupManage(
    token: String, groupNo: String, groupName: MutableState<String>, myRole: MutableState<String>,
    mutedAll: MutableState<Boolean>, members: MutableState<List<GroupMemberItem>>,
) {
    // New holders take the avatar, notice, owner and count, so this reload keeps only the name,
    // role and muted-all state.
    loadGroupDetail(groupNo, token, groupName, mutableStateOf(""), mutableStateOf(""), mutableStateOf(""), mutableIntStateOf(0), myRole, mutedAll)
    // Both requests are sent at once with no ordering between them, so the member list may update
    // before or after the detail.
    loadGroupMembers(groupNo, token, members)
}

/**
 * Read-only counterparts of the writers above; each returns the holder's current value.
 */
private fun readGroupName(groupNameDelegate: MutableState<String>): String = groupNameDelegate.value

private fun readGroupAvatar(groupAvatarDelegate: MutableState<String>): String = groupAvatarDelegate.value

private fun readNotice(noticeDelegate: MutableState<String>): String = noticeDelegate.value

private fun readOwnerXinyuId(ownerXinyuIdDelegate: MutableState<String>): String = ownerXinyuIdDelegate.value

private fun readMemberCount(memberCountDelegate: MutableIntState): Int = memberCountDelegate.intValue

private fun readMembers(membersDelegate: MutableState<List<GroupMemberItem>>): List<GroupMemberItem> =
    membersDelegate.value

private fun readShowNameDialog(state: MutableState<Boolean>): Boolean = state.value

internal fun writeShowNameDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowNoticeDialog(state: MutableState<Boolean>): Boolean = state.value

internal fun writeShowNoticeDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readEditText(state: MutableState<String>): String = state.value

private fun readSaving(state: MutableState<Boolean>): Boolean = state.value

internal fun writeSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowQrDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowQrDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readQrBitmap(state: MutableState<Bitmap?>): Bitmap? = state.value

private fun readShowInviteDialog(state: MutableState<Boolean>): Boolean = state.value

internal fun writeShowInviteDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFriends(friendsDelegate: MutableState<List<FriendItem>>): List<FriendItem> =
    friendsDelegate.value

private fun readSelectedInvitees(state: MutableState<Set<String>>): Set<String> = state.value

private fun readRemoveTarget(state: MutableState<GroupMemberItem?>): GroupMemberItem? = state.value

private fun readActionMember(state: MutableState<GroupMemberItem?>): GroupMemberItem? = state.value

private fun readMuteTarget(state: MutableState<GroupMemberItem?>): GroupMemberItem? = state.value

private fun readMutedAll(mutedAllDelegate: MutableState<Boolean>): Boolean = mutedAllDelegate.value

private fun readShowCloseDialog(state: MutableState<Boolean>): Boolean = state.value

private fun readShowLeaveDialog(state: MutableState<Boolean>): Boolean = state.value

/**
 * Registers a GroupEventListener built from the given holders and returns the matching disposal.
 * It is meant to be returned from a DisposableEffect body with that effect's scope, so the
 * listener lives exactly as long as the effect.
 */
internal fun groupEventListenerEffect(
    groupId: String,
    onBack: () -> Unit,
    token: String,
    groupNameDelegate: MutableState<String>,
    groupAvatarDelegate: MutableState<String>,
    noticeDelegate: MutableState<String>,
    ownerXinyuIdDelegate: MutableState<String>,
    memberCountDelegate: MutableIntState,
    myRoleDelegate: MutableState<String>,
    mutedAllDelegate: MutableState<Boolean>,
    membersDelegate: MutableState<List<GroupMemberItem>>,
    disposableEffectScope: DisposableEffectScope,
): DisposableEffectResult {
    // The listener keeps the same holders that the screen renders, so events that update group
    // data write straight into the visible state.
    val listener = GroupEventListener(
        groupNo = groupId,
        onGroupClosed = onBack,
        token = token,
        groupName = groupNameDelegate,
        groupAvatar = groupAvatarDelegate,
        notice = noticeDelegate,
        ownerXinyuId = ownerXinyuIdDelegate,
        memberCount = memberCountDelegate,
        myRole = myRoleDelegate,
        mutedAll = mutedAllDelegate,
        members = membersDelegate
    )
    // Registration and removal go through WebSocketManager.getInstance() and use the same listener
    // object.
    WebSocketManager.getInstance().addListener(listener)
    // onDispose removes the exact instance added above, so re-entering composition cannot leave
    // two listeners running.
    return disposableEffectScope.onDispose {
        WebSocketManager.getInstance().removeListener(listener)
    }
}

/**
 * Handles the picker result for a new group avatar. readAndUploadAvatar receives the avatar holder
 * and runs on the IO dispatcher in the given scope.
 */
internal fun uploadPickedGroupAvatar(
    scope: CoroutineScope,
    context: Context,
    token: String,
    groupId: String,
    groupAvatarDelegate: MutableState<String>,
    uri: Uri?,
) {
    // A null Uri is what GetContent returns when the user cancels, and it ends the handler without
    // starting work.
    if (uri == null) return
    // Passing Dispatchers.IO to launch means the whole upload runs off the main thread, and the
    // scope's cancellation also cancels it.
    scope.launch(Dispatchers.IO) {
        readAndUploadAvatar(context, uri, token, groupId, groupAvatarDelegate)
    }
}

/**
 * Adds the settings list's five sections in a fixed order under stable string keys, so the list
 * keeps each section's state when data changes.
 */
internal fun groupSettingsItems(
    canOperate: Boolean,
    pickAvatarLauncher: ManagedActivityResultLauncher<String, Uri?>,
    groupAvatarDelegate: MutableState<String>,
    groupNameDelegate: MutableState<String>,
    groupId: String,
    onBack: () -> Unit,
    noticeDelegate: MutableState<String>,
    showEditNameDelegate: MutableState<Boolean>,
    clipboardManager: ClipboardManager,
    showEditNoticeDelegate: MutableState<Boolean>,
    showCategorySheetDelegate: MutableState<Boolean>,
    showQrDialogDelegate: MutableState<Boolean>,
    token: String,
    memberCountDelegate: MutableIntState,
    myRoleDelegate: MutableState<String>,
    friendsDelegate: MutableState<List<FriendItem>>,
    showInviteSheetDelegate: MutableState<Boolean>,
    membersDelegate: MutableState<List<GroupMemberItem>>,
    myXinyuId: String,
    selectedMemberDelegate: MutableState<GroupMemberItem?>,
    showMemberMenuDelegate: MutableState<Boolean>,
    isMuted: Boolean,
    mutedAllDelegate: MutableState<Boolean>,
    operationLoadingDelegate: MutableState<Boolean>,
    lazyListScope: LazyListScope,
) {
    // this is the LazyItemScope of the item, passed explicitly because GroupHeaderItem takes it as
    // a parameter.
    lazyListScope.item("header") {
        GroupHeaderItem(canOperate, pickAvatarLauncher, groupAvatarDelegate, groupNameDelegate, groupId, this)
    }
    lazyListScope.item("rows") {
        // GroupSettingsItem's arguments are positional, so each state goes into the slot at its
        // position. onBack fills the onManage slot, and a new holder remembered in this item fills
        // the error slot.
        GroupSettingsItem(canOperate, onBack, groupNameDelegate, showEditNameDelegate, remember { mutableStateOf(null) }, groupId, clipboardManager, showQrDialogDelegate, noticeDelegate, showEditNoticeDelegate)
    }
    lazyListScope.item("members_header") {
        // The invite header gets its own selection set, created once per item and remembered
        // across recompositions.
        InviteFriendItem(token, memberCountDelegate, remember { mutableStateOf(emptySet()) }, friendsDelegate, showInviteSheetDelegate)
    }
    lazyListScope.item("members_grid") {
        // The id holder is recreated only when myXinyuId changes, and the role is passed as a
        // plain string read at this recomposition.
        MemberGrid(myRoleDelegate.value, membersDelegate, remember(myXinyuId) { mutableStateOf(myXinyuId) }, selectedMemberDelegate)
    }
    lazyListScope.item("actions") {
        // The last section shows the mute notices and the loading spinner, using the given flags.
        MuteStatusItem(isMuted, mutedAllDelegate, operationLoadingDelegate, this)
    }
}

// 头部：群头像（可操作者点击更换）、群名与群号
@Composable
private fun GroupHeaderItem(
    canOperate: Boolean, pickAvatarLauncher: ManagedActivityResultLauncher<String, Uri?>, groupAvatarDelegate: MutableState<String>,
    groupNameDelegate: MutableState<String>, groupId: String, itemScope: LazyItemScope,
) {
    // Avatar, name and number are stacked and centred with 16dp padding on every side.
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The avatar is clickable only for users who can operate on the group. A tap launches the
        // image picker, filtered to image MIME types.
        AvatarImage(avatarUrl = groupAvatarDelegate.value, size = 64.dp, modifier = Modifier.clickable(enabled = canOperate) { pickAvatarLauncher.launch("image/*") })
        Text(groupNameDelegate.value, color = XinYuTheme.colors.textPrimary, fontSize = 17.sp)
        Text("群号：$groupId", color = XinYuTheme.colors.textSecondary, fontSize = 13.sp)
    }
}

// 底部：禁言提示，操作进行中显示转圈
@Composable
private fun MuteStatusItem(
    isMuted: Boolean, mutedAllDelegate: MutableState<Boolean>, operationLoadingDelegate: MutableState<Boolean>, itemScope: LazyItemScope,
) {
    // Shown if either flag is set, and the muted-all text takes precedence. Example: isMuted true
    // with mutedAll false gives the personal-mute text, and mutedAll true gives the group text
    // either way.
    if (isMuted || mutedAllDelegate.value) {
        Text(if (mutedAllDelegate.value) "全员禁言中" else "你已被禁言", color = XinYuTheme.colors.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
    }
    // The spinner is independent of the mute text, so both can show at the same time.
    if (operationLoadingDelegate.value) CircularProgressIndicator(modifier = Modifier.padding(16.dp))
}

/**
 * Settings screen driven by GroupApi and a GroupDetail snapshot. It shows a full-screen loading or
 * error state first, then a list of owner-only and admin-level controls and a stack of member
 * dialogs. Requests start only after the current user's xinyuId is known.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class)
fun GroupSettingsScreen(
    groupId: String,
    onBack: () -> Unit,
) {
    // Stays null until SessionManager yields a user. Until then operatorId is empty, and no role
    // check below can pass.
    val currentUser = remember { mutableStateOf<User?>(null) }
    // Null until the first successful load. All the ownership and switch values below are read
    // through it and fall back to false or empty.
    val detail = remember { mutableStateOf<GroupDetail?>(null) }
    // Starts true and is cleared the moment loadDetail sends a request, not when the response
    // arrives. It therefore covers only the time before a user id is available.
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val editName = remember { mutableStateOf("") }
    // The members shown in the grid and the transfer list. Success callbacks patch entries in
    // place with copy, and a reload replaces the whole list.
    val memberList = remember { mutableStateOf<List<GroupMemberItem>>(emptyList()) }
    val memberCount = remember { mutableIntStateOf(0) }
    val addMembers = remember { mutableStateOf<List<GroupMemberItem>>(emptyList()) }
    val addSelected = remember { mutableStateOf<List<String>>(emptyList()) }
    // When set to a non-blank value, the share dialog opens showing this token and offering to
    // copy it.
    val inviteToken = remember { mutableStateOf<String?>(null) }
    val shareInviteToken = remember { mutableStateOf<String?>(null) }
    val loadingMute = remember { mutableStateOf(false) }
    val mutedByMe = remember { mutableStateOf<List<GroupMemberItem>>(emptyList()) }
    val announcementDraft = remember { mutableStateOf("") }
    val showAnnoList = remember { mutableStateOf(false) }
    val actionTarget = remember { mutableStateOf<GroupMemberItem?>(null) }
    val moveTarget = remember { mutableStateOf<GroupMemberItem?>(null) }
    val muteTarget = remember { mutableStateOf<GroupMemberItem?>(null) }
    // The mute-hours text is kept between mute dialogs, so the next dialog starts with the last
    // value typed.
    val muteHours = remember { mutableStateOf("") }
    val transferTarget = remember { mutableStateOf<GroupMemberItem?>(null) }
    val showTransferDialog = remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // Constructed during each composition rather than remembered, so every recomposition uses a
    // new SessionManager for the token and user.
    val session = SessionManager(LocalContext.current)
    val token = session.token.orEmpty()

    // Requests the detail snapshot through groupDetailResult, which fetches the members after the
    // detail, and applies it in one callback. A failure at either step lands in onError and
    // switches the screen to its error view.
    fun loadDetail(operatorId: String) {
        // The loading flag is cleared before the request, so the list or error layout replaces the
        // spinner on the next frame.
        if (loading.value) {
            loading.value = false
        }
        GroupApi.getGroupDetail(
            token,
            groupId,
            groupDetailResult(token, groupId, object : GroupResultCallback<GroupDetail> {
                override fun onSuccess(data: GroupDetail) {
                    // Storing the snapshot drives every derived value below, including ownership,
                    // admin rights and the switch states.
                    detail.value = data
                    loadError.value = null
                    addMembers.value = data.members
                    memberList.value = data.members
                    memberCount.value = data.memberCount
                    // Every reload overwrites the name field with the server's name, replacing any
                    // unsaved text typed there.
                    editName.value = data.name
                    // Uses the snapshot's token when it is not blank, otherwise the token kept in
                    // shareInviteToken. A non-blank result opens the share dialog.
                    inviteToken.value =
                        if (data.inviteToken.isNullOrBlank()) {
                            shareInviteToken.value
                        } else {
                            data.inviteToken
                        }
                    // A reload also drops any pending add selection.
                    addSelected.value = emptyList()
                }

                // Setting the message makes the next composition return early into the error view
                // with its retry button.
                override fun onError(code: Int, message: String) {
                    loadError.value = message
                }
            }),
        )
    }

    // Sends a profile change through GroupApi.updateGroup with the name, avatar URL and
    // announcement arguments. The success path reloads the whole snapshot rather than patching
    // fields.
    fun updateGroup(
        operatorId: String,
        nextName: String? = null,
        nextAvatarUrl: String? = null,
        nextAnnouncement: String? = null,
        nextForbidAll: Boolean? = null,
        nextJoinVerify: Boolean? = null,
        nextAllowInvite: Boolean? = null,
    ) {
        // Turns on the saving spinner at the bottom of the screen and the in-progress label on the
        // name save button.
        saving.value = true
        GroupApi.updateGroup(
            token,
            groupId,
            nextName,
            nextAvatarUrl,
            nextAnnouncement,
            groupResult(object : GroupResultCallback<GroupDetail?> {
                override fun onSuccess(data: GroupDetail?) {
                    // On success the flag is cleared and the snapshot reloaded, so the switches
                    // and texts show what the server now holds.
                    saving.value = false
                    loadDetail(operatorId)
                }

                // On failure the message is shown in the error line at the bottom, and the screen
                // keeps its previous snapshot.
                override fun onError(code: Int, message: String) {
                    saving.value = false
                    error.value = message
                }
            }, null),
        )
    }

    // Removes a member after the confirmation dialog. Success closes the dialog and reloads, and
    // an error keeps the dialog open and shows the message.
    fun doMove(target: GroupMemberItem) {
        // The operator id is read when the removal starts, so the reload after success uses the
        // user known at that moment.
        val operatorId = currentUser.value?.xinyuId.orEmpty()
        GroupApi.removeMember(
            token,
            groupId,
            target.xinyuId,
            groupResult(object : GroupResultCallback<Unit> {
                override fun onSuccess(data: Unit) {
                    // Clearing the move target closes the confirmation dialog before the reload
                    // runs.
                    setMoveTarget(moveTarget, null)
                    loadDetail(operatorId)
                }

                override fun onError(code: Int, message: String) {
                    error.value = message
                }
            }, Unit),
        )
    }

    // Loads the current user once per groupId. If a user is already held it does nothing, which
    // keeps a user set by the retry button.
    LaunchedEffect(groupId) {
        // Returning early leaves the existing user in place, so the second and third effects are
        // not restarted by a redundant write.
        if (currentUser.value != null) return@LaunchedEffect
        currentUser.value = session.currentUser
    }

    // Keyed on the group and the user id, so it runs again when the user id first becomes
    // available and whenever either key changes.
    LaunchedEffect(groupId, currentUser.value?.xinyuId) {
        val operatorId = currentUser.value?.xinyuId
        // Without a non-blank user id no request is sent, and the loading spinner stays up until
        // one appears.
        if (operatorId.isNullOrBlank()) return@LaunchedEffect
        loadError.value = null
        loadDetail(operatorId)
    }

    // A failure only clears the loading flag and leaves the previous list in place.
    LaunchedEffect(groupId, currentUser.value?.xinyuId) {
        val userId = currentUser.value?.xinyuId
        if (userId.isNullOrBlank()) return@LaunchedEffect
        // The mute flag is raised before a separate detail-and-members fetch whose only result
        // kept is the list of muted members.
        loadingMute.value = true
        GroupApi.getGroupDetail(
            token,
            groupId,
            groupDetailResult(token, groupId, object : GroupResultCallback<GroupDetail> {
                override fun onSuccess(data: GroupDetail) {
                    // Keeps only members whose muted flag is set, e.g. three muted out of ten
                    // gives a list of three.
                    mutedByMe.value = data.members.filter { it.muted }
                    loadingMute.value = false
                }

                override fun onError(code: Int, message: String) {
                    loadingMute.value = false
                }
            }),
        )
    }

    // Recomputed on every recomposition from the current user. It is empty until SessionManager
    // provides a user.
    val operatorId = currentUser.value?.xinyuId.orEmpty()
    // Prefers the name field's text, then the snapshot's name, then a default title text when
    // there is no snapshot.
    val groupName = editName.value.ifBlank { detail.value?.name ?: "群聊" }
    // The announcement trimmed of surrounding whitespace, or empty when there is no snapshot or no
    // announcement.
    val announcement = detail.value?.announcement?.trim().orEmpty()
    // Owner status compares the snapshot's owner id with the operator id, so it becomes true only
    // after a snapshot has loaded.
    val isOwner = detail.value?.ownerXinyuId == operatorId
    // Admin status is true only when the snapshot's admin id collection contains the operator.
    // groupDetailResult builds that collection from members whose role is "admin".
    val isAdmin = detail.value?.adminXinyuIds?.contains(operatorId) == true
    // Group-wide settings are owner-only, while member actions (remove, mute, role changes) are
    // open to owners and admins alike.
    val canManageGroup = isOwner
    val canManageAnyMember = isOwner || isAdmin
    val forbidAll = detail.value?.forbidAll == true
    // Appends the name in full-width parentheses when the name is not blank. Example: a group
    // named "Team" gives "群聊设置（Team）".
    val title =
        buildString {
            append("群聊设置")
            if (groupName.isNotBlank()) append("（$groupName）")
        }

    // While loading or after a load error, only this status layout is composed and the function
    // returns. None of the dialogs below are composed during that time.
    if (loading.value || loadError.value != null) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(XinYuTheme.colors.surface)
                    .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (loading.value) {
                CircularProgressIndicator()
            } else {
                Text(
                    text = loadError.value ?: "加载群设置失败",
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 15.sp,
                    maxLines = 3,
                )
                // Retry first tries to obtain a user when none is held, then reloads with that
                // user's id. If a user id is already known it clears the error and reloads
                // directly.
                TextButton(
                    onClick = {
                        val uid = currentUser.value?.xinyuId
                        if (uid.isNullOrBlank()) {
                            // When the session still has no user, or the user's id is blank, the
                            // error is cleared and no request is sent. The next composition then
                            // shows the list with whatever data is held.
                            session.currentUser.let { data ->
                                    currentUser.value = data
                                    loadError.value = null
                                    data?.xinyuId?.takeIf { it.isNotBlank() }?.let { loadDetail(it) }
                            }
                        } else {
                            loadError.value = null
                            loadDetail(uid)
                        }
                    },
                ) { Text("重试", color = XinYuTheme.colors.info) }
                TextButton(onClick = onBack) { Text("返回", color = XinYuTheme.colors.info) }
            }
        }
        // The early return ends this composition here, so a later state change is needed before
        // the list appears.
        return
    }

    // The main list: title, owner-only name editor, announcement entry, three switches and the
    // member grid.
    LazyColumn(modifier = Modifier.fillMaxSize().background(XinYuTheme.colors.surface)) {
        item {
            Text(
                text = title,
                fontSize = 17.sp,
                color = XinYuTheme.colors.textPrimary,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }
                // The name editor exists only for the owner. Admins and members never see it.
                if (canManageGroup) {
            item {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(text = "更改群名", fontSize = 16.sp, color = XinYuTheme.colors.textPrimary)
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextField(
                            value = editName.value,
                            onValueChange = { editName.value = it },
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            singleLine = true,
                            colors =
                                TextFieldDefaults.colors(
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    focusedIndicatorColor = XinYuTheme.colors.divider,
                                    unfocusedIndicatorColor = XinYuTheme.colors.divider,
                                ),
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // Sends the trimmed field text as the new name. There is no empty check
                        // here, so an all-space entry is sent as an empty name.
                        TextButton(
                            onClick = {
                                updateGroup(
                                    operatorId,
                                    nextName = editName.value.trim(),
                                )
                            },
                        ) { Text(if (saving.value) "保存中" else "保存") }
                    }
                }
            }
        }
        item {
            Text(
                text = "群公告",
                color = XinYuTheme.colors.textSecondary,
                fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
        // The label depends on ownership, but only the owner's tap does anything: it seeds the
        // draft with the current announcement and opens the dialog.
        item {
            Text(
                text = if (canManageGroup) "更多" else "公告",
                color = XinYuTheme.colors.info,
                fontSize = 15.sp,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The draft is seeded before the flag is set, so the dialog opens with
                            // the saved announcement rather than a stale draft.
                            if (canManageGroup) {
                                announcementDraft.value = announcement
                                showAnnoList.value = true
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                textAlign = TextAlign.Center,
            )
        }
        item {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("全员禁言", color = XinYuTheme.colors.textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
                // The switch shows the snapshot's muted-all flag. A tap sends an update and the
                // switch moves only after the reload brings a new snapshot, because checked is
                // never set locally.
                Switch(
                    checked = forbidAll,
                    enabled = canManageGroup,
                    onCheckedChange = { v ->
                        if (!canManageGroup) return@Switch
                        updateGroup(operatorId, nextForbidAll = v)
                    },
                )
            }
        }
        item {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("加群验证", color = XinYuTheme.colors.textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
                // Join verification is read from the snapshot and treated as off when the value is
                // null.
                Switch(
                    checked = detail.value?.joinVerify == true,
                    enabled = canManageGroup,
                    onCheckedChange = { v ->
                        if (!canManageGroup) return@Switch
                        updateGroup(operatorId, nextJoinVerify = v)
                    },
                )
            }
        }
        item {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("允许成员邀请", color = XinYuTheme.colors.textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
                // Member invitations follow the same pattern: a null value shows as off, and only
                // the owner can toggle it.
                Switch(
                    checked = detail.value?.allowInvite == true,
                    enabled = canManageGroup,
                    onCheckedChange = { v ->
                        if (!canManageGroup) return@Switch
                        updateGroup(operatorId, nextAllowInvite = v)
                    },
                )
            }
        }
        item {
            Text(
                text = "群成员",
                color = XinYuTheme.colors.textSecondary,
                fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
        item {
            // Wraps members into rows of at most four, each 64dp wide with a 12dp gap after it.
            FlowRow(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), maxItemsInEachRow = 4) {
                memberList.value.forEach { member ->
                    Column(
                        modifier =
                            Modifier
                                .padding(end = 12.dp)
                                .width(64.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        AvatarImage(
                            avatarUrl = member.avatarUrl,
                            size = 56.dp,
                            modifier =
                                Modifier
                                    .size(56.dp)
                                    .then(
                                        if (canManageAnyMember) {
                                            // Owners and admins can tap or long-press any avatar,
                                            // including their own, to open the member action
                                            // dialog. Ripple feedback is turned off.
                                            Modifier.combinedClickable(
                                                indication = null,
                                                interactionSource = remember { MutableInteractionSource() },
                                                onClick = { actionTarget.value = member },
                                                onLongClick = { actionTarget.value = member },
                                            )
                                        } else {
                                            Modifier
                                        },
                                    ),
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = member.nickname.ifBlank { member.xinyuId },
                            color = XinYuTheme.colors.textPrimary,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        item {
            Spacer(modifier = Modifier.height(80.dp))
        }
    }

    if (!inviteToken.value.isNullOrBlank()) {
        // Shows the group name and the raw token. Copy puts the token on the clipboard and closes
        // the dialog, and cancelling just clears the token.
        AlertDialog(
            onDismissRequest = { inviteToken.value = null },
            title = { Text(text = "分享邀请链接") },
            text = {
                val addr = inviteToken.value.orEmpty()
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("群：$groupName", color = XinYuTheme.colors.textPrimary)
                    Text("链接 token：$addr", color = XinYuTheme.colors.textSecondary, fontSize = 12.sp)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(inviteToken.value.orEmpty()))
                        inviteToken.value = null
                    },
                ) { Text("复制", color = XinYuTheme.colors.info) }
            },
            dismissButton = {
                TextButton(onClick = { inviteToken.value = null }) { Text("取消", color = XinYuTheme.colors.info) }
            },
        )
    }

    // The dialog also requires owner status, so it disappears if ownership is lost while it is
    // open. Saving sends the trimmed draft and closes the dialog at once, without waiting for the
    // result.
    if (showAnnoList.value && canManageGroup) {
        AlertDialog(
            onDismissRequest = { showAnnoList.value = false },
            title = { Text(text = "群公告") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(text = announcement.ifBlank { "（空）" }, color = XinYuTheme.colors.textPrimary)
                    TextField(
                        value = announcementDraft.value,
                        onValueChange = { announcementDraft.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = false,
                    )
                    Text(text = "保存后可新增/修改公告", color = XinYuTheme.colors.textSecondary, fontSize = 12.sp)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        updateGroup(operatorId, nextAnnouncement = announcementDraft.value.trim())
                        showAnnoList.value = false
                    },
                ) { Text("保存", color = XinYuTheme.colors.info) }
            },
            dismissButton = {
                TextButton(onClick = { showAnnoList.value = false }) { Text("取消", color = XinYuTheme.colors.info) }
            },
        )
    }

    val actionMember = actionTarget.value
    // The dialog is shown only while the user can still manage members. If rights are lost on a
    // reload, it vanishes even though actionTarget is still set.
    if (actionMember != null && canManageAnyMember) {
        AlertDialog(
            onDismissRequest = { setActionTarget(actionTarget, null) },
            title = {
                Text(
                    "管理成员：${actionMember.nickname.ifBlank { actionMember.xinyuId }}",
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
                )
            },
            text = {
                Column {
                    // Only the owner may change admin roles, and never the owner's own role.
                    if (isOwner && actionMember.role != "owner") {
                        Text(
                            text = if (actionMember.role == "admin") "取消管理员" else "设为管理员",
                            style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 15.sp),
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // setAdmin is the inverse of the member's current admin
                                        // status, so the same row promotes plain members and
                                        // demotes admins.
                                        val setAdmin = actionMember.role != "admin"
                                        GroupApi.setAdmin(
                                            token,
                                            groupId,
                                            actionMember.xinyuId,
                                            setAdmin,
                                            groupResult(object : GroupResultCallback<Unit> {
                                                override fun onSuccess(data: Unit) {
                                                    // On success the member's role is patched locally,
                                                    // then the snapshot is reloaded. Example: promoting
                                                    // a "member" changes their role to "admin" at once,
                                                    // before the reload confirms it.
                                                    memberList.value = memberList.value.map { m ->
                                                        if (m.xinyuId == actionMember.xinyuId) m.copy(role = if (setAdmin) "admin" else "member") else m
                                                    }
                                                    // The action dialog closes only after success. On
                                                    // error it stays open and the message appears at the
                                                    // bottom.
                                                    setActionTarget(actionTarget, null)
                                                    loadDetail(operatorId)
                                                }

                                                override fun onError(code: Int, message: String) {
                                                    error.value = message
                                                }
                                            }, Unit),
                                        )
                                    }
                                    .padding(vertical = 12.dp),
                        )
                    }
                    Text(
                        text = if (actionMember.muted) "解除禁言" else "禁言",
                        style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 15.sp),
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // A muted member is unmuted directly with flag false and 0
                                    // minutes. An unmuted member gets the duration dialog instead.
                                    if (actionMember.muted) {
                                        GroupApi.muteMember(
                                            token,
                                            groupId,
                                            actionMember.xinyuId,
                                            false,
                                            0,
                                            groupResult(object : GroupResultCallback<Unit> {
                                                // After a successful unmute, only the local member
                                                // entry is patched. No reload follows, so the
                                                // snapshot still holds the old value.
                                                override fun onSuccess(data: Unit) {
                                                    setActionTarget(actionTarget, null)
                                                    memberList.value = memberList.value.map { m ->
                                                        if (m.xinyuId == actionMember.xinyuId) m.copy(muted = false) else m
                                                    }
                                                }

                                                // An unmute error leaves the dialog open and shows
                                                // the server's message.
                                                override fun onError(code: Int, message: String) {
                                                    error.value = message
                                                }
                                            }, Unit),
                                        )
                                    } else {
                                        // Muting asks for a duration in a separate dialog.
                                        setMuteTarget(muteTarget, actionMember)
                                    }
                                }
                                .padding(vertical = 12.dp),
                    )
                    // Removal is confirmed in a second dialog. This row only swaps the action
                    // dialog for that confirmation.
                    Text(
                        text = "移出群聊",
                        style = TextStyle(color = AntdDanger, fontSize = 15.sp),
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Clearing the action target first means only the removal
                                    // confirmation stays on screen.
                                    setActionTarget(actionTarget, null)
                                    setMoveTarget(moveTarget, actionMember)
                                }
                                .padding(vertical = 12.dp),
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { setActionTarget(actionTarget, null) }) { Text("取消", color = XinYuTheme.colors.info) }
            },
        )
    }

    val moving = moveTarget.value
    // The confirmation also requires member-management rights. At confirm time, moveTarget is read
    // again before doMove is called.
    if (moving != null && canManageAnyMember) {
        AlertDialog(
            onDismissRequest = { setMoveTarget(moveTarget, null) },
            title = { Text("移出群聊") },
            text = {
                Text("确定将「${moving.nickname.ifBlank { moving.xinyuId }}」移出群聊吗？", fontSize = 14.sp)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val target = moveTarget.value
                        if (target != null) doMove(target)
                    },
                ) { Text("移除", color = Color(0xFFFF453A)) }
            },
            dismissButton = {
                TextButton(onClick = { setMoveTarget(moveTarget, null) }) { Text("取消", color = XinYuTheme.colors.info) }
            },
        )
    }

    // Asks how many hours to mute, turns valid input into minutes and sends the mute. Success
    // patches the member locally and closes the dialog.
    val muteTargetValue = muteTarget.value
    if (muteTargetValue != null && canManageAnyMember) {
        AlertDialog(
            onDismissRequest = { setMuteTarget(muteTarget, null) },
            title = {
                Text(
                    text = "禁言「${muteTargetValue.nickname.ifEmpty { muteTargetValue.xinyuId }}」",
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
                )
            },
            text = {
                Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    Text(text = "禁言时长（小时）", color = XinYuTheme.colors.textSecondary, fontSize = 13.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    // The text is parsed with toIntOrNull after trimming. Values above 35,791,394
                    // hours still parse, but the Int product with 60 then wraps.
                    TextField(
                        value = muteHours.value,
                        onValueChange = { muteHours.value = it },
                        singleLine = true,
                        placeholder = { Text("例如：1 / 3 / 8") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val target = muteTargetValue
                        val hours = muteHours.value.trim().toIntOrNull()
                        if (hours == null || hours <= 0) {
                            // Empty, non-numeric, decimal, zero or negative input stops here and
                            // leaves the dialog open. A valid "8" is sent as 8 × 60 = 480
                            // minutes.
                            error.value = "请输入有效的禁言小时数"
                            return@TextButton
                        }
                        val durationMinutes = hours * 60
                        GroupApi.muteMember(
                            token,
                            groupId,
                            target.xinyuId,
                            true,
                            durationMinutes,
                            groupResult(object : GroupResultCallback<Unit> {
                                override fun onSuccess(data: Unit) {
                                    // Only the member's muted flag is patched locally, and the
                                    // snapshot is not reloaded.
                                    memberList.value = memberList.value.map { m -> if (m.xinyuId == target.xinyuId) m.copy(muted = true) else m }
                                    setMuteTarget(muteTarget, null)
                                }

                                override fun onError(code: Int, message: String) {
                                    error.value = message
                                }
                            }, Unit),
                        )
                    },
                ) { Text("禁言", color = Color(0xFFFF9F0A)) }
            },
            dismissButton = {
                TextButton(onClick = { setMuteTarget(muteTarget, null) }) { Text("取消", color = XinYuTheme.colors.info) }
            },
        )
    }

    // Lists every member except the current owner. Picking one closes this list and opens the
    // confirmation below.
    if (showTransferDialog.value) {
        AlertDialog(
            onDismissRequest = { showTransferDialog.value = false },
            title = { Text(text = "转让群主") },
            text = {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().height(300.dp),
                ) {
                    // Members are matched to the owner by xinyuId. Without a snapshot the owner id
                    // is null, so nobody is filtered out.
                    items(memberList.value.filterNot { it.xinyuId == detail.value?.ownerXinyuId }) { m ->
                        Text(
                            text = m.nickname.ifBlank { m.xinyuId },
                            color = XinYuTheme.colors.textPrimary,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Setting the target opens the confirmation dialog, and the
                                    // list closes in the same tap.
                                    transferTarget.value = m
                                    showTransferDialog.value = false
                                }
                                .padding(12.dp),
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showTransferDialog.value = false }) { Text("关闭", color = XinYuTheme.colors.info) } },
        )
    }

    val transfer = transferTarget.value
    if (transfer != null) {
        // Confirming calls transferOwner. Success clears the target and reloads, which moves
        // ownership rights to the new owner. An error keeps the dialog open and shows the message.
        AlertDialog(
            onDismissRequest = { transferTarget.value = null },
            title = { Text(text = "转让群主") },
            text = {
                Column {
                    Text(
                        text = "确定将群主转让给 ${transfer.nickname.ifBlank { transfer.xinyuId }} ？",
                        color = XinYuTheme.colors.textSecondary,
                        fontSize = 14.sp,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        GroupApi.transferOwner(
                            token,
                            groupId,
                            transfer.xinyuId,
                            groupResult(object : GroupResultCallback<GroupDetail?> {
                                // After the reload, isOwner becomes false for the old owner, which
                                // hides the owner-only rows.
                                override fun onSuccess(data: GroupDetail?) {
                                    transferTarget.value = null
                                    loadDetail(operatorId)
                                }

                                override fun onError(code: Int, message: String) {
                                    error.value = message
                                }
                            }, null),
                        )
                    },
                ) { Text("确认", color = XinYuTheme.colors.info) }
            },
            dismissButton = {
                TextButton(onClick = { transferTarget.value = null }) { Text("取消", color = XinYuTheme.colors.info) }
            },
        )
    }

    // The spinner is tied to the saving flag, which only updateGroup raises.
    AnimatedVisibility(visible = saving.value) {
        CircularProgressIndicator(modifier = Modifier.padding(16.dp))
    }
    // The error line shows the last message from any failed action.
    AnimatedVisibility(visible = error.value != null) {
        Text(
            text = error.value.orEmpty(),
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            fontSize = 13.sp,
        )
    }
}

/**
 * Setting a member opens the action dialog, and null closes it.
 */
private fun setActionTarget(state: MutableState<GroupMemberItem?>, member: GroupMemberItem?) {
    state.value = member
}

private fun setMoveTarget(state: MutableState<GroupMemberItem?>, member: GroupMemberItem?) {
    state.value = member
}

// ── 群设置 GroupSettingsScreen(groupId, onBack) 用到的类型 ──

/** 带类型的结果回调，经 groupResult / groupDetailResult 接到 ApiClient.ApiCallback。 */
interface GroupResultCallback<T> {
    fun onSuccess(data: T)
    fun onError(code: Int, message: String)
}

/** 群资料与成员合成的一份快照。 */
data class GroupDetail(
    val members: List<GroupMemberItem>,
    val memberCount: Int,
    val name: String,
    val inviteToken: String?,
    val announcement: String?,
    val ownerXinyuId: String?,
    val adminXinyuIds: Collection<String>?,
    val forbidAll: Boolean,
    val joinVerify: Boolean?,
    val allowInvite: Boolean?,
)

/**
 * Adapts a JSON callback to a typed one by ignoring the response body and always passing the fixed
 * value given, such as Unit or null.
 */
private fun <T> groupResult(cb: GroupResultCallback<T>, value: T) = object : ApiClient.ApiCallback {
    /**
     * The JSON payload is discarded, so success callbacks built this way cannot read any field
     * from the response.
     */
    override fun onSuccess(data: JSONObject?) = cb.onSuccess(value)
    override fun onError(code: Int, msg: String) = cb.onError(code, msg)
}

// 群资料到达后再取成员，合成 GroupDetail
private fun groupDetailResult(token: String, groupNo: String, cb: GroupResultCallback<GroupDetail>) = object : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        // A missing detail body becomes an empty object, so the snapshot falls back to a count of
        // 0, empty strings and false.
        val d = data ?: JSONObject()
        // Members are requested only after the detail succeeds. A detail error ends the chain
        // without a member request.
        GroupApi.getGroupMembers(token, groupNo, object : ApiClient.ApiArrayCallback {
            override fun onSuccess(data: JSONArray?) {
                // Builds members from the array, skipping non-object entries. A null array gives
                // an empty list, so the snapshot has no members and no admins.
                val members = (0 until (data?.length() ?: 0)).mapNotNull { data?.optJSONObject(it) }.map {
                    GroupMemberItem(it.optString("xinyuId"), it.optString("nickname"), it.optString("avatarUrl"), it.optString("role"), it.optBoolean("muted"))
                }
                // Maps "name", "notice" to announcement and "mutedAll" to forbidAll. Admin ids
                // come from members whose role is "admin", and inviteToken, joinVerify and
                // allowInvite are always null here.
                cb.onSuccess(GroupDetail(members, d.optInt("memberCount"), d.optString("name"), null, d.optString("notice"),
                    d.optString("ownerXinyuId"), members.filter { it.role == "admin" }.map { it.xinyuId }, d.optBoolean("mutedAll"), null, null))
            }

            // A member-list error is reported through the same callback, and the detail already
            // fetched is discarded.
            override fun onError(code: Int, msg: String) = cb.onError(code, msg)
        })
    }

    // A detail error goes to the caller's onError directly, and no member request is sent.
    override fun onError(code: Int, msg: String) = cb.onError(code, msg)
}
