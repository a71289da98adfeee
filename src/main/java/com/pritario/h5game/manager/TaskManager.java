package com.pritario.h5game.manager;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程任务调度
 * Runs tasks on the main looper, at once or after a delay.
 */
public final class TaskManager {

    private TaskManager() {
    }

    public static void executeMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void executeMainThreadDelayed(Runnable task, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }
}
