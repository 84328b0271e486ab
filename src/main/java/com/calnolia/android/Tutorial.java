/*
 * Full-screen dialog that steps through three tutorial images, with the tablet or phone set chosen
 * at creation, using next, previous and skip buttons. count is a 1-based page number: onClick
 * moves it, and showNextTutorial then updates the image, the next-button icon and the previous
 * button's visibility. Moving past page 3 dismisses the dialog.
 */
package com.calnolia.android;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.calnolia.android.helpers.Utilities;

public class Tutorial extends DialogFragment implements View.OnClickListener {

    private ImageButton btnNext, btnPrev, btnClose;
    private ImageView imgTutorial;
    private int[] tutImages;
    /**
     * Ranges over 1 to 3 and maps to tutImages[count - 1]; 4 means the user finished.
     */
    private int count;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        count = 1;
        if (Utilities.isTablet(getActivity())) {
            tutImages = new int[]{
                    R.drawable.tutorial_1_tablet,
                    R.drawable.tutorial_2_tablet,
                    R.drawable.tutorial_3_tablet
            };
        } else {
            tutImages = new int[]{
                    R.drawable.tutorial_1_phone,
                    R.drawable.tutorial_2_phone,
                    R.drawable.tutorial_3_phone
            };
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tutorial, container, false);

        btnNext = (ImageButton) view.findViewById(R.id.btnNextTutorial);
        btnPrev = (ImageButton) view.findViewById(R.id.btnPrevTutorial);
        btnClose = (ImageButton) view.findViewById(R.id.btnSkipTutorial);
        imgTutorial = (ImageView) view.findViewById(R.id.imgTutorial);

        // Hidden at first because count starts on page 1, where there is nothing to go back to.
        btnPrev.setVisibility(View.GONE);
        btnClose.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPrevTutorial:
                this.count--;
                showNextTutorial();
                break;
            case R.id.btnNextTutorial:
                this.count++;
                showNextTutorial();
                break;
            case R.id.btnSkipTutorial:
                dismiss();
                break;
            default:
                break;
        }
    }

    private void showNextTutorial() {

        // For example, Next on page 3 makes count 4 and closes the dialog. Next on page 2 makes it
        // 3 and shows the done icon. Prev on page 2 makes it 1 and hides the previous button.
        if (count == 4) {
            dismiss();
        } else {
            btnNext.setImageResource(count == 3 ? R.drawable.tutorial_btn_done : R.drawable.tutorial_btn_next);
            btnPrev.setVisibility(count >= 2 ? View.VISIBLE : View.GONE);
            imgTutorial.setImageResource(tutImages[count - 1]);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the displayed image from the view when the fragment detaches.
        imgTutorial.setImageBitmap(null);
    }
}
