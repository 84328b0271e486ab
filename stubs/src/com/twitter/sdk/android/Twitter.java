// Stand-in for Twitter Kit 1.x com.twitter.sdk.android.Twitter: the kit's entry point holding the
// signed-in Twitter session.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterSession;

public class Twitter {

    private static final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>();

    public static SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public static void logOut() {
        sessionManager.clearActiveSession();
    }
}
