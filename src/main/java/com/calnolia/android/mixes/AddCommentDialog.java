/*
 * Asks for a comment on a mix at a playback position and passes the text to the host activity.
 * newInstance stores the position and the mix id as arguments, and onCreate reads them back. The
 * positive button sends the mix id, the text and the position in whole seconds to the
 * AddCommentListener that onAttach takes from the activity, so the activity must implement it.
 */
package com.calnolia.android.mixes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.widget.EditText;

import com.calnolia.android.R;

public class AddCommentDialog extends DialogFragment{

    /**
     * Playback position in milliseconds, divided by 1000 for both the hint and the listener. For
     * example, 95500 ms becomes 95 s and shows as 01:35.
     */
    private int time = 0;
    private String mixId;

    /**
     * Values go in arguments rather than constructor parameters, so they are still there when the
     * fragment is recreated.
     */
    static AddCommentDialog newInstance(int time, String id){
        AddCommentDialog addCommentDialog = new AddCommentDialog();
        Bundle b = new Bundle();
        b.putInt("time",time);
        b.putString("mixId",id);
        addCommentDialog.setArguments(b);
        return addCommentDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        time = getArguments().getInt("time");
        mixId = getArguments().getString("mixId");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Add Comment");
        final EditText inputComment = new EditText(builder.getContext());
        inputComment.setHint("Comment at "+ DateUtils.formatElapsedTime(time/1000));
        builder.setView(inputComment);
        builder.setPositiveButton(R.string.addcomment, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String comment = inputComment.getText().toString();
                // The text is passed on as typed, empty or not; the dialog then closes on its own.
                mListener.onAddComment(mixId,comment,time/1000);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog ad = builder.create();

        // Set on the dialog built by create(), since the builder has no window to style.
        ad.getWindow().getAttributes().windowAnimations = R.style.CommentDialogAnimation;

        return ad;
    }

    public interface AddCommentListener{
        public void onAddComment(String mixId, String comment, int time);
    }

    /**
     * Set in onAttach; it stays null until the fragment is attached.
     */
    private AddCommentListener mListener;

    // Override the Fragment.onAttach() method to instantiate the AddCommentListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the AddCommentListener so we can send events to the host
            mListener = (AddCommentListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement AddCommentListener");
        }
    }
}
