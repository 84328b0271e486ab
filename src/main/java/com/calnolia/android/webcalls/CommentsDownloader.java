/*
 * Wraps the comment endpoints for a mix: fetching a page of comments, posting one, deleting one
 * and flagging one. Requests go through one ApiRequest, whose replies come back to
 * onApiCallComplete or onApiCallError with the action code sent. List replies and new-comment
 * replies are parsed by Gson on an AsyncTask and handed to the matching listener on the main
 * thread. Flagging skips the action codes and uses its own Volley listeners. Each listener is
 * called directly, so it must be set before the call whose reply uses it.
 */
package com.calnolia.android.webcalls;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnolia.android.Const;
import com.calnolia.android.entities.Comment;
import com.calnolia.android.entities.CommentResult;
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.helpers.ApiCallback;
import com.calnolia.android.helpers.ApiRequest;
import com.calnolia.android.helpers.ApiResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsDownloader implements ApiCallback {

    public interface OnCommentsDownloaded {
        void gotComments(List<Comment> comments, String message);
    }

    public interface OnCommentAddedListener {
        void onCommentAdded(Comment c);
    }

    public interface CommentFlagCallback {
        void onCommentFlagged(boolean isFlagged, String message);
    }

    private Context context;
    private ApiRequest apiRequest;

    /**
     * Codes sent with each request and echoed back to tell replies apart; onApiCallComplete
     * switches only on the GET and ADD codes.
     */
    private final int GET_COMMENT_ACTION = 1;
    private final int ADD_COMMENT_ACTION = 2;
    private final int DELETE_COMMENT_ACTION = 3;
    private final int FLAG_COMMENT_ACTION = 4;

    private String paginationNext = "";
    private String previouseUrl = "";

    private OnCommentsDownloaded mCommentCallback;
    private OnCommentAddedListener mCommentAddedCallback;
    private CommentFlagCallback mFlagListener;

    public CommentsDownloader(Context c) {
        this.context = c;
        // The ApiRequest reports back through this object, so replies for every call except
        // flagging land in the two ApiCallback methods at the end.
        apiRequest = new ApiRequest(c);
        apiRequest.setOnApiCallback(this);
    }

    public void setOnCommentsDownloaded(OnCommentsDownloaded listener) {
        this.mCommentCallback = listener;
    }

    public void setOnCommentsAdded(OnCommentAddedListener listener) {
        this.mCommentAddedCallback = listener;
    }

    public void setCommentFlagListener(CommentFlagCallback listener) {
        this.mFlagListener = listener;
    }

    public void getCommentForMix(String mixId) {
        // Asks for up to 25 comments, with the mix id filling the %1$s slot of the path.
        String commentUrl = Const.API.getApiUrl("mixes/%1$s/comments?limit=25", mixId);
        // The COMMENT-REQUEST tag is the one cancelDownloadRequest cancels by.
        apiRequest.getJson(commentUrl, null, Request.Method.GET, GET_COMMENT_ACTION, "COMMENT-REQUEST");
    }

    public void addComment(LoggedUser user, String mixId, String comment, int mixTime) {
        try {
            // The token goes in the query string, while the body below carries the mix, the user,
            // the text and the playback time.
            String commentUrl = Const.API.getApiUrl("comments?auth_token=%1$s", user.getToken().auth_token);
            JSONObject params = new JSONObject();
            params.put("mixId", mixId);
            params.put("userId", user.getId());
            params.put("content", comment);
            params.put("mixTime", mixTime);

            apiRequest.getJson(commentUrl, params, Request.Method.POST, ADD_COMMENT_ACTION,
                    "ADDCOMMENT-REQUEST");

        } catch (JSONException e) {
            // A JSONException while building the body is only printed, so no request is sent and
            // no listener hears of it.
            e.printStackTrace();
        }
    }

    public void deleteComment(String commentId, String authToken) {
        String commentUrl = Const.API.getApiUrl("comments/%1$s?auth_token=%2$s", commentId, authToken);
        // The reply comes back under DELETE_COMMENT_ACTION; a failed delete reaches onApiCallError
        // like any other error.
        apiRequest.getJson(commentUrl, null, Request.Method.DELETE, DELETE_COMMENT_ACTION, "DELETE-COMMENT-REQUEST");
    }

    public void flagComment(final String commentId, final String authToken) {
        String commentUrl = Const.API.getApiUrl("comments/%1$s/flag?auth_token=%2$s", commentId, authToken);

        // This overload takes its own listeners, so the reply never reaches onApiCallComplete. Any
        // success reports true, and any Volley error reports false with the fixed text below,
        // whatever its cause.
        apiRequest.getJson(commentUrl, null, Request.Method.POST, "FLAG-COMMENT-REQUEST", new Response.Listener<ApiResponse>() {
            @Override
            public void onResponse(ApiResponse response) {
                mFlagListener.onCommentFlagged(true, "Comment Flagged");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mFlagListener.onCommentFlagged(false, "You already flagged this comment");
            }
        });
    }

    private List<Comment> parseComments(String json) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();

        // The reply is read as a CommentResult, and only its data list is returned.
        CommentResult result = gson.fromJson(json, CommentResult.class);
        return result.data;

    }

    private void parseCommentThread(String json) {
        // Gson runs in doInBackground; onPostExecute runs on the main thread, so the listener is
        // called there.
        new AsyncTask<String, Void, Comment>() {

            @Override
            protected Comment doInBackground(String... params) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();

                return gson.fromJson(params[0], Comment.class);
            }

            @Override
            protected void onPostExecute(Comment comment) {
                super.onPostExecute(comment);
                mCommentAddedCallback.onCommentAdded(comment);
            }
        }.execute(json);
    }

    private void parseCommentsThread(String json) {
        new AsyncTask<String, Void, List<Comment>>() {

            @Override
            protected List<Comment> doInBackground(String... params) {
                // Reuses the same parse as a direct call, so the result is CommentResult.data.
                return parseComments(params[0]);
            }

            @Override
            protected void onPostExecute(List<Comment> comments) {
                super.onPostExecute(comments);
                // Every parsed page is reported with the message "success".
                mCommentCallback.gotComments(comments, "success");
            }
        }.execute(json);
    }

    public void cancelDownloadRequest() {
        // Only the list fetch is cancelled; adds, deletes and flags use other tags.
        apiRequest.cancelRequestByTag("COMMENT-REQUEST");
    }

    @Override
    public void onApiCallComplete(int action, int position, JSONObject result) {
        switch (action) {
            case GET_COMMENT_ACTION:
                parseCommentsThread(result.toString());
                break;
            case ADD_COMMENT_ACTION:
                parseCommentThread(result.toString());
                break;
        }
    }

    @Override
    public void onApiCallError(int action, String error) {
        // Errors from every action, including add and delete, go to the comments listener with a
        // null list and the error text.
        mCommentCallback.gotComments(null, error);
    }
}
