package site.selsania.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import site.selsania.app.compose.YqApi
import site.selsania.app.compose.YqComposeActivity
import site.selsania.app.compose.YqInsets
import java.io.File
import java.time.Duration

/** The WebView host's jobs and the Compose takeover, through MainActivity against the stand-in site. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val guard get() = app.getSharedPreferences("yq_compose_guard", Context.MODE_PRIVATE)

    private fun start(vararg extras: String) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).apply { extras.forEach { putExtra(it, true) } }).setup()

    private fun content(a: Activity): ViewGroup = a.findViewById(android.R.id.content)!!
    private fun web(a: Activity) = content(a).getChildAt(0) as WebView
    private fun hostsWeb(vararg extras: String) = content(start(*extras).get()).getChildAt(0) is WebView
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun texts(a: Activity) = views(content(a)).filterIsInstance<TextView>().map { it.text.toString() }

    private val mainFrame = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(YqApi.SITE)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    private val refused = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
        override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
    }

    @Test
    fun startShowsTheSiteUnderTheSplashUntilTheFirstPageIsDone() {
        val a = start().get()
        val w = web(a)
        assertEquals(YqApi.SITE, shadowOf(w).lastLoadedUrl)
        assertEquals(View.OVER_SCROLL_NEVER, w.overScrollMode)
        assertEquals(100, w.settings.textZoom)
        assertTrue("示例站点" in texts(a))
        assertEquals(MsgPollService::class.java.name, shadowOf(a).nextStartedService.component!!.className)
        // A second start's splash takes the first one's down.
        val b = start().get()
        assertTrue("示例站点" in texts(b) && "示例站点" !in texts(a))
        shadowOf(w).webViewClient.onPageFinished(w, YqApi.SITE)
        idle(500)
        assertFalse("示例站点" in texts(a) + texts(b))
    }

    @Test
    fun aPageLoadShowsSkeletonAndTransitionUntilItIsDone() {
        val a = start().get()
        val w = web(a)
        val client = shadowOf(w).webViewClient
        client.onPageFinished(w, YqApi.SITE)
        idle(500)
        client.onPageStarted(w, YqApi.SITE + "/post/1", null)
        idle(200)
        assertEquals(3, content(a).childCount)
        // The skeleton's header, circles and text bars keep their sizes.
        val blocks = views(content(a)).filter { it.javaClass == View::class.java && it.background is GradientDrawable }
        assertTrue(blocks.size == 18 && blocks.all { it.height > 0 })
        shadowOf(w).webChromeClient.onProgressChanged(w, 40)
        assertTrue(views(content(a)).any { it.scaleX == 0.4f && it.visibility == View.VISIBLE })
        client.onPageFinished(w, YqApi.SITE + "/post/1")
        idle(500)
        assertEquals(1, content(a).childCount)
        assertTrue(shadowOf(w).lastEvaluatedJavascript.contains("yq-native-css"))
    }

    @Test
    fun aFailedLoadShowsTheErrorPageAndRetryReloads() {
        val a = start().get()
        val w = web(a)
        shadowOf(w).webViewClient.onReceivedError(w, mainFrame, refused)
        assertTrue("页面加载失败：net::ERR_CONNECTION_REFUSED" in texts(a))
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        shadowOf(w).webViewClient.onReceivedError(w, mainFrame, refused)
        assertTrue("网络未连接，请检查网络后重试" in texts(a))
        views(content(a)).first { it is TextView && it.text == "重试" }.performClick()
        idle(500)
        assertEquals(1, shadowOf(w).reloadInvocations)
        assertFalse("加载失败" in texts(a))
    }

    @Test
    fun thePageSetsTheNativeBackgroundColour() {
        val w = web(start().get())
        val bridge = shadowOf(w).getJavascriptInterface("YqNative")
        val set = bridge.javaClass.getMethod("setBgColor", String::class.java).apply { isAccessible = true }
        Thread { set.invoke(bridge, "#123"); set.invoke(bridge, "blue") }.apply { start(); join() }
        idle(10)
        assertEquals(0xFF112233.toInt(), shadowOf(w).backgroundColor)
    }

    @Test
    fun composeTakesOverOnTheExtraWithTheOverlaysOff() {
        val a = start("yq_compose_on").get()
        assertTrue(content(a).getChildAt(0) is ComposeView)
        assertTrue(guard.getBoolean("armed", false))
        YqSkeleton.show(a)
        idle(200)
        assertEquals(1, content(a).childCount)
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("新人报到")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(15_000) { !guard.getBoolean("armed", true) }
    }

    @Test
    fun takeoverOffIsSavedAndTwoCrashesAreCounted() {
        repeat(3) { start("yq_compose_on") }
        assertEquals(2, guard.getInt("crash", 0))
        guard.edit().remove("on").commit()
        assertTrue(hostsWeb())
        start("yq_compose_on")
        assertTrue(hostsWeb("yq_compose_off") && hostsWeb())
    }

    @Test
    fun anApkDownloadReachesTheInstallerAndGoesOnAfterThePermission() {
        val c = start()
        val a = c.get()
        shadowOf(web(a)).downloadListener.onDownloadStart(YqApi.SITE + "/download/yq.apk", "", "attachment",
            "application/vnd.android.package-archive", 191)
        var asked: Intent? = null
        waitFor { asked = shadowOf(a).nextStartedActivity?.takeIf { it.action != null }; asked != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked!!.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        c.pause().resume()
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertTrue(File(app.cacheDir, "apk/update.apk").length() > 100)
    }

    @Test
    fun systemBarInsetsReachYqInsetsAndTheComposeContentKeepsClear() {
        fun bars(a: Activity, top: Int, bottom: Int) {
            ViewCompat.dispatchApplyWindowInsets(a.window.decorView, WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, top, 0, bottom)).build())
            assertEquals(top to bottom, YqInsets.topPx to YqInsets.bottomPx)
        }
        fun feed(n: Int) = compose.onAllNodes(hasText("新人报到")).run {
            compose.waitUntil(15_000) { fetchSemanticsNodes().size == n }
            fetchSemanticsNodes()
        }
        bars(start("yq_compose_on").get(), 60, 40)
        assertTrue(feed(1).single().boundsInRoot.top >= 60f)
        // YqComposeActivity, which notifications open, draws edge to edge too and reports its own bars.
        bars(Robolectric.buildActivity(YqComposeActivity::class.java).setup().get(), 70, 50)
        // Kept clear once, by YqInsets: the window itself adds no gap for the bars.
        assertTrue(feed(2).all { it.boundsInRoot.top >= 70f && it.boundsInWindow == it.boundsInRoot })
        YqInsets.update(0, 0)
    }
}
