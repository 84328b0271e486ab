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
import com.calnolia.android.helpers.AppPrefs;
import com.calnolia.android.profile.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StandInTest {

    @Test
    public void logInOpensTheMainScreenWithTheUserSaved() throws Exception {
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

        assertTrue(login.findViewById(R.id.btnSubmit).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", AppPrefs.get().getToken());
    }

    @Test
    public void closingTheScreenDuringALoginClosesItsDialog() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.editUsername)).setText("alice");
        ((EditText) login.findViewById(R.id.editPassword)).setText("alice123");
        login.findViewById(R.id.btnSubmit).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
    }
}
