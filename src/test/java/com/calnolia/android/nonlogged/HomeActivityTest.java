/*
 * Drives the screen shown to signed-out users through Robolectric and checks where each start
 * leads. The login button opens the login screen. A first start with no stored push key registers
 * one. A stored id and token either sign in on their own or, when the server refuses the token,
 * leave the user on this screen with a message. Each test builds the activity with setup(), which
 * takes it through to resumed, and then reads the intents it started from its shadow.
 */
package com.calnolia.android.nonlogged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.StandInTest;
import com.calnolia.android.helpers.AppPrefs;
import com.calnolia.android.helpers.GCMUtilities;
import com.calnolia.android.profile.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends StandInTest {

    @Test
    public void loginButtonOpensLoginWhichRejectsAnEmptyUserName() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btnLogin).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        login.findViewById(R.id.btnSubmit).performClick();
        EditText userName = (EditText) login.findViewById(R.id.editUsername);
        // An empty user name is caught on the login screen itself: the click sets the field's
        // error to the validation string, with no waiting needed.
        assertEquals(login.getString(R.string.validation_username), userName.getError().toString());
    }

    @Test
    public void firstStartRegistersForPushAndStoresTheKey() throws Exception {
        // The key starts empty, so setup() below takes the registration path; the latest dialog
        // after setup is taken as the initializing one, and its closing is the point the test
        // waits for.
        assertEquals("", GCMUtilities.getRegistrationKey(app));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final Dialog initializing = ShadowDialog.getLatestDialog();
        waitUntil(() -> !initializing.isShowing());

        assertFalse(GCMUtilities.getRegistrationKey(app).isEmpty());
        // Nothing saved to log in with: the user stays on Home.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void resumeLogsInWithTheSavedIdAndToken() throws Exception {
        // With a push key, an id and a token stored before setup, the screen signs in without any
        // tap; peek ends the wait once an activity is queued and leaves it queued for the get
        // below.
        GCMUtilities.saveGcmKey(app, "gcm-key", true);
        AppPrefs.get().saveId("1");
        AppPrefs.get().saveToken("seed-token-alice");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);

        Intent main = shadowOf(home).getNextStartedActivity();
        assertEquals(MainLoggedInActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("alice", UserManager.with(app).getUser().getUserName());
        assertEquals("seed-token-alice", UserManager.with(app).getUser().getToken().auth_token);
    }

    @Test
    public void aRejectedSavedTokenAsksToLogInAgain() throws Exception {
        GCMUtilities.saveGcmKey(app, "gcm-key", true);
        AppPrefs.get().saveId("1");
        AppPrefs.get().saveToken("revoked-token");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The wait needs the server's refusal text to reach the screen; no activity is started
        // afterwards.
        waitUntil(() -> shows(home, "Auth token invalid, please login again"));

        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
