/*
 * Covers the activity's content area with a native failure screen that shows a message and a retry
 * button, and removes it with a short fade. All state sits in static fields shared by show, hide
 * and the button: one cached overlay, the activity it was built for, the showing flag, the enabled
 * switch and the latest retry callback. show builds the overlay only when none is cached or the
 * activity has changed; otherwise it swaps the message text and attaches the overlay again. hide
 * fades it out and, once the fade ends, drops the cache so the next show builds anew. Pressing
 * retry hides the page first and then runs the callback that was current at that moment.
 */
package site.selsania.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 原生「加载失败」错误页：
 *
 *  盖一层原生失败页——白底 + 圆形「!」图标 +「加载失败」+ 说明文案 + 醒目「重试」按钮。
 *
 *  生命周期：
 *   · show(activity, message, onRetry)  —— 显示/更新文案/挂载，重复 show 不叠加。
 *   · hide(activity, reason)            —— 淡出并移除。
 *
 *  防护：setEnabled 总开关；show/hide 全程 try/catch；显示期间视图缓存复用（只改文案并重挂，
 *  不重建；淡出后释放）；isShowing 供调用方防重。
 */
public final class YqErrorPage {

    private static final String TAG = "YqErrorPage";

    // —— 配色 ——
    private static final int BRAND     = 0xFF12A054;  // 品牌绿
    private static final int BG        = 0xFFFFFFFF;  // 纯白
    private static final int TEXT      = 0xFF1F2A24;  // 深色标题
    private static final int TEXT_SUB  = 0xFF6B7A72;  // 说明小字
    private static final int TEXT_HINT = 0xFF9AA5A0;  // 底部提示小字
    private static final int RING      = 0xFFDCE5DF;  // 圆形图标描边
    private static final int RING_FILL = 0xFFF5F8F6;  // 圆形图标填充（与 BG 区分）

    /**
     * Fade length used by hide. attach cancels a fade that is still running, so a show within
     * these 160 ms brings back the same overlay.
     */
    private static final int FADE_MS = 160;            // 淡出时长

    // —— 运行态 ——
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /** 错误页 overlay（懒建，复用）。 */
    private static FrameLayout overlay = null;
    /** 绑定到哪个 Activity（视图复用校验）。 */
    private static Activity owner = null;
    /** 当前是否正显示。 */
    private static boolean showing = false;
    /** 总开关。 */
    private static boolean enabled = true;
    /** 当前待执行的重试回调（重绑时更新）。 */
    private static Runnable retry = null;

    private YqErrorPage() {}

    /** setEnabled(false) → 错误页停用并撤掉。 */
    public static void setEnabled(boolean on) {
        enabled = on;
        // show does nothing while the switch is off, and hide returns at once when nothing is
        // showing, so this call can be made at any time.
        if (!on) hide(owner, "Compose 接管，错误页停用");
    }

    /** 错误页是否正显示中。 */
    public static boolean isShowing() { return showing; }

    /**
     * 显示错误页。
     * @param act  宿主 Activity
     * @param msg  给用户看的说明文案（空则用默认文案）
     * @param onRetry 点「重试」触发的回调
     */
    public static void show(final Activity act, final String msg, final Runnable onRetry) {
        try {
            // A null, finishing or destroyed activity leaves every field untouched, including the
            // previous retry callback.
            if (!enabled || act == null) return;
            if (act.isFinishing() || act.isDestroyed()) return;

            // Set before any view work. The button reads this field at click time, so a reused
            // overlay picks up the new callback without being rebuilt.
            retry = onRetry;   // 总是把最新回调绑上

            FrameLayout root = overlay;
            // 视图缓存复用：只复用同一 owner；否则重建
            if (root == null || owner != act) {
                // The old overlay sits in another activity's window, so it is pulled out of its
                // parent before the new one is built.
                if (root != null) detach(root);
                root = build(act);
                overlay = root;
                owner = act;
            }
            // The message is set first, then attach resets alpha to 1 and cancels a running fade.
            // A show that arrives mid-fade therefore brings the same overlay back at full opacity,
            // and the cancelled fade's cleanup never runs.
            setMessage(root, msg);
            attach(act, root);
            showing = true;
            Log.i(TAG, "错误页显示：" + msg);
        } catch (Throwable t) {
            Log.w(TAG, "错误页显示失败，退化为 WebView 默认错误页", t);
        }
    }

