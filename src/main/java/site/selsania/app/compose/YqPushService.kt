/*
 * Runs a foreground service that holds a push link open and turns incoming frames into system
 * notifications. The static start() stops the polling service and launches this one; onCreate
 * registers channels, goes foreground, sets alive and starts a worker thread running pump. pump
 * fetches a ticket through YqApi.get, opens a YqWs.Link with sink, and blocks in readLoop. The
 * sink sends each text frame to handle, which dispatches by event to notifyNew, onUnread, mark or
 * onError. The alive flag and the link field are shared between the main thread and the worker,
 * and lastTotal keeps a repeated unread total from re-alerting.
 */
package site.selsania.app.compose

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject
import site.selsania.app.MsgPollService

/**
 * 实时消息推送前台服务。
 *
 * 先向 ws 接口要 ticket，再用 YqWs 建长连接，收到 chat/unread/notice 事件即弹系统通知；
 * 断线后按 3s→60s 梯度退避重连。常驻通知走渠道 yq_service，新消息提醒走渠道 yq_messages。
 */
class YqPushService : Service() {

    companion object {
        private const val TAG = "YqPush"
        /** 前台服务常驻通知 id。 */
        private const val NOTI_SVC_ID = 3001
        /** 新消息提醒通知 id（每条新消息覆盖刷新）。 */
        private const val NOTI_MSG_ID = 3002
        /**
         * These channel ids tie the builders in serviceNotice and notifyNew to the channels
         * registered in makeChannels.
         */
        private const val CH_SVC = "yq_service"
        private const val CH_MSG = "yq_messages"

        /** 起服务静态入口：内部做 Build.VERSION 分支（<O startService / ≥O startForegroundService）。 */
        fun start(ctx: Context) {
            // Returning here also skips stopService below, so with an empty token the polling
            // service keeps running.
            if (YqApi.token.isEmpty()) {
                Log.i(TAG, "无 Bearer 凭证，不启动推送服务")
                return
            }
            // 改由实时推送接管，停掉轮询服务；停失败只记日志。
            try {
                ctx.stopService(Intent(ctx, MsgPollService::class.java))
                Log.i(TAG, "已停掉 60s 轮询服务 MsgPollService，改由实时推送接管")
            } catch (e: Throwable) {
                Log.w(TAG, "停止 MsgPollService 失败（忽略）", e)
            }
            val app = ctx.applicationContext
            val intent = Intent(app, YqPushService::class.java)
            try {
                // From O onward, startForegroundService expects the service to call
                // startForeground promptly, which onCreate does through asForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(intent)
                else app.startService(intent)
            } catch (e: Throwable) {
                Log.w(TAG, "启动推送服务失败", e)
            }
        }

        /** 停服务静态入口。 */
        fun stop(ctx: Context) {
            try { ctx.applicationContext.stopService(Intent(ctx, YqPushService::class.java)) } catch (_: Throwable) {}
        }
    }

    /** 存活标志：pump 线程靠它感知"该不该退"（onDestroy 置 false）。 */
    private val alive = AtomicBoolean(false)

    /** 当前活动连接（onDestroy 时关闭）。 */
    @Volatile private var link: YqWs.Link? = null

    /** 最近一次通报的总未读数（去重，避免同一轮 unread 事件反复弹同一条提醒）。 */
    @Volatile private var lastTotal = -1

    /** YqWs 事件回调。 */
    private val sink = object : YqWs.Sink {
        // Open and close only refresh the ongoing notice text; reconnecting is driven by pump once
        // readLoop returns, not by onClose.
        override fun onOpen() { mark("实时推送已连接") }
        override fun onText(text: String) { handle(text) }
        override fun onClose(reason: String?) { mark("连接已断开，正在重连") }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        makeChannels()
        // Goes foreground before the worker starts, so the foreground notice is posted before any
        // network wait.
        asForeground()
        alive.set(true)
        // pump blocks on network calls and long sleeps, so it runs on its own thread rather than
        // the main thread.
        thread(name = "yq-push") { pump() }
        Log.i(TAG, "实时推送服务已启动")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // pump 未在跑时重新拉起。
        if (alive.get().not()) {
            alive.set(true)
            thread(name = "yq-push") { pump() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Clearing alive first makes pump leave at its next check; closing the link is meant to
        // end the blocking readLoop.
        alive.set(false)
        try { link?.close() } catch (_: Throwable) {}
        link = null
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // STOP_FOREGROUND_REMOVE needs API 24, so below N the ongoing notice is not
                // removed here.
                stopForeground(STOP_FOREGROUND_REMOVE)
            }
        } catch (_: Throwable) {}
        Log.i(TAG, "实时推送服务已停止")
        super.onDestroy()
    }

