/*
 * Builds a BadgeView from an attribute set inside a Robolectric activity and checks that the
 * custom attributes set its text, colour, size and background, and that setBadgeNum and setShowNum
 * change what it shows afterwards. A second badge shows that showNum false, together with a src
 * drawable, changes both the text and the background.
 */
package com.sdk.inner.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.vellerel.h33.shengheyinghe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadgeViewTest {

    @Test
    public void attributesShowTheBadgeAndSettersUpdateIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BadgeView badge = new BadgeView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.text, "7")
                .addAttribute(R.attr.textColor, "#FF00FF00")
                .addAttribute(R.attr.textSize, "12px")
                .addAttribute(R.attr.badgeBackgroundColor, "#FFFF0000")
                .build());
        assertEquals("7", badge.getText().toString());
        assertEquals(0xFF00FF00, badge.getCurrentTextColor());
        // 12px stays 12 because getTextSize reports pixels, so no density scaling is involved.
        assertEquals(12f, badge.getTextSize(), 0f);
        // badgeBackgroundColor gives a GradientDrawable background.
        assertTrue(badge.getBackground() instanceof GradientDrawable);

        badge.setBadgeNum(3);
        assertEquals("3", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // A count of 0 hides the badge, whereas 3 showed it with the number as its text.
        badge.setBadgeNum(0);
        assertEquals(View.GONE, badge.getVisibility());
        badge.setShowNum(false);
        assertEquals("", badge.getText().toString());

        BadgeView hidden = new BadgeView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.text, "9")
                .addAttribute(R.attr.showNum, "false")
                .addAttribute(android.R.attr.src, "@android:drawable/star_big_on")
                .build());
        // With showNum false the text is emptied, but the value is kept as the content
        // description.
        assertEquals("", hidden.getText().toString());
        assertEquals("9", hidden.getContentDescription().toString());
        // The src drawable takes the place of the GradientDrawable, yet a background is still set.
        assertTrue(!(hidden.getBackground() instanceof GradientDrawable) && hidden.getBackground() != null);
    }
}
