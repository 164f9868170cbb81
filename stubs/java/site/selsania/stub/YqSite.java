// Stand-in for the site's state behind its app API (/api/app/), its plain pages and its WebSocket
// push, for tests and the local start on 127.0.0.1: accounts and tokens, sections, posts, comments,
// likes, favourites, follows, direct messages and notices, all in memory and seeded at start.
package site.selsania.stub;

import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;

/** All state of the stand-in site. Every entry point is synchronized: one lock for everything. */
final class YqSite {

    /** One API reply: HTTP status and JSON body. */
    record Reply(int status, Map<String, Object> body) {
        static Reply ok(Map<String, Object> data) { return new Reply(200, map("ok", true, "data", data)); }
        static Reply fail(String msg) { return fail(200, msg); }
        static Reply fail(int status, String msg) { return new Reply(status, map("ok", false, "msg", msg)); }
    }

    private record Section(int id, String name, String key) {}

    /** parent 0 = top-level comment; otherwise the id of the comment it answers. */
    private record Comment(int id, int uid, int parent, String content, long at) {}

    private static final class User {
        final int id, score;
        final String account, password, name;
        final boolean admin;
        final Set<Integer> following = new HashSet<>();
        String token = "";   // the one current access token

        User(int id, String account, String password, String name, int score, boolean admin) {
            this.id = id; this.account = account; this.password = password;
            this.name = name; this.score = score; this.admin = admin;
        }
    }

    private static final class Post {
        final int id, cid, uid;
        final long at;
        final String title, summary, desc, html;
        final List<String> images;
        final Set<Integer> likers = new HashSet<>(), favers = new HashSet<>();
        final List<Comment> comments = new ArrayList<>();   // flat, oldest first
        int hits;

        Post(int id, int cid, int uid, long at, int hits, String title, String desc, String html, List<String> images) {
            this.id = id; this.cid = cid; this.uid = uid; this.at = at; this.hits = hits;
            this.title = title; this.desc = desc; this.html = html; this.images = images;
            this.summary = desc.length() > 24 ? desc.substring(0, 24) + "…" : desc;
        }
    }

    private record Dm(int id, int from, int to, String text, long at) {}

    private record Notice(int id, int uid, String kind, String text, long at) {}

    /** Paths whose reply depends on the action parameter. */
    private static final Set<String> ACTION_PATHS = Set.of("auth", "msg", "ws");
    private static final Set<String> LOGIN_CALLS =
            Set.of("zan", "favorite", "comment", "follow", "me", "msg?action=page", "msg?action=send", "notice");
    private static final Pattern PAGE = Pattern.compile("/(post|msg)/(\\d{1,9})");

    private final String site;    // http://127.0.0.1:<httpPort>
    private final String wsUrl;   // ws://127.0.0.1:<wsPort>/ws
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Section> sections = new LinkedHashMap<>();
    private final Map<Integer, Post> posts = new LinkedHashMap<>();
    private final List<Dm> dms = new ArrayList<>();             // oldest first
    private final List<Notice> notices = new ArrayList<>();     // oldest first
    private final Set<Integer> read = new HashSet<>();          // ids of read messages and notices
    private final Map<String, Integer> refreshTokens = new HashMap<>();   // unused refresh token -> uid
    private final Map<String, Integer> tickets = new HashMap<>();         // unused socket ticket -> uid
    private final Map<WebSocket, Integer> sockets = new HashMap<>();      // open socket -> uid
    private int nextId = 1;   // ids of comments, messages and notices

    YqSite(int httpPort, int wsPort) {
        site = "http://127.0.0.1:" + httpPort;
        wsUrl = "ws://127.0.0.1:" + wsPort + "/ws";
        seed();
    }

