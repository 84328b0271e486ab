/*
 * Frame layout over a waveform that shows one avatar image per comment, placed horizontally by the
 * comment's time within the mix. setMixDuration must come before comments are added, and positions
 * are read from getWidth and getHeight at insertion, so the view should already be laid out.
 * setComments fills the comment list and then adds a caption entry and a CommentImage child for
 * each comment. removeComment and clearComments take entries out of all three. Taps on an image
 * pass its comment to the registered listener.
 */
package com.calnolia.android.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.calnolia.android.R;
import com.calnolia.android.entities.Comment;
import com.calnolia.android.helpers.Utilities;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WaveHolder extends FrameLayout {

    /**
     * Gets the comment behind a tapped image and should be set before images can be tapped.
     */
    private CommentImageClickListener commentImageClickListener;

    private Paint commentPaint = new Paint();
    /**
     * Mix length in the same unit as Comment.mixTime, used as the divisor for horizontal
     * positions.
     */
    private int mixDuration;
    /**
     * Vertical offset shared by every image, set by setComments and reused by later single
     * additions.
     */
    private int commentImageYPositiom = 0;
    private int commentImageSize;
    /**
     * Caption by mix second, so a later comment at the same second overwrites the earlier caption.
     */
    private HashMap<Long, String> commentMap;
    private ArrayList<Comment> comments;

    public WaveHolder(Context context) {
        super(context);
        init();
    }

    public WaveHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaveHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setCommentImageClickListener(CommentImageClickListener commentImageClickListener) {
        this.commentImageClickListener = commentImageClickListener;
    }

    private void init() {
        // FrameLayout skips drawing by default, and this turns it back on.
        setWillNotDraw(false);
        commentMap = new HashMap<Long, String>();
        comments = new ArrayList<Comment>();

        commentPaint.setColor(Color.RED);
        commentPaint
                .setTextSize(getResources().getDimensionPixelSize(R.dimen.waveform_comment_text_size));
        commentPaint.setLinearText(true);
        commentPaint.setStyle(Paint.Style.FILL);
        commentPaint.setStrokeWidth(5f);
        commentPaint.setAntiAlias(true);

        commentImageSize = getResources().getDimensionPixelSize(R.dimen.comment_img);
    }

    public void setComments (List<Comment> comments, boolean isTablet) {
        int nbrComments;

        // Appends to earlier comments rather than replacing them, so clearComments resets first.
        this.comments.addAll(comments);

        // Tablets go half the height plus one image size down. Height 300 and size 40 give 190,
        // while phones get 40.
        commentImageYPositiom = isTablet ? getHeight() / 2 + commentImageSize : commentImageSize;
        nbrComments = comments.size();

        for (int i = 0; i < nbrComments; i++) {
            Comment c = comments.get(i);
            addSingleCommentToWaveform(c);
        }
    }

    public ArrayList<Comment> getComments () {
        return comments;
    }

    public HashMap<Long, String> getCommentsMap() {
        return commentMap;
    }

    public void setMixDuration(int mixDuration) {
        this.mixDuration = mixDuration;
    }

    public void addSingleCommentToWaveform(Comment c) {
        // A non-numeric mixTime throws NumberFormatException before anything is added.
        int mixTime = Integer.parseInt(c.mixTime);

        commentMap.put((long) mixTime, c.content);

        // Horizontal position proportional to the comment's time within the mix, centred on the image
        final float imageX = ((getWidth() * mixTime) / mixDuration) - commentImageSize / 2;

        // imageX uses int math and needs a non-zero mixDuration: width 1000, mixTime 30,
        // mixDuration 120, size 40 gives 250 - 20 = 230.
        CommentImage newComment = new CommentImage(getContext());
        newComment.initImage(commentImageSize, imageX, commentImageYPositiom, c);
        newComment.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // The clicked view is the image itself, so its stored comment is handed on.
                CommentImage img = (CommentImage) view;
                commentImageClickListener.onCommentImageClick(img.getComment());
            }
        });

        // Square params fix the image box, and the translation from initImage then moves it from
        // the top-left corner.
        addView(newComment, new LayoutParams(commentImageSize, commentImageSize));

        // An avatar URI loads its sized image behind the stock placeholder, and without one the
        // stock photo is loaded directly.
        if (!TextUtils.isEmpty(c.user.getAvatarUri())) {
            Picasso.with(getContext())
                    .load(Utilities.getSizedCoverUrl(c.user.getAvatarUri(), "small"))
                    .placeholder(R.drawable.img_photo)
                    .into(newComment);
        } else {
            Picasso.with(getContext())
                    .load(R.drawable.img_photo)
                    .placeholder(R.drawable.img_photo)
                    .into(newComment);
        }
    }

    public void clearComments () {
        // With an empty list nothing is cleared, leaving the map and children as they are.
        if (comments.size() > 0) {
            comments.clear();
            commentMap.clear();
            removeAllCommentImages();
        }
    }

    public void removeComment(Comment comment) {
        int count;
        View view;

        // Matching uses Comment.equals, and an absent comment leaves the list unchanged.
        comments.remove(comment);
        // The caption at its second goes too, unless a later comment there has replaced it.
        long mixTime = Integer.parseInt(comment.mixTime);
        if (TextUtils.equals(commentMap.get(mixTime), comment.content)) {
            commentMap.remove(mixTime);
        }
        count = getChildCount();
        // Walking backwards keeps removals from shifting indices still to visit. Every image
        // carrying this id is removed, duplicates included.
        for (int i = count - 1; i >= 0; i--) {
            view = getChildAt(i);

            // The instanceof check keeps other children, whose tag may be null, out of the equals
            // call.
            if (view instanceof CommentImage && view.getTag().equals(comment.id)) {
                removeView(view);
            }
        }
    }

    public void removeAllCommentImages() {
        int count = getChildCount();
        if (count > 0) {
            View view;

            // Backwards for the same index reason, and non-image children stay.
            for (int i = count - 1; i >= 0; i--) {
                view = getChildAt(i);
                if (view instanceof CommentImage) {
                    removeView(view);
                }
            }
        }
    }

    @Override
    protected void removeDetachedView(View child, boolean animate) {
        super.removeDetachedView(child, animate);
    }

    /**
     * Implemented by the host to react when a comment's image is tapped.
     */
    public interface CommentImageClickListener {
        public void onCommentImageClick (Comment comment);
    }
}
