/*
 * Lets the logged-in user find other users by typed name, by Facebook friends or by Twitter
 * friends, and follow or unfollow them from a result list. Each search goes through a
 * FollowService, which reports back through gotFollowList or errorGettingFollowers, and those fill
 * a FollowListAdapter shown in a SuperListview. Follow taps come back through onFollowingUser,
 * onUnFollowingUser or onFollowError. A ViewAnimator picks the panel: child 0 holds the start
 * options and the search box, child 1 is shown while a request is pending, child 2 is the result
 * list and child 3 a message. When a Facebook or Twitter session is missing, SettingsActivity is
 * started with a request code, and onActivityResult resumes that search after an OK result.
 */
package com.calnolia.android.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calnolia.android.BaseFragment;
import com.calnolia.android.R;
import com.calnolia.android.SettingsActivity;
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.entities.PartialUser;
import com.calnolia.android.entities.TwitterFriendsResult;
import com.calnolia.android.helpers.FindTwitterFriendsService;
import com.calnolia.android.helpers.FriendsIdsService;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.webcalls.FollowService;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.raltaren.superlistview.OnMoreListener;
import com.raltaren.superlistview.SuperListview;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FindFriendsFragment extends BaseFragment implements
        View.OnClickListener, FollowService.OnFollowerUser, FollowService.OnFollowListDownloaded {

    // Request codes for the login screens opened from here
    private static final int FACEBOOK_LOGIN = 1337;
    private static final int TWITTER_LOGIN = 1338;

    /**
     * Refreshed in onResume and after a Twitter login result from whether an active Twitter
     * session exists; findFromTwitter uses it to choose between searching and opening the login
     * screen.
     */
    private boolean isLoggedTwitter;
    /**
     * Set true when saved state is restored or a non-empty result page arrives.
     */
    private boolean hasSavedUsers;

    private TextView btnFindFb2;
    private TextView btnFindTw2;

    private ViewAnimator viewAnimator;
    private TextView lblMessage;
    private EditText txtSearch;
    private SuperListview searchList;

    private FollowListAdapter followListAdapter;
    private FollowService followService;
    private LoggedUser loggedUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One service per fragment; registering this fragment as both listeners routes search
        // results and follow replies to the callbacks below.
        followService = new FollowService(getActivity());
        followService.setOnFollowListener(this);
        followService.setOnFollowListDownloaded(this);

        // Restores the results saved under "users" by onSaveInstanceState, so a recreated fragment
        // keeps the same list without a new request.
        if (savedInstanceState != null) {
            ArrayList<PartialUser> userList = savedInstanceState.getParcelableArrayList("users");
            followListAdapter = new FollowListAdapter(getActivity());
            followListAdapter.addAll(userList);
            hasSavedUsers = true;
        } else {
            followListAdapter = new FollowListAdapter(getActivity());
        }

        // The adapter attaches these listeners to each row, so row taps come back to onClick with
        // the avatar or follow button as the view.
        followListAdapter.setOnProfileClickListener(this);
        followListAdapter.setOnFollowClickListener(this);

        // Every search and follow call takes this user or its auth token.
        loggedUser = UserManager.with(getActivity()).getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.find_friends, container, false);

        ImageView btnFindFb = (ImageView) rootView.findViewById(R.id.btnFindFb);
        ImageView btnFindTw = (ImageView) rootView.findViewById(R.id.btnFindTw);
        ImageView btnInvite = (ImageView) rootView.findViewById(R.id.btnInvite);

        TextView btnFindFb1 = (TextView) rootView.findViewById(R.id.usernameLabel);
        btnFindFb2 = (TextView) rootView.findViewById(R.id.btnFindFb2);

        TextView btnFindTw1 = (TextView) rootView.findViewById(R.id.btnFindTw1);
        btnFindTw2 = (TextView) rootView.findViewById(R.id.btnFindTw2);

        TextView btnInvite1 = (TextView) rootView.findViewById(R.id.btnInvite1);
        TextView btnInvite2 = (TextView) rootView.findViewById(R.id.btnInvite2);

        viewAnimator = (ViewAnimator) rootView.findViewById(R.id.viewAnimator);
        searchList = (SuperListview) rootView.findViewById(R.id.searchList);
        lblMessage = (TextView) rootView.findViewById(R.id.lblMessage);
        txtSearch = (EditText) rootView.findViewById(R.id.txtSearch);

        searchList.setAdapter(followListAdapter);

        btnFindFb.setOnClickListener(this);
        btnFindTw.setOnClickListener(this);
        btnInvite.setOnClickListener(this);

        btnFindFb1.setOnClickListener(this);
        btnFindFb2.setOnClickListener(this);

        btnFindTw1.setOnClickListener(this);
        btnFindTw2.setOnClickListener(this);

        btnInvite1.setOnClickListener(this);
        btnInvite2.setOnClickListener(this);

        // Only the keyboard's search action runs a search; the keyboard is hidden first so the
        // results are not covered.
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    String searchTerm = v.getText().toString();
                    // A typed search is always a first page, so it clears earlier results when
                    // child 1 is not already showing.
                    searchUser(searchTerm, false);
                    handled = true;
                }
                return handled;
            }
        });

        // Reaching the end of the list asks for the next page of the text currently in the box.
        searchList.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
                searchUser(txtSearch.getText().toString(), true);
            }
        }, 1);

        setTwitterText();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list is copied out of the adapter and read back under the same key in onCreate.
        outState.putParcelableArrayList("users", followListAdapter.getAll());
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads isLoggedTwitter, so it must run after that flag is refreshed, as onResume does.
     */
    private void setTwitterText() {
        btnFindTw2.setText(isLoggedTwitter ? getString(R.string.connected):
                getString(R.string.tap_connect));
    }

    /**
     * Takes a child index from 0 to 3; the search box is visible only on child 0, and nothing
     * changes when that child is already displayed.
     */
    public void switchView(int view) {
        if (viewAnimator.getDisplayedChild() != view) {
            txtSearch.setVisibility(view == 0 ? View.VISIBLE : View.GONE);
            viewAnimator.setDisplayedChild(view);
        }
    }

    @Override
    public void onClick(View v) {
        // Each start option has an icon and two labels that share one action; imgUserImg and
        // btnFollow come from list rows, tagged by the adapter with the user id string and the row
        // position.
        switch (v.getId()) {
            case R.id.btnFindFb:
            case R.id.usernameLabel:
            case R.id.btnFindFb2:
                findFromFacebook();
                break;
            case R.id.btnFindTw:
            case R.id.btnFindTw1:
            case R.id.btnFindTw2:
                findFromTwitter();
                break;
            case R.id.btnInvite:
            case R.id.btnInvite1:
            case R.id.btnInvite2:
                shareApp();
                break;
            case R.id.imgUserImg:
                String userId = (String) v.getTag();
                goToUserProfile(userId);
                break;
            case R.id.btnFollow:
                int position = (Integer) v.getTag();
                toggleFollowUser(position);
                break;
        }
    }

    /**
     * For a first page, clears the adapter and shows child 1 only when child 1 is not already
     * displayed; a paginated call keeps the rows so the new page is appended. A JSONException from
     * the service is only printed.
     */
    private void searchSocial(String socialType, String ids, boolean paginate) {
        try {
            if (!paginate && viewAnimator.getDisplayedChild() != 1) {
                followListAdapter.clear();
                viewAnimator.setDisplayedChild(1);
            }
            followService.searchSocial(loggedUser, socialType, ids, paginate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty or null text puts an error on the box and sends nothing; otherwise any earlier error
     * is cleared before the request.
     */
    private void searchUser(String searchTerm, boolean paginate) {
        if (!TextUtils.isEmpty(searchTerm)) {
            txtSearch.setError(null);

            if (!paginate && viewAnimator.getDisplayedChild() != 1) {
                followListAdapter.clear();
                viewAnimator.setDisplayedChild(1);
            }
            followService.searchUser(searchTerm, loggedUser.getToken().auth_token, paginate);
        } else {
            txtSearch.setError(getString(R.string.blank_text));
        }
    }

    /**
     * Shows the text on child 3, which hides the search box.
     */
    private void setMessage(String message) {
        lblMessage.setText(message);
        switchView(3);
    }

    /**
     * Without a network connection only an alert is shown. Otherwise the tapped row's button is
     * disabled until a reply arrives; its child index is position minus first visible position, so
     * position 7 with first visible 5 is child 2. The user's current followed flag chooses
     * unfollow or follow, and the position travels with the request so the callback can find the
     * row again.
     */
    private void toggleFollowUser(int position) {
        if (Utilities.hasNetworkConnection(getActivity())) {
            PartialUser user = followListAdapter.getItem(position);
            int visiblePosition = searchList.getList().getFirstVisiblePosition();
            searchList.getList().getChildAt(position - visiblePosition)
                    .findViewById(R.id.btnFollow).setEnabled(false);
            if (user.getFollowed()) {
                followService.unFollowUser(loggedUser, user.getId(), position);
            } else {
                followService.followUser(loggedUser, user.getId(), position);
            }
        } else {
            Crouton.makeText(getActivity(), getString(R.string.no_connection), Style.ALERT).show();
        }
    }

    private void findFromFacebook() {
        getAppFriends();
    }

    /**
     * Without a Twitter session the settings screen opens for login; otherwise child 1 is shown
     * while the friend ids of the active session's user are fetched.
     */
    private void findFromTwitter() {
        if (!isLoggedTwitter) {
            notLoggedIn(TWITTER_LOGIN);
        } else {
            viewAnimator.setDisplayedChild(1);
            final TwitterSession session = Twitter.getSessionManager().getActiveSession();
            FriendsIdsService findFriendsService = new FindTwitterFriendsService(session).getFriendsIdService();
            findFriendsService.show(session.getUserId(), new Callback<TwitterFriendsResult>() {
                @Override
                public void success(Result<TwitterFriendsResult> result) {
                    // Ids are joined with a comma after each one, so ids 12 and 34 give "12,34,".
                    StringBuilder friendsId = new StringBuilder();
                    int nbrIds = result.data.ids.length;
                    if (nbrIds > 0) {
                        for (int i = 0; i < nbrIds; i++) {
                            friendsId.append(String.valueOf(result.data.ids[i])).append(",");
                        }
                        gotTwitterIds(friendsId.toString());
                    } else {
                        // An empty id list sends no search and returns to the start panel.
                        noTwitterFriends();
                    }
                }

                @Override
                public void failure(TwitterException e) {
                    Log.e("TWITTER", "Error: " + e.getLocalizedMessage());
                    // Passing null makes gotTwitterIds show the error path.
                    gotTwitterIds(null);
                }
            });
        }
    }

    /**
     * Shown when Twitter returns no ids; the user is sent back to the start panel.
     */
    private void noTwitterFriends() {
        Crouton.makeText(getActivity(), "You have no Twitter followers", Style.INFO).show();
        switchView(0);
    }

    /**
     * Sends a plain-text share of the share_app string; the system lets the user pick the
     * receiving app.
     */
    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app));
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Each Facebook friend id is followed by a comma and the joined text goes through
     * Utilities.splitSearch before the "FB" search.
     */
    private void checkFbFriends(List<GraphUser> users) {
        StringBuilder friendsId = new StringBuilder();
        for (GraphUser u : users) {
            friendsId.append(u.getId());
            friendsId.append(',');
        }
        String ids = Utilities.splitSearch(friendsId.toString());
        searchSocial("FB", ids, false);
    }

    /**
     * Friends are requested only with an opened Facebook session; the list is handed to
     * checkFbFriends when the request completes. Without such a session the login screen opens.
     */
    private void getAppFriends() {
        Session s = Session.getActiveSession();
        if (s != null &&
                (s.isOpened())) {
            Request.newMyFriendsRequest(s, new Request.GraphUserListCallback() {
                @Override
                public void onCompleted(List<GraphUser> users, Response response) {
                    checkFbFriends(users);
                }
            }).executeAsync();
        } else {
            notLoggedIn(FACEBOOK_LOGIN);
        }
    }

    /**
     * Only session.isOpened() is read; the state and exception arguments do not change the label.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (session.isOpened()) {
            btnFindFb2.setText(getString(R.string.connected));
        } else {
            btnFindFb2.setText(getString(R.string.tap_connect));
        }
    }

    /**
     * The extra tells SettingsActivity which login to offer; any code other than FACEBOOK_LOGIN
     * gets the Twitter flag. The result is delivered to the hosting activity.
     */
    private void notLoggedIn(int requestCode) {
        Intent i = new Intent(getActivity(), SettingsActivity.class);
        if (requestCode == FACEBOOK_LOGIN) {
            i.putExtra("fbLogin", true);
        } else {
            i.putExtra("twLogin", true);
        }
        getActivity().startActivityForResult(i, requestCode);
    }

    /**
     * Both labels are refreshed on every resume, since a login may have happened on another
     * screen. The Facebook label is updated only when a session exists and is opened or closed.
     */
    @Override
    public void onResume() {
        super.onResume();
        Session session = Session.getActiveSession();
        if (session != null &&
                (session.isOpened() || session.isClosed())) {
            onSessionStateChange(session, session.getState(), null);
        }
        isLoggedTwitter = Twitter.getSessionManager().getActiveSession() != null;
        setTwitterText();
    }

    /**
     * Only an OK result continues a search. For Twitter the session is checked again first, so if
     * there is still none, findFromTwitter opens the login screen again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK ) {
            if (requestCode == FACEBOOK_LOGIN) {
                getAppFriends();
            } else if (requestCode == TWITTER_LOGIN){
                isLoggedTwitter = Twitter.getSessionManager().getActiveSession() != null;
                findFromTwitter();
            }
        }
    }

    /**
     * Every reply stops the load-more indicator, including empty pages and null lists.
     */
    @Override
    public void gotFollowList(List<PartialUser> users, String message) {
        searchList.setLoadingMore(false);
        searchList.hideMoreProgress();

        // A null list changes nothing on screen. An empty list shows the no-results message only
        // when no results are shown yet, so an empty later page keeps them.
        if (users != null) {
            if (users.size() > 0) {
                hasSavedUsers = true;
                // The adapter appends, so later pages add to the rows already shown.
                followListAdapter.setFollowList(users);
                switchView(2);
            } else if (followListAdapter.getCount() == 0) {
                setMessage(getString(R.string.no_results));
            }
        }
    }

    /**
     * Shows the error on child 3; rows already loaded stay in the adapter.
     */
    @Override
    public void errorGettingFollowers(String error) {
        searchList.setLoadingMore(false);
        searchList.hideMoreProgress();
        setMessage(error);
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

    /**
     * Sets the user's followed flag to 0 and shows "Follow" on the row's button.
     */
    private void unFollowCallback(int position) {
        // The model is updated first so the row draws correctly when it is rebound later. The
        // button is then found by the same position-minus-first-visible offset used in
        // toggleFollowUser; a row scrolled off screen has no child and is rebound from the model.
        followListAdapter.getItem(position).setFollowed(0);
        int visiblePosition = searchList.getList().getFirstVisiblePosition();
        View row = searchList.getList().getChildAt(position - visiblePosition);
        if (row != null) {
            Button btnFollow = (Button) row.findViewById(R.id.btnFollow);
            btnFollow.setText("Follow");
            btnFollow.setEnabled(true);
        }
    }

    /**
     * Mirrors unFollowCallback: the followed flag becomes 1 and a visible row's button reads
     * "Following" and is enabled again.
     */
    private void followCallback(int position) {
        PartialUser user = followListAdapter.getItem(position);
        user.setFollowed(1);
        int visiblePosition = searchList.getList().getFirstVisiblePosition();
        View row = searchList.getList().getChildAt(position - visiblePosition);
        if (row != null) {
            Button btnFollow = (Button) row.findViewById(R.id.btnFollow);
            btnFollow.setText("Following");
            btnFollow.setEnabled(true);
        }
    }

    /**
     * A null id string means the Twitter request failed; the user returns to the start panel with
     * an alert. Any other string starts a first-page "TW" search.
     */
    public void gotTwitterIds(String ids) {
        if (ids != null) {
            searchSocial("TW", ids, false);
        } else {
            switchView(0);
            Crouton.makeText(getActivity(), "Error gettings Twitter friends", Style.ALERT).show();
        }
    }
}
