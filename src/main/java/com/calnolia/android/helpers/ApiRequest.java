/*
 * Sends API calls through the Volley queue from RequestManager and reports results to one
 * ApiCallback. Each variant builds a MyJsonObjectRequest, tags it, sets a 3.5 s timeout with no
 * retries, and queues it. Per-call listeners carry the action code, and the position when given,
 * back to onApiCallComplete or onApiCallError. Tags let cancelRequestByTag drop a group of calls.
 */
package com.calnolia.android.helpers;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class ApiRequest {
    private ApiCallback callBack;
    private final Context context;
    public ApiRequest(Context c) {
        this.context = c;
    }
    public void setOnApiCallback(ApiCallback listener) { this.callBack = listener; }

    /**
     * Uses the empty tag; the position reported to the callback is -1.
     */
    public void getJson(String URL, JSONObject params, int method, int action) {
        getJson(URL, params, method, action, "");
    }

    /**
     * The action code reported to the callback is -1, as is the position.
     */
    public void getJson(String URL, JSONObject params, int method, String tag) {
        getJson(URL, params, method, -1, tag);
    }

    public void getJson(String URL, JSONObject params, int method, int action, String tag) {
        // The listeners keep the action of this call, so overlapping calls on this instance each
        // get their own.
        MyJsonObjectRequest jr = new MyJsonObjectRequest(method, URL, params, createNewSucc(action),
                createMyReqErrorListener(action));
        jr.setTag(tag);
        // 3500 ms timeout, zero retries and zero backoff, so a slow server gives one error
        // callback after about 3.5 s instead of a repeated request.
        jr.setRetryPolicy(new DefaultRetryPolicy(3500, 0, 0f));
        RequestManager.getRequestQueue().add(jr);
    }

    /**
     * The caller's listeners get the result. The ApiCallback is not used.
     */
    public void getJson(String URL, JSONObject params, int method, String tag, Response.Listener<ApiResponse> succesListener, Response.ErrorListener errorListener) {
        MyJsonObjectRequest jr = new MyJsonObjectRequest(method, URL, params, succesListener,
                errorListener);
        jr.setTag(tag);
        jr.setRetryPolicy(new DefaultRetryPolicy(3500, 0, 0f));
        RequestManager.getRequestQueue().add(jr);
    }

    /**
     * The position rides on the request into ApiResponse and returns as the second argument of
     * onApiCallComplete, e.g. position 4 comes back as 4.
     */
    public void getJsonWithReturnInt(String URL, JSONObject params, int method, int action, String tag, int position) {
        MyJsonObjectRequest jr = new MyJsonObjectRequest(method, URL, params, createNewSucc(action),
                createMyReqErrorListener(action), position);
        jr.setTag(tag);
        jr.setRetryPolicy(new DefaultRetryPolicy(3500, 0, 0f));
        RequestManager.getRequestQueue().add(jr);
    }

    /**
     * Reads the position and body from the ApiResponse built in
     * MyJsonObjectRequest.deliverResponse; callBack must be set through setOnApiCallback before a
     * response is delivered.
     */
    private Response.Listener<ApiResponse> createNewSucc(final int action) {
        return new Response.Listener<ApiResponse>() {
            @Override
            public void onResponse(ApiResponse response) {
                callBack.onApiCallComplete(action, response.getPosition(), response.getJsonObject());
            }
        };
    }

    private Response.Listener<JSONObject> createMyReqSuccessListener(final int action) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                callBack.onApiCallComplete(action, -1, result);
            }
        };
    }
    public void cancelRequestByTag(String tag) {
        RequestManager.getRequestQueue().cancelAll(tag);
    }

    /**
     * The filter accepts every request, so this cancels everything in the queue RequestManager
     * returns, whichever ApiRequest added it.
     */
    public void cancelAllRequest() {
        RequestManager.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Turns the VolleyError into a message with VolleyErrorHelper and the application context,
     * then reports it with the call's action code.
     */
    private Response.ErrorListener createMyReqErrorListener(final int action) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callBack.onApiCallError(action, VolleyErrorHelper.getMessage(context.getApplicationContext(), error));
            }
        };
    }

}
