/*
 * Handles the redirect back from a network sign-in by reading two query parameters from the
 * intent's data URI. The launch intent is checked once in onStart, and any later intent is checked
 * through onNewIntent; both paths go through checkIntent. On success, the screens that are closed
 * or opened depend on the static optionType held by SigCapAccountEmailActivity. Every outcome
 * except the toast case logs a "network authorization completed" analytics event. A failed or
 * cancelled result shows a dialog whose button closes this activity.
 */
package com.fenratix.circleback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBSigCapUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CBAuthRedirectActivity extends Activity {

	/**
	 * onStart runs again each time the activity returns to the foreground, so this flag limits
	 * handling of the launch intent to the first start.
	 */
	private boolean intentChecked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A redirect delivered to an instance that already exists arrives here rather than through
		// getIntent(), so it is checked directly.
		checkIntent(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (!intentChecked) {
			intentChecked = true;
			checkIntent(getIntent());
		}
	}
	
	private void checkIntent(Intent intent) {
		// An intent with no data URI is ignored, and the activity then stays open with nothing to
		// act on.
		if (intent != null && intent.getData() != null) {
			Uri uri = intent.getData();
			
			if (uri != null) {
				String status = uri.getQueryParameter("isOAuthSuccess");
				
				String result = uri.getQueryParameter("basicAuthResult");
				
				// Success is either parameter being enough: isOAuthSuccess of "TRUE" or "true", or
				// basicAuthResult of exactly "1". For example, isOAuthSuccess=false with
				// basicAuthResult=1 still succeeds.
				if ((status != null && status.equalsIgnoreCase("true")) || (result != null && result.equals("1"))) {
					
					// The account-adding screens are finished before a new ManageNetworkActivity
					// is started, so the user lands on a single fresh network list instead of the
					// old stack.
					if(SigCapAccountEmailActivity.optionType.equals("add_settings")){
						if(SigCapAccountEmailActivity.getInstance() != null)
							SigCapAccountEmailActivity.getInstance().finish();
						if(ManageNetworkActivity.getInstance() != null)
							ManageNetworkActivity.getInstance().finish();
						if(SigCapEmailNotRecognizeActivity.getInstance() != null)
							SigCapEmailNotRecognizeActivity.getInstance().finish();
						startActivity(new Intent(this, ManageNetworkActivity.class));
						finish();
					}else if(SigCapAccountEmailActivity.optionType.equals("add_dashboard")){
						Intent dashboardIntent = new Intent(this, DashboardActivity.class);
						// CLEAR_TASK combined with NEW_TASK makes the dashboard the only screen in
						// its task.
						dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(dashboardIntent);
					}else{
						// Any other optionType hands RESULT_OK back to whichever activity started
						// this one for a result.
						setResult(RESULT_OK);
						finish();
					}
					
					JSONObject dataJson = new JSONObject();
					try {
						// Any optionType containing "add" is reported as "new"; every other type,
						// including a re-authorization, is reported as "reauth".
						dataJson.put("type", SigCapAccountEmailActivity.optionType.contains("add") ? "new" : "reauth");
						dataJson.put("state", "success");
						dataJson.put("sso", false);
						dataJson.put("enablesigcapture", true);
						dataJson.put("registration", false);
						dataJson.put("view", "login");
						dataJson.put("network", CBSigCapUtils.accountNameModified(SigCapAccountEmailActivity.contextTypeValue));
						dataJson.put("new user", false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					CBAnalytics.getInstance().addMixpanelWithParam("network authorization completed", dataJson);
				} else if (status != null && result != null){
					// Both parameters present but authorization did not succeed
					Toast.makeText(this, CBFont.getMuseo300Font(R.string.network_server_error), Toast.LENGTH_SHORT).show();
				} else {
					
					// This branch is reached when at least one parameter is missing, such as a
					// bare cancel redirect or basicAuthResult=5 without isOAuthSuccess.
					JSONObject dataJson = new JSONObject();
					try {
						dataJson.put("type", SigCapAccountEmailActivity.optionType.contains("add") ? "new" : "reauth");						
						// Only basicAuthResult "5" counts as a failure; every other value, or no
						// value at all, is logged as a cancel.
						dataJson.put("state", result != null && result.equals("5") ? "failure" : "cancel");
						dataJson.put("sso", false);
						dataJson.put("registration", false);
						dataJson.put("view", "login");
						dataJson.put("network", CBSigCapUtils.accountNameModified(SigCapAccountEmailActivity.contextTypeValue));
						dataJson.put("error", getString(R.string.account_already_connected_two).toLowerCase());
						dataJson.put("new user", false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					CBAnalytics.getInstance().addMixpanelWithParam("network authorization completed", dataJson);
					
					
					// The dialog keeps this activity open until OK is tapped, and the tap then
					// finishes it.
					AlertDialog.Builder alert = new AlertDialog.Builder(CBAuthRedirectActivity.this);
					alert.setTitle(CBFont.getMuseo700Font(getString(R.string.account_already_connected_two)));
					alert.setMessage(CBFont.getMuseo300Font(getString(R.string.account_already_connected_msg)));
					alert.setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
					
					alert.create().show();
				}
			}
		}
	}

}
