/*
 * Covers an activity's content view with a full-screen placeholder of grey blocks, a sweeping
 * highlight and a top progress bar while a page loads, then fades it away. show only records the
 * activity and posts showTask after 150 ms, and a hide inside that window removes the task, so
 * nothing is ever attached for a fast load. realShow builds or reuses the overlay, attaches it,
 * starts the shine, resets the bar and arms an 8 s watchdog that calls hide. All state is static
 * and shared, delayed work runs on the main-looper handler, and show, hide and progress catch
 * every Throwable and log it.
 */
package site.selsania.app;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * 骨架屏 + 顶部进度条。
 * 原生 Java，0 依赖（不引 shimmer 库）；扫光用 TranslateAnimation 平移一块高亮渐变。
 *
 * 防抖关键：show() 不立刻贴，postDelayed 150ms 后仍在 loading 才显示 → 快加载（<150ms）零闪烁。
 * 骨架块自绘，不截图旧 WebView。
 */
public final class YqSkeleton {
    private static final String TAG = "YqSkeleton";

    /**
     * Example: show at t=0 and hide at t=100 ms removes showTask before it runs, so the view tree
     * is never touched.
     */
    private static final long SHOW_DELAY_MS = 150L;   // 防抖：快加载不显示
    private static final int FADE_MS = 180;
    private static final int SHIMMER_MS = 1150;       // 扫光周期
    /**
     * Each repeat show for the activity already showing re-arms it, so the timeout counts 8 s from
     * the last show call, not the first.
     */
    private static final long WATCHDOG_MS = 8000L;    // 看门狗：8s 未消隐强制收

    /**
     * Opaque ARGB colours: white page background, a light block fill, a darker fill for
     * headline-style blocks, and the progress bar colour.
     */
    private static final int BG = 0xFFFFFFFF;
    private static final int BLOCK = 0xFFF1F3F2;
    private static final int BLOCK_STRONG = 0xFFE4E9E6;
    private static final int BRAND = 0xFF12A054;

    /**
     * Bound to the main looper, so showTask, watchdog and each fade end action run on the UI
     * thread whichever thread posted them.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reads and clears pendingOwner before realShow, so the activity is not held after the delay
     * and a later cancelPending has nothing left to reset.
     */
    private static final Runnable showTask = new Runnable() {
        @Override public void run() {
            Activity o = pendingOwner;
            pendingOwner = null;
            if (o != null) realShow(o);
        }
    };
    /**
     * hide works on the shared overlay and ignores its activity argument, so passing owner here
     * only feeds the log path.
     */
    private static final Runnable watchdog = new Runnable() {
        @Override public void run() {
            hide(owner, "看门狗超时");
        }
    };

    /** 实例态（主线程访问） */
    private static Activity owner = null;
    /**
     * Root of the current overlay; it survives a hide until the fade ends, so a show during the
     * fade can reuse it.
     */
    private static FrameLayout overlay = null;
    private static View shine = null;
    private static View bar = null;
    /**
     * Screen width in px used for the last build; -1 before any build.
     */
    private static int lastW = -1;
    /**
     * True from realShow until hide; hide returns early when false, so repeated hides start only
     * one fade.
     */
    private static boolean showing = false;
    /**
     * While false, show and realShow return at once, and nothing is scheduled or drawn.
     */
    private static boolean enabled = true;
    /**
     * Activity waiting for showTask; null means no show is scheduled.
     */
    private static Activity pendingOwner = null;

    private YqSkeleton() {}

