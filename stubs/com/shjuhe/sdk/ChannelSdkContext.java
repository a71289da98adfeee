/*
 * Stand-in for the channel SDK's activity context: init keeps the app's event callback and the
 * activity, through which SdkFunction answers; the lifecycle calls only log their arguments.
 */
package com.shjuhe.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.shjuhe.sdk.callback.ChannelEventCallBack;

import java.util.Arrays;

public final class ChannelSdkContext {
    static Activity activity;
    static ChannelEventCallBack callback;

    private ChannelSdkContext() {
    }

    public static void init(Activity activity, ChannelEventCallBack callback) {
        ChannelSdkContext.activity = activity;
        ChannelSdkContext.callback = callback;
        SdkFunction.log("ChannelSdkContext.init", activity);
    }

    static void report(int code, String message) {
        if (callback != null) {
            callback.onEvent(code, message, null);
        }
    }

    public static void onSaveInstanceState(Activity activity, Bundle outState) {
        SdkFunction.log("onSaveInstanceState", activity, outState);
    }

    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        SdkFunction.log("onConfigurationChanged", activity, newConfig);
    }

    public static void onStart(Activity activity) {
        SdkFunction.log("onStart", activity);
    }

    public static void onRestart(Activity activity) {
        SdkFunction.log("onRestart", activity);
    }

    public static void onResume(Activity activity) {
        SdkFunction.log("onResume", activity);
    }

    public static void onPause(Activity activity) {
        SdkFunction.log("onPause", activity);
    }

    public static void onStop(Activity activity) {
        SdkFunction.log("onStop", activity);
    }

    public static void onDestroy(Activity activity) {
        SdkFunction.log("onDestroy", activity);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        SdkFunction.log("onActivityResult", activity, requestCode, resultCode, data);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        SdkFunction.log("onNewIntent", activity, intent);
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        SdkFunction.log("startActivityForResult", activity, intent, requestCode);
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options) {
        SdkFunction.log("startActivityForResult", activity, intent, requestCode, options);
    }

    public static void startActivity(Activity activity, Intent intent) {
        SdkFunction.log("startActivity", activity, intent);
    }

    public static void startActivity(Activity activity, Intent intent, Bundle options) {
        SdkFunction.log("startActivity", activity, intent, options);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        SdkFunction.log("onRequestPermissionsResult", activity, requestCode,
                Arrays.toString(permissions), Arrays.toString(grantResults));
    }

    public static void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        SdkFunction.log("onWindowFocusChanged", activity, hasFocus);
    }
}
