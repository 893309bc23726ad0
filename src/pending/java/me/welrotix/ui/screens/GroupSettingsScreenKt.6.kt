package me.welrotix.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import me.welrotix.business.GroupApi
import me.welrotix.net.ApiClient
import me.welrotix.ui.theme.XinYuTheme

/**
 * These helpers only assign the state. Writing a Compose state makes its readers recompose.
 */
private fun groupSettingsScreenLambda30(state: MutableState<String>, s: String) {
    state.value = s
}

private fun groupSettingsScreenLambda39(state: MutableState<Bitmap>, bitmap: Bitmap) {
    state.value = bitmap
}

private fun groupSettingsScreenLambda48(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

fun groupSettingsScreenLambda51(state: MutableState<GroupMemberItem>, item: GroupMemberItem) {
    state.value = item
}

fun groupSettingsScreenLambda54(state: MutableState<GroupMemberItem>, item: GroupMemberItem) {
    state.value = item
}

fun groupSettingsScreenLambda57(state: MutableState<GroupMemberItem>, item: GroupMemberItem) {
    state.value = item
}

@Composable
fun groupSettingsScreenLambda215(state: MutableState<Boolean>) {
    // Cancel only clears the flag and sends no request.
    TextButton(
        onClick = { groupSettingsScreenLambda63(state, false) },
        content = { Text("取消") }
    )
}

fun groupSettingsScreenLambda216(state: MutableState<Boolean>) {
    groupSettingsScreenLambda66(state, false)
}

@Composable
fun groupSettingsScreenLambda220(s: String, s1: String, function: () -> Unit) {
    // Dissolving calls back only on success, so function() runs after the server accepts the
    // request. On failure nothing here changes and the dialog stays as it was.
    TextButton(
        onClick = {
            GroupApi.dissolveGroup(
                s, s1,
                object : ApiClient.ApiCallback {
                    override fun onSuccess(response: JsonObject?) {
                        function()
                    }

                    // The failure message is dropped without being shown.
                    override fun onFailure(message: String?) {
                    }
                }
            )
        },
        content = { Text("确定") }
    )
}

@Composable
fun groupSettingsScreenLambda223(state: MutableState<Boolean>) {
    TextButton(
        onClick = { groupSettingsScreenLambda66(state, false) },
        content = { Text("取消") }
    )
}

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
        // This weighted spacer takes free width, so the value and arrow are pushed toward the end
        // of the row.
        Spacer(Modifier.weight(1f))
        // An empty value draws neither the text nor the 4dp gap, so the arrow sits right after the
        // spacer.
        if (value.length > 0) {
            // With weight 2f against the spacer's 1f, the value can take up to about two thirds of
            // the free width. For example, 300dp free gives at most 200dp. With fill = false it
            // may be narrower, and longer text is cut to one line with an ellipsis.
            Text(
                text = value,
                modifier = Modifier.weight(2f, false),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 15.sp)
            )
            Spacer(Modifier.width(4.dp))
        }
        if (clickable) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = XinYuTheme.colors.textHint
            )
        }
    }
}
