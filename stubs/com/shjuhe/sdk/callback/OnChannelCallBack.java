/*
 * Stand-in for the channel SDK's channel check callback.
 */
package com.shjuhe.sdk.callback;

import org.json.JSONObject;

public interface OnChannelCallBack {
    void onResult(String channel, JSONObject result);
}
