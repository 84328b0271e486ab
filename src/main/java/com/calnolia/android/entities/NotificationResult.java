/*
 * Plain holder for a list of Notification objects in data, with count, offset and four strings.
 */
package com.calnolia.android.entities;

import java.util.List;

public class NotificationResult {
    public int count;
    public int offset;
    public String first;
    public String previous;
    public String next;
    public String last;
    public List<Notification> data;
}
