/*
 * Shows, as a paged list, the users who follow the profile passed in the arguments, and lets the
 * logged-in user follow or unfollow any row. onCreate builds the FollowService and adapter and
 * registers this fragment as their listener, so it must run before onCreateView binds the adapter
 * and asks for the first page. Results arrive in gotFollowList or errorGettingFollowers, which
 * switch the ViewAnimator between child 1 (the list) and child 2 (a message); a reload shows child
 * 0. A follow tap disables the row's button, the service answers with the row position, and the
 * callback updates the model and the row, posting the change on the app event bus when the profile
 * is the logged-in user's own.
 */
package com.calnolia.android.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calnolia.android.BaseFragment;
import com.calnolia.android.CalnoliaApp;
import com.calnolia.android.R;
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.entities.PartialUser;
import com.calnolia.android.entities.ProfileUser;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.webcalls.FollowService;
import com.raltaren.superlistview.OnMoreListener;
import com.raltaren.superlistview.SuperListview;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.lang.reflect.Field;
import java.util.List;

/**
 * List taps, service results, row clicks and follow answers all come back to this one object.
 */
public class FollowersListFragment extends BaseFragment implements AdapterView.OnItemClickListener, FollowService.OnFollowListDownloaded, View.OnClickListener, FollowService.OnFollowerUser {

    private LoggedUser loggedUser;
    private FollowService followService;
    /**
     * True when the shown profile id equals the logged-in user's id; only then are follow changes
     * posted on the event bus.
     */
    private boolean isMyProfile;
    /**
     * Set once a non-empty page arrives. The adapter lives as long as the fragment, so a recreated
     * view shows the kept rows instead of fetching again.
     */
    private boolean loadedList;
    private ProfileUser profileUser;
    private SuperListview followList;
    private ViewAnimator viewAnimator;
    private TextView lblMessage;
    private FollowListAdapter followListAdapter;

