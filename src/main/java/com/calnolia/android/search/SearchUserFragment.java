/*
 * Searches users by text and lets the user follow or unfollow each result from its row. Typed
 * searches and load-more requests go through searchUser to FollowService, which answers through
 * gotFollowList or errorGettingFollowers. Follow taps go through toggleFollowUser and return by
 * adapter position through onFollowingUser, onUnFollowingUser or onFollowError. The result rows
 * are saved as parcelables and restored into the adapter, so a recreated fragment shows them
 * without a new request. The ViewAnimator children mean the same as in the mix search: 0 pending,
 * 1 list, 2 message.
 */
package com.calnolia.android.search;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calnolia.android.BaseFragment;
import com.calnolia.android.R;
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.entities.PartialUser;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.profile.FollowListAdapter;
import com.calnolia.android.profile.UserManager;
import com.calnolia.android.webcalls.FollowService;
import com.raltaren.superlistview.OnMoreListener;
import com.raltaren.superlistview.SuperListview;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class SearchUserFragment extends BaseFragment implements
        View.OnClickListener, FollowService.OnFollowerUser, FollowService.OnFollowListDownloaded {
    private TextView lblMessage;
    private ViewAnimator viewAnimator;
    private EditText txtSearch;
    private SuperListview searchList;
    private FollowListAdapter followListAdapter;
    private LoggedUser loggedUser;
    private FollowService followService;
    private SearchView searchView;
    private String[] searchHints;
    /**
     * Set when rows are restored or received; onCreateView uses it to open on the list instead of
     * the prompt message.
     */
    private boolean hasSavedUsers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        followService = new FollowService(getActivity());
        followService.setOnFollowListener(this);
        followService.setOnFollowListDownloaded(this);
        followListAdapter = new FollowListAdapter(getActivity());
        if (savedInstanceState!=null) {
           // Null when the last save had no rows, because onSaveInstanceState stores the list only
           // when it is non-empty.
           ArrayList<PartialUser> userList = savedInstanceState.getParcelableArrayList("users");
            followListAdapter = new FollowListAdapter(getActivity());

            if (userList!=null) {
                followListAdapter.addAll(userList);
                hasSavedUsers=true;
            }
        }
        searchHints = getResources().getStringArray(R.array.calnolia_search_hint);
        // The listeners are attached to whichever adapter is in the field by now, restored or
        // fresh.
        followListAdapter.setOnProfileClickListener(this);
        followListAdapter.setOnFollowClickListener(this);
        // The logged user supplies the token for searches and is passed whole to the follow and
        // unfollow calls.
        loggedUser = UserManager.with(getActivity()).getUser();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_list, container, false);
        viewAnimator = (ViewAnimator) rootView.findViewById(R.id.viewAnimator);
        searchList = (SuperListview) rootView.findViewById(R.id.searchList);
        lblMessage = (TextView) rootView.findViewById(R.id.lblMessage);
        txtSearch = (EditText) rootView.findViewById(R.id.txtSearch);
        // Index 0 of the shared hint array serves the user tab.
        txtSearch.setHint(searchHints[0]);
        searchList.setAdapter(followListAdapter);
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean accepted = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    searchUser(v.getText().toString(), false);
                    accepted=true;
                }
                return accepted;
            }
        });

        searchList.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
                // Fetches the next page for the text now in the box; searchUser rejects an empty
                // box here just as it does for a new search.
                searchUser(txtSearch.getText().toString(), true);
            }
        }, 1);

        // Restored rows skip the prompt and show the list child directly.
        if (!hasSavedUsers) {
           setMessage("Search for users");
        } else {
            if (viewAnimator.getDisplayedChild()!=1) {
                viewAnimator.setDisplayedChild(1);
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Skipped when there are no rows, which leaves the key absent and hasSavedUsers false on
        // recreation.
        if (followListAdapter.getCount()>0) {
            ArrayList<PartialUser> users = followListAdapter.getAll();
            outState.putParcelableArrayList("users", users);
        }
        super.onSaveInstanceState(outState);
    }

    private void searchUser(String searchTerm, boolean paginate) {
        // Blank text sets an error on the box and returns before any view change or request; other
        // text clears an earlier error.
        if (!TextUtils.isEmpty(searchTerm)) {
            txtSearch.setError(null);
        }else{
            txtSearch.setError(getString(R.string.blank_text));
            return;
        }
        // A new search drops the old rows and shows the pending child; a next-page request keeps
        // both.
        if (!paginate && viewAnimator.getDisplayedChild() != 0) {
            followListAdapter.clear();
            viewAnimator.setDisplayedChild(0);
        }
        followService.searchUser(searchTerm, loggedUser.getToken().auth_token, paginate);
    }

    private void setMessage(String message) {
        if (viewAnimator.getDisplayedChild() != 2) {
            viewAnimator.setDisplayedChild(2);
        }
        lblMessage.setText(message);
    }

    private void toggleFollowUser(int position) {
        if (Utilities.hasNetworkConnection(getActivity())){
            PartialUser user = followListAdapter.getItem(position);
            // ListView children cover only the visible rows, so the child index is the adapter
            // position minus the first visible position: position 7 with row 5 at the top is child
            // 2.
            int visiblePosition = searchList.getList().getFirstVisiblePosition();
            View v = searchList.getList().getChildAt(position - visiblePosition);
            View btnFollow = v.findViewById(R.id.btnFollow);
            // The button stays disabled until a follow callback enables it or onFollowError
            // rebinds the rows, which blocks repeated taps while the request runs.
            btnFollow.setEnabled(false);
            // The current followed flag decides the direction, and the position travels with the
            // request so the callback can find the same row.
            if (user.getFollowed()){
                followService.unFollowUser(loggedUser, user.getId(), position);
            }else{
                followService.followUser(loggedUser,user.getId(), position);
            }
        }else{
            // Without a network connection nothing is disabled or sent; only an alert is shown.
            Crouton.makeText(getActivity(),getString(R.string.no_connection), Style.ALERT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgUserImg:
                // The profile image tag is expected to be a user id String, and the follow button
                // tag an Integer adapter position.
                String userId = (String) v.getTag();
                goToUserProfile(userId);
                break;
            case R.id.btnFollow:
                int position = (Integer)v.getTag();
                toggleFollowUser(position);
                break;
            default:
                break;
        }
    }

    private void unFollowCallback(int position) {
        PartialUser user = followListAdapter.getItem(position);
        // The model is updated first, so the row shows the new state when it is bound again, even
        // if it is off screen now.
        user.setFollowed(0);
        int visiblePosition = searchList.getList().getFirstVisiblePosition();
        View v = searchList.getList().getChildAt(position - visiblePosition);
        // A row scrolled off screen has no child; the adapter rebinds it from the model.
        if (v != null) {
            Button btnFollow = (Button)v.findViewById(R.id.btnFollow);
            btnFollow.setText("Follow");
            btnFollow.setEnabled(true);
        }
    }

    private void followCallback(int position){
        PartialUser user = followListAdapter.getItem(position);
        user.setFollowed(1);
        // Same visible-row offset as in toggleFollowUser; a row no longer on screen has no child.
        int visiblePosition = searchList.getList().getFirstVisiblePosition();
        View v = searchList.getList().getChildAt(position - visiblePosition);
        if (v != null) {
            Button btnFollow = (Button)v.findViewById(R.id.btnFollow);
            btnFollow.setText("Following");
            btnFollow.setEnabled(true);
        }
    }

    @Override
    public void onFollowingUser(int position) {
        followCallback(position);
    }

    @Override
    public void onFollowError(String msg) {
        Crouton.makeText(getActivity(), msg, Style.ALERT).show();
        // Rebinding the rows enables the follow button disabled at the tap again.
        followListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUnFollowingUser(int position) {
           unFollowCallback(position);
    }

    @Override
    public void gotFollowList(List<PartialUser> users, String message) {
        // Load-more state is reset on every response so further pages can be requested.
        searchList.setLoadingMore(false);
        searchList.hideMoreProgress();
        // A null list leaves the view unchanged; a non-empty one goes to setFollowList and brings
        // up the list child.
        if (users!=null) {
            if (users.size()>0) {
                hasSavedUsers=true;
                followListAdapter.setFollowList(users);
                if (viewAnimator.getDisplayedChild()!=1) {
                    viewAnimator.setDisplayedChild(1);
                }
            }else if (followListAdapter.getCount()==0) {
                // An empty later page keeps the rows already shown.
                setMessage(getString(R.string.no_results));
            }
        }
    }

    @Override
    public void errorGettingFollowers(String error) {
        searchList.setLoadingMore(false);
        searchList.hideMoreProgress();
        // An error switches to the message child, even when rows were already shown.
        setMessage(error);
    }
}
