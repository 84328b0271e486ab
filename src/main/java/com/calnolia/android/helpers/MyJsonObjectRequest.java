/*
 * Volley request that sends a JSONObject's fields as a URL-encoded form and parses the reply as a
 * JSONObject. getParams turns the stored params into a string map, which Volley encodes into the
 * body. parseNetworkResponse builds the JSONObject on the network thread, and deliverResponse
 * wraps it with the stored position in an ApiResponse for the success listener.
 */
package com.calnolia.android.helpers;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJsonObjectRequest extends Request<JSONObject> {
    private Gson gson;
    private Response.Listener<ApiResponse> mListener;
    private JSONObject mParams;
    private int position;

    /**
     * Creates a new request with the given method.
     *
     * @param method        the request {@link Method} to use
     * @param url           URL to fetch the JSON at
     * @param errorListener Error listener, or null to ignore errors
     */
    public MyJsonObjectRequest(int method, String url, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
    }

    public MyJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<ApiResponse> listener, Response.ErrorListener elistener) {
        super(method, url, elistener);
        this.gson = new Gson();
        mListener = listener;
        mParams = jsonRequest;
        // -1 means no position; it reaches the listener as ApiResponse's position.
        position = -1;
    }

    public MyJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<ApiResponse> listener, Response.ErrorListener elistener, int position) {
        super(method, url, elistener);
        this.gson = new Gson();
        mListener = listener;
        mParams = jsonRequest;
        this.position = position;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        // Only this header is sent; it declares the form encoding of the params from getParams.
        headers.put("Content-Type","application/x-www-form-urlencoded");
        return headers;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(new ApiResponse(position, response));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Round-trips through Gson, turning e.g. {"user":"a","page":"2"} into the map user=a,
        // page=2; without params the base class decides.
        Map<String, String> map = null;
        if (mParams != null) {
            Type type = new TypeToken<Map<String, String>>(){}.getType();
            map = gson.fromJson(mParams.toString(), type);
        } else {
            map = super.getParams();
        }
        return map;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response result;
        try {
            // Decodes the body with the charset named in the response headers, or Volley's default
            // when none is given.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            result = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            // An unknown charset on a 200 still counts as success with an empty JSONObject; any
            // other status becomes a ParseError.
            result = (response.statusCode == 200) ? Response.success(new JSONObject(),
                    HttpHeaderParser.parseCacheHeaders(response)) : Response.error(new ParseError(e));
        } catch (JSONException je) {
            // Same rule for a body that is not JSON: an empty 200 body gives {}, while an empty
            // 204 body gives a ParseError.
            result = (response.statusCode == 200) ? Response.success(new JSONObject(),
                    HttpHeaderParser.parseCacheHeaders(response)) : Response.error(new ParseError(je));
        }
        return result;
    }
}
