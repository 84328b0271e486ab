/*
 * Settings screen that links the signed-in user's Facebook and Twitter identities to their
 * account, and also offers logout, a support email, the website, the privacy policy, the tutorial,
 * and notification and email/password dialogs. Facebook state comes from UiLifecycleHelper through
 * the shared status callback into onSessionStateChange. From there a Graph "me" request runs, and
 * RegisterService is called when the returned id is not yet on the user. Twitter goes from
 * TwitterAuthClient through loginWithTwitterToken to the same service. RegisterService answers
 * through the OnSocialRegister and OnRegisterCallback methods, which close the progress dialog,
 * show a message or finish. When started with the fbLogin or twLogin extra, the screen scrolls to
 * the bottom and finishes with RESULT_OK once that network is linked.
 */
package com.calnolia.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ScrollView;

import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.nonlogged.PrivacyPolicy;
import com.calnolia.android.notifications.NotificationSettingsDialog;
import com.calnolia.android.profile.EditPasswordFragment;
import com.calnolia.android.profile.UserManager;
import com.calnolia.android.webcalls.LoginService;
import com.calnolia.android.webcalls.RegisterService;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, RegisterService.OnSocialRegister, EditPasswordFragment.EditEmailPasswordListener, RegisterService.OnRegisterCallback {

    private Button btnFbLogin, btnTWLogin, btnLogout, btnSupport, btnWebsite, btnPrivacy, btnEditEmail, btnNotifications, btnTutorial;
    /**
     * The only permission requested when opening a Facebook session in manualFbLogin.
     */
    private static final List<String> FRIENDS_PERMISSIONS = Arrays.asList("user_friends");
    private TwitterAuthClient twitterAuthClient;
    /**
     * Read once in onCreate; the linking, logout, support email and edit paths all dereference it,
     * so it must be non-null from then on.
     */
    private LoggedUser user;
    /**
     * Shown only on the Twitter path. It is dismissed by the authorization failure callback,
     * finishTwitterLogin or onSocialRegisterFailed.
     */
    private ProgressDialog progressDialog;
    private RegisterService registerService;
    /**
     * Taken from the intent extras. When true, a successful link of that network ends the activity
     * with RESULT_OK instead of leaving the screen open.
     */
    private boolean fbLogin, twLogin;
    /**
     * Must see every lifecycle call; onResume, onPause, onActivityResult, onDestroy and
     * onSaveInstanceState all forward to it.
     */
    private UiLifecycleHelper uiHelper;

    /**
     * Shared by uiHelper and the open request in manualFbLogin, so both routes end in
     * onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState sessionState, Exception e) {
            onSessionStateChange(session, sessionState, e);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fbLogin = getIntent().getBooleanExtra("fbLogin", false);
        twLogin = getIntent().getBooleanExtra("twLogin", false);
        final ScrollView scroller = (ScrollView)findViewById(R.id.settingsScroller);
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        btnLogout = (Button) findViewById(R.id.btnLogout);
        btnTWLogin = (Button) findViewById(R.id.btnTwitterLogin);
        btnSupport = (Button) findViewById(R.id.btnSupport);
        btnWebsite = (Button) findViewById(R.id.btnWebsite);
        btnPrivacy = (Button) findViewById(R.id.btnPrivacy);
        btnEditEmail = (Button) findViewById(R.id.btnChangeEmail);
        btnNotifications = (Button) findViewById(R.id.btnNotifications);
        btnFbLogin = (Button) findViewById(R.id.btnFbLogin);
        btnTutorial = (Button) findViewById(R.id.btnTutorial);

        registerService = new RegisterService(this);
        registerService.setSocialRegisterCallback(this);
        registerService.setRegisterCallback(this);
        user = UserManager.with(this).getUser();

        btnLogout.setOnClickListener(this);
        btnTWLogin.setOnClickListener(this);
        btnSupport.setOnClickListener(this);
        btnWebsite.setOnClickListener(this);
        btnPrivacy.setOnClickListener(this);
        btnEditEmail.setOnClickListener(this);
        btnNotifications.setOnClickListener(this);
        btnFbLogin.setOnClickListener(this);
        btnTutorial.setOnClickListener(this);

        // Initial button states reflect whatever sessions the two SDKs already hold when the
        // screen opens.
        final TwitterSession session = Twitter.getSessionManager().getActiveSession();
        setTwitterButton(session != null);
        setFacebookButton(Session.getActiveSession().isOpened());

        if (fbLogin || twLogin){
           // Posting defers the scroll until after layout, so fullScroll sees the full content
           // height and lands on the social buttons.
           scroller.post(new Runnable() {
               @Override
               public void run() {
                   scroller.fullScroll(View.FOCUS_DOWN);
               }
           });
        }

    }

    /**
     * An opened state marks the button and starts the user-id lookup. CLOSED_LOGIN_FAILED
     * additionally shows an alert, and any other state just resets the button. Opened is read from
     * the state argument, while the failure check reads session.getState().
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {

        if (exception != null) {
            // The exception is only logged; the state handling below still runs.
            Log.e("EXCEPTION", exception.getMessage());
        }

        if (state.isOpened()) {
            setFacebookButton(true);
            getFbUserId(session);
        } else if (session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)){
            Crouton.makeText(this, "Facebook Connect error", Style.ALERT).show();
            setFacebookButton(false);
        }else {
            setFacebookButton(false);
        }

    }

    private void getFbUserId(final Session session) {
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                // Drops the result if the active session was replaced or closed while the request
                // was in flight, or if no user came back.
                if (session == Session.getActiveSession() && user != null) {
                    sendFacebookIdToServer(user.getId());
                }
            }
        });

        Request.executeBatchAsync(request);
    }

    /**
     * For an id not yet on the user, registers it as "FB" with the user's id and auth token, and
     * the finish then comes from onFacebookRegister. For an already-linked id, it finishes at
     * once, but only in fbLogin mode.
     */
    private void sendFacebookIdToServer(String id) {

        if (!user.hasAccountWithId(id)) {
            registerService.registerSocialAccount("FB", id, user.getId(), user.getToken().auth_token);
        } else {

            if (fbLogin) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret;

        switch (item.getItemId()) {


            // The action bar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();

                ret = true;

                break;

            default:
                ret = super.onOptionsItemSelected(item);

                break;
        }

        return ret;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnTutorial:

                showTutorial();

                break;

            case R.id.btnPrivacy:

                startActivity(new Intent(this, PrivacyPolicy.class));

                break;

            case R.id.btnWebsite:

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_url))));


                break;

            case R.id.btnSupport:

                sendEmail();

                break;

            case R.id.btnChangeEmail:

                editPasswordDialog();

                break;

            case R.id.btnNotifications:

                editNotificationsDialog();

                break;

            case R.id.btnLogout:

                logout();

                break;

            case R.id.btnFbLogin:

                facebookLogin();

                break;

            case R.id.btnTwitterLogin:

                twitterLogin();

                break;

            default:
                break;
        }

    }

    /**
     * Removing any earlier "tutorial" fragment in the same transaction keeps at most one copy on
     * screen. The back-stack entry lets back dismiss it. editPasswordDialog and
     * editNotificationsDialog follow the same pattern with their own tags.
     */
    private void showTutorial() {

        DialogFragment tutorial;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("tutorial");

        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        tutorial = new Tutorial();
        tutorial.show(ft, "tutorial");

    }

    /**
     * The button's selected flag, set by setFacebookButton, is the logged-in test here. When
     * selected, token information is cleared: an open session is closed, and if none is active, a
     * new one is made active and closed so cached tokens are cleared too. When not selected, a
     * fresh login starts.
     */
    private void facebookLogin() {

        if (btnFbLogin.isSelected()) {

            Session session = Session.getActiveSession();

            if (session != null) {
                if (!session.isClosed()) {
                    session.closeAndClearTokenInformation();
                }
            } else {
                session = new Session(this);
                Session.setActiveSession(session);
                session.closeAndClearTokenInformation();
            }
            // Only the selected flag is reset here; the button text is left as it is.
            btnFbLogin.setSelected(false);

        } else {
            manualFbLogin();
        }

    }

    private void manualFbLogin() {

        // Uses the shared callback, so the result of this login reaches onSessionStateChange.
        Session.OpenRequest openRequest = new Session.OpenRequest(this);
        openRequest.setPermissions(FRIENDS_PERMISSIONS);
        openRequest.setCallback(callback);

        Session session = new Session.Builder(this).build();
        // The session is made active and opened only when it starts in CREATED; any other starting
        // state leaves the login untouched.
        if (SessionState.CREATED.equals(session.getState())) {
            Session.setActiveSession(session);
            session.openForRead(openRequest);
        }

    }

    /**
     * The selected flag doubles as the logged-in state that twitterLogin reads on the next tap.
     */
    private void setTwitterButton(boolean isLogged) {
        btnTWLogin.setSelected(isLogged);
        btnTWLogin.setText(isLogged ? "Logout of Twitter" : "Connect with Twitter");
    }

    private void setFacebookButton(boolean isLogged) {
        btnFbLogin.setSelected(isLogged);
        btnFbLogin.setText(isLogged ? "Logout of Facebook" : "Connect with Facebook");
    }

    private void sendEmail() {

        // ACTION_SENDTO with a mailto URI limits the choices to email apps, and createChooser lets
        // the user pick one.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.support_email), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "New Support Request");

        // The HTML body is converted to styled text so the bold heading and line breaks render in
        // the mail app.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(formatSupportEmail()));

        startActivity(Intent.createChooser(emailIntent, "Email:"));

    }

    /**
     * Produces a "Basic Info" heading, then lines for username, device type Android, OS release,
     * manufacturer and model (for example "Acme - X1"), and the app version. Two breaks and a
     * prompt asking the user to describe the problem follow.
     */
    private String formatSupportEmail() {

        String username = user.getUserName(),
                version = "0.97";

        StringBuilder sb = new StringBuilder();

        sb.append("<b><u>Basic Info</u></b>")
                .append("<br/>")
                .append("Username: ").append(username)
                .append("<br/>")
                .append("Device Type: ")
                .append("Android")
                .append(" <br/>")
                .append("Device Version: ").append(Build.VERSION.RELEASE)
                .append("<br/>")
                .append("Device Make: ").append(Build.MANUFACTURER).append(" - ").append(Build.MODEL)
                .append("<br/>")
                .append("App Version: ").append(version)
                .append("<br/>")
                .append("<br/>")
                .append("Please describe your problem: ")
                .append("<br/>")
                .append("<br/>");

        return sb.toString();

    }

    private void twitterLogin() {
        if (btnTWLogin.isSelected()) {
            // The cookie sync instance is created before CookieManager is used. Session cookies
            // are then removed along with the Twitter session, so the next sign-in does not reuse
            // the old web login.
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            Twitter.getSessionManager().clearActiveSession();
            Twitter.logOut();
            setTwitterButton(false);
        } else {

            // A non-null client means authorization is under way. Both callbacks reset it, so the
            // next tap signs in again.
            if (twitterAuthClient == null) {

                twitterAuthClient = new TwitterAuthClient();
                // The last argument makes the dialog non-cancelable, so it stays up until a
                // callback or a register result dismisses it.
                progressDialog = ProgressDialog.show(SettingsActivity.this, null, "Checking Twitter..", true, false);
                // Authorization runs through another activity; its result comes back via
                // onActivityResult, which forwards it to this client while it is non-null.
                twitterAuthClient.authorize(this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> sessionResult) {
                        twitterAuthClient = null;
                        final TwitterSession session = sessionResult.data;

                        if (session != null) {
                            // Posted to the UI thread because the next steps touch the buttons,
                            // the dialog and the activity result.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loginWithTwitterToken(session);
                                }
                            });
                        }
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        twitterAuthClient = null;
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Log.e("TWITTER", "Error: " + exception.getLocalizedMessage());
                    }

                });

            }

        }
    }

    /**
     * The numeric Twitter id is turned into a string for both the lookup and the registration, for
     * example 12345 becomes "12345". Already-linked ids skip the server call.
     */
    private void loginWithTwitterToken(TwitterSession session) {
        if (!user.hasAccountWithId(String.valueOf(session.getUserId()))) {
            registerService.registerSocialAccount("TW", String.valueOf(session.getUserId()), user.getId(), user.getToken().auth_token);
        } else {
            finishTwitterLogin();
        }
    }

    /**
     * The server logout is fired without waiting for its result. RESULT_OK tells the caller to act
     * on the logout, and the zero transitions remove the closing animation.
     */
    private void logout() {
        logoutApi();
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(0, 0);
    }

    private void logoutApi() {
        // Offline, the server logout is skipped and only the local finish happens.
        if (Utilities.hasNetworkConnection(this)) {
            LoginService loginService = new LoginService(this);
            loginService.logout(user.getToken().auth_token);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Twitter client gets results only while an authorization is pending. uiHelper always
        // gets them, so a Facebook login result is processed.
        if (twitterAuthClient != null) {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
        // Drops any queued Crouton messages bound to this activity so none appear after it is
        // paused.
        Crouton.clearCroutonsForActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        uiHelper.onSaveInstanceState(savedState);
    }

    /**
     * Reached both from the already-linked path and from onTwitterRegister after a successful
     * registration.
     */
    private void finishTwitterLogin() {

        setTwitterButton(true);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (twLogin) {
            setResult(RESULT_OK);
            finish();
        }

    }

    @Override
    public void onTwitterRegister() {
        finishTwitterLogin();
    }

    /**
     * No progress dialog is shown on the Facebook path, so there is nothing to dismiss here.
     */
    @Override
    public void onFacebookRegister() {
        if (fbLogin) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onSocialRegisterFailed(String errorMsg) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * These two callbacks report the result of the email/password edit sent by onEditInfoListener.
     */
    @Override
    public void onRegisterSuccess(JSONObject result) {
        Crouton.makeText(this, "Updated", Style.CONFIRM).show();
    }

    @Override
    public void onRegisterFailed(String errorMessage) {
        Crouton.makeText(this, errorMessage, Style.ALERT).show();
    }

    private void editPasswordDialog() {

        DialogFragment edit;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("changePassword");

        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        edit = new EditPasswordFragment();
        edit.show(ft, "changePassword");

    }

    private void editNotificationsDialog() {

        DialogFragment edit;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("notifications");

        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        edit = new NotificationSettingsDialog();
        edit.show(ft, "notifications");


    }

    @Override
    public void onEditInfoListener(String password, String email) {

        if (Utilities.hasNetworkConnection(this) && !(TextUtils.isEmpty(password) && TextUtils.isEmpty(email))
                ) {

            HashMap<String, String> reqBody = new HashMap<String, String>();

            if (!TextUtils.isEmpty(email)) {
                reqBody.put("email", email);
            }
            if (!TextUtils.isEmpty(password)) {
                reqBody.put("password", password);
            }

            registerService.setInEditMode(user.getToken().auth_token);
            registerService.register(null, reqBody);

        }

    }
}
