/*
 * Writes the given display cutout mode into a window's layout params.
 */
package com.pritario.h5game.web;

import android.view.WindowManager;

public final class DisplayCutoutCompat {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int layoutInDisplayCutoutMode) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }
}
