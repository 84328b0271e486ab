/*
 * Collects an email address, checks it locally and asks LoginService to send a password reset,
 * then shows the result through the ForgotPasswordListener callbacks. The submit button and the
 * keyboard's Go action both lead to forgotPassword. That method clears the previous error, rejects
 * blank or malformed input, and only then calls the service. The service is created in onCreate
 * with this activity as its listener, so any reply arrives at onForgotPassword or onForgotError.
 */
package com.calnolia.android.nonlogged;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnolia.android.BaseActivity;
import com.calnolia.android.R;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.webcalls.LoginService;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class ForgotCredentialsActivity extends BaseActivity implements LoginService.ForgotPasswordListener {

	private TextView txtForgotpassword;
	
	private LoginService loginService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_credentials);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.title_activity_forgot_credentials));
		txtForgotpassword = (TextView) findViewById(R.id.txtForgotPassword);
		// On tablets the default logo is replaced with the tablet image; other devices keep the
		// layout's image.
		if (Utilities.isTablet(this))
			((ImageView)findViewById(R.id.logoLogin)).setImageResource(R.drawable.icon_calnolia_trans_tablet);
		Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forgotPassword();
			}
		});
		loginService = new LoginService(this);
		// The listener is set right after construction, so a reply to any request sent from
		// forgotPassword is delivered to this activity's callbacks.
		loginService.setForgotPasswordListener(this);
		txtForgotpassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Go action is consumed: the keyboard is hidden and the request is sent.
				// Any other action returns false, so the editor's default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
					forgotPassword();
			        handled = true;
			    }
			    return handled;
			}
		});
		
	}
	
	private void forgotPassword() {
		String email = txtForgotpassword.getText().toString().trim();
		// Clearing the error first means a corrected entry does not keep the message from an
		// earlier attempt.
		txtForgotpassword.setError(null);
		if (email.length() == 0) {
			txtForgotpassword.setError("Cannot be blank");
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			txtForgotpassword.setError("Must be a valid email address");
		} else {
			loginService.forgotPassword(email);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means this screen shows no options menu.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch ( item.getItemId() ) {
		case android.R.id.home:
			// Up goes back to the parent activity declared for this screen, within the same task.
			NavUtils.navigateUpFromSameTask(this);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	/** LoginService.ForgotPasswordListener callbacks **/
	@Override public void onForgotPassword() {
		Crouton.makeText(this, "Please check you email to reset your password.", Style.INFO).show();
		// The field is emptied only on success. On error the text is kept so the user can correct
		// and resend it.
		txtForgotpassword.setText("");
	}
	
	@Override public void onForgotError(String error) {
		Crouton.makeText(this, error, Style.ALERT).show();
	}
}
