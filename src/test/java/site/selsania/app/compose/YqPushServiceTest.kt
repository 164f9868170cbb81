/*
 * Runs YqPushService and MsgPollService as Robolectric services with a shadow that keeps every
 * notification posted. Tests assert on the notification texts per id: 3001 carries the push
 * connection status, and 3002 carries chat and unread notices. Server events come from TestSite
 * calls, such as direct messages or a token refresh, and waitFor polls until the notifications
 * show up. Each push test destroys its service, in finally where it can fail midway, so its
 * "yq-push" thread ends. The last test drives YqWs.Link directly, including a handshake against a
 * minimal hand-written server.
 */
package site.selsania.app.compose

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager
import site.selsania.app.MsgPollService
import site.selsania.app.TestSite
import site.selsania.app.waitFor
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread

/** Keeps every notification posted, in order (the stock shadow keeps only the latest per id). */
@Implements(NotificationManager::class)
class RecordingNotificationManager : ShadowNotificationManager() {
    /**
     * Records the notification first, then delegates, so the stock shadow's state still updates.
     */
    @Implementation
    public override fun notify(tag: String?, id: Int, n: Notification) {
        posted += id to n
        super.notify(tag, id, n)
    }

    /**
     * Shared by all tests and written from service threads; a copy-on-write list lets the test
     * read while posts arrive, and it is cleared before each test.
     */
    companion object { val posted = CopyOnWriteArrayList<Pair<Int, Notification>>() }
}

