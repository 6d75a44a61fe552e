/*
 * Limits an edit text to number input of at most six characters, set in code when the view is
 * built.
 */
package com.utilities;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** The field for a six-digit one-time code. */
public class OtpEditText extends AppCompatEditText {

    public OtpEditText(Context context) {
        this(context, null);
    }

    public OtpEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // Pasted text is also cut at six, and setFilters replaces any maxLength set in XML.
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
    }
}
