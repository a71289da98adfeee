package com.pritario.h5game.manager;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程任务调度
 * Runs tasks on the main looper, at once or after a delay; a task not yet run can be cancelled.
 */
public final class TaskManager {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private TaskManager() {
    }

    public static void executeMainThread(Runnable task) {
        MAIN_HANDLER.post(task);
    }

    public static void executeMainThreadDelayed(Runnable task, long delayMillis) {
        MAIN_HANDLER.postDelayed(task, delayMillis);
    }

    public static void cancelMainThread(Runnable task) {
        MAIN_HANDLER.removeCallbacks(task);
    }
}
