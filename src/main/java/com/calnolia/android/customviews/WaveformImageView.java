/*
 * Shows a waveform bitmap with a playback marker, where mPercent, a fraction of the clip width,
 * sets both where the marker sits and how much of the tinted image shows. setDuration turns a
 * length in ms into framesPerMix frames of frameDelayMs each, and currentFrame counts the frames
 * played. In smooth mode startSmoothAnimation posts run, which derives mPercent from currentFrame
 * and reposts itself until pauseAnimation, stopAnimation or detach removes it. Otherwise
 * updatePercent sets the fraction and redraws directly. onDraw reads this shared state to place
 * the line, the elapsed and total time text, and any comment.
 */
package com.calnolia.android.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.calnolia.android.R;

/**
 * Draws the bitmap twice: in full as the background, and clipped to the playback position as the
 * tinted image. A marker line and optional text are drawn at the position. As a Runnable it posts
 * itself every frameDelayMs ms to animate playback smoothly.
 */
public class WaveformImageView extends ImageView implements Runnable {
    /**
     * Fraction of the clip width played, expected from 0 to 1; 0.5 on a 400 px clip puts the
     * marker 200 px from its left edge.
     */
    private float mPercent;
    private Rect mRect;
    private Paint linePaint;
    /**
     * Frames counted from the start; together with framesPerMix it gives mPercent in run and the
     * elapsed seconds in onDraw.
     */
    private long currentFrame;
    /**
     * Frames in the whole clip, which is duration divided by frameDelayMs, e.g. 99000 ms / 33 =
     * 3000.
     */
    private long framesPerMix;
    private boolean useSmoothAnimation;

    private String currentComment;
    private boolean showComment;

    /**
     * Marker x in canvas coordinates, kept from the last draw for getCurrentWavePosition.
     */
    private int currentWavePosition;
    private float commentTextWidth;
    private Paint txtPaint;
    private boolean userTouch;
    private StringBuilder sb;
    /**
     * 33 ms a frame is about 30 frames a second.
     */
    private long frameDelayMs = 33;
    /**
     * Passed as the recycle buffer to DateUtils.formatElapsedTime when the touch text is built.
     */
    private StringBuilder elapsedTimeString;

    public WaveformImageView(Context context) {
        super(context);
        mPercent = 0.0F;
        linePaint = new Paint();
        currentFrame = 0;
        useSmoothAnimation = true;
        txtPaint = new Paint();
        init();
    }

