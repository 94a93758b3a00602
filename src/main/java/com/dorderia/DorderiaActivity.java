/*
 * Handles two ways in: a tapped push notification, which is reported for its campaign and then
 * opens the payload's primary action or the app's own launch screen; or a deep link whose secret
 * and token query parameters must both be present and the secret must match, after which the user
 * confirms a device name and an AsyncTask registers the device through Dorderia.addTestDevice.
 * Every path ends in finish(), either directly or from a dialog button. Across configuration
 * changes the running task is handed over through onRetainNonConfigurationInstance and reattached
 * in onCreate. The typed name and whether the progress dialog was up go into the saved Bundle. The
 * fields alt and dialog each hold the one alert and progress dialog currently shown.
 */
package com.dorderia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import b.c.f;

import com.dorderia.ab.MktoEventManager;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

public class DorderiaActivity extends Activity {
	private static final String SECRETE_KEY_MISMACH = "The URL does not match this application.";
	private static final String INVALID_URL = "The deeplink is invalid. Please try again...";
	private static final String SUCCESS_DIALOG_TILE = "Success";
	private static final String ERROR_DIALOG_TITLE = "Error";
	/**
	 * Shown for every outcome of the registration task other than a JSON response with success
	 * true, including a null result and parse exceptions.
	 */
	private static final String SOMETHING_WENT_WRONG = "This device has already been registered, or the device name is already used.";
	private static final String PROGRESS_DIALOG_MESSAGE = "Adding device as a test device. Please wait...";
	private static final String ALERTMESSAGE = "Add this device as Test Device?";
	private static final String ALERTDIALOGHEADING = "Test Device";
	private static final String DEVICE_ADDED_SUCCESSFULLY = "This device has been successfully registered.";
	private static final String INVALID_INPUT = "Please enter valid device name";
	private static final String TOKEN = "token";
	private static final String SECRET = "secret";

	/**
	 * Progress dialog shown while registration runs; null when none is showing.
	 */
	private ProgressDialog dialog;
	EditText editText;
	/**
	 * The single alert currently shown; each show method dismisses the previous one before
	 * replacing it.
	 */
	AlertDialog alt;
	/**
	 * Latest registration task, possibly one retained from the previous instance of this activity.
	 */
	AddDeviceAsyncTask task;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A translucent full-screen theme, so only the dialogs appear over whatever screen was
		// below.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// A retained task still points at the destroyed instance; repointing its activity field
		// makes its progress and result dialogs appear on this one.
		task = (AddDeviceAsyncTask) getLastNonConfigurationInstance();
		if (task != null) {
			task.activity = this;
		}

