/*
 * Covers an activity's content with an opaque overlay during a page switch, showing a scaled
 * bitmap of the outgoing WebView when one can be drawn and plain white otherwise. show stores the
 * activity and WebView and posts showTask after 60 ms; a hide within that window removes the task
 * and nothing is attached. realShow takes the snapshot, reuses or builds the overlay, attaches it
 * and arms an 8 s watchdog that calls hide. hide fades the overlay over 150 ms, and only when that
 * fade completes is it detached and the bitmap recycled. State is static and delayed work runs on
 * the main-looper handler.
 */
package site.selsania.app;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 转场遮罩 —— 旧页快照 + 纯色兜底，在页面切换期间盖住旧页消失的瞬间。
 * 原生 Java，0 依赖；与 YqSkeleton 相互独立（不互调）。
 *
 * 防抖：60ms 后仍未撤销才显示 → 否则不贴任何东西（快过渡零闪烁）。
 * 有快照：白色底上贴旧页缩略图；无快照（空 view/快照失败）：纯白遮罩。
 * 快照 bitmap 最大 720w，抓取失败退化为纯色遮罩。
 */
public final class YqTransition {
    private static final String TAG = "YqTransition";

    private static final int BG = 0xFFFFFFFF;
    private static final long SHOW_DELAY_MS = 60L;   // 防抖延迟
    private static final int FADE_IN_MS = 110;
    private static final int FADE_OUT_MS = 150;
    private static final long WATCHDOG_MS = 8000L;

    /**
     * Caps the bitmap width: a 1440 px WebView is drawn at scale 0.5, one 600 px wide at scale 1.
     */
    private static final float SNAP_MAX_W = 720f;     // 快照缩放宽度上限（省内存）

    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Clears both pending fields before realShow, so the WebView is not referenced after the
     * delay.
     */
    private static final Runnable showTask = new Runnable() {
        @Override public void run() {
            Activity o = pendingOwner;
            WebView wv = pendingWeb;
            pendingOwner = null;
            pendingWeb = null;
            if (o != null) realShow(o, wv);
        }
    };
    private static final Runnable watchdog = new Runnable() {
        @Override public void run() {
            hide(owner, "看门狗超时");
        }
    };

    /** 实例态（主线程访问） */
    private static Activity owner = null;
    private static Activity pendingOwner = null;
    private static WebView pendingWeb = null;
    private static FrameLayout overlay = null;
    private static ImageView snapView = null;
    /**
     * Bitmap currently shown in snapView; owned here and recycled only through releaseSnap.
     */
    private static Bitmap snap = null;
    private static boolean showing = false;
    private static boolean enabled = true;

