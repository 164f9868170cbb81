package site.selsania.app.compose

import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/** 底部 Tab：首页、广场、消息、我的。 */
internal val YQ_TABS = listOf(
    YqTab("home", "首页", "/"),
    YqTab("square", "广场", "/square"),
    YqTab("msg", "消息", "/msg"),
    YqTab("me", "我的", "/me"),
)

/** 启动完成 / 切页时同步该页：会话就绪后加载所选 Tab。 */
fun syncTab(store: YqStore, tab: MutableState<String>) {
    if (store.booted) store.load(tab.value)
}

/**
 * 壳层主界面：Tab 页 + 帖子详情浮层 + 内嵌网页浮层。
 *
 * [webViewFactory] 为网页浮层造 WebView；内容按 [YqInsets] 避让系统栏。
 */
@Suppress("FunctionName")
@Composable
fun YqTabContent(webViewFactory: () -> WebView, store: YqStore, tab: MutableState<String>) {
    val density = LocalDensity.current
    val top = with(density) { YqInsets.topPx.toDp() }
    val bottom = with(density) { YqInsets.bottomPx.toDp() }
    Box(Modifier.fillMaxSize().padding(top = top, bottom = bottom)) {
        val web = store.webUrl
        when {
            web != null -> YqWebLayer(webViewFactory, web, store)
            store.detailId != null -> YqDetailLayer(store)
            else -> Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxWidth()) { YqTabPage(store, tab.value) }
                TabRow(selectedTabIndex = YQ_TABS.indexOfFirst { it.key == tab.value }.coerceAtLeast(0)) {
                    YQ_TABS.forEach { t ->
                        Tab(selected = tab.value == t.key, onClick = { tab.value = t.key }, text = { Text(t.label) })
                    }
                }
            }
        }
    }
}

/** 按 store.states[key] 显示：加载中 / 出错重试 / 登录表单 / 内容。 */
@Suppress("FunctionName")
@Composable
private fun YqTabPage(store: YqStore, key: String) {
    when (val s = store.states[key]) {
        is YqState.Error -> Column(Modifier.padding(16.dp)) {
            Text(s.message, color = MaterialTheme.colorScheme.error)
            Button(onClick = { store.load(key) }) { Text("重试") }
        }
        YqState.NeedLogin -> YqLoginForm(store)
        YqState.Ready -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
            when (key) {
                "home" -> YqFeedList(store)
                "square" -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        store.sections.forEach { s ->
                            FilterChip(selected = store.sectionCid == s.id, onClick = { store.pickSection(s.id) },
                                label = { Text("${s.name} ${s.count}") })
                        }
                    }
                    YqFeedList(store)
                }
                "msg" -> YqMsgPage(store)
                "me" -> YqMePage(store)
            }
        }
        else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    }
}

