/*
 * Renders a one-to-one chat with a peer: a top bar, a reverse-laid-out message list, and either a
 * text input row or a batch action row, plus dialogs for image preview, message options, delete
 * confirmation, forwarding and recall notices. ChatScreen keeps all screen state in remembered
 * MutableState holders and passes those holders to top-level helper functions, which read and
 * write them directly instead of returning values. History comes from ImApi callbacks: the first
 * page on entry, then older pages whenever the oldest row scrolls into view. Live traffic arrives
 * through a WebSocketManager listener that lives as long as the screen, and outgoing messages
 * appear at once under negative temporary ids that are also recorded in a shared pending-id list.
 * Ids deleted locally are saved through DeletedMessages and dropped from every page that is
 * parsed.
 */
package me.welrotix.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.welrotix.business.ImApi
import me.welrotix.business.SessionManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdButtonType
import me.welrotix.ui.components.ImageViewerDialog
import me.welrotix.ui.components.MessageOptionsSheet
import me.welrotix.ui.theme.XinYuTheme
import me.welrotix.util.DeletedMessages
import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Check
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import me.welrotix.ui.components.AvatarImage
import me.welrotix.ui.components.RecalledPlaceholder
import me.welrotix.ui.components.resolveImageUrl
import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.welrotix.business.WebSocketManager
import me.welrotix.ui.components.AppNotice
import org.json.JSONArray
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.welrotix.business.ReportEvidence
import me.welrotix.business.ReportTargetHolder
import me.welrotix.ui.components.MergedEntry
import me.welrotix.ui.components.buildMergedJson
import me.welrotix.util.ImageCompressor
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Age limit, measured from createdAt, within which the options sheet offers recall for one's own
 * confirmed messages: 2 * 60 * 1000 = 120000 ms.
 */
private const val RECALL_WINDOW_MS = 2 * 60 * 1000L

/**
 * Chat screen for one peer. onForward receives a message type and its content, onOpenMerged
 * receives a merged message's content string, and onNavigateToReport is called only after
 * ReportTargetHolder has been filled with the target and the evidence.
 */
