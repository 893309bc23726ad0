/*
 * Draws a single-line text input with an optional label above it, a rounded bordered field, and an
 * optional error line below it. The caller holds the text: every edit goes out through
 * onValueChange, and the field shows only the value passed back in. A local focus flag, set by the
 * field's focus callback, and errorMessage together pick the border color on each recomposition.
 * Inside the field, a placeholder sits under the text while value is empty, and an optional suffix
 * is placed at the right end.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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

@Composable
fun AntdInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    label: String = "",
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    errorMessage: String = "",
    suffix: @Composable (() -> Unit)? = null
) {
    // remember keeps the flag across recompositions, and writing to it triggers a recomposition,
    // so the border color follows focus.
    val isFocused = remember { mutableStateOf(false) }
    // Error wins over focus, so a focused field with a non-empty errorMessage still gets
    // AntdDanger.
    val borderColor = when {
        errorMessage.isNotEmpty() -> AntdDanger
        isFocused.value -> AntdPrimary
        else -> AntdBorderColor
    }
    // The background and the border share one shape so that the fill's corners match the outline.
    val shape = RoundedCornerShape(6.dp)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // An empty label adds neither the Text nor its 8dp gap.
        if (label.isNotEmpty()) {
            Text(
                text = label,
                modifier = Modifier.padding(bottom = 8.dp),
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            )
        }
        // Background and border come before padding in the modifier chain, so the 12dp horizontal
        // padding insets only the text and not the outline.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .background(XinYuTheme.colors.background, shape)
                .border(1.dp, borderColor, shape)
                .padding(horizontal = 12.dp)
                .onFocusChanged { isFocused.value = it.isFocused },
            textStyle = TextStyle(
                color = XinYuTheme.colors.textPrimary,
                fontSize = 14.sp
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = imeAction
            ),
            keyboardActions = keyboardActions,
            singleLine = true,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            decorationBox = { innerTextField ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // weight(1f) gives the text area whatever width is left after the suffix is
                    // measured, which keeps the suffix at the right edge.
                    Box(
                        modifier = Modifier.weight(1f)
                    ) {
                        // The placeholder checks the caller's value, so it disappears as soon as
                        // that state holds at least one character.
                        if (value.isEmpty() && placeholder.isNotEmpty()) {
                            Text(
                                text = placeholder,
                                style = TextStyle(
                                    color = XinYuTheme.colors.textHint,
                                    fontSize = 14.sp
                                )
                            )
                        }
                        // The field is drawn after the placeholder in the same Box, so it stacks
                        // on top of it at the same position.
                        innerTextField()
                    }
                    // A null suffix adds nothing, and the text area then takes the full row.
                    suffix?.invoke()
                }
            }
        )
        // The same non-empty errorMessage also switches the border to AntdDanger above.
        if (errorMessage.isNotEmpty()) {
            Text(
                text = errorMessage,
                modifier = Modifier.padding(top = 4.dp),
                style = TextStyle(
                    color = AntdDanger,
                    fontSize = 12.sp
                )
            )
        }
    }
}
