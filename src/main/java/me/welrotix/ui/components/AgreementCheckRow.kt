/*
 * Draws a consent line with a checkbox, then the inline text "have read and agree to 《User
 * Agreement》 and 《Community Guidelines》", and an optional error line below it. Each bracketed
 * title is a TextButton that calls its own navigation callback. The checkbox is controlled: it
 * only shows the caller's agreed value and reports taps through onAgreedChange, so the caller must
 * store the new value and pass it back in.
 */
package me.welrotix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.welrotix.ui.theme.XinYuTheme

/**
 * errorMessage defaults to an empty string, and an empty string means no error line is drawn.
 */
@Composable
fun AgreementCheckRow(
    agreed: Boolean,
    onAgreedChange: (Boolean) -> Unit,
    onNavigateToAgreement: () -> Unit,
    onNavigateToPrivacy: () -> Unit,
    errorMessage: String = "",
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Tapping does not flip the box by itself; it stays as it is until the caller
            // recomposes with a new agreed value.
            Checkbox(
                checked = agreed,
                onCheckedChange = { onAgreedChange(it) },
                colors = CheckboxDefaults.colors(checkedColor = AntdPrimary),
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The plain words use the theme's secondary text colour at 13sp, while the two
                // links keep the TextButton's default colour, which sets them apart.
                Text(
                    text = "已阅读并同意",
                    style = TextStyle(fontSize = 13.sp, color = XinYuTheme.colors.textSecondary),
                )
                TextButton(onClick = onNavigateToAgreement) {
                    Text(
                        text = "《用户协议》",
                        style = TextStyle(fontSize = 13.sp),
                    )
                }
                Text(
                    text = "和",
                    style = TextStyle(fontSize = 13.sp, color = XinYuTheme.colors.textSecondary),
                )
                // The label reads "Community Guidelines", and tapping it calls
                // onNavigateToPrivacy.
                TextButton(onClick = onNavigateToPrivacy) {
                    Text(
                        text = "《社区规范》",
                        style = TextStyle(fontSize = 13.sp),
                    )
                }
            }
        }
        // Only an empty string hides the line, so a message of just spaces still draws an
        // empty-looking row.
        if (errorMessage.isNotEmpty()) {
            // The 8dp start padding indents the message slightly from the row's left edge.
            Text(
                text = errorMessage,
                style = TextStyle(color = AntdDanger, fontSize = 12.sp),
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}
