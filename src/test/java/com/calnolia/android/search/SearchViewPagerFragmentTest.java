/*
 * Runs searches on the three tabs of the search screen against the test server: users by name,
 * mixes by tag and mixes by title. Each test opens the screen from the main menu and keeps its
 * fragment in search, through which page, list and rows reach a tab's page by the pager's tag.
 * search types a term and fires the keyboard's search action. Results come ten rows first, and
 * loadMore scrolls to the last row to get the rest. The user results then rerun the profile lists'
 * follow checks through FollowListsTest's helper.
 */
package com.calnolia.android.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.StandInTest;
import com.calnolia.android.entities.Mix;
import com.calnolia.android.entities.PartialUser;
import com.calnolia.android.profile.FollowListsTest;
import com.raltaren.superlistview.SuperListview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SearchViewPagerFragmentTest extends StandInTest {

    /**
     * Set by each test after opening the screen; page, list and rows all read it.
     */
    private Fragment search;

    @Test
    public void searchUsersByNameAndMixesByTagAndByTitle() throws Exception {
        MainLoggedInActivity main = openMain("alice");
        main.findViewById(R.id.btn_menu_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        search = main.getSupportFragmentManager().findFragmentById(R.id.main_container);

        // A blank name is refused on the box.
        EditText users = search(0, "");
        // The error is the app's blank_text string, set on the box itself.
        assertEquals(main.getString(R.string.blank_text), users.getError().toString());

        // Eleven names hold an "i", never the searcher's own: ten come first, scrolling to the
        // end brings the last.
        search(0, "i");
        waitUntil(rows(0, 10));
        // Position 10 is the eleventh row, the only one that comes from the second page.
        assertEquals("tim", ((PartialUser) loadMore(0, 11).getItemAtPosition(10)).getUserName());

        // Any of the tags: eleven mixes.
        search(1, "house techno, dnb");
        waitUntil(rows(1, 10));
        loadMore(1, 11);

        // Titles holding an "e": twelve mixes, her own private one among them; the oldest last.
        search(2, "e");
        waitUntil(rows(2, 10));
        // Position 11 is the twelfth and last row, which holds the oldest title.
        assertEquals("Warehouse Warmup", ((Mix) loadMore(2, 12).getItemAtPosition(11)).getTitle());
    }

    @Test
    public void aReplyForAUserScrolledAwayAndARefusedOneLeaveTheRowUsable() throws Exception {
        final MainLoggedInActivity main = openMain("alice");
        main.findViewById(R.id.btn_menu_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        search = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        search(0, "i");
        waitUntil(rows(0, 10));
        ListView list = loadMore(0, 11);
        FollowListsTest.followTopRowScrolledAway(list);
        // The refused follow runs on the same list after the scrolled-away one.
        followTopRowRefused(main, list);
    }

    /** Scrolls the tab's list to its end and waits for the next page to make it total rows. */
    private ListView loadMore(int tab, int total) throws Exception {
        ListView list = list(tab);
        // count - 1 is the last row, which is 9 on a first page of ten.
        list.setSelection(list.getCount() - 1);
        waitUntil(rows(tab, total));
        return list;
    }

    private EditText search(int tab, String term) {
        EditText box = (EditText) page(tab).getView().findViewById(R.id.txtSearch);
        box.setText(term);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return box;
    }

    private Fragment page(int tab) {
        return search.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.mixPager + ":" + tab);
    }

    private ListView list(int tab) {
        // Search pages use searchList, where profile pages use mixList.
        return ((SuperListview) page(tab).getView().findViewById(R.id.searchList)).getList();
    }

    private Callable<Boolean> rows(final int tab, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An exact count, so a wait does not end early on a partly filled list.
                return list(tab).getCount() == count;
            }
        };
    }
}
