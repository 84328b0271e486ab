/*
 * Handles sign-in, token checks, logout and the forgotten-username request. Login takes two
 * requests chained through onApiCallComplete. Posting the credentials returns a Token, which is
 * kept in loginToken and used to fetch the profile. The profile reply is then combined with that
 * token and handed to OnLoginCallback. Which step a reply belongs to depends on whether loginToken
 * is set, so login must run first to clear it. Each other request maps one action code to one
 * listener.
 */
package com.calnolia.android.webcalls;

import android.content.Context;

import com.android.volley.Request;
import com.calnolia.android.Const;
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.entities.Token;
import com.calnolia.android.helpers.ApiCallback;
import com.calnolia.android.helpers.ApiRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginService implements ApiCallback {

    /**
     * getLoginUser also uses LOGIN_ACTION. That is how the profile reply reaches the second step
     * of the login branch.
     */
    private static final int LOGIN_ACTION = 1, CHECK_TOKEN_ACTION = 2, FORGOT_PASSWORD = 3;
    private Context mContext;
    private ApiRequest apiRequest;
    private OnLoginCallback mCallback;
    private CheckTokenListener mTokenListener;
    private ForgotPasswordListener mForgotPasswordListener;
    /**
     * Token from the first step of the current login; null means the next LOGIN_ACTION reply is
     * read as the token.
     */
    private Token loginToken;

    public interface CheckTokenListener{
        void onTokenValid(boolean isValid);
    }

    public interface OnLoginCallback {
        void onLoginSuccess(LoggedUser loggedUser);
        void onLoginFailed(String message);
    }

    public interface ForgotPasswordListener {
        void onForgotPassword();
        void onForgotError(String message);
    }

    public LoginService(Context c){
        this.mContext = c;
        apiRequest = new ApiRequest(c);
        apiRequest.setOnApiCallback(this);
    }

    public void login(String usernameOrEmail, String password, String deviceId, String gcmId){
        // The tokens URL carries no query, and the credentials travel in the body.
        String url = Const.API.getApiUrl("tokens");
        // A new login starts again from the token step.
        loginToken = null;
        JSONObject params = new JSONObject();
        try{
            params.put("userName", usernameOrEmail);
            params.put("password", password);
            params.put("deviceId", deviceId);
            // deviceType is always "android", and deviceToken carries the gcmId passed in.
            params.put("deviceType", "android");
            params.put("deviceToken", gcmId);
            apiRequest.getJson(url, params, Request.Method.POST, LoginService.LOGIN_ACTION, "LOGIN");
        } catch(JSONException e){
            // A JSONException is only printed, so no request goes out and neither login callback
            // fires.
            e.printStackTrace();
        }
    }

    public void getLoginUser(String authToken){
        String url = Const.API.getApiUrl("me?auth_token=%1$s", authToken);
        // The tag differs from LOGIN, but the action code is the same, which is what routes this
        // reply.
        apiRequest.getJson(url, null, Request.Method.GET, LoginService.LOGIN_ACTION, "ME-PROFILE");
    }

    public void forgotPassword(String email){
        // Posts only the email address, to the forgot_username endpoint.
        String url = Const.API.getApiUrl("forgot_username");
        JSONObject params = new JSONObject();
        try{
            params.put("email", email);
            apiRequest.getJson(url, params, Request.Method.POST, LoginService.FORGOT_PASSWORD, "FORGOT-PASSWORD");
        } catch(JSONException e){
            e.printStackTrace();
        }
    }

    public void setLoginCallback(OnLoginCallback mCallback){
        this.mCallback = mCallback;
    }

    public void setForgotPasswordListener(ForgotPasswordListener mCallback) { this.mForgotPasswordListener = mCallback; }

    public void setTokenCheckCallback(CheckTokenListener mCallback){
        this.mTokenListener = mCallback;
    }

    private Token getTokenFromResponse(JSONObject j){
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();

        // The JSONObject is turned back into a string so that Gson can read it into a Token.
        return gson.fromJson(j.toString(), Token.class);
    }

    private LoggedUser parseUser(String json){
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();

        return gson.fromJson(json, LoggedUser.class);
    }

    public void logout(String authToken){
        String url = Const.API.getApiUrl("tokens?auth_token=%1$s", authToken);
        apiRequest.getJson(url, null, Request.Method.DELETE, "LOGOUT");
    }

    public void checkValidToken(String authToken){
        String url = Const.API.getApiUrl("tokens?auth_token=%1$s", authToken);
        // The reply body is never read: any successful reply counts as valid.
        apiRequest.getJson(url, null, Request.Method.GET, CHECK_TOKEN_ACTION, "CHECKTOKEN");
    }

    @Override
    public void onApiCallComplete(int action, int position, JSONObject result) {
        switch (action){
            case LoginService.LOGIN_ACTION:
                // The first LOGIN_ACTION reply of a login is parsed as a Token. Once loginToken is
                // set, the next LOGIN_ACTION reply is parsed as the user profile.
                if (loginToken == null) {
                    loginToken = getTokenFromResponse(result);
                    // the token response is followed by a profile request under the same action
                    getLoginUser(loginToken.auth_token);
                } else {
                    LoggedUser loggedUser = parseUser(result.toString());
                    // Attaches the token from the first step, so the caller gets the profile and
                    // the token in one object.
                    loggedUser.setToken(loginToken);
                    mCallback.onLoginSuccess(loggedUser);
                }
                break;
            case LoginService.CHECK_TOKEN_ACTION:
                mTokenListener.onTokenValid(true);
                break;
            case LoginService.FORGOT_PASSWORD:
                // Last case, so falling out of the switch needs no break.
                mForgotPasswordListener.onForgotPassword();
        }
    }

    @Override
    public void onApiCallError(int action, String error) {
        switch (action){
            // Both the token request and the profile request run under LOGIN_ACTION. A failure in
            // either step is reported as a failed login.
            case LoginService.LOGIN_ACTION:
                mCallback.onLoginFailed(error);
                break;
            case LoginService.CHECK_TOKEN_ACTION:
                // Any error, whatever its cause, reports the token as invalid.
                mTokenListener.onTokenValid(false);
                break;
            case LoginService.FORGOT_PASSWORD:
                // Passes the server's error text through to the forgot-password listener.
                mForgotPasswordListener.onForgotError(error);
        }
    }
}
