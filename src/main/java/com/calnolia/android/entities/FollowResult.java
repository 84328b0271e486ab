/*
 * Plain holder for a list of PartialUser objects in data, plus count, offset and four strings.
 */
package com.calnolia.android.entities;

import java.util.List;

public class FollowResult {
    public int count;
    public int offset;
    public String first;
    public String previous;
    public String next;
    public String last;
    public List<PartialUser> data;
}
