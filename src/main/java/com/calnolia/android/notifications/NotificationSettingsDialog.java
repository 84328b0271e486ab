/*
 * Shows eight switches for notification preferences in an untitled dialog with a transparent
 * window background, and saves each change at once. onCreateView reads the current values from
 * AppPrefs as an array and sets the switches. Only then does it register this fragment as their
 * listener, so the initial setChecked calls write nothing back. onCheckedChanged maps each
 * switch's view id to the matching AppPrefs save call. Closing the dialog only dismisses it, with
 * nothing left to commit.
 */
package com.calnolia.android.notifications;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;

import com.calnolia.android.R;
import com.calnolia.android.helpers.AppPrefs;

public class NotificationSettingsDialog extends DialogFragment implements
		OnCheckedChangeListener
{
	private Switch followingRerockedSwitch;
	private Switch newFollowerSwitch;
	private Switch newFollowingUploadSwitch;
	private Switch likedMyMixSwitch;
	private Switch commentMixSwitch;
	private Switch rerockedSwitch;
	private Switch trendingSiwtch;
	private Switch topSwitch;
	private boolean firstLoad = true;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
	  // Untitled with a transparent window, so only the inflated layout's own background shows.
	  Dialog d = new Dialog(getActivity());

	  d.requestWindowFeature(Window.FEATURE_NO_TITLE);
	  d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    
	  return d;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.notification_settings, container, false);
		
		Button btnClose = (Button) rootView.findViewById(R.id.btnClose);
		newFollowingUploadSwitch = (Switch) rootView.findViewById(R.id.switchNewUpload);
		newFollowerSwitch = (Switch) rootView.findViewById(R.id.switch_newFollower);
		followingRerockedSwitch = (Switch)rootView.findViewById(R.id.switchSomeoneRerocked);
		likedMyMixSwitch = (Switch)rootView.findViewById(R.id.switchLikeMyMix);
		commentMixSwitch = (Switch)rootView.findViewById(R.id.switchCommentMix);
		rerockedSwitch = (Switch) rootView.findViewById(R.id.switchRerockMix);
		trendingSiwtch = (Switch) rootView.findViewById(R.id.switchMixTrending);
		topSwitch = (Switch) rootView.findViewById(R.id.switchMixTop10);
		
		btnClose.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		
		// Must run before the listeners below are set; otherwise each setChecked here would save
		// the value it just read.
		setSwitches(AppPrefs.get().getNotificationSettings());
		
		followingRerockedSwitch.setOnCheckedChangeListener(this);
		newFollowerSwitch.setOnCheckedChangeListener(this);
		newFollowingUploadSwitch.setOnCheckedChangeListener(this);
		likedMyMixSwitch.setOnCheckedChangeListener(this);
		commentMixSwitch.setOnCheckedChangeListener(this);
		rerockedSwitch.setOnCheckedChangeListener(this);
		trendingSiwtch.setOnCheckedChangeListener(this);
		topSwitch.setOnCheckedChangeListener(this);
		
		return rootView;
	}
	
	/**
	 * Reads the array by position, 0 to 7, so it needs at least eight entries, and its order
	 * decides which preference each switch shows.
	 */
	private void setSwitches(boolean[] values)
	{
		newFollowingUploadSwitch.setChecked(values[0]);
		newFollowerSwitch.setChecked(values[1]);
		followingRerockedSwitch.setChecked(values[2]);
		likedMyMixSwitch.setChecked(values[3]);
		commentMixSwitch.setChecked(values[4]);
		rerockedSwitch.setChecked(values[5]);
		trendingSiwtch.setChecked(values[6]);
		topSwitch.setChecked(values[7]);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Dispatches by view id, so one listener serves every switch. An id not listed here
		// changes nothing.
		switch (buttonView.getId())
		{
			case R.id.switchNewUpload:
				AppPrefs.get().saveFollowingUploadNotification(isChecked);
				break;
			case R.id.switch_newFollower:
				AppPrefs.get().saveNewFollowerNotification(isChecked);
				break;
			case R.id.switchSomeoneRerocked:
				AppPrefs.get().saveNewRerockNotification(isChecked);
				break;
			case R.id.switchLikeMyMix:
				AppPrefs.get().saveNewLikeNotification(isChecked);
				break;
			case R.id.switchCommentMix:
				AppPrefs.get().saveNewCommentNotification(isChecked);
				break;
			case R.id.switchRerockMix:
				AppPrefs.get().saveNewRerockMyMixNotification(isChecked);
				break;
			case R.id.switchMixTrending:
				AppPrefs.get().saveNewTrendingNotification(isChecked);
				break;
			case R.id.switchMixTop10:
				AppPrefs.get().saveNewTopMixNotification(isChecked);
				break;
		}
	}

}
