/*
 * Text label whose typeface is set by FontHelper once the base TextView exists. Inflation passes
 * the XML attribute set to read the font from, and code-built labels supply a font name string
 * instead.
 */
package com.calnolia.android.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calnolia.android.helpers.FontHelper;

public class CustomFontTextView extends TextView {

    public CustomFontTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        FontHelper.setFont(context, this, attrs);
    }

    public CustomFontTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        FontHelper.setFont(context, this, attrs);
    }

    public CustomFontTextView(final Context context, String fontName) {
        super(context);
        FontHelper.setFont(context, this, fontName);
    }
}
