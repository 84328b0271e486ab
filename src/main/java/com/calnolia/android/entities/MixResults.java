/*
 * Plain holder for a list of Mix objects in data, with count, limit, offset and four strings.
 */
package com.calnolia.android.entities;

import java.util.List;

public class MixResults {
    public int count;
    public int limit;
    public int offset;
    public String first;
    public String previous;
    public String next;
    public String last;
    public List<Mix> data;
}
