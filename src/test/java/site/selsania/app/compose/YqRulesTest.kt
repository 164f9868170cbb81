/*
 * Checks, without any UI, three sets of rules. YqApi.Resp decides when a reply counts as ok.
 * YqRepo turns refusals into exceptions. YqStore guards against blank input, following oneself,
 * overlapping actions and late replies for a post that is no longer shown.
 */
package site.selsania.app.compose

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import site.selsania.app.TestSite
import site.selsania.app.waitFor

/** The rules the shell's jobs rest on: replies, repository errors, the store's guards. */
@RunWith(RobolectricTestRunner::class)
class YqRulesTest {
    @Test
    fun aReplyIsOkOnlyWithDataAndNoFalseOk() {
        assertTrue(YqApi.Resp(200, """{"data":{}}""").ok)
        assertFalse(YqApi.Resp(200, """{"ok":false,"data":{}}""").ok)
        assertFalse(YqApi.Resp(200, """{"ok":true}""").ok)
        // A non-JSON error page must give no message and no data rather than throw.
        val html = YqApi.Resp(502, "<html>bad gateway</html>")
        assertFalse(html.ok)
        assertEquals("", html.msg)
        assertNull(html.data)
    }

    @Test
    fun theRepoTurns401IntoNeedLoginAndRefusalsIntoErrWithTheServersMessage() {
        YqSession.init(ApplicationProvider.getApplicationContext())
        YqSession.clear()
        // With no session, the call is refused with 401, which surfaces as NeedLogin.
        assertThrows(YqRepo.NeedLogin::class.java) { YqRepo.threads() }
        YqApi.refreshToken = "unknown"
        assertThrows(YqRepo.NeedLogin::class.java) { YqRepo.refresh() }
        // A 200 refusal carries the server's msg into Err.
        assertEquals("帖子不存在", assertThrows(YqRepo.Err::class.java) { YqRepo.detail(999) }.message)
    }

    @Test
    fun theStoreIgnoresBlankCommentsOwnFollowsAndActionsWhileBusy() {
        TestSite.session("alice")
        val s = YqStore()
        // Post 1 belongs to alice, so following its author is refused locally, like the blank
        // comment, and no busy flag is ever set.
        s.openDetail(1)
        waitFor { s.detail != null }
        s.sendComment("   ")
        s.toggleFollow()
        assertFalse(s.cmtBusy || s.followBusy)
        val before = s.detail!!
        s.act("zan")
        // Sent while the like is still in flight, so only the like flips.
        s.act("fav")
        waitFor { !s.actBusy }
        assertEquals(!before.liked to before.faved, s.detail!!.liked to s.detail!!.faved)
    }

    @Test
    fun aLateReplyLeavesAClosedOrNewlyOpenedPostAlone() {
        TestSite.session("alice")
        val s = YqStore()
        s.openDetail(2)
        waitFor { s.detail != null }
        s.toggleFollow()
        s.closeDetail()
        waitFor { !s.followBusy }
        assertNull(s.detail)
        // Post 1's reply is already queued on the main looper when post 2 is opened.
        val main = shadowOf(Looper.getMainLooper())
        s.openDetail(1)
        val end = System.currentTimeMillis() + 10_000
        // Spins until the reply for post 1 is queued on the paused main looper.
        while (main.isIdle) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(5) }
        s.openDetail(2)
        // Runs only that queued reply; it is for post 1, not the now-open post 2, so the detail
        // stays empty until post 2's own reply arrives.
        main.runOneTask()
        assertNull(s.detail)
        waitFor { s.detail != null }
        assertEquals(2, s.detail!!.id)
    }
}