@Suppress("FunctionName")
@Composable
private fun YqLoginForm(store: YqStore) {
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("登录", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(account, { account = it }, label = { Text("账号") }, singleLine = true)
        OutlinedTextField(password, { password = it }, label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        if (store.loginError.isNotEmpty()) Text(store.loginError, color = MaterialTheme.colorScheme.error)
        Button(onClick = { store.login(account, password) }, enabled = !store.loginBusy) { Text("登录") }
    }
}

@Suppress("FunctionName")
@Composable
private fun YqFeedList(store: YqStore) {
    store.feed.forEach { f ->
        Card(Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable { store.openDetail(f.id) }) {
            Column(Modifier.padding(12.dp)) {
                Text(f.title, style = MaterialTheme.typography.titleMedium)
                Text(f.summary, style = MaterialTheme.typography.bodyMedium)
                Text("${f.section} · ${f.ago} · ${f.author}", style = MaterialTheme.typography.labelMedium)
                Text("评论 ${f.comments}  赞 ${f.zan}  浏览 ${f.hits}", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Suppress("FunctionName")
@Composable
private fun YqMsgPage(store: YqStore) {
    Text("私信", style = MaterialTheme.typography.titleMedium)
    store.threads.forEach { t ->
        Row(Modifier.fillMaxWidth().clickable { store.openWeb(t.url) }.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(t.initial, style = MaterialTheme.typography.titleLarge)
            Column(Modifier.weight(1f)) {
                Text(t.name, style = MaterialTheme.typography.titleSmall)
                Text(t.last, style = MaterialTheme.typography.bodySmall)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(t.ago, style = MaterialTheme.typography.labelSmall)
                if (t.unread > 0) Text("${t.unread} 未读", color = MaterialTheme.colorScheme.error)
            }
        }
    }
    Text("通知", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp))
    store.notices.forEach { n ->
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(n.text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Text(n.ago, style = MaterialTheme.typography.labelSmall)
            if (n.unread) Text("未读", color = MaterialTheme.colorScheme.error)
        }
    }
}

@Suppress("FunctionName")
@Composable
private fun YqMePage(store: YqStore) {
    store.me?.let { m ->
        Text(m.display, style = MaterialTheme.typography.headlineSmall)
        Text("积分 ${m.score}" + if (m.isAdmin) " · 管理员" else "")
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            m.counts.forEach { (k, v) -> Text("$k $v") }
        }
    }
    OutlinedButton(onClick = { store.logout() }, modifier = Modifier.padding(top = 24.dp)) { Text("退出登录") }
}

/** 帖子详情浮层：返回键关闭。评论框与回复对象放在此层，重拉详情时不丢。 */
@Suppress("FunctionName")
@Composable
private fun YqDetailLayer(store: YqStore) {
    BackHandler { store.closeDetail() }
    var text by remember { mutableStateOf("") }
    var reply by remember { mutableStateOf<YqComment?>(null) }
    // 发送成功（cmtSent 增长）后清空输入
    LaunchedEffect(store.cmtSent) { text = ""; reply = null }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { store.closeDetail() }) { Text("返回") }
        val s = store.states["detail"]
        val d = store.detail
        when {
            s is YqState.Error -> {
                Text(s.message, color = MaterialTheme.colorScheme.error)
                Button(onClick = { store.detailId?.let(store::openDetail) }) { Text("重试") }
            }
            d == null -> CircularProgressIndicator()
            else -> {
                Text(d.title, style = MaterialTheme.typography.titleLarge)
                Text("${d.section} · ${d.ago} · ${d.author} ${d.authorLv}", style = MaterialTheme.typography.labelMedium)
                Text("赞 ${d.zan}  收藏 ${d.favorites}  浏览 ${d.hits}", style = MaterialTheme.typography.labelSmall)
                YqDetailBody(d.desc)
                YqDetailImageCount(d)
                YqDetailActionRow(d, onZan = { store.act("zan") }, actBusy = store.actBusy, onFav = { store.act("fav") },
                    canFollow = d.authorId > 0 && d.authorId != YqApi.uid, onFollow = { store.toggleFollow() },
                    followBusy = store.followBusy)
                if (store.actMsg.isNotEmpty()) YqDetailActionMessage(store.actMsg)
                if (store.followMsg.isNotEmpty()) YqDetailFollowMessage(store.followMsg)
                YqDetailWebButton(d) { store.openWeb(it) }
                Text("评论 ${d.commentCount}", style = MaterialTheme.typography.titleMedium)
                d.comments.forEach { YqCommentItem(it, 0) { c -> reply = c } }
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(),
                    label = { Text(reply?.let { "回复 ${it.author}" } ?: "写评论") })
                if (store.cmtMsg.isNotEmpty()) Text(store.cmtMsg, color = MaterialTheme.colorScheme.error)
                Button(onClick = { store.sendComment(text, reply?.id ?: 0) }, enabled = !store.cmtBusy) { Text("发送") }
            }
        }
    }
}

/** 一条评论及其子评论（逐层缩进），每条可回复。 */
@Suppress("FunctionName")
@Composable
private fun YqCommentItem(c: YqComment, depth: Int, onReply: (YqComment) -> Unit) {
    Column(Modifier.padding(start = (depth * 16).dp)) {
        Text("${c.author} · ${c.ago}", style = MaterialTheme.typography.labelMedium)
        Text(c.content, style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = { onReply(c) }) { Text("回复") }
        c.children.forEach { YqCommentItem(it, depth + 1, onReply) }
    }
}

/** 内嵌网页浮层：工厂造的 WebView 载入 url；返回键或「返回」关闭。 */
@Suppress("FunctionName")
@Composable
private fun YqWebLayer(factory: () -> WebView, url: String, store: YqStore) {
    BackHandler { store.closeWeb() }
    Column(Modifier.fillMaxSize()) {
        TextButton(onClick = { store.closeWeb() }) { Text("返回") }
        key(url) { AndroidView(factory = { factory().also { it.loadUrl(url) } }, modifier = Modifier.fillMaxSize()) }
    }
}
