/*
 * Shows a user's name, location, website, biography and status as text. The ProfileUser arrives as
 * a Parcelable argument set by newInstance and is read in onCreate. onCreateView inflates the
 * labels and fills them, and an UpdatedProfileEvent from the Otto bus swaps in the new user and
 * refills them.
 */
package com.calnolia.android.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnolia.android.BaseFragment;
import com.calnolia.android.R;
import com.calnolia.android.entities.ProfileUser;
import com.squareup.otto.Subscribe;

public class ProfileInfoFragment extends BaseFragment {


    TextView lblName;
    TextView lblStatus;
    TextView lblLocation, lblWebsite;
    TextView lblBio;


    /**
     * Copied from the arguments in onCreate and later replaced by update events.
     */
    private ProfileUser currentUser;


    public static ProfileInfoFragment newInstance(ProfileUser user) {
        ProfileInfoFragment frag = new ProfileInfoFragment();
        Bundle b = new Bundle();
        b.putParcelable("user", user);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.profile_info_fragment, container, false);
        lblName = (TextView) rootView.findViewById(R.id.lblInfoName);
        lblLocation = (TextView) rootView.findViewById(R.id.lblInfoLocation);
        lblWebsite = (TextView) rootView.findViewById(R.id.lblInfoWebsite);
        lblBio = (TextView) rootView.findViewById(R.id.lblInfoBio);
        lblStatus = (TextView) rootView.findViewById(R.id.lblUserStatus);

        // Filled only after all five labels are found, since fillProfile sets each one.
        fillProfile();
        return rootView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUser = getArguments().getParcelable("user");
    }

    @Subscribe
    public void onProfileUpdated(UpdatedProfileEvent upe) {
        currentUser = upe.updatedUser;
        fillProfile();
    }

    /**
     * Needs the labels from onCreateView and a non-null currentUser; each value is set as text
     * exactly as returned.
     */
    private void fillProfile() {
        lblName.setText(currentUser.getUserName());
        lblLocation.setText(currentUser.getLocation());
        lblWebsite.setText(currentUser.getWebsite());
        lblBio.setText(currentUser.getBiography());
        lblStatus.setText(currentUser.getStatus());
    }

}
