package com.calnolia.android.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar laid over the waveform. Once the waveform image is shown it draws its own position
 * marker, so the thumb is hidden; without a waveform the normal thumb is used.
 */
public class WaveSeeker extends SeekBar {

    private Drawable defaultThumb;

    public WaveSeeker(Context context) {
        super(context);
        init();
    }

    public WaveSeeker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaveSeeker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Kept so setDefaultThumbnail can bring the theme's thumb back after removeThumbnail.
        defaultThumb = getThumb();
    }

    public void removeThumbnail() {
        setThumb(null);
    }

    public void setDefaultThumbnail() {
        setThumb(defaultThumb);
    }
}
