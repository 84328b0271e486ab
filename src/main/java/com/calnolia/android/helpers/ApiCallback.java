/*
 * Receives ApiRequest results and errors, keyed by the caller's action code.
 */
package com.calnolia.android.helpers;

import org.json.JSONObject;

public interface ApiCallback {
        void onApiCallComplete(int action, int position, JSONObject response);
        void onApiCallError(int action, String error);
}
