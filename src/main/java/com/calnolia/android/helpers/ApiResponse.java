package com.calnolia.android.helpers;

import org.json.JSONObject;

/**
 * A parsed JSON reply together with the list position the request was made for (-1 when the
 * request was not tied to a position).
 */
public class ApiResponse {
    private final int position;
    private final JSONObject jsonObject;

    public ApiResponse(int position, JSONObject json) {
        this.position = position;
        this.jsonObject = json;
    }

    public int getPosition() {
        return position;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
