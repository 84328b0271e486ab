/*
 * Robolectric tests of the logged-in main screen against the test API server. The first test walks
 * the drawer, checking after each tap which fragment fills main_container and that only the tapped
 * button has the selected color, then goes to settings and comes back. The second logs out from
 * settings and checks the server, the saved session and the move to the home screen. Each test
 * sets main through openMain before any helper reads it.
 */
package com.calnolia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.calnolia.android.entities.ProfileUser;
import com.calnolia.android.helpers.AppPrefs;
import com.calnolia.android.mixes.CalnoLiaMixes;
import com.calnolia.android.mixes.FollowingMixesFragment;
import com.calnolia.android.nonlogged.HomeActivity;
import com.calnolia.android.notifications.NotificationsFragment;
import com.calnolia.android.profile.MyProfileFragment;
import com.calnolia.android.profile.UserManager;
import com.calnolia.android.search.SearchViewPagerFragment;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainLoggedInActivityTest extends StandInTest {

    /**
     * Set at the start of each test; tap, content and assertSection all act on it.
     */
    private MainLoggedInActivity main;

    @Test
    public void drawerOpensEachSectionAndHighlightsIt() throws Exception {
        // openMain marks the first-run social prompt as seen, so the following mixes section opens
        // with no dialog over it.
        main = openMain("alice");
        assertSection(FollowingMixesFragment.class, R.id.btn_menu_following);

        assertSection(tap(R.id.btn_menu_popular), CalnoLiaMixes.class, R.id.btn_menu_popular);
        assertSection(tap(R.id.btn_menu_notification), NotificationsFragment.class, R.id.btn_menu_notification);
        Fragment profile = tap(R.id.btn_menu_profile);
        assertSection(profile, MyProfileFragment.class, R.id.btn_menu_profile);
        // The own profile section is built with the logged user's id, "1" for alice, under the
        // userId argument.
        assertEquals("1", profile.getArguments().getString("userId"));
        assertSection(tap(R.id.btn_menu_search), SearchViewPagerFragment.class, R.id.btn_menu_search);
        // A profile reply that comes after its section was left, before any image has loaded,
        // changes nothing.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        ProfileUser alice = new ProfileUser();
        alice.setId("1");
        ((MyProfileFragment) profile).gotUser(alice, "Success");

        // Settings is its own screen; coming back without logging out keeps the section.
        tap(R.id.btn_menu_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // receiveResult hands the result to the activity's onActivityResult under the request code
        // the settings intent was started with; a cancel must leave search selected.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertSection(SearchViewPagerFragment.class, R.id.btn_menu_search);
    }

    @Test
    public void logOutFromSettingsForgetsTheSessionHereAndOnTheServer() throws Exception {
        main = openMain("alice");
        // Read before logging out, since the logout empties the saved token that the server check
        // needs.
        final String token = AppPrefs.get().getToken();
        tap(R.id.btn_menu_settings);
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        settings.findViewById(R.id.btnLogout).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The server hears of the logout asynchronously, so the test polls until it refuses the
        // old token with 401.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return status(server.baseUrl() + "me?auth_token=" + token) == 401;
            }
        });

        // With RESULT_OK, main clears the saved token and id, starts the home screen and finishes,
        // unlike the cancel in the other test.
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        assertEquals("", AppPrefs.get().getToken());
        assertEquals("", AppPrefs.get().getId());
        // With no user held, UserManager rebuilds an empty one from the cleared preferences.
        assertNull(UserManager.with(main).getUser().getUserName());
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    private Fragment tap(int drawerButton) {
        main.findViewById(drawerButton).performClick();
        // Runs pending main looper work so the fragment transaction that the tap posts is
        // committed before content() looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        return content();
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private void assertSection(Class<?> expected, int drawerButton) {
        assertSection(content(), expected, drawerButton);
    }

    /**
     * Checks all six drawer buttons: with search expected, search must have the menu_selected
     * color and the other five must not.
     */
    private void assertSection(Fragment shown, Class<?> expected, int drawerButton) {
        assertEquals(expected, shown.getClass());
        int selected = main.getResources().getColor(R.color.menu_selected);
        for (int id : new int[] {R.id.btn_menu_following, R.id.btn_menu_popular, R.id.btn_menu_notification,
                R.id.btn_menu_profile, R.id.btn_menu_search, R.id.btn_menu_settings}) {
            int color = ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
            // The resource entry name labels a failure with the button that is wrong.
            assertEquals(main.getResources().getResourceEntryName(id), id == drawerButton, color == selected);
        }
    }

    /**
     * getResponseCode returns error codes such as 401 instead of throwing, so the logout check can
     * compare it; disconnect runs even if reading fails.
     */
    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
