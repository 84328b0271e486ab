/*
 * Covers registration reached from the home screen's register button. The user picks an avatar
 * from the gallery through a chooser, fills the form and submits, landing on the signed-in main
 * screen with the new user stored and the picture uploaded. Gallery pictures are real JPEG files
 * written under the emulated external storage and handed back to the screen as a file URI through
 * the shadow's receiveResult. Other tests check that mismatched passwords never leave the form,
 * that a cancelled second pick or a refused registration leaves the picture state usable, and that
 * padded passwords still sign in after registering. openFromHome, pickPicture and submit share
 * these steps among the tests.
 */
package com.calnolia.android.nonlogged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageButton;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.StandInTest;
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.helpers.AppPrefs;
import com.calnolia.android.profile.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest extends StandInTest {

    /** Opens the screen the way the user does: the register button of the home screen. */
    private RegistrationActivity openFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btnRegistration).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // Building with the intent the home screen started hands the new screen whatever that
        // intent carries.
        return Robolectric.buildActivity(RegistrationActivity.class, started).setup().get();
    }

    /**
     * Sets a field's text directly; no key events are sent.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void registeringWithAGalleryAvatarLogsInAsTheNewUser() throws Exception {
        // A 64 by 48 RGB image, all black since no pixel is set, saved as JPEG under DCIM of the
        // external storage; mkdirs creates the folder on fresh test storage.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/avatar.jpg");
        picture.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);

        RegistrationActivity register = openFromHome();
        register.findViewById(R.id.img_profile_register).performClick();
        Intent chooser = shadowOf(register).getNextStartedActivity();
        // The screen starts a chooser, so the gallery request is the intent wrapped in the
        // chooser's EXTRA_INTENT.
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The result is delivered against the chooser intent, the one the screen actually started,
        // with the picture's file URI as its data.
        shadowOf(register).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));

        type(register, R.id.editUsername, "zoe");
        type(register, R.id.editEmail, "zoe@example.com");
        type(register, R.id.editPassword, "zoe123");
        type(register, R.id.editConfirmPwd, "zoe123");
        register.findViewById(R.id.btnSubmit).performClick();
        // Registering is asynchronous; the wait ends once the main screen has been queued.
        waitUntil(() -> shadowOf(register).peekNextStartedActivity() != null);

        Intent main = shadowOf(register).getNextStartedActivity();
        assertEquals(MainLoggedInActivity.class.getName(), main.getComponent().getClassName());
        LoggedUser user = UserManager.with(app).getUser();
        assertEquals("zoe", user.getUserName());
        // The id kept in preferences is the one the server assigned to the new user.
        assertEquals(user.getId(), AppPrefs.get().getId());
        // The server holds the uploaded picture as the new user's avatar.
        HttpURLConnection avatar = (HttpURLConnection) new URL(user.getAvatarUri()).openConnection();
        // Fetching the avatar URL over HTTP checks the upload end to end: status 200, a JPEG
        // content type and a body that ImageIO can decode.
        assertEquals(200, avatar.getResponseCode());
        assertEquals("image/jpeg", avatar.getContentType());
        try (InputStream in = avatar.getInputStream()) {
            assertNotNull(ImageIO.read(in));
        }
    }

    @Test
    public void mismatchedPasswordsAreNotSent() throws Exception {
        RegistrationActivity register = openFromHome();
        type(register, R.id.editUsername, "zoe");
        type(register, R.id.editEmail, "zoe@example.com");
        type(register, R.id.editPassword, "zoe123");
        type(register, R.id.editConfirmPwd, "zoe124");
        // No wait follows: the mismatch is reported on the confirm field during the click itself.
        register.findViewById(R.id.btnSubmit).performClick();

        EditText confirm = (EditText) register.findViewById(R.id.editConfirmPwd);
        assertEquals("Passwords do not match", confirm.getError().toString());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    /** Picks a photo of the gallery through the screen's chooser and returns its file. */
    private static File pickPicture(RegistrationActivity register) throws Exception {
        // Same image as the first test, saved as photo.jpg instead.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        picture.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        register.findViewById(R.id.img_profile_register).performClick();
        shadowOf(register).receiveResult(shadowOf(register).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        return picture;
    }

    private static void submit(RegistrationActivity register, String userName, String password) {
        type(register, R.id.editUsername, userName);
        // The e-mail is the same on every call; only the name changes, and the password goes into
        // both password fields.
        type(register, R.id.editEmail, "zoe@example.com");
        type(register, R.id.editPassword, password);
        type(register, R.id.editConfirmPwd, password);
        register.findViewById(R.id.btnSubmit).performClick();
    }

    @Test
    public void aCancelledSecondPickKeepsTheFirstPictureForTheUpload() throws Exception {
        RegistrationActivity register = openFromHome();
        pickPicture(register);
        register.findViewById(R.id.img_profile_register).performClick();
        // The second chooser comes back RESULT_CANCELED with no data intent; the picture on the
        // button must still hold a live bitmap, not a recycled one.
        shadowOf(register).receiveResult(shadowOf(register).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Drawable shown = ((ImageButton) register.findViewById(R.id.img_profile_register)).getDrawable();
        assertFalse(((BitmapDrawable) shown).getBitmap().isRecycled());

        submit(register, "zoe", "zoe123");
        waitUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
        // The upload still uses the first picture, so the new user has an avatar URI.
        assertNotNull(UserManager.with(app).getUser().getAvatarUri());
    }

    @Test
    public void aRejectedRegistrationKeepsThePhotoFileButNoTemporaryCopyOrFreedPicture() throws Exception {
        RegistrationActivity register = openFromHome();
        File picture = pickPicture(register);
        // The seeded name "alice" is already taken, so the server refuses the registration.
        submit(register, "alice", "zoe123");
        waitUntil(() -> shows(register, "This username is already taken"));

        assertTrue(picture.exists());
        // No file whose name starts with "temp_" may be left in the external cache directory once
        // the refusal has been handled.
        assertEquals(0, app.getExternalCacheDir().list((dir, name) -> name.startsWith("temp_")).length);
        Drawable shown = ((ImageButton) register.findViewById(R.id.img_profile_register)).getDrawable();
        // The button may show something other than a bitmap here; only a bitmap drawable is
        // checked for having been recycled.
        assertFalse(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().isRecycled());
    }

    @Test
    public void aPasswordWithSpacesAroundLogsInAfterRegistering() throws Exception {
        RegistrationActivity register = openFromHome();
        // The password carries a space on each side, in both password fields.
        submit(register, "zoe", " zoe123 ");
        // Waiting for either the main screen or the failed-login message lets the test stop
        // promptly on failure; in that second case the assert below fails.
        waitUntil(() -> shadowOf(register).peekNextStartedActivity() != null
                || shows(register, "Error with login, go back and try to login again"));
        assertNotNull(shadowOf(register).getNextStartedActivity());
    }
}
