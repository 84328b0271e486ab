// Stand-in for Twitter Kit 1.x com.twitter.sdk.android.core.Session: a signed-in account, as handed to
// TwitterApiClient.
package com.twitter.sdk.android.core;

public class Session {

    final long id;

    Session(long id) {
        this.id = id;
    }
}
