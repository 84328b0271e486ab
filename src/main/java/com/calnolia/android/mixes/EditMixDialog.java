/*
 * Lets the user edit a mix's title, tags, description, privacy and cover image in a dialog, then
 * sends the changes through MixService. The Mix comes in through the fragment arguments and fills
 * the form in onCreateView. The cover click opens a chooser that offers the camera apps and the
 * gallery. The picked image comes back through onActivityResult as a 400-pixel thumbnail, and
 * editMix uploads that thumbnail. MixService reports back through onEditComplete or onEditError,
 * and either one dismisses the dialog. onDismiss then frees the thumbnail and deletes any camera
 * temp file.
 */
package com.calnolia.android.mixes;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.calnolia.android.R;
import com.calnolia.android.entities.Mix;
import com.calnolia.android.helpers.ImageUtils;
import com.calnolia.android.helpers.RoundedTransform;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.profile.UserManager;
import com.calnolia.android.webcalls.MixService;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditMixDialog extends DialogFragment implements
		MixService.EditMixListener {

	/**
	 * Read from the "mix" argument in onCreate; setMixInfo and editMix dereference it, so the
	 * dialog needs a non-null mix.
	 */
	private Mix mix;
	private EditText txtTitle, txtTags, txtDescipton;
	private Switch privateSwitch;
	private Button btnCancel, btnSave;
	private MixService mixService;
	private EditComplete callback;
	// image
	private Bitmap thumbImage;
	/**
	 * Request code for the image chooser; onActivityResult acts only on results carrying it.
	 */
	private static final int EDIT_MIX_COVER = 91;
	private ImageView mixCover;
	/**
	 * Set in openImageIntent before the chooser starts; onActivityResult reads it to find a camera
	 * capture's output file.
	 */
	static private Uri mImageCaptureUri;
	private String path;
	/**
	 * path and isCamera are set on each successful pick; cleanUpImage deletes the file at path
	 * only when isCamera is true, so gallery images are never removed.
	 */
	private boolean isCamera, didEditImage;

	public interface EditComplete {
		public void newEditedMix(Mix newMix);
	}

	/**
	 * 
	 * @param mix
	 *            Current mix to be edited
	 */
	static public EditMixDialog newInstance(Mix mix) {
		// The mix travels as a Parcelable under the key "mix", which onCreate reads back.
		EditMixDialog f = new EditMixDialog();
		Bundle b = new Bundle();
		b.putParcelable("mix", mix);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			mix = b.getParcelable("mix");
		}
		// Registering this dialog as the edit listener routes the save result to onEditComplete or
		// onEditError.
		mixService = new MixService(getActivity());
		mixService.setEditListener(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Window features must be requested before content is set, and the fragment attaches its
		// view as content later.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Rect displayRectangle = new Rect();
		dialog.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(displayRectangle);
		dialog.getWindow().getAttributes().windowAnimations = R.style.CommentDialogAnimation;

		int width = Utilities.getDisplayWidth(getActivity());
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		// Leaves a 9% margin, e.g. a 1080-pixel display gives 1080 - 97.2 = 982.8, truncated to
		// 982.
		lp.width = (int) (width - (width * .09));
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);

		// A transparent window background lets the layout's own background and corners show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.edit_mix, container, false);
		btnCancel = (Button) v.findViewById(R.id.btnCancelEdit);
		btnSave = (Button) v.findViewById(R.id.btnSaveEdit);
		txtDescipton = (EditText) v.findViewById(R.id.txtEditDescription);
		txtTitle = (EditText) v.findViewById(R.id.txtEditTitle);
		txtTags = (EditText) v.findViewById(R.id.txtEditTags);
		privateSwitch = (Switch) v.findViewById(R.id.privateSwitch);
		mixCover = (ImageView) v.findViewById(R.id.mixEditCover);
		// The form is filled only after every view above is looked up, since setMixInfo writes
		// into them.
		setMixInfo();
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editMix();
			}
		});
		mixCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openImageIntent();
			}
		});

		return v;
	}

	/**
	 * Does nothing while validate fails. Title and description are trimmed, and the tags go
	 * through Utilities.splitSearch before sending.
	 */
	private void editMix() {
		if (validate()) {
			String title = txtTitle.getText().toString().trim();
			String desc = txtDescipton.getText().toString().trim();
			String tags = txtTags.getText().toString();
			String escapedTags = Utilities.splitSearch(tags, false);
			InputMethodManager mgr = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(txtTitle.getWindowToken(), 0);
			// thumbImage is null unless a cover was picked. The public flag is the inverse of the
			// private switch.
			mixService.editMix(thumbImage, mix.getId(),
					UserManager.with(getActivity()).getUser().getToken().auth_token,
					title, escapedTags, desc, !privateSwitch.isChecked());
		}
	}

	/**
	 * Validates required fields
	 */
	private boolean validate() {
		// A title of only spaces trims to empty and fails, which focuses the field and shows the
		// error on it.
		boolean isValid = true;
		String title = txtTitle.getText().toString().trim();

		if (TextUtils.isEmpty(title)) {
			isValid = false;
			txtTitle.requestFocus();
			txtTitle.setError("Mix must have a title");
		}

		return isValid;
	}

	private void setMixInfo() {
		txtTitle.setText(mix.getTitle());
		String tags = stripTags(mix.getTags());
		txtTags.setText(tags);
		txtDescipton.setText(mix.getDesc());
		// The switch is on when the mix is not public, the reverse of the flag editMix sends.
		privateSwitch.setChecked(mix.isPublic() ? false : true);
		// With no cover URL, the ImageView keeps whatever the layout gives it.
		if (!TextUtils.isEmpty(mix.getCoverUrl())) {
			Picasso.with(getActivity()).load(mix.getCoverUrl())
					.transform(new RoundedTransform())
					.placeholder(R.drawable.album_placeholder)
					.error(R.drawable.album_placeholder).into(mixCover);
		}
	}

	/**
	 * Keeps the text between the last "[" and the first "]", if any, and drops double quotes. For
	 * example, ["rock","live"] becomes rock,live, and listed tags already stripped to "rock live"
	 * stay as they are. Null or empty input gives "".
	 */
	private String stripTags(String tagtext) {
		if (TextUtils.isEmpty(tagtext)) {
			return "";
		}
		return tagtext.replaceAll(".*\\[|\\].*", "")
				.replace("\"", "");
	}

	/**
	 * setEditCompleteListener must have been called before a save completes, because the callback
	 * is used without a check.
	 */
	@Override
	public void onEditComplete(Mix m) {
		callback.newEditedMix(m);
		dismiss();
	}

	private void openImageIntent() {

		// Determine Uri of camera image to save.
		final File root = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "Calnolia" + File.separator);
		// Creates the Calnolia folder on external storage if it is missing, so the camera has
		// somewhere to write.
		root.mkdirs();
		// A timestamped name gives each launch its own file in the Calnolia folder.
		final String fname = "temp_" + String.valueOf(System.currentTimeMillis())
				+ ".jpg";
		final File imageFile = new File(root, fname);
		// The URI is stored before launch because a camera result may carry no data to locate the
		// image.
		mImageCaptureUri = Uri.fromFile(imageFile);
		// Camera.
		final List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = getActivity().getPackageManager();
		// Each activity that handles image capture gets its own explicit intent. All of them write
		// to the same output URI.
		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(
				captureIntent, 0);
		for (ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName,
					res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			cameraIntents.add(intent);
		}

		// Filesystem.
		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Chooser of filesystem options.
		final Intent chooserIntent = Intent.createChooser(galleryIntent,
				"Select Source");

		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

		// Started from the activity, so the result reaches the activity's onActivityResult under
		// EDIT_MIX_COVER. This dialog sees it only when it is forwarded there.
		getActivity().startActivityForResult(chooserIntent, EDIT_MIX_COVER);

	}

	/**
	 * Runs only if a thumbnail exists. The bitmap is recycled, and the file at path is deleted
	 * only for camera captures.
	 */
	private void cleanUpImage() {
		if (thumbImage != null) {
			thumbImage.recycle();
			if (isCamera) {
				File f = new File(path);
				f.delete();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Frees the previous thumbnail before a new one is decoded; a cancelled pick keeps it.
		if (requestCode == EDIT_MIX_COVER && resultCode == Activity.RESULT_OK && thumbImage != null) {
			thumbImage.recycle();
			System.gc();
		}
		if (requestCode == EDIT_MIX_COVER) {
			if (resultCode == Activity.RESULT_CANCELED) {
				didEditImage = false;
			} else if (resultCode == Activity.RESULT_OK) {
				Uri selectedImageUri;
				// A null result intent is taken as a camera capture; otherwise the action decides,
				// and a gallery pick supplies its URI in getData.
				if (data == null) {
					isCamera = true;
				} else {
					final String action = data.getAction();
					isCamera = action != null
							&& MediaStore.ACTION_IMAGE_CAPTURE
									.equals(data.getAction());
				}
				if (isCamera) {
					selectedImageUri = mImageCaptureUri;
				} else {
					selectedImageUri = (data == null ? null : data.getData());
				}
				didEditImage = true;
				// The image is decoded at full size from the resolved file path, scaled and
				// cropped to 400 by 400, then passed to rotateImageIfRequired with the same path.
				path = ImageUtils.getPath(getActivity(), selectedImageUri);
				thumbImage = ThumbnailUtils.extractThumbnail(
						BitmapFactory.decodeFile(path), 400, 400);
				thumbImage = ImageUtils.rotateImageIfRequired(path, thumbImage);
				mixCover.setImageBitmap(thumbImage);

			}
		}
	}

	/**
	 * Runs on every dismissal, whether from cancel, success or error, so the thumbnail and camera
	 * file are released in all three cases.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		cleanUpImage();
	}

	/**
	 * @param callback
	 *            the callback to set
	 */
	public void setEditCompleteListener(EditComplete callback) {
		this.callback = callback;
	}

	@Override
	public void onEditError(String error) {
		// The error is shown over the host activity, and the dialog closes without saving.
		Crouton.makeText(getActivity(), error, Style.ALERT)
				.show();
		dismiss();

	}

}
