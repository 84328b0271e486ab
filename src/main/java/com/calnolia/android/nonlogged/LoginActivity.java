/*
 * Signs the user in with a username and password through LoginService and, on success, saves the
 * id and auth token in AppPrefs that HomeActivity reads for automatic login. The login button and
 * the Go key on the password field both call login. login first runs validateLogin, which checks
 * the network, then the username, then the password, and stops at the first failure. Only then
 * does it disable the button, show the progress dialog and send the credentials with the app UUID
 * and GCM key. LoginService answers through onLoginSuccess, which stores the user and opens the
 * logged-in screen in a fresh task, or through onLoginFailed, which re-enables the button and
 * shows the message.
 */
package com.calnolia.android.nonlogged;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnolia.android.CalnoliaApp;
import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.helpers.AppPrefs;
import com.calnolia.android.helpers.GCMUtilities;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.profile.UserManager;
import com.calnolia.android.webcalls.LoginService;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class LoginActivity extends AppCompatActivity implements LoginService.OnLoginCallback {

	private EditText txtUsername;
	private EditText txtPassword;
	private Button btnLogin;
	private ProgressDialog loginDialog;
	private LoginService loginService;
	private TextView lblForgotpass;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.title_activity_login));
		if (Utilities.isTablet(this))
			((ImageView)findViewById(R.id.logoLogin)).setImageResource(R.drawable.icon_calnolia_trans_tablet);
		txtUsername = (EditText) findViewById(R.id.editUsername);
		txtPassword = (EditText) findViewById(R.id.editPassword);
		lblForgotpass = (TextView) findViewById(R.id.txtForgotPwd);
		// The dialog is created, given the progress layout and dismissed at once, so login can
		// simply call show() and each callback and onDestroy can dismiss it without a null check.
		loginDialog = ProgressDialog.show(this, null, null, true, false);
		loginDialog.setContentView(R.layout.progress_layout);
		loginDialog.dismiss();
		loginService = new LoginService(this);
		// The callback is registered before any button can trigger login, so every response
		// reaches onLoginSuccess or onLoginFailed.
		loginService.setLoginCallback(this);
		btnLogin = (Button) findViewById(R.id.btnSubmit);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		// The forgot-password label only opens ForgotCredentialsActivity; this screen stays in the
		// back stack beneath it.
		lblForgotpass.setOnClickListener(new View.OnClickListener() {
			
			@Override public void onClick(View v) {
				forgotPassword();
			}
		});
		txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_GO) {
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
					login();
			        handled = true;
			    }
			    return handled;
			}
		});
	}
	
	private void forgotPassword() {
		Intent intent = new Intent(this, ForgotCredentialsActivity.class);
		startActivity(intent);
	}
	
	private void login() {
		if (validateLogin()) {
			// Disabling the button blocks a second request while one is pending. Only
			// onLoginFailed re-enables it, because on success this screen is left.
			btnLogin.setEnabled(false);
			loginDialog.show();
			// The GCM key and UUID are read at the moment of each attempt and sent with the
			// credentials.
			String gcmKey = GCMUtilities.getRegistrationKey(this);
			String uuid = CalnoliaApp.uuidString;
			loginService.login(txtUsername.getText().toString(), txtPassword.getText().toString(),  uuid, gcmKey);
		}
	}

	private boolean validateLogin() {
		boolean valid = false;
		// Only one problem is reported per attempt. With no connection no field errors appear, and
		// if both fields are empty only the username gets an error.
		if (!Utilities.hasNetworkConnection(this)) {
			Crouton.makeText(this, getString(R.string.no_connection),
					Style.ALERT).show();
		} else if (TextUtils.isEmpty(txtUsername.getText())) {
			txtUsername.setError(getString(R.string.validation_username));
		} else if (TextUtils.isEmpty(txtPassword.getText())) {
			txtPassword.setError(getString(R.string.validation_password));
		} else {
			valid = true;
		}
		return valid;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch ( item.getItemId() ) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			handled = true;
			break;
		case R.id.action_settings:
			// The settings item is consumed without any action.
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	protected void onDestroy() {
		// Pending croutons are removed before destruction so none are shown for a finished
		// activity, and a login dialog still showing is closed with it.
		Crouton.clearCroutonsForActivity(this);
		loginDialog.dismiss();
		super.onDestroy();
	}

	/** LoginService.OnLoginCallback callbacks **/
	@Override public void onLoginSuccess(LoggedUser loggedUser) {
		loginDialog.dismiss();
		// HomeActivity later reads this id and auth token for its automatic login.
		AppPrefs.get().saveId(loggedUser.getId());
		AppPrefs.get().saveToken(loggedUser.getToken().auth_token);
		UserManager.with(this).setUser(loggedUser);
		Intent mixesIntent = new Intent(this, MainLoggedInActivity.class);
		// These flags clear the task, so pressing back on the logged-in screen cannot return to
		// the login form.
		mixesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mixesIntent);
	}
	
	@Override public void onLoginFailed(String message) {
		loginDialog.dismiss();
		btnLogin.setEnabled(true);
		// The message from the service is shown as an alert, and the entered text is kept so the
		// user can retry.
		Crouton.makeText(this, message, Style.ALERT).show();
	}
}
