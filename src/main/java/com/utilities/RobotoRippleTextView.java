/*
 * Text view that sets the Roboto regular font and uses a touch ripple as its background; setRadius
 * rebuilds the ripple with a mask of the given corner radius.
 */
package com.utilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import io.id123.professionalid.R;

/** A Roboto TextView that ripples when touched; the ripple's corners follow setRadius. */
public class RobotoRippleTextView extends AppCompatTextView {

    public RobotoRippleTextView(Context context) {
        this(context, null);
    }

    public RobotoRippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setTypeface(ResourcesCompat.getFont(context, R.font.roboto_regular), Typeface.NORMAL);
        }
        // Clickable, so the ripple shows on touch even with no click listener.
        setClickable(true);
        setRadius(0);
    }

    /** Corner radius of the ripple, in pixels. */
    public void setRadius(int radius) {
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(radius);
        // With null content there is no resting background, and the mask only shapes the ripple;
        // each call replaces the whole background, including one set in XML.
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000), null, mask));
    }
}
