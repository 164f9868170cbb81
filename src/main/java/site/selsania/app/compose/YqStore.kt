/*
 * Holds the Compose-observable app state: per-tab load states and lists, the open post's detail
 * with its like/favourite, follow and comment actions, an embedded web overlay URL, and the login
 * session. Every request goes through YqApi.io, and its callback writes the result back here. Tab
 * loads use fetch, which records each tab's outcome in states under the tab's key. Action results
 * are merged into detail only while the same post is still open. A successful comment reopens the
 * post so it is fetched again.
 */
package site.selsania.app.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 一起弹的壳层状态：Tab 异步状态 + 帖子详情/互动/评论 + 登录态。
 *   互动以接口返回值更新详情；回贴后重拉详情。
 */
class YqStore {

    /**
     * Keyed by the tab strings given to load, plus "detail". load sets an entry to Loading before
     * its request, and fetch replaces it with Ready, NeedLogin or Error.
     */
    val states = mutableStateMapOf<String, YqState>()
    val feed = mutableStateListOf<YqFeedItem>()         // 首页/广场的帖子列表
    val sections = mutableStateListOf<YqSectionItem>()  // 广场·分区列表
    /**
     * Only pickSection changes this, and load("square") passes it to the feed request.
     */
    var sectionCid by mutableIntStateOf(0)              // 广场·当前选中分区
        private set
    val threads = mutableStateListOf<YqThreadItem>()  // 消息Tab · 对话列表
    val notices = mutableStateListOf<YqNoticeItem>()  // 消息Tab · 提醒流

    // 登录态
    var me by mutableStateOf<YqMeInfo?>(null); private set
    var loggedIn by mutableStateOf(false); private set
    var loginBusy by mutableStateOf(false); private set
    var loginError by mutableStateOf(""); private set
    /**
     * Starts true only when there is no token; bootstrap sets it true on every path it takes.
     */
    var booted by mutableStateOf(YqApi.token.isEmpty()); private set  // 无 token 视为已就绪
    // 详情页/浮层
    var detailId by mutableStateOf<Int?>(null); private set   // 打开的帖子 id（null=关闭）
    var detail by mutableStateOf<YqDetail?>(null); private set
    var webUrl by mutableStateOf<String?>(null); private set   // 内嵌网页浮层 URL（null=关闭）
    var actBusy by mutableStateOf(false); private set
    var actMsg by mutableStateOf(""); private set
    var cmtBusy by mutableStateOf(false); private set
    var cmtMsg by mutableStateOf(""); private set
    var cmtSent by mutableIntStateOf(0); private set
    var followBusy by mutableStateOf(false); private set
    var followMsg by mutableStateOf(""); private set

    /**
     * Picking the section already selected does nothing. Any other cid reloads the square tab,
     * which fetches both the section list and the feed for that section.
     */
    fun pickSection(cid: Int) { if (sectionCid != cid) { sectionCid = cid; load("square") } }

    /**
     * The "square" and "home" branches both fill the same feed list. A key with no branch stays in
     * Loading because no request is started.
     */
    fun load(tab: String) {
        states[tab] = YqState.Loading
        when (tab) {
            "square" -> fetch(tab, { Pair(YqRepo.sections(), YqRepo.feed(12, sectionCid)) }) { (s, f) -> sections.clear(); sections.addAll(s); feed.clear(); feed.addAll(f) }
            "home" -> fetch(tab, { YqRepo.feed(12) }) { feed.clear(); feed.addAll(it) }
            "msg" -> fetch(tab, { Pair(YqRepo.threads(), YqRepo.notices()) }) { (t, n) -> threads.clear(); threads.addAll(t); notices.clear(); notices.addAll(n) }
            "me" -> fetch(tab, { YqRepo.me() }) { me = it; loggedIn = true }
        }
    }

    /** 冷启动鉴权：有 token 且可续签时异步拉取账号，未授权则静默续签一次后重试；
     *  仍为未授权时清除会话。无 token 或无法续签时直接视为就绪。 */
    fun bootstrap() {
        // With no token, or a session that cannot be refreshed, no account request is made.
        if (YqApi.token.isEmpty() || !YqSession.canRefresh()) { booted = true; return }
        YqApi.io({
            // Only one refresh is tried. If the retried me() also throws NeedLogin, err receives
            // it and the session is cleared.
            try { YqRepo.me() } catch (_: YqRepo.NeedLogin) {
                val r = YqRepo.refresh()
                YqSession.save(r.token, r.refreshToken, r.uid)
                YqRepo.me()
            }
        }, object : YqApi.Cb<YqMeInfo> {
            override fun ok(v: YqMeInfo) { me = v; loggedIn = true; booted = true }
            override fun err(e: Throwable) {
                // Errors other than NeedLogin leave the saved session and loggedIn unchanged.
                if (e is YqRepo.NeedLogin) { YqSession.clear(); loggedIn = false }
                booted = true
            }
        })
    }

    fun openDetail(id: Int) {
        if (id <= 0) return
        // Clears the previous post's detail and all three messages before the new request starts.
        detailId = id; detail = null; actMsg = ""; cmtMsg = ""; followMsg = ""
        // A reply for a post that is no longer the open one is dropped.
        fetch("detail", { YqRepo.detail(id) }) { if (detailId == id) detail = it }
    }

