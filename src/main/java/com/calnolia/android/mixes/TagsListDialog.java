package com.calnolia.android.mixes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.calnolia.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tags of a mix. Tapping one hands it to the listener and closes the list.
 */
public class TagsListDialog extends DialogFragment {

	private String[] tags;
	private TagSelectedListener mListener;

	public interface TagSelectedListener {
		public void onTagSelected(String tag);
	}

	/**
	 * tags is the space separated text of a mix ("rock live  house"), as MixGsonDeserializer
	 * and MixService.parseSingleMix leave it.
	 */
	static TagsListDialog newInstance(String tags) {
		TagsListDialog dialog = new TagsListDialog();
		Bundle b = new Bundle();
		b.putString("tags", tags);
		dialog.setArguments(b);
		return dialog;
	}

	/**
	 * The listener is not kept when the dialog is recreated; until it is set again a tap only
	 * closes the list.
	 */
	public void setTagSelectedListener(TagSelectedListener listener) {
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tags = splitTags(getArguments().getString("tags"));
	}

	private static String[] splitTags(String tagText) {
		List<String> list = new ArrayList<String>();
		if (tagText != null) {
			for (String tag : tagText.replaceAll("[\\[\\]\"]", "").split("[\\s,]+")) {
				if (tag.length() > 0) {
					list.add(tag);
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.main_tags_title);
		if (tags.length == 0) {
			builder.setMessage(R.string.main_no_tags);
		} else {
			// A tap on an item also dismisses the dialog.
			builder.setItems(tags, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						mListener.onTagSelected(tags[which]);
					}
				}
			});
		}
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
