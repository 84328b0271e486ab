package com.calnolia.android.profile;

import static com.calnolia.android.profile.MyProfileFragmentTest.list;
import static com.calnolia.android.profile.MyProfileFragmentTest.loaded;
import static com.calnolia.android.profile.MyProfileFragmentTest.page;
import static com.calnolia.android.profile.MyProfileFragmentTest.showFollowPager;
import static com.calnolia.android.profile.MyProfileFragmentTest.textIs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.StandInTest;
import com.calnolia.android.helpers.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FollowListsTest extends StandInTest {

    private MainLoggedInActivity main;

    @Test
    public void followersPageOnAndFollowingFromThemReloadsTheFollowingList() throws Exception {
        Fragment follow = openFollowPager();
        final ListView followers = list(page(follow, 0).getView());
        final ListView following = list(page(follow, 1).getView());
        waitUntil(countIs(followers, 10));
        waitUntil(countIs(following, 3));

        // Scrolling to the end asks for the next page: twelve followers in all.
        followers.setSelection(9);
        waitUntil(countIs(followers, 12));

        // The newest follower, mia, is not followed back yet.
        followers.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        final TextView button = (TextView) followers.getChildAt(0).findViewById(R.id.btnFollow);
        assertEquals("Follow", button.getText().toString());
        button.performClick();
        waitUntil(textIs(button, "Following"));
        assertTrue(button.isEnabled());
        waitUntil(countIs(following, 4));
    }

    @Test
    public void aRowFollowRefusedByTheServerShowsItsMessage() throws Exception {
        Fragment follow = openFollowPager();
        final ListView followers = list(page(follow, 0).getView());
        waitUntil(countIs(followers, 10));
        // The rows ask for the next page once laid out; it must be in before the tap, as one
        // ApiRequest serves both and reports every reply under its latest action.
        followers.setSelection(9);
        waitUntil(countIs(followers, 12));
        followers.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        // The session ends on the server, as after a log out elsewhere.
        HttpURLConnection logout = (HttpURLConnection) new URL(server.baseUrl()
                + "tokens?auth_token=" + AppPrefs.get().getToken()).openConnection();
        logout.setRequestMethod("DELETE");
        assertEquals(200, logout.getResponseCode());

        followers.getChildAt(0).findViewById(R.id.btnFollow).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(main.getWindow().getDecorView(), "Invalid or missing auth_token, please log in again");
            }
        });
    }

    private Fragment openFollowPager() throws Exception {
        main = openMain("alice");
        main.findViewById(R.id.btn_menu_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MyProfileFragment profile = (MyProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        waitUntil(loaded(profile));
        shadowOf(Looper.getMainLooper()).idle();
        return showFollowPager(profile);
    }

    private static Callable<Boolean> countIs(final ListView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == count;
            }
        };
    }

    private static boolean findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
