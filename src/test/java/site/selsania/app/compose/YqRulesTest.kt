package site.selsania.app.compose

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import site.selsania.app.TestSite
import site.selsania.app.waitFor

/** The rules the shell's jobs rest on: replies, repository errors, the store's guards, the session. */
@RunWith(RobolectricTestRunner::class)
class YqRulesTest {
    @Test
    fun aReplyIsOkOnlyWithDataAndNoFalseOk() {
        assertTrue(YqApi.Resp(200, """{"data":{}}""").ok)
        assertFalse(YqApi.Resp(200, """{"ok":false,"data":{}}""").ok)
        assertFalse(YqApi.Resp(200, """{"ok":true}""").ok)
        val html = YqApi.Resp(502, "<html>bad gateway</html>")
        assertFalse(html.ok)
        assertEquals("", html.msg)
        assertNull(html.data)
    }

    @Test
    fun theRepoTurns401IntoNeedLoginAndRefusalsIntoErrWithTheServersMessage() {
        YqSession.init(ApplicationProvider.getApplicationContext())
        YqSession.clear()
        assertThrows(YqRepo.NeedLogin::class.java) { YqRepo.threads() }
        YqApi.refreshToken = "unknown"
        assertThrows(YqRepo.NeedLogin::class.java) { YqRepo.refresh() }
        assertEquals("帖子不存在", assertThrows(YqRepo.Err::class.java) { YqRepo.detail(999) }.message)
        assertEquals("账号或密码错误", assertThrows(YqRepo.Err::class.java) { YqRepo.login("alice", "x") }.message)
        YqApi.token = TestSite.login("alice").getString("token")
        assertEquals("不能关注自己", assertThrows(YqRepo.Err::class.java) { YqRepo.follow(1) }.message)
    }

    @Test
    fun theStoreIgnoresBlankCommentsOwnFollowsAndActionsWhileBusy() {
        TestSite.session("alice")
        val s = YqStore()
        s.openDetail(1)
        waitFor { s.detail != null }
        s.sendComment("   ")
        s.toggleFollow()
        assertFalse(s.cmtBusy || s.followBusy)
        val before = s.detail!!
        s.act("zan")
        s.act("fav")
        waitFor { !s.actBusy }
        assertEquals(!before.liked to before.faved, s.detail!!.liked to s.detail!!.faved)
    }

    @Test
    fun theSessionOutlivesTheProcessUntilCleared() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        YqSession.init(ctx)
        YqSession.save("t1", "r1", 7)
        YqApi.token = ""
        YqSession.init(ctx)
        assertEquals(Triple("t1", "r1", 7), Triple(YqApi.token, YqApi.refreshToken, YqApi.uid))
        YqSession.clear()
        YqSession.init(ctx)
        assertFalse(YqSession.canRefresh() || YqApi.token.isNotEmpty())
    }
}
