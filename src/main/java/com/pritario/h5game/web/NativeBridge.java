/*
 * Exposes native calls to the page's JavaScript. Each @JavascriptInterface method forwards to the
 * login or purchase SDK singletons, reads device, network or WebView state, or only logs. JSON
 * string arguments pass through parseJson, and a null result makes the caller skip the SDK call.
 * Bridge methods run off the main thread, so WebView and Activity work goes through
 * runOnMainThread, which does not wait, or callOnMainThread, which blocks up to two seconds for a
 * value. The Activity and WebView are held weakly and checked before each use, while the
 * application context is kept strongly.
 */
package com.pritario.h5game.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;

import com.pritario.h5game.activity.MainActivity;
import com.pritario.h5game.config.AppConfig;
import com.pritario.h5game.manager.TaskManager;
import com.pritario.h5game.sdk.LoginXJ;
import com.pritario.h5game.sdk.PurchaseXJ;
import com.pritario.h5game.storage.ShellStorage;
import com.pritario.h5game.utils.NotchScreenUtil;
import com.shjuhe.sdk.SdkFunction;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeBridge {
    private static final String TAG = AppConfig.TAG;
    /**
     * The upper bound callOnMainThread waits for a posted call. getWebViewInfo waits twice, for
     * the URL and the user agent, so it can take up to four seconds.
     */
    private static final long MAIN_THREAD_AWAIT_SECONDS = 2L;

    /**
     * Singletons taken once at construction; every SDK-bound bridge method goes through these two
     * instances.
     */
    private final LoginXJ loginSdk = LoginXJ.getInstance();
    private final PurchaseXJ purchaseSdk = PurchaseXJ.getInstance();
    private final Context applicationContext;
    /**
     * Weak references let the Activity and WebView be collected while the bridge still exists, so
     * getActivity and getWebView may return null.
     */
    private final WeakReference<MainActivity> activityRef;
    private final WeakReference<WebView> webViewRef;

    public NativeBridge(MainActivity activity, WebView webView) {
        // The application context outlives the Activity and serves system services, storage and
        // starting the browser.
        applicationContext = activity.getApplicationContext();
        activityRef = new WeakReference<>(activity);
        webViewRef = new WeakReference<>(webView);
    }

    @JavascriptInterface
    public void loginSDK() {
        loginSdk.jsToLoginSDK();
    }

    @JavascriptInterface
    public void openCancellation(String json) {
        // A null result from parseJson means the JSON was malformed, so the SDK call is skipped;
        // every JSON-taking method below follows this pattern.
        JSONObject data = parseJson(json, "openCancellation");
        if (data != null) {
            loginSdk.jsToOpenCancellation(data);
        }
    }

    @JavascriptInterface
    public void isSupportAccountSwitch() {
        loginSdk.jsToIsSupportAccountSwitch();
    }

    @JavascriptInterface
    public void cancelPrivacy() {
        loginSdk.jsToCancelPrivacy();
    }

    @JavascriptInterface
    public void verifyUserInfo(String json) {
        JSONObject data = parseJson(json, "verifyUserInfo");
        if (data != null) {
            loginSdk.jsToVerifyUserInfo(data);
        }
    }

    @JavascriptInterface
    public void subUserInfo(String json) {
        JSONObject data = parseJson(json, "subUserInfo");
        if (data != null) {
            loginSdk.jsToSubUserInfo(data);
        }
    }

    @JavascriptInterface
    public void logout() {
        loginSdk.jsToLogout();
    }

    @JavascriptInterface
    public void exitGame(int type) {
        loginSdk.jsToExitGame(type);
    }

    @JavascriptInterface
    public boolean isChannelExit() {
        return loginSdk.jsToIsChannelExit();
    }

    @JavascriptInterface
    public void switchAccount() {
        loginSdk.jsToAccountSwitch();
    }

    @JavascriptInterface
    public void switchRoles() {
        loginSdk.jsToSwitchRoles();
    }

    @JavascriptInterface
    public void backGameEntranceBefore() {
        loginSdk.jsToBackGameEntranceBefore();
    }

    @JavascriptInterface
    public void deleteAccount() {
        // Only logs the call name; no SDK call is made. showAgreementDialog and submitGiftCode do
        // the same.
        logUnsupportedBridgeCall("deleteAccount");
    }

    @JavascriptInterface
    public void showRecharge(String json) {
        JSONObject data = parseJson(json, "showRecharge");
        if (data != null) {
            purchaseSdk.jsToShowRecharge(data);
        }
    }

    @JavascriptInterface
    public void saveData(String id, String value) {
        loginSdk.jsToSaveData(id, value);
    }

    @JavascriptInterface
    public String getData(String id) {
        return loginSdk.jsToGetData(id);
    }

    @JavascriptInterface
    public String getDeviceId() {
        // Returns the random UUID stored on first use. It stays the same across launches but
        // changes once app data is cleared or the app is reinstalled.
        return ShellStorage.getOrCreateInstallationId(applicationContext);
    }

    @JavascriptInterface
    public String getWebViewInfo() {
        // Builds a JSON string of platform and WebView details. A JSONException keeps the fields
        // added so far, and that partial object is still returned.
        JSONObject info = new JSONObject();
        try {
            info.put("bridgeName", AppConfig.JS_BRIDGE_NAME);
            info.put("androidVersion", Build.VERSION.RELEASE);
            info.put("apiLevel", Build.VERSION.SDK_INT);
            info.put("deviceId", getDeviceId());
            // The URL and the user agent must be read on the main thread, so each call may block
            // here for up to MAIN_THREAD_AWAIT_SECONDS. If getUrl yields null, put removes the key
            // and currentUrl is then absent.
            info.put("currentUrl", getWebViewUrl());
            info.put("userAgent", getUserAgent());

            // The provider fields are omitted when no current WebView package is reported.
            PackageInfo webViewPackageInfo = WebViewCompat.getCurrentWebViewPackage(applicationContext);
            if (webViewPackageInfo != null) {
                info.put("providerPackage", webViewPackageInfo.packageName);
                info.put("providerVersion", webViewPackageInfo.versionName);
            }
        } catch (JSONException exception) {
            Log.e(TAG, "[NativeBridge] Failed to build WebView info", exception);
        }
        return info.toString();
    }

    @JavascriptInterface
    public void initDevInfo() {
        // The device info is only written to the log; nothing is returned to the page or passed to
        // the SDK.
        JSONObject deviceInfo = buildDeviceInfo();
        Log.i(TAG, "[NativeBridge] initDevInfo payload=" + deviceInfo);
    }

    @JavascriptInterface
    public String getAgreement() {
        return loginSdk.jsToGetAgreement();
    }

    @JavascriptInterface
    public String getChannelName() {
        return loginSdk.jsToGetChannelName();
    }

    @JavascriptInterface
    public void showAgreementDialog() {
        logUnsupportedBridgeCall("showAgreementDialog");
    }

    @JavascriptInterface
    public int getBatteryLevel() {
        // Reports BatteryManager's capacity property, a percentage, or 0 when the service is
        // unavailable.
        BatteryManager batteryManager = ContextCompat.getSystemService(applicationContext, BatteryManager.class);
        if (batteryManager == null) {
            return 0;
        }
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    @JavascriptInterface
    public int getNotchSize() {
        // Returns 0 when the Activity is gone, when the screen has no notch, or when the helper
        // throws anything, so the page never sees an exception.
        MainActivity activity = getActivity();
        if (activity == null) {
            return 0;
        }
        try {
            if (!NotchScreenUtil.hasNotchInScreen(activity)) {
                return 0;
            }
            return NotchScreenUtil.getNotchSize(activity);
        } catch (Throwable throwable) {
            Log.e(TAG, "[NativeBridge] Failed to get notch size", throwable);
            return 0;
        }
    }

    @JavascriptInterface
    public int getScreenRotation() {
        MainActivity activity = getActivity();
        if (activity == null) {
            return 0;
        }
        try {
            return NotchScreenUtil.getScreenRotation(activity);
        } catch (Throwable throwable) {
            Log.e(TAG, "[NativeBridge] Failed to get screen rotation", throwable);
            return 0;
        }
    }

    @JavascriptInterface
    public boolean hasSimCard() {
        return hasSimCard(applicationContext);
    }

    public static boolean hasSimCard(Context context) {
        TelephonyManager telephonyManager = ContextCompat.getSystemService(context, TelephonyManager.class);
        if (telephonyManager == null) {
            return false;
        }
        // Any state other than absent or unknown counts as a card, so a card that is locked or
        // waiting for a PIN still returns true.
        int simState = telephonyManager.getSimState();
        return simState != TelephonyManager.SIM_STATE_ABSENT && simState != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    @JavascriptInterface
    public boolean isWifi() {
        return isOnWifi();
    }

    @JavascriptInterface
    public int getWifiLevel() {
        // Returns 0 when off Wi-Fi, when the manager or connection info is missing, or on any
        // failure, including a missing permission.
        if (!isOnWifi()) {
            return 0;
        }

        try {
            WifiManager wifiManager = ContextCompat.getSystemService(applicationContext, WifiManager.class);
            if (wifiManager == null) {
                return 0;
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // calculateSignalLevel maps the RSSI into five levels, 0 to 4.
            return wifiInfo == null ? 0 : WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
        } catch (SecurityException securityException) {
            Log.w(TAG, "[NativeBridge] Missing permission while reading Wi-Fi level", securityException);
            return 0;
        } catch (Exception exception) {
            Log.e(TAG, "[NativeBridge] Failed to get Wi-Fi level", exception);
            return 0;
        }
    }

    @JavascriptInterface
    public int getMobileDbmLevel() {
        try {
            TelephonyManager telephonyManager = ContextCompat.getSystemService(applicationContext, TelephonyManager.class);
            if (telephonyManager == null) {
                return 0;
            }

            // getSignalStrength exists only from API 28 (P), so older devices always get 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                return 0;
            }

            SignalStrength signalStrength = telephonyManager.getSignalStrength();
            if (signalStrength == null) {
                return 0;
            }

            // getDbm is not part of the public SignalStrength API, so it is looked up reflectively.
            try {
                // When the lookup and call succeed and yield an Integer, the raw dBm value is
                // returned, a negative number such as -95. Otherwise execution falls through to
                // getLevel, which gives 0 to 4, so callers can receive either scale.
                Method getDbmMethod = SignalStrength.class.getMethod("getDbm");
                Object result = getDbmMethod.invoke(signalStrength);
                if (result instanceof Integer) {
                    return (Integer) result;
                }
            } catch (ReflectiveOperationException reflectiveOperationException) {
                Log.w(TAG, "[NativeBridge] Falling back to signal level because dBm API is unavailable", reflectiveOperationException);
            }

            return signalStrength.getLevel();
        } catch (SecurityException securityException) {
            Log.w(TAG, "[NativeBridge] Missing permission while reading mobile signal", securityException);
            return 0;
        } catch (Exception exception) {
            Log.e(TAG, "[NativeBridge] Failed to get mobile signal", exception);
            return 0;
        }
    }

    @JavascriptInterface
    public int getSignalLevel() {
        // Wi-Fi yields a level from 0 to 4, while mobile may yield dBm or a 0 to 4 level, so the
        // unit of the result depends on the network type.
        return isOnWifi() ? getWifiLevel() : getMobileDbmLevel();
    }

    @JavascriptInterface
    public boolean checkPermission(String permissionName) {
        // Checks whether this app holds the permission named by its full permission string.
        return ContextCompat.checkSelfPermission(applicationContext, permissionName)
                == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public void showTip(String tip) {
        loginSdk.jsToShowTip(tip);
    }

    @JavascriptInterface
    public void openUrl(String url) {
        // Only null or empty text is rejected, and anything else is parsed as a URI as given.
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "[NativeBridge] openUrl called with empty url");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // With no component or selector set, the system picks the handler only by action, category
        // and data, and the browsable category limits the choice to activities that accept links.
        intent.setComponent(null);
        intent.setSelector(null);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            applicationContext.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Log.w(TAG, "[NativeBridge] No application can handle url: " + url, exception);
        }
    }

    @JavascriptInterface
    public void refreshGame(String json) {
        WebView webView = getWebView();
        if (webView == null) {
            Log.w(TAG, "[NativeBridge] refreshGame skipped because WebView is unavailable");
            return;
        }

        // The json argument is unused. The page always reloads a fixed login address, posted to
        // the main thread because WebView calls must happen there.
        runOnMainThread(() -> webView.loadUrl("https://game.example/login/login"));
    }

    @JavascriptInterface
    public void startChatWeb(String json) {
        JSONObject data = parseJson(json, "startChatWeb");
        if (data != null) {
            loginSdk.jsToStartChatWeb(data);
        }
    }

    @JavascriptInterface
    public void channelRegister(String json) {
        JSONObject data = parseJson(json, "channelRegister");
        if (data != null) {
            loginSdk.jsToChannelRegister(data);
        }
    }

    @JavascriptInterface
    public void dismissFloatView() {
        loginSdk.jsToDismissFloatView();
    }

    @JavascriptInterface
    public void showVipWindow() {
        loginSdk.jsToShowVipWindow();
    }

    @JavascriptInterface
    public void channelCallback(int type) {
        loginSdk.jsToChannelCallback(type);
    }

    @JavascriptInterface
    public void openForum(String json) {
        JSONObject data = parseJson(json, "openForum");
        if (data != null) {
            loginSdk.jsToOpenForum(data);
        }
    }

    @JavascriptInterface
    public void startGameCenter() {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.w(TAG, "[NativeBridge] startGameCenter skipped because Activity is unavailable");
            return;
        }
        // Runs SdkFunction.openForum with the Activity on the main thread; the lambda holds a
        // strong reference to the Activity until it runs.
        runOnMainThread(() -> SdkFunction.openForum(activity));
    }

    @JavascriptInterface
    public void extraChanged(int requestCode, String result) {
        // Both extraChanged overloads only write their arguments to the log.
        Log.i(TAG, "[NativeBridge] extraChanged requestCode=" + requestCode + ", result=" + result);
    }

    @JavascriptInterface
    public void extraChanged(int requestCode, String result, String data) {
        Log.i(TAG, "[NativeBridge] extraChanged requestCode=" + requestCode + ", result=" + result + ", data=" + data);
    }

    @JavascriptInterface
    public void setAntiAddictTimeLimited(long timestamp, int timeline) {
        loginSdk.jsToSetAntiAddictTimeLimited(timestamp, timeline);
    }

    @JavascriptInterface
    public void submitGiftCode(String code) {
        logUnsupportedBridgeCall("submitGiftCode");
    }

    private void logUnsupportedBridgeCall(String methodName) {
        Log.i(TAG, "[NativeBridge] Ignoring unsupported bridge call: " + methodName);
    }

    private JSONObject parseJson(String json, String methodName) {
        // Null or empty input yields an empty object, so callers still invoke the SDK. Malformed
        // input is logged with its text and yields null.
        if (TextUtils.isEmpty(json)) {
            return new JSONObject();
        }

        try {
            return new JSONObject(json);
        } catch (JSONException exception) {
            Log.e(TAG, "[NativeBridge] Invalid JSON for " + methodName + ": " + json, exception);
            return null;
        }
    }

    private MainActivity getActivity() {
        return activityRef.get();
    }

    private WebView getWebView() {
        return webViewRef.get();
    }

    private boolean isOnWifi() {
        ConnectivityManager connectivityManager = ContextCompat.getSystemService(applicationContext, ConnectivityManager.class);
        if (connectivityManager == null) {
            return false;
        }

        // From API 23 (M) the active network's transport capabilities are checked. Earlier
        // versions fall back to the NetworkInfo type check, which also requires a connected state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            return networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private JSONObject buildDeviceInfo() {
        JSONObject info = new JSONObject();
        Locale locale = Locale.getDefault();
        TimeZone timeZone = TimeZone.getDefault();

        try {
            // Repeats getWebViewInfo's platform fields and adds locale, time zone and channel; a
            // JSONException keeps the fields already added.
            info.put("deviceId", getDeviceId());
            info.put("model", Build.MODEL);
            info.put("brand", Build.BRAND);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("androidVersion", Build.VERSION.RELEASE);
            info.put("apiLevel", Build.VERSION.SDK_INT);
            info.put("language", locale.toLanguageTag());
            info.put("country", locale.getCountry());
            info.put("timeZone", timeZone.getID());
            // The offset is taken for the current instant, so any daylight saving shift is
            // included.
            info.put("gmtOffset", buildGmtOffset(timeZone.getOffset(System.currentTimeMillis())));
            info.put("channelName", loginSdk.jsToGetChannelName());
            info.put("isEmulator", isProbablyEmulator());
        } catch (JSONException exception) {
            Log.e(TAG, "[NativeBridge] Failed to build device info", exception);
        }
        return info;
    }

    private boolean isProbablyEmulator() {
        // Returns true as soon as any one of these build fields carries a common emulator marker.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.PRODUCT.contains("sdk")
                || Build.PRODUCT.contains("emulator")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    private String buildGmtOffset(int rawOffsetMillis) {
        // Example: 19800000 ms is 330 minutes, which gives sign '+', 5 hours and 30 minutes, so
        // GMT+05:30. -12600000 ms gives GMT-03:30, and zero gives GMT+00:00. The sign is taken
        // before Math.abs so the hour and minute split works on a positive value.
        int totalMinutes = rawOffsetMillis / 60000;
        char sign = totalMinutes < 0 ? '-' : '+';
        int absoluteMinutes = Math.abs(totalMinutes);
        int hours = absoluteMinutes / 60;
        int minutes = absoluteMinutes % 60;
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, hours, minutes);
    }

    private String getUserAgent() {
        // Returns an empty string if the WebView is gone or the main-thread wait fails.
        return callOnMainThread(() -> {
            WebView webView = getWebView();
            return webView != null ? webView.getSettings().getUserAgentString() : "";
        }, "");
    }

    private String getWebViewUrl() {
        return callOnMainThread(() -> {
            WebView webView = getWebView();
            return webView != null ? webView.getUrl() : "";
        }, "");
    }

    private void runOnMainThread(Runnable action) {
        // On the main thread the action runs at once; otherwise it is posted through TaskManager,
        // and this method returns without waiting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            TaskManager.executeMainThread(action);
        }
    }

    // Runs the call on the main thread and waits a bounded time for its result, returning the fallback otherwise.
    private <T> T callOnMainThread(Callable<T> action, T fallback) {
        // The call runs directly here, because waiting on a latch would block the very thread that
        // must run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                return action.call();
            } catch (Exception exception) {
                Log.e(TAG, "[NativeBridge] Failed to execute main thread call", exception);
                return fallback;
            }
        }

        CountDownLatch latch = new CountDownLatch(1);
        // Seeded with the fallback, so a timeout, an interruption or an exception inside the
        // action all return it.
        AtomicReference<T> result = new AtomicReference<>(fallback);
        TaskManager.executeMainThread(() -> {
            try {
                result.set(action.call());
            } catch (Exception exception) {
                Log.e(TAG, "[NativeBridge] Failed to execute posted main thread call", exception);
            } finally {
                // countDown sits in finally so the waiting thread is released even when the action
                // throws.
                latch.countDown();
            }
        });

        try {
            // On timeout the posted action is not cancelled. It may still run later, but its
            // result is no longer read.
            if (!latch.await(MAIN_THREAD_AWAIT_SECONDS, TimeUnit.SECONDS)) {
                Log.w(TAG, "[NativeBridge] Timed out while waiting for main thread result");
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag, which await cleared, so the caller can still see the
            // interruption.
            Thread.currentThread().interrupt();
            Log.w(TAG, "[NativeBridge] Interrupted while waiting for main thread result", exception);
        }
        return result.get();
    }
}
