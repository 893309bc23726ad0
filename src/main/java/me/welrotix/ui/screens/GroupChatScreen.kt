/*
 * Runs one group conversation on a GroupMessageItem list kept newest first and drawn by a reversed
 * LazyColumn. On entry it requests the group detail and the newest page of 50; reaching the oldest
 * loaded item asks for the page before the oldest server id. Text and picked images show at once
 * as pending items with negative ids, then go out through WebSocketManager or sendImageMessage.
 * GroupChatListener is handed the message, title, viewer, recall-dialog and error states, while
 * nullable or boolean states open the option sheet and the delete, forward, image and recall
 * dialogs. The second overload swaps the forward arguments and passes no-op profile and report
 * callbacks.
 */
package me.welrotix.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.welrotix.business.GroupApi
import me.welrotix.business.ReportEvidence
import me.welrotix.business.ReportTargetHolder
import me.welrotix.business.SessionManager
import me.welrotix.business.WebSocketManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdDanger
import me.welrotix.ui.components.AntdInput
import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.components.ImageViewerDialog
import me.welrotix.ui.components.MergedEntry
import me.welrotix.ui.components.MessageOptionsSheet
import me.welrotix.ui.components.buildMergedJson
import me.welrotix.ui.theme.XinYuTheme
import org.json.JSONArray
import org.json.JSONObject

/**
 * 群聊：历史分页、发送文本与图片、撤回、删除、多选转发、聊天记录、举报、看图，以及群事件（改名、禁言、解散）。
 * onNavigateToReport 在举报信息写入 ReportTargetHolder 后以被举报成员的 id 调用；onForward(msgType, content)
 * 转发；onOpenMerged(content) 打开聊天记录。
 */
