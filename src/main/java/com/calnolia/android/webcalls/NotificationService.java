/*
 * Fetches a user's new-notification counts and pages of notifications, and reports both through
 * one OnNotificationListListener that must be set first. Count replies are read straight into an
 * Integer array in a fixed order. List replies are parsed by Gson on a background AsyncTask, which
 * also stores the next-page link in paginationNext. getNotifications with paginate true follows
 * that link, or reports a null list when none is stored. Each request passes its own Volley
 * listeners, and errors from either request reach onNotificationListError.
 */
package com.calnolia.android.webcalls;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnolia.android.Const;
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.entities.Notification;
import com.calnolia.android.entities.NotificationResult;
import com.calnolia.android.helpers.ApiRequest;
import com.calnolia.android.helpers.ApiResponse;
import com.calnolia.android.helpers.VolleyErrorHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import org.json.JSONObject;

public class NotificationService {
    /**
     * Indexes into the array given to onNotificationCount. Each constant matches the position of
     * one key in parseNotificationCount, e.g. COUNT_NEW_REROCK is index 3, read from
     * youGotRerocked.
     */
    public static final int COUNT_NEW_COMMENTS = 0;
    public static final int COUNT_NEW_LIKES = 1;
    public static final int COUNT_NEW_FOLLOWERS = 2;
    public static final int COUNT_NEW_REROCK = 3;
    public static final int COUNT_NEW_MIX = 4;
    public static final int COUNT_NEW_TRENDING = 5;
    public static final int COUNT_NEW_MOST_POP = 6;
    public static final int COUNT_NEW_FOLLOW_REROCK = 7;
    private ApiRequest apiRequest;
    private Context context;
    private Gson gson;
    private OnNotificationListListener mNotificationListListener;
    /**
     * Next-page link from the last parsed list reply; null or empty means there is no further
     * page.
     */
    private String paginationNext = "";

    public NotificationService(Context context) {
        this.context = context;
        apiRequest = new ApiRequest(context);
        gson = new GsonBuilder().create();
    }

    public void setOnNotificationListListener(OnNotificationListListener listListener) {
        mNotificationListListener = listListener;
    }

    public void getNewNotificationCounts(LoggedUser user) {
        String url = Const.API.getApiUrl("notifications/%1$s/count?auth_token=%2$s", user.getId(),
                user.getToken().auth_token);
        // Fixed tag NOTIFICATIONS-COUNT; the parsed counts go to onNotificationCount.
        apiRequest.getJson(url, null, Request.Method.GET, "NOTIFICATIONS-COUNT",
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        parseNotificationCount(response.getJsonObject());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        String error = VolleyErrorHelper.getMessage(context.getApplicationContext(), volleyError);
                        // A count failure is reported through the same error method as a list
                        // failure, so the listener cannot tell the two apart.
                        mNotificationListListener.onNotificationListError(error);
                    }
                });
    }

    public void getNotifications(LoggedUser user, boolean paginate) {
        //Check if this is paginate
        if (paginate && TextUtils.isEmpty(paginationNext)) {
            //Pagination is true and paginateNext is empty. No more next page
            mNotificationListListener.onNotificationList(null);
        } else {
            //Either this is not pagination, or there is a next page
            String url;
            // A stored next page is followed only when paginate is true; paginate false always
            // requests page one.
            if (!paginate) {
                //Not pagination. This is a first page call
                url = Const.API.getApiUrl("notifications/%1$s?auth_token=%2$s", user.getId(),
                        user.getToken().auth_token);
            } else {
                //A next page is stored, continue from it
                url = paginationNext + "&auth_token=" + user.getToken().auth_token;
            }
            // The first page and every later one share the tag NOTIFICATIONS. The stored link gets
            // the token appended, e.g. P becomes P&auth_token=T.
            apiRequest.getJson(url, null, Request.Method.GET, "NOTIFICATIONS",
                    new Response.Listener<ApiResponse>() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            parseNotifications(response.getJsonObject().toString());
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            String error = VolleyErrorHelper.getMessage(context.getApplicationContext(), volleyError);
                            mNotificationListListener.onNotificationListError(error);
                        }
                    });
        }
    }

    /**
     * Builds the array in COUNT_* order. optInt returns 0 for a missing or non-numeric key, so
     * absent counts read as zero and no element is null.
     */
    private void parseNotificationCount(JSONObject results) {
        Integer[] counts = {results.optInt("newComments"), results.optInt("newLikes"), results.optInt
                ("newFollowers"),
                results.optInt("youGotRerocked"), results.optInt("newMixes"), results.optInt("dailyTrending"),
                results.optInt("dailyMostPopular"), results.optInt("followARerocker")
        };
        mNotificationListListener.onNotificationCount(counts);
    }

    /**
     * Runs inside doInBackground, so paginationNext is written off the main thread. A reply
     * without next stores null, which makes the next paginate call report the end.
     */
    private List<Notification> parseNotificationGson(String json) {
        NotificationResult notificationResult = gson.fromJson(json, NotificationResult.class);
        paginationNext = notificationResult.next;
        return notificationResult.data;
    }

    /**
     * Delivers the parsed list on the main thread through onNotificationList; the same method
     * receives null when no pages remain.
     */
    private void parseNotifications(String json) {
        new AsyncTask<String, Void, List<Notification>>() {
            @Override
            protected List<Notification> doInBackground(String... params) {
                return parseNotificationGson(params[0]);
            }

            @Override
            protected void onPostExecute(List<Notification> notifications) {
                super.onPostExecute(notifications);
                mNotificationListListener.onNotificationList(notifications);
            }
        }.execute(json);
    }

    /**
     * One listener for the counts, the pages and the errors of both requests.
     */
    public interface OnNotificationListListener {
        void onNotificationCount(Integer[] notificationCount);

        void onNotificationList(List<Notification> notifications);

        void onNotificationListError(String error);
    }
}
