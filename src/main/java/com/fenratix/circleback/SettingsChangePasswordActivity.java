/*
 * Lets a signed-in user change their password. Save runs local checks in a fixed order and shows
 * an alert for the first one that fails; only when all pass does it show a progress dialog and
 * send the old and new passwords to the backend. On a non-null success response the account is
 * logged out and onboarding starts; on error the fields are cleared and a toast is shown.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.bean.CBLoginBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.request.CBAccountRequests;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

import org.json.JSONObject;

public class SettingsChangePasswordActivity extends CBActivity implements View.OnClickListener{
	
	private EditText txtCurrentPass = null;
	private EditText txtNewPass = null;
	private EditText txtConfirmPass = null;
	/**
	 * Set only while a request is in flight; each callback dismisses it and sets it back to null.
	 */
	private ProgressDialog pDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        
		final ActionBar actionBar = this.getActionBar();
		if(actionBar != null) {
			actionBar.setTitle(CBFont.forActionBar(R.string.change_password));
		}
        
		Button save = (Button) this.findViewById(R.id.save);
		save.setTypeface(CBFont.TYPEFACE.museoSans300());
		save.setOnClickListener(this);
		
		Button cancel = (Button) this.findViewById(R.id.cancel);
		cancel.setTypeface(CBFont.TYPEFACE.museoSans300());
		cancel.setOnClickListener(this);
		
		txtCurrentPass = (EditText) this.findViewById(R.id.passCurrent);
		txtCurrentPass.setTypeface(CBFont.TYPEFACE.museoSans300());

        txtNewPass = (EditText) this.findViewById(R.id.passNew);
        txtNewPass.setTypeface(CBFont.TYPEFACE.museoSans300());

        txtConfirmPass = (EditText) this.findViewById(R.id.passNewConfirm);
        txtConfirmPass.setTypeface(CBFont.TYPEFACE.museoSans300());
	}

	@Override
	public void onClick(View v) {
		// The save and cancel buttons share this listener and are told apart by view id.
		switch (v.getId()) {
		case R.id.save:
			save();
			break;
		case R.id.cancel:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The checks run in order: current password present, equal to the stored login password, new
	 * password at least 7 characters, confirmation equal. Example: current correct, new "abc123"
	 * (6 characters) gives the new-password-blank alert, and no request is sent.
	 */
	private void save() {
		String currentPass = txtCurrentPass.getText().toString();
		String newPass = txtNewPass.getText().toString();
		String confirmPass = txtConfirmPass.getText().toString();

		// Ensure data is valid.
		if (!CBUtil.isEmpty(currentPass)) {
			// The stored login password is compared locally, so a wrong current password never
			// reaches the server.
			if (currentPass.equals(CBPreferences.getLoginPass())) {
				if (!CBUtil.isEmpty(newPass) && newPass.length() >= 7) {
					if (newPass.equals(confirmPass)) {
						// The last two arguments make the spinner not indeterminate and not
						// cancelable, so the user must wait for a callback.
						pDialog = ProgressDialog.show(this, "",
								"Loading...",
								false, false);
						// Set new password on backend.
						putUserPassword(currentPass, newPass);
					} else {
						// New password and confirming password are different...fail.
						alert(R.string.password_mismatch_title,
								R.string.password_mismatch_message);
					}
				} else {
					// New password blank or too short...fail.
					alert(R.string.new_password_blank_title,
							R.string.new_password_blank_message);
				}
			} else {
				// Invalid current password entered...fail.
				alert(R.string.current_password_invalid_title,
						R.string.current_password_invalid_message);
			}
		} else {
			// Blank current password entered...fail.
			alert(R.string.current_password_blank_title,
					R.string.current_password_blank_message);
		}
	}

	private void alert(final int title, final int message) {
		// The empty click handler means OK only closes the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(this).setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setTitle(CBFont.getMuseo700Font(title)).setMessage(CBFont.getMuseo300Font(message)).create();
        alertDialog.show();
	}

	private void putUserPassword(String currentPassword, String newPassword){
		JSONObject payload = new JSONObject();
		try {
			// The server receives the current password as "oldPassword" and the new one as
			// "password".
			payload.put("oldPassword", currentPassword);
			payload.put("password", newPassword);
		} catch (Exception e){}
		CBAccountRequests.putUserPassword(payload,
				new Response.Listener<CBLoginBean>() {
					@Override
					public void onResponse(final CBLoginBean response) {
						if (pDialog != null) {
							pDialog.dismiss();
							pDialog = null;
						}

						// Success is judged only by a non-null response; either way the activity
						// finishes below.
						if (response != null) {
							CBAccountManager.doLogout(true);
							SettingsChangePasswordActivity.this.startActivity(new Intent(SettingsChangePasswordActivity.this, OnboardingActivity.class));
						}

						// Close this screen.
						finish();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						// Dismissed first so the error toast is not hidden behind the progress
						// dialog.
						if (pDialog != null) {
							pDialog.dismiss();
							pDialog = null;
						}

						// Clear the password fields.
						txtCurrentPass.setText("");
						txtNewPass.setText("");
						txtConfirmPass.setText("");

						Toast.makeText(SettingsChangePasswordActivity.this, R.string.change_password_server_error, Toast.LENGTH_LONG).show();
					}
				});
	}
	
}