		Intent mydeppLinkingIntent = getIntent();
		// Only push taps carry this extra; any other launch is treated as a deep link.
		if (mydeppLinkingIntent.hasExtra("mkto.campaignId")) {
			long campaignId = mydeppLinkingIntent.getLongExtra("mkto.campaignId", 0);
			f.e("User tapped on campaign with id :" + campaignId);
			MktoEventManager.getManager(getApplicationContext()).reportPushTapped(campaignId);
			// With a non-empty primary action, performAction opens it and finishes; otherwise the
			// app's launch intent is started, and finish runs either way.
			if (!TextUtils.isEmpty(mydeppLinkingIntent.getStringExtra("mkto.primary"))) {
				performAction(mydeppLinkingIntent.getStringExtra("mkto.primary"));
				f.e("Push tapped, mkto.primary action selected");
			} else {
				try {
					// If the package has no launch intent, the resulting exception is caught and
					// the activity still finishes.
					startActivity(getApplication().getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName()));
				} catch (Exception ex) {
					f.c("Failed to get launch action");
				} finally {
					finish();
				}
			}
		} else {
			checkDeeplink(mydeppLinkingIntent.getData(), savedInstanceState);
		}
	}

	/**
	 * Executes the action specified as Dorderia primary action.
	 */
	private void performAction(String action) {
		try {
			// Start the primary action.
			if (action.startsWith("www")) {
				action = "http://" + action;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
			intent.setData(Uri.parse(action));
			// If no app can handle the URI, the exception is caught and the activity still
			// finishes.
			startActivity(intent);
		} catch (Exception ex) {
			f.c("Failed to perform Action recived from push notification.");
		} finally {
			finish();
		}
	}

	private void checkDeeplink(Uri dorderiaDeeplink, Bundle savedInstanceState) {
		// Null when the activity is started without a data URI; it closes without showing a
		// dialog.
		if (dorderiaDeeplink == null) {
			f.c("Invalid or Null application context");
			finish();
		} else {
			// The query holds the secret and token, so it is left out of the log.
			f.a("Deeplink uri is " + dorderiaDeeplink.buildUpon().clearQuery().build());
			String secret = dorderiaDeeplink.getQueryParameter(SECRET);
			String token = dorderiaDeeplink.getQueryParameter(TOKEN);

			// A missing or empty parameter gives the invalid-URL error, and a non-matching secret
			// gives the mismatch error; both error dialogs finish the activity on Ok.
			if (!TextUtils.isEmpty(secret) && !TextUtils.isEmpty(token)) {
				if (isAuthenticatedSecret(secret)) {
					// The prompt is created first so that, when a recreated activity finds a saved
					// progress flag and an unfinished retained task, the progress dialog is shown
					// above it.
					showAlertDialgForDeviceName(getDeviceName(savedInstanceState), token);
					if (savedInstanceState != null && savedInstanceState.getBoolean("is_request_in_queue") && task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
						displayProgressDialog();
					}
				} else {
					showDialogBox(ERROR_DIALOG_TITLE, SECRETE_KEY_MISMACH);
				}
			} else {
				showDialogBox(ERROR_DIALOG_TITLE, INVALID_URL);
			}
		}
	}

	/**
	 * Checks the deeplink secret against the stored secret key.
	 */
	private boolean isAuthenticatedSecret(String secret) {
		// The caller has already checked that secret is non-empty, so equals is called on a
		// non-null value.
		return secret.equals(f.b(this, "mkto.secretkey"));
	}

	/**
	 * Show Alert Dialog asking for the device name
	 * @param deviceName 
	 * @param token
	 */
	private void showAlertDialgForDeviceName(String deviceName, final String token) {
		AlertDialog.Builder builder = new AlertDialog.Builder(DorderiaActivity.this);
		builder.setTitle(ALERTDIALOGHEADING);
		builder.setMessage(ALERTMESSAGE);
		builder.setCancelable(false);
		// A fresh EditText for each prompt, kept in a field so onSaveInstanceState can read the
		// typed name.
		editText = new EditText(this);
		editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		editText.setText(deviceName);
		builder.setView(editText);
		// The click listener is attached in onShow instead, because the builder's listener would
		// close the dialog even on empty input; the View listener keeps it open so setError is
		// visible.
		builder.setPositiveButton("Yes", null);
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		});
		dismissAlertDialog();
		alt = builder.create();
		alt.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// getButton only returns the button once the dialog is shown, hence this
				// OnShowListener.
				Button b = alt.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (!TextUtils.isEmpty(editText.getText().toString())) {
							// Only zero-length input is rejected; a whitespace-only name is
							// accepted.
							executeAsyncTask(editText.getText().toString(), token);
						} else {
							editText.setError(INVALID_INPUT);
						}
					}
				});
			}
		});
		alt.show();
	}

	/**
	 * AsyncTask to add the device as test device
	 * @param deviceName 
	 * @param token
	 */
	final void executeAsyncTask(final String deviceName, final String token) {
		// An AsyncTask can execute only once, so each tap creates a new one; the argument order
		// matches params[0] and params[1] in doInBackground.
		task = new AddDeviceAsyncTask(DorderiaActivity.this);
		task.execute(deviceName, token);
	}

	public class AddDeviceAsyncTask extends AsyncTask<String, String, String> {
		/**
		 * Not final: onCreate reassigns it when the activity is recreated.
		 */
		DorderiaActivity activity;

		public AddDeviceAsyncTask(DorderiaActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			activity.displayProgressDialog();
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs off the main thread and returns the raw response string, which may be null.
			return Dorderia.addTestDevice(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// optBoolean gives false when the key is missing, so only an explicit true counts
				// as success.
				if (result != null && new JSONObject(result).optBoolean("success")) {
					activity.showDialogBox(SUCCESS_DIALOG_TILE, DEVICE_ADDED_SUCCESSFULLY);
				} else {
					activity.showDialogBox(ERROR_DIALOG_TITLE, SOMETHING_WENT_WRONG);
				}
			} catch (Exception ex) {
				activity.showDialogBox(ERROR_DIALOG_TITLE, SOMETHING_WENT_WRONG);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Picked up by getLastNonConfigurationInstance in the next instance's onCreate.
		return task;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Dialogs are dismissed before recreation so they do not outlive this window; the saved
		// keys are read back by getDeviceName and checkDeeplink.
		if (alt != null) {
			dismissAlertDialog();

			outState.putString("device_name", (editText != null) ? editText.getText().toString() : "");

			if (dialog != null) {
				// Records whether a request was in progress so the new instance can show the
				// spinner again.
				outState.putBoolean("is_request_in_queue", dialog.isShowing());
				dialog.dismiss();
				dialog.cancel();
				dialog = null;
			}
		}
	}

	private void displayProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage(PROGRESS_DIALOG_MESSAGE);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
	}

	final void dismissProgress() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	final void dismissAlertDialog() {
		if (alt != null) {
			alt.dismiss();
			alt = null;
		}
	}

	/**
	 * dismiss the alert dialog
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		dismissAlertDialog();
	}

	/**
	 * Show the alert dialog with the title and the message
	 */
	private void showDialogBox(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(DorderiaActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);
		// Ok also dismisses the progress dialog, which onPostExecute leaves on screen beneath this
		// result dialog.
		builder.setCancelable(false).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dismissProgress();
				dismissAlertDialog();
				dialog.cancel();
				finish();
			}
		});

		dismissAlertDialog();
		alt = builder.create();
		alt.show();
	}

	private Set<String> getQueryParameterNames(Uri uri) {
		Set<String> queryNames;
		if (uri.isOpaque()) {
			f.c("Invalid uri or uri is Opaque");
			queryNames = Collections.emptySet();
		} else {
			String query = uri.getEncodedQuery();
			if (query == null || TextUtils.isEmpty(query)) {
				queryNames = Collections.emptySet();
			} else {
				queryNames = new LinkedHashSet<String>();
				int start = 0;
				do {
					int next = query.indexOf('&', start);
					int end = (next == -1) ? query.length() : next;
					int separator = query.indexOf('=', start);
					if (separator > end || separator == -1) {
						separator = end;
					}
					String name = query.substring(start, separator);
					queryNames.add(Uri.decode(name));
					start = end + 1;
				} while (start < query.length());
				queryNames = Collections.unmodifiableSet(queryNames);
			}
		}

		return queryNames;
	}

	/**
	 * Returns null once the current alert has been dismissed.
	 */
	public AlertDialog getLastDialog() {
		return alt;
	}

	/**
	 * A saved name wins even when it is empty; otherwise the value f.b gives for mkto.devicename
	 * is used, falling back to f.d() when that is empty.
	 */
	public String getDeviceName(Bundle savedInstanceState) {
		String deviceName = null;

		if (savedInstanceState == null || !savedInstanceState.containsKey("device_name")) {

			deviceName = f.b(this, "mkto.devicename");

			if (TextUtils.isEmpty(deviceName)) {
				deviceName = (String) f.d();
			}
		} else {
			deviceName = savedInstanceState.getString("device_name");
		}

		return deviceName;
	}
}
