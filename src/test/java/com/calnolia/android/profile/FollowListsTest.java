/*
 * Drives the followers and following lists of alice's own profile against the test server. It
 * checks paging, following from a row, and replies that arrive after their row has scrolled away.
 * openFollowPager logs her in, opens her profile, waits for it to load and shows the follow pager,
 * with followers on page 0 and the accounts she follows on page 1. The lists fill ten rows first
 * and load more when scrolled to row 9, so each step polls countIs through waitUntil instead of
 * asserting at once. followTopRowScrolledAway is public and static because the search tests reuse
 * it.
 */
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.StandInTest;
import com.calnolia.android.entities.PartialUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FollowListsTest extends StandInTest {

    /**
     * Kept from openFollowPager because followTopRowRefused needs the same activity.
     */
    private MainLoggedInActivity main;

    @Test
    public void followersPageOnAndFollowingFromThemReloadsTheFollowingList() throws Exception {
        Fragment follow = openFollowPager();
        final ListView followers = list(page(follow, 0).getView());
        final ListView following = list(page(follow, 1).getView());
        // Polled, since the lists fill from the server after the pager shows: ten of alice's
        // twelve followers on the first page, and all three accounts she follows.
        waitUntil(countIs(followers, 10));
        waitUntil(countIs(following, 3));

        // Scrolling to the end asks for the next page: twelve followers in all.
        followers.setSelection(9);
        waitUntil(countIs(followers, 12));

        // The newest follower, mia, is not followed back yet.
        followers.setSelection(0);
        // Runs the layout the scroll asked for, so that getChildAt(0) is the row for position 0,
        // the newest follower.
        shadowOf(Looper.getMainLooper()).idle();
        final TextView button = (TextView) followers.getChildAt(0).findViewById(R.id.btnFollow);
        assertEquals("Follow", button.getText().toString());
        button.performClick();
        waitUntil(textIs(button, "Following"));
        // Once the reply is in, the button must be usable again.
        assertTrue(button.isEnabled());
        // Following mia from the followers page also reloads the other page, whose count goes from
        // three to four.
        waitUntil(countIs(following, 4));
    }

    @Test
    public void aRowFollowRefusedByTheServerShowsItsMessage() throws Exception {
        Fragment follow = openFollowPager();
        final ListView followers = list(page(follow, 0).getView());
        waitUntil(countIs(followers, 10));
        // The rows ask for the next page once laid out; it must be in before the session ends,
        // or it is refused too.
        followers.setSelection(9);
        waitUntil(countIs(followers, 12));
        followers.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Needs the activity that openFollowPager opened, hence the field.
        followTopRowRefused(main, followers);
    }

    @Test
    public void anEmptyLastPageAndAReplyForARowScrolledAwayKeepTheRows() throws Exception {
        // Makes alice follow users 5 to 12 on the server, so that her following list also fills a
        // whole first page of ten rows.
        for (int id = 5; id <= 12; id++) {
            serverCall("POST", "users/1/follow?followedId=" + id + "&auth_token=seed-token-alice");
        }
        Fragment follow = openFollowPager();
        View followers = page(follow, 0).getView();
        View following = page(follow, 1).getView();
        waitUntil(countIs(list(followers), 10));
        // Both pages now show ten rows, so scrolling to row 9 in keepsRows asks each for a second
        // page.
        waitUntil(countIs(list(following), 10));
        // bob and carla, the last rows of both lists, leave them before their next pages load.
        serverCall("DELETE", "users/2/follow/1?auth_token=seed-token-bob");
        // carla's token comes from a fresh login; the regex, with (?s) so that . spans newlines,
        // keeps only the auth_token value of the JSON reply.
        String carla = serverCall("POST", "tokens?userName=carla&password=carla123")
                .replaceAll("(?s).*\"auth_token\":\"([^\"]+)\".*", "$1");
        serverCall("DELETE", "users/3/follow/1?auth_token=" + carla);
        // alice also stops following bob and carla, so each list loses the two rows at its end and
        // its second page comes back empty.
        serverCall("DELETE", "users/1/follow/2?auth_token=seed-token-alice");
        serverCall("DELETE", "users/1/follow/3?auth_token=seed-token-alice");
        keepsRows(following);
        keepsRows(followers);
    }

    /** The empty last page leaves the rows shown; then a reply comes for a row scrolled away. */
    private void keepsRows(final View page) throws Exception {
        final ListView list = list(page);
        // Row 9 is the last of the ten shown, so this asks for the next page, which the deletes
        // above left empty.
        list.setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        // The progress footer turning GONE marks that the empty reply has been handled.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.findViewById(R.id.more_progress).getVisibility() == View.GONE;
            }
        });
        // An empty page must not switch the animator away from child 1, the one it showed while it
        // had rows.
        assertEquals(1, ((ViewAnimator) page.findViewById(R.id.viewAnimator)).getDisplayedChild());
        followTopRowScrolledAway(list);
    }

    /** Taps the top row's button and scrolls the row away before the reply; back, it shows the reply. */
    public static void followTopRowScrolledAway(ListView list) throws Exception {
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        final PartialUser top = (PartialUser) list.getItemAtPosition(0);
        // Saved before the tap because the reply flips it; both the wait and the final label are
        // judged against this value.
        final boolean followed = top.getFollowed();
        list.getChildAt(0).findViewById(R.id.btnFollow).performClick();
        // Scrolling to row 9 takes row 0 off screen, so its view can be reused for another row
        // before the reply lands.
        list.setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        // Proves the tapped row really is off screen before the wait for the reply.
        assertTrue(list.getFirstVisiblePosition() > 0);
        // Polls the row's PartialUser rather than its view, since the view no longer shows that
        // row.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top.getFollowed() != followed;
            }
        });
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        TextView button = (TextView) list.getChildAt(0).findViewById(R.id.btnFollow);
        // The label shows the flipped state: a row that was followed now reads Follow, and one
        // that was not reads Following.
        assertEquals(followed ? "Follow" : "Following", button.getText().toString());
        assertTrue(button.isEnabled());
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

    /**
     * Condition for waitUntil; the comparison is exact, so a list that overshoots the count keeps
     * the wait going.
     */
    private static Callable<Boolean> countIs(final ListView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == count;
            }
        };
    }
}
