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
import com.raltaren.superlistview.SuperListview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SearchViewPagerFragmentTest extends StandInTest {

    private Fragment search;

    @Test
    public void searchUsersByNameAndMixesByTagAndByTitle() throws Exception {
        MainLoggedInActivity main = startMain("alice");
        main.findViewById(R.id.btn_menu_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        search = main.getSupportFragmentManager().findFragmentById(R.id.main_container);

        // A blank name is refused on the box.
        EditText users = search(0, "");
        assertEquals(main.getString(R.string.blank_text), users.getError().toString());

        search(0, "a");
        // carla, dave, frank, gina, jack, kate and mia; never the searcher herself.
        waitUntil(rows(0, 7));

        search(1, "techno");
        waitUntil(rows(1, 4));

        search(2, "Rollers");
        waitUntil(rows(2, 2));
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

    private Callable<Boolean> rows(final int tab, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = ((SuperListview) page(tab).getView().findViewById(R.id.searchList)).getList();
                return list.getCount() == count;
            }
        };
    }
}
