/*
 * Shares a text message. doShare opens the system chooser with an ACTION_SEND intent carrying the
 * text last set through setShareMessage. createDialog builds a dialog with Facebook, Twitter and
 * other buttons. Its Facebook and Twitter buttons hand off to the OnShareMixListener, and its
 * other button opens the same chooser.
 */
package com.calnolia.android.helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.calnolia.android.R;

public class Share {
    private Context context;
    private OnShareMixListener mCallback;
    private boolean fbLogin;
    private boolean twitterLogin;
    private String shareMsg;

    public Share(Context context) {
        this.context = context;
    }

    public void setOnShareListener(OnShareMixListener listener) {
        this.mCallback = listener;
    }

    public interface OnShareMixListener {
        void shareOnFacebook();
        void shareOnTwitter();
    }

    public void setShareMessage(String msg) {
        shareMsg = msg;
    }

    /**
     * Goes straight to the chooser; the shared text is whatever setShareMessage last stored, null
     * if it was never called.
     */
    public void doShare() {
            shareOther();
    }

    private Dialog createDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_dialog);
        Button btnShareFb = (Button)dialog.findViewById(R.id.btnShareFb);
        Button btnShareTw = (Button)dialog.findViewById(R.id.btnShareTW);
        Button btnShareOther = (Button)dialog.findViewById(R.id.btnShareOther);
        // Buttons for services whose login flag is false are set to GONE, so they take no space in
        // the dialog.
        if (!twitterLogin)
            btnShareTw.setVisibility(View.GONE);
        if (!fbLogin)
            btnShareFb.setVisibility(View.GONE);
        btnShareFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog closes first, then the listener from setOnShareListener performs the
                // share; that listener must be set by then.
                mCallback.shareOnFacebook();
            }
        });
        btnShareTw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mCallback.shareOnTwitter();
            }
        });
        btnShareOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                shareOther();
            }
        });

        return dialog;
    }

    private void shareOther() {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
            sendIntent.setType("text/plain");
            // createChooser makes Android show its app picker, titled "Share with:", each time
            // rather than using a default app.
            context.startActivity(Intent.createChooser(sendIntent, "Share with:"));
    }
}
