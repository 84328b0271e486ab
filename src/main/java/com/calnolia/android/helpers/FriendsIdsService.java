/*
 * Retrofit interface for Twitter's friends/ids endpoint; ids come back as strings and go
 * asynchronously to the callback.
 */
package com.calnolia.android.helpers;

import com.calnolia.android.entities.TwitterFriendsResult;
import com.twitter.sdk.android.core.Callback;

import retrofit.http.GET;
import retrofit.http.Query;

public interface FriendsIdsService {
    @GET("/1.1/friends/ids.json?stringify_ids=true")
    void show(@Query("user_id") long id, Callback<TwitterFriendsResult> cb);
}
