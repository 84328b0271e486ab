/*
 * Edits the signed-in user's status, website, location, biography and avatar, then saves them
 * through RegisterService. newInstance puts the user into the arguments, onCreate reads it back
 * and turns edit mode on, and onCreateView binds the views and fills them. The single isInEditMode
 * flag decides which menu is shown and whether the fields and picture can be changed. Saving
 * validates the fields, disables them, and sends the text map with any picked thumbnail. The
 * service then reports back through onRegisterSuccess, which updates the user and posts an event,
 * or onRegisterFailed, which re-enables editing. The picture comes from a chooser that offers the
 * gallery plus every camera app, and the result is shrunk to a 400x400 thumbnail.
 */
package com.calnolia.android.profile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnolia.android.BaseFragment;
import com.calnolia.android.CalnoliaApp;
import com.calnolia.android.R;
import com.calnolia.android.entities.ProfileUser;
import com.calnolia.android.helpers.ImageUtils;
import com.calnolia.android.helpers.RoundedTransform;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.webcalls.RegisterService;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class EditProfileFragment extends BaseFragment implements RegisterService.OnRegisterCallback {
	private EditText txtStatus, txtWebsite, txtLocation, txtBio;
	private ImageView imgProfilePic;
	private ProfileUser currentUser;
	private Bitmap thumbImage;
	private boolean isCamera;
	/**
	 * Static, so one value is shared by all instances. openImageIntent sets it and
	 * onActivityResult reads it for camera picks.
	 */
	private static Uri mImageCaptureUri;
	private String path;
	/**
	 * onActivityResult ignores any result whose request code differs from this one.
	 */
	private static final int EDIT_PROFILE_IMG = 2;
	private RegisterService registerService;
	/**
	 * Set when a new picture was picked; onRegisterSuccess copies the returned avatar URL only in
	 * that case.
	 */
	private boolean didEditImage;
	private TextView lblUsername;
	private boolean isInEditMode = false;

	public static EditProfileFragment newInstance(ProfileUser user) {
		EditProfileFragment frag = new EditProfileFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("user", user);

		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.edit_profile, container, false);
		txtBio = (EditText) rootView.findViewById(R.id.txtBio);
		txtLocation = (EditText) rootView.findViewById(R.id.txtLocation);
		txtStatus = (EditText) rootView.findViewById(R.id.txtStatus);
		txtWebsite = (EditText) rootView.findViewById(R.id.txtWebsite);
		lblUsername = (TextView) rootView.findViewById(R.id.lblEditUsername);
		imgProfilePic = (ImageView) rootView.findViewById(R.id.imgEditProfile);

		// Initialize register service
		registerService = new RegisterService(getActivity());
		// The user's auth token switches the service to updating the existing account.
		registerService.setInEditMode(UserManager.with(getActivity()).getUser().getToken().auth_token);
		registerService.setRegisterCallback(this);

		imgProfilePic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openImageIntent();
			}
		});

		// currentUser is already set here, because onCreate runs before onCreateView.
		fillProfile();
		setFieldsEditable();
		return rootView;
	}

	private void fillProfile() {
		// An empty sized URL falls back to the bundled placeholder, drawn with the same rounded
		// transform.
		String profileUrl = Utilities.getSizedCoverUrl(currentUser.getAvatarUri(), "medium");
		if (!TextUtils.isEmpty(profileUrl)) {
			Picasso.with(getActivity()).load(profileUrl).transform(new RoundedTransform()).placeholder(R.drawable.img_photo_big)
			.into(imgProfilePic);
		} else {
			Picasso.with(getActivity()).load(R.drawable.img_photo_big).transform(new RoundedTransform()).into(imgProfilePic);
		}

		txtStatus.setText(currentUser.getStatus());
		txtWebsite.setText(currentUser.getWebsite());
		txtLocation.setText(currentUser.getLocation());
		txtBio.setText(currentUser.getBiography());
		lblUsername.setText(currentUser.getUserName());
	}

	/**
	 * Disabling the picture also stops its click listener, so the chooser can only open in edit
	 * mode.
	 */
	private void setFieldsEditable() {
		txtBio.setEnabled(isInEditMode);
		txtLocation.setEnabled(isInEditMode);
		txtWebsite.setEnabled(isInEditMode);
		txtStatus.setEnabled(isInEditMode);
		imgProfilePic.setEnabled(isInEditMode);
	}

	// Method validates the user registration fields
	private boolean validateRegistration() {
		// Check for the network connectivity
		if (!Utilities.hasNetworkConnection(getActivity())) {
			// While offline the method only shows this alert and returns false.
			Crouton.makeText(getActivity(), getString(R.string.no_connection), Style.ALERT).show();
		} else {
			String website = txtWebsite.getText().toString().trim();
			String location = txtLocation.getText().toString().trim();
			String status = txtStatus.getText().toString().trim();
			String bio = txtBio.getText().toString().trim();

			// Check the field lengths, stopping at the first failure
			if (website.length() > 100) {
				// The limits allow exactly the stated maximum: 100 characters pass and 101 fail.
				txtWebsite.setError("Must be less than 100 characters");
			} else if (location.length() > 100) {
				txtLocation.setError("Must be less than 100 characters");
			} else if (status.length() > 255) {
				txtStatus.setError("Must be less than 255 characters");
			} else if (bio.length() > 255) {
				txtBio.setError("Must be less than 255 characters");
			} else {
				// Completed validation return true
				return true;
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This changes the host activity's whole window, so the keyboard stays up and the layout
		// resizes around it.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Edit mode is on from the start, so the first menu is the save/cancel one and the fields
		// are enabled.
		isInEditMode = true;
		currentUser = getArguments().getParcelable("user");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (isInEditMode) {
			inflater.inflate(R.menu.edit_mode_profile, menu);
		} else {
			inflater.inflate(R.menu.edit_profile, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.menu_save_profile:
			// Edit mode is left only inside updateProfile. When offline or when validation fails,
			// validateRegistration shows why and the fields stay editable.
			if (validateRegistration()) {
				updateProfile();
			}
			break;
		case R.id.menu_cancel_profile:
			// finished editing profile clean up temp image objects
			isInEditMode = false;
			// Cancel drops any picked image and refills the fields from currentUser, which holds
			// the last saved values.
			cleanUpImage();
			setFieldsEditable();
			fillProfile();
			break;
		case R.id.menu_edit_account:
			// Editing the profile information
			isInEditMode = true;
			setFieldsEditable();
			break;
		default:
			break;
		}
		// Runs after every item, so onCreateOptionsMenu inflates the menu that matches the new
		// mode.
		getActivity().invalidateOptionsMenu();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Recycles the thumbnail and deletes the backing file only when it came from the camera temp
	 * file; gallery images are left alone.
	 */
	private void cleanUpImage() {
		if (thumbImage != null) {
			thumbImage.recycle();
			if (isCamera) {
				File file = new File(path);
				file.delete();
			}
		}
		thumbImage = null;
		didEditImage = false;
	}

	private void updateProfile() {
		// Get the string values
		String website = txtWebsite.getText().toString().trim();
		String location = txtLocation.getText().toString().trim();
		String status = txtStatus.getText().toString().trim();
		String bio = txtBio.getText().toString().trim();

		// Put the entries in a map for post registration call
		HashMap<String, String> map = new HashMap<String, String>();
		// These keys are what the service sends; empty strings are sent for cleared fields.
		map.put("website", website);
		map.put("location", location);
		map.put("status", status);
		map.put("biography", bio);
		// Set is in edit mode to false so the fields are disabled
		isInEditMode = false;
		// The fields stay disabled until the service replies. thumbImage is null when no new
		// picture was picked.
		setFieldsEditable();

		// Make a call to register or update the information
		registerService.register(thumbImage, map);
	}

	private void openImageIntent() {
		// Determine Uri of camera image to save.
		File root = new File(Environment.getExternalStorageDirectory() + File.separator + "Calnolia" + File.separator);
		// Each launch makes a new target file named "temp_<millis>.jpg", whether or not the camera
		// is then used.
		root.mkdirs();
		String fname = "temp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		File imageFile = new File(root, fname);
		mImageCaptureUri = Uri.fromFile(imageFile);
		// Camera.

		final List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = getActivity().getPackageManager();
		// One explicit intent is built per camera app, each told through EXTRA_OUTPUT to write
		// into the temp file.
		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
		for (final ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			cameraIntents.add(intent);
		}

		// Filesystem.
		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Choose filesystem
		final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

		// The gallery is the chooser's main target and the camera apps are extra entries. The
		// result is requested through the activity with code 2.
		getActivity().startActivityForResult(chooserIntent, EDIT_PROFILE_IMG);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == EDIT_PROFILE_IMG) {
			// The previous thumbnail is recycled only when a new pick replaces it. A cancel keeps
			// it shown and still to be uploaded.
			if (thumbImage != null && resultCode == Activity.RESULT_OK) {
				thumbImage.recycle();
				System.gc();
			}
			if (resultCode == Activity.RESULT_CANCELED) {
				// A cancel leaves didEditImage true only if an earlier pick is still held.
				didEditImage = thumbImage != null;
			} else if (resultCode == Activity.RESULT_OK) {
				if (data == null) {
					// Camera apps that write to EXTRA_OUTPUT may return no intent, so a null
					// result is treated as a camera pick.
					isCamera = true;
				} else {
					final String action = data.getAction();
					isCamera = action != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction());
				}
				Uri selectedImageUri;
				if (isCamera) {
					selectedImageUri = mImageCaptureUri;
				} else {
					selectedImageUri = data == null ? null : data.getData();
				}
				didEditImage = true;
				// The resolved file is decoded in full, then scaled and centre-cropped to 400x400
				// before rotation is corrected.
				path = ImageUtils.getPath(getActivity(), selectedImageUri);
				thumbImage = ThumbnailUtils
						.extractThumbnail(BitmapFactory.decodeFile(path), 400, 400);
				// If the image is rotated in some way correct it
				thumbImage = ImageUtils.rotateImageIfRequired(path, thumbImage);
				imgProfilePic.setImageBitmap(thumbImage);
			}
		}
	}

	@Override
	public void onRegisterSuccess(JSONObject result) {
		// Edit the current object of the profile user
		currentUser.setWebsite(txtWebsite.getText().toString().trim());
		currentUser.setLocation(txtLocation.getText().toString().trim());
		currentUser.setStatus(txtStatus.getText().toString().trim());
		currentUser.setBiography(txtBio.getText().toString().trim());

		// If image was edited update the url
		if (didEditImage) {
			// optString yields an empty string when the response has no avatarUri.
			String profileImg = result.optString("avatarUri");
			currentUser.setAvatarUri(profileImg);
		}

		// Post an event for the change
		CalnoliaApp.getInstance().getEventBus().post(new UpdatedProfileEvent(currentUser));
	}

	@Override
	public void onRegisterFailed(String message) {
		// Nothing was saved: back to edit mode with the typed values, so the save can be retried.
		// A screen already left has nothing to show it on.
		if (getActivity() == null) {
			return;
		}
		isInEditMode = true;
		setFieldsEditable();
		getActivity().invalidateOptionsMenu();
		Crouton.makeText(getActivity(), message, Style.ALERT).show();
	}
}
