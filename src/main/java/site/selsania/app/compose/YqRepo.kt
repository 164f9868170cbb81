/*
 * Turns YqApi responses into the Yq* model objects. Every public call goes through data(), which
 * turns a 401 or a non-ok response into NeedLogin or Err. The threads, notices and me calls also
 * pass the result through needLogin(). Lists skip array entries that are not objects, and a
 * missing list key yields an empty list rather than an error. Missing scalar fields fall back to
 * org.json defaults of 0, false or empty string, so an absent field looks like a real zero. login
 * and refresh only return tokens and do not store them.
 */
package site.selsania.app.compose

import org.json.JSONArray
import org.json.JSONObject

/**
 * YQ 站数据仓库：feed / section / threads / notices / me / detail，
 * 以及评论、关注、点赞、收藏、登录与 token 换新。
 * 成功返回领域对象，失败抛 [Err] / [NeedLogin]。
 *
 * [NeedLogin] 在两处触发：HTTP 401 与应答 body.login=false。
 */
object YqRepo {

    /** 业务错（应答非成功或缺少必需字段）。 */
    class Err(message: String) : Exception(message)

    /** 需要登录：未登录访问必登录数据，或 token 失效。 */
    class NeedLogin : Exception("请先登录")

    /**
     * The 401 check runs before the ok check, so an expired token surfaces as NeedLogin even if
     * the response is marked ok. Any other failure becomes Err with the server message, or
     * "请求失败(500)" for code 500 with an empty msg. A successful response without data is also Err.
     */
    private fun data(resp: YqApi.Resp): JSONObject {
        if (resp.code == 401) throw NeedLogin()
        if (!resp.ok) throw Err(resp.msg.ifEmpty { "请求失败(${resp.code})" })
        return resp.data ?: throw Err("应答缺少 data(${resp.code})")
    }

    /** body.login 显式为 false → 未登录。 */
    private fun needLogin(d: JSONObject) {
        // Only an explicit false throws: {"login":false} throws, while {"login":true} or a body
        // with no login key passes.
        if (d.has("login") && !d.optBoolean("login", false)) throw NeedLogin()
    }

    private fun arr(d: JSONObject, key: String): JSONArray? = d.optJSONArray(key)

