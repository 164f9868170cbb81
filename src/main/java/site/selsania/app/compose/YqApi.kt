/*
 * Wraps blocking HTTP calls to the site's app API and hands the results back on the Android main
 * thread. get and post build a URL from BASE plus the path, then open a connection that carries
 * the Bearer token when one is set. They read the body from the input or error stream and wrap it
 * in Resp, which parses JSON leniently. token, refreshToken and uid are shared volatile state, and
 * every request reads token when it is sent. Callers must run get and post inside io, which runs
 * the work on a new thread and posts the outcome through the main-looper Handler.
 */
package site.selsania.app.compose

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** 站点 /api/app/ 调用：base URL、Bearer token、主线程回调。 */
object YqApi {
    /**
     * BASE should end with a slash because url() appends the path directly. If BASE has no
     * "/api/", SITE is the whole BASE.
     */
    private val BASE = System.getProperty("yq.api.base") ?: "https://www.app-site.example/api/app/" // yq.api.base points it at the stand-in site
    private const val CONNECT_MS = 8000
    private const val READ_MS = 15000
    private val MAIN = Handler(Looper.getMainLooper())
    /** 站点根（base 中 /api/ 之前的部分）。 */
    val SITE = BASE.substringBefore("/api/")
    /** 登录访问令牌（Bearer）。 */
    @Volatile var token: String = ""
    /** 续签令牌。 */
    @Volatile var refreshToken: String = ""
    /** 当前登录用户 uid。 */
    @Volatile var uid: Int = 0

    class Resp(val code: Int, val body: String) {
        /**
         * A body that is not JSON leaves j null, so data is null, msg is empty and ok is false.
         */
        private val j: JSONObject? = try { JSONObject(body) } catch (_: Exception) { null }
        /** data 段。 */
        val data: JSONObject? get() = j?.optJSONObject("data")
        val msg: String get() = j?.optString("msg", "") ?: ""
        /** ok 字段缺失时，只要有 data 即视为成功。 */
        val ok: Boolean get() {
            val r = j ?: return false
            // For example, {"ok":false,"data":{}} gives false, {"data":{}} gives true, and
            // {"ok":true} gives false because data is missing.
            if (r.has("ok") && !r.optBoolean("ok", false)) return false
            return r.has("data")
        }
    }

    interface Cb<T> { fun ok(v: T); fun err(e: Throwable) }

    /** 在后台线程执行 [work]，结果/异常回主线程。 */
    fun <T> io(work: () -> T, cb: Cb<T>) {
        Thread {
            // Exactly one of cb.ok and cb.err runs on the main thread. Catching Throwable also
            // routes Errors to err.
            try { val r = work(); MAIN.post { cb.ok(r) } }
            catch (e: Throwable) { MAIN.post { cb.err(e) } }
        }.start()
    }

    private fun enc(p: Map<String, String>) = p.entries.joinToString("&") {
        "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
    }
    private fun url(path: String, q: Map<String, String>): String {
        // With path "x?a=1" and q {b=2}, the result is BASE + "x?a=1&b=2".
        val sep = if (path.contains("?")) "&" else "?"
        return if (q.isEmpty()) BASE + path else BASE + path + sep + enc(q)
    }

    /** 带上 Bearer；POST 时设表单 Content-Type。 */
    private fun open(u: String, post: Boolean): HttpURLConnection =
        (URL(u).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_MS; readTimeout = READ_MS
            setRequestProperty("X-Yq-Client", "android")
            setRequestProperty("Accept", "application/json")
            if (token.isNotEmpty()) setRequestProperty("Authorization", "Bearer $token")
            if (post) {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
        }

    private fun read(c: HttpURLConnection): String {
        // On a non-2xx code the error stream is preferred. Failures here propagate to the caller,
        // or to cb.err inside io.
        val s = if (c.responseCode in 200..299) c.inputStream else (c.errorStream ?: c.inputStream)
        return s.bufferedReader().use { it.readText() }
    }

    /** GET。阻塞，务必放 [io] 里。 */
    fun get(path: String, params: Map<String, String> = emptyMap()): Resp {
        val c = open(url(path, params), false)
        // The finally block disconnects even when reading the response throws.
        try { return Resp(c.responseCode, read(c)) } finally { c.disconnect() }
    }

    /** POST（表单体）。阻塞，务必放 [io] 里。 */
    fun post(path: String, params: Map<String, String> = emptyMap()): Resp {
        // POST puts no parameters in the query string; all of them go into the form body.
        val c = open(url(path, emptyMap()), true)
        try {
            OutputStreamWriter(c.outputStream, "UTF-8").use { it.write(enc(params)) }
            return Resp(c.responseCode, read(c))
        } finally { c.disconnect() }
    }
}
