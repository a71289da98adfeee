/*
 * Keeps the Activity's content view sized to the area left visible by the soft keyboard. The
 * constructor registers the instance as a global layout listener on the first child of the content
 * frame, and detach must be called to remove it. Each layout pass compares the visible frame
 * height with the previous one and changes the layout params only when it differs. With no child
 * present, every method does nothing.
 */
package com.pritario.h5game.web;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public final class KeyboardLayoutWorkaround implements ViewTreeObserver.OnGlobalLayoutListener {
    private final View childOfContent;
    private final FrameLayout.LayoutParams layoutParams;

    private int previousUsableHeight;

    private KeyboardLayoutWorkaround(Activity activity) {
        // This assumes the content view is a FrameLayout and its first child uses
        // FrameLayout.LayoutParams.
        FrameLayout content = activity.findViewById(android.R.id.content);
        childOfContent = content != null ? content.getChildAt(0) : null;
        layoutParams = childOfContent != null
                ? (FrameLayout.LayoutParams) childOfContent.getLayoutParams()
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (childOfContent != null) {
            childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    public static KeyboardLayoutWorkaround attach(Activity activity) {
        return new KeyboardLayoutWorkaround(activity);
    }

    /**
     * Stops further onGlobalLayout callbacks.
     */
    public void detach() {
        if (childOfContent == null) {
            return;
        }
        childOfContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        if (childOfContent == null) {
            return;
        }
        int usableHeight = computeUsableHeight();
        // previousUsableHeight starts at 0, so the first pass with a non-zero visible height
        // always applies new params.
        if (usableHeight == previousUsableHeight) {
            return;
        }

        int rootHeight = childOfContent.getRootView().getHeight();
        // Example: root 2000 px and visible 1200 px give a difference of 800, which is more than
        // 500, so the height becomes 1200. Visible 1950 px gives 50, so the full 2000 is restored.
        int heightDifference = rootHeight - usableHeight;
        // A covered area larger than a quarter of the screen is treated as the soft keyboard.
        layoutParams.height = heightDifference > rootHeight / 4
                ? rootHeight - heightDifference
                : rootHeight;
        // Changing the params object has no effect until a layout is requested.
        childOfContent.requestLayout();
        // Recorded after applying, so the next pass skips unless the visible height changes again.
        previousUsableHeight = usableHeight;
    }

    private int computeUsableHeight() {
        if (childOfContent == null) {
            return 0;
        }
        Rect rect = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(rect);
        return rect.bottom - rect.top;
    }
}
