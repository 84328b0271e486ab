// Stand-in for the Facebook Android SDK 3.x com.facebook.Response: the outcome of a Graph request.
package com.facebook;

public class Response {

    private final Exception error;

    Response(Exception error) {
        this.error = error;
    }

    /**
     * The failure of the request, or null when it succeeded.
     */
    public Exception getError() {
        return error;
    }
}
