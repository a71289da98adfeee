/*
 * Tests KeyboardLayoutWorkaround on a plain Activity whose content view reports a visible frame
 * the test chooses. A large drop in visible height sets the content's layout height to the visible
 * height, and a small drop sets it back to the full root height. After detach, layout passes no
 * longer change the height.
 */
package com.pritario.h5game.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardLayoutWorkaroundTest {

    @Test
    public void contentShrinksOnlyForAKeyboardAndIsRestored() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous view read a height the test changes.
        int[] visibleHeight = {0};
        View content = new View(activity) {
            @Override
            public void getWindowVisibleDisplayFrame(Rect outRect) {
                outRect.set(0, 0, 100, visibleHeight[0]);
            }
        };
        activity.setContentView(content);
        // Idling lays the view out, so the root view has a real height to compare against.
        shadowOf(Looper.getMainLooper()).idle();
        KeyboardLayoutWorkaround workaround = KeyboardLayoutWorkaround.attach(activity);
        int root = content.getRootView().getHeight();

        visibleHeight[0] = root / 2;
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(root / 2, content.getLayoutParams().height);

        // With four fifths visible, the change is not treated as a keyboard and the height goes
        // back to the root height.
        visibleHeight[0] = root * 4 / 5;
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(root, content.getLayoutParams().height);

        visibleHeight[0] = root / 2;
        // Detach removes the layout listener, so a later half-height frame no longer shrinks the
        // view.
        workaround.detach();
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(root, content.getLayoutParams().height);
    }
}