    /**
     * 主循环（worker 线程）：
     * - 凭证已清空 → 睡 15s 重查；未登录 → 睡 20s 重查。
     * - 连上后 readLoop 阻塞至断开，之后 3s 重连并把退避重置为 3s。
     * - ticket 不可用或链路异常 → 刷新常驻通知，按 3s→60s（x2）梯度退避重连。
     */
    private fun pump() {
        // Only failures grow this: 3000, 6000, 12000, 24000, 48000, then capped at 60000 ms.
        var backoff = 3000L
        while (alive.get()) {
            // failed is true when the ticket is unusable or an exception was thrown (grow
            // backoff), and false after a link ran and closed (short fixed wait).
            val failed = try {
                if (YqApi.token.isEmpty()) {
                    Log.i(TAG, "凭证已清空，推送待命")
                    sleepQuiet(15000L)
                    // continue skips the backoff step below, but finally still runs and the while
                    // condition rechecks alive.
                    continue
                }
                // 同步拿 ticket：成功 → {login,url,ticket,ready}；未登录/登录失效 → {login:false}。
                val r = YqApi.get("ws", mapOf("action" to "ticket"))
                // A failed response is handled like a logged-out one: a flat 20 s wait with no
                // backoff growth.
                val d = if (r.ok) r.data else null
                if (d == null || !d.optBoolean("login", false)) {
                    Log.i(TAG, "未登录或凭证失效，推送待命")
                    sleepQuiet(20000L)
                    continue
                }
                val ticket = d.optString("ticket", "")
                val wsUrl = d.optString("url", "")
                val ready = d.optBoolean("ready", false)
                if (!ready || ticket.isEmpty() || wsUrl.isEmpty()) {
                    Log.w(TAG, "ticket 不可用（ready=$ready），稍后重试")
                    true
                } else {
                    // A url without "?" gets "?ticket=…" appended; one that already has a query
                    // gets "&ticket=…".
                    val linkUrl = (wsUrl + (if (wsUrl.contains("?")) "&" else "?") +
                        "ticket=$ticket")
                    val ln = YqWs.Link(linkUrl, sink)
                    // The link is published before connect so onDestroy and onError can close it
                    // while readLoop blocks.
                    link = ln
                    ln.connect()
                    ln.readLoop() // 阻塞直到断开
                    Log.i(TAG, "推送连接断开，3 秒后重连")
                    false
                }
            } catch (t: Throwable) {
                Log.w(TAG, "推送链路异常", t)
                true
            } finally {
                // Cleared on every path, including the continue branches, so a finished link is
                // never closed later.
                link = null
            }
            // Once destroyed, the loop ends without a final status update or sleep.
            if (!alive.get()) break
            if (failed) {
                mark("连接已断开，正在重连")
                sleepQuiet(backoff)
                backoff = (backoff * 2).coerceAtMost(60000L) // 3s→60s 梯度
            } else {
                sleepQuiet(3000L)
                backoff = 3000L
            }
        }
    }

    /**
     * 处理一帧推送：外层 {"event":X,"data":Y}，按 event 分发。
     */
    private fun handle(text: String) {
        try {
            // Text that is not a JSON object throws here and is logged below, so one bad frame
            // never escapes into the sink.
            val o = JSONObject(text)
            val data = o.optJSONObject("data")
            // A missing event becomes "" and falls to the else branch, which only logs.
            when (o.optString("event", "")) {
                "chat" -> notifyNew("新消息", brief(data, "有人给你发了一条消息"))
                "unread" -> onUnread(data?.optInt("total", 0) ?: 0)
                "notice" -> notifyNew("新通知", brief(data, "你有一条新的系统通知"))
                "ready" -> mark("实时推送已连接")
                "pong" -> { /* 心跳回执：无需弹通知 */ }
                "error" -> onError(data?.optInt("code", 0) ?: 0)
                else -> Log.i(TAG, "未处理的推送事件：${o.optString("event", "")}")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "解析推送帧失败", t)
        }
    }

    /** unread 事件：total>0 且与上一轮不同才弹提醒（避免同一批积压反复打扰）。 */
    private fun onUnread(total: Int) {
        // lastTotal starts at -1, so the first positive total always notifies. A zero total resets
        // it, so 3 → 0 → 3 alerts twice.
        if (total <= 0) { lastTotal = 0; return }
        // An unchanged positive total posts nothing, e.g. 3 then 3 alerts once.
        if (total == lastTotal) return
        lastTotal = total
        notifyNew("新消息", "你有 $total 条未读消息，点开查看")
    }

