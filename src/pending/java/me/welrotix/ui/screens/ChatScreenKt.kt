package me.welrotix.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.welrotix.business.ImApi
import me.welrotix.business.WebSocketManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import me.welrotix.util.DeletedMessages
import org.json.JSONArray

private fun parseMessages(
    deletedIds: MutableState<Set<Long>>,
    array: JSONArray?
): List<ChatMessageItem> {
    val list = mutableListOf<ChatMessageItem>()
    array?.let { arr ->
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            val id = m.optLong("id")
            // Null entries and ids in the deleted set are skipped; a null array yields an empty
            // list.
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

private fun loadHistory(
    xinyuId: String,
    myXinyuId: String?,
    deletedIds: MutableState<Set<Long>>,
    messages: MutableState<List<ChatMessageItem>>,
    hasMore: MutableState<Boolean>
) {
    if (xinyuId.isEmpty()) return
    ImApi.getMessages(xinyuId, myXinyuId, null, 50, object : ApiClient.ApiArrayCallback {
        override fun onSuccess(data: JSONArray?) {
            setMessages(messages, parseMessages(deletedIds, data))
            // A full page of 50 means older messages may remain; a shorter or null page ends
            // paging.
            setHasMore(hasMore, (data?.length() ?: 0) >= 50)
        }
        override fun onError(code: Int, msg: String) {}
    })
}

private fun loadMore(
    xinyuId: String,
    myXinyuId: String?,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    messages: MutableState<List<ChatMessageItem>>,
    deletedIds: MutableState<Set<Long>>
) {
    // Returns while a page is in flight, so two requests never append the same older page twice.
    if (xinyuId.isEmpty() || loadingMoreOf(loadingMore) || !hasMoreOf(hasMore)) return
    // Page from the last message in the list that carries a positive id
    val beforeId = messagesOf(messages).lastOrNull { it.id > 0 }?.id ?: return
    setLoadingMore(loadingMore, true)
    ImApi.getMessages(xinyuId, myXinyuId, beforeId, 50, object : ApiClient.ApiArrayCallback {
        override fun onSuccess(data: JSONArray?) {
            val more = parseMessages(deletedIds, data)
            // Older messages are appended at the end, matching the newest-first order.
            setMessages(messages, messagesOf(messages) + more)
            // The raw page size is used rather than the parsed count, because locally deleted
            // messages are dropped in parsing and would otherwise end paging early.
            setHasMore(hasMore, (data?.length() ?: 0) >= 50)
            setLoadingMore(loadingMore, false)
        }
        // The loading flag is cleared on error as well, or paging would stay blocked.
        override fun onError(code: Int, msg: String) { setLoadingMore(loadingMore, false) }
    })
}

internal fun markRecalled(
    selectedItem: MutableState<ChatMessageItem?>,
    showMenu: MutableState<Boolean>,
    messages: MutableState<List<ChatMessageItem>>,
    msgId: Long
) {
    if (selectedItemOf(selectedItem)?.id == msgId) {
        setSelectedItem(selectedItem, null)
        setMenuOpen(showMenu, true)
    }
    setMessages(messages, messagesOf(messages).map {
        // A recalled message keeps its id and position but loses its content.
        if (it.id == msgId) it.copy(content = "", recalled = true) else it
    })
}

private fun deleteLocally(
    context: Context,
    conversationId: String,
    deletedIds: MutableState<Set<Long>>,
    messages: MutableState<List<ChatMessageItem>>,
    ids: Collection<Long>
) {
    if (ids.isEmpty()) return
    // The ids are persisted and added to the in-memory set, so later pages skip them in parsing.
    DeletedMessages.addDeleted(context, conversationId, ids)
    setDeletedIds(deletedIds, deletedIdsOf(deletedIds) + ids)
    setMessages(messages, messagesOf(messages).filterNot { it.id in ids })
}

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
    // Each send takes the current pending id and moves the counter down by one, so two unsent
    // messages never share a temporary id.
    setPendingId(pendingId, pendingIdOf(pendingId) - 1)
    // The list is kept newest first, so the new message goes to the front and the scroll below
    // targets item 0.
    setMessages(messages, listOf(ChatMessageItem(tempId, myXinyuId, msgType, content, System.currentTimeMillis(), true)) + messagesOf(messages))
    pendingSendIds.add(tempId)
    scope.launch { listState.animateScrollToItem(0) }
    val sent = WebSocketManager.getInstance().sendChat(toXinyuId, msgType, content)
    // A failed hand-off to the socket undoes the optimistic insert, removing both the pending
    // entry and the shown message.
    if (!sent) {
        pendingSendIds.remove(tempId)
        setMessages(messages, messagesOf(messages).filterNot { it.id == tempId })
        AppNotice.error("发送失败，请重新登录")
    }
}

private fun messagesOf(state: MutableState<List<ChatMessageItem>>) = state.value
private fun textOf(state: MutableState<String>) = state.value
private fun hasMoreOf(state: MutableState<Boolean>) = state.value
private fun setHasMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun loadingMoreOf(state: MutableState<Boolean>) = state.value
private fun setLoadingMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun pendingIdOf(state: MutableLongState) = state.longValue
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
