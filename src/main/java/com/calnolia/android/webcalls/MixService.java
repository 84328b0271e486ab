/*
 * Fetches mix lists, runs like, rerock, unlike, unrerock and delete actions, and edits mixes
 * against the API, handing results to three listener interfaces. List requests and the four toggle
 * actions go through one ApiRequest whose callback is this object, and onApiCallComplete or
 * onApiCallError routes each reply by its action code. Delete and single-mix fetches pass their
 * own Volley listeners instead, and edits use AsyncHttpClient. List replies are parsed on a
 * background AsyncTask, which also stores the server's next-page link in paginationNext. Every
 * listing and search method reads that link when called with paginate true. Set the listeners
 * before making requests.
 */
package com.calnolia.android.webcalls;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnolia.android.Const;
import com.calnolia.android.R;
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.entities.Mix;
import com.calnolia.android.entities.MixResults;
import com.calnolia.android.helpers.ApiCallback;
import com.calnolia.android.helpers.ApiRequest;
import com.calnolia.android.helpers.ApiResponse;
import com.calnolia.android.helpers.MixGsonDeserializer;
import com.calnolia.android.helpers.VolleyErrorHelper;
import com.calnolia.android.mixes.MixType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MixService implements ApiCallback {
    private Context context;
    private ApiRequest apiRequest;
    private OnMixesDownloaded mCallback;
    private OnMixActionsListener mActionCallback;
    private EditMixListener mEditCallback;
    /**
     * Next-page link from the last parsed list reply; empty or null means no further page. Any
     * list method's paginate call follows whichever list reply was parsed last, whichever method
     * requested it.
     */
    private String paginationNext = "";
    /**
     * Volley tag of the last first-page list request set by getFollowingMixes or getMixes;
     * getMixes pagination reuses it, so a page request carries the same tag as the first-page call
     * before it.
     */
    private String tag = "MIX_REQUEST";
    private Gson gson;
    /**
     * Action codes handed to ApiRequest with each request and returned in onApiCallComplete and
     * onApiCallError to choose which listener method runs.
     */
    private static final int ACTION_GETMIX = 1;
    private static final int ACTION_LIKE = 2;
    private static final int ACTION_REROCK = 3;
    private static final int ACTION_UNROCK = 4;
    private static final int ACTION_UNLIKE = 5;

    /**
     * Registers itself as its ApiRequest's callback. Only MixResults goes through
     * MixGsonDeserializer; Mix uses default Gson mapping, and parseSingleMix then normalizes its
     * tags the same way.
     */
    public MixService(Context context) {
        this.context = context;
        apiRequest = new ApiRequest(context);
        apiRequest.setOnApiCallback(this);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(MixResults.class, new MixGsonDeserializer());
        gson = gsonBuilder.create();
    }

    public void setOnMixesDownloaded(OnMixesDownloaded listener) {
        mCallback = listener;
    }

    public void setOnMixActionListener(OnMixActionsListener listener) {
        mActionCallback = listener;
    }

    public void setEditListener(EditMixListener listener) {
        mEditCallback = listener;
    }

    /**
     * Loads mixes from the users this user follows. A first-page call builds the URL from the
     * user's id and token; later calls follow paginationNext. Replies arrive through
     * onApiCallComplete with ACTION_GETMIX.
     */
    public void getFollowingMixes(LoggedUser user, boolean paginate) {
        String token = user.getToken().auth_token;
        tag = "FOLLOWING-MIX";
        String mixUrl;
        if (paginate == false) {
            //This is first time visit
            mixUrl = Const.API.getApiUrl("users/%1$s/following/mixes?auth_token=%2$s", user.getId(), token);
            apiRequest.getJson(mixUrl, null, Request.Method.GET, ACTION_GETMIX, tag);
        } else {
            //Is pagination. Next, check if we have next set
            if (TextUtils.isEmpty(paginationNext) == false) {
                //This is paginate, remove the $ from paginateNext
                paginationNext = paginationNext.replace("$", "");
                // The '$'-free link was written back to paginationNext above, so it stays
                // stripped, e.g. a stored A$B becomes AB. The token is then appended as one more
                // query parameter: link P becomes P&auth_token=T.
                mixUrl = paginationNext + "&auth_token=" + token;
                apiRequest.getJson(mixUrl, null, Request.Method.GET, ACTION_GETMIX, tag);
            } else {
                //This is pagination, but there is no more next
                mCallback.gotMixes(null, "finished");
            }
        }
    }

    /**
     * Chooses the first-page endpoint and request tag by MixType; userId is used only for LIKES,
     * REROCKS and UPLOADS. Pagination ignores type and userId and follows paginationNext as
     * stored, without removing '$'.
     */
    public void getMixes(MixType type, String userId, String token, boolean paginate) {
        // Stays empty if type matches none of the listed cases, and that empty URL is still
        // requested.
        String mixUrl = "";
        //Check if this is paginate
        if (paginate == false) {
            switch (type) {
                case TRENDING:
                    mixUrl = Const.API.getApiUrl("stats/trending?auth_token=%1$s", token);
                    tag = "TRENDING-MIX";
                    break;
                case POPULAR:
                    mixUrl = Const.API.getApiUrl("stats/mostpopular?auth_token=%1$s", token);
                    tag = "POPULAR-MIX";
                    break;
                case LIKES:
                    mixUrl = Const.API.getApiUrl("users/%1$s/favorites?auth_token=%2$s", userId, token);
                    tag = "LIKES-MIX";
                    break;
                case RECENT:
                    mixUrl = Const.API.getApiUrl("mixes?auth_token=%1$s", token);
                    tag = "RECENT-MIX";
                    break;
                case FEATURED:
                    mixUrl = Const.API.getApiUrl("stats/featured?auth_token=%1$s", token);
                    tag = "FEATURED-MIX";
                    break;
                case REROCKS:
                    mixUrl = Const.API.getApiUrl("users/%1$s/rerocks?auth_token=%2$s", userId, token);
                    tag = "REROCKS-MIX";
                    break;
                case UPLOADS:
                    mixUrl = Const.API.getApiUrl("users/%1$s/mixes?auth_token=%2$s", userId, token);
                    tag = "UPLOADS-MIX";
                    break;
            }
            // The tag chosen here stays in the field and is reused by later getMixes pagination
            // requests.
            apiRequest.getJson(mixUrl, null, Request.Method.GET, ACTION_GETMIX, tag);
        } else {
            //This is pagination
            if (TextUtils.isEmpty(paginationNext) == false) {
                //This is pagination. There is next page
                mixUrl = paginationNext + "&auth_token=" + token;
                // Sent with the tag left by the last first-page call; when the stored link is
                // empty or null, no request is made and gotMixes gets a null list with "finished".
                apiRequest.getJson(mixUrl, null, Request.Method.GET, ACTION_GETMIX, tag);
            } else {
                //This is pagination. No more next page
                mCallback.gotMixes(null, "finished");
            }
        }
    }

    /**
     * Searches mixes by the given tags string with the fixed tag SEARCH-MIX-TAG, so cancelling
     * these requests needs that name rather than the tag field. Page requests append the tags and
     * token again after the stored link, e.g. P&tags=X&auth_token=T.
     */
    public void searchMixByTag(String tags, String authToken, boolean paginate) {
        //Check if this is paginate
        if (paginate == false) {
            //This is first time call
            String url = Const.API.getApiUrl("mixes?tags=%1$s&auth_token=%2$s", tags, authToken);
            apiRequest.getJson(url, null, Request.Method.GET, ACTION_GETMIX, "SEARCH-MIX-TAG");
        } else {
            //This is pagination
            if (TextUtils.isEmpty(paginationNext) == false) {
                //There is next
                String url = paginationNext + "&tags=" + tags + "&auth_token=" + authToken;
                apiRequest.getJson(url, null, Request.Method.GET, ACTION_GETMIX, "SEARCH-MIX-TAG");
            } else {
                //This is pagination and there is no next.
                //There is nothing else to do.
                mCallback.gotMixes(null, "finished");
            }
        }
    }

    /**
     * Same flow as searchMixByTag, using the titles parameter and the fixed tag SEARCH-MIX-TITLE;
     * a page request becomes P&titles=X&auth_token=T.
     */
    public void searchMixByTitle(String title, String authToken, boolean paginate) {
        //Check if this is first time call
        if (paginate == false) {
            String url = Const.API.getApiUrl("mixes?titles=%1$s&auth_token=%2$s", title, authToken);
            apiRequest.getJson(url, null, Request.Method.GET, ACTION_GETMIX, "SEARCH-MIX-TITLE");
        } else {
            //This is pagination
            if (TextUtils.isEmpty(paginationNext) == false) {
                String url = paginationNext + "&titles=" + title + "&auth_token=" + authToken;
                apiRequest.getJson(url, null, Request.Method.GET, ACTION_GETMIX, "SEARCH-MIX-TITLE");
            } else {
                //This is pagination, but there is no more next
                //There is nothing more to do
                mCallback.gotMixes(null, "finished");
            }
        }
    }

    /**
     * DELETE of the user's rerock entry for mixId. Success calls onMixUnRerock and failure calls
     * onMixActionError through the shared ApiRequest callback, both only when an action listener
     * is set.
     */
    public void unRerockMix(LoggedUser user, String mixId) {
        tag = "REMOVE-FAVORITE";
        String url = Const.API.getApiUrl("users/%1$s/rerocks/%2$s?auth_token=%3$s", user.getId(), mixId, user.getToken().auth_token);
        apiRequest.getJson(url, null, Request.Method.DELETE, ACTION_UNROCK, tag);
    }

    /**
     * POSTs the body {"mixId": id} to the user's rerocks; success routes to onMixRerock. If
     * building the body throws, the stack trace is printed, no request is sent and no listener is
     * told.
     */
    public void rerockMix(LoggedUser user, String mixId) {
        try {
            tag = "REMOVE-FAVORITE";
            String url = Const.API.getApiUrl("users/%1$s/rerocks?auth_token=%2$s", user.getId(),
                    user.getToken().auth_token);
            JSONObject param = new JSONObject();
            param.put("mixId", mixId);
            apiRequest.getJson(url, param, Request.Method.POST, ACTION_REROCK, tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds mixId to the user's favorites with the same body and error handling as rerockMix;
     * success routes to onLikeMix.
     */
    public void likeMix(LoggedUser user, String mixId) {
        try {
            tag = "REMOVE-FAVORITE";
            String url = Const.API.getApiUrl("users/%1$s/favorites?auth_token=%2$s", user.getId(),
                    user.getToken().auth_token);
            JSONObject param = new JSONObject();
            param.put("mixId", mixId);
            apiRequest.getJson(url, param, Request.Method.POST, ACTION_LIKE, tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * DELETE of the user's favorite entry for mixId; success routes to onUnlikeMix, failure to
     * onMixActionError.
     */
    public void unLikeMix(LoggedUser user, String mixId) {
        tag = "REMOVE-FAVORITE";
        String url = Const.API.getApiUrl("users/%1$s/favorites/%2$s?auth_token=%3$s", user.getId(), mixId,
                user.getToken().auth_token);
        apiRequest.getJson(url, null, Request.Method.DELETE, ACTION_UNLIKE, tag);
    }

    /**
     * Uses its own listeners, so the reply never passes through onApiCallComplete. Success is
     * silent. Only a failure reaches the action listener, as the message VolleyErrorHelper derives
     * from the error.
     */
    public void deleteMix(String mixId, String authToken) {
        String url = Const.API.getApiUrl("mixes/%1$s?auth_token=%2$s", mixId, authToken);
        apiRequest.getJson(url, null, Request.Method.DELETE, "DELETE-SINGLE-MIX",
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        //Delete request completed. There is nothing else to do
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        String error = VolleyErrorHelper.getMessage(context.getApplicationContext(), volleyError);
                        if (mActionCallback != null) {
                            mActionCallback.onMixActionError(error);
                        }
                    }
                });
    }

    /**
     * Without an image the edit is sent at once. With one, the bitmap is first written to a JPEG
     * temp file off the main thread, and the upload starts in onPostExecute.
     */
    public void editMix(Bitmap image, String mixId, String authToken, String title, String tags, String description,
                        boolean isPublic) {
        if (image == null) {
            editMixWith(null, mixId, authToken, title, tags, description, isPublic);
        } else {
            new AsyncTask<Bitmap, Void, File>() {
                @Override
                protected File doInBackground(Bitmap... params) {
                    File f;
                    try {
                        // createTempFile adds its own random part to the prefix and .jpg suffix,
                        // so files created in the same millisecond still get distinct names.
                        f = File.createTempFile("temp_" + String.valueOf(System.currentTimeMillis()), ".jpg",
                                context.getExternalCacheDir());
                        final FileOutputStream out = new FileOutputStream(f);
                        params[0].compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure yields null, so editMixWith then sends the edit without a
                        // cover image.
                        f = null;
                    }
                    return f;
                }

                @Override
                protected void onPostExecute(File imgFile) {
                    super.onPostExecute(imgFile);
                    // Runs on the main thread once compression has finished, passing the values
                    // captured from the editMix call.
                    editMixWith(imgFile, mixId, authToken, title, tags, description, isPublic);
                }
            }.execute(image);
        }
    }

    /**
     * Sends the edited fields as a multipart POST through AsyncHttpClient rather than Volley,
     * adding the file as coverData only when it is present. A success body is parsed into a Mix
     * for onEditComplete; failures go to onEditError.
     */
    public void editMixWith(final File imageFile, String mixId, String authToken, String title, String tags,
                            String description,
                            boolean isPublic) {
        RequestParams rParams = new RequestParams();
        String url = Const.API.getApiUrl("mixes/%1$s?auth_token=%2$s", mixId, authToken);
        rParams.put("title", title);
        rParams.put("description", description);
        rParams.put("isPublic", isPublic);
        rParams.put("tags", tags);
        try {
            if (imageFile != null) {
                // Putting a File throws FileNotFoundException when the file cannot be found; that
                // skips the post entirely, so no edit listener method is called.
                rParams.put("coverData", imageFile);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(context, url, rParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Decoded with the platform default charset.
                    String jsonString = new String(responseBody);
                    // The temp cover file is deleted here and on failure.
                    if (imageFile != null)
                        imageFile.delete();
                    Mix m = parseSingleMix(jsonString);
                    // The edit listener is called without a null check, so it must be set before
                    // editing.
                    mEditCallback.onEditComplete(m);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (imageFile != null)
                        imageFile.delete();
                    // No body at all (a timeout or no connection) reads as an empty one.
                    String jsonString = responseBody == null ? "" : new String(responseBody);
                    Log.i("IMG-UPLOAD-ERROR", jsonString);
                    // The error text comes from the body's "message" field; with no body, a body
                    // that is not JSON or one that lacks it, the general server error is reported.
                    try {
                        JSONObject json = new JSONObject(jsonString);
                        String msg = json.getString("message");
                        mEditCallback.onEditError(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mEditCallback.onEditError(context.getString(R.string.general_server_error));
                    }
                }
            });
        } catch (FileNotFoundException fno) {
            fno.printStackTrace();
        }
    }

    /**
     * Fetches one mix with its own listeners and hands the parsed result to onSingleMixDownloaded.
     * Both outcomes call the action listener without a null check, so it must be set before this
     * call.
     */
    public void getSingleMix(String mixId, String authToken) {
        String url = Const.API.getApiUrl("mixes/%1$s?auth_token=%2$s", mixId, authToken);
        apiRequest.getJson(url, null, Request.Method.GET, "SINGLE-MIX",
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        // The reply object is turned back into text so Gson can map it through
                        // parseSingleMix.
                        Mix m = parseSingleMix(response.getJsonObject().toString());
                        mActionCallback.onSingleMixDownloaded(m);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        String error = VolleyErrorHelper.getMessage(context.getApplicationContext(), volleyError);
                        mActionCallback.onMixActionError(error);
                    }
                });
    }

    private Mix parseSingleMix(String json) {
        Mix mix = gson.fromJson(json, Mix.class);
        MixGsonDeserializer.normalizeTags(mix);
        return mix;
    }

    /**
     * Called only from parseMixThread's doInBackground, so paginationNext is written off the main
     * thread. The stored link may be null, and the next paginate call then reports "finished".
     */
    private List<Mix> parseMixGson(String json) {
        MixResults mixResults = gson.fromJson(json, MixResults.class);
        this.paginationNext = mixResults.next;
        return mixResults.data;
    }

    /**
     * Parses a list reply off the main thread and reports it with status "success" on the main
     * thread; the end of pagination is reported elsewhere as a null list with "finished".
     */
    private void parseMixThread(String json) {
        new AsyncTask<String, Void, List<Mix>>() {
            @Override
            protected List<Mix> doInBackground(String... params) {
                return parseMixGson(params[0]);
            }

            @Override
            protected void onPostExecute(List<Mix> mixes) {
                super.onPostExecute(mixes);
                mCallback.gotMixes(mixes, "success");
            }
        }.execute(json);
    }

    /**
     * Cancels by the given tag, not the tag field; callers pass the tag strings used above, such
     * as RECENT-MIX or SEARCH-MIX-TAG.
     */
    public void cancelDownloadRequest(String tag) {
        apiRequest.cancelRequestByTag(tag);
    }

    /**
     * Each action code maps to one listener method. List results go through a background parse
     * first, while the toggle actions call the action listener only when one is set.
     */
    @Override
    public void onApiCallComplete(int action, int position, JSONObject result) {
        switch (action) {
            case ACTION_GETMIX:
                parseMixThread(result.toString());
                break;
            case ACTION_LIKE:
                if (mActionCallback != null)
                    mActionCallback.onLikeMix();
                break;
            case ACTION_REROCK:
                if (mActionCallback != null)
                    mActionCallback.onMixRerock();
                break;
            case ACTION_UNROCK:
                if (mActionCallback != null)
                    mActionCallback.onMixUnRerock();
                break;
            case ACTION_UNLIKE:
                if (mActionCallback != null)
                    mActionCallback.onUnlikeMix();
                break;
        }
    }

    /**
     * List errors go straight to errorGettingMixes. The four toggle action errors share
     * onMixActionError and are dropped when no action listener is set.
     */
    @Override
    public void onApiCallError(int action, String error) {
        switch (action) {
            case ACTION_GETMIX:
                mCallback.errorGettingMixes(error);
                break;
            case ACTION_LIKE:
            case ACTION_REROCK:
            case ACTION_UNROCK:
            case ACTION_UNLIKE:
                if (mActionCallback != null) {
                    mActionCallback.onMixActionError(error);
                }
                break;
        }
    }

    /**
     * Receives list pages: a parsed list with "success", or null with "finished" when a paginate
     * call finds no next link.
     */
    public interface OnMixesDownloaded {
        void gotMixes(List<Mix> mixList, String status);

        void errorGettingMixes(String error);
    }

    /**
     * Receives the four toggle action results from onApiCallComplete, the single-mix fetch, and
     * errors from actions, deletes and single-mix fetches.
     */
    public interface OnMixActionsListener {
        void onLikeMix();

        void onMixRerock();

        void onMixUnRerock();

        void onUnlikeMix();

        void onMixActionError(String error);

        void onSingleMixDownloaded(Mix mix);
    }

    /**
     * Receives the outcome of editMixWith: the parsed mix, or either the server's message or the
     * general server error text.
     */
    public interface EditMixListener {
        void onEditComplete(Mix mix);

        void onEditError(String error);
    }
}
