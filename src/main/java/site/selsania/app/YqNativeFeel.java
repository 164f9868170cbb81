/*
 * Tunes a WebView to feel closer to a native screen: no overscroll stretch or scrollbars, a white
 * background, media that plays without a gesture, dark-mode rewriting off and a raised renderer
 * priority. apply runs these steps in order and keeps the WebView through a weak reference, so
 * setBgColor can later recolour that same view without keeping it alive. inject adds a small style
 * element through JavaScript. parseColor turns hex strings into colour ints, returning 0 when
 * parsing fails.
 */
package site.selsania.app;

import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * WebView 原生手感——YqNativeFeel。
 *
 *   · 滚动：关闭原生越界拉伸、隐藏滚动条，底色设为白色。
 *   · 媒体：允许无用户手势播放。
 *   · 关闭 WebView 的强制/算法暗色。
 *   · 渲染进程优先级设为 IMPORTANT。
 *   · 观感 CSS：点按无高亮、禁止 overscroll 回弹。
 */
public final class YqNativeFeel {

    private static final String TAG = "YqNativeFeel";

    private YqNativeFeel() {}

    /** 默认底色：纯白。 */
    public static final int BG_LIGHT = 0xFFFFFFFF;

    /** 最近应用过的 WebView（供 setBgColor 即时换底色）。 */
    private static WeakReference<WebView> webViewRef = new WeakReference<>(null);

    /** 应用原生手感到 WebView。 */
    public static void apply(WebView web) {
        if (web == null) return;
        try {
            // Stored before the steps run, so setBgColor still finds the view if a later step
            // throws. The weak reference lets the WebView be collected once nothing else holds it.
            webViewRef = new WeakReference<>(web);

            // 滚动/越界/底色
            scrollFeel(web);
            // 媒体自动播放
            media(web);
            // 关闭强制暗色
            fidelity(web);
            // 渲染进程优先级
            perf(web);

            Log.i(TAG, "原生手感已应用");
        } catch (Throwable t) {
            Log.w(TAG, "原生手感应用失败，退化为系统默认: " + t);
        }
    }

    /** 滚动手感 + 底色。 */
    private static void scrollFeel(WebView web) {
        // OVER_SCROLL_NEVER=2：禁原生越界拉伸
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setScrollbarFadingEnabled(true);
        // White shows behind the page until its content paints.
        web.setBackgroundColor(BG_LIGHT);
    }

    /** 媒体可不经用户手势自动播放。 */
    private static void media(WebView web) {
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    /**
     * 关闭 WebView 的算法暗色（API 33+）/ 强制暗色（API 29–32），保持页面原色。
     */
    private static void fidelity(WebView web) {
        WebSettings s = web.getSettings();
        // API 33 and later use the algorithmic-darkening switch, and API 29 to 32 use the older
        // force-dark setting; earlier versions get neither call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try { s.setAlgorithmicDarkeningAllowed(false); } catch (Throwable ignored) {}
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try { s.setForceDark(WebSettings.FORCE_DARK_OFF); } catch (Throwable ignored) {}
        }
    }

    /** 性能：渲染进程优先级设为 IMPORTANT。 */
    private static void perf(WebView web) {
        // The renderer priority policy exists from API 26 onward. A failure is ignored, so apply
        // still logs success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // waivedWhenNotVisible=false：不可见时也不降优先级
                web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
            } catch (Throwable ignored) {}
        }
    }

    /** 动态换 WebView 底色（非主线程时 post 到 WebView）。 */
    public static void setBgColor(final int color) {
        final WebView wv = webViewRef.get();
        // Does nothing before apply has run, or after the WebView has been collected.
        if (wv == null) return;
        Runnable r = new Runnable() {
            @Override public void run() {
                try { wv.setBackgroundColor(color); }
                catch (Throwable t) { Log.w(TAG, "WebView 底色设置失败: " + t); }
            }
        };
        // Runs directly on the main thread; from any other thread it is queued through the
        // WebView's own post.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else wv.post(r);
    }

    /**
     * 注入「观感 CSS」：点按无高亮 + 禁止 overscroll 回弹。
     * 已注入过则跳过。
     */
    public static void inject(final WebView wv) {
        if (wv == null) return;
        try {
            Runnable r = new Runnable() {
                @Override public void run() {
                    try {
                        // The script first checks for an element with a fixed id, so repeated
                        // injections add only one style element. It appends to the root element
                        // when the page has no head yet.
                        String js =
                            "(function(){try{" +
                            "if(document.getElementById('yq-native-css'))return;" +
                            "var s=document.createElement('style');" +
                            "s.id='yq-native-css';" +
                            "s.textContent='*{-webkit-tap-highlight-color:transparent!important}" +
                            "html,body{overscroll-behavior:none}';" +
                            "(document.head||document.documentElement).appendChild(s);" +
                            "}catch(e){}})()";
                        wv.evaluateJavascript(js, null);
                    } catch (Throwable t) {
                        Log.w(TAG, "观感 CSS 注入失败: " + t);
                    }
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) r.run();
            else wv.post(r);
        } catch (Throwable t) {
            Log.w(TAG, "观感 CSS 注入异常: " + t);
        }
    }

    /** 解析 hex → Color int；失败返 0 供调用方兜底。 */
    public static int parseColor(String hex) {
        try {
            String v = hex == null ? "" : hex.trim();
            // Input must start with '#'; null, blank or unprefixed strings give 0.
            if (!v.startsWith("#")) return 0;
            // 支持 #RGB 短写 → #RRGGBB
            if (v.length() == 4) {
                char r = v.charAt(1), g = v.charAt(2), b = v.charAt(3);
                v = "#" + r + r + g + g + b + b;
            }
            // Other lengths go straight to the platform parser, and anything it rejects ends in
            // the catch, which returns 0.
            return Color.parseColor(v);   // 支持 #RRGGBB / #AARRGGBB
        } catch (Throwable t) {
            return 0;
        }
    }
}
