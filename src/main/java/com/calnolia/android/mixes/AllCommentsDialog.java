package com.calnolia.android.mixes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.calnolia.android.R;
import com.calnolia.android.entities.Comment;

import java.util.ArrayList;

/**
 * Lists every comment of a mix: avatar, user name and text.
 */
public class AllCommentsDialog extends DialogFragment {

	private ArrayList<Comment> comments;

	/**
	 * The comments travel as a parcelable list argument, so they survive recreation of the
	 * dialog. Their parcel drops the mix they belong to.
	 */
	public static AllCommentsDialog newInstance(ArrayList<Comment> comments) {
		AllCommentsDialog dialog = new AllCommentsDialog();
		Bundle b = new Bundle();
		b.putParcelableArrayList("comments", comments);
		dialog.setArguments(b);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		comments = getArguments().getParcelableArrayList("comments");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.comments);
		if (comments.isEmpty()) {
			builder.setMessage(R.string.main_no_comments);
		} else {
			// Rows only show the comments; tapping one does nothing.
			builder.setAdapter(new CommentListAdapter(getActivity(), comments), null);
		}
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog ad = builder.create();
		ad.getWindow().getAttributes().windowAnimations = R.style.CommentDialogAnimation;
		return ad;
	}
}
