// Stand-in for the Facebook Android SDK 3.x com.facebook.SessionState: the states a Session goes through.
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