    /**
     * 淡出并移除错误页。
     * 未显示时直接 return。
     */
    public static void hide(Activity act, String reason) {
        try {
            // showing and retry are cleared together. A second hide during the fade returns here,
            // and a click after hide finds no callback.
            if (!showing) { return; }
            showing = false;
            retry = null;
            final FrameLayout v = overlay;
            if (v == null) return;
            // Any earlier fade is cancelled before this one starts, so only one end action is ever
            // pending.
            v.animate().cancel();
            v.animate().alpha(0f).setDuration(FADE_MS).withEndAction(new Runnable() {
                @Override public void run() {
                    // This runs only if the fade finishes without being cancelled. The alpha reset
                    // leaves the view ready to attach again, and the identity check keeps a newer
                    // overlay that show built for another activity.
                    detach(v);
                    v.setAlpha(1f);
                    // No activity is kept after the fade; the next show builds anew.
                    if (v == overlay) { overlay = null; owner = null; }
                }
            }).start();
            Log.i(TAG, "错误页淡出：" + reason);
        } catch (Throwable t) {
            Log.w(TAG, "错误页淡出失败", t);
        }
    }

    // —— 内部：挂到 android.R.id.content 顶层，盖住 WebView ——
    private static void attach(Activity act, FrameLayout v) {
        ViewGroup contentView = act.findViewById(android.R.id.content);
        if (contentView == null) return;
        // The overlay is added again only when its parent differs, so repeated shows never stack
        // copies. A view still held by another parent is removed first, because a view can have
        // only one parent.
        if (v.getParent() != contentView) {
            detach(v);
            contentView.addView(v, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // This undoes any fade from hide so a reused overlay appears at full opacity, and
        // bringToFront lifts it above views added to the container since.
        v.animate().cancel();
        v.setAlpha(1f);
        v.setVisibility(View.VISIBLE);
        v.bringToFront();
    }

    private static void detach(View v) {
        try {
            // Wrapped so that a failure here cannot stop show or the fade's end action. A view
            // with no parent is simply left alone.
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) parent.removeView(v);
        } catch (Throwable ignored) {}
    }

    // —— 设置错误页文案（缓存复用，只改文案）——
    private static void setMessage(FrameLayout v, String msg) {
        // build stores the message TextView as the root's tag; an overlay without that tag keeps
        // its current text.
        Object tag = v.getTag();
        if (tag instanceof TextView) {
            // Null or empty text falls back to the same default that build shows.
            String m = (msg == null || msg.isEmpty()) ? "页面没能加载出来" : msg;
            ((TextView) tag).setText(m);
        }
    }

    // —— 构造错误页 View（白底 + 圆形图标 + 标题 + 文案 + 重试按钮）——
    private static FrameLayout build(final Activity act) {
        FrameLayout root = new FrameLayout(act);
        root.setBackgroundColor(BG);
        root.setClickable(true);   // 吞掉触摸，不穿透到下层

        // 状态栏 / 底部导航栏让位
        final int topInset = sysDimen(act, "status_bar_height", 24);
        final int navInset = sysDimen(act, "navigation_bar_height", 0);

        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // Example at density 2 with a 48 px status bar: the top padding is 48 + 48 = 96 px, and
        // each side gets 64 px.
        col.setPadding(dp(act, 32), topInset + dp(act, 24),
                       dp(act, 32), navInset + dp(act, 24));

        // ① 圆形「!」图标
        col.addView(bang(act));

        // ② 标题「加载失败」
        col.addView(title(act), margin(act, 0, dp(act, 22), 0, 0));

        // ③ 说明文案
        TextView msgTv = new TextView(act);
        msgTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        msgTv.setTextColor(TEXT_SUB);
        msgTv.setGravity(Gravity.CENTER);
        msgTv.setLineSpacing(dp(act, 3), 1.15f);
        msgTv.setText("页面没能加载出来");   // 实际由 setMessage 注入
        col.addView(msgTv, margin(act, 0, dp(act, 10), 0, 0));
        // setMessage finds the message view through this tag, so changing the text needs no view
        // lookup and no rebuild.
        root.setTag(msgTv); // 供 setMessage 复用，不重建

        // ④ 重试按钮
        col.addView(retryBtn(act), margin(act, 0, dp(act, 26), 0, 0));

        // ⑤ 底部小提示
        TextView hint = new TextView(act);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hint.setTextColor(TEXT_HINT);
        hint.setGravity(Gravity.CENTER);
        hint.setText("若多次重试仍失败，请检查网络后重开 App");
        col.addView(hint);

        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Because the column matches the overlay's size, its children stack from the top padding
        // downward and are centred only horizontally, by the column's own gravity.
        cl.gravity = Gravity.CENTER;
        root.addView(col, cl);

        return root;
    }

    /** 圆形「!」图标。 */
    private static View bang(Activity act) {
        // The 64 dp square is applied to both the TextView and its wrapper, so the oval background
        // is drawn as a circle rather than stretched to the text width.
        final int size = dp(act, 64);
        FrameLayout wrap = new FrameLayout(act);
        // 圆形底（描边 + 微填充，与 BG 区分）
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(RING_FILL);
        // The stroke width never drops below one pixel.
        ring.setStroke(Math.max(1, dp(act, 2)), RING);
        TextView tv = new TextView(act);
        tv.setText("!");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        tv.setTextColor(BRAND);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setBackground(ring);
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
        wrap.addView(tv, cl);
        wrap.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return wrap;
    }

    /** 标题「加载失败」（居中加粗）。 */
    private static View title(Activity act) {
        TextView t = new TextView(act);
        t.setText("加载失败");
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        t.setTextColor(TEXT);
        t.setGravity(Gravity.CENTER);
        t.setTypeface(null, Typeface.BOLD);
        return t;
    }

    /** 「重试」实心胶囊按钮。 */
    private static View retryBtn(final Activity act) {
        TextView btn = new TextView(act);
        btn.setText("重试");
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        btn.setTextColor(BG);
        btn.setGravity(Gravity.CENTER);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setClickable(true);
        btn.setFocusable(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(BRAND);
        // A 22 dp radius is half of the 44 dp minimum height, so the button has fully rounded ends
        // at that height.
        bg.setCornerRadius(dp(act, 22));
        btn.setBackground(bg);
        // 最小尺寸：高 44dp、宽 132dp
        btn.setMinWidth(dp(act, 132));
        btn.setMinHeight(dp(act, 44));
        btn.setPadding(dp(act, 28), dp(act, 11), dp(act, 28), dp(act, 11));
        // 按下反馈：主题的 selectableItemBackground 作 foreground
        try {
            TypedValue tv = new TypedValue();
            // The pressed-state foreground is added only when the theme resolves the attribute to
            // a resource; any failure leaves the button without press feedback.
            if (act.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) {
                if (tv.resourceId > 0) btn.setForeground(act.getResources().getDrawable(tv.resourceId, act.getTheme()));
            }
        } catch (Throwable ignored) {}
        // 点了 → 撤本页 → 跑重试回调
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The callback is read before hide because hide clears the shared field. In the
                // opposite order, the click would run nothing.
                final Runnable r = retry;
                hide(act, "用户点了重试");
                if (r != null) {
                    try { r.run(); }
                    catch (Throwable t) { Log.w(TAG, "重试动作执行失败", t); }
                }
            }
        });
        btn.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return btn;
    }

    private static LinearLayout.LayoutParams margin(Activity act, int l, int t, int r, int b) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(l, t, r, b);
        // Each child is centred horizontally within the vertical column, whatever its width.
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        return lp;
    }

    /** dp(act, n) → px（向上取整）。 */
    private static int dp(Activity act, int dp) {
        // This rounds up, so any nonzero dp gives at least one pixel. For example, at density
        // 2.75, 22 dp is 60.5, which becomes 61 px.
        return (int) Math.ceil(dp * act.getResources().getDisplayMetrics().density);
    }

    /** 系统尺寸（找不到或非正值时用默认 dp），让位状态栏/底栏。 */
    private static int sysDimen(Activity act, String name, int defaultDp) {
        try {
            // Looks up the platform dimension by name. A missing id, a non-positive size or an
            // exception falls back to defaultDp converted through dp.
            int id = act.getResources().getIdentifier(name, "dimen", "android");
            if (id > 0) {
                int v = act.getResources().getDimensionPixelSize(id);
                if (v > 0) return v;
            }
        } catch (Throwable ignored) {}
        return dp(act, defaultDp);
    }

    /** 判定当前是否断网（无活动网络或未连接 = true；出错或拿不到服务 = false）。 */
    static boolean netDown(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // No active network, or one that is not connected, counts as down. A missing service
            // or any exception reports not down.
            return (ni == null || !ni.isConnected());
        } catch (Throwable t) {
            return false;
        }
    }

    /** 投递到主线程执行。 */
    static void post(Runnable r) { UI.post(r); }
}
