/*
 * Square image view placed at a set offset inside its parent, holding the comment it shows and
 * tagged with that comment's id so a parent can find and remove it later.
 */
package com.calnolia.android.customviews;

import android.content.Context;
import android.widget.ImageView;

import com.calnolia.android.entities.Comment;

public class CommentImage extends ImageView

{
    private Comment comment;

    public CommentImage(Context context) {
        super(context);
    }


    public void initImage(int size, float x, float y, Comment comment) {
        setMaxHeight(size);
        setMaxWidth(size);

        setScaleType(ScaleType.CENTER_INSIDE);

        setTranslationX(x);
        setTranslationY(y);

        this.comment = comment;
        // The tag is what the parent's removal code compares against the comment's id.
        setTag(comment.id);
    }

    public Comment getComment () {
        return comment;
    }
}
