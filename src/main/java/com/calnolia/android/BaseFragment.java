package com.calnolia.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.List;

/**
 * Common parent of the fragments shown in MainLoggedInActivity. It keeps the fragment registered
 * on the event bus while its view exists, so @Subscribe handlers can always touch their views, and
 * offers the navigation shortcuts of the host activity.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CalnoliaApp.getInstance().getEventBus().register(this);
    }

    @Override
    public void onDestroyView() {
        CalnoliaApp.getInstance().getEventBus().unregister(this);
        super.onDestroyView();
    }

    /**
     * Opens the profile of the given user.
     */
    protected void goToUserProfile(String userId) {
        ((MainLoggedInActivity) getActivity()).goToUserProfile(userId);
    }

    /**
     * Opens the player for one mix, downloaded by its id.
     */
    protected void goToPlayer(String mixId) {
        ((MainLoggedInActivity) getActivity()).goToPlayer(mixId);
    }

    /**
     * Opens the mixes section on the given tab (0 trending, 1 popular).
     */
    protected void goToMixes(int tab) {
        ((MainLoggedInActivity) getActivity()).goToMixes(tab);
    }

    /**
     * Passes an activity result on to the child fragments, for the pagers whose pages start
     * activities through the host activity.
     */
    protected void passResultToChildren(int requestCode, int resultCode, Intent data) {
        List<Fragment> allFrags = getChildFragmentManager().getFragments();
        if (allFrags != null) {
            for (Fragment f : allFrags) {
                if (f != null) {
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
}
