/*
 * Text view that applies the bundled Roboto regular font in normal style whenever the view is not
 * in the layout editor.
 */
package com.utilities.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import io.id123.professionalid.R;

/** A TextView in the app's Roboto face, regular weight. */
public class RobotoRegularTV extends AppCompatTextView {

    public RobotoRegularTV(Context context) {
        this(context, null);
    }

    public RobotoRegularTV(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            // isInEditMode is true in the layout preview, where the font lookup is skipped and the
            // default face shows.
            setTypeface(ResourcesCompat.getFont(context, R.font.roboto_regular), Typeface.NORMAL);
        }
    }
}
