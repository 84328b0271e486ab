package com.calnolia.android.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.SettingsActivity;
import com.calnolia.android.StandInTest;
import com.calnolia.android.entities.Notification;
import com.calnolia.android.helpers.AppPrefs;
import com.calnolia.android.mixes.CalnoLiaMixes;
import com.calnolia.android.mixes.MixPlayer;
import com.calnolia.android.profile.MyProfileFragment;
import com.calnolia.android.profile.UserManager;
import com.calnolia.android.webcalls.NotificationService;
import com.raltaren.superlistview.SuperListview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends StandInTest {

    private static Fragment content(MainLoggedInActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static ListView list(MainLoggedInActivity main) {
        return ((SuperListview) content(main).getView().findViewById(R.id.notificationList)).getList();
    }

    /** Taps the row of the first notification of the type, in the list on screen. */
    private static void tapRow(MainLoggedInActivity main, String type) {
        ListView list = list(main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Notification) list.getAdapter().getItem(i)).getNotificationType().equals(type)) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + type);
    }

    private static void back(MainLoggedInActivity main) {
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void countsPagingAndWhereEachRowLeads() throws Exception {
        MainLoggedInActivity main = openMain("alice");
        main.findViewById(R.id.btn_menu_notification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> list(main).getAdapter().getCount() == 10);

        // The new-item counts row: one badge for each kind with new items.
        ViewGroup counts = (ViewGroup) content(main).getView().findViewById(R.id.countsHolder);
        assertEquals(8, counts.getChildCount());
        assertEquals("2", text(counts, R.id.lblNewFollowers));
        assertEquals("1", text(counts, R.id.lblNewComments));

        // Scrolling to the end fetches the next page.
        list(main).setSelection(9);
        waitUntil(() -> list(main).getAdapter().getCount() == 12);

        tapRow(main, "newFollower");
        assertEquals("13", ((MyProfileFragment) content(main)).getArguments().getString("userId"));
        back(main);

        tapRow(main, "dailyTrending");
        assertTrue(content(main) instanceof CalnoLiaMixes);
        assertEquals(0, ((android.support.v4.view.ViewPager) content(main).getView()
                .findViewById(R.id.mixPager)).getCurrentItem());
        back(main);
        tapRow(main, "dailyMostPopular");
        assertEquals(1, ((android.support.v4.view.ViewPager) content(main).getView()
                .findViewById(R.id.mixPager)).getCurrentItem());
        back(main);

        tapRow(main, "newComment");
        waitUntil(() -> content(main).getChildFragmentManager().findFragmentByTag("commentdialog") != null);
        AlertDialog comments = (AlertDialog) ((DialogFragment) content(main).getChildFragmentManager()
                .findFragmentByTag("commentdialog")).getDialog();
        assertEquals(3, comments.getListView().getAdapter().getCount());
        comments.dismiss();

        // A mix cover opens the player on that one mix.
        ListView list = list(main);
        list.getAdapter().getView(0, null, list).findViewById(R.id.mixImageCover).performClick();
        MixPlayer player = openPlayer(main);
        assertEquals("Basement Techno Vol. 1", text(player, R.id.lblTitle));
    }

    @Test
    public void countsFailureShowsTheMessageInsteadOfTheList() throws Exception {
        MainLoggedInActivity main = openMain("alice");
        serverCall("DELETE", "tokens?auth_token=" + UserManager.with(app).getUser().getToken().auth_token);
        main.findViewById(R.id.btn_menu_notification).performClick();
        waitUntil(() -> shows(main, "Invalid or missing auth_token, please log in again"));
        assertEquals(0, list(main).getAdapter().getCount());
    }

    @Test
    public void settingsSwitchesAreSavedAsTheyChange() throws Exception {
        logIn("alice", "alice123");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btnNotifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = settings.getSupportFragmentManager().findFragmentByTag("notifications").getView();
        Switch like = (Switch) dialog.findViewById(R.id.switchLikeMyMix);
        assertTrue(like.isChecked());
        like.performClick();
        ((Switch) dialog.findViewById(R.id.switchMixTrending)).performClick();
        assertArrayEquals(new boolean[] {true, true, true, false, true, true, false, true},
                AppPrefs.get().getNotificationSettings());
        assertFalse(like.isChecked());
    }

    @Test
    public void aFirstPageRequestAfterPagingGetsPageOneAgain() throws Exception {
        logIn("alice", "alice123");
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
        assertEquals("[10, 10]", pages.toString());
    }
}
