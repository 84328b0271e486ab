/*
 * Tests the find-friends page, the page at index 2 of the follow pager on the signed-in user's own
 * profile. openFindFriends opens the profile from the main menu, waits until it has loaded and
 * stores the activity, the page fragment and its view in fields that the other steps read. The
 * social buttons send a user who has not signed in to Settings in a sign-in mode;
 * signInThroughSettings completes that round trip and hands the result back, after which the
 * friend list fills. Name search, paging, saved state and a service-level check that a new search
 * does not page on from the previous one make up the rest.
 */
package com.calnolia.android.profile;

import static com.calnolia.android.profile.MyProfileFragmentTest.loaded;
import static com.calnolia.android.profile.MyProfileFragmentTest.page;
import static com.calnolia.android.profile.MyProfileFragmentTest.showFollowPager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.SettingsActivity;
import com.calnolia.android.StandInTest;
import com.calnolia.android.entities.PartialUser;
import com.calnolia.android.webcalls.FollowService;
import com.raltaren.superlistview.SuperListview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FindFriendsFragmentTest extends StandInTest {

    /**
     * Set by openFindFriends, which each screen test calls first; rows and signInThroughSettings
     * read these fields.
     */
    private MainLoggedInActivity main;
    private Fragment page;
    private View findFriends;

    @Test
    public void facebookFriendsAfterSigningInThroughSettings() throws Exception {
        openFindFriends();
        findFriends.findViewById(R.id.btnFindFb).performClick();
        // The button starts Settings instead of searching, since the user has not signed in there
        // yet.
        signInThroughSettings("fbLogin", R.id.btnFbLogin);
        // The Facebook friends 10002-10004 are bob, carla and erin here.
        waitUntil(rows(3));
    }

    @Test
    public void twitterFriendsAfterSigningInThroughSettingsAndInvite() throws Exception {
        openFindFriends();
        findFriends.findViewById(R.id.btnFindTw).performClick();
        signInThroughSettings("twLogin", R.id.btnTwitterLogin);
        // The Twitter friends 20002-20004 are bob and dave here.
        waitUntil(rows(2));

        // Invite starts a share intent carrying the app's share text.
        findFriends.findViewById(R.id.btnInvite).performClick();
        Intent invite = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals(main.getString(R.string.share_app), invite.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void usersFoundByNameAnswerRowsScrolledAwayAndRefusedAndOutliveARecreatedPage() throws Exception {
        openFindFriends();
        EditText box = (EditText) findFriends.findViewById(R.id.txtSearch);
        box.setText("i");
        // Firing the search action runs the search; "i" yields ten rows on its first page.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(rows(10));
        ListView list = ((SuperListview) findFriends.findViewById(R.id.searchList)).getList();
        // Selecting row 9 of ten pages on to an eleventh row.
        list.setSelection(9);
        waitUntil(rows(11));
        FollowListsTest.followTopRowScrolledAway(list);
        followTopRowRefused(main, list);

        // A page made again from the saved state has the same users.
        FindFriendsFragment again = new FindFriendsFragment();
        // The saved state of the shown page seeds a new instance, added by tag only and committed
        // at once, so its view and list exist for the assert.
        again.setInitialSavedState(page.getFragmentManager().saveFragmentInstanceState(page));
        main.getSupportFragmentManager().beginTransaction().add(again, "again").commitNow();
        assertEquals(11, ((SuperListview) again.getView().findViewById(R.id.searchList)).getList().getCount());
    }

    private void openFindFriends() throws Exception {
        main = openMain("alice");
        main.findViewById(R.id.btn_menu_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MyProfileFragment profile = (MyProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // loaded(profile) is the condition for the profile having loaded; the idle afterwards
        // settles the main looper before the pager is read.
        waitUntil(loaded(profile));
        shadowOf(Looper.getMainLooper()).idle();
        page = page(showFollowPager(profile), 2);
        findFriends = page.getView();
    }

    /** Not signed in: Settings opens in its sign-in mode, links the account and comes back. */
    private void signInThroughSettings(String mode, int button) throws Exception {
        // The sign-in button started Settings, and the extra named after the mode must be true.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(mode, false));
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settings.findViewById(button).performClick();
        // Settings finishes itself once the sign-in completes, which ends the wait.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.isFinishing();
            }
        });
        // Settings reports RESULT_OK, and that result is handed to the main activity against the
        // same intent, as if Settings had returned to it.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
    }

    /**
     * Builds a condition for waitUntil that holds when the search list has exactly that many rows;
     * the list is looked up again on every check.
     */
    private Callable<Boolean> rows(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = ((SuperListview) findFriends.findViewById(R.id.searchList)).getList();
                return list.getCount() == count;
            }
        };
    }

    @Test
    public void aNewSearchDoesNotPageOnFromTheSearchBefore() throws Exception {
        final List<Runnable> parses = new ArrayList<>();
        // Every background parse task is stored instead of run, so the test chooses the moment
        // each one runs.
        ShadowPausedAsyncTask.overrideExecutor(parses::add);
        FollowService service = new FollowService(app);
        final List<String> got = new ArrayList<>();
        service.setOnFollowListDownloaded(new FollowService.OnFollowListDownloaded() {
            @Override public void gotFollowList(List<PartialUser> users, String message) { got.add(message); }
            @Override public void errorGettingFollowers(String error) { got.add(error); }
        });
        // "i" finds two pages; its first is parsed only after the search for "o" has begun.
        service.searchUser("i", "seed-token-alice", false);
        waitUntil(() -> parses.size() == 1);
        service.searchUser("o", "seed-token-alice", false);
        // The first search's first page is parsed only now, after the search for "o" has started.
        parses.remove(0).run();
        // A paging request for "o" made right after that must not go on from the results for "i".
        service.searchUser("o", "seed-token-alice", true);
        // Exactly one callback arrived, carrying "finished".
        assertEquals("[finished]", got.toString());
    }
}
