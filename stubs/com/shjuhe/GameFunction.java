/*
 * Stand-in for the channel SDK's game functions: each call only logs its arguments.
 */
package com.shjuhe;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONObject;

public enum GameFunction {
    INSTANCE;

    public void openForum(Activity activity, String appName, String roleId, String roleName, String serverName) {
        log("openForum", activity, appName, roleId, roleName, serverName);
    }

    public void channelRealInformation(JSONObject request) {
        log("channelRealInformation", request);
    }

    public void channelRegister(JSONObject params) {
        log("channelRegister", params);
    }

    private static void log(String method, Object... args) {
        Log.i("ChannelSdk", method + Arrays.toString(args));
    }
}
