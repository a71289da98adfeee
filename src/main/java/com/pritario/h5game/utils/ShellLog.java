/*
 * Thin wrapper over android.util.Log: debug and info calls are dropped, while warnings and errors,
 * with an optional throwable, are passed through unchanged.
 */
package com.pritario.h5game.utils;

import android.util.Log;

public final class ShellLog {
    private ShellLog() {
    }

    /**
     * The empty body means debug messages never reach the log; i behaves the same way.
     */
    public static void d(String tag, String message) {
    }

    public static void i(String tag, String message) {
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
