/*
 * Shows a dialog with two toggle buttons that connect or disconnect the signed-in user's Facebook
 * and Twitter accounts. Each button's selected state doubles as its logged-in flag: a tap on a
 * selected button logs out, otherwise it starts that provider's login. A successful login yields a
 * provider user id. If the stored LoggedUser has no account with that id, RegisterService is asked
 * to link it and answers through the OnSocialRegister methods, which set the button and hide the
 * shared progress dialog. Lifecycle calls and activity results are forwarded to the Facebook
 * UiLifecycleHelper and, while one exists, to the Twitter auth client.
 */
package com.calnolia.android.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;

import com.calnolia.android.R;
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.profile.UserManager;
import com.calnolia.android.webcalls.RegisterService;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Collections;
import java.util.List;

public class SocialLoginDialog extends DialogFragment implements RegisterService.OnSocialRegister{

    /**
     * The selected state of each button marks that provider as logged in; setFacebookButton and
     * setTwitterButton change the selected state and the label together.
     */
    private Button btnTwitterLogin, btnFbLogin;
    /**
     * One progress dialog shared by both providers; a Twitter login replaces it with a new one,
     * and the register callbacks dismiss whichever is current.
     */
    private ProgressDialog progressDialog;
    private UiLifecycleHelper uiHelper;
    private RegisterService registerService;
    /**
     * Snapshot of the stored user taken in onCreate, used for its id, its auth token and its list
     * of linked account ids.
     */
    private LoggedUser user;
    private SocialDialogListener mListener;
    /**
     * Guards the status callback in performFacebookLogin so the Graph "me" request is sent once
     * per login.
     */
    private boolean isFetching;
    /**
     * Non-null only while a Twitter authorization is under way, which also tells onActivityResult
     * whether to forward results to it.
     */
    private TwitterAuthClient twitterAuthClient;
    /**
     * Read permission requested as soon as the Facebook session opens.
     */
    private static final List<String> FRIENDS_PERMISSIONS = Collections.singletonList("user_friends");

    // Empty constructor is required for DialogFragment
    // Make sure not to add arguments to the constructor
    public SocialLoginDialog(){}

    /**
     * Callback handed to UiLifecycleHelper, so it sees session state changes from any source, not
     * only taps in this dialog.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper needs this onCreate call and the onResume, onPause, onDestroy,
        // onSaveInstanceState and onActivityResult forwards below to track the Facebook session.
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);

        registerService = new RegisterService(getActivity());
        registerService.setSocialRegisterCallback(this);

        user = UserManager.with(getActivity()).getUser();

        // Shown and dismissed at once, so the field already holds a dialog that
        // sendFacebookIdToServer can reshow with show().
        progressDialog = ProgressDialog.show(getActivity(), null,"Authorizing..", true, false);
        progressDialog.dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setCancelable(false);
        b.setTitle("Social Connect");
        b.setNeutralButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.social_login_dialog,null);
        btnTwitterLogin = (Button) rootView.findViewById(R.id.btnTwitterLogin);
        btnFbLogin = (Button) rootView.findViewById(R.id.btnFbLogin);

        // The starting button states come from sessions the SDKs already hold, not from the
        // accounts linked on the server.
        TwitterSession session = Twitter.getSessionManager().getActiveSession();
        setTwitterButton(session != null);
        setFacebookButton(Session.getActiveSession().isOpened());

        btnTwitterLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twitterLogin();
            }
        });

        btnFbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookLogin();
            }
        });

        b.setView(rootView);
        return b.create();
    }

    /**
     * The button is only ever cleared here. It is set to logged in by onFacebookRegister, after
     * the server has linked the account, or at once for an account already linked.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception){
        Log.i("SESSION", "STATE CHANGE SETTINGS: "+state.toString());

        if(exception != null){
            Log.i("EXCEPTION",exception.getMessage());
        }

        // OPENING also counts as not opened, so the button reads "Connect with Facebook" until a
        // link finishes.
        if(!state.isOpened()){
            setFacebookButton(false);
        }
    }

    private void facebookLogin(){

        //***** Logout of Facebook *****//
        if(btnFbLogin.isSelected()){
            // An existing session is closed and its cached token dropped; with no active session,
            // a new one is made active only so its token cache can be cleared.
            Session session = Session.getActiveSession();
            if (session != null) {
                if (!session.isClosed()) {
                    session.closeAndClearTokenInformation();
                }
            } else {
                session = new Session(getActivity());
                Session.setActiveSession(session);
                session.closeAndClearTokenInformation();
            }
            // The button is reset here directly rather than through the session callback.
            btnFbLogin.setSelected(false);
        }

        //***** Logout of Facebook *****//

        //***** Login to Facebook *****//
        else{
            performFacebookLogin();
        }

