package site.selsania.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

import site.selsania.app.compose.YqApi;
import site.selsania.app.compose.YqComposeGuard;
import site.selsania.app.compose.YqInsets;
import site.selsania.app.compose.YqInstaller;
import site.selsania.app.compose.YqMainActivityHostKt;

/**
 * 启动页：WebView 承载站点（原生手感、logo 页、骨架屏、转场遮罩、错误页），
 * 或由 YqComposeGuard 决定交给 Compose 新版接管。
 */
public class MainActivity extends ComponentActivity {

    private static final String TAG = "MainActivity";
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private WebView web;
    /** 已有页面显示过：之后的页面开始即为「离开旧页」，盖转场遮罩。 */
    private boolean pageShown = false;

    /** 本 App 的 WebView：开 JS、页内跳转留在 WebView，套上原生手感与观感校准。 */
    public static WebView webView(Context ctx) {
        WebView w = new WebView(ctx);
        w.getSettings().setJavaScriptEnabled(true);
        w.setWebViewClient(new WebViewClient());
        YqNativeFeel.apply(w);
        YqWebLook.apply(w);
        return w;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        edgeToEdge(this);
        try {
            startService(new Intent(this, MsgPollService.class));
        } catch (Throwable t) {
            Log.w(TAG, "启动 MsgPollService 失败", t);
        }
        if (YqComposeGuard.INSTANCE.shouldTakeOver(this, getIntent())) {
            YqComposeGuard.INSTANCE.arm(this);
            overlays(false);
            YqMainActivityHostKt.yqSetContent(this, () -> webView(this));
        } else {
            overlays(true);
            host();
        }
    }

    /** 内容铺到系统栏下，inset 交给 YqInsets（Compose 内容据此避让）；YqComposeActivity 同用。 */
    public static void edgeToEdge(Activity a) {
        WindowCompat.setDecorFitsSystemWindows(a.getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(a.findViewById(android.R.id.content), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            YqInsets.update(bars.top, bars.bottom);
            return insets;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从「安装未知应用」设置页回来后续装
        YqInstaller.INSTANCE.resume(this);
    }

    /** 骨架屏、转场遮罩、错误页随 WebView 宿主开关。 */
    private static void overlays(boolean on) {
        YqSkeleton.setEnabled(on);
        YqTransition.setEnabled(on);
        YqErrorPage.setEnabled(on);
    }

    /** WebView 宿主：载入站点，挂上各原生层。 */
    private void host() {
        web = webView(this);
        setContentView(web);
        web.addJavascriptInterface(new Object() {
            /** 页面设原生底色，如 YqNative.setBgColor('#f5f5f5')（JS 线程调用）。 */
            @JavascriptInterface
            public void setBgColor(String hex) {
                int c = YqNativeFeel.parseColor(hex);
                if (c != 0) YqNativeFeel.setBgColor(c);
            }
        }, "YqNative");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                YqSkeleton.show(MainActivity.this);
                if (pageShown) YqTransition.show(MainActivity.this, view);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageShown = true;
                YqSkeleton.hide(MainActivity.this, "页面完成");
                YqTransition.hide(MainActivity.this, "页面完成");
                YqLogoSplash.hide(MainActivity.this, "首屏完成");
                YqNativeFeel.inject(view);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                if (!req.isForMainFrame()) return;
                String msg = YqErrorPage.netDown(MainActivity.this)
                        ? "网络未连接，请检查网络后重试" : "页面加载失败：" + err.getDescription();
                YqErrorPage.show(MainActivity.this, msg, view::reload);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int p) { YqSkeleton.progress(p); }
        });
        web.setDownloadListener((url, ua, disposition, mime, length) -> {
            String path = Uri.parse(url).getPath();
            if (APK_MIME.equals(mime) || (path != null && path.endsWith(".apk"))) download(url);
        });
        YqLogoSplash.show(this);
        web.loadUrl(YqApi.INSTANCE.getSITE());
    }

    /** 后台下载安装包到 cacheDir/apk，完成后交给 YqInstaller。 */
    private void download(String url) {
        File dir = new File(getCacheDir(), "apk");
        YqApi.INSTANCE.io(() -> fetch(url, new File(dir, "update.apk")), new YqApi.Cb<File>() {
            @Override public void ok(File f) { YqInstaller.INSTANCE.install(MainActivity.this, Uri.fromFile(f)); }
            @Override public void err(Throwable e) { Log.w(TAG, "安装包下载失败", e); }
        });
    }

    private static File fetch(String url, File out) {
        out.getParentFile().mkdirs();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = c.getInputStream(); OutputStream o = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
            }
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
