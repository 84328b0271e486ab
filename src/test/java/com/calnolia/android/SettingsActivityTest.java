/*
 * Robolectric tests of the settings screen and the first-run Social Connect prompt against the
 * test API server, each starting from a fresh login. They drive the screens through clicks and
 * dialog views, then check the outcome in button texts, saved preferences, started intents and
 * alice's profile as the server returns it. Work that finishes on other threads is awaited with
 * waitUntil and the conditions that textIs builds. dialogView and croutonShown run the main looper
 * first, so posted dialogs and Croutons are in place before they are searched.
 */
package com.calnolia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.calnolia.android.helpers.AppPrefs;
import com.calnolia.android.nonlogged.PrivacyPolicy;
import com.twitter.sdk.android.Twitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends StandInTest {

    /**
     * Set by each test through openSettings; dialogView and croutonShown read it.
     */
    private SettingsActivity settings;

    @Test
    public void linkAndUnlinkFacebookAndTwitter() throws Exception {
        settings = openSettings("alice");
        final Button fb = (Button) settings.findViewById(R.id.btnFbLogin);
        fb.performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The link is checked on the server's copy of alice's profile rather than in the
                // app, and the button text only after it appears there.
                return aliceProfile().contains("\"socialAccountId\":\"10001\"");
            }
        });
        assertEquals("Logout of Facebook", fb.getText().toString());
        fb.performClick();
        // Unlinking Facebook also completes later, so the test waits on the button text.
        waitUntil(textIs(fb, "Connect with Facebook"));

        final Button tw = (Button) settings.findViewById(R.id.btnTwitterLogin);
        tw.performClick();
        // Taken right after the tap, the latest dialog is the progress dialog of the Twitter
        // check; it must be closed once the button flips.
        ProgressDialog checking = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Checking Twitter..", shadowOf(checking).getMessage().toString());
        waitUntil(textIs(tw, "Logout of Twitter"));
        assertFalse(checking.isShowing());
        assertTrue(aliceProfile().contains("\"socialAccountId\":\"20001\""));
        // Unlinking Twitter takes effect at once: the text changes with no wait and the Twitter
        // session is cleared.
        tw.performClick();
        assertEquals("Connect with Twitter", tw.getText().toString());
        assertNull(Twitter.getSessionManager().getActiveSession());
        // The next tap signs in again.
        tw.performClick();
        waitUntil(textIs(tw, "Logout of Twitter"));
    }

    @Test
    public void twitterAccountOfAnotherUserIsRefusedAndTheCheckClosesUnlinked() throws Exception {
        // bob links the Twitter account the sign-in stand-in signs in as.
        HttpURLConnection link = (HttpURLConnection) new URL(server.baseUrl()
                + "users/2/linksocialaccount?socialAccountId=20001&socialAccountType=TW&auth_token=seed-token-bob").openConnection();
        // Linking the Twitter account 20001 to user 2 with bob's token before alice tries makes it
        // belong to another user.
        link.setRequestMethod("POST");
        assertEquals(200, link.getResponseCode());

        settings = openSettings("alice");
        Button tw = (Button) settings.findViewById(R.id.btnTwitterLogin);
        tw.performClick();
        // Final so that the polling condition can read it; the check must close the dialog even
        // though linking fails.
        final Dialog checking = ShadowDialog.getLatestDialog();
        assertTrue(checking.isShowing());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !checking.isShowing();
            }
        });
        // The refusal leaves the button in its connect state and alice's profile without the
        // account.
        assertEquals("Connect with Twitter", tw.getText().toString());
        assertFalse(aliceProfile().contains("\"socialAccountId\":\"20001\""));
    }

    @Test
    public void changePasswordRefusesAMismatchThenUpdates() throws Exception {
        settings = openSettings("alice");
        // The change email button opens the dialog tagged "changePassword", which holds both the
        // email and the password fields.
        settings.findViewById(R.id.btnChangeEmail).performClick();
        View dialog = dialogView("changePassword");
        EditText pass = (EditText) dialog.findViewById(R.id.txtChangePassword);
        EditText conf = (EditText) dialog.findViewById(R.id.txtConfPasswordChange);
        pass.setText("newpass1");
        conf.setText("newpass2");
        dialog.findViewById(R.id.btnChangePassword).performClick();
        // With "newpass1" against "newpass2", the mismatch is reported as the error of the
        // confirmation field.
        assertEquals("Passwords do not match", conf.getError().toString());

        conf.setText("newpass1");
        ((EditText) dialog.findViewById(R.id.txtChangeEmail)).setText("alice@example.org");
        // The second submit has matching passwords and a new email, so the update reaches the
        // server.
        dialog.findViewById(R.id.btnChangePassword).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Succeeds once a Crouton reading "Updated" is anywhere in the settings window.
                return croutonShown("Updated");
            }
        });
        assertTrue(aliceProfile().contains("alice@example.org"));
        // logIn waits until the login screen starts the main screen, so it returns only after
        // "newpass1" is accepted.
        assertNotNull(logIn("alice", "newpass1"));
    }

    @Test
    public void notificationSwitchesAreSavedAndTheOtherItemsOpenTheirScreens() throws Exception {
        settings = openSettings("alice");
        settings.findViewById(R.id.btnNotifications).performClick();
        View dialog = dialogView("notifications");
        ((Switch) dialog.findViewById(R.id.switch_newFollower)).setChecked(false);
        ((Switch) dialog.findViewById(R.id.switchMixTop10)).setChecked(false);
        // No save step is needed: the switches write through as they are toggled, turning off
        // entries 1 and 7 while entry 0 stays on.
        boolean[] saved = AppPrefs.get().getNotificationSettings();
        assertFalse(saved[1]);
        assertFalse(saved[7]);
        assertTrue(saved[0]);

        settings.findViewById(R.id.btnSupport).performClick();
        // The mail intent is wrapped in EXTRA_INTENT of the started intent, as a chooser does.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The scheme-specific part of the SENDTO data is the address; the body carries the logged
        // user's name.
        assertEquals("support@calnolia.com", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Username: alice"));

        settings.findViewById(R.id.btnWebsite).performClick();
        Intent web = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.calnolia.com/", web.getDataString());

        settings.findViewById(R.id.btnPrivacy).performClick();
        assertEquals(PrivacyPolicy.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.btnTutorial).performClick();
        // The tutorial is added by a fragment transaction, so the looper must run before looking
        // up its tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("tutorial"));
    }

    @Test
    public void socialConnectPromptOnFirstRunLinksTwitterThenShowsTheTutorial() throws Exception {
        // Unlike openMain, this leaves the first-run flag as the login set it, so the following
        // section shows the Social Connect prompt.
        Intent mainIntent = logIn("alice", "alice123");
        MainLoggedInActivity main = Robolectric.buildActivity(MainLoggedInActivity.class, mainIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment following = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // The prompt is a child fragment of the following section, tagged "socialDialog".
        DialogFragment prompt = (DialogFragment) following.getChildFragmentManager().findFragmentByTag("socialDialog");
        assertNotNull(prompt);

        final Button tw = (Button) prompt.getDialog().findViewById(R.id.btnTwitterLogin);
        tw.performClick();
        waitUntil(textIs(tw, "Logout of Twitter"));
        assertTrue(aliceProfile().contains("\"socialAccountId\":\"20001\""));

        // Dismissing the prompt clears showSocialLogin and shows the tutorial in the same child
        // fragment manager.
        prompt.getDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPrefs.get().showSocialLogin());
        assertNotNull(following.getChildFragmentManager().findFragmentByTag("tutorial"));
    }

    @Test
    public void socialConnectPromptShowsALinkedFacebookAndConnectsBothAgainAfterLoggingOut() throws Exception {
        // Links Facebook for alice on the server before she logs in; the reply body must echo the
        // account id.
        assertTrue(serverCall("POST", "users/1/linksocialaccount?socialAccountId=10001&socialAccountType=FB"
                + "&auth_token=seed-token-alice").contains("10001"));
        Intent mainIntent = logIn("alice", "alice123");
        MainLoggedInActivity main = Robolectric.buildActivity(MainLoggedInActivity.class, mainIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment following = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        Dialog prompt = ((DialogFragment) following.getChildFragmentManager().findFragmentByTag("socialDialog")).getDialog();
        // Twitter first, then Facebook: each button is connected, disconnected and connected
        // again, waiting on its text each time.
        for (int id : new int[] {R.id.btnTwitterLogin, R.id.btnFbLogin}) {
            Button button = (Button) prompt.findViewById(id);
            // Gives the name in the button texts, e.g. btnFbLogin waits for "Logout of Facebook".
            String site = id == R.id.btnFbLogin ? "Facebook" : "Twitter";
            button.performClick();
            waitUntil(textIs(button, "Logout of " + site));
            button.performClick();
            waitUntil(textIs(button, "Connect with " + site));
            button.performClick();
            waitUntil(textIs(button, "Logout of " + site));
        }
    }

    /**
     * Passwords follow the name plus "123" pattern, e.g. alice logs in with "alice123".
     */
    private SettingsActivity openSettings(String userName) throws Exception {
        logIn(userName, userName + "123");
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private View dialogView(String tag) {
        // The dialog fragment is shown through a transaction, so the looper runs before the lookup
        // by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /**
     * Runs the looper first, so a Crouton whose display is still pending is in the window.
     */
    private boolean croutonShown(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return findText(settings.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search of the view tree for a TextView with exactly this text; a match counts
     * whether or not it is shown.
     */
    private static boolean findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (findText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The text is read on every poll of waitUntil, so the condition follows changes made after it
     * was built.
     */
    private static Callable<Boolean> textIs(final TextView view, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(view.getText().toString());
            }
        };
    }

    private String aliceProfile() throws Exception {
        // Reads user 1 with alice's own token, as the server returns it.
        InputStream in = new URL(server.baseUrl() + "users/1?auth_token=seed-token-alice").openStream();
        try {
            // The "\A" delimiter makes the whole body one token; an empty body would make next()
            // throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }
}
