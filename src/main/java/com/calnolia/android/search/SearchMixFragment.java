/*
 * Searches mixes by tag or by title, as chosen by the integer type in the arguments, and shows the
 * results in a paged list inside a ViewAnimator. The ViewAnimator shows child 0 while a request is
 * pending, child 1 for results and child 2 for a message. A search can start from the keyboard
 * search action, from a term passed in the arguments, from the list's load-more callback, or again
 * on resume, and each of these goes through searchMix to MixService. MixService answers through
 * gotMixes or errorGettingMixes. Only a flag survives recreation, not the mixes, so onResume
 * repeats the query to rebuild the list.
 */
package com.calnolia.android.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calnolia.android.BaseFragment;
import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.entities.Mix;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.mixes.MixListAdapter;
import com.calnolia.android.mixes.MixManager;
import com.calnolia.android.mixes.MixPlayer;
import com.calnolia.android.profile.UserManager;
import com.calnolia.android.webcalls.MixService;
import com.raltaren.superlistview.OnMoreListener;
import com.raltaren.superlistview.SuperListview;

import java.util.List;

public class SearchMixFragment extends BaseFragment implements
        View.OnClickListener, MixService.OnMixesDownloaded,
        AdapterView.OnItemClickListener {
    private ViewAnimator viewAnimator;
    private SuperListview searchList;
    private TextView lblMessage;
    private MixService mixDownloader;
    private EditText txtSearch;
    /**
     * Picks both the hint index and the kind of query: 1 searches by tag, 2 by title, and any
     * other value sends no request.
     */
    private int searchType;
    private MixListAdapter mixListAdapter;
    private String token;
    /**
     * True when the list held mixes at the last pause or save; onResume then runs the search again
     * for the current text.
     */
    private boolean hasSearchedMix;

    private String[] searchHints;
    /**
     * The term passed in the arguments as "searchString", or null when none was passed.
     */
    private String searchTerm;

    /**
     * Builds a fragment with an empty search box; onCreate reads the type back from the arguments.
     */
    public static SearchMixFragment newInstance(int searchType) {
        SearchMixFragment frag = new SearchMixFragment();
        Bundle b = new Bundle();
        b.putInt("type", searchType);
        frag.setArguments(b);
        return frag;
    }

    /**
     * The extra term makes onCreateView fill the box and search at once.
     */
    public static SearchMixFragment newInstance(int searchType, String searchString) {
        SearchMixFragment frag = new SearchMixFragment();
        Bundle b = new Bundle();
        b.putInt("type", searchType);
        b.putString("searchString", searchString);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            searchType = getArguments().getInt("type");
            searchTerm = getArguments().getString("searchString");
        }
        if (savedInstanceState != null) {
            hasSearchedMix = savedInstanceState.getBoolean("searchedMix", false);
        }
        // The auth token is read once here and sent with each tag or title search request.
        token = UserManager.with(getActivity()).getUser().getToken().auth_token;
        mixListAdapter = new MixListAdapter(getActivity());
        mixListAdapter.setOnProfileClickListener(this);
        mixDownloader = new MixService(getActivity());
        mixDownloader.setOnMixesDownloaded(this);
        searchHints = getResources().getStringArray(R.array.calnolia_search_hint);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_list, container, false);
        viewAnimator = (ViewAnimator) rootView.findViewById(R.id.viewAnimator);
        searchList = (SuperListview) rootView.findViewById(R.id.searchList);
        lblMessage = (TextView) rootView.findViewById(R.id.lblMessage);
        txtSearch = (EditText) rootView.findViewById(R.id.txtSearch);
        // The hints array is indexed by search type, so the type must be a valid index into
        // calnolia_search_hint.
        txtSearch.setHint(searchHints[searchType]);
        searchList.setAdapter(mixListAdapter);
        searchList.setOnItemClickListener(this);
        searchList.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
                // Asks for the next page of the same text; isPaginated true keeps the current rows
                // and the displayed child.
                searchMix(txtSearch.getText().toString(), true);
            }
        }, 1);

        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean accepted = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Hides the soft keyboard before searching so it does not cover the results.
                    InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    searchMix(v.getText().toString(), false);
                    accepted = true;
                }
                return accepted;
            }
        });
        // Starts on the message child; a passed term then moves straight to the pending child
        // through searchMix.
        setMessage("Search for mix");
        if (searchTerm != null) {
            txtSearch.setText(searchTerm);
            searchMix(searchTerm, false);
        }
        return rootView;
    }

    /**
     * A new search clears the old rows and shows child 0, while a paginated one leaves both alone.
     * Empty text is not rejected here, unlike in the user search.
     */
    private void searchMix(String searchTerm, boolean isPaginated) {
        if (!isPaginated && viewAnimator.getDisplayedChild() != 0) {
            mixListAdapter.clear();
            viewAnimator.setDisplayedChild(0);
        }
        String searchTerms = Utilities.splitSearch(searchTerm, true);
        switch (searchType) {
            case 1:
                mixDownloader.searchMixByTag(searchTerms, token, isPaginated);
                break;
            case 2:
                mixDownloader.searchMixByTitle(searchTerms, token, isPaginated);
                break;
            default:
                break;
        }
    }

    private void setMessage(String message) {
        if (viewAnimator.getDisplayedChild() != 2) {
            viewAnimator.setDisplayedChild(2);
        }
        lblMessage.setText(message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgItemCover:
                // The cover image's tag is expected to hold the owner's user id as a String.
                String id = (String) v.getTag();
                goToUserProfile(id);
                break;
            default:
                break;
        }

    }

    @Override
    public void gotMixes(List<Mix> mixes, String msg) {
        // Both load-more flags are reset first, whatever the response holds, so the list can ask
        // for another page afterwards.
        searchList.setLoadingMore(false);
        searchList.hideMoreProgress();

        // A null list changes nothing more; an empty one shows the message child, even when it is
        // a later page.
        if (mixes != null) {
            if (mixes.size() > 0) {
                mixListAdapter.setMixes(mixes);

                if (viewAnimator.getDisplayedChild() != 1) {
                    viewAnimator.setDisplayedChild(1);
                }
            } else {
                setMessage("No Mixes Found");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause: the search repeats only when results existed, so a fragment that
        // only showed a message keeps it.
        if (hasSearchedMix) {
            searchMix(txtSearch.getText().toString(), false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set at every pause, so even a pause without recreation makes onResume repeat the search
        // and reload the list.
        hasSearchedMix = mixListAdapter.getCount() > 0;
    }

    @Override
    public void errorGettingMixes(String msg) {
        searchList.setLoadingMore(false);
        searchList.hideMoreProgress();
        setMessage(msg);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The player reads the list and start index from MixManager, so both are set before the
        // activity starts; the position is also passed in the intent.
        MixManager.with(getActivity()).setCurrentMixPosition(position);
        MixManager.with(getActivity()).setMixArrayList(mixListAdapter.getList());
        Intent waveIntent = new Intent(getActivity(), MixPlayer.class);
        waveIntent.putExtra("position", position);
        // Started from the activity, so the REQUEST_PLAYER result reaches the activity rather than
        // this fragment.
        getActivity().startActivityForResult(waveIntent, MainLoggedInActivity.REQUEST_PLAYER);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the flag is saved, not the mixes; onCreate restores it and onResume searches again.
        outState.putBoolean("searchedMix", mixListAdapter.getCount() > 0);
        super.onSaveInstanceState(outState);
    }
}