/** Push (YqPushService, YqWs) and polling (MsgPollService) against the stand-in site. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingNotificationManager::class])
class YqPushServiceTest {
    private val posted = RecordingNotificationManager.posted
    /**
     * EXTRA_TEXT of each notification posted under that id, oldest first.
     */
    private fun texts(id: Int) = posted.filter { it.first == id }.map { it.second.extras.getString(Notification.EXTRA_TEXT) }
    private fun pushThreads() = Thread.getAllStackTraces().keys.filter { it.name == "yq-push" && it.isAlive }.toSet()
    /**
     * Passes as soon as the status text was ever posted, so a second wait after reconnecting only
     * means something if the list was cleared in between.
     */
    private fun connected() = waitFor(15_000) { "实时推送已连接" in texts(3001) }

    @Before
    fun clear() = posted.clear()

    @Test
    fun aDmGivesTheChatNotificationThenTheUnreadOne() {
        TestSite.session("alice")
        val svc = Robolectric.buildService(YqPushService::class.java).create()
        try {
            connected()
            TestSite.dm("bob", 1, "今晚有空吗")
            waitFor { texts(3002).size == 2 }
            // bob's name (阿宇) comes first in the chat notice, then the unread total follows as a
            // second post under the same id.
            assertEquals("阿宇：今晚有空吗", texts(3002)[0])
            assertTrue(texts(3002)[1]!!.matches(Regex("你有 \\d+ 条未读消息，点开查看")))
            // Tapping the last notification must open the Compose activity on the message link.
            val open = shadowOf(posted.last().second.contentIntent).savedIntent
            assertEquals(YqComposeActivity::class.java.name to "yiyu://msg", open.component!!.className to open.dataString)
        } finally { svc.destroy() }
    }

    @Test
    fun a4010TakesANewTicketAndConnectsAgain() {
        val s = TestSite.session("alice")
        val svc = Robolectric.buildService(YqPushService::class.java).create()
        try {
            connected()
            posted.clear()
            // Refreshing issues a new access token, and the server pushes error code 4010 to the
            // user's open sockets. The service must then take a new ticket and reconnect, which
            // posts the status again.
            val r = TestSite.post("auth?action=refresh", mapOf("refreshToken" to s.getString("refreshToken"))).getJSONObject("data")
            YqSession.save(r.getString("token"), r.getString("refreshToken"), 1)
            connected()
        } finally { svc.destroy() }
    }

    @Test
    fun stoppingEndsThePump() {
        TestSite.session("alice")
        // The set difference leaves only the thread started here, apart from threads still alive
        // from other tests.
        val before = pushThreads()
        val svc = Robolectric.buildService(YqPushService::class.java).create()
        connected()
        val mine = pushThreads() - before
        assertEquals(1, mine.size)
        svc.destroy()
        waitFor { mine.none { it.isAlive } }
    }

    @Test
    fun unreadNotifiesOnlyAPositiveChangedTotal() {
        // With no session, the socket never connects, so only the texts fed to handle below are
        // posted.
        YqSession.clear()
        val svc = Robolectric.buildService(YqPushService::class.java).create()
        val handle = YqPushService::class.java.getDeclaredMethod("handle", String::class.java).apply { isAccessible = true }
        // For the sequence 3, 3, 0, 3, 5: 3 is posted, the repeat 3 is skipped, 0 is not positive
        // and is not posted, 3 differs from the 0 before it and is posted, and 5 is posted.
        listOf(3, 3, 0, 3, 5).forEach { handle.invoke(svc.get(), """{"event":"unread","data":{"total":$it}}""") }
        svc.destroy()
        assertEquals(listOf(3, 3, 5).map { "你有 $it 条未读消息，点开查看" }, texts(3002))
    }

    @Test
    fun msgPollPostsTheUnreadTotalEachMinuteWhenItChanges() {
        TestSite.session("alice")
        TestSite.dm("carol", 1, "在吗")
        val svc = Robolectric.buildService(MsgPollService::class.java).create()
        waitFor { texts(3002).size == 1 }
        TestSite.dm("carol", 1, "看到回我")
        // Advances the main looper clock by a minute so the next poll runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        waitFor { texts(3002).size == 2 }
        svc.destroy()
        val (a, b) = texts(3002).map { Regex("\\d+").find(it!!)!!.value.toInt() }
        // The second total counts exactly the one new message.
        assertEquals(a + 1, b)
    }

    @Test
    fun yqWsHandshakesPingsAndSeesTheServerClose() {
        TestSite.session("alice")
        val d = YqApi.get("ws", mapOf("action" to "ticket")).data!!
        val got = LinkedBlockingQueue<String>()
        val sink = object : YqWs.Sink {
            override fun onOpen() { got += "open" }
            override fun onText(text: String) { got += text }
            override fun onClose(reason: String?) { got += "close:$reason" }
        }
        val url = d.getString("url") + "?ticket=" + d.getString("ticket")
        val link = YqWs.Link(url, sink).apply { connect() }
        // readLoop blocks, so it runs on its own thread and feeds the sink; its end-of-link error
        // is ignored.
        thread { runCatching { link.readLoop() } }
        assertEquals("open", got.poll(5, SECONDS))
        assertEquals("""{"event":"ready"}""", got.poll(5, SECONDS))
        link.send("""{"type":"ping"}""")
        assertEquals("""{"event":"pong"}""", got.poll(5, SECONDS))
        link.close()
        // The ticket was spent by the first link, so the server closes this one right after it
        // opens; readLoop runs on the test thread here and returns after the close.
        YqWs.Link(url, sink).apply { connect(); readLoop() }
        assertEquals(listOf("open", "close:服务端关闭"), listOf(got.poll(5, SECONDS), got.poll(5, SECONDS)))
        // A server may spell the Accept header in any case.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            thread {
                server.accept().use { c ->
                    val r = c.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                    // Reads request headers up to the blank line and takes the client's key.
                    val key = generateSequence { r.readLine() }.takeWhile { it.isNotEmpty() }
                        .first { it.startsWith("Sec-WebSocket-Key:") }.substringAfter(':').trim()
                    // The accept value is built as RFC 6455 requires: SHA-1 of the key plus the
                    // fixed GUID, Base64-encoded.
                    val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
                    c.getOutputStream().write("HTTP/1.1 101 Switching Protocols\r\nSEC-WEBSOCKET-ACCEPT: $accept\r\n\r\n".toByteArray())
                    // Blocks until the client writes or closes, which keeps the socket open during
                    // connect.
                    c.getInputStream().read()
                }
            }
            YqWs.Link("ws://127.0.0.1:${server.localPort}/", sink).apply { connect(); close() }
            assertEquals("open", got.poll(5, SECONDS))
        }
    }
}