@Composable
fun ChatScreen(
    peerXinyuId: String,
    peerNickname: String,
    peerAvatarUrl: String,
    onBack: () -> Unit,
    onAvatarClick: (String) -> Unit = {},
    onForward: (String, String) -> Unit = { _, _ -> },
    onOpenMerged: (String) -> Unit = {},
    onNavigateToReport: () -> Unit = {},
) {
    val context = LocalContext.current
    val session = remember { SessionManager(context) }
    // An empty token makes loadHistory and loadMore return without requesting anything.
    val token = session.getToken() ?: ""
    // myXinyuId is compared with each message's fromXinyuId to decide which side a row is drawn on
    // and which actions it offers. It is empty when no user is stored.
    val myXinyuId = session.getCurrentUser()?.xinyuId ?: ""
    val myNickname = session.getCurrentUser()?.nickname ?: ""
    val myAvatarUrl = session.getCurrentUser()?.avatarUrl ?: ""

    // 列表按最新在前排列，配合 reverseLayout 显示
    val messagesState = remember { mutableStateOf<List<ChatMessageItem>>(emptyList()) }
    var messages by messagesState
    var input by remember { mutableStateOf("") }
    // Starts true so the first scroll to the top may request a page. It becomes false once a page
    // comes back with fewer than 50 entries.
    val hasMore = remember { mutableStateOf(true) }
    // Set while an older-page request is in flight. loadMore returns at once while it is true, so
    // only one such request runs at a time.
    val loadingMore = remember { mutableStateOf(false) }
    // 本地待确认消息的临时 id，从 -1 递减
    val nextTempIdState = remember { mutableLongStateOf(-1L) }
    // Counter shared by text and image sends. The first optimistic message takes -1 and leaves -2
    // for the next, so temporary ids never meet the positive ids the server assigns.
    var nextTempId by nextTempIdState
    // 已发出、等待服务器回执的消息 id（回执按发送顺序到达）
    val pendingIds = remember { mutableListOf<Long>() }
    // Read once from DeletedMessages for this peer when the screen is first composed.
    // deleteLocally extends it, and parseMessages uses it to skip those ids in every page.
    val deletedIds = remember { mutableStateOf(DeletedMessages.getDeleted(context, peerXinyuId)) }
    // Non-null while the image viewer is open for that message. markRecalled clears it if that
    // message is recalled.
    val previewState = remember { mutableStateOf<ChatMessageItem?>(null) }
    var previewImage by previewState
    // Non-null while the message options sheet is open for that message.
    val showOptionsState = remember { mutableStateOf<ChatMessageItem?>(null) }
    var showOptions by showOptionsState
    // Turned on by markRecalled when the image being previewed is recalled.
    val showRecallDialog = remember { mutableStateOf(false) }
    val selectionModeState = remember { mutableStateOf(false) }
    var selectionMode by selectionModeState
    val selectedIdsState = remember { mutableStateOf<Set<Long>>(emptySet()) }
    var selectedIds by selectedIdsState
    var showForwardDialog by remember { mutableStateOf(false) }
    // Non-null while the delete confirmation is shown. It holds a single id from the options
    // sheet, or a snapshot of the multi-select set.
    var pendingDeleteIds by remember { mutableStateOf<List<Long>?>(null) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // 初始加载最新 + 标记已读
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per entry into composition. markRead is requested right
        // after loadHistory starts, without waiting for the page, and its result is ignored.
        loadHistory(token, peerXinyuId, deletedIds, messagesState, hasMore)
        ImApi.markRead(token, peerXinyuId, IgnoreResultCallback())
    }

    // 滚动到顶部自动加载更多历史
    val shouldLoadMore by remember {
        // With reverseLayout, index messages.size - 1 is the oldest message, drawn at the top. If
        // 50 messages are loaded and index 49 becomes visible, this turns true. An empty list
        // keeps it false, so no paging starts before the first page exists.
        derivedStateOf {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            messages.isNotEmpty() && lastVisible >= messages.size - 1
        }
    }
    // derivedStateOf only reports changes of value, so this effect reruns on a false-to-true flip
    // rather than on every scroll frame. loadMore's own guards drop calls made while loading or
    // when no pages are left.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            // loadingMore, hasMore and messages are passed as state; loadMore writes the results
            // back into them.
            loadMore(token, peerXinyuId, loadingMore, hasMore, messagesState, deletedIds)
        }
    }

    // 监听实时消息、发送回执与撤回
    DisposableEffect(Unit) {
        // The listener gets the list, scroll state, scope, token, message state, pending ids,
        // preview state and recall-dialog flag. The same instance is added here and removed in
        // onDispose when the screen leaves composition.
        registerChatListener(ChatWsListener(peerXinyuId, listState, scope, token, messagesState, pendingIds, previewState, showRecallDialog))
    }

    // GetContent passes a null uri when the user cancels, and onImagePicked ignores that case.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        onImagePicked(myXinyuId, scope, nextTempIdState, messagesState, listState, context, token, pendingIds, peerXinyuId, uri)
    }

    // imePadding lifts the whole column, including the input row, above the soft keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(XinYuTheme.colors.background)
            .imePadding(),
    ) {
        // 顶栏
        Box(
            modifier = Modifier.background(XinYuTheme.colors.surface).fillMaxWidth()
                .statusBarsPadding().height(52.dp)
        ) {
            // In multi-select, cancel clears both the mode and the selection, so reopening starts
            // with nothing selected.
            if (selectionMode) {
                TextButton(
                    onClick = { selectionMode = false; selectedIds = emptySet() },
                    modifier = Modifier.align(Alignment.CenterStart)
                ) { Text("取消") }
                Text(
                    text = "已选 ${selectedIds.size} 条",
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    color = XinYuTheme.colors.textPrimary,
                )
            } else {
                IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = XinYuTheme.colors.textPrimary)
                }
                // The title falls back to the peer's id when the nickname is empty.
                Text(
                    text = peerNickname.ifEmpty { peerXinyuId },
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    color = XinYuTheme.colors.textPrimary,
                )
            }
        }
        HorizontalDivider(color = XinYuTheme.colors.divider)

        // reverseLayout places index 0, the newest message, at the bottom, so
        // animateScrollToItem(0) brings the latest message into view.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(vertical = 12.dp),
            reverseLayout = true,
        ) {
            // Items are addressed by index into the current messages list. Row taps reach dialogs
            // and selection through the passed state holders, which the rows write to open the
            // viewer or options sheet and to toggle selection. The avatar callback drops empty
            // ids, and merged rows forward their content string.
            items(messages.size, itemContent = ChatMessageItemContent(
                messages, myXinyuId, peerAvatarUrl, myAvatarUrl,
                onAvatarClick = { xinyuId -> if (xinyuId.isNotEmpty()) onAvatarClick(xinyuId) },
                peerXinyuId = peerXinyuId, onOpenMerged = { onOpenMerged(it.content) },
                multiSelect = selectionModeState, selectedIds = selectedIdsState,
                viewingMessage = previewState, actionTarget = showOptionsState,
            ).content)
        }

        // 批量操作栏
        if (selectionMode) {
            Row(
                modifier = Modifier.fillMaxWidth().background(XinYuTheme.colors.surface).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Delete only copies the selected ids into pendingDeleteIds; the real removal
                // waits for the confirm dialog. All three actions are disabled while nothing is
                // selected.
                AntdButton("删除", onClick = { pendingDeleteIds = selectedIds.toList() }, type = AntdButtonType.Danger, disabled = selectedIds.isEmpty())
                AntdButton("转发", onClick = { showForwardDialog = true }, disabled = selectedIds.isEmpty())
                // The report action passes the whole selection, and reportSelected keeps only the
                // peer's messages.
                AntdButton("举报", onClick = {
                    reportSelected(peerNickname, onNavigateToReport, messagesState, selectedIdsState, myXinyuId)
                }, type = AntdButtonType.Danger, disabled = selectedIds.isEmpty())
            }
        } else {
            // 输入栏
            Row(modifier = Modifier.fillMaxWidth().background(XinYuTheme.colors.surface).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Opens the system picker restricted to image MIME types; the chosen uri goes
                // through onImagePicked.
                IconButton(onClick = { imagePicker.launch("image/*") }) { Text("+") }
                BasicTextField(
                    value = input, onValueChange = { input = it },
                    modifier = Modifier.weight(1f).background(XinYuTheme.colors.background, RoundedCornerShape(6.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
                    textStyle = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 15.sp),
                    maxLines = 3,
                )
                Spacer(Modifier.width(8.dp))
                // Blank input is ignored and content is trimmed, so "  hi " is sent as "hi". The
                // optimistic row carries sending = true until the listener handles the receipt.
                AntdButton("发送", onClick = {
                    if (input.isNotBlank()) {
                        val content = input.trim()
                        input = ""
                        val optimistic = ChatMessageItem(
                            id = nextTempId, fromXinyuId = myXinyuId, msgType = "text",
                            content = content, createdAt = System.currentTimeMillis(),
                            sending = true
                        )
                        // Decremented right away, so the next text or image send gets a distinct
                        // id.
                        nextTempId -= 1
                        // Prepended because index 0 is the newest row.
                        messages = listOf(optimistic) + messages
                        pendingIds += optimistic.id
                        // Scrolls to the newest row so the user sees the message just sent.
                        scope.launch { listState.animateScrollToItem(0) }
                        // Sent only after the id is in pendingIds, so even an immediate ack or
                        // error matches it.
                        WebSocketManager.getInstance().sendChat(peerXinyuId, "text", content)
                    }
                })
            }
        }
    }

    // The viewer only gets a report action for the peer's confirmed messages (positive id);
    // otherwise onReport is null. Forwarding closes the viewer after passing the image content on.
    previewImage?.let { item ->
        ImageViewerDialog(
            imageUrl = item.content,
            onDismiss = { previewImage = null },
            onSave = { chatScreenSaveImageToGallery(scope, context, item) },
            onForward = { onForward("image", item.content); previewImage = null },
            onReport = if (item.fromXinyuId != myXinyuId && item.id > 0) {
                { reportPreviewImage(item, peerNickname, onNavigateToReport, previewState) }
            } else null,
        )
    }

    // 消息操作弹窗（复制/转发/删除/多选/举报）
    showOptions?.let { item ->
        val isMine = item.fromXinyuId == myXinyuId
        // Evaluated when the sheet composes. A confirmed own message created 119000 ms ago passes
        // (119000 <= 120000); one created 121000 ms ago does not, and neither does any row still
        // sending or with a temporary id.
        val canRecall = item.id > 0 && !item.sending && isMine &&
            System.currentTimeMillis() - item.createdAt <= RECALL_WINDOW_MS
        // Each entry pairs a label with the action MessageOptionsSheet runs for it. Entries are
        // added only when their conditions hold.
        val options = mutableListOf<Pair<String, () -> Unit>>()
        if (item.msgType == "text") {
            // Read inside composition because it is a CompositionLocal, and only for text
            // messages, where copying applies.
            val clipboard = LocalClipboardManager.current
            options.add("复制" to {
                clipboard.setText(AnnotatedString(item.content))
            })
        }
        options.add("转发" to {
            onForward(item.msgType, item.content)
        })
        options.add("删除" to {
            // Deletion goes through the same confirmation dialog as batch delete.
            pendingDeleteIds = listOf(item.id)
        })
        if (canRecall) {
            options.add("撤回" to {
                // Only the request is sent here. The row changes when markRecalled blanks its
                // content and sets recalled.
                WebSocketManager.getInstance().sendRecall(item.id)
            })
        }
        options.add("多选" to {
            // Enters multi-select with the pressed message already selected.
            selectionMode = true
            selectedIds = setOf(item.id)
        })
        // Reporting is offered only for the peer's messages that already have a server id.
        if (item.fromXinyuId != myXinyuId && item.id > 0) {
            options.add("举报" to {
                showOptions = null
                // The single id is wrapped in a fresh state holder to match reportSelected's
                // parameters, and the sheet is closed before navigating.
                reportSelected(peerNickname, onNavigateToReport, messagesState, mutableStateOf(setOf(item.id)), myXinyuId)
            })
        }
        // Dismissing the sheet clears showOptions, which removes it from composition.
        MessageOptionsSheet(
            options = options,
            onDismiss = { showOptions = null },
        )
    }

    // 删除确认
    pendingDeleteIds?.let { ids ->
        AlertDialog(
            onDismissRequest = { pendingDeleteIds = null },
            confirmButton = {
                AntdButton("删除", onClick = {
                    deleteLocally(context, peerXinyuId, deletedIds, messagesState, ids)
                    pendingDeleteIds = null
                    selectionMode = false; selectedIds = emptySet()
                }, type = AntdButtonType.Danger)
            },
            dismissButton = {
                AntdButton("取消", onClick = { pendingDeleteIds = null }, type = AntdButtonType.Default)
            },
            title = { Text("删除消息") },
            text = { Text(if (ids.size > 1) "确定删除 ${ids.size} 条消息？" else "确定删除该消息？") },
        )
    }

    // 转发对话框
    if (showForwardDialog) {
        // The confirm button forwards one by one and the dismiss button merges; both leave
        // multi-select afterwards. Tapping outside only hides the dialog and keeps the selection.
        AlertDialog(
            onDismissRequest = { showForwardDialog = false },
            confirmButton = {
                // 逐条转发
                AntdButton("逐条转发", onClick = {
                    forwardSelectedOneByOne(onForward, messagesState, selectedIdsState)
                    showForwardDialog = false
                    exitMultiSelect(selectionModeState, selectedIdsState)
                })
            },
            dismissButton = {
                // 合并转发
                AntdButton("合并转发", onClick = {
                    forwardSelectedMerged(onForward, messagesState, selectedIdsState, myXinyuId, myNickname, peerNickname, peerXinyuId)
                    showForwardDialog = false
                    exitMultiSelect(selectionModeState, selectedIdsState)
                })
            },
            title = { Text("转发") },
            text = { Text("选择转发方式", fontSize = 14.sp) },
        )
    }

    // 正在查看的图片被撤回时的提示
    if (showRecallDialog.value) {
        // Shown after the image being previewed was recalled. Its labels come from
        // ComposableSingletons.ChatScreenLabels.
        AlertDialog(
            onDismissRequest = { showRecallDialog.value = false },
            confirmButton = {
                TextButton(onClick = { showRecallDialog.value = false }, content = ComposableSingletons.ChatScreenLabels.confirmLabel)
            },
            title = ComposableSingletons.ChatScreenLabels.reminderTitle,
            text = ComposableSingletons.ChatScreenLabels.recalledMessageText,
        )
    }
}

