/*
 * Follows the player's links back into the main screen: the share chooser, the author name, a tag
 * search and the author link of a search result. The player reports each choice by finishing with
 * a result; returnToMain hands that result to the main activity that started it and idles the
 * looper so the main screen has swapped its fragment before the assertions. Mixes are found by
 * title in a list and opened with the helpers from MixActionsTest.
 */
package com.calnolia.android.mixes;

import static com.calnolia.android.mixes.MixActionsTest.mixList;
import static com.calnolia.android.mixes.MixActionsTest.profileTab;
import static com.calnolia.android.mixes.MixActionsTest.tapMix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.StandInTest;
import com.calnolia.android.profile.MyProfileFragment;
import com.raltaren.superlistview.SuperListview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerLinksTest extends StandInTest {

    /** Hands the result the player finished with to the main screen that started it. */
    private static void returnToMain(MainLoggedInActivity main, MixPlayer player) {
        // The player must already have finished; receiveResult delivers its code and intent as the
        // main screen's result callback would get them.
        assertTrue(player.isFinishing());
        shadowOf(main).receiveResult(player.getIntent(), shadowOf(player).getResultCode(),
                shadowOf(player).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareThenAuthorProfileThenTagSearchThenAuthorFromASearchResult() throws Exception {
        MainLoggedInActivity main = openMain("alice");
        tapMix(mixList(main.getWindow().getDecorView()), "Basement Techno Vol. 1");
        MixPlayer player = openPlayer(main);

        player.findViewById(R.id.btnShareMix).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text names the mix and its author, followed by a hashtag and a link.
        assertEquals("Now listening to mix Basement Techno Vol. 1 by bob in the #beatrockapp "
                + "http://www.mixapp.example", send.getStringExtra(Intent.EXTRA_TEXT));

        // The author's name opens bob's profile on the main screen.
        player.findViewById(R.id.lblAuthor).performClick();
        // The author link must end the player with RESULT_OK so the main screen acts on the
        // result.
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        returnToMain(main, player);
        MyProfileFragment profile = (MyProfileFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.main_container);
        // The main container must now hold a profile fragment whose userId argument is "2".
        assertEquals("2", profile.getArguments().getString("userId"));

        // From bob's uploads, the mix again; its tag "dark" searches mixes by tag.
        tapMix(mixList(profileTab(main, MixType.UPLOADS).getView()), "Basement Techno Vol. 1");
        player = openPlayer(main);
        assertEquals("Tags", text(player, R.id.lblMixTagLists));
        player.findViewById(R.id.lblMixTagLists).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
        // The tags dialog lists two items with "dark" at index 1; clicking that item must return a
        // search for it to the main screen.
        assertEquals(2, tags.getListView().getAdapter().getCount());
        assertEquals("dark", tags.getListView().getAdapter().getItem(1));
        shadowOf(tags).clickOnItem(1);
        returnToMain(main, player);
        waitUntil(() -> shows(main, "Basement Techno Vol. 1"));
        assertTrue(shows(main, "dark"));

        // A result opens the player, whose author link opens bob's profile again.
        Fragment tagPage = main.getSupportFragmentManager().findFragmentById(R.id.main_container)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.mixPager + ":1");
        tapMix(((SuperListview) tagPage.getView().findViewById(R.id.searchList)).getList(), "Basement Techno Vol. 1");
        player = openPlayer(main);
        player.findViewById(R.id.lblAuthor).performClick();
        returnToMain(main, player);
        // The search result's author link must again leave a profile fragment in the main
        // container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MyProfileFragment);
    }
}
