/*
 * Lets a new user fill in a sign-up form, optionally add a profile picture, send it through
 * RegisterService, and then log straight in. onCreate wires the views, a username input filter and
 * the policy link. Submit runs validateRegistration and then register(), whose outcome comes back
 * to onRegisterSuccess or onRegisterFailed. A picture chosen through openImageIntent arrives in
 * onActivityResult, which turns it into the 400x400 thumbImage that register() uploads. On success
 * autoLogin logs in with the same field values and replaces the task with MainLoggedInActivity; on
 * failure the form is unlocked and any picture is dropped.
 */
package com.calnolia.android.nonlogged;

import android.app.ProgressDialog;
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
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calnolia.android.CalnoliaApp;
import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.helpers.AppPrefs;
import com.calnolia.android.helpers.GCMUtilities;
import com.calnolia.android.helpers.ImageUtils;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.profile.UserManager;
import com.calnolia.android.webcalls.LoginService;
import com.calnolia.android.webcalls.RegisterService;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Sets itself as its own RegisterService callback in onCreate, so both outcomes of a registration
 * land in this activity.
 */
public class RegistrationActivity extends AppCompatActivity implements
        RegisterService.OnRegisterCallback
{

    private ImageButton profileImg;
    private EditText txtUsername;
    private EditText txtPassword;
    private EditText txtConfPassword;
    private EditText txtEmail;
    private EditText txtBio;

    private TextView lblPolicyText;
    private Button btnSubmit;
    private ProgressDialog registerDialog;

    /**
     * Square 400x400 picture shown on profileImg and passed to RegisterService.register. It is
     * recycled before a new picture replaces it.
     */
    private Bitmap thumbImage;
    private RegisterService registerService;

    private static final int PICK_FROM_FILE = 2;
    private static final int PICK_FROM_CAMERA = 3;
    private boolean didEditImage;
    /**
     * File path of the last picked picture, as ImageUtils.getPath resolved it. onRegisterFailed
     * compares it with the capture file to decide whether to delete it.
     */
    private String path;
    /**
     * Static, so it is shared by every instance and outlives recreation of this activity within
     * the process. It is also kept in the saved state, for a process killed while the camera
     * runs. onActivityResult reads it for camera results.
     */
    private static Uri mImageCaptureUri;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored first, before any view work, so a camera result delivered to a recreated
            // activity still finds the file the camera wrote.
            mImageCaptureUri = savedInstanceState.getParcelable("imageCaptureUri");
        }
        setContentView(R.layout.activity_registration);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.title_activity_registration));

        lblPolicyText = (TextView)findViewById(R.id.txtTerms);
        txtBio = (EditText)findViewById(R.id.editBio);
        txtUsername = (EditText) findViewById(R.id.editUsername);
        txtPassword = (EditText) findViewById(R.id.editPassword);
        txtConfPassword = (EditText) findViewById(R.id.editConfirmPwd);
        txtEmail = (EditText) findViewById(R.id.editEmail);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);

        profileImg = (ImageButton) findViewById(R.id.img_profile_register);

        // Created with cancelable false, so Back cannot close it while a request runs. It gets the
        // custom layout and is hidden at once; register() and the callbacks show and dismiss this
        // one instance.
        registerDialog = ProgressDialog.show(this, null, null, true, false);
        registerDialog.setContentView(R.layout.progress_layout);
        registerDialog.dismiss();

        // Only tablets get the extra image made visible here.
        if( Utilities.isTablet(this) )
        {
            findViewById(R.id.tabletImage).setVisibility(View.VISIBLE);
        }

        registerService = new RegisterService(this);
        registerService.setRegisterCallback(this);

        btnSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(validateRegistration()){
                    register();
                }
            }
        });

        profileImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openImageIntent();
            }
        });

        // Keeps only letters, digits (any script, per Character.isLetterOrDigit) and underscores
        // in the username. A returned CharSequence replaces the typed or pasted range; for
        // example, pasting "a b-c_1" leaves "abc_1".
        InputFilter filter = new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                //if pasted / appended to end of SpannableStringBuilder
                if(source instanceof SpannableStringBuilder) {
                    // Edits the builder in place, walking backwards so each deletion shifts only
                    // characters already checked.
                    SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
                    for (int i = end - 1; i >= start; i--) {
                        char currentChar = source.charAt(i);
                        if (!Character.isLetterOrDigit(currentChar) && !(Character.toString(currentChar).equals("_"))) {
                            sourceAsSpannableBuilder.delete(i, i + 1);
                        }
                    }
                    return source;
                } else { //regular behaviour - not appended to end
                    // Builds a new string from source[start, end), leaving out the rejected
                    // characters.
                    StringBuilder filteredStringBuilder = new StringBuilder();
                    for (int i = start; i < end; i++) {
                        char currentChar = source.charAt(i);
                        if (Character.isLetterOrDigit(currentChar) || (Character.toString(currentChar).equals("_"))) {
                            filteredStringBuilder.append(currentChar);
                        }
                    }
                    return filteredStringBuilder.toString();
                }
            }
        };

        // setFilters replaces any filters the layout set, so this is the field's only filter.
        txtUsername.setFilters(new InputFilter[] { filter });

        setPolicyText();
    }

    /**
     * Submit stays disabled until onRegisterFailed re-enables it. On success it is never
     * re-enabled, so the form cannot be sent twice. The bio is added only when non-empty.
     * thumbImage is null if no picture was chosen, or a failed registration dropped it.
     */
    private void register()
    {
        String username = txtUsername.getText().toString().trim();
        String email = txtEmail.getText().toString().trim();
        String pass = txtPassword.getText().toString().trim();
        String bio = txtBio.getText().toString();

        btnSubmit.setEnabled(false);
        registerDialog.show();

        HashMap<String,String> map = new HashMap<String,String>();
        map.put("userName", username);
        map.put("email", email);
        map.put("password", pass);
        if(!TextUtils.isEmpty(bio)){
            map.put("biography", bio);
        }
        // The same app-wide id is passed again by autoLogin, so both calls name the same device.
        map.put("deviceId", CalnoliaApp.uuidString);

        // The outcome comes back through the callback set in onCreate.
        registerService.register(thumbImage, map);
    }

    /**
     * Checks the fields in a fixed order and marks only the first failure, so the user fixes one
     * field at a time. All values but the bio are compared trimmed, and the passwords are matched
     * before their length is checked. For example, username "ab" with matching passwords passes
     * the blank and match checks and then fails the 3-15 rule. With no network, a Crouton is shown
     * and no field is checked.
     */
    private boolean validateRegistration()
    {
        boolean valid = false;
        if( !Utilities.hasNetworkConnection(this) )
        {
            Crouton.makeText(this, getString(R.string.no_connection), Style.ALERT).show();
        }
        else
        {
            String username = txtUsername.getText().toString().trim();
            String email = txtEmail.getText().toString().trim();
            String pass = txtPassword.getText().toString().trim();
            String conf = txtConfPassword.getText().toString().trim();
            String bio = txtBio.getText().toString().trim();

            if( username.length() == 0 )
            {
                txtUsername.setError("Cannot be blank");
            }
            else if( email.length() == 0 )
            {
                txtEmail.setError("Cannot be blank");
            }
            else if( pass.length() == 0 )
            {
                txtPassword.setError("Cannot be blank");
            }
            else if( !conf.equals(pass) )
            {
                txtConfPassword.setError("Passwords do not match");
            }
            else if( username.length() > 15 || username.length() < 3 )
            {
                txtUsername.setError("Must be between 3-15 characters");
            }
            else if( pass.length() < 4 || pass.length() > 255 )
            {
                txtPassword.setError("Must be between 4-255 characters");
            }
            else if( !Patterns.EMAIL_ADDRESS.matcher(email).matches() )
            {
                txtEmail.setError("Invalid email address");
            }
            else if( bio.length() > 255)
            {
                // Reached only when the trimmed bio is over 255, so exactly 255 characters pass.
                txtBio.setError("Must be less than 255 characters");
            }
            else
            {
                valid = true;
            }
        }

        return valid;
    }

    private void setPolicyText()
    {
        SpannableString ss = new SpannableString(lblPolicyText.getText());
        ClickableSpan click = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                viewPolicy();
            }
        };
        // Makes characters 73 up to 87 of the label's text clickable. The offsets are fixed, so
        // they have to move whenever the terms string changes, and setSpan throws if the text is
        // shorter than 87 characters.
        ss.setSpan(click, 73, 87, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        lblPolicyText.setText( ss );
        // Without a LinkMovementMethod the TextView does not route taps to the ClickableSpan.
        lblPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void viewPolicy()
    {
        Intent intent = new Intent(this, PrivacyPolicy.class);
        startActivity(intent);
    }

    /**
     * Builds one chooser with gallery pick as the main option and every camera app as an extra
     * entry. Each camera intent is told to write the full image to mImageCaptureUri, a new
     * temp_<millis>.jpg under the external "Calnolia" folder.
     */
    private void openImageIntent() {
        File root = new File(Environment.getExternalStorageDirectory() + File.separator + "Calnolia" + File.separator);
        root.mkdirs();
        final String fname = "temp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        final File imageFile = new File(root, fname);
        // Set before the chooser starts, so onSaveInstanceState can keep it and onActivityResult
        // can read it when a camera was picked.
        mImageCaptureUri = Uri.fromFile(imageFile);

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // One explicit intent per camera activity found, each listed in the chooser as its own
        // entry. With no camera app the list is empty and only gallery choices appear.
        for (ResolveInfo res : listCam) {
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

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        // Gallery and camera both report under PICK_FROM_FILE, so onActivityResult tells them
        // apart by the returned intent.
        startActivityForResult(chooserIntent, PICK_FROM_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a new picture frees the earlier thumbnail, before it is decoded. A cancel keeps it.
        if (resultCode == RESULT_OK && thumbImage != null) {
            thumbImage.recycle();
            System.gc();
        }

        if (resultCode == RESULT_CANCELED)
        {
            didEditImage = false;
        }
        else if (resultCode == RESULT_OK)
        {
            if (requestCode == PICK_FROM_FILE) {
                final boolean isCamera;
                // A camera app given EXTRA_OUTPUT may return no intent, so a null intent is taken
                // as a camera result.
                if (data == null) {
                    isCamera = true;
                }
                else {
                    final String action = data.getAction() ;
                    if (action != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction())) {
                                    isCamera = true;
                    }
                    else {
                        isCamera = false;
                    }
                }

                Uri selectedImageUri;

                if (isCamera) {
                    selectedImageUri = mImageCaptureUri;
                }
                else {
                    selectedImageUri = data == null ? null : data.getData();
                }

                didEditImage = true;
                // The decode and rotation below need a file path, so the content or file URI is
                // first turned into one here.
                path = ImageUtils.getPath(RegistrationActivity.this, selectedImageUri);

                // extractThumbnail scales and center-crops to exactly 400x400. For example, a
                // 4000x3000 photo becomes the middle 3000x3000 square, scaled down.
                thumbImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path), 400, 400);
                // The rotation step gets the path as well as the bitmap, and its result replaces
                // thumbImage.
                thumbImage = ImageUtils.rotateImageIfRequired(path, thumbImage);

                profileImg.setImageBitmap(thumbImage);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Kept so the restore in onCreate can hand the capture file back to a recreated activity.
        outState.putParcelable("imageCaptureUri", mImageCaptureUri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false keeps any options menu from being shown, leaving only the Up arrow in
        // the action bar.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up goes to the parent activity declared for this one in the manifest.
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onRegisterSuccess(JSONObject result)
    {
        // Submit stays disabled while the automatic login runs.
        registerDialog.dismiss();
        autoLogin();
    }

    /**
     * Logs in with the just-registered credentials. The username is not trimmed, but the input
     * filter already keeps whitespace out of that field, so it matches what register() sent.
     */
    private void autoLogin()
    {
        // Reads the fields again, so they must not be cleared between register() and the success
        // callback. The password is trimmed as register() sent it.
        String username = txtUsername.getText().toString();
        String password = txtPassword.getText().toString().trim();
        String gcmKey = GCMUtilities.getRegistrationKey(this);
        String uuid = CalnoliaApp.uuidString;

        LoginService loginService = new LoginService(this);
        loginService.setLoginCallback(new LoginService.OnLoginCallback()
        {
            @Override
            public void onLoginSuccess(LoggedUser user)
            {
                // Id, token and user are stored before the main screen is started.
                AppPrefs.get().saveId(user.getId());
                AppPrefs.get().saveToken(user.getToken().auth_token);
                UserManager.with(RegistrationActivity.this).setUser(user);

                Intent mixesIntent = new Intent(RegistrationActivity.this, MainLoggedInActivity.class);
                // CLEAR_TASK together with NEW_TASK empties the current task, so Back from the
                // main screen cannot return to registration.
                mixesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mixesIntent);
            }

            @Override
            public void onLoginFailed(String message)
            {
                // The service's message is replaced with a fixed hint. Registration has already
                // succeeded, so only the login is left to retry.
                message = "Error with login, go back and try to login again";
                Crouton.makeText(RegistrationActivity.this, message, Style.ALERT).show();
            }
        });

        loginService.login(username, password, uuid, gcmKey);
    }

    @Override
    public void onRegisterFailed(String message)
    {
        // Re-enabled so the user can correct the form and submit again.
        btnSubmit.setEnabled(true);
        registerDialog.dismiss();
        // The freed picture is taken off the form. Only a camera capture's file is deleted; a
        // gallery pick is the user's own file.
        if( thumbImage != null )
        {
            thumbImage.recycle();
            thumbImage = null;
            profileImg.setImageResource(R.drawable.img_photo_big);
            if( path.equals(mImageCaptureUri.getPath()) )
            {
                new File(path).delete();
            }
            System.gc();
        }
        Crouton.makeText(this, message, Style.ALERT).show();
    }
}