// Draws one chat row with an optional selection circle, the avatars and the message content.
@Composable
fun MessageRow(
    item: ChatMessageItem,
    isMine: Boolean,
    peerAvatarUrl: String,
    myAvatarUrl: String,
    multiSelect: Boolean,
    selected: Boolean,
    onImageClick: (ChatMessageItem) -> Unit,
    onAvatarClick: () -> Unit,
    onLongPress: () -> Unit,
    onToggleSelect: () -> Unit,
    onMergedClick: () -> Unit
) {
    // 整行居左放置，复选框固定在行首，非多选模式下不显示复选框
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = { if (multiSelect) onToggleSelect() },
                onLongClick = { if (!multiSelect) onLongPress() }
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The selection circle exists only in multi-select mode. It is filled with the primary
        // color and a check mark when the row is selected.
        if (multiSelect) {
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(
                        if (selected) XinYuTheme.colors.primary else Color.Transparent
                    )
                    .border(
                        1.5.dp,
                        if (selected) XinYuTheme.colors.primary else XinYuTheme.colors.textHint,
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                if (selected) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(12.dp)
                    )
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
        }

        // The inner row takes the remaining width. End arrangement for one's own messages pushes
        // the content and the avatar to the right edge.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // 对方头像（左侧）
            if (!isMine) {
                // The peer's avatar goes on the left; tapping it calls onAvatarClick.
                AvatarImage(
                    avatarUrl = peerAvatarUrl,
                    size = 40.dp,
                    modifier = Modifier.clickable { onAvatarClick() }
                )
                Spacer(modifier = Modifier.width(8.dp))
            }

            Column(horizontalAlignment = if (isMine) Alignment.End else Alignment.Start) {
                // A recalled row shows the placeholder whatever its msgType, since markRecalled
                // has already blanked its content.
                if (item.recalled) {
                    RecalledPlaceholder()
                } else {
                    // Any type other than image or merged, including text, is drawn as a text
                    // bubble.
                    when (item.msgType) {
                        "image" -> {
                            Box(contentAlignment = Alignment.TopStart) {
                                // A local row's content is the picker URI string, loaded directly.
                                // Confirmed images go through resolveImageUrl.
                                val imgModel = if (item.local) item.content else resolveImageUrl(item.content)
                                // 本地预览（上传中）或多选模式下图片不可点击
                                val clickable = !item.local && !multiSelect
                                // Width is capped at 200 dp and scaled to fill it. Clicks are off
                                // for local uploads and in multi-select, where the row's own click
                                // toggles selection instead.
                                coil.compose.AsyncImage(
                                    model = imgModel,
                                    contentDescription = "图片消息",
                                    modifier = Modifier
                                        .widthIn(max = 200.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .clickable(enabled = clickable) { onImageClick(item) },
                                    contentScale = ContentScale.FillWidth
                                )
                                // 走本地预览的图片中央再叠一个小菊花，表达"正在上传"
                                if (item.local) {
                                    // Spinner centered over a local image while it is still marked
                                    // local.
                                    androidx.compose.material3.CircularProgressIndicator(
                                        modifier = Modifier
                                            .size(28.dp)
                                            .align(Alignment.Center),
                                        color = Color.White,
                                        strokeWidth = 2.dp
                                    )
                                }
                            }
                        }
                        "merged" -> {
                            // In multi-select the card's click does nothing, so taps fall to row
                            // selection.
                            me.welrotix.ui.components.MergedMessageCard(
                                content = item.content,
                                isMine = isMine,
                                onClick = { if (!multiSelect) onMergedClick() }
                            )
                        }
                        else -> {
                            // Text bubble capped at 260 dp, with separate background colors for
                            // one's own messages and the peer's.
                            Box(
                                modifier = Modifier
                                    .widthIn(max = 260.dp)
                                    .background(
                                        if (isMine) XinYuTheme.colors.bubbleMine else XinYuTheme.colors.bubbleOther,
                                        RoundedCornerShape(12.dp)
                                    )
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                Text(
                                    text = item.content,
                                    style = TextStyle(
                                        color = if (isMine) Color.White else XinYuTheme.colors.textPrimary,
                                        fontSize = 15.sp
                                    )
                                )
                            }
                        }
                    }
                }

                // The status line sits under the content. A message still sending reads "发送中  "
                // followed by the time from formatMessageTime.
                Spacer(modifier = Modifier.height(2.dp))
                // 时间戳（和发送中状态），单独一小行
                val statusText =
                    (if (item.sending) "发送中  " else "") + formatMessageTime(item.createdAt)
                Text(
                    text = statusText,
                    style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 10.sp)
                )
            }

            // 我的头像（右侧）
            if (isMine) {
                // One's own avatar goes on the right, after the content.
                Spacer(modifier = Modifier.width(8.dp))
                AvatarImage(
                    avatarUrl = myAvatarUrl,
                    size = 40.dp,
                    modifier = Modifier.clickable { onAvatarClick() }
                )
            }
        }
    }
}

