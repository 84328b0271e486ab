/*
 * Talks to the follow and user-search endpoints: it fetches followers and following lists,
 * searches users by name or by social account, and follows or unfollows a user. List replies and
 * search replies share one path. They arrive under action 1 or 2, are parsed on an AsyncTask and
 * end in OnFollowListDownloaded. The next-page cursor and the total count are kept in fields for
 * the next paginated call. Follow and unfollow replies carry the list position back to
 * OnFollowerUser. A paginated call relies on a cursor stored by an earlier reply; with none it
 * reports a null list and "finished".
 */
package com.calnolia.android.webcalls;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.Request;
import com.calnolia.android.Const;
import com.calnolia.android.entities.FollowResult;
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.entities.PartialUser;
import com.calnolia.android.helpers.ApiCallback;
import com.calnolia.android.helpers.ApiRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowService implements ApiCallback {

    /**
     * Codes echoed back by ApiRequest. Both search methods send the literal 1, so their replies
     * are handled as ACTION_FOLLOWERS.
     */
    private static final int
            ACTION_FOLLOWERS = 1,
            ACTION_FOLLOWING = 2,
            ACTION_ADDFOLLOWER = 3,
            ACTION_DELETEFOLLOWER = 4,
            ACTION_SEARCH_SOCIAL = 5;

    public interface OnFollowerUser{
        void onFollowingUser(int position);
        void onUnFollowingUser(int position);
        void onFollowError(String message);
    }

    public interface OnFollowListDownloaded{
        void gotFollowList(List<PartialUser> users, String message);
        void errorGettingFollowers(String error);
    }

    /**
     * Next-page URL from the last stored reply, or empty when there is none; every list and search
     * method reads it.
     */
    private String paginationNext = "";
    /**
     * Tag of the last list request, which its paginated follow-ups reuse; followUser and
     * unFollowUser also write it.
     */
    private String tag = "";
    /**
     * Counts the searches begun, so the parse of an earlier search's page leaves the cursor alone.
     */
    private volatile int searches;

    /**
     * action is the code of the last first-page list request, reused by the paginated branch;
     * followCount holds the total from the last parsed reply.
     */
    private int action, followCount = 0;
    private Context context;
    private Gson gson;
    private ApiRequest apiRequest;
    private OnFollowerUser mFollowCallback;
    private OnFollowListDownloaded mFollowListCallback;

    public FollowService(Context c){
        this.context = c;
        apiRequest = new ApiRequest(c);
        apiRequest.setOnApiCallback(this);

        // One Gson instance, used by parseFollowGson on the AsyncTask worker threads.
        gson = new GsonBuilder().create();
    }

    public void getFollowersList(String userId, String authToken, boolean isPaginating){
        // listType 0 selects the followers endpoint in getFollowList.
        getFollowList(userId, authToken, 0, isPaginating);
    }

    public void getFollowingList(String userId, String authToken, boolean isPaginating){
        // Any listType other than 0 selects the following endpoint; 1 is passed here.
        getFollowList(userId, authToken, 1, isPaginating);
    }

    public void searchSocial(LoggedUser loggedUser, String socialType, String socialId, boolean paginate) throws JSONException {
        // The body is built before the branch, so both the first page and later pages send it.
        JSONObject params = new JSONObject();
        params.put("socialAccountType", socialType);
        params.put("accountIdList", socialId);
        // A fresh search clears the cursor and raises searches, so a page from an earlier search
        // that is still parsing cannot store its cursor.
        if(!paginate) {
            paginationNext = "";
            searches++;
            String url = Const.API.getApiUrl("/users/%1$s/socialaccount/checkexist?auth_token=%2$s", loggedUser.getId(),
                    loggedUser.getToken().auth_token);
            apiRequest.getJson(url, params, Request.Method.POST, 1, "SEARCH-USER");
        } else {
            if(!TextUtils.isEmpty(paginationNext)){
                // The cursor is used as the whole URL, with the token added after '&', and later
                // pages go out as a GET.
                String url = paginationNext + "&auth_token=" + loggedUser.getToken().auth_token;
                apiRequest.getJson(url, params, Request.Method.GET, 1, "SEARCH-USER");
            } else {
                //we have no more user
                mFollowListCallback.gotFollowList(null, "finished");
            }
        }
    }

    private void getFollowList(String userId, String authToken, int listType, boolean isPaginating){
        if(!isPaginating){
            String url;
            // 0 means followers, and anything else means following.
            if(listType == 0){
                url = Const.API.getApiUrl("users/%1$s/followers?auth_token=%2$s", userId, authToken);
                tag = "FOLLOWERS-REQUEST";
                action = ACTION_FOLLOWERS;
            } else {
                url = Const.API.getApiUrl("users/%1$s/following?auth_token=%2$s", userId, authToken);
                tag = "FOLLOWING-REQUEST";
                action = ACTION_FOLLOWING;
            }
            // The action and tag set above are the ones the paginated branch reuses.
            apiRequest.getJson(url, null, Request.Method.GET, action, tag);
        } else {
            // The first-page branch above leaves paginationNext and searches as they are; the
            // reply's next value replaces the cursor once parsed.
            if(!TextUtils.isEmpty(paginationNext)){
                String url = paginationNext + "&auth_token=" + authToken;
                apiRequest.getJson(url, null, Request.Method.GET, action, tag);
            } else {
                mFollowListCallback.gotFollowList(null, "finished");
            }
        }
    }

    public void searchUser(String userName, String authToken, boolean isPagination){
        // Encoded once and sent on the first page and on every later page.
        String name = URLEncoder.encode(userName);
        if(!isPagination) {
            paginationNext = "";
            searches++;
            String url = Const.API.getApiUrl("usernames?userName=%1$s&auth_token=%2$s", name, authToken);
            apiRequest.getJson(url, null, Request.Method.GET, 1, "SEARCH-USER");
        } else {
            if(!TextUtils.isEmpty(paginationNext)){
                // Later search pages add the user name and the token back onto the cursor URL.
                String url = paginationNext + "&userName=" + name + "&auth_token=" + authToken;
                apiRequest.getJson(url, null, Request.Method.GET, 1, "SEARCH-USER");
            } else {
                //we have no more user
                mFollowListCallback.gotFollowList(null, "finished");
            }
        }
    }

    public void followUser(LoggedUser loggedUser, String userIdToFollow, int listPosition){
        try{
            tag = "ADD-FOLLOW";
            String url = Const.API.getApiUrl("users/%1$s/follow?auth_token=%2$s", loggedUser.getId(),
                    loggedUser.getToken().auth_token);
            JSONObject param = new JSONObject();
            param.put("followedId", userIdToFollow);

            // getJsonWithReturnInt carries listPosition, which onApiCallComplete receives as
            // position.
            apiRequest.getJsonWithReturnInt(url, param, Request.Method.POST, ACTION_ADDFOLLOWER, tag, listPosition);

        } catch(JSONException je){
            // A JSONException is only printed, so no request is sent and no callback fires.
            je.printStackTrace();
        }
    }

    public void unFollowUser(LoggedUser loggedUser, String userIdToUnFollow, int listPosition){
        tag = "DELETE-FOLLOW";
        String url = Const.API.getApiUrl("users/%1$s/follow/%2$s?auth_token=%3$s", loggedUser.getId(),
                userIdToUnFollow, loggedUser.getToken().auth_token);
        apiRequest.getJsonWithReturnInt(url, null, Request.Method.DELETE, ACTION_DELETEFOLLOWER, tag, listPosition);
    }

    public void setOnFollowListDownloaded(OnFollowListDownloaded mCallback){
        mFollowListCallback = mCallback;
    }

    public void setOnFollowListener(OnFollowerUser mCallback){
        this.mFollowCallback = mCallback;
    }

    /**
     * Besides returning the users, this stores the next-page cursor and the total count. It runs
     * from doInBackground, so these fields are written on the worker thread; the cursor only while
     * no later search has begun.
     */
    private List<PartialUser> parseFollowGson(String data, int search){
        // Example: search is 3 because searches was 3 when the reply arrived. If searchUser starts
        // a new search before this check, searches becomes 4, the check fails and the older next
        // is dropped, but followCount is still overwritten.
        FollowResult result = gson.fromJson(data, FollowResult.class);
        if(search == searches)
            paginationNext = result.next;
        followCount = result.count;
        return result.data;
    }

    public int getFollowCount(){
        return followCount;
    }

    private void parseFollowThread(final String json){
        // Captured when the reply arrives, not when the request was sent, and compared with
        // searches after the background parse.
        final int search = searches;
        new AsyncTask<String, Void, List<PartialUser>>(){
            @Override
            protected List<PartialUser> doInBackground(String... params) {
                return parseFollowGson(params[0], search);
            }

            @Override
            protected void onPostExecute(List<PartialUser> partialUsers) {
                super.onPostExecute(partialUsers);
                // Parsed pages report "Success"; the null list with "finished" comes only from the
                // pagination branches.
                mFollowListCallback.gotFollowList(partialUsers, "Success");
            }
        }.execute(json);

    }

    @Override
    public void onApiCallComplete(int action, int position, JSONObject result) {
        switch (action){
            case ACTION_FOLLOWERS:
            case ACTION_FOLLOWING:
                // Handles both list replies and search replies, since the searches also send
                // action 1.
                parseFollowThread(result.toString());
                break;
            case ACTION_ADDFOLLOWER:
                // The position is the listPosition given to followUser, passed back by ApiRequest.
                mFollowCallback.onFollowingUser(position);
                break;
            case ACTION_DELETEFOLLOWER:
                mFollowCallback.onUnFollowingUser(position);
                break;
        }
    }

    @Override
    public void onApiCallError(int action, String error) {
        switch (action){
            case ACTION_FOLLOWERS:
            case ACTION_FOLLOWING:
                // Search errors also arrive here under action 1; only this listener is
                // null-checked before it is called.
                if(mFollowListCallback != null)
                    mFollowListCallback.errorGettingFollowers(error);
                break;
            case ACTION_ADDFOLLOWER:
            case ACTION_DELETEFOLLOWER:
                // Failures of both follow and unfollow are reported through the one error
                // callback.
                mFollowCallback.onFollowError(error);
                break;
        }
    }
}
