package com.calnolia.android.helpers;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.calnolia.android.R;

/**
 * Maps Volley errors to strings that can be shown to the user.
 */
public class VolleyErrorHelper {

    /**
     * Returns appropriate message which is to be displayed to the user
     * against the specified error object.
     */
    public static String getMessage(Context context, Object error) {
        // Timeouts are checked first. Any type not matched, including null, gets the general
        // message.
        if (error instanceof TimeoutError) {
            return context.getResources().getString(R.string.server_timeout_error);
        }
        else if (isServerProblem(error)) {
            return handleServerError(context,error);
        }
        else if (isNetworkError(error)) {
            return context.getResources().getString(R.string.no_connection);
        }
        return context.getResources().getString(R.string.general_server_error);
    }

    /**
     * Determines whether the error is related to network
     */
    private static boolean isNetworkError(Object error) {
        return (error instanceof NetworkError || error instanceof NoConnectionError);
    }

    /**
     * Determines whether the error is related to server
     */
    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError || error instanceof AuthFailureError);

    }

    /**
     * Handles server error by parsing the response back from server
     * and constructing appropriate error message.
     */
    private static String handleServerError(Context context, Object err) {
        // This cast holds because isServerProblem only passes VolleyError subclasses.
        VolleyError error = (VolleyError) err;

        String result;
        NetworkResponse response = error.networkResponse;

        if (response != null) {
            if (response.data != null) {
                // The body is decoded with the platform default charset, and its "message" field
                // becomes the shown text.
                String res = new String(response.data);

                Log.e("VOLLEY", res);

                result = Utilities.getServerMsg(res,"message");
            } else {
                // A server response without a body is reported with the timeout message.
                result = context.getResources().getString(R.string.server_timeout_error);
            }
        } else {
            result = context.getResources().getString(R.string.general_server_error);
        }

        return result;
    }

}
