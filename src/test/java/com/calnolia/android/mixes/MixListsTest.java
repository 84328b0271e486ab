package com.calnolia.android.mixes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.ListView;
import android.widget.TextView;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.StandInTest;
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
import java.util.function.Consumer;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MixListsTest extends StandInTest {

    /** Restarts the stand-in server on the seed data as changed by edit. */
    private void restartServer(Consumer<JsonObject> edit) throws Exception {
        JsonObject seed;
        try (FileReader in = new FileReader("stubs/data/seed.json")) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        edit.accept(seed);
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = ApiServer.start(Uri.parse(app.getString(R.string.api_base_url)).getPort(), file);
    }

    private static ListView list(View root) {
        return ((SuperListview) root.findViewById(R.id.mixList)).getList();
    }

    /** Scrolls the list to its last row, as the user does to see more. */
    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void mixTabsPageThroughTheirMixesAndAnEmptyTabSaysNoMixesFound() throws Exception {
        restartServer(seed -> {
            for (JsonElement mix : seed.getAsJsonArray("mixes")) {
                mix.getAsJsonObject().addProperty("isFeatured", false);
            }
        });
        AppPrefs.get().setStartSocialLogin(false);
        MainLoggedInActivity main = Robolectric.buildActivity(MainLoggedInActivity.class,
                logIn("alice", "alice123")).setup().get();
        main.findViewById(R.id.btn_menu_popular).performClick();
        waitUntil(() -> main.findViewById(R.id.mixPager) != null);

        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        String[] titles = main.getResources().getStringArray(R.array.calnolia_mixes_tabs);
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

        tabs.getChildAt(3).performClick();
        ViewPager pager = (ViewPager) main.findViewById(R.id.mixPager);
        assertEquals(3, pager.getCurrentItem());
        waitUntil(() -> {
            for (Fragment f : holder.getChildFragmentManager().getFragments()) {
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
        assertEquals("dave rerocked this · 0 other rerocks", text(list.getChildAt(0), R.id.lblRerock));
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.lblRerock).getVisibility());
        scrollToEnd(list);
        waitUntil(() -> list.getCount() == 11);
    }
}
