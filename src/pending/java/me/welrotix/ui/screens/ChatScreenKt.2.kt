package me.welrotix.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.welrotix.business.ReportEvidence
import me.welrotix.business.ReportTargetHolder
import me.welrotix.business.WebSocketManager
import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.components.MergedEntry
import me.welrotix.ui.components.buildMergedJson
import me.welrotix.util.ImageCompressor
import org.json.JSONArray
import org.json.JSONObject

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
    pendingIds: List<Long>,
    peerXinyuId: String,
    uri: Uri
) {
    // Take the current value, then decrement, so each local message gets its own id (e.g. -1, then
    // -2). Ids must stay unique because they are the list keys.
    val tempId = tempIdState.longValue
    tempIdState.longValue = tempIdState.longValue - 1L
    // The list is newest-first, so the new message goes at index 0, which is where the scroll
    // below goes.
    messages.value = listOf(
        ChatMessageItem(tempId, myXinyuId, "image", uri.toString(), System.currentTimeMillis(), true, true)
    ) + messages.value
    scope.launch {
        listState.animateScrollToItem(0)
    }
    // Compression runs off the main thread; the upload goes back to Main because it updates the
    // messages state.
    scope.launch(Dispatchers.IO) {
        val bytes = ImageCompressor.compress(context, uri)
        val fileName = "chat_${System.currentTimeMillis()}.jpg"
        withContext(Dispatchers.Main) {
            uploadChatImage(bytes, token, fileName, messages, tempId, pendingIds, peerXinyuId)
        }
    }
}

/** 逐条转发：把选中且未撤回的消息打包成 [{msgType, content}, ...] 的 JSON，以 "multi" 方式转发。 */
private fun forwardSelectedOneByOne(
    forward: (String, String) -> Unit,
    messages: MutableState<List<ChatMessageItem>>,
    selectedIds: MutableState<Set<Long>>
) {
    val selected = messages.value.filter { selectedIds.value.contains(it.id) && !it.recalled }
    if (selected.isEmpty()) return
    val array = JSONArray()
    for (item in selected) {
        val obj = JSONObject()
        obj.put("msgType", item.msgType)
        obj.put("content", item.content)
        array.put(obj)
    }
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
    // The list is newest-first, so reversing gives oldest-first order; [c, b, a] becomes [a, b,
    // c].
    val selected = messages.value.filter { selectedIds.value.contains(it.id) && !it.recalled }.asReversed()
    if (selected.isEmpty()) return
    val entries = selected.map { item ->
        val senderName = if (item.fromXinyuId == myXinyuId) {
            myName.ifEmpty { myXinyuId }
        } else {
            peerName.ifEmpty { peerXinyuId }
        }
        // Anything that is not an image, including nested merged records, is sent with type text.
        val type = if (item.msgType == "image") "image" else "text"
        val content = if (item.msgType == "merged") "[聊天记录]" else item.content
        MergedEntry(senderName, type, content)
    }
    forward("merged", buildMergedJson(entries))
}

/** 最后一个可见项已到达列表末尾（即最早的消息），用于触发加载更早的记录。 */
private fun isLastItemVisible(listState: LazyListState, messages: MutableState<List<ChatMessageItem>>): Boolean {
    val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
    // With 20 messages this is true once index 19 is visible; an empty list or no visible items
    // gives false.
    return last != null && messages.value.isNotEmpty() && last.index >= messages.value.size - 1
}

/** 注册 WebSocket 监听，离开页面时移除。 */
private fun DisposableEffectScope.registerChatListener(listener: WebSocketManager.WsListener): DisposableEffectResult {
    WebSocketManager.getInstance().addListener(listener)
    // The same listener instance is removed, so every add is paired with exactly one remove.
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
    pendingIds: List<Long>,
    peerXinyuId: String,
    uri: Uri?
) {
    if (uri == null) return
    sendImageMessage(myXinyuId, scope, tempIdState, messages, listState, context, token, pendingIds, peerXinyuId, uri)
}

private fun exitMultiSelect(multiSelectMode: MutableState<Boolean>, selectedIds: MutableState<Set<Long>>) {
    multiSelectMode.value = false
    selectedIds.value = emptySet()
}

private fun LazyListScope.chatMessageItems(
    messages: MutableState<List<ChatMessageItem>>,
    itemContent: @Composable LazyItemScope.(ChatMessageItem) -> Unit
) {
    // Keying by id lets items keep their state when new messages are prepended and indexes shift.
    items(messages.value, key = ChatItemKey, itemContent = itemContent)
}

private fun startForwardSelected(selectedIds: MutableState<Set<Long>>, forwardIds: MutableState<List<Long>>) {
    // A snapshot of the selection; its order follows the set's iteration order, not the on-screen
    // order.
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
    val selected = messages.value.filter { selectedIds.value.contains(it.id) && !it.recalled }
    // Anything not sent by me counts as sent by the peer.
    val fromPeer = selected.filter { it.fromXinyuId != myXinyuId }
    if (fromPeer.isEmpty()) {
        AppNotice.warn("请选择对方发送的消息")
        return
    }
    // The target is the sender of the first matching message in list order, which is the newest
    // one.
    ReportTargetHolder.targetId = fromPeer.first().fromXinyuId
    ReportTargetHolder.targetName = peerName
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
    pendingIds: List<Long>,
    scope: CoroutineScope,
    myXinyuId: String,
    tempIdState: MutableLongState,
    messages: MutableState<List<ChatMessageItem>>,
    listState: LazyListState
) {
    // Whitespace-only input is neither sent nor cleared.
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
    scope.launch {
        // The file name comes from the message id, so saving the same message twice reuses the
        // same name.
        val name = "chat_${item.id}.jpg"
        saveImageToGallery(context, item.content, name)
    }
}

private fun forwardPreviewImage(
    forward: (String, String) -> Unit,
    item: ChatMessageItem,
    previewItem: MutableState<ChatMessageItem?>
) {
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
    ReportTargetHolder.targetId = item.fromXinyuId
    ReportTargetHolder.targetName = peerName
    ReportTargetHolder.evidence = listOf(ReportEvidence(item.id, "image", item.content))
    // The preview is closed before onReport runs.
    previewItem.value = null
    onReport()
}
