/*
 * Stand-in for the channel SDK's event callback (code, message, extras), kept by
 * ChannelSdkContext.init.
 */
package com.shjuhe.sdk.callback;

import org.json.JSONObject;

public interface ChannelEventCallBack {
    void onEvent(int code, String message, JSONObject extras);
}