        //***** Login to Facebook *****//

    }

    private void performFacebookLogin(){
        // Each login fetches the user once.
        isFetching = false;
        // Built before the session opens; it is sent from inside the callback once the session is
        // open.
        final Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(SocialLoginDialog.this, FRIENDS_PERMISSIONS);
        // Passing true lets the SDK show its login UI when no cached session can be opened.
        Session.openActiveSession(getActivity(), true, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // isFetching is cleared when a login starts. Only the first opened callback of
                // each login fetches the user; later callbacks, such as those from the
                // permissions request, reset the button instead.
                if(!session.isOpened() || isFetching){
                    setFacebookButton(false);
                }else{
                    isFetching = true;
                    session.requestNewReadPermissions(newPermissionsRequest);
                    Request getMe = Request.newMeRequest(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser fuser, Response response) {
                            Log.i("FACEBOOK","onCompleted");
                            // A null user sends nothing to the server and leaves the button
                            // unchanged.
                            if(fuser != null){
                                sendFacebookIdToServer(fuser.getId());
                            }
                        }
                    });

                    // Asynchronous; the button turns logged in only after the id passes through
                    // sendFacebookIdToServer and, for a new id, the server answers.
                    getMe.executeAsync();
                }
            }
        });
    }

    private void twitterLogin(){

        //***** Logout of Twitter *****//
        if(btnTwitterLogin.isSelected()){
            // clear the default cookies
            CookieSyncManager.createInstance(getActivity());
            // removeSessionCookie clears only session cookies from the app's WebView cookie store,
            // not persistent ones.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();

            // clear the active session
            Twitter.getSessionManager().clearActiveSession();

            // logout
            Twitter.logOut();

            setTwitterButton(false);
        }
        //***** Logout of Twitter *****//

        //***** Login to Twitter *****//
        else{
            // A non-null twitterAuthClient marks an authorization in progress. A second tap
            // starts no new request. Both callbacks reset it, so the next tap signs in again.
            if(twitterAuthClient == null){
                twitterAuthClient = new TwitterAuthClient();
                // Replaces the shared progress dialog; it is dismissed here on failure, or later
                // by finishTwitterLogin or onSocialRegisterFailed.
                progressDialog = ProgressDialog.show(getActivity(),null,"Checking Twitter..", true, false);

                // authorize the Twitter account
                twitterAuthClient.authorize(getActivity(), new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {
                        // Success
                        twitterAuthClient = null;
                        final TwitterSession session = result.data;
                        if(session != null){
                            // Posted to the UI thread because loginWithTwitterToken ends in view
                            // updates.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loginWithTwitterToken(session);
                                }
                            });
                        }
                    }

                    @Override
                    public void failure(TwitterException e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                        twitterAuthClient = null;
                    }
                });
            }
        }
        //***** Login to Twitter *****//
    }

    /**
     * The Twitter user id, as a string, is checked against the user's linked accounts; a new id is
     * sent with provider code "TW", and the answer comes back through onTwitterRegister or
     * onSocialRegisterFailed.
     */
    private void loginWithTwitterToken(TwitterSession session){
        // check if the server has the Twitter account
        if(!user.hasAccountWithId(String.valueOf(session.getUserId()))){
            // if the server doesn't have the Twitter account..send it to server..
            registerService.registerSocialAccount("TW",String.valueOf(session.getUserId()),
                    user.getId(), user.getToken().auth_token);
        }
        else{
            // Already linked, so no server call: only the button and the progress dialog change.
            finishTwitterLogin();
        }
    }

    /**
     * facebookLogin reads isSelected to choose between logout and login, so this setter is what
     * switches the next tap's action.
     */
    private void setFacebookButton(boolean isLogged){
        btnFbLogin.setSelected(isLogged);
        btnFbLogin.setText((isLogged) ? "Logout of Facebook" : "Connect with Facebook");
    }

    /**
     * Facebook counterpart of loginWithTwitterToken, using provider code "FB".
     */
    private void sendFacebookIdToServer(String id){
        // Already-linked ids send no request and show no progress; the button shows logged in.
        if(!user.hasAccountWithId(id)) {
            // Reshows the dialog made in onCreate, or the latest one made by a Twitter login.
            progressDialog.show();
            registerService.registerSocialAccount("FB",id, user.getId(), user.getToken().auth_token);
        } else {
            setFacebookButton(true);
        }
    }

    /**
     * Set by the host to learn when the dialog goes away.
     */
    public void setSocialDialogListener(SocialDialogListener listener){
        mListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded only while a Twitter authorization is pending; after its callbacks reset the
        // field, results go to the Facebook helper alone.
        if(twitterAuthClient != null){
            twitterAuthClient.onActivityResult(requestCode,resultCode,data);
        }

        // Facebook login results reach the active session through this call.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    private void setTwitterButton(boolean isLogged){
        btnTwitterLogin.setSelected(isLogged);
        btnTwitterLogin.setText((isLogged) ? "Logout of Twitter" : "Connect with Twitter");
    }

    public interface SocialDialogListener{
        void onSocialDialogDismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // With no listener set, nothing beyond the base dismissal happens.
        if(mListener != null){
            user = null;
            mListener.onSocialDialogDismiss();
        }
    }

    /**
     * Shared by the already-linked path and onTwitterRegister.
     */
    private void finishTwitterLogin(){
        setTwitterButton(true);
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onTwitterRegister() {
        finishTwitterLogin();
    }

    @Override
    public void onFacebookRegister() {
        // Facebook counterpart of finishTwitterLogin.
        setFacebookButton(true);
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onSocialRegisterFailed(String message) {
        // A failure leaves the button unselected, so another tap retries the login.
        Log.e("SOCIAL","ERROR: "+message);
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
}