/**
 * Turns a JSON page into rows and skips ids found in deletedIds. A null array yields an empty
 * list, and missing fields fall back to the org.json opt defaults (0, "", false).
 */
private fun parseMessages(
    deletedIds: MutableState<Set<Long>>,
    array: JSONArray?
): List<ChatMessageItem> {
    val list = mutableListOf<ChatMessageItem>()
    array?.let { arr ->
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped without failing the page.
            val m = arr.optJSONObject(i) ?: continue
            val id = m.optLong("id")
            // Deleted messages are dropped here, so they never return on reload or paging.
            if (deletedIdsOf(deletedIds).contains(id)) continue
            list.add(ChatMessageItem(
                id = m.optLong("id"),
                fromXinyuId = m.optString("fromXinyuId"),
                msgType = m.optString("msgType"),
                content = m.optString("content"),
                createdAt = m.optLong("createdAt"),
                recalled = m.optBoolean("recalled")
            ))
        }
    }
    return list
}

/**
 * Requests the newest 50 messages (a null before-id). On error nothing changes and the current
 * list stays as it is.
 */
private fun loadHistory(
    token: String,
    peerXinyuId: String?,
    deletedIds: MutableState<Set<Long>>,
    messages: MutableState<List<ChatMessageItem>>,
    hasMore: MutableState<Boolean>
) {
    if (token.isEmpty()) return
    ImApi.getMessages(token, peerXinyuId, null, 50, object : ApiClient.ApiArrayCallback {
        override fun onSuccess(data: JSONArray?) {
            val page = parseMessages(deletedIds, data)
            // Messages sent or received while the page loaded are newer than it and stay on top.
            setMessages(messages, messagesOf(messages).filter { m -> page.none { it.id == m.id } } + page)
            // Counts raw entries before deletion filtering, so a full page of 50 keeps hasMore
            // true even if some entries were hidden; 49 entries set it false.
            setHasMore(hasMore, (data?.length() ?: 0) >= 50)
        }
        override fun onError(code: Int, msg: String) {}
    })
}

