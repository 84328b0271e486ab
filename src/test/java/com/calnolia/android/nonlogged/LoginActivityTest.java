package com.calnolia.android.nonlogged;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.StandInTest;
import com.calnolia.android.helpers.AppPrefs;
import com.calnolia.android.profile.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StandInTest {

    @Test
    public void logInOpensTheMainScreenWithTheUserSaved() throws Exception {
        Intent main = logIn("alice", "alice123");
        assertEquals(MainLoggedInActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("1", AppPrefs.get().getId());
        assertEquals("alice", UserManager.with(app).getUser().getUserName());
    }
}
