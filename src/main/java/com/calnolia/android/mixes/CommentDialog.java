/*
 * Shows one comment in a titleless, transparent, animated dialog and lets the viewer delete or
 * flag it. The comment arrives as a Parcelable argument set by newInstance and is read back in
 * onCreate, before onCreateView fills the labels. The hosting activity must implement
 * DeleteCommentListener, which onAttach enforces. Delete is offered only on the current user's own
 * comments and flag on everyone else's; either button reports an action code and the comment to
 * the activity, then closes the dialog.
 */
package com.calnolia.android.mixes;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calnolia.android.R;
import com.calnolia.android.entities.Comment;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.profile.UserManager;

public class CommentDialog extends DialogFragment {
	private Comment c;
	private TextView lblUser,lblComment,lblDate;
	private ImageButton btnClose,btnDeleteComment,btnFlagComment;
	private DeleteCommentListener mListener;

	
	public interface DeleteCommentListener{
		/**
		 * type is 0 for delete and 1 for flag, as deleteComment and flagComment pass them.
		 */
		public void commentAction(int type,Comment c);
	}

	static CommentDialog newInstance(Comment comment) {
		CommentDialog cd = new CommentDialog();
		Bundle b = new Bundle();
		b.putParcelable("comment", comment);
		cd.setArguments(b);
		return cd;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		c = getArguments().getParcelable("comment");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (DeleteCommentListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the activity, so a host that lacks the interface
			// fails at attach time rather than on the first button press.
			throw new ClassCastException(activity.toString()+ " must implement DeleteCommentListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The animation style is set on the window attributes before the dialog is shown, so it
		// applies to both opening and closing.
		dialog.getWindow().getAttributes().windowAnimations = R.style.CommentDialogAnimation;
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.comment_popup, container, false);
		// The title feature has to be requested before the dialog's content is set, which
		// DialogFragment does only after onCreateView returns.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		lblComment=(TextView) v.findViewById(R.id.lblCommentPopText);
		lblDate=(TextView)v.findViewById(R.id.lblCommentPopDate);
		lblUser=(TextView)v.findViewById(R.id.lblCommentPopUser);
		
		btnClose=(ImageButton)v.findViewById(R.id.btnCommentClose);
		btnDeleteComment=(ImageButton)v.findViewById(R.id.btnDeleteComment);
		btnFlagComment=(ImageButton)v.findViewById(R.id.btnFlagComment);

		
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike delete and flag, which use dismiss, closing still works after the
				// activity has saved its state.
				dismissAllowingStateLoss();
			}
		});
		
		btnDeleteComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteComment();
			}

			
		});
		btnFlagComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				flagComment();
			}
		});
	
		setCommentInfo();
		return v;
	}
	private void setCommentInfo() {
		// Exactly one of the two buttons is visible: delete for the current user's own comment,
		// flag for anyone else's.
		if(UserManager.with(getActivity()).isUserMe(c.user.getId())){
			btnDeleteComment.setVisibility(View.VISIBLE);
			btnFlagComment.setVisibility(View.GONE);
			
		}else{
			btnFlagComment.setVisibility(View.VISIBLE);
			btnDeleteComment.setVisibility(View.GONE);
		}
		lblUser.setText(c.user.getUserName());
		lblComment.setText(c.content);
		lblDate.setText(Utilities.getTimeAgo(c.dateCreated));
		
		
	}
	private void flagComment() {
		this.mListener.commentAction(1,c);
		dismiss();
	}
	private void deleteComment() {
		this.mListener.commentAction(0,c);
		dismiss();
	}
}
