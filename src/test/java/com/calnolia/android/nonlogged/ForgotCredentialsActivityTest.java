/*
 * Checks the forgot-credentials screen opened from the login screen's link. A known email gets the
 * server's confirmation and empties the field, a malformed one is rejected on the spot with a
 * field error, and a well-formed unknown one waits for the server's message.
 */
package com.calnolia.android.nonlogged;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.calnolia.android.R;
import com.calnolia.android.StandInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgotCredentialsActivityTest extends StandInTest {

    /** Opens the screen the way the user does: the "forgot" link of the login screen. */
    private ForgotCredentialsActivity openFromLogin() {
        // The activity is built from the intent the login link actually starts, so any extras the
        // login screen adds are included.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txtForgotPwd).performClick();
        Intent started = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(ForgotCredentialsActivity.class, started).setup().get();
    }

    @Test
    public void anEmailOfAnAccountSendsItsUserName() throws Exception {
        ForgotCredentialsActivity forgot = openFromLogin();
        EditText email = (EditText) forgot.findViewById(R.id.txtForgotPassword);
        email.setText("alice@example.com");
        forgot.findViewById(R.id.btnSubmit).performClick();
        waitUntil(() -> shows(forgot, "Please check you email to reset your password."));

        // Once the request succeeds the email field is emptied.
        assertEquals("", email.getText().toString());
    }

    @Test
    public void aBadEmailShowsItsError() throws Exception {
        ForgotCredentialsActivity forgot = openFromLogin();
        EditText email = (EditText) forgot.findViewById(R.id.txtForgotPassword);
        email.setText("alice@");
        forgot.findViewById(R.id.btnSubmit).performClick();
        // The format error is read right after the click without waiting, so it is set on the
        // field itself, not taken from a server reply.
        assertEquals("Must be a valid email address", email.getError().toString());

        // Well formed, but no account uses it: the server says so.
        email.setText("nobody@example.com");
        forgot.findViewById(R.id.btnSubmit).performClick();
        waitUntil(() -> shows(forgot, "No account uses this email address"));
    }
}
