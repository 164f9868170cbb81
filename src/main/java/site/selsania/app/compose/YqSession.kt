/*
 * Keeps the YqApi token, refreshToken and uid in memory and mirrors them into private
 * SharedPreferences. init must run first. Until then prefs is null, so save and clear change
 * memory but skip the disk write through their ?. chains.
 */
package site.selsania.app.compose

import android.content.Context
import android.content.SharedPreferences

/** 登录态持久化：token/refreshToken/uid 入 SharedPreferences；[init] 恢复到 [YqApi]。 */
object YqSession {
    private const val PREF = "yq_native"
    private const val K_TOKEN = "token"
    private const val K_REFRESH = "refreshToken"
    private const val K_UID = "uid"

    @Volatile private var prefs: SharedPreferences? = null

    /** 从持久化恢复登录态到 [YqApi]。 */
    @Synchronized
    fun init(context: Context) {
        // Using applicationContext means the stored prefs do not tie this object to an Activity.
        val p = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        prefs = p
        // Missing keys restore as empty strings and uid 0, the same values clear() writes to
        // memory.
        YqApi.token = p.getString(K_TOKEN, "").orEmpty()
        YqApi.refreshToken = p.getString(K_REFRESH, "").orEmpty()
        YqApi.uid = p.getInt(K_UID, 0)
    }
    val ready: Boolean get() = prefs != null

    /** 写内存 + 持久。 */
    @Synchronized
    fun save(token: String, refreshToken: String, uid: Int) {
        YqApi.token = token
        YqApi.refreshToken = refreshToken
        YqApi.uid = uid
        prefs?.edit()?.putString(K_TOKEN, token)?.putString(K_REFRESH, refreshToken)?.putInt(K_UID, uid)?.apply()
    }

    /** 清内存 + 持久。 */
    @Synchronized
    fun clear() {
        YqApi.token = ""
        YqApi.refreshToken = ""
        YqApi.uid = 0
        prefs?.edit()?.clear()?.apply()
    }
    fun canRefresh(): Boolean = YqApi.refreshToken.isNotEmpty()
}
