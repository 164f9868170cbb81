/*
 * Hosts the Compose UI. onCreate goes edge-to-edge, initialises YqSession, reads any deep link
 * into tabKey, and then composes the tab content around a YqStore that is remembered across
 * recompositions. Three effects connect the store to the outside world: a one-time startup
 * bootstrap, starting or stopping push when the login state changes, and syncing the selected tab.
 * Deep links from both onCreate and onNewIntent go through openLink, which only ever changes
 * tabKey.
 */
package site.selsania.app.compose

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import site.selsania.app.MainActivity

class YqComposeActivity : ComponentActivity() {
    /** 当前 Tab；yiyu://<tab> 深链直接指定（通知点开直达消息页）。 */
    private val tabKey = mutableStateOf("home")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MainActivity.edgeToEdge(this)  // 与 MainActivity 一样铺满，系统栏只由 YqInsets 避让
        YqSession.init(this)
        // This runs before setContent, so a linked tab is already selected for the first
        // composition and the first syncTab.
        openLink(intent)

        setContent {
            val store = remember { YqStore() }

            // 冷启动：有 token 静默刷新会话；并拉起推送服务
            LaunchedEffect(Unit) {
                // With an empty token the bootstrap is skipped, but the push service is started
                // either way.
                if (YqApi.token.isNotEmpty()) store.bootstrap()
                YqPushService.start(applicationContext)
            }
            // 登录态变更联动推送：登录后连上，登出则断开
            LaunchedEffect(store.loggedIn) {
                // This runs on the first composition and again on every change of loggedIn.
                if (store.loggedIn) YqPushService.start(applicationContext) else YqPushService.stop(applicationContext)
            }
            // 启动完成 / 切页时同步该页
            LaunchedEffect(store.booted, tabKey.value) { syncTab(store, tabKey) }

            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The WebView is passed as a lambda, so it is obtained only when YqTabContent
                    // invokes it.
                    YqTabContent({ MainActivity.webView(this@YqComposeActivity) }, store, tabKey)
                }
            }
        }
    }

    /** 已在栈顶（SINGLE_TOP）时的深链也要落到对应 Tab。 */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openLink(intent)
    }

    private fun openLink(i: Intent?) {
        val uri = i?.data ?: return
        // A link with another scheme, or a host that matches no YQ_TABS key, leaves the current
        // tab unchanged.
        if (uri.scheme == "yiyu" && YQ_TABS.any { it.key == uri.host }) tabKey.value = uri.host!!
    }
}
