/*
 * Shows one user's profile. onCreate reads the user id from the arguments and the auth token from
 * UserManager. onCreateView wires the click handlers, then either asks ProfileService for the
 * profile or refills from the kept copy. The gotUser callback stores the result in currentUser,
 * and every later step reads it: the header views, the child pager chosen by showFrag, the follow
 * toggle and both avatar viewers. A ViewAnimator switches between the loaded and error states, and
 * an AtomicBoolean shared with BlurredBackgroundLayout tracks whether the enlarged avatar is open
 * so a back press can close it.
 */
package com.calnolia.android.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calnolia.android.BaseFragment;
import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.customviews.BlurredBackgroundLayout;
import com.calnolia.android.entities.ProfileUser;
import com.calnolia.android.helpers.FullsizeImageDialog;
import com.calnolia.android.helpers.RoundedTransform;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.webcalls.FollowService;
import com.calnolia.android.webcalls.ProfileService;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MyProfileFragment extends BaseFragment implements
        ViewPager.OnPageChangeListener, ProfileService.OnProfileDownloaded, View.OnClickListener {


    private ImageView imgMyProfilePic;
    private Button btnMyUploads, btnFollowUser;
    private LinearLayout btnMyFollows;

    private TextView lblNbrFollowers;
    private TextView lblNbrFollowing;
    private TextView lblLocation, lblWebsite;

    private TextView lblName;
    private TextView lblStatus;

    private String userId;
    private String token;
    private ViewAnimator viewAnimator;
    private ProfileService profileService;
    private MainLoggedInActivity mainLoggedInActivity;
    private ProfileUser currentUser;
    /**
     * Set when the inline enlarged avatar opens and cleared by handleBackPress; the same object is
     * handed to BlurredBackgroundLayout.runAnimations.
     */
    private AtomicBoolean isShowingDetails = new AtomicBoolean(false);

    /**
     * Lives as long as the fragment instance, so a rebuilt view reuses currentUser instead of
     * fetching the profile again.
     */
    private boolean loadedProfile;

    /**
     * Stores the profile id under the "userId" argument key that onCreate reads back.
     */
    public static MyProfileFragment newInstance(String id) {
        MyProfileFragment frag = new MyProfileFragment();
        Bundle b = new Bundle();
        b.putString("userId", id);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.profile_fragment, container, false);

        viewAnimator = (ViewAnimator) rootView.findViewById(R.id.viewAnimator);

        imgMyProfilePic = (ImageView) rootView.findViewById(R.id.imgMyProfilePic);
        btnMyUploads = (Button) rootView.findViewById(R.id.btnProfileUploads);
        lblNbrFollowers = (TextView) rootView.findViewById(R.id.lblNbrFollowers);
        lblNbrFollowing = (TextView) rootView.findViewById(R.id.lblNbrFollowing);
        btnMyFollows = (LinearLayout) rootView.findViewById(R.id.btnProfileFollow);
        btnFollowUser = (Button) rootView.findViewById(R.id.btnUserFollow);

        // All four clickable views route through onClick, which dispatches on the view id.
        btnMyFollows.setOnClickListener(this);
        btnMyUploads.setOnClickListener(this);
        btnFollowUser.setOnClickListener(this);
        imgMyProfilePic.setOnClickListener(this);

        // Runs only after every view and listener is bound, because fillProfile touches them at
        // once when the profile is already loaded.
        getProfileAction();

        return rootView;

    }
    /**
     * Returns true only when the enlarged avatar was open and has now been closed; false leaves
     * the back press for the caller to handle.
     */
    public boolean handleBackPress()
    {
        boolean handledIt = false;
        if(isShowingDetails.get())
        {
            BlurredBackgroundLayout bl = (BlurredBackgroundLayout) getView().findViewById(R.id.profile_holder_root);
            bl.forceCloseDetailsView();
            isShowingDetails.set(false);
            handledIt = true;
        }
        return handledIt;
    }

    /**
     * Relies on onCreate having built profileService and read userId and token, since onCreate
     * runs before onCreateView.
     */
    private void getProfileAction() {
        if(!loadedProfile)
             profileService.getProfile(userId, token);
        else
            fillProfile();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getArguments().getString("userId");
        // The token comes from the logged-in user held by UserManager, which rebuilds that user
        // from stored preferences when none has been set.
        token = UserManager.with(getActivity()).getUser().getToken().auth_token;
        profileService = new ProfileService(getActivity());
        profileService.setOnProfileDownloaded(this);
    }

    private void fillProfile() {
        // Needs a non-null currentUser; it is called only after gotUser, a profile update event,
        // or once loadedProfile is set. Like showFrag, it does nothing after detach.
        if(getActivity()==null)return;
        btnFollowUser.setText(currentUser.getFollowed() ? "Following" : "Follow");

        // On the user's own profile the follow button is hidden; the id comparison ignores case.
        if (UserManager.with(getActivity()).isUserMe(currentUser.getId())) {
            btnFollowUser.setVisibility(View.GONE);
        }

        // Asks Utilities for the medium-sized variant of the avatar URI; an empty result falls
        // through to the placeholder drawable, rounded the same way.
        String profileUrl = Utilities.getSizedCoverUrl(currentUser.getAvatarUri(), "medium");

        if (!TextUtils.isEmpty(profileUrl)) {
            Picasso.with(getActivity())
                    .load(profileUrl)
                    .transform(new RoundedTransform())
                    .placeholder(R.drawable.img_photo_big)
                    .into(imgMyProfilePic);
        } else
            Picasso.with(getActivity())
                    .load(R.drawable.img_photo_big)
                    .transform(new RoundedTransform())
                    .into(imgMyProfilePic);

        lblNbrFollowing.setText(String.valueOf(currentUser.getFollowingCount()));
        lblNbrFollowers.setText(String.valueOf(currentUser.getFollowersCount()));
        btnMyUploads.setText(String.valueOf(currentUser.getMixCount()));
        // Child 1 holds the filled profile; child 2 is the error state chosen in
        // onErrorGettingUser.
        if (viewAnimator.getDisplayedChild() != 1)
            viewAnimator.setDisplayedChild(1);

    }

    public ProfileUser getCurrentUser() {
        return currentUser;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void gotUser(ProfileUser user, String msg) {
        // A null user is ignored, leaving the animator on whatever child it already shows.
        if (user != null) {
            loadedProfile = true;
            currentUser = user;

            // currentUser must be set before this call, because showFrag builds the tabs pager
            // from it before the header is filled.
            showFrag(0);
            fillProfile();
        }
    }


    /**
     * Any failure shows child 2; the status code and the message are not used.
     */
    @Override
    public void onErrorGettingUser(int statuscode, String msg) {
        if (viewAnimator.getDisplayedChild() != 2)
            viewAnimator.setDisplayedChild(2);
    }
    
    /**
     * Delivered through the Otto bus; it replaces the whole cached user and redraws the header
     * from it.
     */
    @Subscribe
    public void onProfileUpdated(UpdatedProfileEvent upe) {
        currentUser = upe.updatedUser;
        fillProfile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are not passed on to children.
        if(resultCode==Activity.RESULT_CANCELED)return;

        // Forward the result to the child fragments
        List<Fragment> allFrags =  getChildFragmentManager().getFragments();

        // getFragments can return null, and its list can hold null slots for removed fragments, so
        // both checks are needed.
        if(allFrags!=null) {
            for (Fragment f : allFrags) {
                if (f != null) {
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * A value of 0 shows the uploads tab pager under tag TABSFRAG; any other value shows the
     * follow pager under FOLLOWFRAG. A missing fragment is created with replace and committed
     * allowing state loss, so a call that arrives after state is saved does not throw. Example:
     * tapping uploads while TABSFRAG is visible finds mix non-null and visible, so nothing
     * changes.
     */
    private void showFrag(int which)
    {
        if(getActivity()==null)return;
        FragmentManager fm = getChildFragmentManager();
        Fragment follow = fm.findFragmentByTag("FOLLOWFRAG");
        Fragment mix = fm.findFragmentByTag("TABSFRAG");

        FragmentTransaction ft = fm.beginTransaction();
        if(which==0) {
            if (mix == null)
                fm.beginTransaction()
                        .replace(R.id.profileContainer,
                                ProfileViewPagerFragment.newInstance(currentUser),
                                "TABSFRAG").commitAllowingStateLoss();
            else if (!mix.isVisible())
            {
                ft.hide(follow).show(mix);
            }
        }
        else
        {
            if (follow == null)
                fm.beginTransaction()
                        .replace(R.id.profileContainer,
                                ProfileFollowViewPagerFrag.newInstance(currentUser),
                                "FOLLOWFRAG").commitAllowingStateLoss();
            else if (!follow.isVisible())
            {
                ft.hide(mix).show(follow);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgMyProfilePic:
                // When Utilities.hasAndroid42() is true the avatar opens inline over a blurred
                // background; otherwise it opens in a full-size dialog.
                if(Utilities.hasAndroid42())
                    showBigImage();
                else
                    showFullsizeImage();
                break;
            case R.id.btnUserFollow:
                followUser();
                break;
            case R.id.btnProfileUploads:
                //Show uploads
                showFrag(0);
                break;
            case R.id.btnProfileFollow:
                showFrag(1);
                break;
        }
    }

    /**
     * Needs a loaded currentUser and the fragment's view. It inflates big_imgview, loads the
     * unsized avatar URI into it and anchors the animation on imgMyProfilePic.
     */
    void showBigImage()
    {
        BlurredBackgroundLayout bluredBackgroundLayout = (BlurredBackgroundLayout)getView().findViewById(R.id.profile_holder_root);
        View detailsView = getActivity().getLayoutInflater().inflate(R.layout.big_imgview, bluredBackgroundLayout, false);
        ImageView img = (ImageView)detailsView.findViewById(R.id.fullImageView);
        Picasso.with(getActivity()).load(currentUser.getAvatarUri()).placeholder(R.drawable.img_photo_big).into(img);
        bluredBackgroundLayout.setInnerView(getActivity(), detailsView, imgMyProfilePic);
        bluredBackgroundLayout.runAnimations(getActivity(), isShowingDetails);
        // Set once the animation has been started so that handleBackPress knows to close it.
        isShowingDetails.set(true);

    }

    /**
     * Chooses unfollow or follow from the current state. The callbacks update the model and the
     * button text only on success, and onFollowError leaves both as they were. The position
     * argument of 0 is ignored by these callbacks.
     */
    private void followUser() {
        FollowService fs = new FollowService(getActivity());
        fs.setOnFollowListener(new FollowService.OnFollowerUser() {
            @Override
            public void onFollowingUser(int position) {
                currentUser.setFollowed(1);
                btnFollowUser.setText("Following");
            }

            @Override
            public void onUnFollowingUser(int position) {
                currentUser.setFollowed(0);
                btnFollowUser.setText("Follow");
            }

            @Override
            public void onFollowError(String msg) {

            }
        });

        if (currentUser.getFollowed())
            fs.unFollowUser(UserManager.with(getActivity()).getUser(), currentUser.getId(), 0);
        else
            fs.followUser(UserManager.with(getActivity()).getUser(), currentUser.getId(), 0);
    }

    /**
     * Shows the raw avatar URI in a FullsizeImageDialog on the activity's fragment manager, not
     * the child manager.
     */
    private void showFullsizeImage() {
        String url = currentUser.getAvatarUri();
        DialogFragment imageDialog =
                FullsizeImageDialog.newInstance(url);
        imageDialog.show(getFragmentManager(), "IMAGE-DIALOG");
    }

    /**
     * The cast fails fast when the host is not a MainLoggedInActivity; on success the host is told
     * that the profile menu section is now active.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mainLoggedInActivity = (MainLoggedInActivity) activity;
            mainLoggedInActivity.onSectionAttached(R.id.btn_menu_profile);

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must be the parent of this fragment");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the activity.
        mainLoggedInActivity = null;
    }
}