/**
 * Fetches the 50 messages older than the oldest confirmed row and appends them at the end of the
 * list, which is the top of the screen.
 */
private fun loadMore(
    token: String,
    peerXinyuId: String?,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    messages: MutableState<List<ChatMessageItem>>,
    deletedIds: MutableState<Set<Long>>
) {
    // Returns if there is no token, a request is already running, or the last page came back
    // short.
    if (token.isEmpty() || loadingMoreOf(loadingMore) || !hasMoreOf(hasMore)) return
    // Page from the last message in the list that carries a positive id
    val beforeId = messagesOf(messages).lastOrNull { it.id > 0 }?.id ?: return
    // Set before the request so any trigger that arrives before the callback returns early.
    setLoadingMore(loadingMore, true)
    ImApi.getMessages(token, peerXinyuId, beforeId, 50, object : ApiClient.ApiArrayCallback {
        override fun onSuccess(data: JSONArray?) {
            val more = parseMessages(deletedIds, data)
            // Older rows belong after the existing ones because the list runs newest first.
            setMessages(messages, messagesOf(messages) + more)
            setHasMore(hasMore, (data?.length() ?: 0) >= 50)
            setLoadingMore(loadingMore, false)
        }
        // Only the flag is reset. hasMore stays as it was, so the next trigger tries again.
        override fun onError(code: Int, msg: String) { setLoadingMore(loadingMore, false) }
    })
}

/**
 * Marks one message as recalled. If it is the image being previewed, the viewer closes and the
 * recall notice opens. An id not in the list leaves the rows unchanged.
 */
