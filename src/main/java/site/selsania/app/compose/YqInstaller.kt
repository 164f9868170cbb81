package site.selsania.app.compose

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File

/** APK 安装助手：处理 FileProvider 转换、Android 8+ “允许安装未知来源”授权与恢复安装。 */
object YqInstaller {

    private const val TAG = "YqInstaller"
    private const val MIME = "application/vnd.android.package-archive"

    /** 跳转系统授权页后暂存的安装包，用户回来后自动续装。 */
    @Volatile
    private var pending: Uri? = null

    /** 是否允许安装未知来源 APP（Android 8+ 需单独授权）。低版本恒为 true。 */
    fun canInstall(ctx: Context): Boolean {
        // Below API 26 there is no per-app permission to check, and a failed query is also treated
        // as allowed, so install() goes straight to fire().
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return try {
            ctx.packageManager.canRequestPackageInstalls()
        } catch (t: Throwable) {
            Log.w(TAG, "canRequestPackageInstalls 查询失败，按可安装处理", t); true
        }
    }

    /**
     * 触发安装。返回值：true = 已拉起系统安装界面；false = 需要用户授权（已跳设置页）或已降级处理。
     *
     * @param uri 既可以是 content:// 也可以是 file://
     */
    fun install(ctx: Context, uri: Uri): Boolean {
        val real = toContentUri(ctx, uri)
        if (real == null) {
            toast(ctx, "安装包不可用，请重新下载")
            return false
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || canInstall(ctx)) {
            return fire(ctx, real)
        }
        // 跳转到系统“安装未知应用”开关页；用户授权后回到 App，由 resume() 自动续装
        pending = real
        // The "package:" data opens the unknown-sources toggle for this app only.
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${ctx.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(intent)
            toast(ctx, "请打开「允许安装未知应用」，回来后自动继续安装")
        } catch (t: Throwable) {
            Log.w(TAG, "跳未知来源设置页失败", t)
            toast(ctx, "请先在系统设置里允许安装未知应用")
        }
        // Returns false whether or not the settings page opened, and pending stays set in both
        // cases, so resume() can still continue the install.
        return false
    }

    /** 若之前因未授权而挂起，现已授权则自动续装。 */
    fun resume(ctx: Context) {
        // With nothing pending this returns at once; if permission is still missing, pending is
        // kept for the next call.
        val p = pending ?: return
        if (canInstall(ctx)) fire(ctx, p)
    }

    // ─── internal ──────────────────────────────────────────────────────────

    private fun fire(ctx: Context, uri: Uri): Boolean {
        return try {
            // Cleared before launching, so a failed launch also drops the package and resume()
            // will not retry it.
            pending = null
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, MIME)
                // The installer reads the content URI through this temporary grant.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent); true
        } catch (t: Throwable) {
            Log.w(TAG, "拉起安装界面失败", t)
            toast(ctx, "下载完成，请在文件管理里点击安装包")
            false
        }
    }

    private fun toContentUri(ctx: Context, uri: Uri): Uri? {
        if (!"file".equals(uri.scheme, ignoreCase = true)) return uri
        val path = uri.path ?: return uri
        return try {
            // getUriForFile throws when the file lies outside the provider's configured paths,
            // which yields null and the "package unavailable" toast.
            FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", File(path))
        } catch (t: Throwable) {
            Log.w(TAG, "FileProvider 转换失败", t); null
        }
    }

    private fun toast(ctx: Context, msg: String) {
        // Errors are only logged, so a toast failure never changes the install result.
        try { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show() } catch (t: Throwable) { Log.w(TAG, "Toast 失败（可能没有 UI 上下文）", t) }
    }
}
