/*
 * Stand-in for the channel SDK's entry point: init and initMainActivity only log their arguments.
 */
package com.shjuhe.sdk;

import android.app.Activity;
import android.content.Context;

public final class ChannelSdk {
    private static final ChannelSdk INSTANCE = new ChannelSdk();

    private ChannelSdk() {
    }

    public static ChannelSdk getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        SdkFunction.log("init", context);
    }

    public void initMainActivity(Activity activity) {
        SdkFunction.log("initMainActivity", activity);
    }
}
