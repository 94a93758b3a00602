/*
 * Shows one of two fixed web pages in a WebView, chosen by the section number passed to
 * newInstance: 0 loads the privacy policy, any other number loads the terms of use. Links inside
 * the page load in the same view, while links containing the mailto_uri string open an email
 * chooser. Load errors show a toast; when no activity is attached, the message is held and shown
 * at the next attach.
 */
package com.fenratix.circleback.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fenratix.circleback.R;

/**
 *  <p>A fragment showing the privacy policy or the terms of use in a WebView.</p>
 */
public class TermsAndPrivacyPolicyFragment extends Fragment {

	/**
	 *  The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	private WebView web = null;

	/**
	 * Error text held while no activity is attached. onAttach shows it once and clears it; an
	 * empty string means nothing is waiting.
	 */
	private String mPendingToastText = "";

	/**
	 *  Returns a new instance of this fragment for the given section number.
	 */
	public static TermsAndPrivacyPolicyFragment newInstance(int sectionNumber) {
		// The section number travels in the arguments so it survives the fragment being recreated.
		TermsAndPrivacyPolicyFragment fragment = new TermsAndPrivacyPolicyFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_terms_and_privacypolicy, container, false);
		web = (WebView) rootView.findViewById(R.id.webView);

		if (Build.VERSION.SDK_INT >= 21) {
			web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String contentURL = "";

		// Without arguments neither page is chosen, and contentURL stays empty.
		if (getArguments() != null) {

			// Section 0 selects the privacy policy; every other value, for example 1, selects the
			// terms.
			if (getArguments().getInt(ARG_SECTION_NUMBER) == 0) {

				contentURL = "https://vendor.example/privacy-policy/";

			} else {

				contentURL = "https://vendor.example/terms-of-use/";
			}
		}

		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);
		web.setBackgroundColor(Color.TRANSPARENT);
		web.loadUrl(contentURL);

		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (getActivity() != null) {

					// The link is split on ':', and only exactly two parts yield an address, so
					// "mailto:x" addresses x. A link with more colons is still consumed but opens
					// nothing.
					if (url.contains(getString(R.string.mailto_uri))) {
						String[] distribute = url.split(":");
						if (distribute.length == 2) {

							Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							emailIntent.setType("plain/text");
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{distribute[1]});
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

							startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
						}
					} else {
						view.loadUrl(url);
					}
					// Returning true marks the URL as handled here, either by loading it in this
					// view or by the email chooser. Returning false while detached lets the
					// WebView load it itself.
					return true;
				}
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (getActivity() != null) {
					// Falls back to a fixed message when the WebView supplies no description.
					Toast.makeText(getActivity(), description == null ? "Error loading page!" : description, Toast.LENGTH_SHORT).show();
				} else {
					mPendingToastText = "Error loading page!";
				}
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		// Uses the passed activity as the toast context, then clears the text so the message
		// appears only once.
		if (!TextUtils.isEmpty(mPendingToastText)) {
			Toast.makeText(activity, mPendingToastText, Toast.LENGTH_SHORT).show();
			mPendingToastText = "";
		}
		super.onAttach(activity);
	}
}
