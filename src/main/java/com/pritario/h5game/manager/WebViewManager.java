/*
 * Builds the game's WebView, configures it, and owns it until destroy() releases it.
 * createWebView() applies settings first and then installs the WebViewClient and WebChromeClient.
 * The client keeps http/https navigation inside the view and passes other schemes to external
 * intents. It serves cached responses through WebViewCacheInterceptorInst, and it swaps in a
 * bundled error page when the main frame fails with a network error. The fields mainFrameUrl and
 * mainFrameLoadFailed carry state from the page-start and error callbacks to onPageFinished. The
 * lifecycle, bridge and listener methods do nothing while the view is null.
 */
package com.pritario.h5game.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.pritario.h5game.config.AppConfig;
import com.pritario.h5game.utils.ShellLog;
import com.pritario.h5game.web.NativeBridge;
import com.pritario.h5game.web.WebViewCacheSupport;
import com.vellerel.h33.shengheyinghe.BuildConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

/**
 * WebView管理类
 * 负责WebView的创建、配置和生命周期管理
 */
public class WebViewManager {

    private static final String TAG = AppConfig.TAG;
    private final Context context;
    private WebView webView;
    /**
     * Set by an error callback when an http/https main frame fails with a network error;
     * onPageFinished reads and clears it, then loads the error page.
     */
    private boolean mainFrameLoadFailed;
    /**
     * URL of the latest onPageStarted; the pre-M error callback compares the failing URL with it
     * to tell a main-document failure from a sub-resource one.
     */
    private String mainFrameUrl;
    /**
     * Stays "unknown" until createWebView runs; after that it holds package/version of the WebView
     * provider, or "provider-unavailable".
     */
    private String webViewProviderSummary = "unknown";
    private static final String ERROR_PAGE_ASSET = "error_page.html";
    private static final String ERROR_PAGE_BG_ASSET = "bg/bg.jpg";
    /**
     * Token in error_page.html that loadErrorPageHtml replaces with a data URI of the background
     * image, so the page loads with a null base URL and file access turned off.
     */
    private static final String ERROR_PAGE_BG_PLACEHOLDER = "__BG_IMAGE__";

    public WebViewManager(Context context) {
        this.context = context;
    }

    /**
     * 创建并配置WebView
     *
     * @return 配置好的WebView实例
     */
    public WebView createWebView() {
        // While a view is held, a second call returns the same instance without reconfiguring it;
        // once destroy() nulls the field, a fresh view is built.
        if (webView != null) {
            return webView;
        }

        ShellLog.i(TAG, "[WebViewManager] 创建WebView");

        // Runs before any view exists, because the client installed below asks
        // WebViewCacheInterceptorInst for a response on every request.
        WebViewCacheSupport.ensureInitialized(context);
        webView = new WebView(context);
        webViewProviderSummary = resolveWebViewProviderSummary();

        // 配置WebView设置
        configureWebView();

        // 设置WebViewClient和WebChromeClient
        setupWebViewClient();
        setupWebChromeClient();

        ShellLog.i(TAG, "[WebViewManager] WebView创建完成");
        return webView;
    }

    /**
     * 配置WebView设置
     */
    private void configureWebView() {
        if (webView == null) {
            throw new IllegalStateException("WebView must be created before configuration");
        }
        WebSettings webSettings = webView.getSettings();

        // 启用JavaScript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // 基础设置
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // A fixed text zoom of 100 keeps the system font-size setting from scaling the game's
        // text.
        webSettings.setTextZoom(100);
        // 禁用本地文件访问，防止本地资源被第三方 H5 跨源读取
        webSettings.setAllowFileAccess(AppConfig.ENABLE_FILE_ACCESS);
        webSettings.setAllowContentAccess(AppConfig.ENABLE_CONTENT_ACCESS);
        webSettings.setAllowFileAccessFromFileURLs(AppConfig.ENABLE_FILE_ACCESS_FROM_FILE_URLS);
        webSettings.setAllowUniversalAccessFromFileURLs(AppConfig.ENABLE_UNIVERSAL_ACCESS_FROM_FILE_URLS);
        // ENABLE_MIXED_CONTENT is true, so http sub-resources are allowed inside https pages.
        webSettings.setMixedContentMode(AppConfig.ENABLE_MIXED_CONTENT
                ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                : WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // API 级别相关设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(true);
            // The renderer gets important priority while visible; the true flag waives that
            // priority when the view is not visible.
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
        }

        // Both dark-mode features are switched off where supported, so page colors are drawn as
        // authored.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(webSettings, false);
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(webSettings, WebSettingsCompat.FORCE_DARK_OFF);
        }

