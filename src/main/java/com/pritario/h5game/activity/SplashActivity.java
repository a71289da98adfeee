package com.pritario.h5game.activity;

import android.content.Intent;

import com.jhchannel.JHSplashActivity;
import com.pritario.h5game.manager.TaskManager;
import com.vellerel.h33.shengheyinghe.R;

/**
 * 启动页 Activity
 * <p>
 * 继承自 JHSplashActivity，负责展示启动画面并在合适的时机跳转到主界面。
 * </p>
 */
public class SplashActivity extends JHSplashActivity {

    /**
     * 闪屏页显示时长（毫秒）
     */
    private static final long SPLASH_DISPLAY_TIME_MS = 2000L;

    private final Runnable startMainTask = this::startMainActivity;

    @Override
    public void onJHSplashFinish() {
        // The layout is only shown once the base splash finishes, and it stays up for
        // SPLASH_DISPLAY_TIME_MS (2000 ms) before the switch.
        setContentView(R.layout.activity_splash);

        // 使用 TaskManager 延迟启动 MainActivity
        TaskManager.executeMainThreadDelayed(startMainTask, SPLASH_DISPLAY_TIME_MS);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash before the delay ends cancels the switch to MainActivity.
        TaskManager.cancelMainThread(startMainTask);
        super.onDestroy();
    }

    /**
     * 启动主界面并关闭当前页面
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing keeps Back from returning to the splash screen.
        finish();
    }
}
