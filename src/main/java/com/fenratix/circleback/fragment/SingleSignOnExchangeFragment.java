/*
 * Collects an email, password and optional username, server and domain for an Exchange account
 * connection, and submits them when the keyboard's Go action fires. During registration, a static
 * flag on the sign-on activity, the form goes to the basic-auth request. That request's success
 * stores the credentials and restarts the app at the welcome screen. Otherwise the form goes to
 * the external-principals request, whose success returns RESULT_OK to the host activity and
 * finishes it. Both paths share the unAuthorized flag: once a credentials failure is seen, the
 * extra fields appear and are sent on later attempts. The SSL-error dialog repeats the same path
 * with bypassSslCheck set.
 */
package com.fenratix.circleback.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.CBConfig;
import com.fenratix.circleback.R;
import com.fenratix.circleback.SingleSignOnLoginActivity;
import com.fenratix.circleback.WelcomeActivity;
import com.fenratix.circleback.bean.CBSSOLoginBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.request.CBAccountRequests;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.facebook.appevents.AppEventsLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleSignOnExchangeFragment extends Fragment {

	private EditText editEmail;
	private EditText editPassword;
	private EditText editUsername;
	private EditText editServer;
	private EditText editDomain;
	/**
	 * Progress dialog for the request in flight; showDialog(true) replaces it and
	 * showDialog(false) nulls it after dismissing.
	 */
	private ProgressDialog pDialog = null;

	private TextView title;

	private String email = null;

	/**
	 * Filled from the arguments in onCreateView; when empty, the analytics events report "new" as
	 * the type.
	 */
	private String actionType = "";
	private String viewType = "";

	/**
	 * Set after a 401 from the basic-auth request or an invalidcredentials result. From then on,
	 * the username, server and domain fields stay visible and go into every request body; nothing
	 * in this fragment clears it.
	 */
	private boolean unAuthorized = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_sso_exchange, container, false);

		// Arguments are keyed by string resources, so the caller must use the same resource
		// strings as keys; the email only pre-fills its field.
		email = getArguments().getString(getString(R.string.email));
		actionType = getArguments().getString(getString(R.string.action));
		viewType = getArguments().getString(getString(R.string.view_key));

		title = (TextView) rootView.findViewById(R.id.title);
		title.setTypeface(CBFont.TYPEFACE.museoSans700());

		editEmail = (EditText) rootView.findViewById(R.id.email);
		editEmail.setTypeface(CBFont.TYPEFACE.museoSans300());
		// Every field gets a listener from the same factory, so pressing Go in any of them submits
		// the whole form.
		editEmail.setOnEditorActionListener(actionListener());

		if (email != null) {
			editEmail.setText(email);
		}

		editPassword = (EditText) rootView.findViewById(R.id.password);
		editPassword.setTypeface(CBFont.TYPEFACE.museoSans300());
		editPassword.setOnEditorActionListener(actionListener());


		editUsername = (EditText) rootView.findViewById(R.id.username);
		editUsername.setTypeface(CBFont.TYPEFACE.museoSans300());
		editUsername.setOnEditorActionListener(actionListener());

		editServer = (EditText) rootView.findViewById(R.id.server);
		editServer.setTypeface(CBFont.TYPEFACE.museoSans300());
		editServer.setOnEditorActionListener(actionListener());

		editDomain = (EditText) rootView.findViewById(R.id.domain);
		editDomain.setTypeface(CBFont.TYPEFACE.museoSans300());
		editDomain.setOnEditorActionListener(actionListener());


		return rootView;
	}

	/**
	 * Each call returns a new listener, but all of them read the same five fields, so the
	 * listener's behaviour does not depend on which field fired it.
	 */
	private TextView.OnEditorActionListener actionListener() {

		return new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Other actions return false, leaving them to the default editor handling.
				if (actionId == EditorInfo.IME_ACTION_GO) {

					final String email = editEmail.getText().toString().trim();
					// The password is sent exactly as typed, while the other fields are trimmed.
					final String password = editPassword.getText().toString();

					final String username = editUsername.getText().toString().trim();
					final String serverURL = editServer.getText().toString().trim();
					final String domain = editDomain.getText().toString().trim();

					// Checks stop at the first failure: a bad email shows its toast even if the
					// password is also blank. Username, server and domain are not checked.
					if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
						Toast.makeText(getActivity(), CBFont.getMuseo300Font(R.string.invalid_email), Toast.LENGTH_SHORT).show();
					} else if (password.isEmpty()) {
						Toast.makeText(getActivity(), CBFont.getMuseo300Font(R.string.new_password_blank_title), Toast.LENGTH_SHORT).show();
					} else {

						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

						// The progress dialog opens before the request so that either callback can
						// close it with showDialog(false).
						showDialog(true);

						if (SingleSignOnLoginActivity.isRegistrationProcess) {
							postBasicAuth(email, password, username, serverURL, domain, false);
						} else {
							postExternalPrincipalsBasicAuth(email, password, username, serverURL, domain, false);
						}
					}
					// Go is consumed whether or not validation passed.
					return true;
				}

				return false;
			}
		};
	}

	/**
	 * The first attempt sends only the email, password and app and OS details. Username, serverUrl
	 * and domain are added only after unAuthorized is set, that is, after a 401 has revealed their
	 * fields.
	 */
	private void postBasicAuth(String email, String password, String userName, String serverUrl, String domain, boolean bypassSslCheck) {

		JSONObject parms = new JSONObject();

		try {
			parms.put("email", email);
			parms.put("password", password);

			parms.put("applicationName", "CircleBack");
			parms.put("applicationVersion", CBUtil.getApplicationVersion());

			parms.put("osName", CBConfig.OS_NAME);
			parms.put("osVersion", CBUtil.getOSVersion());

			parms.put("bypassSslCheck", bypassSslCheck);

			if (unAuthorized) {
				parms.put("userName", userName);
				parms.put("serverUrl", serverUrl);
				parms.put("domain", domain);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		CBAccountRequests.postBasicAuth(parms, new Response.Listener<CBSSOLoginBean>() {

					@Override
					public void onResponse(final CBSSOLoginBean res) {

						showDialog(false);

						JSONObject jo = new JSONObject();
						try {
							jo.put("type", actionType.isEmpty() ? "new" : actionType);
							jo.put("state", "success");
							jo.put("sso", "true");
							jo.put("registration", true);
							jo.put("view", "login");
							jo.put("network", "exchange");

							// A null bean is taken to mean the email is already registered. The
							// analytics event still records state "success", but with an error
							// entry.
							if (res == null) {
								jo.put("error", "email address already exists");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						CBAnalytics.getInstance().addMixpanelWithParam("network authorization completed", jo);

						if (res == null) {
							Toast.makeText(getActivity(), "Email address already exists", Toast.LENGTH_LONG).show();
						} else {

							// The account is flagged as newly created and the returned email and
							// token are stored before the sync account is added, since adding it
							// follows loginSuccess.
							CBAccountManager.isCreateAccount = true;

							CBPreferences.saveBenefitsRemindLater();

							CBPreferences.saveSigCapSelectedEmail(res.email);
							CBPreferences.saveSigCapMasterEmail(res.email);

							// Save the auth token.
							CBAccountManager.loginSuccess(res.token, res.email, res.password);
							CBAccountManager.addSyncAccount(getActivity());

							Intent i = new Intent(getActivity(), WelcomeActivity.class);
							// NEW_TASK with CLEAR_TASK empties the task, so Back from the welcome
							// screen does not return to this form.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(i);

							AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
							logger.logEvent("onboarding login");
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						showDialog(false);

						// With no network response, for example a timeout or no connection, only
						// the generic message is shown.
						if (error.networkResponse != null) {

							// A 401 shows no alert; it reveals the extra fields so that the next
							// Go sends them.
							if (error.networkResponse.statusCode == 401) {

								unAuthorized = true;

								title.setVisibility(View.VISIBLE);
								editUsername.setVisibility(View.VISIBLE);
								editServer.setVisibility(View.VISIBLE);
								editDomain.setVisibility(View.VISIBLE);

							} else if (error.networkResponse.statusCode == 409) {

								try {
									// A 409 body is parsed as JSON and branched on errorCode. 409
									// means the account is already connected, 103 offers the SSL
									// bypass, and 102 means multiple users. Any other code, or a
									// body without errorCode, shows nothing.
									JSONObject obj = new JSONObject(new String(error.networkResponse.data));
									if (obj.has("errorCode")) {
										switch (obj.getInt("errorCode")) {
											case 409:
												// account_exist and account_multiple_user are format
												// strings that take the connect-different-exchange
												// text as their argument.
												showAlert(R.string.account_already_connected_two, String.format(getString(R.string.account_exist), getString(R.string.cs_connect_different_exchange)));
												break;
											case 103:
												showSslError();
												break;
											case 102:
												showAlert(R.string.account_already_connected_two, String.format(getString(R.string.account_multiple_user), getString(R.string.cs_connect_different_exchange)));
												break;
										}

										switch (obj.getInt("errorCode")) {
											case 102:
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								showAlert(R.string.account_already_connected_two, R.string.account_already_connected_msg_others);
							}
						} else {
							showAlert(R.string.account_already_connected_two, R.string.account_already_connected_msg_others);
						}
					}
				});
	}

	/**
	 * Connects an Exchange account outside registration, always with startJob true. The outcome is
	 * read from the authResult field of a successful response, not from the HTTP status. A
	 * response without authResult only closes the progress dialog.
	 */
	private void postExternalPrincipalsBasicAuth(String email, String password, String userName, String serverUrl, String domain, boolean bypassSslCheck) {

		JSONObject parms = new JSONObject();

		try {
			parms.put("email", email);
			parms.put("password", password);

			parms.put("startJob", true);

			parms.put("bypassSslCheck", bypassSslCheck);

			if (unAuthorized) {
				parms.put("userName", userName);
				parms.put("serverUrl", serverUrl);
				parms.put("domain", domain);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		CBAccountRequests.postExternalPrincipalsBasicAuth(parms, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(final JSONObject res) {

						showDialog(false);

						if (res.has("authResult")) {
							try {
								String authResult = res.getString("authResult");

								JSONObject jo = new JSONObject();
								try {
									jo.put("type", actionType.isEmpty() ? "new" : actionType);
									// Any result other than authSuccess is logged as a failure,
									// with the lowercased result as the error.
									jo.put("state", authResult.equals("authSuccess")? "success" : "failure");
									jo.put("sso", "true");
									jo.put("registration", false);
									jo.put("view", "esc add");
									jo.put("network", "exchange");
									if(!authResult.equals("authSuccess")) {
										jo.put("error", authResult.toLowerCase());
									}
									jo.put("new user", false);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								CBAnalytics.getInstance().addMixpanelWithParam("network authorization completed", jo);

								// Matching on the lowercased value makes the cases ignore letter
								// case: "InvalidCredentials" reaches the first case.
								switch (authResult.toLowerCase()) {
									case "invalidcredentials":
										// The first invalidcredentials only reveals the extra
										// fields. A repeat after they are shown also raises an
										// alert, because unAuthorized is already true by then.
										if (unAuthorized) {
											showAlert(R.string.account_already_connected_two, R.string.account_already_connected_msg_invalidcredentials);
										}
										unAuthorized = true;

										title.setVisibility(View.VISIBLE);
										editUsername.setVisibility(View.VISIBLE);
										editServer.setVisibility(View.VISIBLE);
										editDomain.setVisibility(View.VISIBLE);
										break;
									case "sslerror":
										showSslError();
										break;
									// Both results share the existing-user message.
									case "dupedoauthuserid":
									case "existinguser":
										showAlert(R.string.account_already_connected_two, R.string.account_already_connected_msg_existingUser);
										break;
									case "haspendingdelete":
										showAlert(R.string.account_already_connected_two, R.string.account_already_connected_msg_haspendingdelete);
										break;
									// Success hands RESULT_OK with an empty intent back to
									// whichever activity started the host, then finishes the host.
									case "authsuccess":

										Intent intent = new Intent();
										getActivity().setResult(Activity.RESULT_OK, intent);

										getActivity().finish();
										break;
									default:
										showAlert(R.string.account_already_connected_two, R.string.account_already_connected_msg_others);
										break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Errors on this path are not inspected: every status and transport
						// failure gets the generic message.
						showDialog(false);
						showAlert(R.string.account_already_connected_two, R.string.account_already_connected_msg_others);
					}
				});
	}

	/**
	 * Builds a dialog that cannot be cancelled with Back. Cancel just closes it. Connect repeats
	 * the request with bypassSslCheck true, picking the path by the same registration flag the
	 * form uses.
	 */
	private void showSslError() {

		final Dialog d = new Dialog(getActivity());
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.fragment_ssl_error_dialog);
		d.getWindow().setBackgroundDrawableResource(R.color.colorTransparent);
		d.setCancelable(false);

		TextView title = (TextView) d.findViewById(R.id.title);
		title.setTypeface(CBFont.TYPEFACE.museoSans500());

		TextView desc = (TextView) d.findViewById(R.id.description);
		desc.setTypeface(CBFont.TYPEFACE.museoSans500());

		Button cancel = (Button) d.findViewById(R.id.dialog_cancel);
		cancel.setTypeface(CBFont.TYPEFACE.museoSans500());
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});

		Button connect = (Button) d.findViewById(R.id.connect);
		connect.setTypeface(CBFont.TYPEFACE.museoSans500());
		connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				showDialog(true);

				if (SingleSignOnLoginActivity.isRegistrationProcess) {
					// Reads the fields' current text, so edits made after the failure are included
					// in the retry.
					postBasicAuth(editEmail.getText().toString(), editPassword.getText().toString(), editUsername.getText().toString(),
							editServer.getText().toString(), editDomain.getText().toString(), true);
				} else {
					postExternalPrincipalsBasicAuth(editEmail.getText().toString(), editPassword.getText().toString(), editUsername.getText().toString(),
							editServer.getText().toString(), editDomain.getText().toString(), true);
				}
			}
		});

		d.show();
	}

	/**
	 * This overload resolves both title and message from resources. The String overload below
	 * takes a message already formatted for the 409 cases.
	 */
	private void showAlert(int title, int message) {
		new AlertDialog.Builder(getActivity())
				.setTitle(CBFont.getMuseo700Font(getString(title)))
				.setMessage(CBFont.getMuseo300Font(getString(message)))
				.setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
				}
				})
				.create()
				.show();
	}

	private void showAlert(int title, String message) {
		new AlertDialog.Builder(getActivity())
				.setTitle(CBFont.getMuseo700Font(getString(title)))
				.setMessage(CBFont.getMuseo300Font(message))
				.setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
				}
				})
				.create()
				.show();
	}

	/**
	 * Passing true always opens a new dialog and replaces the stored reference. Passing false
	 * dismisses only while the dialog is showing and the activity is present and not finishing;
	 * otherwise pDialog is left untouched.
	 */
	private void showDialog(boolean flag) {
		if (flag) {
			pDialog = ProgressDialog.show(getActivity(), "", CBFont.getMuseo300Font(R.string.loading));
		} else if (pDialog != null && pDialog.isShowing() && (getActivity() != null && !getActivity().isFinishing())) {
			pDialog.dismiss();
			pDialog = null;
		}
	}
}
