/*
 * Tests the notification screen of the main signed-in activity, opened from its menu button,
 * together with the service and list adapter behind it. The screen loads a counts row and a first
 * page of ten notifications and fetches the next page when the list is scrolled to its last row.
 * Each tapped row leads to a profile, the mixes pager, a comments dialog or the player. Fragment
 * changes land on the main looper, so the helpers idle it after each tap or back press. Other
 * tests cover a refused token, empty or failed later pages, the settings switches kept in
 * preferences, and rows reused for notifications that lack images or a mix.
 */
package com.calnolia.android.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.ViewAnimator;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.SettingsActivity;
import com.calnolia.android.StandInTest;
import com.calnolia.android.entities.Notification;
import com.calnolia.android.helpers.AppPrefs;
import com.calnolia.android.helpers.RequestManager;
import com.calnolia.android.mixes.CalnoLiaMixes;
import com.calnolia.android.mixes.MixPlayer;
import com.calnolia.android.profile.MyProfileFragment;
import com.calnolia.android.profile.UserManager;
import com.calnolia.android.webcalls.NotificationService;
import com.google.gson.Gson;
import com.raltaren.superlistview.SuperListview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends StandInTest {

    /**
     * The fragment currently in the main container, which each navigation replaces.
     */
    private static Fragment content(MainLoggedInActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static ListView list(MainLoggedInActivity main) {
        // The list sits inside a SuperListview; getList returns the ListView that holds the
        // adapter.
        return ((SuperListview) content(main).getView().findViewById(R.id.notificationList)).getList();
    }

    /** Taps the row of the first notification of the type, in the list on screen. */
    private static void tapRow(MainLoggedInActivity main, String type) {
        ListView list = list(main);
        // Scans adapter positions in order, so only the first notification of that type is tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Notification) list.getAdapter().getItem(i)).getNotificationType().equals(type)) {
                shadowOf(list).performItemClick(i);
                // Idling runs the fragment transaction the click posted, so content(main) already
                // returns the new screen by the time this returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing type fails the test here, rather than letting it go on from the wrong screen.
        throw new AssertionError("no " + type);
    }

    private static void back(MainLoggedInActivity main) {
        // Idling runs the back-stack pop, so the notification list is back in the container.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void countsPagingAndWhereEachRowLeads() throws Exception {
        MainLoggedInActivity main = openMain("alice");
        main.findViewById(R.id.btn_menu_notification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first page holds ten notifications.
        waitUntil(() -> list(main).getAdapter().getCount() == 10);

        // The new-item counts row: one badge for each kind with new items.
        ViewGroup counts = (ViewGroup) content(main).getView().findViewById(R.id.countsHolder);
        // Eight badges, one for each kind the seeded user has new items of; followers show 2 and
        // comments 1.
        assertEquals(8, counts.getChildCount());
        assertEquals("2", text(counts, R.id.lblNewFollowers));
        assertEquals("1", text(counts, R.id.lblNewComments));

        // Scrolling to the end fetches the next page.
        list(main).setSelection(9);
        // Selecting row 9, the last of ten, fetches two more notifications, for twelve in all.
        waitUntil(() -> list(main).getAdapter().getCount() == 12);

        tapRow(main, "newFollower");
        // The follower row opens the profile of user 13, passed as the userId argument.
        assertEquals("13", ((MyProfileFragment) content(main)).getArguments().getString("userId"));
        back(main);

        tapRow(main, "dailyTrending");
        assertTrue(content(main) instanceof CalnoLiaMixes);
        // Trending opens the mixes pager at page 0; most popular, below, opens it at page 1.
        assertEquals(0, ((android.support.v4.view.ViewPager) content(main).getView()
                .findViewById(R.id.mixPager)).getCurrentItem());
        back(main);
        tapRow(main, "dailyMostPopular");
        assertEquals(1, ((android.support.v4.view.ViewPager) content(main).getView()
                .findViewById(R.id.mixPager)).getCurrentItem());
        back(main);

        tapRow(main, "newComment");
        // The comments dialog fragment is looked up in the content fragment's child manager under
        // "commentdialog", waiting until it is there.
        waitUntil(() -> content(main).getChildFragmentManager().findFragmentByTag("commentdialog") != null);
        AlertDialog comments = (AlertDialog) ((DialogFragment) content(main).getChildFragmentManager()
                .findFragmentByTag("commentdialog")).getDialog();
        // The dialog lists three comments.
        assertEquals(3, comments.getListView().getAdapter().getCount());
        comments.dismiss();

        // A mix cover opens the player on that one mix.
        ListView list = list(main);
        // Builds a fresh view for row 0 and clicks its cover; the player then opens on that mix.
        list.getAdapter().getView(0, null, list).findViewById(R.id.mixImageCover).performClick();
        MixPlayer player = openPlayer(main);
        assertEquals("Basement Techno Vol. 1", text(player, R.id.lblTitle));
    }

    @Test
    public void countsFailureShowsTheMessageInsteadOfTheList() throws Exception {
        MainLoggedInActivity main = openMain("alice");
        // Deleting the token on the server makes the counts request fail; the screen shows the
        // server's message and the list stays empty.
        serverCall("DELETE", "tokens?auth_token=" + UserManager.with(app).getUser().getToken().auth_token);
        main.findViewById(R.id.btn_menu_notification).performClick();
        waitUntil(() -> shows(main, "Invalid or missing auth_token, please log in again"));
        assertEquals(0, list(main).getAdapter().getCount());
    }

    @Test
    public void settingsSwitchesAreSavedAsTheyChange() throws Exception {
        logIn("alice", "alice123");
        // Settings needs a signed-in user, hence the logIn first.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btnNotifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The notifications dialog is a fragment tagged "notifications" in the settings activity.
        View dialog = settings.getSupportFragmentManager().findFragmentByTag("notifications").getView();
        Switch like = (Switch) dialog.findViewById(R.id.switchLikeMyMix);
        assertTrue(like.isChecked());
        // Each click saves at once: straight after the like switch and the trending switch are
        // toggled, the eight stored flags already read as below, with no separate save step.
        like.performClick();
        ((Switch) dialog.findViewById(R.id.switchMixTrending)).performClick();
        assertArrayEquals(new boolean[] {true, true, true, false, true, true, false, true},
                AppPrefs.get().getNotificationSettings());
        assertFalse(like.isChecked());
    }

    @Test
    public void aFirstPageRequestAfterPagingGetsPageOneAgain() throws Exception {
        logIn("alice", "alice123");
        // A bare service whose listener records only the size of each page it receives.
        NotificationService service = new NotificationService(app);
        final List<Integer> pages = new ArrayList<>();
        service.setOnNotificationListListener(new NotificationService.OnNotificationListListener() {
            @Override public void onNotificationCount(Integer[] counts) {}
            @Override public void onNotificationList(List<Notification> list) { pages.add(list.size()); }
            @Override public void onNotificationListError(String error) {}
        });
        service.getNotifications(UserManager.with(app).getUser(), false);
        waitUntil(() -> pages.size() == 1);
        service.getNotifications(UserManager.with(app).getUser(), false);
        waitUntil(() -> pages.size() == 2);
        // The same request made twice gets two full pages of ten, so the second call starts again
        // from the first page rather than following on.
        assertEquals("[10, 10]", pages.toString());
    }

    /**
     * Signs in, opens the notification screen and waits for the first page of ten.
     */
    private MainLoggedInActivity openNotifications() throws Exception {
        MainLoggedInActivity main = openMain("alice");
        main.findViewById(R.id.btn_menu_notification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> list(main).getAdapter().getCount() == 10);
        return main;
    }

    /** Scrolls to the end of the list and waits until the next page's reply is handled. */
    private ViewAnimator askNextPage(MainLoggedInActivity main) throws Exception {
        List<String> done = new ArrayList<>();
        // Records the URL of each finished request on the shared queue, so the wait can see the
        // later-page request with offset=10 complete.
        RequestManager.getRequestQueue().addRequestFinishedListener(r -> done.add(r.getUrl()));
        View more = content(main).getView().findViewById(R.id.more_progress);
        ViewAnimator shown = (ViewAnimator) content(main).getView().findViewById(R.id.viewAnimator);
        list(main).setSelection(9);
        // The wait is done when that request has finished and the screen has settled: either the
        // loading-more view is gone or the animator shows child 2.
        waitUntil(() -> done.stream().anyMatch(url -> url.contains("offset=10"))
                && (more.getVisibility() == View.GONE || shown.getDisplayedChild() == 2));
        // Returns the animator so the caller can check which child stays shown.
        return shown;
    }

    @Test
    public void anEmptyLaterPageKeepsTheLoadedList() throws Exception {
        MainLoggedInActivity main = openNotifications();
        // Deleting alice's mix 101 takes five of her notifications with it: the next page is empty.
        serverCall("DELETE", "mixes/101?auth_token=" + UserManager.with(app).getUser().getToken().auth_token);
        // Child 1 stays shown rather than 2, and the ten rows loaded before remain.
        assertEquals(1, askNextPage(main).getDisplayedChild());
        assertEquals(10, list(main).getAdapter().getCount());
    }

    @Test
    public void aFailedLaterPageKeepsTheLoadedList() throws Exception {
        MainLoggedInActivity main = openNotifications();
        serverCall("DELETE", "tokens?auth_token=" + UserManager.with(app).getUser().getToken().auth_token);
        // With the token deleted the later page fails, and the animator still shows child 1.
        assertEquals(1, askNextPage(main).getDisplayedChild());
    }

    @Test
    public void tappingTheSlidingCountsTwiceTakesThemAwayOnce() throws Exception {
        MainLoggedInActivity main = openNotifications();
        View counts = content(main).getView().findViewById(R.id.countsHolder);
        // Advances the looper clock three seconds before the two taps, and again after them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        counts.performClick();
        counts.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After two taps and the time passing, the counts row ends up detached from its parent,
        // and neither tap throws.
        assertNull(counts.getParent());
    }

    @Test
    public void aReusedRowShowsNoImageOrMixOfItsLastNotification() throws Exception {
        String files = server.baseUrl() + "files/";
        // Gson parses three notifications: the first has an avatar and a cover on the test server,
        // the second a user and a mix with neither, and the third is a daily notification with no
        // mix.
        Notification[] items = new Gson().fromJson("[{notificationType:'newLike',user:{id:'2',userName:'bob',avatarUri:'"
                + files + "avatars/2.png'},mix:{id:'101',title:'Sunday Disco Brunch',coverUri:'" + files + "covers/101.png'}},"
                + "{notificationType:'newLike',user:{id:'12',userName:'leo'},mix:{id:'102',title:'Warehouse'}},"
                + "{notificationType:'dailyTrending',user:{id:'2',userName:'bob'}}]", Notification[].class);
        // A plain activity hosts the adapter, so neither the notification screen nor the service
        // takes part.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationListAdapter adapter = new NotificationListAdapter(host);
        adapter.setNotification(Arrays.asList(items));
        ViewGroup parent = (ViewGroup) host.findViewById(android.R.id.content);
        View row = adapter.getView(0, null, parent);
        // The row is added to the content view before its images load.
        parent.addView(row);
        ImageView avatar = (ImageView) row.findViewById(R.id.imgUserImg);
        ImageView cover = (ImageView) row.findViewById(R.id.mixImageCover);
        Drawable avatarPlaceholder = avatar.getDrawable(), coverPlaceholder = cover.getDrawable();
        // Waits until both images differ from the placeholders the row started with, that is,
        // until the downloaded pictures are shown.
        waitUntil(() -> avatar.getDrawable() != avatarPlaceholder && cover.getDrawable() != coverPlaceholder);
        Drawable bobsAvatar = avatar.getDrawable(), mixCover = cover.getDrawable();

        // Leo has no avatar and his mix no cover.
        adapter.getView(1, row, parent);
        // A second of looper time lets any late load of the first notification's images arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotSame(bobsAvatar, avatar.getDrawable());
        assertNotSame(mixCover, cover.getDrawable());
        // The cover's tag carries the id of the mix now bound, 102.
        assertEquals("102", cover.getTag());

        // A daily notification that comes without a mix shows no cover to tap.
        adapter.getView(2, row, parent);
        assertEquals(View.GONE, cover.getVisibility());
    }
}