    /**
     * Disabling drops a scheduled show and fades any visible overlay; enabling only lifts the gate
     * and shows nothing by itself.
     */
    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            cancelPending();
            hide(owner, "Compose 接管，骨架停用");
        }
    }

    // ===== 外部入口（Activity 线程调用，永不抛） =====

    public static void show(Activity activity) {
        try {
            if (!enabled || activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            // A repeat show for the visible activity only pushes the watchdog back; it neither
            // rebuilds nor restarts the 150 ms delay.
            if (showing && owner == activity) {
                armWatchdog(activity);
                return;
            }
            // Each new call replaces the pending activity and restarts the delay, so the last show
            // within the window is the one that runs.
            pendingOwner = activity;
            ui.removeCallbacks(showTask);
            ui.postDelayed(showTask, SHOW_DELAY_MS);
        } catch (Throwable t) {
            Log.w(TAG, "骨架屏调度失败，退化为无骨架", t);
        }
    }

    private static void cancelPending() {
        try { ui.removeCallbacks(showTask); } catch (Throwable ignored) {}
        pendingOwner = null;
    }

    /**
     * The activity is checked again because it may have finished or been destroyed during the 150
     * ms delay.
     */
    private static void realShow(Activity activity) {
        try {
            if (!enabled || activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            int w = screenW(activity);
            FrameLayout o = overlay;
            // Rebuilt after a hide's fade, or when the activity or the screen width changes,
            // because the shine width and its travel are derived from the width at build time.
            if (o == null || owner != activity || w != lastW) {
                // The old overlay is removed from its parent, which may be another activity's
                // content view, before the new one replaces it.
                if (o != null) detach(o);
                o = build(activity, w);
                overlay = o;
                owner = activity;
                lastW = w;
            }
            // Attached before the shine starts so the animation runs on a view that is in the
            // hierarchy.
            attach(activity, o);
            showing = true;
            startShine(o);
            // Each appearance starts with the bar at scaleX 0 and invisible, even when a reused
            // overlay was left at a higher value.
            progress(0);
            armWatchdog(activity);
            Log.i(TAG, "骨架屏显示（防抖 150ms 后仍在加载）");
        } catch (Throwable t) {
            Log.w(TAG, "骨架屏显示失败，退化为无骨架", t);
        }
    }

    /**
     * A pending show is cancelled first, so a hide inside the 150 ms window suppresses the overlay
     * even though showing is still false.
     */
    public static void hide(Activity activity, String reason) {
        try {
            cancelPending();
            if (!showing) return;
            showing = false;
            // Removed so the watchdog cannot start a second hide after this one.
            ui.removeCallbacks(watchdog);
            FrameLayout o = overlay;
            if (o == null) return;
            stopShine(o);
            // Any earlier fade is cancelled so only this fade's end action can detach the overlay.
            o.animate().cancel();
            // The end action runs only if the fade completes; attach cancels the animator, so a
            // show during the fade keeps the overlay attached.
            o.animate().alpha(0f).setDuration(FADE_MS).withEndAction(new Runnable() {
                @Override public void run() {
                    detach(o);
                    o.setAlpha(1f);
                    // No activity is kept after the fade; the next show builds anew.
                    if (o == overlay) { overlay = null; owner = null; shine = null; bar = null; }
                }
            }).start();
            Log.i(TAG, "骨架屏淡出：" + reason);
        } catch (Throwable t) {
            Log.w(TAG, "骨架屏淡出失败", t);
        }
    }

    /** 顶部进度条 0~100，按 scaleX 0 → 1 伸展。 */
    public static void progress(int pct) {
        try {
            // bar belongs to the current overlay; with none (before a build, after a hide's fade)
            // this is a no-op.
            if (bar == null) return;
            // Clamps to 0..1: pct 150 gives 1.0, -20 gives 0, 42 gives 0.42.
            float f = Math.max(0f, Math.min(1f, pct / 100f));
            bar.setScaleX(f);
            // Only pct 0 falls at or below 0.001; pct 1 gives 0.01 and the bar shows.
            bar.setVisibility(f <= 0.001f ? View.INVISIBLE : View.VISIBLE);
        } catch (Throwable t) {
            Log.w(TAG, "进度条更新失败", t);
        }
    }

    /**
     * Removing before posting keeps at most one watchdog queued, and each call restarts the full 8
     * s.
     */
    private static void armWatchdog(Activity a) {
        ui.removeCallbacks(watchdog);
        ui.postDelayed(watchdog, WATCHDOG_MS);
    }

    // ===== 构造（主线程） =====

    private static void attach(Activity activity, FrameLayout o) {
        // With no content view nothing is attached and the method returns quietly.
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        // Re-added only when its parent differs, after leaving any previous parent, so calling
        // attach again on the same activity does not add it twice.
        if (o.getParent() != root) {
            detach(o);
            root.addView(o, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Cancelling a running fade means its end action never runs, so an overlay being shown
        // again is not detached.
        o.animate().cancel();
        o.setAlpha(1f);
        o.setVisibility(View.VISIBLE);
        // Raised above any views added to the content view after it, so the placeholder stays on
        // top.
        o.bringToFront();
    }

    private static void detach(View v) {
        try {
            ViewParent p = v.getParent();
            if (p instanceof ViewGroup) ((ViewGroup) p).removeView(v);
        } catch (Throwable ignored) {}
    }

    /**
     * Builds the overlay tree and, as a side effect, repoints the static bar and shine fields at
     * this build's views, which progress and startShine then use.
     */
    private static FrameLayout build(Activity activity, int screenW) {
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(BG);
        // Clickable so taps on the placeholder are consumed instead of reaching the page
        // underneath.
        root.setClickable(true);

        // Status bar height with a 24 dp fallback; navigation bar height falls back to 0.
        int topSafe = sysDimen(activity, "status_bar_height", 24);
        int bottomSafe = sysDimen(activity, "navigation_bar_height", 0);

        // 骨架内容列（顶/底避让系统栏）
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        int hPad = dp(activity, 14);
        col.setPadding(hPad, topSafe + dp(activity, 10), hPad, bottomSafe + dp(activity, 10));

        // 顶部标题条骨架
        col.addView(margin(block(activity, ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 44), dp(activity, 10), true),
                0, 0, 0, dp(activity, 14)));

        // 4 张卡片骨架
        for (int i = 0; i < 4; i++) {
            col.addView(margin(card(activity), 0, 0, 0, dp(activity, 12)));
        }
        root.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 顶部进度条
        View b = new View(activity);
        b.setBackgroundColor(BRAND);
        // Pivot at the left edge, so scaleX grows the bar rightwards from x=0.
        b.setPivotX(0f);
        b.setScaleX(0f);
        b.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.max(2, dp(activity, 2)));
        // Placed just below the status bar so the bar is not drawn under it.
        bp.topMargin = topSafe;
        root.addView(b, bp);
        bar = b;

        // 扫光：半透明白渐变条，扫过骨架
        View s = new View(activity);
        // Shine width is 45% of the screen, at least 80 px: 1080 px wide gives 486, a 160 px
        // screen gives 80.
        int g = Math.max(80, (int) (screenW * 0.45f));
        s.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x00FFFFFF, 0x55FFFFFF, 0x00FFFFFF}));
        s.setVisibility(View.INVISIBLE);
        root.addView(s, new FrameLayout.LayoutParams(g, ViewGroup.LayoutParams.MATCH_PARENT));
        shine = s;
        // The shine width is stored on the root for startShine to read back.
        root.setTag(g);
        return root;
    }

    /**
     * One card: a 44 dp circle (corner radius half its size) beside a 150 dp headline and two
     * shorter text lines.
     */
    private static View card(Activity activity) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), 0);

        // 左：圆形块
        row.addView(block(activity, dp(activity, 44), dp(activity, 44), dp(activity, 22), true));

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(activity, 12), dp(activity, 4), 0, 0);
        col.addView(margin(block(activity, dp(activity, 150), dp(activity, 13), dp(activity, 6), true),
                0, 0, 0, dp(activity, 10)));
        col.addView(margin(block(activity, ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 11), dp(activity, 6), false),
                0, 0, 0, dp(activity, 8)));
        col.addView(block(activity, dp(activity, 220), dp(activity, 11), dp(activity, 6), false));
        row.addView(col);
        return row;
    }

    /**
     * A rounded rectangle view with fixed LinearLayout size; strong selects the darker fill.
     */
    private static View block(Activity activity, int w, int h, int radius, boolean strong) {
        View v = new View(activity);
        GradientDrawable d = new GradientDrawable();
        d.setColor(strong ? BLOCK_STRONG : BLOCK);
        d.setCornerRadius(radius);
        v.setBackground(d);
        v.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        return v;
    }

    /** Adds margins to the view's own size (a block keeps its fixed width and height). */
    private static View margin(View v, int l, int t, int r, int b) {
        // Existing params are copied so a block keeps its fixed size; a view with none gets
        // MATCH_PARENT by WRAP_CONTENT.
        LinearLayout.LayoutParams lp = v.getLayoutParams() != null
                ? new LinearLayout.LayoutParams(v.getLayoutParams())
                : new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(l, t, r, b);
        v.setLayoutParams(lp);
        return v;
    }

    private static void startShine(FrameLayout o) {
        try {
            View s = shine;
            if (s == null) return;
            Object tag = o.getTag();
            // Falls back to 120 px when the tag is not an Integer.
            int g = tag instanceof Integer ? (Integer) tag : 120;
            s.setVisibility(View.VISIBLE);
            // Travels from fully off the left edge to off the right edge: at 1080 px and g 486 it
            // moves from -486 to 1080 every 1150 ms at constant speed, restarting forever.
            TranslateAnimation a = new TranslateAnimation(-g, screenW(owner), 0f, 0f);
            a.setDuration(SHIMMER_MS);
            a.setRepeatCount(Animation.INFINITE);
            a.setInterpolator(new LinearInterpolator());
            s.startAnimation(a);
        } catch (Throwable t) {
            Log.w(TAG, "扫光启动失败", t);
        }
    }

    private static void stopShine(FrameLayout o) {
        try {
            View s = shine;
            if (s != null) {
                // Clearing the animation stops the infinite repeat; hiding the view keeps it from
                // showing at its resting position.
                s.clearAnimation();
                s.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable ignored) {}
    }

    // ===== 度量工具 =====

    private static int dp(Activity a, int v) {
        // Rounds up: 14 dp at density 2.625 is 36.75, giving 37 px.
        return (int) Math.ceil(v * a.getResources().getDisplayMetrics().density);
    }

    private static int screenW(Activity a) {
        if (a == null) return 0;
        return a.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Looks up a framework dimension by name; a missing id, a zero value or any error falls back
     * to fallbackDp converted to px.
     */
    private static int sysDimen(Activity a, String name, int fallbackDp) {
        try {
            Resources r = a.getResources();
            int id = r.getIdentifier(name, "dimen", "android");
            if (id > 0) {
                int v = r.getDimensionPixelSize(id);
                if (v > 0) return v;
            }
        } catch (Throwable ignored) {}
        return dp(a, fallbackDp);
    }
}
