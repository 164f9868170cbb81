package site.selsania.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import site.selsania.app.compose.YqSession
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Test helpers: calls to the stand-in site as any user, sessions, and waiting on background work. */
object TestSite {
    val api: String = System.getProperty("yq.api.base")!!

    /** POSTs a form to the API with [token]; returns the whole reply. */
    fun post(path: String, params: Map<String, String>, token: String = ""): JSONObject {
        val c = URL(api + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
        c.outputStream.use { o ->
            o.write(params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.toByteArray())
        }
        val s = if (c.responseCode < 400) c.inputStream else c.errorStream
        return JSONObject(s.bufferedReader().readText())
    }

    /** Logs in over HTTP: {uid, name, token, refreshToken}. */
    fun login(account: String) = post("auth?action=login", mapOf("account" to account, "password" to "$account-pw"))
        .getJSONObject("data")

    /** Saves [account]'s fresh session as the app would after logging in. */
    fun session(account: String): JSONObject = login(account).also {
        YqSession.init(ApplicationProvider.getApplicationContext())
        YqSession.save(it.getString("token"), it.getString("refreshToken"), it.getInt("uid"))
    }

    /** Sends a DM from [account] to uid [to]. */
    fun dm(account: String, to: Int, text: String) {
        post("msg?action=send", mapOf("to" to "$to", "content" to text), login(account).getString("token"))
    }
}

/** Runs the main looper until [cond] holds, letting background threads post their results. */
fun waitFor(ms: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
