/*
 * Draws a single-line password field with an optional label above it and an optional error line
 * below it, stacked in a column. The caller owns the text through value and onValueChange. The
 * component keeps only two local flags: whether the field has focus and whether the password is
 * shown as plain text. Focus and errorMessage together choose the border color, and a trailing
 * icon button flips visibility, which swaps both the masking and the icon. An empty label,
 * placeholder or errorMessage means that element is not drawn.
 */
package me.welrotix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.welrotix.ui.theme.XinYuTheme

/**
 * 密码输入框：可切换明文显示，支持标签、占位符和错误提示
 */
@Composable
fun PasswordInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    label: String = "",
    imeAction: ImeAction = ImeAction.Next,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    errorMessage: String = "",
) {
    // Both flags are remembered across recompositions only, so visibility returns to masked when
    // this composable leaves and re-enters composition; focused is written only by the
    // onFocusChanged callback on the text field.
    var focused by remember { mutableStateOf(false) }
    var passwordVisible by remember { mutableStateOf(false) }

    // An error outranks focus, so a focused field with a non-empty errorMessage still gets the
    // AntdDanger border rather than AntdPrimary.
    val borderColor = when {
        errorMessage.isNotEmpty() -> AntdDanger
        focused -> AntdPrimary
        else -> AntdBorderColor
    }

    // The background and the border use this one shape, so the fill and the outline share the same
    // 6.dp rounded corners.
    val shape = RoundedCornerShape(6.dp)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (label.isNotEmpty()) {
            Text(
                text = label,
                modifier = Modifier.padding(bottom = 8.dp),
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
        }

        // The row has a fixed 44.dp height, and the 40.dp icon button fits inside it. Only the
        // start edge is padded, so the text is inset by 12.dp while the button sits against the
        // end edge.
        Row(
            modifier = Modifier
                .fillMaxWidth(1f)
                .height(44.dp)
                .background(XinYuTheme.colors.background, shape)
                .border(1.dp, borderColor, shape)
                .padding(start = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text field all the width the 40.dp button leaves. The
            // visualTransformation below masks characters only on screen while passwordVisible is
            // false, so the value passed to onValueChange is the real text either way.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { focused = it.isFocused },
                textStyle = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 14.sp,
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = imeAction,
                ),
                keyboardActions = keyboardActions,
                singleLine = true,
                visualTransformation = if (passwordVisible)
                    VisualTransformation.None
                else
                    PasswordVisualTransformation(),
                decorationBox = { innerTextField ->
                    Box(
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The placeholder is drawn in the same Box as the editable text, at the
                        // same top-start position, and only while value is empty.
                        if (value.isEmpty() && placeholder.isNotEmpty()) {
                            Text(
                                text = placeholder,
                                style = TextStyle(
                                    color = XinYuTheme.colors.textHint,
                                    fontSize = 14.sp,
                                ),
                            )
                        }
                        // innerTextField must be called for the editable text to appear and take
                        // input. Without this call, only the placeholder would show.
                        innerTextField()
                    }
                },
            )

            // A tap changes only the local passwordVisible flag. The value is never touched, only
            // how it is displayed.
            IconButton(
                onClick = { passwordVisible = !passwordVisible },
                modifier = Modifier.size(40.dp),
            ) {
                // The icon reflects the current state: Visibility while the text is plain,
                // VisibilityOff while it is masked. The contentDescription flips with it,
                // describing what a tap would do next.
                Icon(
                    imageVector = if (passwordVisible)
                        Icons.Filled.Visibility
                    else
                        Icons.Filled.VisibilityOff,
                    contentDescription = if (passwordVisible) "隐藏密码" else "显示密码",
                    modifier = Modifier.size(20.dp),
                    tint = XinYuTheme.colors.textHint,
                )
            }
        }

        // The error text reuses AntdDanger to match the border chosen above, so the text and the
        // red border appear and disappear together as errorMessage changes.
        if (errorMessage.isNotEmpty()) {
            Text(
                text = errorMessage,
                modifier = Modifier.padding(top = 4.dp),
                style = TextStyle(
                    color = AntdDanger,
                    fontSize = 12.sp,
                ),
            )
        }
    }
}
