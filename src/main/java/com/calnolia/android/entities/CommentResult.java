/*
 * Plain holder for a list of Comment objects in data, plus count, offset and four string fields.
 */
package com.calnolia.android.entities;

import java.util.List;

public class CommentResult {
    public int count;
    public int offset;
    public String first;
    public String previous;
    public String next;
    public String last;
    public List<Comment> data;
}