    private void seed() {
        users.put(1, new User(1, "alice", "alice-pw", "小林", 320, true));
        users.put(2, new User(2, "bob", "bob-pw", "阿宇", 80, false));
        users.put(3, new User(3, "carol", "carol-pw", "小雨", 15, false));
        users.get(2).following.add(1);
        users.get(3).following.add(1);
        sections.put(1, new Section(1, "闲聊", "chat"));
        sections.put(2, new Section(2, "技术", "tech"));
        sections.put(3, new Section(3, "摄影", "photo"));

        Post p1 = post(1, 1, 4320, 57, "周末去哪儿玩", "天气转暖了，大家周末都有什么安排？求推荐近郊适合走走的地方。", "", 0);
        Comment c = addComment(p1, 2, "去湖边骑车吧，人少风景好。", 0, past(4000));
        addComment(p1, 1, "好主意，周六就去！", c.id(), past(3900));
        p1.likers.add(2);
        Post p2 = post(2, 2, 2880, 134, "Kotlin 协程入门笔记", "整理了 launch、async 和作用域的用法，适合刚上手的同学。",
                "<h2>协程入门</h2><p>launch 启动任务，async 返回结果。</p>", 0);
        addComment(p2, 1, "写得很清楚，收藏了。", 0, past(2000));
        p2.likers.addAll(List.of(1, 3));
        p2.favers.add(1);
        Post p3 = post(3, 1, 1440, 88, "雨后的街角", "下班路上随手拍的几张，雨后的灯光特别好看。", "", 3);
        c = addComment(p3, 2, "第二张的倒影绝了。", 0, past(1300));
        addComment(p3, 3, "同感！", c.id(), past(1200));
        p3.likers.addAll(List.of(2, 3));
        p3.favers.add(2);
        post(2, 1, 300, 41, "Android 通知渠道踩坑", "8.0 以后要先建通知渠道再发通知，渠道建好后重要性就改不了了。",
                "<p>先建渠道，再发通知。</p>", 0);
        Post p5 = post(3, 2, 40, 12, "夜景长曝光尝试", "三脚架加十秒快门，车流拉出了光轨。", "<p>参数：f/8，10 秒，ISO 100。</p>", 2);
        addComment(p5, 3, "光轨好漂亮，求参数！", 0, past(20));
        p5.likers.add(1);
        post(1, 2, 2, 3, "新人报到", "大家好，我是阿宇，喜欢摄影和写代码，请多关照。", "", 0);

        addDm(3, 1, "你好，你拍的街角很好看！", past(1400), true);
        addDm(1, 2, "昨晚的夜景照片发你了。", past(120), true);
        addDm(2, 1, "收到，拍得真好！", past(30), false);
        notices.forEach(n -> read.add(n.id()));   // notices from the seeded comments count as read
    }

    private Post post(int cid, int uid, int minutesAgo, int hits, String title, String desc, String html,
                      int imageCount) {
        int id = posts.size() + 1;
        List<String> images = new ArrayList<>();
        for (int i = 1; i <= imageCount; i++) images.add(site + "/img/" + id + "-" + i + ".jpg");
        Post p = new Post(id, cid, uid, past(minutesAgo), hits, title, desc, html, images);
        posts.put(id, p);
        return p;
    }

    // ---- entry points (each holds the lock) ----

    /** Handles one /api/app/ call; bearer is the Authorization header or null. */
    synchronized Reply api(String path, Map<String, String> p, String bearer) {
        User me = caller(bearer);
        String key = ACTION_PATHS.contains(path) ? path + "?action=" + p.getOrDefault("action", "") : path;
        if (LOGIN_CALLS.contains(key) && me == null) return Reply.fail(401, "请先登录");
        return switch (key) {
            case "auth?action=login" -> login(p);
            case "auth?action=refresh" -> refresh(p);
            case "feed" -> feed(p);
            case "section" -> sections();
            case "detail" -> detail(me, num(p, "id"));
            case "ws?action=ticket" -> ticket(me);
            case "zan" -> zan(me, num(p, "id"));
            case "favorite" -> favorite(me, num(p, "id"));
            case "comment" -> comment(me, p);
            case "follow" -> follow(me, num(p, "uid"));
            case "me" -> me(me);
            case "msg?action=page" -> threads(me);
            case "msg?action=send" -> send(me, p);
            case "notice" -> notices(me);
            default -> Reply.fail(404, "接口不存在");
        };
    }

