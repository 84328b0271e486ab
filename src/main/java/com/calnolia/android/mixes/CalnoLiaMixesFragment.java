/*
 * Shows one user's mixes of a given MixType in a paging list inside a ViewAnimator, fetched
 * through MixService, whose callbacks gotMixes and errorGettingMixes pick which child is visible.
 * onCreate must run before onCreateView: it reads the type and user id that newInstance put in the
 * arguments, takes the auth token from the logged-in user, and builds the adapter and downloader
 * that the view then wires up. Tapping a row hands the adapter's list and position to MixManager
 * and opens MixPlayer. Row buttons, long presses and dialogs delete, edit, unlike or un-rerock
 * mixes, removing the row as soon as the request is sent. loadedMix records whether any page has
 * arrived, so a recreated view reuses the adapter instead of fetching again.
 */
package com.calnolia.android.mixes;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.entities.Mix;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.profile.UserManager;
import com.calnolia.android.webcalls.MixService;
import com.raltaren.superlistview.OnMoreListener;
import com.raltaren.superlistview.SuperListview;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class CalnoLiaMixesFragment extends BaseFragment implements MixService.OnMixesDownloaded, AdapterView.OnItemClickListener, View.OnClickListener,AdapterView.OnItemLongClickListener, EditMixDialog.EditComplete {
	private MixType mixType;
	private SuperListview mixList;
	private MixListAdapter mixListAdapter;
	private ViewAnimator viewAnimator;
	private MixService mixDownloader;
	private TextView lblMessage;
	/**
	 * Set to true once a non-empty page arrives and never cleared in this class; it decides
	 * whether onCreateView fetches, whether errors replace the screen or float over the list, and
	 * whether onResume refreshes a row.
	 */
	private boolean loadedMix;
	private LoggedUser user;
	private String userId;
	/**
	 * Starts empty and is replaced in onCreate with the logged user's auth token before any
	 * request is made.
	 */
	private String token = "";

	/**
	 * The arguments bundle survives fragment recreation; onCreate reads back both keys, so the key
	 * strings here and there must match.
	 */
	public static CalnoLiaMixesFragment newInstance(MixType mixType,String userId) {

		CalnoLiaMixesFragment frag = new CalnoLiaMixesFragment();
		Bundle b = new Bundle();
		b.putSerializable("mixType", mixType);
		b.putString("userId", userId);

		frag.setArguments(b);

		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.mix_list, container, false);
		viewAnimator = (ViewAnimator) rootView.findViewById(R.id.viewAnimator);
		mixList = (SuperListview) rootView.findViewById(R.id.mixList);
		lblMessage = (TextView) rootView.findViewById(R.id.lblMessage);

		// The adapter was built in onCreate, which runs before onCreateView, so it already exists
		// here and keeps its rows when only the view is recreated.
		mixList.setAdapter(mixListAdapter);
		mixList.setOnItemClickListener(this);
		// Long press is registered only for REROCKS and LIKES, the two types onItemLongClick
		// handles.
		if(mixType.equals(MixType.REROCKS) || mixType.equals(MixType.LIKES)){
			mixList.getList().setOnItemLongClickListener(this);
		}
		// With a threshold of 1 the list asks for more when the last item comes near;
		// getMixes(false, true) keeps the current rows and requests the next page.
		mixList.setupMoreListener(new OnMoreListener() {
			
			@Override
			public void onMoreAsked(int numberOfItems, int numberBeforeMore,
					int currentItemPos) {
				getMixes(false,true);
			}
		}, 1);

		// child 0: loading, 1: mix list, 2: message
		if(!loadedMix){
			// The first creation fetches the first page. A recreated view after a successful load
			// shows the list child again, because a new ViewAnimator starts on child 0.
			getMixes(false,false);
		}else if(viewAnimator.getDisplayedChild() !=1){
			viewAnimator.setDisplayedChild(1);
		}


		return rootView;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mixType = (MixType) getArguments().getSerializable("mixType");
		userId= getArguments().getString("userId");

		user= UserManager.with(getActivity()).getUser();
		// The token is read once here; deleteMix reads it from the user again, while unLikeMix and
		// unRerockMix pass the whole user object.
		token=user.getToken().auth_token;


		mixListAdapter = new MixListAdapter(getActivity());
		mixListAdapter.setOnProfileClickListener(this);
		mixListAdapter.setDeleteMixListener(this);
		mixListAdapter.setEditMixListener(this);

		mixDownloader = new MixService(getActivity());
		mixDownloader.setOnMixesDownloaded(this);
	}

	/**
	 * With isReload true, the loading child is shown and the adapter emptied before the request.
	 * isPaginated is passed straight to MixService to ask for the next page rather than the first.
	 */
	private void getMixes(boolean isReload,boolean isPaginated) {
		if(isReload){
			viewAnimator.setDisplayedChild(0);
			mixListAdapter.clear();
		}
		// Both the loading flag and the footer spinner are set before the request; gotMixes and
		// errorGettingMixes each reset them, so every request must end in one of those callbacks.
		mixList.setLoadingMore(true);
		mixList.showMoreProgress();
		mixDownloader.getMixes(mixType,userId,token,isPaginated);

	}

	private void setMessage(String message) {
		if(viewAnimator.getDisplayedChild() !=2){
			viewAnimator.setDisplayedChild(2);
		}
		lblMessage.setText(message);
	}

	/**
	 * After returning from the player, the adapter's row is replaced with MixManager's current
	 * mix, but only once a list has loaded.
	 */
	private void updateMix(){
		if(loadedMix){
			mixListAdapter.updateMix(MixManager.with(getActivity()).getCurrentMix());
		}
	}
	@Override
	public void onResume() {	
		super.onResume();
		updateMix();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if(Utilities.hasNetworkConnection(getActivity())){
			// The position and the whole adapter list are stored in MixManager before launching,
			// so the player can read them. The activity starts the player, so its result goes to
			// the activity under REQUEST_PLAYER, not straight to this fragment.
			MixManager.with(getActivity()).setCurrentMixPosition(position);
			MixManager.with(getActivity()).setMixArrayList(mixListAdapter.getList());
			Intent waveIntent = new Intent(getActivity(), MixPlayer.class);
			waveIntent.putExtra("position", position);
			getActivity().startActivityForResult(waveIntent, MainLoggedInActivity.REQUEST_PLAYER);
		}else{
			Crouton.makeText(getActivity(), "No Connection", Style.ALERT).show();
		}
	}

	@Override
	public void gotMixes(List<Mix> mixes,String msg) {
		mixList.setLoadingMore(false);
		mixList.hideMoreProgress();
		// A null list leaves the displayed child unchanged. An empty list shows the message child
		// instead of the list while no page has loaded; an empty later page keeps the list.
		if(mixes!=null){
			if(mixes.size()>0){
				loadedMix=true;
				mixListAdapter.setMixes(mixes);
				if(viewAnimator.getDisplayedChild() !=1){
					viewAnimator.setDisplayedChild(1);
				}
			}else if(!loadedMix){
				setMessage("No Mixes Found");
			}
		}
	}

	@Override
	public void errorGettingMixes(String msg) {
		mixList.setLoadingMore(false);
		mixList.hideMoreProgress();
		// A failed later page keeps the loaded list and reports the error over it.
		if(loadedMix){
			Crouton.makeText(getActivity(), msg, Style.ALERT).show();
		}else{
			setMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {
		// The adapter registers this fragment as its profile, delete and edit listener. The view
		// id picks the action, and the tag carries its data: a user id String on the cover, an
		// Integer row position on the buttons.
		switch (v.getId()) {
		case R.id.imgItemCover:
			String id=(String)v.getTag();
			// A case-insensitive match with the listed user's id does nothing, so tapping a cover
			// never reopens the profile already being shown.
			if(!userId.equalsIgnoreCase(id)){
				goToUserProfile(id);
			}
			break;
		case R.id.btnDeleteMix:
			final int mixDeletePosition =(Integer)v.getTag();
			deleteDialog(mixDeletePosition);
			break;
		case R.id.btnEditMix:
			int mixEditPosition =(Integer)v.getTag();
			Mix mix=mixListAdapter.getItem(mixEditPosition);
			showEditDialog(mix);
			break;
		default:
			break;
		}

	}

	/**
	 * Any earlier "editDialog" is removed in the same transaction, and adding to the back stack
	 * lets Back close the dialog. onActivityResult finds the dialog by this same tag.
	 */
	private void showEditDialog(final Mix mix) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		Fragment prev = getChildFragmentManager().findFragmentByTag("editDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		EditMixDialog editFrag =  EditMixDialog.newInstance(mix);
		editFrag.setEditCompleteListener(this);
		editFrag.show(ft, "editDialog");
	}

	private void deleteDialog(final int mixPosition) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete_mix);
		builder.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteMix(mixPosition);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	private void deleteMix(int mixPosition){
		// The id is read before removeMix, since removal shifts later positions. The row goes away
		// without waiting for the server; an empty adapter switches to the message child.
		String id = mixListAdapter.getItem(mixPosition).getId();
		mixDownloader.deleteMix(id,user.getToken().auth_token);
		mixListAdapter.removeMix(mixPosition);
		
		if(mixListAdapter.isEmpty()){
			setMessage("No Mixes Found");
		}
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true consumes the long press even for other types, so the normal item click
		// does not also fire.
		switch (mixType) {
		case REROCKS:
			unRerockDialog(position);
			break;
		case LIKES:
			unLikeMixDialog(position);

			break;
		}
		return true;
	}

	private void unLikeMixDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.unlike_mix);
		builder.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				unLikeMix(position);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();


	}

	private void unRerockDialog(final int position) {



		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.unrerock_mix);
		builder.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				unRerockMix(position);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();

	}
	/**
	 * Same order as deleteMix: read the id, send the request, drop the row, then show the empty
	 * message if nothing is left.
	 */
	private void unLikeMix(int position) {
		String id = mixListAdapter.getItem(position).getId();
		mixDownloader.unLikeMix(user,id);
		mixListAdapter.removeMix(position);
		if(mixListAdapter.isEmpty()){
			setMessage("No Mixes Found");
		}
	}

	private void unRerockMix(int position) {
		String id = mixListAdapter.getItem(position).getId();
		mixDownloader.unRerockMix(user,id);
		mixListAdapter.removeMix(position);
		if(mixListAdapter.isEmpty()){
			setMessage("No Mixes Found");
		}

	}


	@Override
	public void newEditedMix(Mix m) {
		Crouton.makeText(getActivity(), "Mix updated!", Style.CONFIRM).show();
		mixListAdapter.updateMix(m);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are passed only to an open edit dialog, found by the tag that showEditDialog
		// uses; without one, the result is ignored.
		Fragment dialog=getChildFragmentManager().findFragmentByTag("editDialog");
		if(dialog!=null){
			dialog.onActivityResult(requestCode, resultCode, data);
		}
	}
}
