/*
 * Decides whether the Compose version takes over, and counts suspected crashes in a private
 * SharedPreferences file. shouldTakeOver checks, in order, the intent extras (which are saved),
 * the saved off and on flags, the crash count, and finally the default. Callers call arm when
 * taking over and survived once the new UI is stable. Every arm that finds the flag still set from
 * an earlier arm, with no survived in between, counts as one crash.
 */
package site.selsania.app.compose

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

/**
 * 新版(Compose)接管开关。
 *
 * 原理：接管时把"正在接管"标记置位；新版一旦稳定起来就清零。下次接管时标记仍在 ->
 * 说明上次接管后挂过 -> 崩溃计数加一。
 *
 * 优先级：intent extra > SharedPreferences > 默认(默认不接管)。
 */
object YqComposeGuard {
    private const val PREF = "yq_compose_guard"
    private const val K_ARMED = "armed"
    private const val K_CRASH = "crash"
    private const val K_OFF = "off"
    private const val K_ON = "on"
    private const val MAX_CRASH = 2
    private const val DEFAULT_ON = false  // 默认不接管

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** 决定是否由新版接管。 */
    fun shouldTakeOver(ctx: Context, intent: Intent?): Boolean {
        val p = prefs(ctx)
        // intent extra 显式覆盖，并持久化
        when {
            intent?.getBooleanExtra("yq_compose_off", false) == true -> {
                // The off extra is checked first, so when both extras are true, off wins.
                p.edit().putBoolean(K_OFF, true).remove(K_ON).apply(); return false
            }
            intent?.getBooleanExtra("yq_compose_on", false) == true -> {
                p.edit().putBoolean(K_ON, true).remove(K_OFF).apply(); return true
            }
        }
        // 本地保存的偏好若存在则尊重
        if (p.getBoolean(K_OFF, false)) return false
        // An explicit on preference is returned before the crash limit is checked, so it overrides
        // that limit.
        if (p.getBoolean(K_ON, false)) return true
        // 崩溃次数过多则不接管
        if (p.getInt(K_CRASH, 0) >= MAX_CRASH) return false
        // 未设置时采用默认值
        return DEFAULT_ON
    }

    /** 标记"正在接管"；若上次接管后未清零，崩溃计数加一。 */
    fun arm(ctx: Context) {
        val p = prefs(ctx)
        val wasArmed = p.getBoolean(K_ARMED, false)
        val crash = p.getInt(K_CRASH, 0)
        if (wasArmed) p.edit().putInt(K_CRASH, crash + 1).apply() // 上次接管后没成功清零 -> 崩过
        p.edit().putBoolean(K_ARMED, true).apply()
    }

    /** 新版这次是稳的 -> 清除标记与崩溃计数。 */
    fun survived(ctx: Context) {
        // One stable run resets the crash count to 0, even after earlier crashes.
        prefs(ctx).edit().putBoolean(K_ARMED, false).putInt(K_CRASH, 0).apply()
    }
}
