/*
 * Hosts the search tabs in a ViewPager with a tab strip, one fragment per title from
 * calnolia_search_tabs: users at position 0, mixes by tag at 1 and mixes by title at 2. When built
 * with a tab and a term, it opens that tab. The term goes only to the tag-search fragment, and
 * only once, when the pager first creates that fragment.
 */
package com.calnolia.android.search;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnolia.android.BaseFragment;
import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.customviews.PagerSlidingTabStrip;

public class SearchViewPagerFragment extends BaseFragment {
    /**
     * Set only from the arguments and cleared in getItem once the term has been passed on, so
     * fragments created later get no term.
     */
    private boolean doSearch;
    private int selectedTab;
    private String searchTerm;

    public static SearchViewPagerFragment newInstance() {
        return new SearchViewPagerFragment();
    }

    public static SearchViewPagerFragment newInstance(int tab, String searchTerm) {
        SearchViewPagerFragment frag = new SearchViewPagerFragment();
        Bundle b = new Bundle();
        b.putInt("tab", tab);
        b.putString("searchTerm", searchTerm);
        b.putBoolean("doSearch", true);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            doSearch = getArguments().getBoolean("doSearch", false);
            if (doSearch) {
                // Defaults to -1 when no tab was passed.
                selectedTab = getArguments().getInt("tab", -1);
                searchTerm = getArguments().getString("searchTerm");
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_viewpager, container, false);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.mixPager);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        String[] tabTitles = getResources().getStringArray(R.array.calnolia_search_tabs);
        SearchPagerAdapter adapter = new SearchPagerAdapter(getChildFragmentManager(), tabTitles);
        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one, so tab fragments and their
        // results stay alive while switching tabs.
        viewPager.setOffscreenPageLimit(3);
        tabs.setViewPager(viewPager);
        if (doSearch) {
            // Runs after setAdapter, which the pager needs before it can move to the requested
            // page.
            viewPager.setCurrentItem(selectedTab);
        }

        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            ((MainLoggedInActivity) activity).onSectionAttached(
                    R.id.btn_menu_search);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be the parent of this fragment");
        }
    }

    class SearchPagerAdapter extends FragmentPagerAdapter {
        private final String[] tabTitles;
        public SearchPagerAdapter(FragmentManager fragmentManager, String[] tabs) {
            super(fragmentManager);
            tabTitles = tabs;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new SearchUserFragment();
                    break;
                case 1:
                    // FragmentPagerAdapter calls getItem only when it has no fragment for a
                    // position yet, and the flag is cleared here, so the term reaches one fragment
                    // at most.
                    if (doSearch && selectedTab == 1) {
                        doSearch = false;
                        fragment = SearchMixFragment.newInstance(1, searchTerm);
                        break;
                    } else {
                        fragment = SearchMixFragment.newInstance(1);
                        break;
                    }
                case 2:
                    fragment = SearchMixFragment.newInstance(2);
                    break;
                default:
                    // Positions past 2 get a mix fragment of type 0, which sends no search
                    // request.
                    fragment = SearchMixFragment.newInstance(0);
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }


}