    public WaveformImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPercent = 0.0F;
        linePaint = new Paint();
        currentFrame = 0;
        useSmoothAnimation = true;
        txtPaint = new Paint();
        init();
    }

    public WaveformImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPercent = 0.0F;
        linePaint = new Paint();
        currentFrame = 0;
        useSmoothAnimation = true;
        txtPaint = new Paint();
        init();
    }

    public void setWaveColor(int color) {
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The same bitmap serves as the untinted background and as the image the color filter tints;
     * onDraw clips only the image, so the played part shows in the wave color.
     */
    public void setImageBitmapAndColor(Bitmap bitmap, int color) {
        super.setBackground(new WaveBackgroundDrawable(getResources(), bitmap));
        setWaveColor(color);
        super.setImageBitmap(bitmap);
    }

    private void init() {
        if (!isInEditMode()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        mRect = new Rect();
        // Clearing this flag makes sure onDraw runs, so the marker and text get drawn.
        setWillNotDraw(false);

        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(3.0f);
        txtPaint.setColor(Color.RED);
        txtPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.waveform_comment_text_size));
        txtPaint.setLinearText(true);
        txtPaint.setStyle(Paint.Style.FILL);
        txtPaint.setStrokeWidth(5.0f);
        txtPaint.setAntiAlias(true);
        currentComment = "";
        elapsedTimeString = new StringBuilder(8);
    }

    public void setSmoothAnimation(boolean flag) {
        useSmoothAnimation = flag;
    }

    protected void onDraw(Canvas canvas) {
        canvas.getClipBounds(mRect);
        // Width 300 and mPercent 0.25 give 75; adding the clip's left edge then shifts this into
        // canvas coordinates.
        int currentPosition = round(mRect.width() * mPercent);
        currentWavePosition = currentPosition + mRect.left;
        // Shrinking the rect's right edge to the marker is what later limits the tinted image to
        // the played part.
        mRect.right = currentWavePosition;

        canvas.drawLine(currentWavePosition, 0, currentWavePosition, getHeight(), linePaint);

        if (userTouch) {
            // Elapsed seconds are currentFrame * frameDelayMs / 1000, e.g. frame 90 gives 2970 ms,
            // shown as 0:02; sb holds "/total" and is created by setDuration, so setDuration must
            // be called first.
            String touchTxt = DateUtils.formatElapsedTime(elapsedTimeString, (currentFrame * frameDelayMs) / 1000L) + sb.toString();
            // The text sits 7 px right of the marker unless it would run past the view width, in
            // which case it ends at the marker; the baseline is fixed at y 30.
            canvas.drawText(touchTxt, currentWavePosition + (currentWavePosition + txtPaint.measureText(touchTxt) > getWidth() ? (-txtPaint.measureText(touchTxt)) : 7), 30, txtPaint);
        }

        if (showComment) {
            canvas.drawText(currentComment, currentWavePosition + (currentWavePosition + commentTextWidth > getWidth() ? (-commentTextWidth) : 7), 30, txtPaint);
        }
        // The line and text are drawn before clipping so they are not cut; only the image drawn by
        // super.onDraw is clipped.
        canvas.clipRect(mRect);
        super.onDraw(canvas);
    }

    public int getCurrentWavePosition() {
        return currentWavePosition;
    }

    public void showComment(String comment) {
        // Passing the same comment again, ignoring case, hides it until a different one is passed,
        // so a comment shows for one call.
        if (currentComment.equalsIgnoreCase(comment)) {
            showComment = false;
        } else {
            showComment = true;
            currentComment = comment;
            commentTextWidth = txtPaint.measureText(currentComment);
        }
    }

    public void setUserTouch(boolean userTouch) {
        this.userTouch = userTouch;
    }

    public void updatePercentSmooth(float percent) {
        mPercent = percent;
        // Keeps currentFrame in step, so a later run continues from this position instead of
        // jumping.
        currentFrame = round(mPercent * framesPerMix);
    }

    public void updatePercent(float percent) {
        // In smooth mode this does nothing, because run drives the redraw instead.
        if (!useSmoothAnimation) {
            mPercent = percent;
            currentFrame = round(mPercent * framesPerMix);
            invalidate();
        }
    }

    public void setDuration(long duration) {
        currentFrame = 0;
        sb = new StringBuilder();
        sb.append("/").append(DateUtils.formatElapsedTime(duration / 1000L));
        // Integer division drops the remainder, so a 100 ms clip gives 3 frames.
        framesPerMix = duration / frameDelayMs;
    }

    private int round(float number) {
        // Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
        return number > 0.0F ? (int) (0.5D + number) : (int) (number - 0.5D);
    }

    @SuppressLint("NewApi")
    public void removeWaveImage() {
        super.setBackground(null);
        super.setImageDrawable(null);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        currentFrame = framesPerMix;
        // Removing the posted run stops it from reposting itself after the view leaves the window.
        removeCallbacks(this);
    }

    public void startSmoothAnimation() {
        if (useSmoothAnimation) {
            post(this);
        }
    }

    public void pauseAnimation() {
        removeCallbacks(this);
    }

    public void stopAnimation() {
        currentFrame = framesPerMix;
        currentFrame = 0;
        mPercent = 0.0F;
        removeCallbacks(this);
    }

    public void run() {
        // The fraction is taken before the increment, so the first run after setDuration draws at
        // 0.
        mPercent = (float) currentFrame / (float) framesPerMix;
        currentFrame++;
        invalidate();
        // Reposting on every call keeps the loop going; only removeCallbacks ends it.
        postDelayed(this, frameDelayMs);
    }
}
