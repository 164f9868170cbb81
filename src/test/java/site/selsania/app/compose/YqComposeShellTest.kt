/*
 * Drives YqComposeActivity under Robolectric and finds nodes by their visible text. Each test sets
 * up a session or messages through TestSite, then launches the activity, optionally with a
 * deep-link Uri. It waits for text to appear, for up to 15 s, rather than asserting at once,
 * because the screens fill in asynchronously from the site. Clicks first try to scroll the node
 * into view. Some tests also check YqApi or YqRepo state, the started and stopped services, or the
 * last URL loaded by a WebView after a UI action.
 */
package site.selsania.app.compose

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import site.selsania.app.MsgPollService
import site.selsania.app.TestSite
import site.selsania.app.waitFor

/** The Compose shell's jobs, through YqComposeActivity against the stand-in site. */
@RunWith(RobolectricTestRunner::class)
class YqComposeShellTest {
    /**
     * An empty rule because launch builds the activity itself; the rule only queries whatever
     * composition exists.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    // Activities are left alive: a destroyed Compose activity keeps later tests' Compose from idling.
    private fun launch(link: String? = null) = Robolectric.buildActivity(YqComposeActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), YqComposeActivity::class.java).setData(link?.let(Uri::parse)))
        .setup()

    /**
     * Substring match over all nodes, so partial labels such as the "技术 · " prefix of a feed line
     * count as present.
     */
    private fun has(s: String) = compose.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws a timeout error if cond is still false after 15 s, which fails the test.
     */
    private fun until(cond: () -> Boolean) = compose.waitUntil(15_000, cond)
    private fun await(s: String) = until { has(s) }
    /**
     * click needs an exact text match that also has a click action, so it picks the button over a
     * plain label with the same words; tap takes the single node with that exact text and fails if
     * several match.
     */
    private fun click(s: String) = go(compose.onNode(hasText(s) and hasClickAction()))
    private fun tap(s: String) = go(compose.onNodeWithText(s))
    /**
     * performScrollTo fails for a node outside any scrollable container; runCatching ignores that
     * so the click still happens.
     */
    private fun go(n: SemanticsNodeInteraction) = n.apply { runCatching { performScrollTo() } }.performClick()

    /**
     * "正文含" is the start of a label shown only on the detail screen, so this waits until the post
     * has actually opened.
     */
    private fun open(title: String) { await(title); tap(title); await("正文含") }