internal fun markRecalled(
    viewingMessage: MutableState<ChatMessageItem?>,
    showRecallDialog: MutableState<Boolean>,
    messages: MutableState<List<ChatMessageItem>>,
    msgId: Long
) {
    if (selectedItemOf(viewingMessage)?.id == msgId) {
        setSelectedItem(viewingMessage, null)
        setMenuOpen(showRecallDialog, true)
    }
    setMessages(messages, messagesOf(messages).map {
        // Content is cleared and recalled set to true, so MessageRow shows the placeholder and
        // forward and report skip the row.
        if (it.id == msgId) it.copy(content = "", recalled = true) else it
    })
}

/**
 * Hides messages on this device only. The ids are saved for the conversation first, then added to
 * deletedIds so later pages skip them, then removed from the current list. An empty collection
 * does nothing.
 */
private fun deleteLocally(
    context: Context,
    conversationId: String,
    deletedIds: MutableState<Set<Long>>,
    messages: MutableState<List<ChatMessageItem>>,
    ids: Collection<Long>
) {
    if (ids.isEmpty()) return
    DeletedMessages.addDeleted(context, conversationId, ids)
    setDeletedIds(deletedIds, deletedIdsOf(deletedIds) + ids)
    setMessages(messages, messagesOf(messages).filterNot { it.id in ids })
}

/**
 * Shows an optimistic row under the next temporary id, records that id as pending, scrolls to the
 * newest row, then sends. If sendChat returns false, the row and the pending id are removed and an
 * error notice is shown. Empty content returns at once.
 */
private fun doSend(
    myXinyuId: String,
    pendingSendIds: MutableList<Long>,
    scope: CoroutineScope,
    toXinyuId: String,
    pendingId: MutableLongState,
    messages: MutableState<List<ChatMessageItem>>,
    listState: LazyListState,
    msgType: String,
    content: String
) {
    if (content.isEmpty()) return
    // Show the message at once under a temporary local id
    val tempId = pendingIdOf(pendingId)
    setPendingId(pendingId, pendingIdOf(pendingId) - 1)
    setMessages(messages, listOf(ChatMessageItem(tempId, myXinyuId, msgType, content, System.currentTimeMillis(), true)) + messagesOf(messages))
    // Recorded before sending, so a receipt that arrives right away can still find it.
    pendingSendIds.add(tempId)
    scope.launch { listState.animateScrollToItem(0) }
    val sent = WebSocketManager.getInstance().sendChat(toXinyuId, msgType, content)
    // Rollback after a failed send: the pending id is removed first, then the row, so nothing is
    // left waiting for a receipt.
    if (!sent) {
        pendingSendIds.remove(tempId)
        setMessages(messages, messagesOf(messages).filterNot { it.id == tempId })
        AppNotice.error("发送失败，请重新登录")
    }
}

/**
 * One-line accessors that read or write a holder's value, letting the helpers take the state
 * objects ChatScreen passes.
 */
