package site.selsania.app.compose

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

class YqComposeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        YqSession.init(this)

        setContent {
            val store = remember { YqStore() }
            val tabKey = remember { mutableStateOf("home") }

            // 冷启动：有 token 静默刷新会话；并拉起推送服务
            LaunchedEffect(Unit) {
                // Session refresh is skipped when there is no saved token, but push is started
                // either way.
                if (YqApi.token.isNotEmpty()) store.bootstrap()
                YqPushService.start(applicationContext)
            }
            // 登录态变更联动推送：登录后连上，登出则断开
            LaunchedEffect(store.loggedIn) {
                // Keyed on loggedIn, so this runs on first composition as well as on every change.
                if (store.loggedIn) YqPushService.start(applicationContext) else YqPushService.stop(applicationContext)
            }
            // 启动完成 / 切页时同步该页
            LaunchedEffect(store.booted, tabKey.value) { syncTab(store, tabKey) }

            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    YqTabHost(activity = this@YqComposeActivity, store = store, tabState = tabKey)
                }
            }
        }
    }
}