    /** error 事件：错误码 4010 时关闭当前连接，其余仅记日志。 */
    private fun onError(code: Int) {
        Log.w(TAG, "推送返回错误码 $code")
        // This only closes the current link; pump keeps looping while alive and decides when to
        // reconnect.
        if (code == 4010) {
            try { link?.close() } catch (_: Throwable) {}
        }
    }

    /**
     * 从帧 data 提取可读摘要：优先「昵称：内容」，无昵称时用 from；都缺则用 fallback 文案。
     */
    private fun brief(data: JSONObject?, fallback: String): String {
        val text = data?.optString("text", "") ?: ""
        // from is used only when nick is missing or empty; e.g. {"from":"a","text":"hi"} gives
        // "a：hi", {"nick":"b"} gives "b 发来一条消息", and null data gives fallback.
        val nick = (data?.optString("nick", "") ?: "").ifEmpty { data?.optString("from", "") ?: "" }
        return when {
            nick.isNotEmpty() && text.isNotEmpty() -> "$nick：$text"
            text.isNotEmpty() -> text
            nick.isNotEmpty() -> "$nick 发来一条消息"
            else -> fallback
        }
    }

    private fun sleepQuiet(ms: Long) {
        // Restoring the interrupt flag keeps the interrupt visible; the sleep just ends early and
        // the loop goes on.
        try { Thread.sleep(ms) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
    }

    // ---- 通知 ----

    /** 轻量刷新常驻通知的文案（连接状态提示）。 */
    private fun mark(text: String) {
        try {
            // Status text is best-effort: a missing manager or any notify failure is ignored.
            val nm = getSystemService(NotificationManager::class.java) ?: return
            nm.notify(NOTI_SVC_ID, serviceNotice(text))
        } catch (_: Throwable) {}
    }

    /** 进入前台服务：API 29+ 带 dataSync 类型；失败则降级为普通通知。 */
    private fun asForeground() {
        val n = serviceNotice("正在连接实时推送…")
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The type argument to startForeground exists only from Q.
                startForeground(NOTI_SVC_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(NOTI_SVC_ID, n)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "startForeground 失败，降级普通通知", t)
            // The fallback shows the same notice, but the service is not in the foreground.
            try { getSystemService(NotificationManager::class.java)?.notify(NOTI_SVC_ID, n) } catch (_: Throwable) {}
        }
    }

    private fun serviceNotice(text: String): Notification {
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // Builders before O take no channel id.
            Notification.Builder(this, CH_SVC) else Notification.Builder(this)
        return b.setContentTitle("宜宇 · 消息通知已开启")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentIntent(openIntent(10, null))
            .setOngoing(true)
            .build()
    }

    /** 收到新消息 → 弹"新消息提醒"通知，点开直达消息页（yiyu://msg）。 */
    private fun notifyNew(title: String, text: String) {
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // Every alert shares NOTI_MSG_ID, so each new one replaces the last instead of
            // stacking.
            Notification.Builder(this, CH_MSG) else Notification.Builder(this)
        b.setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentIntent(openIntent(11, "yiyu://msg"))
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
        try {
            getSystemService(NotificationManager::class.java)?.notify(NOTI_MSG_ID, b.build())
        } catch (t: Throwable) {
            Log.w(TAG, "发通知失败", t)
        }
    }

    /** 点通知拉起 app（可选带 yiyu:// 深链落到指定页）。 */
    private fun openIntent(req: Int, uri: String?): PendingIntent {
        // Request codes 10 and 11 give the status and message notices separate PendingIntents.
        val i = Intent(this, YqComposeActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses an
            // instance already on top.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (uri != null) data = Uri.parse(uri)
        }
        // FLAG_IMMUTABLE is required for PendingIntents when targeting API 31 or later.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(this, req, i, flags)
    }

    /** 建通知渠道（常驻服务渠道静音、不显示角标）。 */
    private fun makeChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Recreating an existing channel keeps the user's importance and sound, so changing these
        // values later won't affect installs that already have the channel.
        nm.createNotificationChannel(
            NotificationChannel(CH_SVC, "消息通知服务", NotificationManager.IMPORTANCE_MIN).apply {
                setSound(null, null)
                setShowBadge(false)
            })
        nm.createNotificationChannel(
            NotificationChannel(CH_MSG, "新消息提醒", NotificationManager.IMPORTANCE_DEFAULT).apply {
                setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null)
                enableVibration(true)
                setShowBadge(true)
            })
    }
}