    /** HTML of a plain page, or null when there is none at that path. */
    synchronized String page(String path) {
        if (path.equals("/")) {
            StringBuilder body = new StringBuilder("<ul>");
            for (Post post : newestFirst()) {
                body.append("<li><a href=\"/post/").append(post.id).append("\">")
                        .append(esc(post.title)).append("</a></li>");
            }
            return html("社区站", body + "</ul><p><a href=\"/download/yq.apk\">下载安卓客户端</a></p>");
        }
        Matcher m = PAGE.matcher(path);
        if (!m.matches()) return null;
        int id = Integer.parseInt(m.group(2));
        if (m.group(1).equals("post")) {
            Post post = posts.get(id);
            return post == null ? null : html(post.title, "<p>" + esc(post.desc) + "</p>");
        }
        User u = users.get(id);
        return u == null ? null : html("私信 · " + u.name, "<p>与 " + esc(u.name) + " 的私信</p>");
    }

    /** Binds a new socket to its ticket's user and greets it; false for an unknown or used ticket. */
    synchronized boolean open(WebSocket conn, String ticket) {
        Integer uid = tickets.remove(ticket);
        if (uid == null) return false;
        sockets.put(conn, uid);
        conn.send(json(map("event", "ready")));
        return true;
    }

    synchronized void closed(WebSocket conn) { sockets.remove(conn); }

    // ---- auth ----

    private User caller(String bearer) {
        if (bearer == null || !bearer.startsWith("Bearer ")) return null;
        String token = bearer.substring(7).trim();
        for (User u : users.values()) if (!token.isEmpty() && token.equals(u.token)) return u;
        return null;
    }

    private Reply login(Map<String, String> p) {
        String account = p.getOrDefault("account", "").trim(), password = p.getOrDefault("password", "");
        if (account.isEmpty() || password.isEmpty()) return Reply.fail("请输入账号和密码");
        for (User u : users.values()) {
            if (u.account.equals(account) && u.password.equals(password)) return issue(u);
        }
        return Reply.fail("账号或密码错误");
    }

    private Reply refresh(Map<String, String> p) {
        Integer uid = refreshTokens.remove(p.getOrDefault("refreshToken", ""));
        return uid == null ? Reply.fail(401, "登录已过期，请重新登录") : issue(users.get(uid));
    }

    /** Replaces the access token (telling the user's sockets) and adds a refresh token. */
    private Reply issue(User u) {
        u.token = randomToken();
        String refresh = randomToken();
        refreshTokens.put(refresh, u.id);
        push(u.id, map("event", "error", "data", map("code", 4010)));
        return Reply.ok(map("uid", u.id, "name", u.name, "token", u.token, "refreshToken", refresh));
    }

    private Reply ticket(User me) {
        if (me == null) return Reply.ok(map("login", false));
        String ticket = randomToken();
        tickets.put(ticket, me.id);
        return Reply.ok(map("login", true, "url", wsUrl, "ticket", ticket, "ready", true));
    }

    // ---- posts ----

    private Reply feed(Map<String, String> p) {
        int size = num(p, "size") > 0 ? num(p, "size") : 12, cid = num(p, "cid");
        List<Object> items = new ArrayList<>();
        for (Post post : newestFirst()) {
            if (items.size() >= size) break;
            if (cid > 0 && post.cid != cid) continue;
            items.add(map("id", post.id, "title", post.title, "summary", post.summary,
                    "section", sections.get(post.cid).name(), "ago", ago(post.at),
                    "user", map("name", users.get(post.uid).name), "comments", post.comments.size(),
                    "zan", post.likers.size(), "hits", post.hits, "url", site + "/post/" + post.id));
        }
        return Reply.ok(map("items", items));
    }

    private Reply sections() {
        List<Object> items = new ArrayList<>();
        for (Section s : sections.values()) {
            long count = posts.values().stream().filter(post -> post.cid == s.id()).count();
            items.add(map("id", s.id(), "name", s.name(), "key", s.key(), "count", count));
        }
        return Reply.ok(map("items", items));
    }

    private Reply detail(User me, int id) {
        Post post = posts.get(id);
        if (post == null) return Reply.fail("帖子不存在");
        post.hits++;
        User author = users.get(post.uid);
        boolean followed = me != null && me.following.contains(author.id);
        Map<String, Object> item = map("id", post.id, "title", post.title, "summary", post.summary,
                "desc", post.desc, "section", sections.get(post.cid).name(), "ago", ago(post.at),
                "user", map("id", author.id, "name", author.name, "lvName", "Lv" + (author.score / 100 + 1)),
                "uid", author.id, "cover", post.images.isEmpty() ? "" : post.images.get(0), "images", post.images,
                "comments", post.comments.size(), "zan", post.likers.size(), "hits", post.hits,
                "favorites", post.favers.size(), "url", site + "/post/" + post.id, "neirong_html", post.html);
        return Reply.ok(map("item", item, "comments", commentTree(post, 0),
                "liked", me != null && post.likers.contains(me.id),
                "faved", me != null && post.favers.contains(me.id),
                "authorFollowed", followed,
                "authorMutual", followed && author.following.contains(me.id)));
    }

