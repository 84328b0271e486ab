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

/**
 * The follow tabs under a profile header: followers and following, plus finding friends on the
 * logged user's own profile.
 */
public class ProfileFollowViewPagerFrag extends BaseFragment {

    private ProfileUser user;
    private boolean isMyProfile;

    /**
     * The user is stored as a Parcelable under "user" and read back in onCreate.
     */
    public static ProfileFollowViewPagerFrag newInstance(ProfileUser user) {
        ProfileFollowViewPagerFrag frag = new ProfileFollowViewPagerFrag();
        Bundle b = new Bundle();
        b.putParcelable("user", user);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = getArguments().getParcelable("user");
        isMyProfile = UserManager.with(getActivity()).isUserMe(user.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.calnolia_mixes_holder, container, false);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.mixPager);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);

        String[] tabTitles = getResources().getStringArray(R.array.main_profile_follow_tabs);
        FollowPagerAdapter adapter = new FollowPagerAdapter(getChildFragmentManager(), tabTitles,
                isMyProfile ? tabTitles.length : 2);
        viewPager.setAdapter(adapter);
        // Keeps every page alive. The following list must have its view, and so its bus
        // registration, when the followers list posts a follow change.
        viewPager.setOffscreenPageLimit(2);
        tabs.setViewPager(viewPager);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forward the result to the pages, e.g. the social logins started by FindFriendsFragment
        passResultToChildren(requestCode, resultCode, data);
    }

    /**
     * The page order must match the title array: 0 followers, 1 following, 2 find friends. Only
     * the own profile gets the third page.
     */
    class FollowPagerAdapter extends FragmentPagerAdapter {
        private final String[] tabTitles;
        private final int count;

        public FollowPagerAdapter(FragmentManager fragmentManager, String[] tabs, int count) {
            super(fragmentManager);
            tabTitles = tabs;
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return FollowersListFragment.newInstance(user);
                case 1:
                    return FollowingListFragment.newInstance(user);
                default:
                    return new FindFriendsFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
