/*
 * Shows the mixes of accounts the logged-in user follows, fetched page by page through MixService.
 * onAttach keeps the host activity, and onCreate uses it to build the adapter and downloader.
 * Because both live past view recreation, onCreateView refetches only while loadedMixes is false.
 * The ViewAnimator shows child 0 for loading, 1 for the list and 2 for a message, and gotMixes or
 * errorGettingMixes picks between them. Tapping a row hands the whole list and position to
 * MixManager and opens MixPlayer, and onResume copies MixManager's current mix back into the
 * adapter. On the first view a social login dialog may appear, followed by the tutorial once it
 * closes.
 */
package com.calnolia.android.mixes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calnolia.android.BaseFragment;
import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.Tutorial;
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.entities.Mix;
import com.calnolia.android.helpers.AppPrefs;
import com.calnolia.android.helpers.SocialLoginDialog;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.profile.UserManager;
import com.calnolia.android.webcalls.MixService;
import com.raltaren.superlistview.OnMoreListener;
import com.raltaren.superlistview.SuperListview;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class FollowingMixesFragment extends BaseFragment implements
		MixService.OnMixesDownloaded, AdapterView.OnItemClickListener, View.OnClickListener,
		SocialLoginDialog.SocialDialogListener {

	private SuperListview mixList;
	private FollowingMixAdapter mixListAdapter;
	private MainLoggedInActivity mainLoggedInActivity;
	private MixService mixDownloader;
	private LoggedUser user;
	private TextView lblMessage;
	private ViewAnimator viewAnimator;
	// Bool to check if the mixes have already been loaded I can just reload the
	// UI and not make an extra webcall
	private boolean loadedMixes;

	static public FollowingMixesFragment newInstance(MixType mixType) {
		FollowingMixesFragment frag = new FollowingMixesFragment();
		Bundle b = new Bundle();
		// Stored under "mixType" in the arguments.
		b.putSerializable("mixType", mixType);

		frag.setArguments(b);

		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		View rootView = inflater.inflate(R.layout.mix_list, container, false);
		viewAnimator = (ViewAnimator) rootView.findViewById(R.id.viewAnimator);
		mixList = (SuperListview) rootView.findViewById(R.id.mixList);
		lblMessage = (TextView) rootView.findViewById(R.id.lblMessage);

		mixList.setAdapter(mixListAdapter);
		mixList.setOnItemClickListener(this);
		// Each "more" request fetches the next page without clearing the list.
		mixList.setupMoreListener(new OnMoreListener() {
			@Override
			public void onMoreAsked(int numberOfItems, int numberBeforeMore,
					int currentItemPos) {
				getMixes(false, true);

			}
		}, 2);
		// When a page is already held, the recreated list shows the adapter's items straight away.
		if (!loadedMixes) {
			getMixes(false, false);
		} else {
			if (viewAnimator.getDisplayedChild() != 1) {
				viewAnimator.setDisplayedChild(1);
			}
		}

		return rootView;

	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the current mix's row, for example after returning from MixPlayer.
		if (loadedMixes) {
			updateMixInfo();
		}
		// Null after onDetach, hence the check.
		if (mainLoggedInActivity != null) {
			mainLoggedInActivity.onSectionAttached(R.id.btn_menu_following);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must be a MainLoggedInActivity; any other host fails here with a message
			// naming it.
			mainLoggedInActivity = ((MainLoggedInActivity) activity);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must be the parent of this fragment");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		user = UserManager.with(getActivity()).getUser();
		// Relies on onAttach having run first to set mainLoggedInActivity.
		mixListAdapter = new FollowingMixAdapter(mainLoggedInActivity);
		mixListAdapter.setOnProfileClickListener(this);
		mixDownloader = new MixService(mainLoggedInActivity);
		mixDownloader.setOnMixesDownloaded(this);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (AppPrefs.get().showSocialLogin()) {
			showSocialConnectDialog();
		}
	}

	/**
	 * A reload clears the adapter and shows the loading child. Either way, the list shows its
	 * loading-more state until a callback resets it.
	 */
	private void getMixes(boolean isReload, boolean isPaginated) {
		if (isReload) {
			// Set the view to the loading view
			viewAnimator.setDisplayedChild(0);
			mixListAdapter.clear();
		}
		mixList.setLoadingMore(true);
		mixList.showMoreProgress();
		mixDownloader.getFollowingMixes(user, isPaginated);

	}

	private void setMessage(String message) {
		if (viewAnimator.getDisplayedChild() != 2) {
			viewAnimator.setDisplayedChild(2);
		}
		lblMessage.setText(message);
	}

	/**
	 * Updates the selected mix to reflect changes within the adapter
	 */
	public void updateMixInfo() {
		// The adapter matches by id, so nothing changes if the current mix is not in this list.
		mixListAdapter
				.updateMix(MixManager.with(getActivity()).getCurrentMix());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (Utilities.hasNetworkConnection(getActivity())) {

			// MixManager gets a snapshot of the full list plus the tapped position, which is also
			// passed as the "position" extra.
			MixManager.with(getActivity()).setCurrentMixPosition(position);
			MixManager.with(getActivity()).setMixArrayList(
					mixListAdapter.getList());
			Intent waveIntent = new Intent(mainLoggedInActivity,
					MixPlayer.class);
			waveIntent.putExtra("position", position);
			// Started from the activity with REQUEST_PLAYER, so the result arrives at the
			// activity.
			getActivity().startActivityForResult(waveIntent, MainLoggedInActivity.REQUEST_PLAYER);
		} else {
			Crouton.makeText(getActivity(), "No Connection", Style.ALERT).show();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgItemCover:
			// The tag is the owner's user id, set on the cover by the adapter on each bind.
			String id = (String) v.getTag();
			goToUserProfile(id);
			break;
		}

	}

	@Override
	public void gotMixes(List<Mix> mixes, String msg) {
		mixList.setLoadingMore(false);
		mixList.hideMoreProgress();
		// A null list leaves the views unchanged. An empty list shows the message view only while
		// no page has loaded; an empty later page keeps the list.
		if (mixes != null) {
			if (mixes.size() > 0) {
				loadedMixes = true;
				// setMixes appends, so each page adds to what earlier pages loaded.
				mixListAdapter.setMixes(mixes);
				if (viewAnimator.getDisplayedChild() != 1) {
					viewAnimator.setDisplayedChild(1);
				}
			} else if (!loadedMixes) {
				setMessage("No mixes found");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded to the social dialog when it is showing, since it is a child
		// fragment.
		Fragment dialog = getChildFragmentManager().findFragmentByTag(
				"socialDialog");
		if (dialog != null) {
			dialog.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void errorGettingMixes(String msg) {
		mixList.setLoadingMore(false);
		mixList.hideMoreProgress();
		// A failed later page keeps the loaded list and reports the error over it.
		if (loadedMixes) {
			Crouton.makeText(getActivity(), msg, Style.ALERT).show();
		} else {
			setMessage(msg);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so onResume stops calling into the detached activity. Any pending request tagged
		// FOLLOWING-MIX is then cancelled.
		mainLoggedInActivity = null;
		
		mixDownloader.cancelDownloadRequest("FOLLOWING-MIX");
	}

	private void showSocialConnectDialog() {
		// An existing dialog with the same tag is removed first, so at most one is shown. The
		// transaction goes on the back stack.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		Fragment prev = getChildFragmentManager().findFragmentByTag(
				"socialDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		SocialLoginDialog newFragment = new SocialLoginDialog();
		newFragment.setSocialDialogListener(this);
		newFragment.show(ft, "socialDialog");
	}

	private void showTutorial() {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		Fragment prev = getChildFragmentManager().findFragmentByTag("tutorial");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		new Tutorial().show(ft, "tutorial");
	}

	@Override
	public void onSocialDialogDismiss() {
		// Records the start-social-login preference as false, then shows the tutorial, so the
		// tutorial follows the social dialog.
		AppPrefs.get().setStartSocialLogin(false);
		showTutorial();
	}

}
