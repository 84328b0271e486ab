package com.calnolia.android.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calnolia.android.R;

import java.util.HashMap;

/**
 * Applies a font from assets/fonts to a TextView (or Button / EditText). Each font file is loaded
 * once and kept.
 */
public class FontHelper {

    private static final String FONTS_DIR = "fonts/";
    private static final HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

    private FontHelper() {
    }

    /**
     * Reads the fontName attribute from the view's XML attributes. A view without it keeps its
     * default typeface.
     */
    public static void setFont(Context context, TextView textView, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        String fontName = a.getString(R.styleable.CustomFont_fontName);
        a.recycle();
        setFont(context, textView, fontName);
    }

    /**
     * fontName is the file name inside assets/fonts, e.g. "Roboto-Light.ttf". A null or empty
     * name does nothing.
     */
    public static void setFont(Context context, TextView textView, String fontName) {
        if (TextUtils.isEmpty(fontName)) {
            return;
        }
        Typeface tf;
        synchronized (fontCache) {
            tf = fontCache.get(fontName);
            if (tf == null) {
                tf = Typeface.createFromAsset(context.getAssets(), FONTS_DIR + fontName);
                fontCache.put(fontName, tf);
            }
        }
        textView.setTypeface(tf);
    }
}
