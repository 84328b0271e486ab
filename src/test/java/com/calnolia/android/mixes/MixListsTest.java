/*
 * Covers how mix lists page, recover from empty or failed pages, recycle rows, and how the feed
 * behaves for a user who follows others. restartServer rewrites the seed data before a test so
 * that it can remove featured mixes or add follows. It stops the running server and starts a new
 * one on the app's API port. Lists load 10 mixes to a page, and scrollToEnd triggers the next
 * page. Two helpers feed results straight into a tab's download callbacks, and recycle a row that
 * has a loaded cover onto a mix without one.
 */
package com.calnolia.android.mixes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.StandInTest;
import com.calnolia.android.entities.Mix;
import com.calnolia.android.webcalls.MixService;
import com.calnolia.android.helpers.AppPrefs;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raltaren.superlistview.SuperListview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Consumer;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MixListsTest extends StandInTest {

    /** Restarts the stand-in server on the seed data as changed by edit. */
    private void restartServer(Consumer<JsonObject> edit) throws Exception {
        JsonObject seed;
        // The seed file is read fresh each time, so one test's edit never carries over into
        // another.
        try (FileReader in = new FileReader("stubs/data/seed.json")) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        edit.accept(seed);
        File file = File.createTempFile("seed", ".json");
        // The edited seed lives in a temporary file that is removed when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        // The old server is stopped before the new one starts because both use the same port,
        // taken from the app's api_base_url.
        server.stop();
        server = ApiServer.start(Uri.parse(app.getString(R.string.api_base_url)).getPort(), file);
    }

    private static ListView list(View root) {
        return ((SuperListview) root.findViewById(R.id.mixList)).getList();
    }

    /** Scrolls the list to its last row, as the user does to see more. */
    private static void scrollToEnd(ListView list) {
        // Selecting the last row is what makes the list ask for its next page. The 100 ms idle
        // gives that request time to start.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String drawn(ImageView image) {
        // The class name of the drawable tells whether the image loader has set a cover
        // (PicassoDrawable) or something else is shown.
        return image.getDrawable().getClass().getSimpleName();
    }

    /** Binds a shown row, once its cover has loaded, to the first mix without a cover. */
    private static void recycleCoveredRowForBareMix(ListView list) throws Exception {
        // populateItems lays the rows out, so getChildAt(0) returns a real row view.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        ImageView cover = (ImageView) row.findViewById(R.id.imgItemCover);
        waitUntil(() -> drawn(cover).equals("PicassoDrawable"));
        int bare = 0;
        // Walks forward to the first mix whose cover URL is empty. If no loaded mix lacks a cover,
        // the walk runs past the adapter's end.
        while (!TextUtils.isEmpty(((Mix) list.getAdapter().getItem(bare)).getCoverUrl())) {
            bare++;
        }
        // The covered row is passed back in as convertView for the bare mix. Its old cover must be
        // replaced, not kept.
        list.getAdapter().getView(bare, row, list);
        assertNotEquals("PicassoDrawable", drawn(cover));
    }

    /** The tab's next page comes back empty, then fails: the loaded rows stay shown. */
    private static void nextPageEmptyThenFailed(Fragment tab) {
        ViewAnimator animator = (ViewAnimator) tab.getView().findViewById(R.id.viewAnimator);
        int rows = list(tab.getView()).getCount();
        ((MixService.OnMixesDownloaded) tab).gotMixes(new ArrayList<Mix>(), "success");
        assertEquals(1, animator.getDisplayedChild());
        ((MixService.OnMixesDownloaded) tab).errorGettingMixes("Server error");
        // Neither result may switch the animator away from child 1 or change the number of rows
        // already loaded.
        assertEquals(1, animator.getDisplayedChild());
        assertEquals(rows, list(tab.getView()).getCount());
    }

    @Test
    public void anEmptyOrFailedNextPageKeepsTheLoadedMixesAndABareRowDropsItsCover() throws Exception {
        MainLoggedInActivity main = openMain("alice");
        Fragment feed = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        waitUntil(() -> list(feed.getView()).getCount() > 0);
        recycleCoveredRowForBareMix(list(feed.getView()));
        // The feed checks run before leaving it, while its fragment is still in the main
        // container.
        nextPageEmptyThenFailed(feed);

        main.findViewById(R.id.btn_menu_popular).performClick();
        waitUntil(() -> main.findViewById(R.id.mixPager) != null);
        Fragment holder = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Child fragment 0 of the popular section is the trending tab.
        Fragment trending = holder.getChildFragmentManager().getFragments().get(0);
        // Its mixes without a cover are on the second page.
        waitUntil(() -> list(trending.getView()).getCount() == 10);
        scrollToEnd(list(trending.getView()));
        // The second page brings the count to 14, and that page holds the mixes without a cover.
        waitUntil(() -> list(trending.getView()).getCount() == 14);
        recycleCoveredRowForBareMix(list(trending.getView()));
        nextPageEmptyThenFailed(trending);
    }

    @Test
    public void mixTabsPageThroughTheirMixesAndAnEmptyTabSaysNoMixesFound() throws Exception {
        restartServer(seed -> {
            // Every mix is set to not featured, so the Featured tab has nothing to show.
            for (JsonElement mix : seed.getAsJsonArray("mixes")) {
                mix.getAsJsonObject().addProperty("isFeatured", false);
            }
        });
        // The social-login start prompt is turned off before the activity is built.
        AppPrefs.get().setStartSocialLogin(false);
        MainLoggedInActivity main = Robolectric.buildActivity(MainLoggedInActivity.class,
                logIn("alice", "alice123")).setup().get();
        main.findViewById(R.id.btn_menu_popular).performClick();
        waitUntil(() -> main.findViewById(R.id.mixPager) != null);

        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        String[] titles = main.getResources().getStringArray(R.array.calnolia_mixes_tabs);
        // The tab strip must hold exactly four tabs, labelled in the order of the
        // calnolia_mixes_tabs string array.
        assertEquals(4, tabs.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        }

        // Trending: alice sees the 13 public mixes and her private one, 10 to a page.
        Fragment holder = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        ListView trending = list(holder.getChildFragmentManager().getFragments().get(0).getView());
        waitUntil(() -> trending.getCount() == 10);
        scrollToEnd(trending);
        waitUntil(() -> trending.getCount() == 14);

        // Tapping tab 3 must move the pager to page 3. Its fragment may still be loading, so the
        // check waits for it.
        tabs.getChildAt(3).performClick();
        ViewPager pager = (ViewPager) main.findViewById(R.id.mixPager);
        assertEquals(3, pager.getCurrentItem());
        waitUntil(() -> {
            for (Fragment f : holder.getChildFragmentManager().getFragments()) {
                // The featured tab is found by its "mixType" argument, not by position. The wait
                // ends only once it shows the no-mixes message.
                if (f.getArguments().getSerializable("mixType") == MixType.FEATURED && f.getView() != null) {
                    return "No Mixes Found".equals(
                            ((TextView) f.getView().findViewById(R.id.lblMessage)).getText().toString());
                }
            }
            return false;
        });
    }

    @Test
    public void theFeedOffersSocialConnectThenTheTutorialAndPagesThroughRerockedRows() throws Exception {
        restartServer(seed -> {
            // Six follows are added for user "1", on top of those the seed already has, so the
            // feed has more mixes than one page.
            for (String followed : new String[] {"5", "7", "8", "9", "11", "13"}) {
                JsonObject follow = new JsonObject();
                follow.addProperty("userId", "1");
                follow.addProperty("targetId", followed);
                follow.addProperty("date", "2025-05-20T09:00:00Z");
                seed.getAsJsonArray("follows").add(follow);
            }
        });
        MainLoggedInActivity main = Robolectric.buildActivity(MainLoggedInActivity.class,
                logIn("alice", "alice123")).setup().get();
        Fragment feed = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Logging in lands on the feed of followed users' mixes.
        assertEquals(FollowingMixesFragment.class, feed.getClass());

        DialogFragment social = (DialogFragment) feed.getChildFragmentManager()
                .findFragmentByTag("socialDialog");
        ((AlertDialog) social.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(feed.getChildFragmentManager().findFragmentByTag("tutorial"));
        assertFalse(AppPrefs.get().showSocialLogin());

        // Alice follows 9 users: 11 of their mixes, 10 to a page. The newest entries are rerocks.
        ListView list = list(feed.getView());
        waitUntil(() -> list.getCount() == 10);
        shadowOf(list).populateItems();
        assertEquals("Liquid Rollers", text(list.getChildAt(0), R.id.lblMixTitle));
        // A rerocked row names who rerocked it and how many other rerocks there are. A row that is
        // not a rerock, such as row 3, hides that label.
        assertEquals("dave rerocked this · 0 other rerocks", text(list.getChildAt(0), R.id.lblRerock));
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.lblRerock).getVisibility());
        scrollToEnd(list);
        // Scrolling to the end loads the 11th and last mix.
        waitUntil(() -> list.getCount() == 11);
    }
}
