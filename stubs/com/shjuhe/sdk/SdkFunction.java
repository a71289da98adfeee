/*
 * Stand-in for the channel SDK's functions (a sign-in and billing service, not rebuilt). Its
 * answers are plain and come back through the callback that ChannelSdkContext.init keeps: login
 * signs in a local account (code 0), logout clears it (code 7), pay answers unpaid (code 4) and
 * the real-name check answers not verified. Every other call logs its arguments.
 */
package com.shjuhe.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.shjuhe.sdk.callback.ExitListener;
import com.shjuhe.sdk.callback.OnChannelCallBack;
import com.shjuhe.sdk.callback.RealNameCallBack;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkFunction {
    private static final String TAG = "ChannelSdk";
    private static final String CHANNEL_NAME = "local";
    /** Real-name status of a user who has not been verified; 3 would be verified. */
    private static final int STATUS_NOT_VERIFIED = 0;

    public static boolean isLogining;
    private static Map<String, Object> loginData;

    private SdkFunction() {
    }

    static void log(String method, Object... args) {
        Log.i(TAG, method + Arrays.toString(args));
    }

    public static void login(Activity activity) {
        log("login", activity);
        Map<String, Object> data = new HashMap<>();
        data.put("uid", "local_" + UUID.randomUUID().toString().substring(0, 8));
        data.put("token", UUID.randomUUID().toString());
        loginData = data;
        ChannelSdkContext.report(0, "login success");
    }

    public static Map<String, Object> getLoginData() {
        return loginData;
    }

    public static void logout() {
        log("logout");
        loginData = null;
        ChannelSdkContext.report(7, "logout success");
    }

    public static void pay(Map<String, String> order) {
        log("pay", order);
        ChannelSdkContext.report(4, "payment is not available");
    }

    public static void realNameVerify(RealNameCallBack callBack) {
        log("realNameVerify");
        callBack.onResult(STATUS_NOT_VERIFIED, "not verified");
    }

    public static Map<String, Object> getIdentity() {
        return null;
    }

    public static void exit(ExitListener listener) {
        log("exit");
        new AlertDialog.Builder(ChannelSdkContext.activity)
                .setMessage("Exit the game?")
                .setPositiveButton("Exit", (dialog, which) -> listener.onConfirm())
                .setNegativeButton("Cancel", (dialog, which) -> listener.onCancel())
                .show();
    }

    public static void channelCallback(OnChannelCallBack callBack) {
        log("channelCallback");
        JSONObject result = new JSONObject();
        try {
            result.put("channelName", CHANNEL_NAME);
        } catch (JSONException e) {
            Log.e(TAG, "channelCallback", e);
        }
        callBack.onResult(CHANNEL_NAME, result);
    }

    public static String getChannelName() {
        return CHANNEL_NAME;
    }

    public static boolean isChannelExit() {
        return false;
    }

    public static boolean isSupportAccountSwitch() {
        return true;
    }

    public static boolean isNeedJump() {
        return false;
    }

    public static void jumpLeisureSubject() {
        log("jumpLeisureSubject");
    }

    public static void openCancellation(Activity activity, JSONObject params) {
        log("openCancellation", activity, params);
    }

    public static void openForum(Activity activity) {
        log("openForum", activity);
    }

    public static void startChatWeb(Activity activity, String analysis, String uid, String roleName) {
        log("startChatWeb", activity, analysis, uid, roleName);
    }

    public static void uploadRole(Map<String, String> role) {
        log("uploadRole", role);
    }
}
