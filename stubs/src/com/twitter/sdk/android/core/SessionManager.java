// Stand-in for Twitter Kit 1.x com.twitter.sdk.android.core.SessionManager: keeps the active session for
// the life of the process.
package com.twitter.sdk.android.core;

public class SessionManager<T extends Session> {

    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