    /**
     * Depth-first search of the view tree; returns the first WebView's last loaded URL through its
     * Robolectric shadow, or null if there is no WebView.
     */
    private fun webUrl(v: View): String? = when (v) {
        is WebView -> shadowOf(v).lastLoadedUrl
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webUrl(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun homeShowsTheFeed() {
        launch()
        await("新人报到")
        // The section prefix and the author suffix show that feed lines carry both parts, not only
        // titles.
        assertTrue(has("Kotlin 协程入门笔记") && has("技术 · ") && has("· 阿宇"))
    }

    @Test
    fun squarePicksASection() {
        launch()
        click("广场")
        await("摄影 2")
        click("摄影 2")
        // Waits for the chat-section post to disappear as well, so the assertion sees the replaced
        // list rather than the old feed.
        until { has("雨后的街角") && !has("周末去哪儿玩") }
        assertTrue(has("夜景长曝光尝试"))
    }

    @Test
    fun loginShowsTheServersMessageThenLogsIn() {
        launch()
        click("我的")
        await("密码")
        click("登录")
        // Submitting empty fields must show the server's own refusal text.
        await("请输入账号和密码")
        compose.onNodeWithText("账号").performTextInput("alice")
        compose.onNodeWithText("密码").performTextInput("nope")
        click("登录")
        await("账号或密码错误")
        // performTextInput appends, so without clearing the field would hold "nopealice-pw".
        compose.onNodeWithText("密码").performTextClearance()
        compose.onNodeWithText("密码").performTextInput("alice-pw")
        click("登录")
        // In the seed, alice has score 320 and is an admin, with uid 1.
        await("积分 320 · 管理员")
        assertEquals(1, YqApi.uid)
    }

    @Test
    fun meShowsCountsAndLogsOut() {
        TestSite.session("alice")
        launch()
        click("我的")
        await("posts 3")
        val sa = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        // Each shadow getNext* call removes the intent it returns, so the sequence drains the
        // queue until null, and a later call sees only newer intents.
        fun names(next: () -> Intent?) = generateSequence(next).map { it.component!!.className }.toList()
        // A logged-in start must start push and stop polling.
        assertTrue(YqPushService::class.java.name in names(sa::getNextStartedService))
        assertTrue(MsgPollService::class.java.name in names(sa::getNextStoppedService))
        click("退出登录")
        await("密码")
        assertEquals("", YqApi.token)
        // The queue was drained at the earlier check, so exactly one stop, the push service, comes
        // from logging out.
        assertEquals(listOf(YqPushService::class.java.name), names(sa::getNextStoppedService))
    }

    @Test
    fun messagesListThreadsAndOpenOneInTheWebLayer() {
        TestSite.session("alice")
        TestSite.dm("carol", 1, "晚上一起拍夜景吗")
        val a = launch()
        click("消息")
        await("晚上一起拍夜景吗")
        assertTrue(has("通知"))
        tap("晚上一起拍夜景吗")
        await("返回")
        // The thread's web page is keyed by the other user's uid; carol is 3.
        assertTrue(webUrl(a.get().window.decorView)!!.endsWith("/msg/3"))
    }

    @Test
    fun detailShowsBodyImagesCommentsAndOpensTheWebPage() {
        val a = launch()
        open("雨后的街角")
        assertTrue(has("正文含 3 张图") && has("第二张的倒影绝了。") && has("同感！") && has("摄影 · "))
        click("网页全文")
        await("返回")
        // 雨后的街角 is post 3.
        assertTrue(webUrl(a.get().window.decorView)!!.endsWith("/post/3"))
    }

    @Test
    fun likeAndFavouriteToggle() {
        TestSite.session("carol")
        launch()
        open("Android 通知渠道踩坑")
        assertTrue(has("赞 0  收藏 0"))
        click("赞")
        await("已赞")
        await("赞 1  收藏 0")
        click("藏")
        await("已藏")
        await("赞 1  收藏 1")
    }

    @Test
    fun followTheAuthorButNotOneself() {
        TestSite.session("carol")
        launch()
        open("新人报到")
        click("关注")
        await("已关注")
        // Post 6 is bob's; the repository must now report carol as following him.
        assertTrue(YqRepo.detail(6).authorFollowed)
        compose.onNodeWithText("返回").performClick()
        TestSite.session("bob")
        open("新人报到")
        // bob is the author, so no follow button may appear.
        assertFalse(has("关注"))
    }

    @Test
    fun commentAndReply() {
        TestSite.session("alice")
        launch()
        open("Android 通知渠道踩坑")
        compose.onNodeWithText("写评论").performTextInput("先建渠道记住了")
        click("发送")
        await("评论 1")
        // The sent form clears the reply target too: tap 回复 only after that.
        until { compose.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text.isEmpty() }
        click("回复")
        // The reply field's placeholder names the replied comment's author; 小林 is alice.
        compose.onNodeWithText("回复 小林").performTextInput("补充：重要性改不了")
        click("发送")
        await("评论 2")
        // Post 4 then holds one top-level comment, with the reply nested as its only child.
        val c = YqRepo.detail(4).comments.single()
        assertEquals("补充：重要性改不了", c.children.single().content)
    }

    @Test
    fun coldStartRefreshesAReplacedTokenSilently() {
        val old = TestSite.session("carol")
        // A second login replaces the access token saved by session, so the stored one is stale at
        // launch.
        TestSite.login("carol")
        launch()
        click("我的")
        // Waiting for carol's name shows that the profile loaded with a refreshed token.
        await("小雨")
        assertNotEquals(old.getString("token"), YqApi.token)
    }

    @Test
    fun coldStartWithARefusedRefreshClearsTheSession() {
        val old = TestSite.session("carol")
        TestSite.login("carol")
        // The stale token is kept, but the refresh token "unknown" is refused, so the app must
        // drop the session.
        YqSession.save(old.getString("token"), "unknown", 3)
        launch()
        waitFor { YqApi.token.isEmpty() }
        click("我的")
        await("密码")
    }

    @Test
    fun messageLinkLandsOnTheMessagesTab() {
        TestSite.session("alice")
        launch("yiyu://msg")
        await("私信")
        // The first activity is still alive, so after the second one switches tabs, 私信 appears
        // twice.
        val a = launch()
        await("新人报到")
        a.newIntent(Intent().setData(Uri.parse("yiyu://msg")))
        until { compose.onAllNodes(hasText("私信")).fetchSemanticsNodes().size == 2 }
    }
}