    private List<Object> commentTree(Post post, int parent) {
        List<Object> out = new ArrayList<>();
        for (Comment c : post.comments) {
            if (c.parent() != parent) continue;
            out.add(map("id", c.id(), "uid", c.uid(), "user", map("name", users.get(c.uid()).name),
                    "content", c.content(), "ago", ago(c.at()), "replyTo", c.parent(), "parent", c.parent(),
                    "children", commentTree(post, c.id())));
        }
        return out;
    }

    private Reply zan(User me, int id) {
        Post post = posts.get(id);
        if (post == null) return Reply.fail("帖子不存在");
        boolean liked = toggle(post.likers, me.id);
        if (liked && post.uid != me.id) notice(post.uid, "zan", me.name + " 赞了你的帖子《" + post.title + "》", now());
        return Reply.ok(map("liked", liked, "zan", post.likers.size()));
    }

    private Reply favorite(User me, int id) {
        Post post = posts.get(id);
        if (post == null) return Reply.fail("帖子不存在");
        boolean faved = toggle(post.favers, me.id);
        return Reply.ok(map("faved", faved, "favorites", post.favers.size()));
    }

    private Reply comment(User me, Map<String, String> p) {
        Post post = posts.get(num(p, "id"));
        if (post == null) return Reply.fail("帖子不存在");
        String content = p.getOrDefault("content", "").trim();
        if (content.isEmpty()) return Reply.fail("评论内容不能为空");
        int reply = num(p, "reply");
        if (reply != 0 && findComment(post, reply) == null) return Reply.fail("回复的评论不存在");
        Comment c = addComment(post, me.id, content, reply, now());
        return Reply.ok(map("id", c.id(), "comments", post.comments.size()));
    }

    /** Adds a comment (reply 0 = top level) and notifies the post's and the replied comment's authors. */
    private Comment addComment(Post post, int uid, String content, int reply, long at) {
        Comment c = new Comment(nextId++, uid, reply, content, at);
        post.comments.add(c);
        String who = users.get(uid).name;
        if (post.uid != uid) notice(post.uid, "comment", who + " 评论了你的帖子《" + post.title + "》", at);
        Comment replied = findComment(post, reply);
        if (replied != null && replied.uid() != uid && replied.uid() != post.uid) {
            notice(replied.uid(), "reply", who + " 回复了你在《" + post.title + "》的评论", at);
        }
        return c;
    }

    private static Comment findComment(Post post, int id) {
        for (Comment c : post.comments) if (c.id() == id) return c;
        return null;
    }

    private List<Post> newestFirst() {
        return posts.values().stream()
                .sorted(Comparator.comparingLong((Post post) -> post.at).thenComparingInt(post -> post.id).reversed())
                .toList();
    }

    // ---- people ----

    private Reply follow(User me, int uid) {
        if (uid == me.id) return Reply.fail("不能关注自己");
        User target = users.get(uid);
        if (target == null) return Reply.fail("用户不存在");
        boolean followed = toggle(me.following, uid);
        if (followed) notice(uid, "follow", me.name + " 关注了你", now());
        return Reply.ok(map("followed", followed, "mutual", followed && target.following.contains(me.id),
                "followers", followers(uid), "following", me.following.size(),
                "msg", followed ? "已关注" : "已取消关注"));
    }

    private Reply me(User me) {
        long own = posts.values().stream().filter(post -> post.uid == me.id).count();
        long faved = posts.values().stream().filter(post -> post.favers.contains(me.id)).count();
        return Reply.ok(map(
                "me", map("id", me.id, "display", me.name, "avatar", "", "score", me.score, "isAdmin", me.admin),
                "counts", map("posts", own, "followers", followers(me.id), "following", me.following.size(),
                        "favorites", faved)));
    }

