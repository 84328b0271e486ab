/*
 * Shows, as a paged list, the users that the profile in the arguments follows, and lets the
 * logged-in user follow or unfollow any row. onCreate creates the FollowService and adapter and
 * registers this fragment with both, which onCreateView relies on when it binds the adapter and
 * requests the first page. Downloads and errors come back through gotFollowList and
 * errorGettingFollowers, which move the ViewAnimator between the list (child 1) and the message
 * label (child 2). Follow taps go through the same disable, request and position callback cycle as
 * in FollowersListFragment but post no event; a PartialUserEvent delivered by the bus makes the
 * list reload from the start.
 */
package com.calnolia.android.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calnolia.android.BaseFragment;
import com.calnolia.android.R;
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.entities.PartialUser;
import com.calnolia.android.entities.ProfileUser;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.webcalls.FollowService;
import com.raltaren.superlistview.OnMoreListener;
import com.raltaren.superlistview.SuperListview;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Each listener interface routes one kind of event back here: list taps, page results, row clicks
 * and follow answers.
 */
public class FollowingListFragment extends BaseFragment implements AdapterView.OnItemClickListener, FollowService.OnFollowListDownloaded, View.OnClickListener, FollowService.OnFollowerUser {

    private LoggedUser loggedUser;
    private FollowService followService;
    /**
     * True after a non-empty page; the adapter outlives the view, so a new view reuses its rows
     * without a fetch.
     */
    private boolean loadedList;
    private ProfileUser profileUser;
    private SuperListview followList;
    private ViewAnimator viewAnimator;
    private TextView lblMessage;
    private FollowListAdapter followListAdapter;

    /**
     * onCreate reads the profile back from the "user" argument and calls methods on it, so the
     * fragment needs to be built here.
     */
    public static FollowingListFragment newInstance(ProfileUser profileUser) {
        FollowingListFragment followingListFragment = new FollowingListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("user", profileUser);
        followingListFragment.setArguments(bundle);
        return followingListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mix_list, container, false);
        viewAnimator = (ViewAnimator)rootView.findViewById(R.id.viewAnimator);
        followList = (SuperListview)rootView.findViewById(R.id.mixList);
        lblMessage = (TextView)rootView.findViewById(R.id.lblMessage);
        // The same adapter instance is bound again on every view creation.
        followList.setAdapter(followListAdapter);
        followList.setOnItemClickListener(this);
        // A request for more rows asks for the next page without clearing the adapter.
        followList.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
                getUserList(false, true);
            }
        },1);

        // Fetches only when no page has loaded yet; otherwise the list child is shown.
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
        followService = new FollowService(getActivity());
        followService.setOnFollowListDownloaded(this);
        followService.setOnFollowListener(this);
        followListAdapter = new FollowListAdapter(getActivity());
        followListAdapter.setOnProfileClickListener(this);
        followListAdapter.setOnFollowClickListener(this);
    }

    private void getUserList(boolean isReload, boolean isPaginated){
        // On reload the animator shows child 0 and the adapter is cleared before the new first
        // page is requested.
        if(isReload){
            viewAnimator.setDisplayedChild(0);
            followListAdapter.clear();
        }
        // Footer progress and the loading flag stay on until a result or an error callback clears
        // them.
        followList.setLoadingMore(true);
        followList.showMoreProgress();
        // isPaginated tells the service whether this call asks for the next page.
        followService.getFollowingList(profileUser.getId(), loggedUser.getToken().auth_token, isPaginated);
    }

    private void setMessage(String message){
        if(viewAnimator.getDisplayedChild() != 2)
            viewAnimator.setDisplayedChild(2);
        lblMessage.setText(message);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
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
        // Shows the error in the message child even when rows were already loaded.
        setMessage(error);
    }

    @Override
    public void onClick(View view) {
        // The image tag is cast to a String user id and the follow button tag to an Integer
        // adapter position.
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
            // Adapter position minus first visible position gives the child index: position 7 with
            // first visible 5 is child 2. The button stays disabled until the service answers.
            int firstPosition = followList.getList().getFirstVisiblePosition();
            followList.getList().getChildAt(position - firstPosition).findViewById(R.id.btnFollow).setEnabled(false);
            // The position is passed along so the follow or unfollow callback can update the right
            // row.
            if(clickedUser.getFollowed())
                followService.unFollowUser(loggedUser, clickedUser.getId(), position);
            else
                followService.followUser(loggedUser, clickedUser.getId(), position);
        }else{
            // With no connection only an alert shows, and no request is made.
            Crouton.makeText(getActivity(), getString(R.string.no_connection), Style.ALERT).show();
        }
    }

    /**
     * Otto calls this when a PartialUserEvent is posted on the bus it is registered with, such as
     * a follow change from the logged-in user's followers list; the whole list is fetched again
     * from page one.
     */
    @Subscribe
    public void onNewFollowAction(PartialUserEvent partialUserEvent){
        getUserList(true, false);
    }

    private void unFollowCallback(int position){
        PartialUser clickedUser = followListAdapter.getItem(position);
        // The model is updated first so that rows rebound later show "Follow".
        clickedUser.setFollowed(0);
        int firstPosition = followList.getList().getFirstVisiblePosition();
        // A row scrolled off screen has no child; the adapter rebinds it from the model.
        View row = followList.getList().getChildAt(position - firstPosition);
        if(row != null){
            View btnFollow = row.findViewById(R.id.btnFollow);
            ((Button)btnFollow).setText("Follow");
            btnFollow.setEnabled(true);
        }

    }

    private void followCallback(int position){
        PartialUser clickedUser = followListAdapter.getItem(position);
        // Marks the user as followed; a visible row shows "Following" and has its button enabled
        // again.
        clickedUser.setFollowed(1);
        int firstPosition = followList.getList().getFirstVisiblePosition();
        View row = followList.getList().getChildAt(position - firstPosition);
        if(row != null){
            View btnFollow = row.findViewById(R.id.btnFollow);
            ((Button)btnFollow).setText("Following");
            btnFollow.setEnabled(true);
        }
    }

    @Override
    public void onFollowingUser(int index) {
        followCallback(index);
    }

    @Override
    public void onFollowError(String error) {
        // The error alert shows and the rows are rebound; the follow state in the model is left
        // unchanged.
        Crouton.makeText(getActivity(), error, Style.ALERT).show();
        // Rebinding the rows enables the follow button disabled at the tap again.
        followListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUnFollowingUser(int index) {
        unFollowCallback(index);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Uses reflection to set the support Fragment's private child fragment manager field
            // to null after detach; a missing or inaccessible field makes detach throw a
            // RuntimeException.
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
