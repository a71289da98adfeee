/*
 * Binds the activity into the login and payment SDK objects, registers one channel SDK event
 * callback that turns channel result codes into login actions, and forwards the host activity's
 * lifecycle and activity-start calls to ChannelSdkContext. initialize() sets the activity on both
 * objects, then calls ChannelSdkContext.init with the callback, then ChannelSdk.initMainActivity.
 * Only codes 0, 1, 7, 10 and 997 call into loginSdk; payment results and notices are only logged.
 * cleanup() destroys the channel context first, then cleans both SDK objects.
 */
package com.pritario.h5game.manager;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.pritario.h5game.activity.MainActivity;
import com.pritario.h5game.config.AppConfig;
import com.pritario.h5game.sdk.LoginXJ;
import com.pritario.h5game.sdk.PurchaseXJ;
import com.shjuhe.sdk.ChannelSdk;
import com.shjuhe.sdk.ChannelSdkContext;

/**
 * SDK初始化管理类
 * 负责管理登录SDK、支付SDK和渠道SDK的初始化
 */
public class SdkInitializer {

    private static final String TAG = AppConfig.TAG;

    /**
     * Every forwarding method below passes this activity to ChannelSdkContext as its first
     * argument.
     */
    private final MainActivity activity;
    /**
     * Both fields hold whatever getInstance() returned at construction; the same references are
     * later given the activity and cleaned up.
     */
    private final LoginXJ loginSdk;
    private final PurchaseXJ purchaseSdk;

    /**
     * 构造函数
     *
     * @param activity 主Activity
     */
    public SdkInitializer(MainActivity activity) {
        this.activity = activity;
        this.loginSdk = LoginXJ.getInstance();
        this.purchaseSdk = PurchaseXJ.getInstance();
    }

    /**
     * 初始化所有SDK
     */
    public void initialize() {
        Log.i(TAG, "[SdkInitializer] 开始初始化SDK组件");

        // 设置Activity引用
        loginSdk.setActivity(activity);
        // The activity is set before the channel callback is registered, so loginSdk already holds
        // it when any event handled below calls into it.
        purchaseSdk.setActivity(activity);

        // 初始化渠道SDK
        initializeChannelSdk();
        // Runs after ChannelSdkContext.init, so the context and its callback exist before the main
        // activity is handed to ChannelSdk.
        ChannelSdk.getInstance().initMainActivity(activity);

        Log.i(TAG, "[SdkInitializer] SDK初始化完成");
    }

    /**
     * 初始化渠道SDK
     */
    private void initializeChannelSdk() {
        // 初始化渠道SDK上下文，设置事件处理器
        ChannelSdkContext.init(activity, (code, message, extras) -> {
            // Only code picks the branch; extras is never read and message is only logged.
            Log.d(TAG, "[SdkInitializer] 渠道SDK事件 - Code: " + code + ", Message: " + message);

            switch (code) {
                case 0:
                    // 渠道登录成功
                    Log.i(TAG, "[SdkInitializer] 渠道登录成功");
                    loginSdk.loginSucc();
                    break;

                case 1:
                    // 渠道登录失败
                    Log.i(TAG, "[SdkInitializer] 渠道登录失败");
                    loginSdk.loginFail();
                    break;

                case 2:
                    // 渠道登录取消
                    Log.i(TAG, "[SdkInitializer] 渠道登录取消");
                    // Cancel, like the payment results and the two notices below, is only logged;
                    // no SDK method is called for codes 2 to 5, 998 or 999.
                    break;

                case 3:
                    // 支付成功
                    Log.i(TAG, "[SdkInitializer] 支付成功");
                    break;

                case 4:
                    // 支付失败
                    Log.i(TAG, "[SdkInitializer] 支付失败");
                    break;

                case 5:
                    // 支付取消
                    Log.i(TAG, "[SdkInitializer] 支付取消");
                    break;

                // The only branch that defers work: noticeGameLogout runs one second later through
                // a Handler bound to the Looper of the thread delivering this event.
                case 7:
                    // 渠道SDK登出成功
                    Log.i(TAG, "[SdkInitializer] 渠道登出成功");
                    // 延迟后通知游戏登出
                    new Handler().postDelayed(() -> loginSdk.noticeGameLogout(), 1000);
                    break;

                // An account switch calls jsToLogout at once, with no delay, instead of
                // noticeGameLogout.
                case 10:
                    // 切换账号
                    Log.i(TAG, "[SdkInitializer] 渠道切换账号");
                    loginSdk.jsToLogout();
                    break;

                // Account deletion ends the app through loginSdk.quitApp().
                case 997:
                    // 账号注销成功
                    Log.i(TAG, "[SdkInitializer] 账号注销成功");
                    loginSdk.quitApp();
                    break;

                case 998:
                    // 15天登录通知
                    Log.i(TAG, "[SdkInitializer] 15天登录通知: " + message);
                    break;

                case 999:
                    // 账号注销通知
                    Log.i(TAG, "[SdkInitializer] 账号注销通知: " + message);
                    break;

                default:
                    // Any unlisted code, such as 6, 8 or 9, is logged as a warning and otherwise
                    // ignored.
                    Log.w(TAG, "[SdkInitializer] 未处理的SDK事件: " + code);
                    break;
            }
        });
    }

    /**
     * 获取登录SDK实例
     *
     * @return LoginXJ实例
     */
    public LoginXJ getLoginSdk() {
        return loginSdk;
    }

    // ==================== 生命周期转发 ====================

    public void onSaveInstanceState(Bundle outState) {
        // Each method in this block hands its arguments unchanged to the ChannelSdkContext method
        // of the same name, together with the stored activity.
        ChannelSdkContext.onSaveInstanceState(activity, outState);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        ChannelSdkContext.onConfigurationChanged(activity, newConfig);
    }

    public void onStart() {
        ChannelSdkContext.onStart(activity);
    }

    public void onRestart() {
        ChannelSdkContext.onRestart(activity);
    }

    public void onResume() {
        ChannelSdkContext.onResume(activity);
    }

    public void onPause() {
        ChannelSdkContext.onPause(activity);
    }

    public void onStop() {
        ChannelSdkContext.onStop(activity);
    }

    /**
     * cleanup() also calls this, as the first step of teardown.
     */
    public void onDestroy() {
        ChannelSdkContext.onDestroy(activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ChannelSdkContext.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        ChannelSdkContext.onNewIntent(activity, intent);
    }

    /**
     * Launches go through ChannelSdkContext rather than straight to the activity; the overloads
     * differ only in passing options.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        ChannelSdkContext.startActivityForResult(activity, intent, requestCode);
    }

    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        ChannelSdkContext.startActivityForResult(activity, intent, requestCode, options);
    }

    public void startActivity(Intent intent) {
        ChannelSdkContext.startActivity(activity, intent);
    }

    public void startActivity(Intent intent, Bundle options) {
        ChannelSdkContext.startActivity(activity, intent, options);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ChannelSdkContext.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        ChannelSdkContext.onWindowFocusChanged(activity, hasFocus);
    }

    /**
     * 清理资源
     */
    public void cleanup() {
        // 执行渠道SDK销毁
        onDestroy();

        // 清理自定义SDK
        loginSdk.cleanup();
        // Order matters: the channel context is destroyed before the two SDK objects drop their
        // own state.
        purchaseSdk.cleanup();
    }
}
