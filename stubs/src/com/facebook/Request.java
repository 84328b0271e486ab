// Stand-in for the Facebook Android SDK 3.x com.facebook.Request: Graph API requests. "/me" is answered
// from the signed-in session; the friends list comes over HTTP from the Graph stand-in named by the host
// app's string resource "facebook_graph_base_url" (GET {base}{userId}/friends -> {"data":[{"id":..}]}).
// Replies reach the callbacks on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Request {

    private final Session session;
    private final GraphUserCallback userCallback;
    private final GraphUserListCallback userListCallback;

    private Request(Session session, GraphUserCallback userCallback, GraphUserListCallback userListCallback) {
        this.session = session;
        this.userCallback = userCallback;
        this.userListCallback = userListCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback, null);
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, null, callback);
    }

    /**
     * Each request runs separately here, unlike the SDK, which sends the batch as one Graph API
     * call.
     */
    public static void executeBatchAsync(Request... requests) {
        for (Request request : requests) {
            request.executeAsync();
        }
    }

    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        if (userCallback != null) {
            final GraphUser me = graphUser(session.getUserId());
            main.post(new Runnable() {
                @Override
                public void run() {
                    userCallback.onCompleted(me, new Response(null));
                }
            });
        } else {
            final String url = Session.setting(session.getContext(), "facebook_graph_base_url") + session.getUserId() + "/friends";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<GraphUser> friends = new ArrayList<GraphUser>();
                    Exception error = null;
                    try {
                        JSONArray data = new JSONObject(get(url)).getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            friends.add(graphUser(data.getJSONObject(i).getString("id")));
                        }
                    } catch (Exception e) {
                        // On failure the callback gets an empty list in this stub, whereas the SDK
                        // passes null users.
                        friends.clear();
                        error = e;
                    }
                    final Response response = new Response(error);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            userListCallback.onCompleted(friends, response);
                        }
                    });
                }
            }).start();
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("Graph request failed with HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static GraphUser graphUser(final String id) {
        return new GraphUser() {
            @Override
            public String getId() {
                return id;
            }
        };
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }
}
