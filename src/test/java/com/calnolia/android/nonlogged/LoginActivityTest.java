/*
 * Exercises sign-in both through the login screen and through the service class it is built on.
 * Screen tests type into the fields, press submit and wait for either a started activity or a
 * message. The service test drives one service object through back-to-back logins, then through a
 * token check and a password reminder sent together, each answer arriving through its own
 * callback. The last test checks that destroying the screen mid-request closes its progress
 * dialog.
 */
package com.calnolia.android.nonlogged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.StandInTest;
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.helpers.AppPrefs;
import com.calnolia.android.profile.UserManager;
import com.calnolia.android.webcalls.LoginService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StandInTest {

    @Test
    public void logInOpensTheMainScreenWithTheUserSaved() throws Exception {
        // logIn returns the intent of the screen started after signing in; the saved id "1" and
        // the user name belong to the seeded account.
        Intent main = logIn("alice", "alice123");
        assertEquals(MainLoggedInActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("1", AppPrefs.get().getId());
        assertEquals("alice", UserManager.with(app).getUser().getUserName());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editUsername)).setText("alice");
        ((EditText) login.findViewById(R.id.editPassword)).setText("wrong");
        login.findViewById(R.id.btnSubmit).performClick();
        waitUntil(() -> shows(login, "Invalid username or password"));

        // After a refusal the submit button is enabled again and no token has been stored, so the
        // user can retry at once.
        assertTrue(login.findViewById(R.id.btnSubmit).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", AppPrefs.get().getToken());
    }

    @Test
    public void oneLoginServiceLogsInAgainAndKeepsOverlappingCallsApart() throws Exception {
        LoginService service = new LoginService(app);
        final List<String> got = new ArrayList<>();
        service.setLoginCallback(new LoginService.OnLoginCallback() {
            @Override public void onLoginSuccess(LoggedUser user) {
                // Records the user name and the token's length; both logins expect a 32-character
                // token, so the list reads "[alice 32, bob 32]".
                got.add(user.getUserName() + " " + user.getToken().auth_token.length());
            }
            @Override public void onLoginFailed(String message) { got.add(message); }
        });
        service.login("alice", "alice123", "d", "g");
        // Waiting for the first answer before the second login means the service is reused after a
        // completed call, not while one is running.
        waitUntil(() -> got.size() == 1);
        service.login("bob", "bob123", "d", "g");
        waitUntil(() -> got.size() == 2);
        assertEquals("[alice 32, bob 32]", got.toString());

        // A token check and a forgot request sent together each get their own answer.
        service.setTokenCheckCallback(valid -> got.add("valid " + valid));
        service.setForgotPasswordListener(new LoginService.ForgotPasswordListener() {
            @Override public void onForgotPassword() { got.add("sent"); }
            @Override public void onForgotError(String message) { got.add(message); }
        });
        service.checkValidToken("seed-token-alice");
        service.forgotPassword("alice@example.com");
        waitUntil(() -> got.size() == 4);
        // containsAll leaves the order of the two answers open, since either may come back first;
        // on failure the message shows the whole list.
        assertTrue(got.toString(), got.containsAll(Arrays.asList("valid true", "sent")));
    }

    @Test
    public void closingTheScreenDuringALoginClosesItsDialog() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.editUsername)).setText("alice");
        ((EditText) login.findViewById(R.id.editPassword)).setText("alice123");
        login.findViewById(R.id.btnSubmit).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is already showing straight after the click, before any reply.
        assertTrue(progress.isShowing());

        // Taking the controller through pause, stop and destroy while the request is outstanding
        // must dismiss that dialog.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
    }
}
