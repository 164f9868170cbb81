/*
 * Places a full-screen white splash over the activity's content, with a logo, title, domain text
 * and footer, then fades it out and removes it on hide. Static fields hold the one overlay, its
 * activity, a showing flag and a removing flag, and show, hide, removeNow and the watchdog all
 * share them. Each time show proceeds, it builds a fresh view tree, attaches it, removes any
 * earlier overlay and restarts an 8-second timer that calls hide if nothing else has. hide clears
 * the state first, then either removes the view at once for a finishing activity or runs an alpha
 * fade whose end removes it.
 */
package site.selsania.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 原生 logo 页：白底 + logo + 站名 + 域名 + 底部版权。
 *
 * 挂到 android.R.id.content 顶层，盖住 WebView；hide 时淡出后移除。
 *
 * 防卡住兜底：若超 WATCHDOG_MS 仍未撤，看门狗强撤，绝不永久盖住内容。
 *
 * 防护：show/hide 全程 try/catch；重复 show 防重；看门狗兜底必撤。
 */
public final class YqLogoSplash {

    private static final String TAG = "YqLogoSplash";

    // —— 配色 ——
    private static final int BG        = 0xFFFFFFFF;  // 纯白
    private static final int TXT_MAIN  = 0xFF1A1A1A;  // 主名文字
    private static final int TXT_URL   = 0xFF8A8F8C;  // 域名小字
    private static final int TXT_FOOT  = 0xFF9AA29E;  // 版权小字

    /** 安全超时（ms）：超此仍未撤，强撤，绝不永久盖住内容。 */
    private static final long WATCHDOG_MS = 8000L;
    /** 撤屏淡出时长（ms）。 */
    private static final int FADE_MS = 200;

    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static Activity owner = null;
    private static FrameLayout overlay = null;
    private static boolean showing = false;
    private static boolean removing = false;

    private YqLogoSplash() {}

