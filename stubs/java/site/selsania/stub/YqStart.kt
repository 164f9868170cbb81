// Stand-in for a device: launches MainActivity (the launcher) under Robolectric, the app's host here,
// against the stand-in site, and prints what the screen shows. With -Dyq.compose=on it passes the
// yq_compose_on extra and prints the Compose shell once the home feed is in.
// Run: mvn -B test -Dtest=YqStart [-Dyq.compose=on]
package site.selsania.stub

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import site.selsania.app.MainActivity

@RunWith(RobolectricTestRunner::class)
class YqStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (System.getProperty("yq.compose") == "on") intent.putExtra("yq_compose_on", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        if (content.getChildAt(0) is WebView) {
            println("== MainActivity: WebView host ==")
            show(content, "")
        } else {
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("评论 ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            println("== MainActivity: Compose shell ==")
            println(compose.onRoot().printToString(Int.MAX_VALUE))
        }
    }

    private fun show(v: View, indent: String) {
        val what = when (v) {
            is WebView -> "WebView " + shadowOf(v).lastLoadedUrl
            is TextView -> "TextView \"" + v.text + "\""
            else -> v.javaClass.simpleName
        }
        println(indent + what)
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i), "$indent  ")
    }
}
