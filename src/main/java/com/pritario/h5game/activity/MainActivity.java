/*
 * Hosts the game page in a full-screen, landscape WebView and relays SDK results to the page's
 * JavaScript. onCreate builds the two managers, starts the SDK and registers with EventBus, sets
 * up the window, creates the WebView with its bridge and download listener, and finally posts the
 * page load. Each EventParam posted on EventBus is looked up by type in a static table, and the
 * matching JS function is called with the first argument. Lifecycle, result, permission and
 * activity-start callbacks are forwarded to sdkInitializer, and some of them to webViewManager as
 * well. onDestroy unregisters from EventBus, then tears down the keyboard workaround, the WebView
 * and the SDK.
 */
package com.pritario.h5game.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.pritario.h5game.common.EventParam;
import com.pritario.h5game.config.AppConfig;
import com.pritario.h5game.manager.SdkInitializer;
import com.pritario.h5game.manager.WebViewManager;
import com.pritario.h5game.utils.JavaScriptInvoker;
import com.pritario.h5game.utils.ShellLog;
import com.pritario.h5game.web.KeyboardLayoutWorkaround;
import com.pritario.h5game.web.NativeBridge;
import com.shjuhe.sdk.SdkFunction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 主Activity - H5游戏容器
 *
 * <p>职责：
 * <ul>
 *   <li>生命周期管理</li>
 *   <li>UI初始化</li>
 *   <li>委托给Manager处理具体功能</li>
 * </ul>
 */
public class MainActivity extends Activity implements DownloadListener {

    private static final String TAG = AppConfig.TAG;

    /**
     * Both managers are created first in onCreate and are then used without null checks by every
     * later lifecycle callback and by onDestroy.
     */
    private WebViewManager webViewManager;
    private SdkInitializer sdkInitializer;
    /**
     * Stays null until initializeWebView assigns it, which is why callJavaScriptFunction checks it
     * before each call.
     */
    private WebView webView;
    /**
     * Kept only so onDestroy can detach it, after which it is set back to null.
     */
    private KeyboardLayoutWorkaround keyboardLayoutWorkaround;

    /**
     * 事件类型到JavaScript函数的映射
     */
    private static final SparseArray<String> EVENT_TO_JS_FUNCTION = new SparseArray<>();

    static {
        // 登录相关
        EVENT_TO_JS_FUNCTION.put(EventParam.EventType.ToJsLoginSucc, "loginSDK");
        // Success and failure both call loginSDK, and only the event's first argument is passed,
        // so the page must tell the two outcomes apart from that payload alone.
        EVENT_TO_JS_FUNCTION.put(EventParam.EventType.ToJsLoginFail, "loginSDK");

        // 登出
        EVENT_TO_JS_FUNCTION.put(EventParam.EventType.ToJsLogout, "receiveLogout");

        // 实名认证
        EVENT_TO_JS_FUNCTION.put(EventParam.EventType.ToJsIdentification, "onIdentification");

        // 支付
        EVENT_TO_JS_FUNCTION.put(EventParam.EventType.ToJsPayResult, "onPayResult");

        // 退出游戏
        EVENT_TO_JS_FUNCTION.put(EventParam.EventType.ToJsExitGame, "onExitGame");
        // The two exit types look alike but call different JS functions, so a new exit event needs
        // its own entry chosen with care.
        EVENT_TO_JS_FUNCTION.put(EventParam.EventType.ToJsExitInGame, "exitInGame");

        // 其他
        EVENT_TO_JS_FUNCTION.put(EventParam.EventType.ToJsIsSupportAccountSwitch, "isSupportAccountSwitch");
        // Any type missing from this table still reaches onMessageEvent, but it is logged there
        // and dropped without calling JS.
        EVENT_TO_JS_FUNCTION.put(EventParam.EventType.ToJsChannelCallback, "channelCallback");
    }

    // ==================== EventBus 事件处理 ====================

    /**
     * 接收事件总线消息并调用JavaScript
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventParam event) {
        if (event == null) {
            ShellLog.w(TAG, "[MainActivity] Received null event");
            return;
        }

        // SparseArray.get returns null for an unmapped key: for example, type 10010 (BASE + 10)
        // has no entry here, so it falls through to the warning and nothing runs.
        String jsFunction = EVENT_TO_JS_FUNCTION.get(event.getType());
        if (jsFunction == null) {
            ShellLog.w(TAG, "[MainActivity] Unhandled event type: " + event.getType());
            return;
        }

        // Only getArgs() is forwarded; args2 and args3 of the event are not read anywhere in this
        // class.
        callJavaScriptFunction(jsFunction, event.getArgs());
    }

    /**
     * 统一的JavaScript调用入口
     */
    private void callJavaScriptFunction(String functionName, Object params) {
        // initializeSDK registers with EventBus before initializeWebView assigns webView, so this
        // guard covers any event delivered in between, as well as any other moment webView is
        // null.
        if (webView == null) {
            Log.e(TAG, "[MainActivity] WebView is null, cannot call JS: " + functionName);
            return;
        }

        try {
            // Builds the single argument string: a JSONObject gives its JSON text, a String is
            // passed as is, any other value goes through String.valueOf (Integer 1 gives "1"), and
            // null becomes "{}" so the function still gets an object.
            String paramsJson = params instanceof JSONObject ? params.toString() :
                params instanceof String ? (String) params :
                params != null ? String.valueOf(params) : "{}";
            // Exceptions are caught and logged so that a failed call cannot escape the EventBus
            // handler on the main thread.
            JavaScriptInvoker.callFunction(webView, functionName, paramsJson);
            ShellLog.d(TAG, "[MainActivity] Called JS function: " + functionName);
        } catch (Exception e) {
            Log.e(TAG, "[MainActivity] Failed to call JS: " + functionName, e);
        }
    }

