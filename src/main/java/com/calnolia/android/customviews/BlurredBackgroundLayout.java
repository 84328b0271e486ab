package com.calnolia.android.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Root layout that can show a details view (an enlarged image) over a blurred copy of its own
 * content. The details view grows out of the view it was opened from and shrinks back into it
 * when tapped. The blur is a snapshot drawn at a fraction of the size and stretched back up.
 */
public class BlurredBackgroundLayout extends FrameLayout {

    private static final int BLUR_DOWNSCALE = 8;
    private static final int ANIMATION_DURATION = 300;
    private static final int DIM_COLOR = Color.argb(0x66, 0, 0, 0);

    private View detailsView;
    private View originView;
    private ImageView backgroundView;
    private AtomicBoolean isShowing;
    private boolean isClosing;

    public BlurredBackgroundLayout(Context context) {
        super(context);
    }

    public BlurredBackgroundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurredBackgroundLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * detailsView is shown by the next runAnimations; it was inflated with this layout as its
     * parent, so its layout params fit here. originView is where it grows from.
     */
    public void setInnerView(Activity ctx, View detailsView, View originView) {
        this.detailsView = detailsView;
        this.originView = originView;
    }

    /**
     * Puts the blurred snapshot and the details view on top of the content and animates them in.
     * A tap closes them again and sets isShowing to false.
     */
    public void runAnimations(Activity ctx, AtomicBoolean isShowing) {
        this.isShowing = isShowing;
        isClosing = false;

        backgroundView = new ImageView(ctx);
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        backgroundView.setImageBitmap(createBlurredSnapshot());
        backgroundView.setColorFilter(DIM_COLOR, PorterDuff.Mode.SRC_ATOP);
        addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(detailsView);

        OnClickListener closeListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDetailsView();
            }
        };
        backgroundView.setOnClickListener(closeListener);
        detailsView.setOnClickListener(closeListener);

        backgroundView.setAlpha(0f);
        backgroundView.animate().alpha(1f).setDuration(ANIMATION_DURATION).setListener(null);

        // The details view has no size until it is laid out, so the grow animation starts just
        // before its first frame.
        final View details = detailsView;
        details.setVisibility(INVISIBLE);
        details.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                details.getViewTreeObserver().removeOnPreDrawListener(this);
                moveToOrigin(details);
                details.setVisibility(VISIBLE);
                details.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f)
                        .setDuration(ANIMATION_DURATION).setListener(null);
                return true;
            }
        });
    }

    /**
     * Removes the details view and the blurred background at once, without animation.
     */
    public void forceCloseDetailsView() {
        if (backgroundView != null) {
            backgroundView.animate().cancel();
        }
        if (detailsView != null) {
            detailsView.animate().cancel();
        }
        removeDetails();
    }

    /**
     * Shrinks the details view back into its origin, fades the background out, then removes both.
     */
    private void closeDetailsView() {
        if (isClosing || detailsView == null) {
            return;
        }
        isClosing = true;
        if (isShowing != null) {
            isShowing.set(false);
        }
        backgroundView.animate().alpha(0f).setDuration(ANIMATION_DURATION).setListener(null);
        View details = detailsView;
        float[] target = originTransform(details);
        details.setPivotX(0f);
        details.setPivotY(0f);
        details.animate().scaleX(target[0]).scaleY(target[1]).translationX(target[2]).translationY(target[3])
                .setDuration(ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeDetails();
                    }
                });
    }

    private void removeDetails() {
        if (detailsView != null) {
            detailsView.animate().setListener(null);
            removeView(detailsView);
        }
        if (backgroundView != null) {
            removeView(backgroundView);
            backgroundView.setImageDrawable(null);
        }
        backgroundView = null;
        detailsView = null;
        originView = null;
        isClosing = false;
    }

    private void moveToOrigin(View details) {
        float[] target = originTransform(details);
        details.setPivotX(0f);
        details.setPivotY(0f);
        details.setScaleX(target[0]);
        details.setScaleY(target[1]);
        details.setTranslationX(target[2]);
        details.setTranslationY(target[3]);
    }

    /**
     * Scale x, scale y, translation x and translation y (pivot at the top left) that lay the
     * details view over the origin view.
     */
    private float[] originTransform(View details) {
        if (originView == null || details.getWidth() == 0 || details.getHeight() == 0) {
            return new float[]{1f, 1f, 0f, 0f};
        }
        int[] origin = new int[2];
        int[] self = new int[2];
        originView.getLocationInWindow(origin);
        getLocationInWindow(self);
        float originLeft = origin[0] - self[0];
        float originTop = origin[1] - self[1];
        return new float[]{
                (float) originView.getWidth() / details.getWidth(),
                (float) originView.getHeight() / details.getHeight(),
                originLeft - details.getLeft(),
                originTop - details.getTop()
        };
    }

    /**
     * Draws the current content into a bitmap at 1/BLUR_DOWNSCALE of its size; stretching it back
     * over the whole layout blurs it.
     */
    private Bitmap createBlurredSnapshot() {
        int width = Math.max(1, getWidth() / BLUR_DOWNSCALE);
        int height = Math.max(1, getHeight() / BLUR_DOWNSCALE);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / BLUR_DOWNSCALE, 1f / BLUR_DOWNSCALE);
        draw(canvas);
        return bitmap;
    }
}