    fun sendComment(text: String, reply: Int = 0) {
        val tid = detailId ?: return
        // Blank text is ignored, and so is a send while another is still in progress.
        val t = text.trim(); if (t.isEmpty() || cmtBusy) return
        cmtBusy = true; cmtMsg = ""
        YqApi.io({ YqRepo.comment(tid, t, reply) }, object : YqApi.Cb<YqCommentResult> {
            // On success the post, if still open, is refetched through openDetail, which also
            // clears detail and all three messages; cmtSent only ever increments, marking each
            // successful send.
            override fun ok(v: YqCommentResult) { cmtBusy = false; cmtSent++; if (detailId == tid) openDetail(tid) }  // 回贴后重拉详情
            override fun err(e: Throwable) { cmtBusy = false; cmtMsg = if (e is YqRepo.NeedLogin) "请先登录" else (e.message ?: "发送失败") }
        })
    }

    fun toggleFollow() {
        val d = detail ?: return
        val uid = d.authorId
        // Requests are skipped when the author id is not positive, when the author is the current
        // user, or while a follow request is still pending.
        if (uid <= 0 || uid == YqApi.uid || followBusy) return
        followBusy = true; followMsg = ""
        YqApi.io({ YqRepo.follow(uid) }, object : YqApi.Cb<YqFollowResult> {
            // The result is copied onto the current detail only while it is still the same post.
            override fun ok(v: YqFollowResult) { detail?.takeIf { it.id == d.id }?.let { detail = it.copy(authorFollowed = v.followed, authorMutual = v.mutual) }; followBusy = false }
            override fun err(e: Throwable) { followBusy = false; followMsg = if (e is YqRepo.NeedLogin) "请先登录" else (e.message ?: "操作失败") }
        })
    }

    /**
     * openDetail never sets states["detail"] to Loading itself. Removing the entry here keeps the
     * previous post's Ready or Error state from showing while the next post loads.
     */
    fun closeDetail() { detailId = null; detail = null; states.remove("detail") }     // 清除旧详情状态

    /**
     * Only one like or favourite request runs at a time, and it targets the post open when it
     * started.
     */
    fun act(kind: String) {                               // kind: "zan"，其余按 "fav" 处理
        val tid = detailId ?: return
        if (actBusy) return
        actBusy = true; actMsg = ""
        YqApi.io({ if (kind == "zan") YqRepo.zan(tid) else YqRepo.fav(tid) }, object : YqApi.Cb<YqActResult> {
            override fun ok(v: YqActResult) {
                // Server-reported state and count replace the local values; if the detail was
                // closed or another post opened meanwhile, nothing is written.
                detail?.takeIf { it.id == tid }?.let { d ->
                    detail = if (kind == "zan") d.copy(liked = v.on, zan = v.count) else d.copy(faved = v.on, favorites = v.count)
                }
                actBusy = false
            }
            // A failure leaves detail as it was and only sets the message.
            override fun err(e: Throwable) { actMsg = e.message ?: "操作失败"; actBusy = false }
        })
    }

    /**
     * Blank URLs are ignored, so the overlay does not open for them.
     */
    fun openWeb(url: String) { if (url.isNotBlank()) webUrl = url }
    fun closeWeb() { webUrl = null }

    fun login(account: String, password: String) {
        loginBusy = true; loginError = ""
        YqApi.io({ YqRepo.login(account, password) }, object : YqApi.Cb<YqLoginInfo> {
            override fun ok(v: YqLoginInfo) {
                YqSession.save(v.token, v.refreshToken, v.uid)   // 持久化 token+refreshToken+uid
                loginBusy = false; loggedIn = true
                // After the session is saved, the account and message tabs are reloaded at once.
                states["me"] = YqState.Loading; load("me"); load("msg")   // 拉账号 + 消息 Tab
            }
            override fun err(e: Throwable) { loginBusy = false; loginError = e.message ?: "登录失败" }
        })
    }

    fun logout() {
        // Only local state is cleared here. The account and message tabs are set to NeedLogin
        // instead of having their entries removed.
        YqSession.clear(); loggedIn = false; me = null
        threads.clear(); notices.clear(); closeDetail()
        states["me"] = YqState.NeedLogin; states["msg"] = YqState.NeedLogin
    }

    /**
     * apply runs before Ready is written, so the lists are already filled when Ready appears. A
     * failure is mapped by error type: NeedLogin stays NeedLogin, YqRepo.Err becomes an Error
     * defaulting to "加载失败", and any other error becomes an Error defaulting to "网络异常".
     */
    private fun <T> fetch(tab: String, work: () -> T, apply: (T) -> Unit) {
        YqApi.io(work, object : YqApi.Cb<T> {
            override fun ok(v: T) { apply(v); states[tab] = YqState.Ready }
            override fun err(e: Throwable) {
                states[tab] = when (e) {
                    is YqRepo.NeedLogin -> YqState.NeedLogin
                    is YqRepo.Err -> YqState.Error(e.message ?: "加载失败")
                    else -> YqState.Error(e.message ?: "网络异常")
                }
            }
        })
    }
}