    /**
     * The profile goes into the arguments under "user"; onCreate reads it back and dereferences
     * it, so this factory is the way to build the fragment.
     */
    public static FollowersListFragment newInstance(ProfileUser profileUser) {
        FollowersListFragment followersListFragment = new FollowersListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("user", profileUser);
        followersListFragment.setArguments(bundle);
        return followersListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mix_list, container, false);
        viewAnimator = (ViewAnimator)rootView.findViewById(R.id.viewAnimator);
        followList = (SuperListview)rootView.findViewById(R.id.mixList);
        lblMessage = (TextView)rootView.findViewById(R.id.lblMessage);
        // The adapter was made in onCreate and still holds any rows loaded for an earlier view.
        followList.setAdapter(followListAdapter);
        followList.setOnItemClickListener(this);
        // Each request for more rows fetches the next page with isPaginated true and without
        // clearing the rows already shown.
        followList.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
                getUserList(false, true);
            }
        },1);

        // Only the first view fetches; later views switch straight to the list child.
        if(!loadedList)
            getUserList(false, false);
        else{
            if(viewAnimator.getDisplayedChild() != 1)
                viewAnimator.setDisplayedChild(1);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loggedUser = UserManager.with(getActivity()).getUser();
        profileUser = getArguments().getParcelable("user");
        isMyProfile = profileUser.getId().equals(loggedUser.getId());
        followService = new FollowService(getActivity());
        followService.setOnFollowListDownloaded(this);
        followService.setOnFollowListener(this);
        followListAdapter = new FollowListAdapter(getActivity());
        followListAdapter.setOnProfileClickListener(this);
        followListAdapter.setOnFollowClickListener(this);
    }

    private void getUserList(boolean isReload, boolean isPaginated){
        // A reload shows child 0 and empties the adapter before the request, so old rows are not
        // mixed with the new result.
        if(isReload){
            viewAnimator.setDisplayedChild(0);
            followListAdapter.clear();
        }

        // The loading flag and footer progress stay on until gotFollowList or
        // errorGettingFollowers turns them off.
        followList.setLoadingMore(true);
        followList.showMoreProgress();
        followService.getFollowersList(profileUser.getId(), loggedUser.getToken().auth_token, isPaginated);
    }

    private void setMessage(String message){
        // Child 2 holds the message label; the animator is switched only when it is not already
        // showing it.
        if(viewAnimator.getDisplayedChild() != 2)
            viewAnimator.setDisplayedChild(2);
        lblMessage.setText(message);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Opens the tapped user's profile unless it is the profile already shown, with the ids
        // compared ignoring case.
        PartialUser selectedUser = (PartialUser)adapterView.getAdapter().getItem(position);
        String selectedId = selectedUser.getId();
        if(!profileUser.getId().equalsIgnoreCase(selectedId))
            goToUserProfile(selectedId);
    }

    @Override
    public void gotFollowList(List<PartialUser> followList, String message) {
        this.followList.setLoadingMore(false);
        this.followList.hideMoreProgress();
        // A null list only hides the progress indicator and leaves the current screen as it was.
        // An empty page shows the message only when no rows are shown yet.
        if(followList != null){
            if(followList.size() > 0){
                loadedList = true;
                followListAdapter.setFollowList(followList);
                if(viewAnimator.getDisplayedChild() != 1)
                    viewAnimator.setDisplayedChild(1);
            }else if(followListAdapter.getCount() == 0)
                setMessage("No Users Found");
        }

    }

    @Override
    public void errorGettingFollowers(String error) {
        followList.setLoadingMore(false);
        followList.hideMoreProgress();
        // The error replaces whatever is displayed, loaded rows included, with the message view.
        setMessage(error);
    }

    @Override
    public void onClick(View view) {
        // The profile image's tag is read as a String user id and the follow button's as an
        // Integer row position; a tag of another type fails the cast with ClassCastException.
        switch (view.getId()){
            case R.id.imgUserImg:
                String userId = (String) view.getTag();
                if(!profileUser.getId().equalsIgnoreCase(userId))
                    goToUserProfile(userId);
                break;
            case R.id.btnFollow:
                int position = (Integer) view.getTag();
                toggleFollowUser(position);
                break;
        }
    }

    private void toggleFollowUser(int position){
        if(Utilities.hasNetworkConnection(getActivity())){
            PartialUser clickedUser = followListAdapter.getItem(position);
            // The child index is the adapter position minus the first visible position: position
            // 12 with first visible 10 is child 2. The button stays disabled until the service
            // answers.
            int firstPosition = followList.getList().getFirstVisiblePosition();
            followList.getList().getChildAt(position - firstPosition).findViewById(R.id.btnFollow).setEnabled(false);

            // The row's current follow state picks the request, and the position travels with it
            // so the answer can find the row again.
            if(clickedUser.getFollowed())
                followService.unFollowUser(loggedUser, clickedUser.getId(), position);
            else
                followService.followUser(loggedUser, clickedUser.getId(), position);
        }else{
            // Offline, only an alert is shown: no request is sent and the button is left enabled.
            Crouton.makeText(getActivity(), getString(R.string.no_connection), Style.ALERT).show();
        }
    }

    private void unFollowCallback(int position){
        PartialUser clickedUser = followListAdapter.getItem(position);
        // The model changes before the row, so a row rebound later by the adapter shows the new
        // state.
        clickedUser.setFollowed(0);
        int firstPosition = followList.getList().getFirstVisiblePosition();
        // A row scrolled off screen has no child; the adapter rebinds it from the model.
        View row = followList.getList().getChildAt(position - firstPosition);
        if(row != null){
            View btnFollow = row.findViewById(R.id.btnFollow);
            ((Button)btnFollow).setText("Follow");
            btnFollow.setEnabled(true);
        }
        // The event carries the user and the action "unfollow"; FollowingListFragment subscribes
        // to this event type and reloads its list.
        if(isMyProfile)
            CalnoliaApp.getInstance().getEventBus().post(new PartialUserEvent(clickedUser, "unfollow"));
    }

    private void followCallback(int position){
        PartialUser clickedUser = followListAdapter.getItem(position);
        clickedUser.setFollowed(1);
        int firstPosition = followList.getList().getFirstVisiblePosition();
        View row = followList.getList().getChildAt(position - firstPosition);
        if(row != null){
            View btnFollow = row.findViewById(R.id.btnFollow);
            ((Button)btnFollow).setText("Following");
            btnFollow.setEnabled(true);
        }
        // Same broadcast as for unfollow, with the action "follow".
        if(isMyProfile)
            CalnoliaApp.getInstance().getEventBus().post(new PartialUserEvent(clickedUser, "follow"));
    }

    @Override
    public void onFollowingUser(int index) {
        Log.i("FOLLOW", "FOLLOWING");
        followCallback(index);
    }

    @Override
    public void onFollowError(String error) {
        Crouton.makeText(getActivity(), error, Style.ALERT).show();
        // Rebinding the rows enables the follow button disabled at the tap again.
        followListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUnFollowingUser(int index) {
        Log.i("FOLLOW", "UNFOLLOWING");
        unFollowCallback(index);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Clears the support Fragment's private child fragment manager field by reflection; if
            // the field is absent or cannot be set, detach fails with a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
