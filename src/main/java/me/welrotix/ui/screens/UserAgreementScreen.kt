/*
 * Shows the bundled user agreement text in the shared legal-document layout.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import me.welrotix.ui.components.LegalDocumentScreen

/** 用户服务协议：正文随应用打包在 assets/legal/user_agreement.txt */
@Composable
fun UserAgreementScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the text across recompositions, so the asset is read only on first
    // composition; opening a missing asset throws.
    val content = remember { context.assets.open("legal/user_agreement.txt").bufferedReader().use { it.readText() } }
    LegalDocumentScreen(title = "新语用户服务协议", content = content, onBack = onBack)
}
