// Stand-in for Twitter Kit 1.x com.twitter.sdk.android.core.TwitterException: a failed Twitter sign-in
// or API call.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message, Throwable cause) {
        super(message, cause);
    }
}
