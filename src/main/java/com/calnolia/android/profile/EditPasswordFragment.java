/*
 * Shows a title-less dialog for changing the user's email and password, with the email field
 * prefilled from the stored user. Submitting validates the fields, stopping at the first problem.
 * It then passes the password and email to the hosting activity through EditEmailPasswordListener
 * and closes the dialog. An empty string is passed for a blank password and for an email that is
 * blank or equal to the current one. The host activity must implement the listener, or attaching
 * fails.
 */
package com.calnolia.android.profile;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.calnolia.android.R;

public class EditPasswordFragment extends DialogFragment {
	private EditEmailPasswordListener mCallback;
	private EditText txtPass, txtConfPass, txtEmail;
	private String currentEmail;

	// Container Activity must implement this interface
	public interface EditEmailPasswordListener {
		public void onEditInfoListener(String password, String email);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A fully transparent window background, so only the inflated layout's own background shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails here, and the exception names that
			// activity.
			mCallback = (EditEmailPasswordListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement EditEmailPasswordListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.edit_email_password, container, false);
		Button btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
		Button btnSubmit = (Button) rootView.findViewById(R.id.btnChangePassword);
		txtConfPass = (EditText) rootView.findViewById(R.id.txtConfPasswordChange);
		txtPass = (EditText) rootView.findViewById(R.id.txtChangePassword);
		txtEmail = (EditText) rootView.findViewById(R.id.txtChangeEmail);
		// Kept so validateEditInfo can tell whether the typed email differs from the stored one.
		currentEmail = UserManager.with(getActivity()).getUser().getEmail();
		txtEmail.setText(currentEmail);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				validateEditInfo();
			}
		});
		return rootView;
	}

	/**
	 * Clears old errors first, then sets an error on the first failing field and returns, leaving
	 * the dialog open.
	 */
	private void validateEditInfo() {
		String matchPass, password = txtPass.getText().toString().trim();
		String conf = txtConfPass.getText().toString().trim();
		String email = txtEmail.getText().toString().trim();
		txtEmail.setError(null);
		txtConfPass.setError(null);
		txtPass.setError(null);

		// Check if email address is legit if is entered
		if (!TextUtils.isEmpty(email)) {
			if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				txtEmail.setError("Invalid Email");
				return;
			} else {
				// Check if email address is the same as the current one
				if (email.equalsIgnoreCase(currentEmail)) {
					email = "";
					// if password is also empty dismiss
					if (TextUtils.isEmpty(password)) {
						// Nothing changed, so the dialog closes without calling the listener.
						dismiss();
						return;
					}
				}
			}
		}

		// If password is not empty
		if (!TextUtils.isEmpty(password)) {
			// Verify password length is valid
			if (password.length() < 4 || password.length() > 255) {
				// Length is checked after trimming: "abc" fails and "abcd" passes.
				txtPass.setError("Must be between 4-255 characters");
				return;
			}

			// Check if password matches confirmation
			matchPass = txtPass.getText().toString().trim();
			// The confirmation must match exactly, including case, after both values are trimmed.
			if (!conf.equals(matchPass)) {
				txtConfPass.setError("Passwords do not match");
				return;
			}
		}

		// Notify the listener and dismiss this fragment
		mCallback.onEditInfoListener(password, email);
		// With both fields blank this point is still reached, and the listener gets two empty
		// strings before the dialog closes.
		dismiss();
	}
}
