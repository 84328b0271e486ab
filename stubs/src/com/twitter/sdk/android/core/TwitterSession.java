// Stand-in for Twitter Kit 1.x com.twitter.sdk.android.core.TwitterSession: a signed-in Twitter user.
package com.twitter.sdk.android.core;

public class TwitterSession extends Session {

    public TwitterSession(long userId) {
        super(userId);
    }

    public long getUserId() {
        return id;
    }
}
