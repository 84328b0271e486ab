/*
 * Hosts a tab strip over a ViewPager whose pages are mix lists of four kinds, built for the
 * current user. newInstance puts the starting tab in the arguments, onCreate reads it back, and
 * onCreateView builds the adapter from the tab title array and the stored user id, then moves to
 * that tab. onAttach requires a MainLoggedInActivity and reports the section to it, and
 * onActivityResult passes results on to the child pages.
 */
package com.calnolia.android.mixes;

import android.app.Activity;
import android.content.Intent;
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
import com.calnolia.android.profile.UserManager;

/**
 * Holds the tabbed mix views
 */
public class CalnoLiaMixes extends BaseFragment implements ViewPager.OnPageChangeListener{

    /**
     * Held from onAttach until onDetach clears it.
     */
    private MainLoggedInActivity mainLoggedInActivity;
    /**
     * Index of the tab shown first; 0 is the leftmost tab.
     */
    private int startTab = 0;

    /**
     * The fragment argument representing the tab to start on.
     */
    private static final String ARG_SECTION_NUMBER = "tab";

    /**
     * Returns a new instance of this fragment starting on the given tab.
     */
    public static CalnoLiaMixes newInstance(int startTab) {
        CalnoLiaMixes fragment = new CalnoLiaMixes();
        Bundle b = new Bundle();
        b.putInt(ARG_SECTION_NUMBER, startTab);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.calnolia_mixes_holder, container, false);

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.mixPager);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);

        String[] tabTitles = getResources().getStringArray(R.array.calnolia_mixes_tabs);
        String id = UserManager.with(getActivity()).getUser().getId();

        // The child fragment manager makes the pages belong to this fragment, so they are saved
        // and restored with it.
        MixesPagerAdapter adapter = new MixesPagerAdapter(getChildFragmentManager(),tabTitles,id);

        // Attach the view pager to the tab strip
        viewPager.setAdapter(adapter);
        // Keeps two pages on each side of the current one alive. With four tabs, tab 1 or tab 2
        // keeps all of them, while tab 0 keeps tabs 1 and 2 but not tab 3.
        viewPager.setOffscreenPageLimit(2);
        tabs.setViewPager(viewPager);

        tabs.setOnPageChangeListener(this);

        // startTab comes from the arguments read in onCreate, which runs before onCreateView.
        viewPager.setCurrentItem(startTab,true);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        startTab = getArguments().getInt(ARG_SECTION_NUMBER);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forward the result to the tabs, e.g. a new cover for a mix edited in a list
        passResultToChildren(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mainLoggedInActivity = (MainLoggedInActivity) activity;
            // Tells the activity that the section tied to R.id.btn_menu_popular is showing.
            mainLoggedInActivity.onSectionAttached(R.id.btn_menu_popular);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must be the parent of this fragment");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainLoggedInActivity = null;
    }

    /**
     * Builds one CalnoLiaMixesFragment per tab title. getItem runs only when FragmentPagerAdapter
     * has no fragment for that position yet.
     */
    class MixesPagerAdapter extends FragmentPagerAdapter {
        private final String[] tabTitles;
        private final String userId;

        public MixesPagerAdapter(FragmentManager fragmentManager, String[] tabs, String userId) {
            super(fragmentManager);
            tabTitles = tabs;
            this.userId = userId;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 map to TRENDING, POPULAR, RECENT and FEATURED. Any other position
            // falls back to TRENDING, so a title array longer than four adds extra trending tabs.
            CalnoLiaMixesFragment f;
            switch (position){
                case 0:
                    f = CalnoLiaMixesFragment.newInstance(MixType.TRENDING,userId);
                    break;
                case 1:
                    f = CalnoLiaMixesFragment.newInstance(MixType.POPULAR,userId);
                    break;
                case 2:
                    f = CalnoLiaMixesFragment.newInstance(MixType.RECENT,userId);
                    break;
                case 3:
                    f = CalnoLiaMixesFragment.newInstance(MixType.FEATURED,userId);
                    break;
                default:
                    f = CalnoLiaMixesFragment.newInstance(MixType.TRENDING,userId);
                    break;
            }

            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexing by position is in range because getCount is the array length.
            return tabTitles[position];
        }
    }
}