    private long followers(int uid) {
        return users.values().stream().filter(u -> u.following.contains(uid)).count();
    }

    // ---- messages and notices ----

    private Reply threads(User me) {
        Map<Integer, Dm> last = new HashMap<>();   // other uid -> newest message with them
        for (Dm d : dms) {
            if (d.from() == me.id) last.put(d.to(), d);
            else if (d.to() == me.id) last.put(d.from(), d);
        }
        List<Object> items = new ArrayList<>();
        last.entrySet().stream().sorted((a, b) -> b.getValue().id() - a.getValue().id()).forEach(e -> {
            User other = users.get(e.getKey());
            items.add(map("uid", other.id, "name", other.name,
                    "initial", other.name.substring(0, other.name.offsetByCodePoints(0, 1)),
                    "last", e.getValue().text(), "ago", ago(e.getValue().at()), "unread", unreadDms(me.id, other.id),
                    "url", site + "/msg/" + other.id));
        });
        return Reply.ok(map("login", true, "dmThreads", items));
    }

    private Reply send(User me, Map<String, String> p) {
        String text = p.getOrDefault("content", "").trim();
        if (text.isEmpty()) return Reply.fail("私信内容不能为空");
        User to = users.get(num(p, "to"));
        if (to == null) return Reply.fail("用户不存在");
        if (to == me) return Reply.fail("不能给自己发私信");
        Dm d = addDm(me.id, to.id, text, now(), false);
        push(to.id, map("event", "chat", "data", map("nick", me.name, "from", me.id, "text", text)));
        push(to.id, map("event", "unread", "data", map("total", unreadDms(to.id, 0))));
        return Reply.ok(map("id", d.id()));
    }

    private Dm addDm(int from, int to, String text, long at, boolean isRead) {
        Dm d = new Dm(nextId++, from, to, text, at);
        dms.add(d);
        if (isRead) read.add(d.id());
        return d;
    }

    /** Unread messages to a user, from one sender or (from 0) from anyone. */
    private long unreadDms(int to, int from) {
        return dms.stream()
                .filter(d -> d.to() == to && (from == 0 || d.from() == from) && !read.contains(d.id()))
                .count();
    }

    private Reply notices(User me) {
        List<Object> items = new ArrayList<>();
        for (int i = notices.size() - 1; i >= 0; i--) {
            Notice n = notices.get(i);
            if (n.uid() != me.id) continue;
            items.add(map("id", n.id(), "text", n.text(), "ago", ago(n.at()), "kind", n.kind(),
                    "unread", !read.contains(n.id())));
        }
        return Reply.ok(map("login", true, "notices", map("items", items)));
    }

    /** Stores a notice and pushes its text to the recipient's open sockets. */
    private void notice(int uid, String kind, String text, long at) {
        notices.add(new Notice(nextId++, uid, kind, text, at));
        push(uid, map("event", "notice", "data", map("text", text)));
    }

    private void push(int uid, Map<String, Object> event) {
        String text = json(event);
        sockets.forEach((conn, owner) -> {
            if (owner != uid) return;
            try {
                conn.send(text);
            } catch (WebsocketNotConnectedException e) {
                // closing already; onClose forgets it
            }
        });
    }

    // ---- helpers ----

    private static boolean toggle(Set<Integer> set, int id) {
        if (set.remove(id)) return false;
        set.add(id);
        return true;
    }

    private static int num(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String randomToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static long now() { return System.currentTimeMillis(); }

    private static long past(int minutes) { return now() - minutes * 60_000L; }

    private static String ago(long at) {
        long s = Math.max(0, (now() - at) / 1000);
        if (s < 60) return "刚刚";
        if (s < 3600) return s / 60 + "分钟前";
        if (s < 86400) return s / 3600 + "小时前";
        return s / 86400 + "天前";
    }

    private static String html(String title, String body) {
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** An ordered map from alternating keys and values. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** JSON text of a Map, Collection, String, Number, Boolean or null. */
    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v instanceof String s) {
            quote(sb, s);
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                quote(sb, e.getKey().toString());
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection<?> c) {
            sb.append('[');
            String sep = "";
            for (Object o : c) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else {
            sb.append(v);   // Number, Boolean or null
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        sb.append('"');
    }
}
