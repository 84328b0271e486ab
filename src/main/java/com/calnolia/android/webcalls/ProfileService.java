/*
 * Loads one user's profile for a single OnProfileDownloaded listener, which must be set before
 * getProfile. A successful profile request starts a counts request. Only when both succeed is the
 * merged JSON mapped by Gson on a background AsyncTask and delivered with status "Success". A
 * failure at either request reports a status code and message to onErrorGettingUser; a failed
 * merge is only printed.
 */
package com.calnolia.android.webcalls;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnolia.android.Const;
import com.calnolia.android.entities.ProfileUser;
import com.calnolia.android.helpers.ApiRequest;
import com.calnolia.android.helpers.ApiResponse;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.helpers.VolleyErrorHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a profile in two requests, user then counts, merges both objects and parses them as one
 * ProfileUser. Each call hands its own id and profile to its counts request, so overlapping
 * getProfile calls each merge their own.
 */
public class ProfileService {

    private OnProfileDownloaded mCallback;
    private Context context;
    private ApiRequest apiRequest;
    /**
     * Its ApiRequest gets no shared callback; each request passes its own listeners.
     */
    public ProfileService(Context context) {
        this.context = context;
        apiRequest = new ApiRequest(context);
    }

    /**
     * The token is sent only on this first request; getCounts builds its URL from the id alone.
     */
    public void getProfile(String userId, String token) {
        // The counts request starts only after the profile response, with this call's id.
        String url = Const.API.getApiUrl("users/%1$s?auth_token=%2$s", userId, token);
        apiRequest.getJson(url, null, Request.Method.GET, "GET_PROFILE",
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        getCounts(userId, response.getJsonObject());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        String error = VolleyErrorHelper.getMessage(context.getApplicationContext(), volleyError);
                        // Reported with the real status (404 without a server response), and not at
                        // all when no message is found.
                        int statusCode = volleyError.networkResponse != null
                                ? volleyError.networkResponse.statusCode : 404;
                        if (error != null)
                            mCallback.onErrorGettingUser(statusCode, error);
                    }
                });
    }

    /**
     * Second step: requests the counts for id and merges them into profileJSON. Only the merged
     * object is parsed, so a ProfileUser is never delivered without counts.
     */
    private void getCounts(final String id, final JSONObject profileJSON) {
        String url = Const.API.getApiUrl("users/%1$s/counts", id);
        apiRequest.getJson(url, null, Request.Method.GET, "GET_COUNTS",
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        JSONObject both = null;
                        try {
                            // If merging throws, the stack trace is printed and neither listener
                            // method runs.
                            both = Utilities.mergeJSON(profileJSON, response.getJsonObject());
                            parseUserThread(both.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        String error = VolleyErrorHelper.getMessage(context.getApplicationContext(), volleyError);
                        // Errors without a server response (e.g. no connection) carry no status code
                        int statusCode = volleyError.networkResponse != null
                                ? volleyError.networkResponse.statusCode : 404;
                        // Here the message is passed on even when it is null, unlike in
                        // getProfile.
                        mCallback.onErrorGettingUser(statusCode, error);
                    }
                });
    }

    public void setOnProfileDownloaded(OnProfileDownloaded callback) {
        mCallback = callback;
    }

    /**
     * Maps the merged JSON to ProfileUser with default Gson field mapping off the main thread,
     * then calls gotUser on the main thread.
     */
    private void parseUserThread(String json) {
        new AsyncTask<String, Void, ProfileUser>() {
            @Override
            protected ProfileUser doInBackground(String... params) {
                String json = params[0];
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                return gson.fromJson(json, ProfileUser.class);
            }

            @Override
            protected void onPostExecute(ProfileUser user) {
                super.onPostExecute(user);
                mCallback.gotUser(user, "Success");
            }
        }.execute(json);
    }

    /**
     * gotUser receives the status "Success" from its one call site. Errors arrive with the HTTP
     * status, or with 404 when no response exists.
     */
    public interface OnProfileDownloaded {
        void gotUser(ProfileUser user, String status);

        void onErrorGettingUser(int statusCode, String error);
    }

}
