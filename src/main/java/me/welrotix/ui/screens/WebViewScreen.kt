/*
 * Wraps a platform WebView in a Compose scaffold with a back bar, loads one URL with JavaScript
 * on, and keeps link navigation inside the view.
 */
package me.welrotix.ui.screens

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** 内置网页：顶部返回栏 + WebView */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewScreen(url: String, title: String = "", onBack: () -> Unit) {
    // innerPadding keeps the page below the top bar. An empty title shows the URL instead, cut to
    // one line.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title.ifEmpty { url }, maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        }
    ) { innerPadding ->
        AndroidView(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            factory = { context ->
                WebView(context).apply {
                    // Turning JavaScript on is why the SetJavaScriptEnabled lint warning is
                    // suppressed on this function.
                    settings.javaScriptEnabled = true
                    // 链接在本页内打开，不跳外部浏览器
                    webViewClient = WebViewClient()
                    // The factory runs only when the view is first created, and there is no update
                    // block. The page loaded is therefore the url from first composition, and
                    // recomposing with another url leaves the view as it is.
                    loadUrl(url)
                }
            },
        )
    }
}
