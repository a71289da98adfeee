/*
 * TextView that shows a count badge, configured from the standard src attribute plus the BadgeView
 * styleable attributes. The showNum flag decides whether numbers appear; when it is off, the text
 * is blanked and kept only as content description. setBadgeNum updates the count and hides the
 * view for non-positive values.
 */
package com.sdk.inner.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.vellerel.h33.shengheyinghe.R;

@SuppressLint("AppCompatCustomView")
public class BadgeView extends TextView {
    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setGravity(Gravity.CENTER);
        setIncludeFontPadding(false);
        // Get src attr
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.src });
        // Resource id of the standard src attribute, or 0 when absent; a non-zero id later wins
        // over badgeBackgroundColor.
        int src = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        // Get custom attrs
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.BadgeView);
        String text = typedArray.getString(R.styleable.BadgeView_text);
        // -1 is 0xFFFFFFFF, so text defaults to opaque white.
        int textColor = typedArray.getColor(R.styleable.BadgeView_textColor, -1);
        float textSize = typedArray.getDimension(R.styleable.BadgeView_textSize, getTextSize());
        int badgeBackgroundColor = typedArray.getColor(R.styleable.BadgeView_badgeBackgroundColor, Color.TRANSPARENT);
        showNum = typedArray.getBoolean(R.styleable.BadgeView_showNum, true);
        typedArray.recycle();
        // Set textColor and textSize
        setTextColor(textColor);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Set background
        if (src != 0) {
            setBackgroundResource(src);
        } else if (badgeBackgroundColor != Color.TRANSPARENT) {
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(badgeBackgroundColor);
            setBackground(background);
        }
        setText(showNum ? text : "");
        // Hidden numbers stay readable to accessibility through the content description, but this
        // is skipped in the layout editor.
        if (!showNum && !isInEditMode()) {
            setContentDescription(text);
        }
    }

    /**
     * Its initialiser runs right after super() returns and before init, so the value read in init
     * is not overwritten.
     */
    private boolean showNum = true;

    public void setBadgeNum(int badgeNum) {
        setText(showNum ? String.valueOf(badgeNum) : "");
        // A count of 3 shows "3", while 0 or any negative count sets the text but makes the view
        // GONE.
        setVisibility(badgeNum > 0 ? VISIBLE : GONE);
    }

    public void setShowNum(boolean showNum) {
        this.showNum = showNum;
        // Only clears text; switching back to true shows nothing until the next setBadgeNum call.
        if (!showNum) {
            setText("");
        }
    }
}
