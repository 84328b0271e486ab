/*
 * Builds the tabbed pager for one user's profile. newInstance puts the user in the fragment's
 * arguments, and onCreate reads the user back, so a recreated fragment still knows whose profile
 * it shows. onCreateView pairs the tab titles from resources with an adapter that creates each
 * page on demand. onActivityResult hands results on to those pages.
 */
package com.calnolia.android.profile;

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
import com.calnolia.android.R;
import com.calnolia.android.customviews.PagerSlidingTabStrip;
import com.calnolia.android.entities.ProfileUser;
import com.calnolia.android.mixes.CalnoLiaMixesFragment;
import com.calnolia.android.mixes.MixType;

/**
 * The tabs under a profile header: the user's uploads, likes and rerocks, and the profile info.
 */
public class ProfileViewPagerFragment extends BaseFragment {

    private ProfileUser user;

    /**
     * The user goes into the arguments Bundle rather than a field, so the framework restores it
     * when it recreates the fragment.
     */
    public static ProfileViewPagerFragment newInstance(ProfileUser user) {
        ProfileViewPagerFragment frag = new ProfileViewPagerFragment();
        Bundle b = new Bundle();
        b.putParcelable("user", user);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance; every page is built from this user.
        user = getArguments().getParcelable("user");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.calnolia_mixes_holder, container, false);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.mixPager);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);

        String[] tabTitles = getResources().getStringArray(R.array.main_profile_tabs);
        // The child fragment manager keeps the pages, so they belong to this fragment and go away
        // with it.
        ProfilePagerAdapter adapter = new ProfilePagerAdapter(getChildFragmentManager(), tabTitles);
        viewPager.setAdapter(adapter);
        // Keeps all four pages alive, so none reloads its list while swiping.
        viewPager.setOffscreenPageLimit(3);
        tabs.setViewPager(viewPager);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forward the result to the pages, e.g. a new cover for a mix edited in the uploads list
        passResultToChildren(requestCode, resultCode, data);
    }

    /**
     * The page order must match the title array: 0 uploads, 1 likes, 2 rerocks, 3 info.
     */
    class ProfilePagerAdapter extends FragmentPagerAdapter {
        private final String[] tabTitles;

        public ProfilePagerAdapter(FragmentManager fragmentManager, String[] tabs) {
            super(fragmentManager);
            tabTitles = tabs;
        }

        @Override
        public int getCount() {
            // The count follows the title array. A fifth title with no matching case would also
            // get an info page, through the default branch.
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // The three list pages get only the user's id and a mix type; only the info
                    // page takes the whole user.
                    return CalnoLiaMixesFragment.newInstance(MixType.UPLOADS, user.getId());
                case 1:
                    return CalnoLiaMixesFragment.newInstance(MixType.LIKES, user.getId());
                case 2:
                    return CalnoLiaMixesFragment.newInstance(MixType.REROCKS, user.getId());
                default:
                    // Position 3 lands here, and so would any higher position.
                    return ProfileInfoFragment.newInstance(user);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The pager asks only for positions 0 to getCount() - 1, which always lie inside the
            // array.
            return tabTitles[position];
        }
    }
}
