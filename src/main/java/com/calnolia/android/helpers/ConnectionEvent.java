/*
 * Value object holding whether a network connection is currently available.
 */
package com.calnolia.android.helpers;

public class ConnectionEvent {
    public boolean hasConnection;
    public ConnectionEvent(boolean hasConnection) { this.hasConnection = hasConnection; }
}