    /**
     * 显示 logo 页（白底 + 大 logo + 主名 + 域名 + 版权）。
     * 全程 try/catch，失败不影响主流程；同一 Activity 重复 show 防重。
     */
    public static void show(Activity act) {
        if (act == null) return;
        try {
            // Nothing is built for a finishing or destroyed activity.
            if (act.isFinishing() || act.isDestroyed()) return;
            // Only a repeat on the same activity is ignored; another activity gets a newly built
            // overlay and a fresh watchdog, and the old overlay is removed.
            if (showing && owner == act) return;   // 防重

            final float d = act.getResources().getDisplayMetrics().density;

            // —— 根（白底、拦触摸穿透，防点到底下网页）——
            FrameLayout root = new FrameLayout(act);
            root.setBackgroundColor(BG);
            root.setClickable(true);
            root.setFocusable(true);
            // Taking clicks and focus, and hiding descendants from accessibility, keep taps and
            // screen readers from reaching the page underneath.
            root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

            // —— 中央内容（logo + 主名 + 域名，居中略偏上）——
            LinearLayout inner = new LinearLayout(act);
            inner.setOrientation(LinearLayout.VERTICAL);
            inner.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout.LayoutParams innerLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            // A negative top margin shifts the centred block upward; at density 3 that is 120 px.
            innerLp.topMargin = -dp(40, d);   // 整体略上移
            inner.setLayoutParams(innerLp);

            // logo
            ImageView logo = new ImageView(act);
            logo.setImageResource(R.drawable.yq_logo_mark);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int logoSize = dp(116, d);
            inner.addView(logo, new LinearLayout.LayoutParams(logoSize, logoSize));

            // 主名
            TextView title = new TextView(act);
            title.setText("示例站点");
            // setTextSize with a bare number takes scaled pixels, so these sizes follow the user's
            // font scale.
            title.setTextSize(27);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextColor(TXT_MAIN);
            // Dropping font padding lets the margins alone set the gaps between the logo, title
            // and domain.
            title.setIncludeFontPadding(false);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.topMargin = dp(22, d);
            inner.addView(title, tlp);

            // 域名
            TextView url = new TextView(act);
            url.setText("www.site.example");
            url.setTextSize(15);
            url.setTextColor(TXT_URL);
            url.setIncludeFontPadding(false);
            LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ulp.topMargin = dp(8, d);
            inner.addView(url, ulp);

            root.addView(inner);

            // —— 底部版权（贴近系统导航栏上方）——
            TextView foot = new TextView(act);
            foot.setText("© 示例站点");
            foot.setTextSize(12);
            foot.setTextColor(TXT_FOOT);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // The footer sits 24 dp above the navigation bar height, or 24 dp from the bottom when
            // that dimension cannot be read.
            flp.bottomMargin = dp(24, d) + navBarHeight(act);
            foot.setLayoutParams(flp);
            root.addView(foot);

            // 挂到 android.R.id.content 顶层（盖住 WebView）
            ViewGroup content = act.findViewById(android.R.id.content);
            // Without a content container, the method returns before any state changes, so an
            // earlier splash stays recorded.
            if (content == null) return;
            content.addView(root, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            if (overlay != null) removeNow(overlay);   // another activity's overlay goes first
            owner = act;
            overlay = root;
            showing = true;
            removing = false;

            // 安全超时兜底：超 WATCHDOG_MS 仍未撤，强撤，绝不永久盖住内容。
            UI.removeCallbacks(watchdogTask);
            // The callback is removed before posting, so exactly one watchdog is pending, and a
            // later show restarts the full 8000 ms.
            UI.postDelayed(watchdogTask, WATCHDOG_MS);

            Log.i(TAG, "logo 页已挂出（看门狗 " + WATCHDOG_MS + "ms）");
        } catch (Throwable t) {
            Log.w(TAG, "logo 页显示失败，退化为无 logo 页：" + t.getMessage());
            // 失败时清空状态，不影响主流程
            overlay = null;
            owner = null;
            showing = false;
        }
    }

    /**
     * 撤 logo 页（淡出后移除）。未显示则直接 return。
     * 亦由看门狗超时调用。
     */
    public static void hide(Activity act, String reason) {
        try {
            if (!showing) return;
            showing = false;
            // The pending timeout is dropped once the splash is leaving.
            UI.removeCallbacks(watchdogTask);
            final FrameLayout root = overlay;
            // A null act falls back to the recorded owner, which is how the watchdog calls in.
            final Activity a = (act != null) ? act : owner;
            // State is cleared before any removal work. A show issued during the fade then builds
            // and records a new overlay while this one fades out on its own.
            overlay = null;
            owner = null;
            if (root == null || a == null) return;
            // A finishing or destroyed activity skips the fade, and the view is removed at once.
            if (a.isFinishing() || a.isDestroyed()) {
                removeNow(root);
                return;
            }
            // Only one fade runs at a time; removeNow clears this flag once the view is gone.
            if (removing) return;
            removing = true;
            // 淡出，动画结束后真移除。
            try {
                AlphaAnimation fade = new AlphaAnimation(1f, 0f);
                fade.setDuration(FADE_MS);
                // Fill-after keeps the view invisible between the end of the fade and its removal,
                // instead of snapping back to full opacity.
                fade.setFillAfter(true);
                fade.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation a2) {}
                    @Override public void onAnimationRepeat(Animation a2) {}
                    @Override public void onAnimationEnd(Animation a2) { removeNow(root); }
                });
                root.startAnimation(fade);
            } catch (Throwable t) {
                // 动画失败兜底：直接移除
                removeNow(root);
            }
            Log.i(TAG, "logo 页撤场：" + reason);
        } catch (Throwable t) {
            Log.w(TAG, "logo 页撤场失败：" + t.getMessage());
        }
    }

    private static void removeNow(FrameLayout root) {
        try {
            root.clearAnimation();
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) parent.removeView(root);
        } catch (Throwable ignored) {}
        // The flag is reset even when removal throws, so a later hide can start a fade again.
        removing = false;
    }

    // —— 工具 ——
    private static int dp(int value, float density) {
        // Rounds to the nearest pixel; for example, 22 dp at density 2.625 is 57.75, giving 58 px.
        return Math.round(value * density);
    }

    private static int navBarHeight(Activity act) {
        try {
            int id = act.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            // Returns the platform navigation bar height in pixels, or 0 when the resource is
            // missing or unreadable.
            if (id > 0) return act.getResources().getDimensionPixelSize(id);
        } catch (Throwable ignored) {}
        return 0;
    }

    /** 安全超时看门狗：超时仍未撤，强撤 logo 页，绝不永久盖住内容。 */
    private static final Runnable watchdogTask = new Runnable() {
        @Override public void run() {
            // Runs on the main looper 8000 ms after the latest show. hide returns at once if the
            // splash is already gone.
            hide(owner, "logo 页看门狗超时");
        }
    };
}
