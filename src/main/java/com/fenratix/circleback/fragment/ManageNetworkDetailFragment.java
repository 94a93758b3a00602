/*
 * Shows the detail screen for one connected email account and offers actions to remove it,
 * reauthorize it, or disconnect it. Arguments stored by newInstance are read back in onCreate,
 * views are wired in onCreateView, and onActivityCreated fills in the account row and decides
 * which actions are visible, so it depends on both earlier steps having run. Removal and
 * disconnection both ask for confirmation, call the server to delete the principal, delete its
 * local account and history, move the saved selection to another account, and close the host
 * activity with a result code. After a removal the fragment also polls the principal list until
 * the deleted principal disappears or the retry limit is passed.
 */
package com.fenratix.circleback.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.R;
import com.fenratix.circleback.SingleSignOnLoginActivity;
import com.fenratix.circleback.bean.CBExternalPrincipal;
import com.fenratix.circleback.core.CBExternalPrincipalsManager;
import com.fenratix.circleback.core.CBSigCapManager;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.request.CBContactsRequests;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageNetworkDetailFragment extends PreferenceFragment {
    /**
     * Retry limit for checkNetworkDisconnected. Because the test is errorCount++ > MAX_RETRY,
     * counts 0 through 5 pass and 6 fails, so polling stops on the seventh fetch that still finds
     * the principal.
     */
    private final int MAX_RETRY = 5;
    /**
     * Delay in milliseconds between polling rounds, as passed to Handler.postDelayed.
     */
    private static final int POLL_INTERVAL = 2000;

    private String contextType;
    private String email;
    private String principalId;
    private String accessToken;

    private TextView sigCapTitle;
    private ListView list;
    /**
     * Shown while a delete request is in flight; both response listeners dismiss it and set it
     * back to null, so the next request starts with no dialog.
     */
    private ProgressDialog progress = null;

    /**
     * Reset on every poll result in checkNetworkDisconnected; true only when another round should
     * be scheduled.
     */
    private boolean isFetchNeeded = false;
    /**
     * Counts poll results that still contained the removed principal; this class never resets it,
     * so it accumulates over the fragment's lifetime.
     */
    private int errorCount = 0;

    Button disconnect;
    Button reauthorize;
    Button remove;

    /**
     * Container row around the reauthorize button; onActivityCreated shows or hides this row
     * rather than the button itself.
     */
    View reauthorizeSigCap;
    View removeSigCap;

    /**
     * Packs the four values into the arguments bundle so they survive fragment re-creation;
     * onCreate reads them back under the same key strings, so the keys must stay in step.
     */
    public static ManageNetworkDetailFragment newInstance(String contextType, String email, String principalId, String accessToken) {
        ManageNetworkDetailFragment f = new ManageNetworkDetailFragment();

        Bundle args = new Bundle();
        args.putString("contextType", contextType);
        args.putString("email", email);
        args.putString("principalId", principalId);
        args.putString("accessToken", accessToken);
        f.setArguments(args);

        return f;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor, so it must stay
     * public and empty; arguments come from newInstance.
     */
    public ManageNetworkDetailFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // PreferenceFragment requires a ListView with id android.R.id.list in its layout, which
        // this custom layout supplies and which is padded below.
        View view = inflater.inflate(R.layout.fragment_settings_detail, null);

        if (view != null) {
            list = (ListView) view.findViewById(android.R.id.list);
            // 16 dp of horizontal padding on each side, converted to pixels for the current screen
            // density.
            list.setPadding(CBUtil.convertDpToPixels(16, getActivity()), 0, CBUtil.convertDpToPixels(16, getActivity()), 0);

            sigCapTitle = (TextView) view.findViewById(android.R.id.title);
            sigCapTitle.setText(CBFont.getMuseo300Font(R.string.disconnect_sig_cap_title));
            sigCapTitle.setVisibility(View.VISIBLE);

            disconnect = (Button) view.findViewById(R.id.disconnect);
            disconnect.setText(CBFont.getMuseo300Font(R.string.disconnect_sig_cap_button));
            disconnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disconnectSigCap();
                }
            });

            reauthorizeSigCap = view.findViewById(R.id.reauthorize_sig_cap);
            reauthorize = (Button) view.findViewById(R.id.reauthorize);
            reauthorize.setText(CBFont.getMuseo300Font(R.string.reauthorize));
            reauthorize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accessRequired();
                }
            });

            removeSigCap = view.findViewById(R.id.remove_sig_cap);
            remove = (Button) view.findViewById(R.id.remove);
            remove.setText(CBFont.getMuseo300Font(R.string.remove_network));
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The account whose email matches the stored master email, ignoring case,
                    // cannot be removed here; the user sees an explanatory dialog instead of the
                    // delete flow.
                    if ( CBPreferences.getSigCapMasterEmail().equalsIgnoreCase(email) ) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setTitle(CBFont.getMuseo700Font(R.string.sso_account_removal_title))
                                .setMessage(CBFont.getMuseo300Font(R.string.sso_account_removal_message))
                                .setCancelable(false)
                                .create().show();
                    } else {
                        deleteAccount();
                    }
                }
            });


            // The same master-email check gives the remove button white text on a gray background,
            // so it looks different before it is tapped.
            if ( CBPreferences.getSigCapMasterEmail().equalsIgnoreCase(email) ) {
                remove.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
                remove.setBackgroundResource(R.drawable.drawable_button_gray_2);
            }
            
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be loaded here so that findPreference in onActivityCreated can find the
        // connectedNetwork and currentNetwork keys.
        addPreferencesFromResource(R.xml.manage_network_preference_details);

        // Without arguments all four fields stay null; onActivityCreated and deleteAccount compare
        // contextType directly, so callers are expected to use newInstance with a non-null type.
        if ( getArguments() != null ) {
            contextType = getArguments().getString("contextType");
            email = getArguments().getString("email");
            principalId = getArguments().getString("principalId");
            accessToken = getArguments().getString("accessToken");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PreferenceCategory titlePreferenceCategory = (PreferenceCategory) findPreference("connectedNetwork");
        titlePreferenceCategory.setTitle(CBFont.getMuseo700Font(R.string.account));

        Preference emailContextPreference = (Preference) findPreference("currentNetwork");
        // Splits the email at its first @. For a value like name@host the title is name and the
        // summary is @host, keeping the @. With no @ the title is the whole email and the summary
        // is empty; an empty email gives an empty title and summary.
        int at = CBUtil.isEmpty(email) ? -1 : email.indexOf("@");
        String title = CBUtil.isEmpty(email) ? "" : at >= 0 ? email.substring(0, at) : email;
        String summary = at >= 0 ? email.substring(at) : "";

        emailContextPreference.setTitle(CBFont.getMuseo300Font(title));
        emailContextPreference.setSummary(CBFont.getMuseo300Font(summary));

        // Picks the row icon from contextType; any other type keeps whatever icon the preference
        // resource defines.
        if (contextType.equalsIgnoreCase("EmailScanGmail"))
            emailContextPreference.setIcon(R.drawable.network_gmail);
        else if (contextType.equalsIgnoreCase("EmailScanExchange"))
            emailContextPreference.setIcon(R.drawable.network_exchange);
        else if (contextType.equalsIgnoreCase("EmailScanMicrosoftGraph"))
            emailContextPreference.setIcon(R.drawable.network_microsoft);

        // The disconnect button is hidden for every account type.
        disconnect.setVisibility(View.GONE);

        // The reauthorize row appears only when the passed token equals this exact marker string;
        // a null token or any other value hides it.
        if ( accessToken != null && accessToken.equals("JobFailed_NeedsReoauth") )
            reauthorizeSigCap.setVisibility(View.VISIBLE);
        else  reauthorizeSigCap.setVisibility(View.GONE);
    }

    /**
     * Asks before disconnecting. Only the positive button starts the request; the negative button
     * matches no case in the switch, so the dialog simply closes.
     */
    private void disconnectSigCap() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The progress dialog is created before the request so that either
                        // response listener can find it and dismiss it.
                        progress = ProgressDialog.show(getActivity(), "", CBFont.getMuseo300Font("Removing"));
                        disconnectExternalSource();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(CBFont.getMuseo300Font(R.string.disconnect_sig_cap_message))
                .setTitle(CBFont.getMuseo700Font(R.string.disconnect_sig_cap))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.disconnect), dialogClickListener)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), dialogClickListener)
                .show();
    }

    /**
     * Deletes principalId on the server. On success it removes the local account and history,
     * moves the saved selection, and finishes with RESULT_OK. On failure it finishes with
     * RESULT_CANCELED and leaves local data unchanged. Unlike deleteExternalSource, it sends no
     * analytics event and starts no polling.
     */
    private void disconnectExternalSource() {
        CBContactsRequests.deleteExternalPrincipals(principalId, new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                if (null != progress && progress.isShowing()) {
                    progress.dismiss();
                    progress = null;
                }

                CBSigCapData.getInstance().deleteAccountByPrincipalId(principalId);
                CBSigCapData.getInstance().deleteAccountHistoryByPrincipalId(principalId);

                // Moves the saved selection to the first remaining principal, storing its user id
                // as the email and its principal id. When none remain, both keys store the
                // all-captured-signatures string, so the selection never names the deleted
                // account.
                List<CBExternalPrincipal> principals = CBSigCapData.getInstance().getPrincipals();
                if (principals.isEmpty()) {
                    CBPreferences.saveSigCapSelectedEmail(getString(R.string.all_captured_signatures));
                    CBPreferences.saveSigCapSelectedPrincipalId(getString(R.string.all_captured_signatures));
                } else {
                    CBPreferences.saveSigCapSelectedEmail(principals.get(0).oAuthUserId);
                    CBPreferences.saveSigCapSelectedPrincipalId(principals.get(0).externalPrincipalId);
                }

                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (null != progress && progress.isShowing()) {
                    progress.dismiss();
                    progress = null;
                }
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });
    }

    /**
     * Asks before reauthorizing. On confirmation it logs an analytics event with type reauth and
     * the network type, then starts the sign-in activity in reauth mode for this email.
     */
    private void accessRequired() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        JSONObject mixpanelObj = new JSONObject();
                        try {
                            mixpanelObj.put("type", "reauth");
                            mixpanelObj.put("network", contextType);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        CBAnalytics.getInstance().addMixpanelWithParam("network action", mixpanelObj);

                        // The static flag is shared state on the sign-in activity class, so it is
                        // set here before the launch. It agrees with the registration_key extra,
                        // which is also false.
                        SingleSignOnLoginActivity.isRegistrationProcess = false;
                        final Intent intent = new Intent(getActivity(), SingleSignOnLoginActivity.class);
                        intent.putExtra(getString(R.string.view_key), "network detail");
                        intent.putExtra(getString(R.string.registration_key), false);
                        intent.putExtra(getString(R.string.action), "reauth");
                        // Each known context type maps to its own domain_type extra; an
                        // unrecognized type adds no domain_type at all.
                        if (contextType.equalsIgnoreCase("EmailScanExchange"))
                            intent.putExtra(getString(R.string.domain_type), 3);
                        else if (contextType.equalsIgnoreCase("EmailScanMicrosoftGraph"))
                            intent.putExtra(getString(R.string.domain_type), 2);
                        else if (contextType.equalsIgnoreCase("EmailScanGmail"))
                            intent.putExtra(getString(R.string.domain_type), 1);

                        intent.putExtra(getString(R.string.email), email);
                        // Started through the activity rather than the fragment, so the result for
                        // request code 1005 arrives in the host activity's onActivityResult, not
                        // in this fragment.
                        getActivity().startActivityForResult(intent, 1005);

                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(CBFont.getMuseo300Font(R.string.reauthorize_network_message))
                .setTitle(CBFont.getMuseo700Font(R.string.reauthorize_network_title))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.reauthorize), dialogClickListener)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.no), dialogClickListener)
                .show();
    }

    /**
     * Builds the dialog text for the account type and then asks for confirmation. For the two
     * listed types, shared format strings are filled with that type's display string; other types
     * get the generic remove title and message.
     */
    private void deleteAccount() {
        String dialogTitle = "";
        String dialogMsg = "";

        // A String switch compares with case-sensitive equals, unlike the equalsIgnoreCase checks
        // elsewhere, so a type written in different letter case falls to the default text.
        switch (contextType) {
            case "EmailScanGmail":
                dialogTitle = String.format(getString(R.string.remove_gmail_network),
                        getString(R.string.connect_gmail));
                dialogMsg = String.format(getString(R.string.remove_gmail_with_sig_cap_network_message),
                        getString(R.string.connect_gmail));
                break;
            case "EmailScanMicrosoftGraph":
                dialogTitle = String.format(getString(R.string.remove_gmail_network),
                        getString(R.string.cs_connect_different_microsoft));
                dialogMsg = String.format(getString(R.string.remove_gmail_with_sig_cap_network_message),
                        getString(R.string.cs_connect_different_microsoft));
                break;
            default:
                dialogTitle = getString(R.string.remove_network);
                dialogMsg = getString(R.string.remove_network_message);
                break;
        }

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Shown before deleteExternalSource so that its listeners can dismiss it
                        // when the request ends.
                        progress = ProgressDialog.show(getActivity(), "", CBFont.getMuseo300Font("Removing"));

                        deleteExternalSource();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(CBFont.getMuseo300Font(dialogMsg))
                .setTitle(CBFont.getMuseo700Font(dialogTitle))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.remove), dialogClickListener)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), dialogClickListener)
                .show();
    }

    /**
     * Same server and local deletion as disconnectExternalSource. On success it also records a
     * remove analytics event and starts checkNetworkDisconnected before finishing the activity;
     * failure changes no local data.
     */
    private void deleteExternalSource() {
        CBContactsRequests.deleteExternalPrincipals(principalId, new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                if (null != progress && progress.isShowing()) {
                    progress.dismiss();
                    progress = null;
                }

                JSONObject mixpanelObj = new JSONObject();
                try {
                    mixpanelObj.put("type", "remove");
                    mixpanelObj.put("network", contextType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CBAnalytics.getInstance().addMixpanelWithParam("network action", mixpanelObj);

                CBSigCapData.getInstance().deleteAccountByPrincipalId(principalId);
                CBSigCapData.getInstance().deleteAccountHistoryByPrincipalId(principalId);

                List<CBExternalPrincipal> principals = CBSigCapData.getInstance().getPrincipals();
                if (principals.isEmpty()) {
                    CBPreferences.saveSigCapSelectedEmail(getString(R.string.all_captured_signatures));
                    CBPreferences.saveSigCapSelectedPrincipalId(getString(R.string.all_captured_signatures));
                } else {
                    CBPreferences.saveSigCapSelectedEmail(principals.get(0).oAuthUserId);
                    CBPreferences.saveSigCapSelectedPrincipalId(principals.get(0).externalPrincipalId);
                }

                // Polling begins before setResult and finish. Later rounds are posted through a
                // Handler, so this call does not wait for the server to drop the principal.
                checkNetworkDisconnected();

                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (null != progress && progress.isShowing()) {
                    progress.dismiss();
                    progress = null;
                }
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });
    }

    /**
     * Re-fetches external sources, passing true, and checks whether the removed principal is still
     * listed. Once it is gone, the three last-updated timestamps are reset to 0 before
     * fetchUpdatesFromServer is called. While it is still listed, another round is posted after
     * POLL_INTERVAL until MAX_RETRY is passed. The error callback schedules nothing, so a failed
     * fetch ends the polling.
     */
    private void checkNetworkDisconnected() {
        CBExternalPrincipalsManager.getInstance().fetchExternalSources(true, new CBExternalPrincipalsManager.ResponseListener() {
            @Override
            public void fetched() {
                // Set to true first, so a principal that is still present keeps polling unless the
                // retry test below clears the flag.
                isFetchNeeded = true;
                if ( CBSigCapData.getInstance().getPrincipalById(principalId) != null ) {
                    if ( errorCount++ > MAX_RETRY ) isFetchNeeded = false;
                } else {
                    isFetchNeeded = false;
                    CBPreferences.saveLastContactUpdated(0);
                    CBPreferences.saveLastContactImagesUpdated(0);
                    CBPreferences.saveLastBusinessCardImagesUpdated(0);
                    CBSigCapManager.fetchUpdatesFromServer();
                }

                // Poll again until the principal is gone or retries run out
                if ( isFetchNeeded ) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            checkNetworkDisconnected();
                        }
                    };
                    // A no-argument Handler posts to the looper of the thread running this
                    // callback; each round posts one delayed run that calls this method again.
                    new Handler().postDelayed(runnable, POLL_INTERVAL);
                }
            }

            @Override
            public void error() {

            }
        });
    }
}