    private YqTransition() {}

    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            cancelPending();
            hide(owner, "Compose 接管，转场遮罩停用");
        }
    }

    // ===== 外部入口（主线程调用，永不抛） =====

    /** 防抖显示遮罩，显示时抓旧页快照 */
    public static void show(Activity activity, WebView oldPage) {
        try {
            if (!enabled || activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            if (showing && owner == activity) {
                // Covers a repeat show for the visible activity, so a second WebView passed here
                // is ignored.
                armWatchdog(activity);  // 同页重入仅续命，不动快照/资源
                return;
            }
            pendingOwner = activity;
            // The WebView is only held for now; it is drawn when showTask runs, not at this call.
            pendingWeb = oldPage;
            ui.removeCallbacks(showTask);
            ui.postDelayed(showTask, SHOW_DELAY_MS);
        } catch (Throwable t) {
            Log.w(TAG, "转场遮罩调度失败，退化为无遮罩", t);
        }
    }

    public static void hide(Activity activity, String reason) {
        try {
            // Cancelling first means a hide inside the 60 ms window leaves nothing scheduled and
            // nothing drawn.
            cancelPending();
            if (!showing) return;
            showing = false;
            ui.removeCallbacks(watchdog);
            FrameLayout o = overlay;
            if (o == null) return;
            o.animate().cancel();
            // The end action runs only if the fade completes; attach cancels the animator, so a
            // show during the fade keeps the overlay and its snapshot. If another activity's show
            // has replaced the overlay meanwhile, the new snapshot is left alone.
            o.animate().alpha(0f).setDuration(FADE_OUT_MS).withEndAction(new Runnable() {
                @Override public void run() {
                    detach(o);
                    o.setAlpha(1f);
                    if (o != overlay) return;
                    releaseSnap();   // 动画结束后回收快照，无重影
                    overlay = null; snapView = null; owner = null;   // no activity kept after the fade
                }
            }).start();
            Log.i(TAG, "转场遮罩淡出：" + reason);
        } catch (Throwable t) {
            Log.w(TAG, "转场遮罩淡出失败", t);
        }
    }

    private static void cancelPending() {
        try { ui.removeCallbacks(showTask); } catch (Throwable ignored) {}
        pendingOwner = null;
        pendingWeb = null;
    }

    // ===== 实现（主线程） =====

    private static void realShow(Activity activity, WebView oldPage) {
        try {
            if (!enabled || activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            // Drawn 60 ms after show was called, so the bitmap reflects the WebView at that
            // moment; null selects the plain white cover.
            Bitmap bmp = snapshot(oldPage);
            FrameLayout o = overlay;
            // The overlay and its ImageView are reused for the same activity until a hide's fade
            // ends, and rebuilt for another.
            if (o == null || owner != activity) {
                if (o != null) detach(o);
                o = new FrameLayout(activity);
                o.setBackgroundColor(BG);
                // Touches on the overlay are consumed rather than reaching the old page beneath
                // it.
                o.setClickable(true);   // show↔hide 间不穿透旧页
                ImageView iv = new ImageView(activity);
                // FIT_XY stretches the bitmap, scaled down to at most 720 px wide, back to the
                // image view's full size.
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                o.addView(iv, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                overlay = o;
                snapView = iv;
                owner = activity;
            }
            ImageView iv = snapView;
            if (bmp != null) {
                int topSafe = sysDimen(activity, "status_bar_height", 24);
                int snapH = oldPage != null ? oldPage.getHeight() : 0;  // 取旧 WebView 实际高度
                FrameLayout.LayoutParams ip = (FrameLayout.LayoutParams) iv.getLayoutParams();
                if (ip == null) ip = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        snapH > 0 ? snapH : ViewGroup.LayoutParams.MATCH_PARENT);
                ip.topMargin = topSafe;             // 快照下移到状态栏以下
                // Example: a 2000 px tall WebView gives a 2000 px image view starting at the
                // status bar height; with no measured height the view keeps its current height.
                if (snapH > 0) ip.height = snapH;
                iv.setLayoutParams(ip);
                // Must precede the assignment to snap, because releaseSnap recycles whatever snap
                // holds and clears the image view.
                releaseSnap();                       // 回收前一张快照
                iv.setImageBitmap(bmp);
                iv.setVisibility(View.VISIBLE);
                snap = bmp;
            } else {
                iv.setImageBitmap(null);
                // GONE leaves only the white background showing.
                iv.setVisibility(View.GONE);        // 无快照 → 纯色兜底
            }
            attach(activity, o);
            showing = true;
            armWatchdog(activity);
            Log.i(TAG, bmp != null ? "转场遮罩显示（旧页快照）" : "转场遮罩显示（纯色兜底）");
        } catch (Throwable t) {
            Log.w(TAG, "转场遮罩显示失败，退化为无遮罩", t);
        }
    }

    /** 旧页快照（异常/空 view 返回 null，调用方退化纯色遮罩） */
    private static Bitmap snapshot(WebView v) {
        if (v == null) return null;
        try {
            int w = v.getWidth(), h = v.getHeight();
            // A view not yet laid out has zero size, so there is nothing to draw.
            if (w <= 0 || h <= 0) return null;
            float scale = Math.min(1f, SNAP_MAX_W / w);
            // Example: 1080 by 1920 gives scale 0.667 and a 720 by 1280 bitmap; each side is at
            // least 1 px.
            int bw = Math.max(1, Math.round(w * scale));
            int bh = Math.max(1, Math.round(h * scale));
            Bitmap bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            // The canvas is scaled so drawing the full-size view fills exactly the smaller bitmap.
            c.scale(scale, scale);
            v.draw(c);
            return bmp;
        } catch (Throwable t) {
            Log.w(TAG, "旧页快照失败，退化为纯色遮罩：" + t.getMessage());
            return null;
        }
    }

    /** 回收快照位图并解绑 ImageView 引用 */
    private static void releaseSnap() {
        try {
            Bitmap b = snap;
            // Skips a bitmap already recycled so recycle is not called on it twice.
            if (b != null && !b.isRecycled()) b.recycle();
        } catch (Throwable ignored) {}
        snap = null;
        try {
            ImageView iv = snapView;
            // Detaches the bitmap from the image view so a recycled bitmap is never drawn.
            if (iv != null) iv.setImageBitmap(null);
        } catch (Throwable ignored) {}
    }

    /**
     * Keeps at most one watchdog queued and restarts the 8 s count on each call.
     */
    private static void armWatchdog(Activity a) {
        ui.removeCallbacks(watchdog);
        ui.postDelayed(watchdog, WATCHDOG_MS);
    }

    private static void attach(Activity activity, FrameLayout o) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        // Re-added only when the parent differs, leaving any previous activity's content view
        // first.
        if (o.getParent() != root) {
            detach(o);
            root.addView(o, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Cancelling a running fade stops its end action, so the overlay is not detached and its
        // snapshot not recycled.
        o.animate().cancel();
        o.setAlpha(1f);
        o.setVisibility(View.VISIBLE);
    }

    private static void detach(View v) {
        try {
            ViewParent p = v.getParent();
            if (p instanceof ViewGroup) ((ViewGroup) p).removeView(v);
        } catch (Throwable ignored) {}
    }

    /**
     * A missing id, a zero value or any error falls back to fallbackDp converted to px and rounded
     * up.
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
        return (int) Math.ceil(fallbackDp * a.getResources().getDisplayMetrics().density);
    }
}
