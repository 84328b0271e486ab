package com.calnolia.android.entities;

/**
 * Reply of the Twitter friends/ids call. With stringify_ids=true the ids arrive as strings.
 */
public class TwitterFriendsResult {
    public String[] ids;
}
