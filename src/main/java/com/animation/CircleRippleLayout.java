/*
 * Gives any frame, such as a keypad key, a circular touch ripple and makes it respond to clicks.
 */
package com.animation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A clickable frame (a keypad key) that ripples in a circle when touched. */
public class CircleRippleLayout extends FrameLayout {

    public CircleRippleLayout(Context context) {
        this(context, null);
    }

    public CircleRippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.OVAL);
        mask.setColor(Color.WHITE);
        // The ripple color 0x33000000 is black with low alpha. There is no content layer, so
        // nothing shows at rest. The oval mask limits the ripple to a circle, and only the mask's
        // opacity matters, not its white color.
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000), null, mask));
        // Clickable and focusable let the view take pressed and focused states, so the ripple
        // shows even without an OnClickListener.
        setClickable(true);
        setFocusable(true);
    }
}
