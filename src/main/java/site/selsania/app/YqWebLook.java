/*
 * Sets display and interaction settings on a WebView: text zoom fixed at 100%, all zoom controls
 * off, explicit font families with default size 16, selection-menu items removed on API 24 and
 * later, and a long-press filter. apply runs zoom, font and longPress in that order inside one
 * try, so an exception stops the remaining steps and is only logged. Each call sets the same
 * values and replaces the long-click listener, so calling it again on the same WebView is
 * harmless.
 */
package site.selsania.app;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView 观感校准。0 依赖，纯原生 API；新建 WebView 须各调一次 apply(wv)。
 * <p>
 *  1. textZoom 钉死 100：系统字号放大不再等比抬升网页字形
 *  2. 字体族显式指定，默认字号 16
 *  3. 禁缩放
 *  4. API 24+ 去掉选区 ActionMode 的分享/网页搜索/文本处理项
 *  5. 长按仅对白名单类型交还默认处理，其余拦截
 * </p>
 */
public final class YqWebLook {

    private static final String TAG = "YqWebLook";
    private static final int BASE_FONT_SP = 16;

    private YqWebLook() {
    }

    /** 对一个 WebView 应用观感校准（可重复调用） */
    public static void apply(WebView webView) {
        if (webView == null) return;
        try {
            zoom(webView);
            font(webView);
            longPress(webView);
            Log.i(TAG, "观感校准已应用");
        } catch (Throwable t) {
            Log.w(TAG, "观感校准失败，退化为系统默认: " + t);
        }
    }

    private static void zoom(WebView webView) {
        WebSettings s = webView.getSettings();
        s.setTextZoom(100);
        // 双指缩放禁用（textZoom 已钉死）
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
    }

    private static void font(WebView webView) {
        WebSettings s = webView.getSettings();
        // 显式字体族
        s.setStandardFontFamily("sans-serif");
        s.setSansSerifFontFamily("sans-serif");
        s.setSerifFontFamily("serif");
        s.setFixedFontFamily("monospace");
        s.setDefaultFontSize(BASE_FONT_SP);
        // N is API 24, the first level where setDisabledActionModeMenuItems and these menu
        // constants exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 分享 | 网页搜索 | 文本处理
            s.setDisabledActionModeMenuItems(WebSettings.MENU_ITEM_SHARE
                    | WebSettings.MENU_ITEM_WEB_SEARCH | WebSettings.MENU_ITEM_PROCESS_TEXT);
        }
    }

    /**
     * 长按拦截：命中白名单类型时返回 false 交还 WebView 默认处理，
     * 其余类型（或取不到命中结果时）消费长按事件。
     */
    private static void longPress(WebView webView) {
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press and blocks the WebView's default
                // selection handling; false lets it proceed.
                if (!(v instanceof WebView)) return false;
                WebView wv = (WebView) v;
                WebView.HitTestResult hit = wv.getHitTestResult();
                // A null hit is consumed; plain text gives a type outside the list and is
                // consumed, while a link returns false and keeps its default menu.
                return hit == null || !keep(hit.getType());
            }
        });
    }

    /** 长按放行白名单：输入框、链接、图片链接、邮箱、电话、地址 */
    private static boolean keep(int type) {
        return type == WebView.HitTestResult.EDIT_TEXT_TYPE
                || type == WebView.HitTestResult.SRC_ANCHOR_TYPE
                || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                || type == WebView.HitTestResult.EMAIL_TYPE
                || type == WebView.HitTestResult.PHONE_TYPE
                || type == WebView.HitTestResult.GEO_TYPE;
    }
}
