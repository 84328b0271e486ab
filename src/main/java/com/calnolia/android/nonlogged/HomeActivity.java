/*
 * Landing screen that offers login and registration and tries to sign in automatically with the id
 * and auth token saved in AppPrefs. Each resume runs checkGcm: if Play Services is available and
 * no GCM registration key is stored, it registers in the background behind an "Initializing.."
 * dialog; if a key exists, it goes on to checkAutoLogin. Automatic login needs both saved values
 * and a network connection, and it asks ProfileService for the profile. gotUser or
 * onErrorGettingUser then closes the shared loginDialog. A returned user is wrapped as a
 * LoggedUser with the saved token and handed to UserManager before the logged-in screen starts as
 * a new task.
 */
package com.calnolia.android.nonlogged;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.entities.ProfileUser;
import com.calnolia.android.entities.Token;
import com.calnolia.android.helpers.AppPrefs;
import com.calnolia.android.helpers.GCMUtilities;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.profile.UserManager;
import com.calnolia.android.webcalls.ProfileService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;

public class HomeActivity extends Activity implements ProfileService.OnProfileDownloaded {

	/**
	 * Starts true and is never reset. The first back press only shows the exit toast, and every
	 * later press leaves the screen.
	 */
	private boolean firstBackPress = true;
	/**
	 * The id and token are read once in onCreate. Later auto-login attempts on resume use these
	 * copies, not fresh reads from AppPrefs.
	 */
	private String id;
	private String token;
	private ProgressDialog loginDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Both buttons check Play Services first, so neither the login nor the
				// registration screen opens on a device where that check fails.
				if (GCMUtilities.checkPlayServices(HomeActivity.this)) {
					Intent loginActivity = new Intent(HomeActivity.this,
							LoginActivity.class);
					startActivity(loginActivity);
				}
			}
		});
		Button btnRegister = (Button) findViewById(R.id.btnRegistration);
		btnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (GCMUtilities.checkPlayServices(HomeActivity.this)) {
					Intent registrationActivity = new Intent(HomeActivity.this,
							RegistrationActivity.class);
					startActivity(registrationActivity);
				}
			}
		});
		token = AppPrefs.get().getToken();
		id = AppPrefs.get().getId();
		if (Utilities.isTablet(this))
			((ImageView) findViewById(R.id.homeLogo))
					.setImageResource(R.drawable.img_home_logo_tablet);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because the check runs on every resume and not only on creation, coming back to this
		// screen repeats the key check and the auto-login attempt.
		checkGcm();
	}
	
	private void checkGcm() {
		if (GCMUtilities.checkPlayServices(this)) {
			String gcmKey = GCMUtilities.getRegistrationKey(getApplicationContext());
			if (TextUtils.isEmpty(gcmKey)) {
				getGcmKey();
			} else {
				// logging in automatically if the gcm key is already saved
				checkAutoLogin();
			}
		}
	}
	
	private void checkAutoLogin() {
		// TextUtils.isEmpty treats null and "" alike, so a missing token or a missing id both skip
		// auto login.
		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(id)) {
			autoLogin();
		}
	}

	/**
	 * Gets the registration key for using GCM if we didn't store it before
	 */
	private void getGcmKey() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			private ProgressDialog initDialog;

			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging
							.getInstance(getBaseContext());
					String regid = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered, registration ID=" + regid;
					// Once saved, the key is found by the next checkGcm, which then goes to
					// checkAutoLogin and does not register again.
					GCMUtilities.saveGcmKey(getBaseContext(), regid, true);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(final String s) {
				super.onPostExecute(s);
				initDialog.dismiss();
				
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The arguments make the dialog indeterminate and not cancelable, so it stays
				// until onPostExecute dismisses it.
				initDialog = ProgressDialog.show(HomeActivity.this, null,
						"Initializing..", true, false);
			}

		};
		task.execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is closed when the screen is paused so it does not remain showing over a
		// screen that is no longer in front.
		if (loginDialog != null && loginDialog.isShowing())
			loginDialog.dismiss();
	}

	private void autoLogin() {
		if (Utilities.hasNetworkConnection(this)) {
			ProfileService profileService = new ProfileService(this);
			profileService.setOnProfileDownloaded(this);
			profileService.getProfile(id, token);
			// The dialog is created only when a request is actually sent. Without a connection
			// nothing is sent and no dialog appears.
			loginDialog = ProgressDialog.show(this, null, null, true, false);
			loginDialog.setContentView(R.layout.progress_layout);
		}
	}

	/**
	 * Finishes the login when the user data is correct
	 */
	private void finishLogin(ProfileUser user) {
		LoggedUser loggedUser = new LoggedUser(user);
		// The Token is built from the saved auth token, with an empty string as its second value.
		loggedUser.setToken(new Token(token, ""));
		UserManager.with(this).setUser(loggedUser);
		Intent mixesIntent = new Intent(this, MainLoggedInActivity.class);
		// These flags clear the existing task, so pressing back on the logged-in screen does not
		// return to this one.
		mixesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		loginDialog.dismiss();
		startActivity(mixesIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action. Other items go to the default handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (firstBackPress) {
			firstBackPress = false;
			Toast.makeText(
					getApplicationContext(),
					getString(R.string.exit_app),
					Toast.LENGTH_SHORT).show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void gotUser(ProfileUser user, String message) {
		// Only a non-null user completes the login. A null one just closes the dialog.
		if (user != null) {
			finishLogin(user);
		} else {
			loginDialog.dismiss();
		}
	}

	@Override
	public void onErrorGettingUser(int status, String message) {
		loginDialog.dismiss();
		// A 401 status means the server rejected the saved token, so the user is asked to log in
		// again. Any other status shows a general auto-login error.
		if (status == 401) {
			Crouton.makeText(this,
					"Auth token invalid, please login again",
					Style.ALERT).show();
		} else {
			Crouton.makeText(this, "Auto login Error", Style.ALERT).show();
		}
	}
}