private fun messagesOf(state: MutableState<List<ChatMessageItem>>) = state.value
private fun textOf(state: MutableState<String>) = state.value
private fun hasMoreOf(state: MutableState<Boolean>) = state.value
private fun setHasMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun loadingMoreOf(state: MutableState<Boolean>) = state.value
private fun setLoadingMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun pendingIdOf(state: MutableLongState) = state.longValue
private fun setPendingId(state: MutableLongState, value: Long) { state.longValue = value }
private fun setMessages(state: MutableState<List<ChatMessageItem>>, value: List<ChatMessageItem>) { state.value = value }
private fun setDeletedIds(state: MutableState<Set<Long>>, value: Set<Long>) { state.value = value }
private fun setSelectedItem(state: MutableState<ChatMessageItem?>, value: ChatMessageItem?) { state.value = value }
internal fun setActionTarget(state: MutableState<ChatMessageItem?>, value: ChatMessageItem?) { state.value = value }
internal fun setViewingMessage(state: MutableState<ChatMessageItem?>, value: ChatMessageItem?) { state.value = value }
internal fun getSelectedIds(state: MutableState<Set<Long>>) = state.value
internal fun setSelectedIds(state: MutableState<Set<Long>>, value: Set<Long>) { state.value = value }
private fun deletedIdsOf(state: MutableState<Set<Long>>) = state.value
private fun selectedItemOf(state: MutableState<ChatMessageItem?>) = state.value
private fun currentItemOf(state: MutableState<ChatMessageItem?>) = state.value
private fun isMenuOpen(state: MutableState<Boolean>) = state.value
private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isSelecting(state: MutableState<Boolean>) = state.value
private fun setSelecting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun selectedIdsOf(state: MutableState<Set<Long>>) = state.value
private fun isSearching(state: MutableState<Boolean>) = state.value
private fun setSearching(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun pendingDeleteIds(state: MutableState<List<Long>>) = state.value

/** 给 ChatMessageItem 列表初始化时使用的稳定 key（避免 LazyColumn 误判位置） */
internal val ChatItemKey: (ChatMessageItem) -> Any = { it.id }

/**
 * 发送图片：先用负数临时 id 在列表头部插入一条本地图片消息并滚到顶部，
 * 再在 IO 线程压缩图片，回到主线程完成上传与发送。
 */
private fun sendImageMessage(
    myXinyuId: String,
    scope: CoroutineScope,
    tempIdState: MutableLongState,
    messages: MutableState<List<ChatMessageItem>>,
    listState: LazyListState,
    context: Context,
    token: String,
    pendingIds: MutableList<Long>,
    peerXinyuId: String,
    uri: Uri
) {
    // Takes its temporary id from the same counter as text sends, so image and text placeholders
    // never share an id.
    val tempId = tempIdState.longValue
    tempIdState.longValue = tempIdState.longValue - 1L
    // The placeholder row is prepended with the picker URI string as its content, which MessageRow
    // loads directly while the row is local.
    messages.value = listOf(
        ChatMessageItem(tempId, myXinyuId, "image", uri.toString(), System.currentTimeMillis(), true, true)
    ) + messages.value
    scope.launch {
        listState.animateScrollToItem(0)
    }
    // Compression runs on the IO dispatcher so reading and encoding the image stays off the main
    // thread.
    scope.launch(Dispatchers.IO) {
        val bytes = ImageCompressor.compress(context, uri)
        // The upload name is built from the millisecond clock at the time compression finishes.
        val fileName = "chat_${System.currentTimeMillis()}.jpg"
        // Switches back to Main before handing over the bytes, token, file name, message state,
        // temporary id, pending ids and peer id.
        withContext(Dispatchers.Main) {
            sendImageMessageAction(bytes, token, fileName, messages, tempId, pendingIds, peerXinyuId)
        }
    }
}

/** 逐条转发：把选中且未撤回的消息按时间正序（列表本身新消息在前）打包成 [{msgType, content}, ...] 的 JSON，以 "multi" 方式转发。 */
private fun forwardSelectedOneByOne(
    forward: (String, String) -> Unit,
    messages: MutableState<List<ChatMessageItem>>,
    selectedIds: MutableState<Set<Long>>
) {
    // Example: the list [30, 20, 10] with {10, 30} selected filters to [30, 10], and asReversed
    // turns that into [10, 30], oldest first. Recalled rows are excluded, and an empty result
    // forwards nothing.
    val selected = messages.value.filter { selectedIds.value.contains(it.id) && !it.recalled }.asReversed()
    if (selected.isEmpty()) return
    val array = JSONArray()
    for (item in selected) {
        val obj = JSONObject()
        obj.put("msgType", item.msgType)
        obj.put("content", item.content)
        array.put(obj)
    }
    // The payload is a JSON array string sent with the type "multi".
    forward("multi", array.toString())
}

/**
 * 合并转发：选中且未撤回的消息按时间正序（列表本身新消息在前）组成一条"聊天记录"。
 * 发送者名为空时回退为其 id；非图片一律按文本处理，嵌套的合并消息显示为占位文本。
 */
private fun forwardSelectedMerged(
    forward: (String, String) -> Unit,
    messages: MutableState<List<ChatMessageItem>>,
    selectedIds: MutableState<Set<Long>>,
    myXinyuId: String,
    myName: String,
    peerName: String,
    peerXinyuId: String
) {
    val selected = messages.value.filter { selectedIds.value.contains(it.id) && !it.recalled }.asReversed()
    if (selected.isEmpty()) return
    // Each row becomes an entry named after its sender. Only two names exist because the
    // conversation has just two sides.
    val entries = selected.map { item ->
        val senderName = if (item.fromXinyuId == myXinyuId) {
            myName.ifEmpty { myXinyuId }
        } else {
            peerName.ifEmpty { peerXinyuId }
        }
        // Every type except image is labelled text, merged included.
        val type = if (item.msgType == "image") "image" else "text"
        val content = if (item.msgType == "merged") "[聊天记录]" else item.content
        MergedEntry(senderName, type, content)
    }
    // The merged entries are serialized by buildMergedJson and forwarded with the type "merged".
    forward("merged", buildMergedJson(entries))
}

/** 最后一个可见项已到达列表末尾（即最早的消息），用于触发加载更早的记录。 */
private fun isLastItemVisible(listState: LazyListState, messages: MutableState<List<ChatMessageItem>>): Boolean {
    // Same test as shouldLoadMore, except that it is false when nothing is laid out yet; there, a
    // missing visible item counts as index 0.
    val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
    return last != null && messages.value.isNotEmpty() && last.index >= messages.value.size - 1
}

/** 注册 WebSocket 监听，离开页面时移除。 */
private fun DisposableEffectScope.registerChatListener(listener: WebSocketManager.WsListener): DisposableEffectResult {
    // The same listener instance is added here and removed in onDispose, so it receives events
    // only while the screen is in composition.
    WebSocketManager.getInstance().addListener(listener)
    return onDispose {
        WebSocketManager.getInstance().removeListener(listener)
    }
}

/** 相册选图回调：未选择时不做任何事。 */
private fun onImagePicked(
    myXinyuId: String,
    scope: CoroutineScope,
    tempIdState: MutableLongState,
    messages: MutableState<List<ChatMessageItem>>,
    listState: LazyListState,
    context: Context,
    token: String,
    pendingIds: MutableList<Long>,
    peerXinyuId: String,
    uri: Uri?
) {
    // A cancelled pick gives a null uri and adds no placeholder row.
    if (uri == null) return
    sendImageMessage(myXinyuId, scope, tempIdState, messages, listState, context, token, pendingIds, peerXinyuId, uri)
}

/**
 * Leaves multi-select and clears the selection together, so the next session starts empty.
 */
private fun exitMultiSelect(multiSelectMode: MutableState<Boolean>, selectedIds: MutableState<Set<Long>>) {
    multiSelectMode.value = false
    selectedIds.value = emptySet()
}

/**
 * Builds keyed items from the list using each message id. Compose requires unique keys, so the
 * list must never hold two rows with the same id.
 */
private fun LazyListScope.chatMessageItems(
    messages: MutableState<List<ChatMessageItem>>,
    itemContent: @Composable LazyItemScope.(ChatMessageItem) -> Unit
) {
    items(messages.value, key = ChatItemKey, itemContent = itemContent)
}

private fun startForwardSelected(selectedIds: MutableState<Set<Long>>, forwardIds: MutableState<List<Long>>) {
    // Copies the selection into a list; its order follows the set's iteration order.
    forwardIds.value = selectedIds.value.toList()
}

private fun showDialog(dialogVisible: MutableState<Boolean>) {
    dialogVisible.value = true
}

/** 举报选中的消息：只收集对方发送的消息作为证据。 */
private fun reportSelected(
    peerName: String,
    onReport: () -> Unit,
    messages: MutableState<List<ChatMessageItem>>,
    selectedIds: MutableState<Set<Long>>,
    myXinyuId: String
) {
    // Recalled rows are dropped first, because their content is already empty.
    val selected = messages.value.filter { selectedIds.value.contains(it.id) && !it.recalled }
    val fromPeer = selected.filter { it.fromXinyuId != myXinyuId }
    // If only one's own messages are selected, a warning is shown and nothing is navigated to.
    if (fromPeer.isEmpty()) {
        AppNotice.warn("请选择对方发送的消息")
        return
    }
    // The target is the first peer message's sender, which in a one-to-one chat is the peer. All
    // holder fields are filled before onReport runs.
    ReportTargetHolder.targetId = fromPeer.first().fromXinyuId
    ReportTargetHolder.targetName = peerName
    // Evidence keeps list order, newest first, and stores id, type and content for each message.
    ReportTargetHolder.evidence = fromPeer.map { ReportEvidence(it.id, it.msgType, it.content) }
    onReport()
}

private fun pickImage(launcher: ManagedActivityResultLauncher<String, Uri?>) {
    launcher.launch("image/*")
}

private fun onInputChange(input: MutableState<String>, text: String) {
    input.value = text
}

/** 发送输入框中的文本：去掉首尾空白后为空则不发送。 */
private fun sendInputText(
    input: MutableState<String>,
    peerXinyuId: String,
    pendingIds: MutableList<Long>,
    scope: CoroutineScope,
    myXinyuId: String,
    tempIdState: MutableLongState,
    messages: MutableState<List<ChatMessageItem>>,
    listState: LazyListState
) {
    // Whitespace-only input is not sent and stays in the field; otherwise the field is cleared
    // before sending.
    val text = input.value.trim()
    if (text.isNotEmpty()) {
        input.value = ""
        doSend(peerXinyuId, pendingIds, scope, myXinyuId, tempIdState, messages, listState, "text", text)
    }
}

private fun dismissImagePreview(previewItem: MutableState<ChatMessageItem?>) {
    previewItem.value = null
}

/** 把会话图片保存到系统相册。 */
private fun chatScreenSaveImageToGallery(scope: CoroutineScope, context: Context, item: ChatMessageItem) {
    // Runs in the composition's coroutine scope, so the save is cancelled if the screen leaves
    // composition before it finishes.
    scope.launch {
        saveImage(context, item)
    }
}

private fun forwardPreviewImage(
    forward: (String, String) -> Unit,
    item: ChatMessageItem,
    previewItem: MutableState<ChatMessageItem?>
) {
    // Closes the viewer first, then forwards the image content with the type "image".
    previewItem.value = null
    forward("image", item.content)
}

/** 举报预览中的图片：以该图片作为唯一证据。 */
private fun reportPreviewImage(
    item: ChatMessageItem,
    peerName: String,
    onReport: () -> Unit,
    previewItem: MutableState<ChatMessageItem?>
) {
    // The previewed image is the only evidence. Its type is fixed to "image" whatever the item's
    // msgType, and the viewer closes before navigation.
    ReportTargetHolder.targetId = item.fromXinyuId
    ReportTargetHolder.targetName = peerName
    ReportTargetHolder.evidence = listOf(ReportEvidence(item.id, "image", item.content))
    previewItem.value = null
    onReport()
}

/** 消息时间：今天显示 HH:mm，更早显示 MM-dd HH:mm。 */
internal fun formatMessageTime(createdAt: Long): String {
    // Both instants are formatted as yyyyMMdd in the default time zone and compared as strings. A
    // message from earlier today renders as HH:mm only; one from any other day gets an MM-dd
    // prefix. New formatters are created on each call.
    val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    val pattern = if (today.format(Date(createdAt)) == today.format(Date())) "HH:mm" else "MM-dd HH:mm"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(createdAt))
}
