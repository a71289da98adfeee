/*
 * Starts the channel SDK once per process, passing this application, right after the base
 * application's own onCreate has run.
 */
package com.pritario.h5game;

import com.jhchannel.SHSdkApplication;
import com.shjuhe.sdk.ChannelSdk;

/**
 * 主应用程序入口
 */
public class MainApplication extends SHSdkApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        initSDK();
    }

    /**
     * 初始化渠道SDK
     */
    private void initSDK(){
        //渠道SDK初始化
        ChannelSdk.getInstance().init(this);
    }
}
