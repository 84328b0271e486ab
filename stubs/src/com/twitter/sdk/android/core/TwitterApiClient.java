// Stand-in for Twitter Kit 1.x com.twitter.sdk.android.core.TwitterApiClient: builds retrofit 1.x
// services against the Twitter REST stand-in named by the host app's string resource
// "twitter_api_base_url".
package com.twitter.sdk.android.core;

import android.content.Context;

import retrofit.RestAdapter;

public class TwitterApiClient {

    private static String endpoint;

    private final RestAdapter restAdapter;

    public TwitterApiClient(Session session) {
        restAdapter = new RestAdapter.Builder().setEndpoint(endpoint).build();
    }

    /**
     * Reads the API base from the host app's settings. TwitterAuthClient.authorize calls it, as the
     * first place with a Context at hand; a session, and so an API client, only exists after it.
     */
    public static void readSettings(Context context) {
        String base = context.getString(context.getResources().getIdentifier("twitter_api_base_url", "string", context.getPackageName()));
        endpoint = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    protected <T> T getService(Class<T> cls) {
        return restAdapter.create(cls);
    }
}
