/*
 * Editable text field that applies a custom typeface through FontHelper at construction. The font
 * name is passed directly when the field is built in code, or read from the XML attributes when
 * inflated.
 */
package com.calnolia.android.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.calnolia.android.helpers.FontHelper;

public class CustomFontEditText extends EditText {

    public CustomFontEditText(Context context, String fontName) {
        super(context);
        FontHelper.setFont(context, this, fontName);
    }


    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.setFont(context, this, attrs);
    }

    public CustomFontEditText(Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        FontHelper.setFont(context, this, attrs);
    }
}