        String userAgent = webSettings.getUserAgentString();
        // The contains check stops a second append; for example, an agent "X" becomes "X " +
        // USER_AGENT_SUFFIX + "/3". An empty agent is left unchanged.
        if (!TextUtils.isEmpty(userAgent) && !userAgent.contains(AppConfig.USER_AGENT_SUFFIX)) {
            webSettings.setUserAgentString(userAgent + " " + AppConfig.USER_AGENT_SUFFIX + "/3");
        }

        // Cookie设置
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, AppConfig.ACCEPT_THIRD_PARTY_COOKIES);

        // 设置WebView支持透明背景，实现原生loading显示
        webView.setBackgroundColor(Color.TRANSPARENT); // 透明背景
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
    }

    /**
     * 设置WebViewClient
     */
    private void setupWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request or URL becomes null, and handleNavigation blocks it by returning
                // true.
                String targetUrl = request != null && request.getUrl() != null ? request.getUrl().toString() : null;
                return handleNavigation(targetUrl);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older overload, called by WebView versions without the request form; it takes
                // the same decision path.
                return handleNavigation(url);
            }
            
            // 支持预缓存
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null result lets WebView fetch the resource normally; a non-null one is served
                // from the cache interceptor.
                WebResourceResponse response = WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
                if (response != null && request != null && request.getUrl() != null) {
                    // 只对预加载资源添加 CORS 头（H33 资源域）
                    String url = request.getUrl().toString();
                    // CORS headers are added only to intercepted responses whose URL contains
                    // ASSETS_RESOURCE_PATH; other cached responses pass through unchanged.
                    if (url.contains(AppConfig.ASSETS_RESOURCE_PATH)) {
                        addCorsHeadersIfNeeded(response);
                    }
                }
                return response;
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
                if (response != null && url != null && url.contains(AppConfig.ASSETS_RESOURCE_PATH)) {
                    addCorsHeadersIfNeeded(response);
                }
                return response;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every start records the URL, but only an http/https start resets the failure
                // flag; about:blank or the error page leaves the flag as it is.
                mainFrameUrl = url;
                if (URLUtil.isNetworkUrl(url)) {
                    mainFrameLoadFailed = false;
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Images are re-enabled if automatic image loading was turned off;
                // configureWebView already switches it on.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
                // The flag is cleared before showErrorPage, because loading the error page fires
                // onPageFinished again and would otherwise repeat the load.
                if (mainFrameLoadFailed) {
                    mainFrameLoadFailed = false;
                    showErrorPage(view);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(TAG, "[WebViewManager] WebView加载错误: " + errorCode + " - " + description + " URL: " + failingUrl);
                // On versions before M this overload has no isForMainFrame. The failing URL must
                // equal the URL from onPageStarted, the page must be http/https, and the code must
                // be a network error. The SDK check keeps this path from also firing on newer
                // versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        && URLUtil.isNetworkUrl(mainFrameUrl)
                        && TextUtils.equals(failingUrl, mainFrameUrl)
                        && isNetworkError(errorCode)) {
                    mainFrameLoadFailed = true;
                }
            }
            
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // From M on, only main-frame failures count; a failed sub-resource such as an
                // image never triggers the error page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && request != null
                        && request.isForMainFrame()
                        && error != null) {
                    Log.e(TAG, "[WebViewManager] 主框架加载错误: " + error.getErrorCode() + " - " + error.getDescription());
                    if (URLUtil.isNetworkUrl(mainFrameUrl) && isNetworkError(error.getErrorCode())) {
                        mainFrameLoadFailed = true;
                    }
                }
            }
            
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load; no path lets it proceed.
                Log.e(TAG, "[WebViewManager] SSL错误: " + error);
                // 取消加载
                handler.cancel();
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // RenderProcessGoneDetail is read only on O and later; on older versions didCrash
                // is logged as false.
                boolean didCrash = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && detail != null && detail.didCrash();
                Log.e(TAG, "[WebViewManager] WebView render process gone. didCrash=" + didCrash);
                destroy();
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
                // Returning true tells WebView the loss was handled; the dead view has been
                // destroyed and the host activity finished instead of reused.
                return true;
            }
        });
    }

    /**
     * 设置WebChromeClient
     */
    private void setupWebChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage != null) {
                    ShellLog.d(TAG, "[WebViewConsole] " + consoleMessage.message());
                }
                // Returning true marks each message as handled, so console output goes only
                // through ShellLog.
                return true;
            }
        });
    }

    /**
     * 加载H5游戏资源
     *
     * @param url H5资源URL
     */
    public void loadUrl(String url) {
        if (webView == null) {
            ShellLog.w(TAG, "[WebViewManager] WebView未初始化");
            return;
        }

        ShellLog.i(TAG, "[WebViewManager] 加载URL: " + url);
        // The Referer comes from BuildConfig; when it is empty, the one-argument loadUrl is used
        // and no headers are sent.
        Map<String, String> extraHeaders = buildExtraHeaders();
        if (extraHeaders.isEmpty()) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(url, extraHeaders);
        }
    }

    /**
     * 添加JavaScript接口
     *
     * @param jsBridge JavaScript桥接对象
     * @param name     接口名称
     */
    public void addJavaScriptInterface(NativeBridge jsBridge, String name) {
        if (webView != null) {
            // A bridge added before createWebView, or after destroy, is dropped without any
            // message.
            webView.addJavascriptInterface(jsBridge, name);
        }
    }

    /**
     * 销毁WebView
     */
    public void destroy() {
        if (webView == null) {
            return;
        }

        // Teardown order is stop, blank page, cookie flush, history and bridge removal, listener
        // clearing, detach from parent, then destroy. An exception is logged and leaves the field
        // set.
        try {
            ShellLog.i(TAG, "[WebViewManager] 开始销毁WebView");

            // 停止加载
            webView.stopLoading();

            // 加载空白页，结束当前页面状态
            webView.loadUrl("about:blank");

            // 将cookies写入持久存储
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.flush();

            // 清除WebView历史
            webView.clearHistory();

            // 移除JavaScript接口
            webView.removeJavascriptInterface(AppConfig.JS_BRIDGE_NAME);

            // 清除监听器，避免回调访问已释放资源
            webView.setDownloadListener(null);
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);

            // 清除父视图
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }

            // 移除所有子视图后再销毁
            webView.removeAllViews();
            // Runs only after the view is detached from its parent and emptied of children.
            webView.destroy();

            webView = null;

            ShellLog.i(TAG, "[WebViewManager] WebView销毁完成");
        } catch (Exception e) {
            Log.e(TAG, "[WebViewManager] WebView销毁失败", e);
        }
    }

    /**
     * 获取WebView实例
     *
     * @return WebView实例
     */
    public WebView getWebView() {
        return webView;
    }

    // ==================== 生命周期方法 ====================

    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void onStop() {
        if (webView != null) {
            // onStop only writes cookies to persistent storage; the view itself is paused in
            // onPause.
            CookieManager.getInstance().flush();
        }
    }

    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        if (webView != null) {
            webView.setDownloadListener(downloadListener);
        }
    }

    public String getWebViewProviderSummary() {
        return webViewProviderSummary;
    }

    private void addCorsHeadersIfNeeded(WebResourceResponse response) {
        // An existing header map is edited and set back. A null map is replaced by a new one, and
        // only a response that gains headers gets the new map.
        if (response == null) return;
        
        Map<String, String> headers = response.getResponseHeaders();
        if (headers == null) {
            headers = new HashMap<>();
        }
        
        // 如果已经有 CORS 头，不覆盖
        if (!headers.containsKey("Access-Control-Allow-Origin") 
            && !headers.containsKey("access-control-allow-origin")) {
            // 添加 CORS 头支持跨域资源共享
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            headers.put("Access-Control-Allow-Headers", "*");
            // 86400 seconds lets a browser cache the preflight result for one day.
            headers.put("Access-Control-Max-Age", "86400");
            
            // 更新响应头
            response.setResponseHeaders(headers);
        }
    }

    private Map<String, String> buildExtraHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (!TextUtils.isEmpty(BuildConfig.URL_HEADERS_REFERER)) {
            headers.put("Referer", BuildConfig.URL_HEADERS_REFERER);
        }
        return headers;
    }

    /**
     * Follows shouldOverrideUrlLoading: false lets the WebView load the URL, true means it was
     * handled or blocked. Empty URLs are blocked, http/https stay in the view, and any other
     * scheme, such as tel: or mailto:, goes to openExternalIntent.
     */
    private boolean handleNavigation(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        if (URLUtil.isNetworkUrl(url)) {

            return false;
        }
        return openExternalIntent(url);
    }

    private boolean openExternalIntent(String url) {
        try {
            Intent intent;
            if (url.startsWith("intent://")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // An http/https browser_fallback_url is loaded in this WebView instead of
                // launching any app.
                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                if (URLUtil.isNetworkUrl(fallbackUrl)) {
                    loadUrl(fallbackUrl);
                    return true;
                }
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // NEW_TASK is added because context is not required to be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "[WebViewManager] No application can handle url: " + url, e);
            // Every failure still returns true, so the WebView never tries to load the unsupported
            // scheme itself.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "[WebViewManager] Failed to open external url: " + url, e);
            return true;
        }
    }

    private boolean isNetworkError(int errorCode) {
        // Only connection-level failures count; for example, ERROR_HOST_LOOKUP while offline leads
        // to the error page, while ERROR_FILE_NOT_FOUND does not.
        return errorCode == WebViewClient.ERROR_TIMEOUT
                || errorCode == WebViewClient.ERROR_IO
                || errorCode == WebViewClient.ERROR_CONNECT
                || errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION
                || errorCode == WebViewClient.ERROR_HOST_LOOKUP
                || errorCode == WebViewClient.ERROR_UNKNOWN;
    }

    private void showErrorPage(WebView targetView) {
        if (targetView == null) {
            return;
        }
        String html = loadErrorPageHtml();
        // If the asset is missing or empty, the failed page stays on screen.
        if (TextUtils.isEmpty(html)) {
            return;
        }
        ShellLog.i(TAG, "[WebViewManager] 无网络，展示错误页");
        // The base URL is null; the background is already inlined as a data URI.
        targetView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private String loadErrorPageHtml() {
        try (InputStream inputStream = context.getAssets().open(ERROR_PAGE_ASSET)) {
            // The asset is read with one read call into a buffer sized by available(); if no bytes
            // are read, null is returned and no error page is shown.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            if (inputStream.read(buffer) <= 0) {
                return null;
            }
            String html = new String(buffer, "UTF-8");
            // If the background cannot be read, the placeholder is replaced with an empty string.
            String bgDataUri = buildBgImageDataUri();
            return html.replace(ERROR_PAGE_BG_PLACEHOLDER, bgDataUri);
        } catch (IOException e) {
            Log.e(TAG, "[WebViewManager] 读取错误页资源失败", e);
            return null;
        }
    }

    private String buildBgImageDataUri() {
        try (InputStream inputStream = context.getAssets().open(ERROR_PAGE_BG_ASSET)) {
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            if (inputStream.read(buffer) <= 0) {
                return "";
            }
            // NO_WRAP keeps the base64 on one line, so the data URI has no line breaks inside the
            // HTML attribute.
            String base64 = Base64.encodeToString(buffer, Base64.NO_WRAP);
            return "data:image/jpeg;base64," + base64;
        } catch (IOException e) {
            Log.e(TAG, "[WebViewManager] 读取错误页背景图失败", e);
            return "";
        }
    }

    private String resolveWebViewProviderSummary() {
        // Null when no provider package can be resolved; otherwise the result is the package name
        // and version name joined by "/".
        PackageInfo info = WebViewCompat.getCurrentWebViewPackage(context);
        if (info == null) {
            return "provider-unavailable";
        }
        return info.packageName + "/" + info.versionName;
    }
}
