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
import me.welrotix.business.ImSocket
import me.welrotix.business.SessionManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdButtonType
import me.welrotix.ui.components.ImageViewerDialog
import me.welrotix.ui.components.MessageOptionsSheet
import me.welrotix.ui.theme.XinYuTheme
import me.welrotix.util.DeletedMessages
import kotlinx.coroutines.launch

/**
 * Two minutes, 2 * 60 * 1000 = 120000 ms. It is checked against createdAt only when the options
 * sheet opens.
 */
private const val RECALL_WINDOW_MS = 2 * 60 * 1000L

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
    // Falls back to empty strings when no session or user is stored.
    val token = session.getToken() ?: ""
    val myXinyuId = session.getCurrentUser()?.xinyuId ?: ""
    val myNickname = session.getCurrentUser()?.nickname ?: ""
    val myAvatarUrl = session.getCurrentUser()?.avatarUrl ?: ""

    // 列表按最新在前排列，配合 reverseLayout 显示
    var messages by remember { mutableStateOf<List<ChatMessageItem>>(emptyList()) }
    var input by remember { mutableStateOf("") }
    var hasMore by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    // 本地待确认消息的临时 id，从 -1 递减
    var nextTempId by remember { mutableLongStateOf(-1L) }
    // 已发出、等待服务器回执的消息
    val pendingMessages = remember { mutableListOf<ChatMessageItem>() }
    // Held as state so the delete dialog can reload it from DeletedMessages after writing.
    val deletedIds = remember { mutableStateOf(DeletedMessages.getDeleted(context, peerXinyuId)) }
    var previewImage by remember { mutableStateOf<ChatMessageItem?>(null) }
    var showOptions by remember { mutableStateOf<ChatMessageItem?>(null) }
    var showSendFailed by remember { mutableStateOf(false) }
    var selectionMode by remember { mutableStateOf(false) }
    var selectedIds by remember { mutableStateOf<Set<Long>>(emptySet()) }
    var showForwardDialog by remember { mutableStateOf(false) }
    var pendingDeleteIds by remember { mutableStateOf<List<Long>?>(null) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // 初始加载最新 + 标记已读
    LaunchedEffect(Unit) {
        loadHistory(token, peerXinyuId, deletedIds, setMessages = { messages = it }, setHasMore = { hasMore = it })
        ImApi.markRead(token, peerXinyuId, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {}
            override fun onError(error: String) {}
        })
    }

    // 滚动到顶部自动加载更多历史
    val shouldLoadMore by remember {
        derivedStateOf {
            // With reverseLayout the last visible index is the oldest message on screen. For
            // example, with 20 messages, index 19 visible means the top was reached.
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // Stays false while the list is empty, so nothing loads before the first page arrives.
            messages.isNotEmpty() && lastVisible >= messages.size - 1
        }
    }
    // Keyed on the boolean, so the effect restarts only when the flag flips, not on every scroll
    // frame.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            // loadingMore, hasMore and messages are passed as current values. The setters write
            // results back into this screen's state.
            loadMore(token, peerXinyuId, loadingMore, setLoadingMore = { loadingMore = it }, hasMore, setHasMore = { hasMore = it }, messages, setMessages = { messages = it }, deletedIds)
        }
    }

    // 监听实时消息、发送回执与撤回
    DisposableEffect(Unit) {
        val listener = object : ImSocket.Listener {
            override fun onMessage(message: ChatMessageItem) {
                // Only messages from this peer are shown. Messages from any other sender are
                // dropped here.
                if (message.fromXinyuId != peerXinyuId) return
                // The list is newest-first, so new messages are prepended. Index 0 is drawn at the
                // bottom.
                messages = listOf(message) + messages
                scope.launch { listState.animateScrollToItem(0) }
                ImApi.markRead(token, peerXinyuId, object : ApiClient.ApiCallback {
                    override fun onSuccess(response: String) {}
                    override fun onError(error: String) {}
                })
            }
            override fun onAck(clientId: Long, id: Long) {
                // Acks whose clientId this screen did not put in pendingMessages are ignored.
                val pending = pendingMessages.firstOrNull { it.id == clientId } ?: return
                pendingMessages.remove(pending)
                // The temporary id is replaced by the server id. From then on, selection, delete
                // and recall all key on the server id.
                messages = messages.map {
                    if (it.id == clientId) it.copy(id = id, sending = false, failed = false) else it
                }
            }
            override fun onRejected(clientId: Long) {
                pendingMessages.removeAll { it.id == clientId }
                messages = messages.map {
                    if (it.id == clientId) it.copy(sending = false, failed = true) else it
                }
                showSendFailed = true
            }
            override fun onRecall(id: Long) {
                // The message keeps its id and only becomes type "recall", so it stays in place in
                // the list.
                messages = messages.map { if (it.id == id) it.copy(msgType = "recall") else it }
                // Closes the viewer if the image being recalled is the one open.
                if (previewImage?.id == id) previewImage = null
            }
        }
        ImSocket.addListener(listener)
        onDispose { ImSocket.removeListener(listener) }
    }

    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Temporary ids are negative and server ids are treated as positive (checks use id > 0).
        // So recall and report stay hidden until the ack swaps in the real id.
        val tempId = nextTempId
        nextTempId -= 1
        val placeholder = ChatMessageItem(
            id = tempId, fromXinyuId = myXinyuId, msgType = "image",
            content = "[图片上传中]", createdAt = System.currentTimeMillis(),
            sending = true, failed = false
        )
        messages = listOf(placeholder) + messages

        scope.launch {
            listState.animateScrollToItem(0)
            ImApi.uploadImage(context, token, uri, object : ImApi.Callback<String> {
                override fun onSuccess(url: String) {
                    // The copy keeps sending = true and the same tempId until the ack arrives.
                    val uploaded = placeholder.copy(content = url)
                    messages = messages.map { if (it.id == tempId) uploaded else it }
                    // The image is added to pending only after the upload returns a URL, and
                    // before send(). An ack for tempId can then always find it, and a failed
                    // upload never reaches the socket.
                    pendingMessages += uploaded
                    ImSocket.send(peerXinyuId, "image", url, tempId)
                }
                override fun onError(msg: String) {
                    // Upload failure marks the bubble failed without sending anything over the
                    // socket.
                    messages = messages.map {
                        if (it.id == tempId) it.copy(sending = false, failed = true) else it
                    }
                }
            })
        }
    }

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

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(vertical = 12.dp),
            reverseLayout = true,
        ) {
            items(messages.size) { index ->
                val item = messages[index]
                val isMine = item.fromXinyuId == myXinyuId
                MessageBubble(
                    isMine = isMine,
                    msgType = item.msgType,
                    content = item.content,
                    time = item.createdAt,
                    avatarChar = (if (isMine) myXinyuId else peerXinyuId).take(1).uppercase(),
                    avatarUrl = if (isMine) myAvatarUrl else peerAvatarUrl,
                    peerXinyuId = peerXinyuId,
                    sending = item.sending,
                    failed = item.failed,
                    onAvatarClick = { xinyuId -> if (xinyuId.isNotEmpty()) onAvatarClick(xinyuId) },
                    onOpenMergedForward = onOpenMerged,
                    selectionMode = selectionMode,
                    selected = item.id in selectedIds,
                    onLongPress = { showOptions = item },
                    onTap = {
                        if (selectionMode) {
                            // Tapping in selection mode toggles the id in or out of the set.
                            selectedIds = if (item.id in selectedIds) selectedIds - item.id else selectedIds + item.id
                        } else if (item.msgType == "image") {
                            previewImage = item
                        }
                    },
                )
            }
        }

        // 批量操作栏
        if (selectionMode) {
            Row(
                modifier = Modifier.fillMaxWidth().background(XinYuTheme.colors.surface).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Copies the selection so the dialog works on a fixed list of ids.
                AntdButton("删除", onClick = { pendingDeleteIds = selectedIds.toList() }, type = AntdButtonType.Danger, disabled = selectedIds.isEmpty())
                AntdButton("转发", onClick = { showForwardDialog = true }, disabled = selectedIds.isEmpty())
                AntdButton("举报", onClick = {
                    onNavigateToReport()
                }, type = AntdButtonType.Danger, disabled = selectedIds.isEmpty())
            }
        } else {
            // 输入栏
            Row(modifier = Modifier.fillMaxWidth().background(XinYuTheme.colors.surface).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { imagePicker.launch("image/*") }) { Text("+") }
                BasicTextField(
                    value = input, onValueChange = { input = it },
                    modifier = Modifier.weight(1f).background(XinYuTheme.colors.background, RoundedCornerShape(6.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
                    textStyle = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 15.sp),
                    maxLines = 3,
                )
                Spacer(Modifier.width(8.dp))
                AntdButton("发送", onClick = {
                    if (input.isNotBlank()) {
                        // isNotBlank is checked first, so whitespace-only input sends nothing. The
                        // text is trimmed before display and send.
                        val content = input.trim()
                        input = ""
                        // Reads the id before decrementing, so the first message gets -1 and the
                        // next gets -2.
                        val optimistic = ChatMessageItem(
                            id = nextTempId, fromXinyuId = myXinyuId, msgType = "text",
                            content = content, createdAt = System.currentTimeMillis(),
                            sending = true, failed = false
                        )
                        nextTempId -= 1
                        messages = listOf(optimistic) + messages
                        pendingMessages += optimistic
                        scope.launch { listState.animateScrollToItem(0) }
                        // Sent only after the message is in pendingMessages, so even an immediate
                        // ack or reject matches it.
                        ImSocket.send(peerXinyuId, "text", content, optimistic.id)
                    }
                })
            }
        }
    }

    previewImage?.let { item ->
        ImageViewerDialog(
            url = item.content,
            onDismiss = { previewImage = null },
            onSave = { scope.launch { saveImageToGallery(context, item.content) } },
            onForward = { onForward("image", item.content); previewImage = null },
            onReport = if (item.fromXinyuId != myXinyuId && item.id > 0) {
                { previewImage = null; onNavigateToReport() }
            } else null,
        )
    }

    // 消息操作弹窗（复制/转发/删除/多选/举报）
    showOptions?.let { item ->
        val isMine = item.fromXinyuId == myXinyuId
        // Recall needs four things: a server id, no send in flight, the user's own message, and
        // age within the window. createdAt is the local clock at send time because the ack copy
        // keeps it.
        val canRecall = item.id > 0 && !item.sending && isMine &&
            System.currentTimeMillis() - item.createdAt <= RECALL_WINDOW_MS
        val options = mutableListOf<Pair<String, () -> Unit>>()
        if (item.msgType == "text") {
            // Composition locals must be read during composition, so the clipboard is fetched here
            // rather than inside the click lambda.
            val clipboard = LocalClipboardManager.current
            options.add("复制" to {
                clipboard.setText(AnnotatedString(item.content))
            })
        }
        options.add("转发" to {
            onForward(item.msgType, item.content)
        })
        options.add("删除" to {
            pendingDeleteIds = listOf(item.id)
        })
        if (canRecall) {
            options.add("撤回" to {
                // Only asks the server. The bubble changes when onRecall arrives.
                ImSocket.recall(item.id)
            })
        }
        options.add("多选" to {
            selectionMode = true
            selectedIds = setOf(item.id)
        })
        // The same rule as the image viewer: only the peer's confirmed messages can be reported.
        if (item.fromXinyuId != myXinyuId && item.id > 0) {
            options.add("举报" to {
                // The sheet is cleared before navigating so it is not shown on return.
                showOptions = null
                onNavigateToReport()
            })
        }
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
                    ids.forEach { deleteMessage(context, peerXinyuId, it) }
                    deletedIds.value = DeletedMessages.getDeleted(context, peerXinyuId)
                    messages = messages.filter { it.id !in ids }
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
        AlertDialog(
            onDismissRequest = { showForwardDialog = false },
            confirmButton = {
                // 逐条转发
                AntdButton("逐条转发", onClick = {
                    val selected = messages.filter { it.id in selectedIds }
                    selected.forEach { msg ->
                        onForward(msg.msgType, msg.content)
                    }
                    showForwardDialog = false
                    selectedIds = emptySet()
                })
            },
            dismissButton = {
                // 合并转发
                AntdButton("合并转发", onClick = {
                    val selected = messages.filter { it.id in selectedIds }
                    if (selected.isNotEmpty()) {
                        // The JSON is built by hand. Double quotes are swapped for single quotes
                        // so they cannot end a string early; for example, say "hi" becomes say
                        // 'hi'.
                        val json = selected.joinToString(",", "[", "]") {
                            // The nickname falls back to the id when it is empty, matching the
                            // title bar.
                            val name = if (it.fromXinyuId == myXinyuId) myNickname.ifEmpty { myXinyuId } else peerNickname.ifEmpty { peerXinyuId }
                            "{\"from\":\"${name.replace("\"","'")}\",\"content\":\"${it.content.replace("\"","'")}\"}"
                        }
                        // The merged JSON array travels as the content, with the type
                        // "merged_forward".
                        onForward("merged_forward", json)
                    }
                    showForwardDialog = false
                    selectedIds = emptySet()
                })
            },
            title = { Text("转发") },
            text = { Text("选择转发方式", fontSize = 14.sp) },
        )
    }

    // 发送失败提示
    if (showSendFailed) {
        AlertDialog(
            onDismissRequest = { showSendFailed = false },
            confirmButton = {
                AntdButton("确定", onClick = { showSendFailed = false })
            },
            title = { Text("提示") },
            text = { Text("消息发送失败", fontSize = 14.sp) },
        )
    }
}
