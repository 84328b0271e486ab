/*
 * Provides shared list helpers used by the other mix tests, and tests like, rerock and their
 * reversal from the player and from profile tabs. mixList, tapMix and profileTab find the mix
 * list, open a mix by title, and find a loaded profile tab by its "mixType" argument.
 * longPressFirstRowAndConfirm drives the long-press removal dialog. Each action is followed by a
 * wait, for a re-enabled button or a changed label, before the server's lists are read back with
 * serverGet.
 */
package com.calnolia.android.mixes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.StandInTest;
import com.calnolia.android.entities.Mix;
import com.raltaren.superlistview.SuperListview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MixActionsTest extends StandInTest {

    /** The mix list of the section or tab. */
    static ListView mixList(View in) {
        // The SuperListview wraps a plain ListView, which is what adapters and shadows act on.
        return ((SuperListview) in.findViewById(R.id.mixList)).getList();
    }

    /** Waits for the list to load and taps the row of the mix with this title. */
    static void tapMix(final ListView list, final String title) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Rows arrive from the server asynchronously, so the title search runs only after
                // the adapter holds at least one mix.
                return list.getAdapter().getCount() > 0;
            }
        });
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Mix) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                // The item click is performed through the list's shadow by position, so the row
                // does not need to be laid out.
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Fails the test when no loaded row has the title, rather than returning without opening
        // anything.
        throw new AssertionError("no row for " + title);
    }

    static void waitEnabled(final View view) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The tests wait for the button to be enabled again before checking its selected
                // state and the like count.
                return view.isEnabled();
            }
        });
    }

    @Test
    public void likeUnlikeRerockAndUnrerockFromThePlayer() throws Exception {
        MainLoggedInActivity main = openMain("alice");
        tapMix(mixList(main.getWindow().getDecorView()), "Vinyl Sessions 04");
        final MixPlayer player = openPlayer(main);
        assertEquals("Vinyl Sessions 04", text(player, R.id.lblTitle));
        assertEquals("0", text(player, R.id.lblMixLikes));

        View like = player.findViewById(R.id.btnLikeMix);
        // The first click likes the mix: the button becomes selected, the count goes from 0 to 1
        // and the mix appears in the user's favorites. The second click below reverses all three.
        like.performClick();
        waitEnabled(like);
        assertTrue(like.isSelected());
        assertEquals("1", text(player, R.id.lblMixLikes));
        assertTrue(serverGet("users/1/favorites?auth_token=seed-token-alice").contains("Vinyl Sessions 04"));

        like.performClick();
        waitEnabled(like);
        assertFalse(like.isSelected());
        assertEquals("0", text(player, R.id.lblMixLikes));
        assertFalse(serverGet("users/1/favorites?auth_token=seed-token-alice").contains("Vinyl Sessions 04"));

        // The rerock menu item toggles too. The first use makes the label read 1 and the second
        // brings it back to 0, each checked against the server's rerocks list.
        shadowOf(player).clickMenuItem(R.id.menu_np_rerock);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(player, R.id.lblMixRerocks).equals("1");
            }
        });
        assertTrue(serverGet("users/1/rerocks?auth_token=seed-token-alice").contains("Vinyl Sessions 04"));

        shadowOf(player).clickMenuItem(R.id.menu_np_rerock);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(player, R.id.lblMixRerocks).equals("0");
            }
        });
        assertFalse(serverGet("users/1/rerocks?auth_token=seed-token-alice").contains("Vinyl Sessions 04"));
    }

    /** The tab of the given list on the profile on screen, once it has its view. */
    static CalnoLiaMixesFragment profileTab(final MainLoggedInActivity main, final MixType type)
            throws Exception {
        // A one-element array holds the result because the lambda cannot assign a local variable.
        final CalnoLiaMixesFragment[] tab = new CalnoLiaMixesFragment[1];
        waitUntil(() -> {
            Fragment profile = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
            // The tabs fragment may not exist yet right after the profile opens. A null result
            // simply makes the wait try again.
            Fragment tabs = profile.getChildFragmentManager().findFragmentByTag("TABSFRAG");
            if (tabs != null) {
                for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
                    // The tab must also have its view, because callers go straight to its list.
                    if (type == f.getArguments().getSerializable("mixType") && f.getView() != null) {
                        tab[0] = (CalnoLiaMixesFragment) f;
                    }
                }
            }
            return tab[0] != null;
        });
        return tab[0];
    }

    /** Long-presses the first row of the tab's list once it has loaded, and answers yes. */
    static void longPressFirstRowAndConfirm(CalnoLiaMixesFragment tab, int question) throws Exception {
        ListView list = mixList(tab.getView());
        waitUntil(() -> list.getAdapter().getCount() > 0);
        // The long-click listener is called directly for position 0 with no row view, so the row
        // does not have to be shown on screen.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title must be the given string, which tells the unlike question apart from
        // the unrerock question.
        assertEquals(tab.getString(question), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressInOwnLikesAndRerocksTakesTheMixOut() throws Exception {
        MainLoggedInActivity main = openMain("alice");
        main.findViewById(R.id.btn_menu_profile).performClick();
        CalnoLiaMixesFragment likes = profileTab(main, MixType.LIKES);
        longPressFirstRowAndConfirm(likes, R.string.unlike_mix);
        // Likes starts with two mixes; after unliking the first, one row is left. The server must
        // drop the first mix and keep the second.
        assertEquals(1, mixList(likes.getView()).getAdapter().getCount());
        waitUntil(() -> !serverGet("users/1/favorites?auth_token=seed-token-alice")
                .contains("Liquid Rollers"));
        assertTrue(serverGet("users/1/favorites?auth_token=seed-token-alice").contains("Basement Techno Vol. 1"));

        CalnoLiaMixesFragment rerocks = profileTab(main, MixType.REROCKS);
        longPressFirstRowAndConfirm(rerocks, R.string.unrerock_mix);
        // Rerocks had a single mix, so removing it empties the tab and shows the no-mixes message.
        assertEquals("No Mixes Found", ((android.widget.TextView) rerocks.getView()
                .findViewById(R.id.lblMessage)).getText().toString());
        waitUntil(() -> !serverGet("users/1/rerocks?auth_token=seed-token-alice")
                .contains("Peak Time Rollers"));
    }

    @Test
    public void rerockingOwnMixShowsTheServerRefusal() throws Exception {
        MainLoggedInActivity main = openMain("alice");
        main.findViewById(R.id.btn_menu_profile).performClick();
        tapMix(mixList(profileTab(main, MixType.UPLOADS).getView()), "Warehouse Warmup");
        final MixPlayer player = openPlayer(main);

        shadowOf(player).clickMenuItem(R.id.menu_np_rerock);
        // The server refuses a rerock of one's own mix, so its message is shown and the count
        // stays at 0.
        waitUntil(() -> shows(player, "You can't rerock your own mix"));
        assertEquals("0", text(player, R.id.lblMixRerocks));
    }
}
