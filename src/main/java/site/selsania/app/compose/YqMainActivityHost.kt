/*
 * Builds the Compose main screen after initialising YqSession with the activity. A store and the
 * selected tab ("home" at first) are remembered across recompositions. Effects bootstrap the store
 * when a token exists and rerun syncTab whenever booted or the tab changes. After a delay, they
 * report survival to YqComposeGuard.
 */
package site.selsania.app.compose

import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

/**
 * Delay in milliseconds before survival is reported; 2500 means 2.5 s.
 */
private const val SURVIVE_MS = 2500L

/**
 * 以 Compose 渲染主界面。
 *
 * [webViewFactory] 原样交给 YqTabContent 使用。
 */
fun ComponentActivity.yqSetContent(webViewFactory: () -> WebView) {
    YqSession.init(this)
    setContent {
        val store = remember { YqStore() }
        val tab = remember { mutableStateOf("home") }
        LaunchedEffect(Unit) { if (YqApi.token.isNotEmpty()) store.bootstrap() }
        LaunchedEffect(store.booted, tab.value) { syncTab(store, tab) }
        // 渲染约 2.5 秒后通知 YqComposeGuard 本次启动已存活
        LaunchedEffect(Unit) { delay(SURVIVE_MS); YqComposeGuard.survived(this@yqSetContent) }
        MaterialTheme {
            Surface(Modifier.fillMaxSize()) {
                YqTabContent(webViewFactory, store, tab)
            }
        }
    }
}
