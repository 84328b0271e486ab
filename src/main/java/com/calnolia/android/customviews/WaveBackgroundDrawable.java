package com.calnolia.android.customviews;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;

/**
 * The whole waveform in a muted grey, stretched to the view bounds. WaveformImageView draws the
 * played part over it in its own colour.
 */
public class WaveBackgroundDrawable extends BitmapDrawable {

    private static final int MUTED_COLOR = Color.rgb(0xBB, 0xBB, 0xBB);

    public WaveBackgroundDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        // SRC_IN keeps the bitmap's alpha, so only the wave shape is painted grey.
        setColorFilter(MUTED_COLOR, PorterDuff.Mode.SRC_IN);
    }
}