    fun feed(size: Int = 12, cid: Int = 0): List<YqFeedItem> {
        // size is always sent, but cid only when positive. So feed(cid = 0) sends no cid at all,
        // and feed(12, 3) sends size=12 and cid=3.
        val params = mutableMapOf("size" to size.toString())
        if (cid > 0) params["cid"] = cid.toString()
        val d = data(YqApi.get("feed", params))
        // A missing items array returns an empty list. The list is presized to the array length,
        // but non-object entries are skipped below, so it can end up shorter.
        val arr = arr(d, "items") ?: return emptyList()
        val out = ArrayList<YqFeedItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // A missing user object leaves author as an empty string instead of failing.
            val u = o.optJSONObject("user")
            out += YqFeedItem(
                id = o.optInt("id"),
                title = o.optString("title"),
                summary = o.optString("summary").replace('\n', ' '),
                section = o.optString("section"),
                ago = o.optString("ago"),
                author = u?.optString("name").orEmpty(),
                comments = o.optInt("comments"),
                zan = o.optInt("zan"),
                hits = o.optInt("hits"),
                url = o.optString("url"),
            )
        }
        return out
    }

    fun sections(): List<YqSectionItem> {
        // The scope is fixed to square; callers cannot pass another one.
        val d = data(YqApi.get("section", mapOf("scope" to "square")))
        val arr = arr(d, "items") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            YqSectionItem(o.optInt("id"), o.optString("name"), o.optString("key"), o.optInt("count"))
        }
    }

    fun threads(): List<YqThreadItem> {
        val d = data(YqApi.get("msg", mapOf("action" to "page")))
        // needLogin runs before the array is read, so a logged-out body becomes NeedLogin even
        // though the HTTP call succeeded.
        needLogin(d)
        val arr = arr(d, "dmThreads") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            YqThreadItem(
                uid = o.optInt("uid"),
                name = o.optString("name"),
                initial = o.optString("initial"),
                last = o.optString("last").replace('\n', ' '),
                ago = o.optString("ago"),
                unread = o.optInt("unread"),
                url = o.optString("url"),
            )
        }
    }

    fun notices(): List<YqNoticeItem> {
        val d = data(YqApi.get("notice", mapOf("cat" to "all")))
        needLogin(d)
        // Items sit one level down, under notices.items. A missing notices or items key gives an
        // empty list.
        val n = d.optJSONObject("notices") ?: return emptyList()
        val arr = n.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            YqNoticeItem(
                id = o.optInt("id"),
                text = o.optString("text").replace('\n', ' '),
                ago = o.optString("ago"),
                kind = o.optString("kind"),
                unread = o.optBoolean("unread"),
            )
        }
    }

    /** 个人信息；counts 按应答 key 的迭代次序收集为列表。 */
    fun me(): YqMeInfo {
        val d = data(YqApi.get("me"))
        needLogin(d)
        // A missing me object throws Err instead of returning defaults. A missing counts object
        // only leaves the count list empty.
        val me = d.optJSONObject("me") ?: throw Err("me 应答缺少 me 字段")
        val counts = d.optJSONObject("counts")
        val countList = ArrayList<Pair<String, Int>>()
        if (counts != null) {
            val keys = counts.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                countList += k to counts.optInt(k, 0)
            }
        }
        return YqMeInfo(
            id = me.optInt("id"),
            display = me.optString("display"),
            avatar = me.optString("avatar"),
            score = me.optInt("score"),
            isAdmin = me.optBoolean("isAdmin"),
            counts = countList,
        )
    }

    /** 递归组评论树：children 逐层解析，保留 replyTo/parent。 */
    private fun comment(o: JSONObject): YqComment {
        // Children are parsed first, depth-first, so each returned node already holds its full
        // subtree. A reply nested three levels deep costs three nested calls, and there is no
        // depth limit.
        val children = ArrayList<YqComment>()
        val arr = o.optJSONArray("children")
        if (arr != null) {
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { children += comment(it) }
        }
        val u = o.optJSONObject("user")
        return YqComment(
            id = o.optInt("id"),
            uid = o.optInt("uid"),
            author = u?.optString("name").orEmpty(),
            content = o.optString("content").replace('\n', ' '),
            ago = o.optString("ago"),
            replyTo = o.optInt("replyTo"),
            parent = o.optInt("parent"),
            children = children,
        )
    }

    /** 拉取并解析帖子详情（item + comments + liked/faved + 作者关注态）。 */
    fun detail(id: Int): YqDetail {
        val d = data(YqApi.get("detail", mapOf("id" to id.toString())))
        // A missing item throws Err, but missing comments only leave the list empty. Entries here
        // are the top-level nodes, and their replies arrive through children.
        val item = d.optJSONObject("item") ?: throw Err("详情应答缺少 item")
        val author = item.optJSONObject("user")
        val comments = ArrayList<YqComment>()
        val arr = d.optJSONArray("comments")
        if (arr != null) {
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { comments += comment(it) }
        }
        // id falls back to the requested id. uid falls back to user.id, then to 0. imageCount only
        // counts entries, and hasHtml only checks that the field is non-empty.
        return YqDetail(
            id = item.optInt("id", id),
            title = item.optString("title"),
            summary = item.optString("summary").replace('\n', ' '),
            desc = item.optString("desc").replace('\n', ' '),
            section = item.optString("section"),
            ago = item.optString("ago"),
            author = author?.optString("name").orEmpty(),
            authorLv = author?.optString("lvName").orEmpty(),
            cover = item.optString("cover"),
            imageCount = item.optJSONArray("images")?.length() ?: 0,
            commentCount = item.optInt("comments"),
            zan = item.optInt("zan"),
            hits = item.optInt("hits"),
            favorites = item.optInt("favorites"),
            url = item.optString("url"),
            hasHtml = item.optString("neirong_html").isNotEmpty(),
            comments = comments,
            liked = d.optBoolean("liked"),
            faved = d.optBoolean("faved"),
            authorId = item.optInt("uid", author?.optInt("id") ?: 0),
            authorFollowed = d.optBoolean("authorFollowed"),
            authorMutual = d.optBoolean("authorMutual"),
        )
    }

    /** 发表评论/回复：reply>0 才带 reply，根评论不带。 */
    fun comment(id: Int, content: String, reply: Int = 0): YqCommentResult {
        val p = mutableMapOf("id" to id.toString(), "content" to content)
        if (reply > 0) p["reply"] = reply.toString()
        val d = data(YqApi.post("comment", p))
        // Reads the id and comments fields of the response; each falls back to 0 if absent.
        return YqCommentResult(d.optInt("id"), d.optInt("comments"))
    }

    /** 关注/取关作者：返新关注态 + 双方粉/关数。 */
    fun follow(uid: Int): YqFollowResult {
        // The same call both follows and unfollows. The returned followed flag tells which one
        // happened, not the request.
        val d = data(YqApi.post("follow", mapOf("uid" to uid.toString())))
        return YqFollowResult(
            followed = d.optBoolean("followed"),
            mutual = d.optBoolean("mutual"),
            followers = d.optInt("followers"),
            following = d.optInt("following"),
            msg = d.optString("msg"),
        )
    }

    /** 点赞/取消：返新点赞态 + 当前赞数。 */
    fun zan(id: Int): YqActResult {
        val d = data(YqApi.post("zan", mapOf("id" to id.toString())))
        return YqActResult(d.optBoolean("liked"), d.optInt("zan"))
    }

    /** 收藏/取消：返新收藏态 + 当前收藏数。 */
    fun fav(id: Int): YqActResult {
        // Posts to the favorite endpoint but reads faved and favorites, matching zan()'s liked/zan
        // pair.
        val d = data(YqApi.post("favorite", mapOf("id" to id.toString())))
        return YqActResult(d.optBoolean("faved"), d.optInt("favorites"))
    }

    /** 账号密码登录。成功返 token(+refreshToken/uid)。 */
    fun login(account: String, password: String): YqLoginInfo {
        // remember is always sent as 1. A response without a token throws Err even though data()
        // succeeded, while a missing refreshToken is accepted as empty.
        val d = data(
            YqApi.post(
                "auth?action=login",
                mapOf("account" to account, "password" to password, "remember" to "1")
            )
        )
        return YqLoginInfo(
            uid = d.optInt("uid"),
            name = d.optString("name"),
            token = d.optString("token").ifEmpty { throw Err("登录应答缺少 token") },
            refreshToken = d.optString("refreshToken"),
        )
    }

    /** 用现存 refreshToken 换新 token。 */
    fun refresh(): YqLoginInfo {
        // Sends whatever refreshToken YqApi currently holds; canRefresh in YqSession reports
        // whether it is non-empty.
        val d = data(YqApi.post("auth?action=refresh", mapOf("refreshToken" to YqApi.refreshToken)))
        // If the response omits uid, the uid already held by YqApi is kept, for example 0 when
        // none was restored.
        return YqLoginInfo(
            uid = d.optInt("uid", YqApi.uid),
            name = d.optString("name"),
            token = d.optString("token").ifEmpty { throw Err("换新应答缺少 token") },
            refreshToken = d.optString("refreshToken"),
        )
    }
}
