package com.calnolia.android.helpers;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.calnolia.android.R;
import com.squareup.picasso.Picasso;

/**
 * Shows an image full size in a dialog; a tap closes it. Used where the blurred overlay is not
 * available (before Android 4.2).
 */
public class FullsizeImageDialog extends DialogFragment {

    public static FullsizeImageDialog newInstance(String url) {
        FullsizeImageDialog dialog = new FullsizeImageDialog();
        Bundle b = new Bundle();
        b.putString("url", url);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.big_imgview, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageView img = (ImageView) v.findViewById(R.id.fullImageView);
        String url = getArguments().getString("url");
        // Picasso throws on an empty path, so a missing image shows the placeholder only.
        if (TextUtils.isEmpty(url)) {
            img.setImageResource(R.drawable.img_photo_big);
        } else {
            Picasso.with(getActivity()).load(url).placeholder(R.drawable.img_photo_big).into(img);
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });
        return v;
    }
}
