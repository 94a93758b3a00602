/*
 * Loads a URL from the intent into a WebView. In "auth" mode it ends an account-connection flow:
 * it clears cookies, sends the user's token in an Authorization header, and injects script into
 * finished pages on the app's own host. That script passes the page HTML back through a JavaScript
 * bridge, which reads it as JSON and picks an outcome. Success logs an analytics event, then
 * either finishes with RESULT_OK or sends an email-scan enable request and polls the
 * external-source list every two seconds until the selected account's status is final. Failures
 * show a dialog or toast and finish with RESULT_CANCELED.
 */
package com.fenratix.circleback;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.core.CBExternalPrincipalsManager;
import com.fenratix.circleback.core.CBSigCapManager;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.request.CBSigCapRequests;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity {
	private WebView web = null;
	/**
	 * Copied from the "auth" extra in onCreate. It turns on header-authenticated loading and HTML
	 * capture, and stops back presses from stepping through history.
	 */
	private boolean AUTH = false;
	/**
	 * Set true on each fetch result and cleared once the status is final (1 or 2); it decides
	 * whether another poll is scheduled.
	 */
	private boolean isFetchNeeded = false;
	/**
	 * Delay between polls in milliseconds, so 2000 is two seconds.
	 */
	private static final int POLL_INTERVAL = 2000;
	private ProgressDialog pDialog = null;
	private CBExternalPrincipalsManager pManager;
	/**
	 * Written by the WebViewClient when a page starts and read by the bridge, which can be called
	 * on a different thread; volatile makes each read see the latest write.
	 */
	private volatile String currentUrl = null;
	/**
	 * Created with the activity, so it posts polls to the main thread; onDestroy empties it.
	 */
	private final Handler pollHandler = new Handler();
	/**
	 * Once true, no new poll is scheduled.
	 */
	private boolean destroyed = false;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		final ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			actionBar.setTitle(CBFont.forActionBar(getIntent()
					.getStringExtra("title")));

			// In auth mode the home/up button is hidden, so the flow is left only by back press or
			// a result.
			actionBar.setHomeButtonEnabled(!getIntent().getBooleanExtra("auth",
					false));

			actionBar.setDisplayHomeAsUpEnabled(!getIntent().getBooleanExtra(
					"auth", false));
		}

		web = (WebView) findViewById(R.id.web);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		web.getSettings().setJavaScriptEnabled(true);
		// A fully transparent background lets the layout behind show through until the page
		// paints.
		web.setBackgroundColor(0x00000000);

		// Page script reaches the bridge as window.HtmlViewer; this name must match the one in the
		// script injected in onPageFinished.
		web.addJavascriptInterface(new MyJavaScriptInterface(this),
				"HtmlViewer");

		// The assignment stores the extra in AUTH and branches on it in one step.
		if (AUTH = getIntent().getBooleanExtra("auth", false)) {
			web.getSettings().setSaveFormData(false);
			// Removing all cookies makes the auth page start without any earlier session.
			CookieManager.getInstance().removeAllCookie();

			final Map<String, String> headers = new HashMap<String, String>();

			// The header value is "CB-API " plus the token; when no one is logged in it is just
			// "CB-API ".
			headers.put(
					"Authorization",
					"CB-API "
							+ (CBAccountManager.isLogin() ? CBAccountManager.tokenBean.value
									: ""));

			// Only this first load carries the header. Later navigations go through
			// shouldOverrideUrlLoading, whose loadUrl passes no headers.
			web.loadUrl(getIntent().getStringExtra("url"), headers);
		} else {
			web.loadUrl(getIntent().getStringExtra("url"));
		}
		web.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link loads in this same WebView; returning true tells the WebView the
				// navigation was handled here.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Records the page so the bridge can check where the HTML it receives came from.
				currentUrl = url;
				super.onPageStarted(view, url, favicon);
			}

			/**
			 * Call Javascript function to get the HTML data
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Only in auth mode and on the app host: the script wraps the html element's inner
				// markup in html tags and passes it to showHTML.
				if (AUTH && url.startsWith("https://app.fenratix.com/")) {
					web.loadUrl("javascript:window.HtmlViewer.showHTML"
							+ "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	public void onBackPressed() {
		// When the URL holds the FAQ name, the help-site host and "signin" together, back closes
		// the screen instead of going back in history.
		if ((web.getUrl().contains("CircleBack-Android-FAQs"))
				&& (web.getUrl().contains("zendesk.com"))
				&& (web.getUrl().contains("signin"))) {

			finish();

		} else if (web.canGoBack() && !AUTH) {
			web.goBack();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// The flag is set before the queue is cleared, so a fetch result that arrives later does
		// not post a new poll.
		destroyed = true;
		// A null token removes every pending poll runnable.
		pollHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Class to interact with JS for HTML get function
	 */
	class MyJavaScriptInterface {

		private final Context ctx;

		MyJavaScriptInterface(Context ctx) {
			this.ctx = ctx;
		}

		/**
		 * Handles the authorization result the loaded page passes back
		 * 
		 * @param html
		 *            page content holding the JSON result
		 */
		@JavascriptInterface
		public void showHTML(final String html) {
			// The bridge calls in on its own thread; the dialogs and toasts below need the main one.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				// Calls itself again on the main thread, so the checks below always run there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showHTML(html);
					}
				});
				return;
			}
			// The URL is read once. HTML is ignored unless the latest started page is on the app
			// host.
			String pageUrl = currentUrl;
			if (pageUrl == null
					|| !pageUrl.startsWith("https://app.fenratix.com/")) {
				return;
			}

			try {
				// Html.fromHtml drops the markup, leaving the page's text, which is expected to be
				// a JSON object; for example, a body of {"isOAuthSuccess":true} becomes that JSON
				// text.
				String result = Html.fromHtml(html).toString();

				JSONObject json = new JSONObject(result);

				// && binds tighter than ||, so this is success when isOAuthSuccess is true or
				// basicAuthResult equals 1.
				if (json.has("isOAuthSuccess")
						&& json.getBoolean("isOAuthSuccess")
						|| (json.has("basicAuthResult") && json
								.getInt("basicAuthResult") == 1)) {

					JSONObject eventParams = new JSONObject();
					try {
						// "type" is "reauth" only when the extra is exactly "reauth"; anything
						// else, including a missing extra, gives "new".
						eventParams.put(
								"type",
								getIntent().getStringExtra("type") != null
										&& getIntent().getStringExtra("type")
												.equals("reauth") ? "reauth"
										: "new");
						eventParams.put("state", "success");
						eventParams.put(
								"network",
								getIntent().getStringExtra("network") != null ? getIntent()
										.getStringExtra("network")
										.toLowerCase() : "");

						// For non-reauth flows only, enablesigcapture is true when the type extra
						// is "esc add".
						if (getIntent().getStringExtra("type") == null
								|| !getIntent().getStringExtra("type").equals(
										"reauth")) {

							eventParams
									.put("enablesigcapture",
											getIntent().getStringExtra("type") != null
													&& getIntent()
															.getStringExtra(
																	"type")
															.equals("esc add"));
						}

					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					CBAnalytics.getInstance().addMixpanelWithParam(
							"network authorization completed", eventParams);

					// The scan context is picked by the contextTypeValue extra (default 0), and
					// its first capital E is lowercased; for example, EmailScanGmail would be sent
					// as emailScanGmail.
					if (getIntent().getBooleanExtra("hideWelcome", false)) {
						pManager = CBExternalPrincipalsManager.getInstance();
						CBSigCapRequests
								.putExternalPrincipalEmailScanEnable(
										CBExternalPrincipalsManager.SCAN_CONTEXT
												.get(getIntent().getIntExtra(
														"contextTypeValue", 0))
												.replaceFirst("E", "e"),
										new Response.Listener<JSONObject>() {

											@Override
											public void onResponse(
													JSONObject response) {
												// Polling starts whether the enable request succeeds
												// or fails, as the error listener below shows.
												fetchContactSaverDetails();
											}
										}, new Response.ErrorListener() {

											@Override
											public void onErrorResponse(
													VolleyError error) {

												fetchContactSaverDetails();

											}
										});

					} else {
						setResult(RESULT_OK);
						finish();
					}

				} else if ((json.has("isOAuthSuccess") && !json
						.getBoolean("isOAuthSuccess"))
						&& (json.has("dupedOauthUserId") && json
								.getBoolean("dupedOauthUserId"))

						&& (json.has("userData"))) {
					// Duplicate account: the OAuth result is false with dupedOauthUserId true. The
					// message shows userData.user.email, and closing the dialog cancels the flow.
					JSONObject userData = json.getJSONObject("userData");
					new AlertDialog.Builder(WebViewActivity.this)
							.setMessage(
									CBFont.getMuseo300Font(String.format(
											getString(R.string.account_already_connected_msg),
											userData.getJSONObject("user")
													.getString("email"))))
							.setTitle(
									CBFont.getMuseo700Font(getString(R.string.account_already_connected)))
							.setNegativeButton(
									CBFont.getMuseo300Font(R.string.whatsnew_close),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											setResult(RESULT_CANCELED);
											finish();
										}
									}).show();

				} else if (json.has("basicAuthResult")
						&& json.getInt("basicAuthResult") == 5
						&& json.has("externalUserId")) {

					new AlertDialog.Builder(WebViewActivity.this)
							.setMessage(
									CBFont.getMuseo300Font(String.format(
											getString(R.string.account_already_connected_msg),
											json.getString("externalUserId"))))
							.setTitle(
									CBFont.getMuseo700Font(getString(R.string.account_already_connected)))
							.setNegativeButton(
									CBFont.getMuseo300Font(R.string.whatsnew_close),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											setResult(RESULT_CANCELED);
											finish();
										}
									}).show();

				} else if ((json.has("isOAuthSuccess") && !json
						.getBoolean("isOAuthSuccess"))
						|| (json.has("basicAuthResult") && json
								.getInt("basicAuthResult") == 6)) {

					Toast.makeText(WebViewActivity.this,
							CBFont.getMuseo300Font(R.string.connection_failure),
							Toast.LENGTH_SHORT).show();

					setResult(RESULT_CANCELED);
					finish();
				} else {
					Toast.makeText(
							WebViewActivity.this,
							CBFont.getMuseo300Font(R.string.network_server_error),
							Toast.LENGTH_SHORT).show();

					setResult(RESULT_CANCELED);
					finish();
				}
			} catch (Exception e) {
				// A parse or lookup error is only logged; the screen stays open.
				Log.d("log.circleback", e.getLocalizedMessage());
			}

		}

	}

	/**
	 * Each call forces a refresh of the external sources and then reads the status of the selected
	 * principal. Status 1 opens the cards screen, status 2 shows an error and closes, and any
	 * other status schedules another call after POLL_INTERVAL.
	 */
	private void fetchContactSaverDetails() {
		CBExternalPrincipalsManager manager = CBExternalPrincipalsManager
				.getInstance();
		manager.fetchExternalSources(true, new CBExternalPrincipalsManager.ResponseListener() {

			@Override
			public void fetched() {
				// Set first, so any status other than 1 or 2 leaves it true and leads to another
				// poll.
				isFetchNeeded = true;
				if (CBSigCapData
						.getInstance()
						.getAccountStatusById(
								CBPreferences.getSigCapSelectedPrincipalId()) == 1) {
					showDialog(false);
					isFetchNeeded = false;
					navigateToSigCapList();
				} else if (CBSigCapData
						.getInstance()
						.getAccountStatusById(
								CBPreferences.getSigCapSelectedPrincipalId()) == 2) {
					showDialog(false);
					isFetchNeeded = false;
					Toast.makeText(
							WebViewActivity.this,
							CBFont.getMuseo300Font(R.string.network_server_error),
							Toast.LENGTH_SHORT).show();
					finish();
				}

				// Keep polling until the account reaches a final status
				if (isFetchNeeded && !destroyed) {
					Runnable runnable = new Runnable() {

						@Override
						public void run() {
							fetchContactSaverDetails();
						}
					};
					pollHandler.postDelayed(runnable, POLL_INTERVAL);
				}
			}

			@Override
			public void error() {
				// A failed fetch stops polling, but the screen stays open.
				showDialog(false);
				Toast.makeText(WebViewActivity.this,
						CBFont.getMuseo300Font(R.string.network_server_error),
						Toast.LENGTH_SHORT).show();

			}

		});
	}

	/**
	 * Records the connected-account count for each of the three scan contexts as analytics
	 * identity values and user properties, then starts the cards screen, sets RESULT_OK and
	 * finishes.
	 */
	private void navigateToSigCapList() {
		CBAnalytics
				.getInstance()
				.addIdentityParams(
						"AppCount - ContactSaver Gmail Accounts",
						String.valueOf(CBSigCapData
								.getInstance()
								.getConnectedAccountCountBasedOnContext(
										"EmailScanGmail")));

		CBAnalytics
				.getInstance()
				.addIdentityParams(
						"AppCount - ContactSaver Exchange Accounts",
						String.valueOf(CBSigCapData
								.getInstance()
								.getConnectedAccountCountBasedOnContext(
										"EmailScanExchange")));
		CBAnalytics
				.getInstance()
				.addIdentityParams(
						"AppCount - ContactSaver Microsoft Accounts",
						String.valueOf(CBSigCapData
								.getInstance()
								.getConnectedAccountCountBasedOnContext(
										"EmailScanMicrosoftGraph")));

		CBAnalytics
				.getInstance()
				.updateUserProperty(
						"email capture - gmail",
						CBSigCapData
								.getInstance()
								.getConnectedAccountCountBasedOnContext(
										"EmailScanGmail"));
		CBAnalytics
				.getInstance()
				.updateUserProperty(
						"email capture - exchange",
						CBSigCapData
								.getInstance()
								.getConnectedAccountCountBasedOnContext(
										"EmailScanExchange"));
		CBAnalytics
				.getInstance()
				.updateUserProperty(
						"email capture - msgraph",
						CBSigCapData
								.getInstance()
								.getConnectedAccountCountBasedOnContext(
										"EmailScanMicrosoftGraph"));

		CBSigCapManager.startFlashback();

		Intent intent = new Intent(WebViewActivity.this, ESCCardsActivity.class);
		// If the cards activity is already in the task, the activities above it are closed and it
		// is reused.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * true shows a loading dialog; false dismisses it only if it is showing and drops the
	 * reference.
	 */
	private void showDialog(boolean show) {
		if (show) {
			pDialog = ProgressDialog.show(this, "",
					CBFont.getMuseo300Font(R.string.loading));
		} else if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
			pDialog = null;
		}
	}
}