    // ==================== Activity 生命周期 ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShellLog.i(TAG, "[MainActivity] onCreate - 开始初始化");

        // 初始化Manager
        webViewManager = new WebViewManager(this);
        // Both managers must exist before the init steps below, since initializeSDK and
        // initializeWebView both call into them. The order SDK, window, WebView, load also puts
        // the window flags in place before setContentView runs.
        sdkInitializer = new SdkInitializer(this);

        // 初始化SDK
        initializeSDK();

        // 初始化UI
        initializeUI();

        // 初始化WebView
        initializeWebView();

        // 加载游戏
        loadGame();

        ShellLog.i(TAG, "[MainActivity] onCreate - 初始化完成");
    }

    /**
     * 初始化SDK
     */
    private void initializeSDK() {
        // 初始化渠道SDK
        sdkInitializer.initialize();

        // 注册事件总线
        EventBus.getDefault().register(this);

        ShellLog.d(TAG, "[MainActivity] SDK 初始化完成");
    }

    /**
     * 初始化UI
     */
    private void initializeUI() {
        // 设置横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // 设置刘海屏适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Only on API 28 and above, where layoutInDisplayCutoutMode exists; short-edges mode
            // lets the landscape content extend into the cutout area.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Pan mode moves the window to keep the focused field visible instead of resizing the
        // WebView under the game.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Passing the same flag as both value and mask turns hardware acceleration on for this
        // window without touching any other flag.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );

        ShellLog.d(TAG, "[MainActivity] UI 配置完成");
    }

    /**
     * 初始化WebView
     */
    private void initializeWebView() {
        webView = webViewManager.createWebView();
        // A transparent background lets the window behind show through until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        // Made focusable by touch and given focus at once so the page receives key and touch input
        // without a first tap.
        webView.requestFocusFromTouch();

        setContentView(webView);
        // Attached after setContentView, once the WebView is the content view; the returned
        // instance is kept so onDestroy can detach it.
        keyboardLayoutWorkaround = KeyboardLayoutWorkaround.attach(this);

        // 设置JavaScript接口
        webViewManager.addJavaScriptInterface(new NativeBridge(this, webView), AppConfig.JS_BRIDGE_NAME);

        // 设置下载监听器
        webViewManager.setDownloadListener(this);

        ShellLog.d(TAG, "[MainActivity] WebView 初始化完成, provider=" + webViewManager.getWebViewProviderSummary());
    }

    /**
     * 加载游戏URL
     */
    private void loadGame() {
        // Posting to the view defers loadUrl until the queued action runs, after onCreate has
        // returned and the view has been attached to the window.
        webView.post(() -> {
            // The start URL is fixed in this string, so changing the game entry point means
            // editing it here.
            String gameUrl = "https://game-login.example/login/login";
            ShellLog.i(TAG, "[MainActivity] 加载游戏URL: " + gameUrl);
            webViewManager.loadUrl(gameUrl);
        });
    }

    /**
     * WebView下载监听器
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        try {
            // Downloads are handed off to another app through ACTION_VIEW instead of being handled
            // in the WebView. The start goes through this class's startActivity override, so
            // sdkInitializer is told about it as well.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app able to open the URL, the download is only logged and nothing is shown
            // to the user.
            ShellLog.w(TAG, "[MainActivity] No app can handle download url: " + url, e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed by returning true, so it never finishes the activity
        // directly; leaving goes through the SDK's exit flow or its dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The choice between the two exit paths is made by SdkFunction.isChannelExit each time
            // back is pressed.
            if (SdkFunction.isChannelExit()) {
                ShellLog.i(TAG, "[MainActivity] 渠道退出");
                sdkInitializer.getLoginSdk().jsToExitGame(1);
            } else {
                ShellLog.i(TAG, "[MainActivity] 系统默认退出");
                sdkInitializer.getLoginSdk().showDefaultExitDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ==================== Activity 生命周期回调 ====================

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        sdkInitializer.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        sdkInitializer.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        sdkInitializer.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sdkInitializer.onRestart();
    }

    @Override
    protected void onResume() {
        // The SDK resumes before the WebView, while onPause and onStop below reverse the order, so
        // the WebView is paused and stopped before the SDK.
        super.onResume();
        sdkInitializer.onResume();
        webViewManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webViewManager.onPause();
        sdkInitializer.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        webViewManager.onStop();
        sdkInitializer.onStop();
    }

    @Override
    protected void onDestroy() {
        ShellLog.i(TAG, "[MainActivity] onDestroy - 开始清理资源");

        // 注销事件总线
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (keyboardLayoutWorkaround != null) {
            keyboardLayoutWorkaround.detach();
            keyboardLayoutWorkaround = null;
        }

        // 销毁WebView
        webViewManager.destroy();

        // 清理SDK
        sdkInitializer.cleanup();

        // super.onDestroy runs only after every manager has been cleaned up.
        super.onDestroy();
        ShellLog.i(TAG, "[MainActivity] onDestroy - 资源清理完成");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each of these overrides calls super first and then hands the same arguments to
        // sdkInitializer, so the SDK sees every result, intent and activity start.
        sdkInitializer.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sdkInitializer.onNewIntent(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        sdkInitializer.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        sdkInitializer.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        sdkInitializer.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        sdkInitializer.startActivity(intent, options);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        sdkInitializer.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        sdkInitializer.onWindowFocusChanged(hasFocus);

        // Reapplied each time the window regains focus, since a dialog or the user swiping the
        // bars into view can clear the hidden state. Sticky immersive mode lets the bars show
        // briefly on a swipe and then hide again.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
    }
}
