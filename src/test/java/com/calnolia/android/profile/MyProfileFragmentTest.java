/*
 * Exercises the profile screens of the logged-in activity against the test server. It covers the
 * counts and tabs of alice's own profile, the follow pager, another user's profile, following from
 * the header, and the edit screen with its field limits, offline and refused saves and avatar
 * picks. Each UI test first stores the activity from openMain in main, which openOwnProfile,
 * openEditProfile, pick and offersSave then use, so those helpers only work after that call.
 * Screen contents are checked against the server's copy, read over HTTP by get. The static helpers
 * page, list, loaded, textIs and showFollowPager are also used by FollowListsTest.
 */
package com.calnolia.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.StandInTest;
import com.calnolia.android.customviews.BlurredBackgroundLayout;
import com.calnolia.android.entities.ProfileUser;
import com.calnolia.android.webcalls.ProfileService;
import com.raltaren.superlistview.SuperListview;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MyProfileFragmentTest extends StandInTest {

    /**
     * Set first in each test that drives the UI; the service test at the end never sets it.
     */
    private MainLoggedInActivity main;

    @Test
    public void ownProfileShowsCountsTabsFollowPagerAndBigAvatarThenAnotherProfileFromAnAvatar() throws Exception {
        main = openMain("alice");
        final MyProfileFragment profile = openOwnProfile();
        // Twelve followers and three followed, the same numbers the follow lists in
        // FollowListsTest page through.
        assertEquals("12", text(profile.getView(), R.id.lblNbrFollowers));
        assertEquals("3", text(profile.getView(), R.id.lblNbrFollowing));
        // The counts are asked for without a token, so her private mix is not counted.
        assertEquals("2", text(profile.getView(), R.id.btnProfileUploads));
        // Hidden on her own profile, whereas another user's profile shows it, as the end of this
        // test checks for mia.
        assertEquals(View.GONE, profile.getView().findViewById(R.id.btnUserFollow).getVisibility());

        // Uploads, likes, rerocks and info tabs; the uploads tab lists all three of her mixes.
        final Fragment tabs = profile.getChildFragmentManager().findFragmentByTag("TABSFRAG");
        assertEquals(4, pager(tabs).getAdapter().getCount());
        // Polled, as the uploads list fills from the server after the tabs are built.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(page(tabs, 0).getView()).getCount() == 3;
            }
        });
        // Page 3 is the info tab, which shows her location.
        assertEquals("Montreal", text(page(tabs, 3).getView(), R.id.lblInfoLocation));

        // The big avatar opens over the profile; back closes it before leaving anything.
        profile.getView().findViewById(R.id.imgMyProfilePic).performClick();
        BlurredBackgroundLayout holder = (BlurredBackgroundLayout) profile.getView().findViewById(R.id.profile_holder_root);
        // The big avatar is added inside the profile's own holder, not opened as a new screen.
        assertNotNull(holder.findViewById(R.id.fullImageView));
        // The avatar view takes this back press, so the activity must not start finishing.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // false: with the avatar closed, the profile has nothing left to handle a back press for.
        assertFalse(profile.handleBackPress());

        // The follow pager: followers, following and, on the own profile, find friends.
        final Fragment follow = showFollowPager(profile);
        assertEquals(3, pager(follow).getAdapter().getCount());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any rows at all will do here; FollowListsTest checks the exact counts.
                return list(page(follow, 0).getView()).getCount() > 0;
            }
        });

        // Newest follower first: mia, whom alice does not follow.
        ListView followers = list(page(follow, 0).getView());
        // Robolectric does not lay out the rows by itself, and populateItems makes getChildAt(0)
        // exist.
        shadowOf(followers).populateItems();
        // Tapping a row's avatar replaces the main container with that user's profile.
        followers.getChildAt(0).findViewById(R.id.imgUserImg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final MyProfileFragment mia = (MyProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        waitUntil(loaded(mia));
        // mia is user 13, so this is a different fragment from the own profile.
        assertEquals("13", mia.getCurrentUser().getId());
        TextView followMia = (TextView) mia.getView().findViewById(R.id.btnUserFollow);
        // On someone else's profile the header follow button shows, and its label says she is not
        // followed yet.
        assertEquals(View.VISIBLE, followMia.getVisibility());
        assertEquals("Follow", followMia.getText().toString());
    }

    @Test
    public void followAndUnfollowFromTheProfileHeader() throws Exception {
        main = openMain("alice");
        // Opens bob, user 2, directly without going through a list.
        main.goToUserProfile("2");
        shadowOf(Looper.getMainLooper()).idle();
        MyProfileFragment bob = (MyProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        waitUntil(loaded(bob));
        final TextView button = (TextView) bob.getView().findViewById(R.id.btnUserFollow);
        // alice already follows bob at the start, so the first tap unfollows him.
        assertEquals("Following", button.getText().toString());

        button.performClick();
        waitUntil(textIs(button, "Follow"));
        // The server's following list confirms each change, not just the label.
        assertFalse(aliceFollows("2"));

        button.performClick();
        waitUntil(textIs(button, "Following"));
        assertTrue(aliceFollows("2"));
    }

    @Test
    public void editProfileFromTheOwnProfileMenuRefreshesTheProfile() throws Exception {
        main = openMain("alice");
        final MyProfileFragment profile = openOwnProfile();
        // The edit item is only checked to exist here; openEditProfile clicks it below.
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.menu_edit_account));
        View edit = openEditProfile();
        assertEquals("Montreal", text(edit, R.id.txtLocation));

        // Too long a website is refused on the field, and nothing is sent.
        EditText website = (EditText) edit.findViewById(R.id.txtWebsite);
        // new char[102] holds 102 NUL characters, and replacing them gives 102 w's, which is over
        // the limit.
        website.setText(new String(new char[102]).replace('\0', 'w'));
        shadowOf(main).clickMenuItem(R.id.menu_save_profile);
        assertEquals("Must be less than 100 characters", website.getError().toString());
        // The server still holds the old website, so the refused save sent nothing.
        assertTrue(serverProfile().contains("http://alice.example.com"));

        // A new avatar from the gallery: the chooser is started from the activity, which hands
        // the result on to the edit screen.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/me.jpg");
        picture.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        edit.findViewById(R.id.imgEditProfile).performClick();
        // The tap starts a chooser, and the GET_CONTENT intent it wraps sits in EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Delivers the picked file's Uri as the activity's result for the chooser.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Taken before the save so that the new avatar address can be told apart from it.
        String oldAvatar = profile.getCurrentUser().getAvatarUri();
        website.setText("http://alice.example.org");
        ((EditText) edit.findViewById(R.id.txtStatus)).setText("Back in the booth");
        ((EditText) edit.findViewById(R.id.txtLocation)).setText("Quebec");
        ((EditText) edit.findViewById(R.id.txtBio)).setText("Disco forever.");
        shadowOf(main).clickMenuItem(R.id.menu_save_profile);

        Fragment tabs = profile.getChildFragmentManager().findFragmentByTag("TABSFRAG");
        View info = page(tabs, 3).getView();
        // Polled on the status because the save's reply comes later; once the status shows, the
        // other fields are checked at once.
        waitUntil(textIs((TextView) info.findViewById(R.id.lblUserStatus), "Back in the booth"));
        assertEquals("Quebec", text(info, R.id.lblInfoLocation));
        assertEquals("http://alice.example.org", text(info, R.id.lblInfoWebsite));
        assertEquals("Disco forever.", text(info, R.id.lblInfoBio));
        String saved = serverProfile();
        // The server copy holds the new status and biography as JSON fields, and the whole reply
        // is the failure message.
        assertTrue(saved, saved.contains("\"status\":\"Back in the booth\"") && saved.contains("\"biography\":\"Disco forever.\""));

        // The server serves the uploaded picture as her avatar, and the profile shows its address.
        String avatarUri = profile.getCurrentUser().getAvatarUri();
        // The avatar address has changed, and it is the one the server stored.
        assertTrue(avatarUri, !avatarUri.equals(oldAvatar) && saved.contains("\"avatarUri\":\"" + avatarUri + "\""));
        // Fetches the avatar from its address to check what the server actually serves.
        HttpURLConnection avatar = (HttpURLConnection) new URL(avatarUri).openConnection();
        assertEquals("image/jpeg", avatar.getContentType());
        try (InputStream in = avatar.getInputStream()) {
            // It is 400 wide, though the picture written was 64 wide, so what is served is not the
            // raw file that was picked.
            assertEquals(400, ImageIO.read(in).getWidth());
        }
    }

    @Test
    public void editProfileStaysInEditModeOnALongFieldOfflineAndOnAFailedSave() throws Exception {
        main = openMain("alice");
        openOwnProfile();
        View edit = openEditProfile();
        EditText website = (EditText) edit.findViewById(R.id.txtWebsite);
        EditText bio = (EditText) edit.findViewById(R.id.txtBio);
        // 101 w's, one more than the 100 the error names.
        website.setText(new String(new char[101]).replace('\0', 'w'));
        shadowOf(main).clickMenuItem(R.id.menu_save_profile);
        assertEquals("Must be less than 100 characters", website.getError().toString());
        // The refusal keeps the edit screen open, so its menu still offers save.
        assertTrue(offersSave());
        website.setText("http://alice.example.org");
        // 256 b's against the 255 the error names.
        bio.setText(new String(new char[256]).replace('\0', 'b'));
        shadowOf(main).clickMenuItem(R.id.menu_save_profile);
        assertEquals("Must be less than 255 characters", bio.getError().toString());
        bio.setText("Disco forever.");

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be given back after the offline check.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network reads as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(main).clickMenuItem(R.id.menu_save_profile);
        assertTrue(shows(main, "No internet connection"));
        assertTrue(offersSave());
        shadowOf(cm).setActiveNetworkInfo(online);

        // The server refuses the save: the user is told, and the edits stay editable.
        serverCall("DELETE", "tokens?auth_token=" + UserManager.with(main).getUser().getToken().auth_token);
        shadowOf(main).clickMenuItem(R.id.menu_save_profile);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(main, "Invalid or missing auth_token, please log in again");
            }
        });
        // The fields stay enabled and the save item stays, so the edits are not lost.
        assertTrue(website.isEnabled());
        assertTrue(offersSave());
    }

    @Test
    public void aCancelledPickKeepsTheEarlierPictureAndACancelledEditDropsIt() throws Exception {
        main = openMain("alice");
        final MyProfileFragment profile = openOwnProfile();
        View edit = openEditProfile();
        final String oldAvatar = profile.getCurrentUser().getAvatarUri();
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/me.jpg");
        picture.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);

        // A picture dropped with the edit's cancel is not sent with the next save.
        pick(edit, Activity.RESULT_OK, picture);
        shadowOf(main).clickMenuItem(R.id.menu_cancel_profile);
        shadowOf(main).clickMenuItem(R.id.menu_edit_account);
        ((EditText) edit.findViewById(R.id.txtStatus)).setText("Back in the booth");
        // Only a new status is saved; waiting for it below makes sure the save has gone through
        // before the avatar is checked.
        shadowOf(main).clickMenuItem(R.id.menu_save_profile);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return serverProfile().contains("Back in the booth");
            }
        });
        // The dropped picture was not uploaded, since the avatar address is unchanged.
        assertTrue(serverProfile().contains("\"avatarUri\":\"" + oldAvatar + "\""));

        // A second pick that is cancelled keeps the first one, which the save then uploads.
        shadowOf(main).clickMenuItem(R.id.menu_edit_account);
        pick(edit, Activity.RESULT_OK, picture);
        // A cancelled pick returns RESULT_CANCELED with no data, and the first pick must survive
        // it.
        pick(edit, Activity.RESULT_CANCELED, null);
        shadowOf(main).clickMenuItem(R.id.menu_save_profile);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled, because the avatar only changes once the upload and the save have
                // replied.
                return !oldAvatar.equals(profile.getCurrentUser().getAvatarUri());
            }
        });
        assertTrue(serverProfile().contains("\"avatarUri\":\"" + profile.getCurrentUser().getAvatarUri() + "\""));
    }

    /**
     * The edit screen takes over the main container, and its view is returned for the field
     * lookups.
     */
    private View openEditProfile() {
        shadowOf(main).clickMenuItem(R.id.menu_edit_account);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
    }

    /** Whether the options menu the activity builds now is the edit mode's, with its save item. */
    private boolean offersSave() {
        // Idles first so that any queued switch of mode has run before the menu is built.
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh RoboMenu filled by the activity shows the menu it would build now, not one
        // recorded earlier.
        Menu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu.findItem(R.id.menu_save_profile) != null;
    }

    private void pick(View edit, int resultCode, File picture) {
        edit.findViewById(R.id.imgEditProfile).performClick();
        // getNextStartedActivity takes the chooser off Robolectric's started list, so each pick
        // answers its own start; a null picture sends a null data intent.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), resultCode,
                picture == null ? null : new Intent().setData(Uri.fromFile(picture)));
    }

    private MyProfileFragment openOwnProfile() throws Exception {
        main.findViewById(R.id.btn_menu_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MyProfileFragment profile = (MyProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        waitUntil(loaded(profile));
        // A second idle after the load lets the views reflect the loaded user before the test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return profile;
    }

    static Fragment showFollowPager(MyProfileFragment profile) {
        profile.getView().findViewById(R.id.btnProfileFollow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The follow pager is a child fragment tagged FOLLOWFRAG, beside the tabs' TABSFRAG.
        return profile.getChildFragmentManager().findFragmentByTag("FOLLOWFRAG");
    }

    static Callable<Boolean> loaded(final MyProfileFragment profile) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Becomes true once the profile holds a user.
                return profile.getCurrentUser() != null;
            }
        };
    }

    static Callable<Boolean> textIs(final TextView view, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares the whole displayed text, so a partial label does not match.
                return text.equals(view.getText().toString());
            }
        };
    }

    static ViewPager pager(Fragment pagerFragment) {
        // The tabs and the follow pager both use mixPager as their ViewPager id.
        return (ViewPager) pagerFragment.getView().findViewById(R.id.mixPager);
    }

    @Test
    public void twoProfilesAskedForTogetherEachGetTheirOwnCounts() throws Exception {
        // Calls the service directly with no UI, so the two requests on one service overlap.
        ProfileService service = new ProfileService(app);
        final List<String> got = new ArrayList<>();
        service.setOnProfileDownloaded(new ProfileService.OnProfileDownloaded() {
            // Records the id and the follower count; an error is recorded as its message, which
            // then fails the final comparison.
            @Override public void gotUser(ProfileUser user, String status) {
                got.add(user.getId() + " " + user.getFollowersCount());
            }
            @Override public void onErrorGettingUser(int statusCode, String error) { got.add(error); }
        });
        service.getProfile("1", "seed-token-alice");
        service.getProfile("2", "seed-token-alice");
        waitUntil(() -> got.size() == 2);
        // The replies may come in either order, and sorting them as strings puts 1 before 2.
        Collections.sort(got);
        // Expects alice's 12 and, for bob, whatever the server's counts endpoint says, so each
        // reply must carry its own user's count.
        assertEquals("[1 12, 2 " + new JSONObject(get("users/2/counts")).getInt("followersCount") + "]",
                got.toString());
    }

    /** The page the pager made for the given position (FragmentPagerAdapter's tag). */
    static Fragment page(Fragment pagerFragment, int position) {
        return pagerFragment.getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.mixPager + ":" + position);
    }

    static ListView list(View page) {
        SuperListview list = (SuperListview) page.findViewById(R.id.mixList);
        // SuperListview wraps a ListView, and the tests work on the inner list.
        return list.getList();
    }

    private boolean aliceFollows(String id) throws Exception {
        // A substring check on the JSON reply for the id as a quoted string.
        return get("users/1/following?auth_token=seed-token-alice").contains("\"id\":\"" + id + "\"");
    }

    private String serverProfile() throws Exception {
        // alice's server profile as raw JSON, read with her seed token.
        return get("users/1?auth_token=seed-token-alice");
    }

    String get(String path) throws Exception {
        InputStream in = new URL(server.baseUrl() + path).openStream();
        try {
            // The \A delimiter makes the whole stream a single token; an empty body would throw
            // NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }
}