@Composable
fun GroupChatScreen(
    groupNo: String,
    groupName: String,
    onBack: () -> Unit,
    onOpenPeerProfile: (String) -> Unit,
    onNavigateToReport: (String) -> Unit,
    onForward: (String, String) -> Unit,
    onOpenMerged: (String) -> Unit,
    onOpenSettings: () -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val session = remember { SessionManager(context) }
    // With no stored token, every request goes with an empty string.
    val token = session.token ?: ""
    // The current user is read once and kept across recompositions; its id, nickname and avatar
    // fill in pending messages.
    val me = remember { session.currentUser }
    val myXinyuId = me?.xinyuId ?: ""
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Starts as the passed name; GroupChatDetailCallback and GroupChatListener both receive this
    // state.
    val title = remember { mutableStateOf(groupName) }
    // Empty until the detail answers, so until then only the user's own messages offer recall.
    val myRole = remember { mutableStateOf("") }
    val messages = remember { mutableStateOf(emptyList<GroupMessageItem>()) }
    // True at first so the first scroll to the oldest item may load; a short page sets it to
    // false.
    val hasMore = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    val sendError = remember { mutableStateOf("") }
    val viewingMessage = remember { mutableStateOf<GroupMessageItem?>(null) }
    val actionTarget = remember { mutableStateOf<GroupMessageItem?>(null) }
    val deleteTarget = remember { mutableStateOf<GroupMessageItem?>(null) }
    val showRecallDialog = remember { mutableStateOf(false) }
    val showForwardDialog = remember { mutableStateOf(false) }
    val multiSelect = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(emptySet<Long>()) }
    // Temporary ids count down from -1 (-1, -2, ...), so they never equal the positive ids the
    // code treats as server ids.
    val nextTempId = remember { mutableLongStateOf(-1L) }

    // A null beforeId loads the newest page; otherwise the older page is appended (newest first).
    fun load(beforeId: Long?) {
        // The page size 50 here must match the hasMore test below.
        GroupApi.getGroupMessages(token, groupNo, beforeId, 50, object : ApiClient.ApiArrayCallback {
            override fun onSuccess(data: JSONArray?) {
                // Missing fields become "", 0 or false, and entries that are not objects are
                // dropped.
                val page = (0 until (data?.length() ?: 0)).mapNotNull { data?.optJSONObject(it) }.map { m ->
                    GroupMessageItem(
                        id = m.optLong("id"), fromXinyuId = m.optString("fromXinyuId"), fromNickname = m.optString("fromNickname"),
                        fromAvatarUrl = m.optString("fromAvatarUrl"), msgType = m.optString("msgType"), content = m.optString("content"),
                        createdAt = m.optLong("createdAt"), senderRole = m.optString("senderRole"), recalled = m.optBoolean("recalled"),
                    )
                }
                // Messages sent or received while the newest page loaded stay on top of it.
                messages.value = if (beforeId == null) messages.value.filter { m -> page.none { it.id == m.id } } + page else messages.value + page
                // A full page of 50 may have more behind it, while 49 or fewer stops further
                // loads.
                hasMore.value = page.size >= 50
                loadingMore.value = false
            }
            // On error only loadingMore is cleared and hasMore stays as it was, so a later arrival
            // at the oldest item can ask again.
            override fun onError(code: Int, msg: String) { loadingMore.value = false }
        })
    }

    // Keyed on groupNo, so the detail and the newest page are requested again only if the group
    // number changes.
    LaunchedEffect(groupNo) {
        GroupApi.getGroupDetail(token, groupNo, GroupChatDetailCallback(title, myRole))
        load(null)
    }
    // The newest message, loaded or arrived, marks the group read.
    LaunchedEffect(messages.value.firstOrNull()?.id) { WebSocketManager.getInstance().sendGroupRead(groupNo) }
    // remember builds the listener once, so it keeps the arguments of the first composition.
    GroupChatListenerDisposable(remember {
        GroupChatListener(groupNo, myXinyuId, listState, scope, messages, viewingMessage, showRecallDialog, sendError, onBack, title)
    })
    // Reaching the oldest loaded message loads the page before it.
    val atOldest = remember { derivedStateOf { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == messages.value.size - 1 } }
    LaunchedEffect(atOldest.value) {
        // Negative temporary ids are skipped, so the cursor is never a temporary id.
        val oldest = messages.value.lastOrNull { it.id > 0 }
        // loadingMore is set before the request, so repeated effects cannot start a second load of
        // the same page.
        if (atOldest.value && hasMore.value && !loadingMore.value && oldest != null) {
            loadingMore.value = true
            load(oldest.id)
        }
    }

    // Shows the message at once under a temporary negative id; the ack gives it the server's id.
    fun addPending(msgType: String, content: String, local: Boolean): Long {
        val tempId = nextTempId.longValue
        nextTempId.longValue = tempId - 1
        // The item is put in front because the list is newest first; scrolling to index 0 brings
        // it to the bottom of the reversed list.
        messages.value = listOf(
            GroupMessageItem(tempId, myXinyuId, me?.nickname ?: "", me?.avatarUrl ?: "", msgType, content,
                System.currentTimeMillis(), sending = true, local = local, senderRole = myRole.value)
        ) + messages.value
        scope.launch { listState.animateScrollToItem(0) }
        return tempId
    }

    fun sendText() {
        val text = input.value.trim()
        if (text.isEmpty()) return
        // The input box is cleared before sending; if the send is refused, the pending item is
        // removed and the text is not put back.
        input.value = ""
        val tempId = addPending("text", text, false)
        if (!WebSocketManager.getInstance().sendGroupChat(groupNo, "text", text)) {
            messages.value = messages.value.filterNot { it.id == tempId }
            AppNotice.error("发送失败，请重新登录")
        }
    }

    // GetContent gives null when no file is chosen, and then nothing is added.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The pending image shows the picked URI itself, with local set to true.
            val tempId = addPending("image", uri.toString(), true)
            scope.launch {
                val bytes = withContext(Dispatchers.IO) {
                    // Any read failure or a null stream gives null bytes, which are passed on
                    // unchanged.
                    runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                }
                // The file name comes from the clock and always ends in .jpg, whatever type was
                // picked.
                sendImageMessage(bytes, token, "group_${System.currentTimeMillis()}.jpg", messages, tempId, groupNo)
            }
        }
    }

    fun report(items: List<GroupMessageItem>) {
        // Callers pass at least one item, since the multi-select path checks for empty first. The
        // target is the first item's sender, which is the newest in list order, and every item
        // goes into the evidence.
        val target = items.first()
        ReportTargetHolder.targetId = target.fromXinyuId
        ReportTargetHolder.targetName = target.fromNickname
        ReportTargetHolder.evidence = items.map { ReportEvidence(it.id, it.msgType, it.content) }
        onNavigateToReport(target.fromXinyuId)
    }

    Column(Modifier.fillMaxSize().background(XinYuTheme.colors.background).navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().background(XinYuTheme.colors.surface).statusBarsPadding().height(52.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = GroupChatScreenLabels.backIcon)
            // An empty title falls back to the group number.
            Text(title.value.ifEmpty { groupNo }, Modifier.weight(1f),
                style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Medium))
            IconButton(onClick = onOpenSettings, content = GroupChatScreenLabels.settingsIcon)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, reverseLayout = true) {
            // Items are keyed by id; pending items differ from server ids by sign.
            items(messages.value.size, key = { messages.value[it].id }) { index ->
                GroupMessageListItem(
                    messages.value, index, myXinyuId,
                    onAvatarClick = { onOpenPeerProfile(it.fromXinyuId) },
                    onOpenMerged = { MergedOpener(onOpenMerged, it).invoke() },
                    multiSelect = multiSelect, selectedIds = selectedIds, viewingMessage = viewingMessage, actionTarget = actionTarget,
                )
            }
        }
        if (sendError.value.isNotEmpty()) {
            Text(sendError.value, Modifier.fillMaxWidth().padding(horizontal = 12.dp), style = TextStyle(color = AntdDanger, fontSize = 13.sp))
        }
        if (multiSelect.value) {
            Row(Modifier.fillMaxWidth().background(XinYuTheme.colors.surface).padding(8.dp)) {
                // Cancel leaves multi-select and drops the whole selection.
                TextButton(onClick = { multiSelect.value = false; selectedIds.value = emptySet() }, content = GroupChatScreenLabels.cancelButtonLabel)
                TextButton(onClick = { if (selectedIds.value.isNotEmpty()) showForwardDialog.value = true }) { Text("转发") }
                TextButton(onClick = {
                    val picked = messages.value.filter { it.id in selectedIds.value && it.fromXinyuId != myXinyuId }
                    if (picked.isEmpty()) AppNotice.warn("请选择对方发送的消息") else report(picked)
                }) { Text("举报") }
            }
        } else {
            Row(Modifier.fillMaxWidth().background(XinYuTheme.colors.surface).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { picker.launch("image/*") }, content = GroupChatScreenLabels.sendImageIcon)
                AntdInput(value = input.value, onValueChange = { input.value = it }, modifier = Modifier.weight(1f), placeholder = "发送消息")
                AntdButton(text = "发送", onClick = { sendText() }, modifier = Modifier.padding(start = 8.dp))
            }
        }
    }

    actionTarget.value?.let { t ->
        val mine = t.fromXinyuId == myXinyuId
        // Options are built per target: copy for text only, recall only for messages with a
        // positive id, and report only for other members' messages.
        MessageOptionsSheet(
            options = buildList {
                if (t.msgType == "text") add("复制" to { clipboard.setText(AnnotatedString(t.content)) })
                add("转发" to { onForward(t.msgType, t.content) })
                // The sender, the owner and the admins may recall; the server checks it again.
                if (t.id > 0 && (mine || myRole.value == "owner" || myRole.value == "admin")) add("撤回" to {
                    // Nothing changes locally here; a refused send only shows an error.
                    if (!WebSocketManager.getInstance().sendGroupRecall(groupNo, t.id)) AppNotice.error("撤回失败，请检查网络")
                })
                // Delete first asks for confirmation through deleteTarget.
                add("删除" to { deleteTarget.value = t })
                // Multi-select opens with this message already selected.
                add("多选" to { multiSelect.value = true; selectedIds.value = setOf(t.id) })
                if (!mine) add("举报" to { report(listOf(t)) })
            },
            onDismiss = { actionTarget.value = null },
        )
    }

    // Confirming removes the item from this screen's list only; no request is made.
    deleteTarget.value?.let { t ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = GroupChatScreenLabels.deleteMessageText,
            confirmButton = {
                TextButton(onClick = { messages.value = messages.value - t; deleteTarget.value = null }, content = GroupChatScreenLabels.deleteButtonLabel)
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }, content = GroupChatScreenLabels.cancelHintLabel) },
        )
    }

    if (showForwardDialog.value) {
        // Selected messages in time order (the list is newest first), recalled ones left out.
        val picked = messages.value.filter { it.id in selectedIds.value && !it.recalled }.asReversed()
        // done() closes the dialog and leaves multi-select, while the cancel button closes only
        // the dialog and keeps the selection.
        fun done() { showForwardDialog.value = false; multiSelect.value = false; selectedIds.value = emptySet() }
        // The confirm button forwards one by one as type "multi". Example: selecting 9 (text "hi")
        // and 8 (an image), held newest first, gives [{msgType image, content of 8}, {msgType
        // text, content "hi"}].
        AlertDialog(
            onDismissRequest = { showForwardDialog.value = false },
            title = GroupChatScreenLabels.forwardText,
            text = GroupChatScreenLabels.forwardPrompt,
            confirmButton = {
                TextButton(onClick = {
                    val array = JSONArray()
                    picked.forEach { array.put(JSONObject().put("msgType", it.msgType).put("content", it.content)) }
                    done()
                    onForward("multi", array.toString())
                }, content = GroupChatScreenLabels.forwardOneByOneLabel)
            },
            dismissButton = {
                Row {
                    TextButton(onClick = {
                        val entries = picked.map {
                            // Each entry is labeled by nickname, or by id when the nickname is
                            // empty. Only images keep the image kind, and a nested chat record is
                            // shown as "[聊天记录]".
                            MergedEntry(it.fromNickname.ifEmpty { it.fromXinyuId }, if (it.msgType == "image") "image" else "text",
                                if (it.msgType == "merged") "[聊天记录]" else it.content)
                        }
                        done()
                        onForward("merged", buildMergedJson(entries))
                    }, content = GroupChatScreenLabels.mergeForwardLabel)
                    TextButton(onClick = { showForwardDialog.value = false }, content = GroupChatScreenLabels.cancelSecondaryLabel)
                }
            },
        )
    }

    // For the user's own image onReport is null, and forwarding closes the viewer first.
    viewingMessage.value?.let { v ->
        ImageViewerDialog(
            imageUrl = v.content,
            onDismiss = { viewingMessage.value = null },
            onSave = { scope.launch { saveMessageImage(context, v) } },
            onForward = { viewingMessage.value = null; onForward("image", v.content) },
            onReport = if (v.fromXinyuId == myXinyuId) null else ({ viewingMessage.value = null; report(listOf(v)) }),
        )
    }

    // showRecallDialog is also handed to GroupChatListener; this notice only clears it.
    if (showRecallDialog.value) {
        AlertDialog(
            onDismissRequest = { showRecallDialog.value = false },
            title = GroupChatScreenLabels.reminderTitle,
            text = GroupChatScreenLabels.recalledMessageText,
            confirmButton = { TextButton(onClick = { showRecallDialog.value = false }, content = GroupChatScreenLabels.confirmLabel) },
        )
    }
}

/** 另一种调用形式（设置入口带群号，转发为 (content, msgType)）。 */
@Composable
fun GroupChatScreen(
    groupNo: String,
    groupName: String,
    onBack: () -> Unit,
    onNavigateToSettings: (String) -> Unit,
    onNavigateToForward: (String, String) -> Unit,
    onNavigateToMerged: (String) -> Unit,
) = GroupChatScreen(groupNo, groupName, onBack, {}, {}, { type, content -> onNavigateToForward(content, type) },
    onNavigateToMerged, { onNavigateToSettings(groupNo) })
