/*
 * Shows the bundled privacy policy text in LegalDocumentScreen, with onBack passed through.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import me.welrotix.ui.components.LegalDocumentScreen

/** 隐私政策：正文随应用打包在 assets/legal/privacy_policy.txt */
@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The file is read on the first composition, and remember keeps recompositions from reading it
    // again.
    val content = remember { context.assets.open("legal/privacy_policy.txt").bufferedReader().use { it.readText() } }
    LegalDocumentScreen(title = "新语隐私政策", content = content, onBack = onBack)
}
