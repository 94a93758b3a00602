/*
 * Shows a settings screen of connected email networks above an entry for connecting another
 * account. onCreate loads the XML preferences, shows a loading dialog and adds the connect entry
 * through manageUI. onResume, and any activity result of RESULT_OK, calls getConnectedNetworks,
 * which fetches external sources and rebuilds the connected category from the principals held by
 * CBSigCapData. The progress dialog and the lazily built connected category are shared across
 * these rebuilds, and the order values 0, 1 and 2 fix where the entries sit on screen.
 */
package com.fenratix.circleback.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenratix.circleback.ManageNetworkDetailActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.SigCapAccountEmailActivity;
import com.fenratix.circleback.bean.CBExternalPrincipal;
import com.fenratix.circleback.core.CBExternalPrincipalsManager;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;
import com.fenratix.circleback.widgets.CBCustomPreference;

import java.util.Hashtable;
import java.util.List;

public class ManageNetworkSettingsFragment extends PreferenceFragment
{
	/**
	 * Color codes passed to CBCustomPreference.setMainTitle to choose how a row's status line is
	 * styled.
	 */
	public static final int CONNECTED_COLOR = 1;
	public static final int NO_TITLE_COLOR = 4;
	public static final int REAUTHORIZE_COLOR = 2;
	public static final int REMOVING_COLOR = 3;
	private static final int POLL_INTERVAL = 2000;
	private static final int REQUESTCODE = 100;
	private final Hashtable<Integer, String> connected = new Hashtable<Integer, String>();
	private final boolean isFirstTime = true;
	private final String authUrl = "https://app.sample-crm.example/externalauth/start?contextId=";
	/**
	 * Loading dialog from onCreate; either listener callback dismisses it and sets it to null, so
	 * later fetches skip it.
	 */
	private ProgressDialog progress = null;
	/**
	 * Built on the first rebuild and reused afterwards, so each rebuild adds or removes this same
	 * instance.
	 */
	private PreferenceCategory connectedCategory = null;
	private PreferenceCategory availableCategory = null;
	private boolean isFetchNeeded = false;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_settings, container, false);
		if (view != null)
		{
			// Pads the built-in preference list 16dp on the left and right, converted to pixels
			// for the current display.
			final ListView list = (ListView) view.findViewById(android.R.id.list);
			list.setPadding(CBUtil.convertDpToPixels(16.0F, getActivity()), 0, CBUtil.convertDpToPixels(16.0F, getActivity()), 0);
		}
		return view;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.manage_network_preference);
		
		availableCategory = (PreferenceCategory) findPreference("availableNetwork");
		availableCategory.setTitle(CBFont.getMuseo700Font(R.string.add_additional_networks));
		// Order 2 places the available category below the connected category, which uses order 1.
		availableCategory.setOrder(2);
		
		progress = ProgressDialog.show(getActivity(), "", CBFont.getMuseo300Font(R.string.loading));
		// Adds the connect entry at once, so the screen has content while the first fetch runs.
		manageUI();
	}
	
	private void getConnectedNetworks()
	{
		CBExternalPrincipalsManager.getInstance().fetchExternalSources(true, new CBExternalPrincipalsManager.ResponseListener()
		{
			@Override
			public void fetched()
			{
				// The callback can arrive after the fragment is detached; with no activity there
				// is no context to build preferences from.
				if (getActivity() == null)
				{
					return;
				}
				if (progress != null && progress.isShowing())
				{
					progress.dismiss();
					progress = null;
				}
				setConnectedNetwork();
			}
			
			@Override
			public void error()
			{
				// Dismissing can throw when the dialog's window is already gone; finally clears
				// the field whether or not that happens.
				try
				{
					if (progress != null && progress.isShowing())
					{
						progress.dismiss();
					}
				}
				catch (final IllegalArgumentException f)
				{
					f.printStackTrace();
				}
				catch (final Exception f)
				{
					f.printStackTrace();
				}
				finally
				{
					progress = null;
				}
			}
		});
	}
	
	private void setConnectedNetwork()
	{
		final List<CBExternalPrincipal> principals = CBSigCapData.getInstance().getPrincipals();
		if (connectedCategory == null)
		{
			connectedCategory = new PreferenceCategory(getActivity());
			connectedCategory.setKey("connectedNetwork");
			connectedCategory.setLayoutResource(R.layout.preferece_category_layout);
			connectedCategory.setOrder(1);
			connectedCategory.setTitle(CBFont.getMuseo700Font(R.string.connected_networks));
		}
		boolean isAdded = false;
		// The category is shown only if some principal is Completed or Running, so a list holding
		// only JobFailed_NeedsReoauth principals still builds rows below but hides them, because
		// isAdded stays false.
		if ((principals.size() > 0) && isNetworkPresent(principals))
		{
			getPreferenceScreen().addPreference(connectedCategory);
			isAdded = true;
		}
		else
		{
			getPreferenceScreen().removePreference(connectedCategory);
		}
		// Emptied before each rebuild, so repeated fetches from onResume do not stack duplicate
		// rows.
		connectedCategory.removeAll();
		connected.clear();
		this.isFetchNeeded = false;
		int total = 0;
		for (final CBExternalPrincipal principal : principals)
		{
			// Only these statuses produce a row; Completed and JobFailed_NeedsReoauth are matched
			// case-sensitively, Removing ignoring case.
			if (principal.jobStatus.equals("Completed") || principal.jobStatus.equals("JobFailed_NeedsReoauth") || principal.jobStatus.equalsIgnoreCase("Removing"))
			{
				// A reauthorize row needs an account id, while Completed and Removing rows are
				// kept even when the id is empty.
				if (!CBUtil.isEmpty(principal.oAuthUserId) || !principal.jobStatus.equals("JobFailed_NeedsReoauth"))
				{
					final CBCustomPreference connectedPreference = new CBCustomPreference(getActivity());
					connectedPreference.setLayoutResource(R.layout.preferece_network_image_layout_large);
					
					// Set to an empty string so the split below and the intent extra never receive
					// null.
					if (principal.oAuthUserId == null)
					{
						principal.oAuthUserId = "";
					}
					// Split the account address into the part before "@" (title) and from "@" on (summary)
					final String mainString = principal.oAuthUserId;
					String name = "";
					String email = "";
					if (!CBUtil.isEmpty(mainString))
					{
						// For an id "ab@cd" the title is "ab" and the summary "@cd"; an id without
						// "@" becomes the whole title with an empty summary.
						final int at = mainString.indexOf("@");
						name = at >= 0 ? mainString.substring(0, at) : mainString;
						email = at >= 0 ? mainString.substring(at) : "";
					}
					final SpannableString spanName = CBFont.getMuseo300Font(name);
					final SpannableString spanEmail = CBFont.getMuseo300Font(email);
					if (principal.jobStatus.equals("JobFailed_NeedsReoauth"))
					{
						// Counts reauthorize rows for the analytics value sent after the loop.
						total = total + 1;
						connectedPreference.setEnabled(true);
						connectedPreference.setMainTitle(getString(R.string.reauthorize_network), REAUTHORIZE_COLOR);
					}
					else if (principal.jobStatus.equalsIgnoreCase("Completed"))
					{
						connectedPreference.setMainTitle(getString(R.string.connected_sig_cap), CONNECTED_COLOR);
					}
					else if (principal.jobStatus.equalsIgnoreCase("Removing"))
					{
						this.isFetchNeeded = true;
						// Rows whose removal is in progress are disabled so they cannot be tapped.
						connectedPreference.setEnabled(false);
						connectedPreference.setMainTitle(getString(R.string.removing), REMOVING_COLOR);
					}
					else
					{
						connectedPreference.setMainTitle("", NO_TITLE_COLOR);
					}
					connectedPreference.setTitle(spanName);
					connectedPreference.setSummary(spanEmail);
					// Tapping opens the detail screen for this principal; a RESULT_OK return
					// triggers a refetch through onActivityResult.
					connectedPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
					{
						@Override
						public boolean onPreferenceClick(final Preference preference)
						{
							// Writes a static field on SigCapAccountEmailActivity before
							// launching, so that value stays set after this screen returns.
							SigCapAccountEmailActivity.optionType = "reauth_network";
							final Intent intent = new Intent(getActivity(), ManageNetworkDetailActivity.class);
							intent.putExtra("contextType", principal.contextType);
							intent.putExtra("email", principal.oAuthUserId);
							intent.putExtra("principalId", principal.externalPrincipalId);
							startActivityForResult(intent, REQUESTCODE);
							return true;
						}
					});
					
					// The icon is picked by contextType; any other type gets no icon set here.
					if (principal.contextType.equalsIgnoreCase("EmailScanGmail"))
					{
						connectedPreference.setIcon(R.drawable.network_gmail);
					}
					else if (principal.contextType.equalsIgnoreCase("EmailScanExchange"))
					{
						connectedPreference.setIcon(R.drawable.network_exchange);
					}
					else if (principal.contextType.equalsIgnoreCase("EmailScanMicrosoftGraph"))
					{
						connectedPreference.setIcon(R.drawable.network_microsoft);
					}
					// Rows are attached only while the category is on the screen.
					if (isAdded)
					{
						connectedCategory.addPreference(connectedPreference);
					}
				}
			}
		}
		// Reports the rows actually in the category, which is zero whenever it is hidden, along
		// with the reauthorize total.
		CBAnalytics.getInstance().addIdentityParams("AppCount - Connected Networks", "" + connectedCategory.getPreferenceCount());
		CBAnalytics.getInstance().addIdentityParams("AppCount - Reauth Networks", "" + total);
		// Runs manageUI again after each rebuild, so the connect entry's settings and click
		// listener are reapplied.
		manageUI();
	}
	
	private void manageUI()
	{
		// Reuses the entry if it is already on the screen, so it is created only once.
		Preference pref = findPreference("connectEmail");
		if (pref == null)
		{
			pref = new Preference(getActivity());
			pref.setKey("connectEmail");
			pref.setLayoutResource(R.layout.preferece_network_image_layout);
		}
		// Order 0 puts the connect entry first within the available category.
		pref.setOrder(0);
		pref.setIcon(R.drawable.network_email);
		pref.setTitle(CBFont.getMuseo300Font(R.string.cs_connect_different_email));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(final Preference preference)
			{
				SigCapAccountEmailActivity.optionType = "network_settings";
				final Intent intent = new Intent(getActivity(), SigCapAccountEmailActivity.class);
				intent.putExtra(getString(R.string.action), "add_settings");
				startActivityForResult(intent, REQUESTCODE);
				return true;
			}
		});
		
		availableCategory.addPreference(pref);
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// The request code is not checked; both launched screens use code 100, and any RESULT_OK
		// return refetches.
		if (resultCode == Activity.RESULT_OK)
		{
			this.getConnectedNetworks();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Refetches on every resume, which also covers returns from the launched screens.
		getConnectedNetworks();
	}
	
	private boolean isNetworkPresent(final List<CBExternalPrincipal> principals)
	{
		for (final CBExternalPrincipal principal : principals)
		{
			// Returns on the first Completed or Running principal and false for an empty list;
			// Running principals only reveal the category and never get a row of their own.
			if (principal.jobStatus.equals("Completed") || principal.jobStatus.equals("Running"))
			{
				return true;
			}
		}
		return false;
	}
}
