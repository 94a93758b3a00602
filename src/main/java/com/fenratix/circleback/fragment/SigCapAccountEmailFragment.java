/*
 * Collects an email address for adding an account, rejects one that is already connected or
 * malformed, then asks the server which kind of mail domain it belongs to and opens either the
 * single sign-on login or the not-recognized screen. The suggestion labels fill in the domain
 * part: a tap keeps whatever precedes '@' and appends that label's text. A progress dialog held in
 * pDialog covers the server lookup, and both the success and error callbacks dismiss it before
 * checking that the fragment is still attached. The arguments bundle is read twice, once under the
 * literal key "action" into comeFrom and once under the R.string.action key in onCreateView. The
 * first read decides whether an analytics event is sent, and the second decides whether the opt-in
 * checkbox row is hidden.
 */
package com.fenratix.circleback.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.R;
import com.fenratix.circleback.SigCapAccountEmailActivity;
import com.fenratix.circleback.SigCapEmailNotRecognizeActivity;
import com.fenratix.circleback.SigCapWelcomeActivity;
import com.fenratix.circleback.SingleSignOnLoginActivity;
import com.fenratix.circleback.bean.CBEmailDomainBean;
import com.fenratix.circleback.bean.CBExternalPrincipal;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.core.CBExternalPrincipalsManager;
import com.fenratix.circleback.request.CBAccountRequests;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBSigCapUtils;
import com.fenratix.circleback.util.CBUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also the click listener for the seven suggestion labels, which setSuggestionUI registers against
 * this fragment's onClick.
 */
public class SigCapAccountEmailFragment extends Fragment implements View.OnClickListener {
    private EditText editEmail;
    private ProgressDialog pDialog = null;
    private TextView suggestionGmail = null;
    private TextView suggestionOutlook = null;
    private TextView suggestionHotmail = null;
    private TextView suggestionYahoo = null;
    private TextView suggestionCircleBack = null;
    private TextView suggestionAstegic = null;
    private TextView suggestionAndyCohn = null;
    /**
     * Starts empty so the comparison in the editor handler has a value even when setArguments is
     * never called.
     */
    private String comeFrom = "";

    @Override
    public boolean getAllowEnterTransitionOverlap(){
        return super.getAllowEnterTransitionOverlap();
    }

    /**
     * Runs when arguments are attached, before onCreateView, and dereferences args directly, so
     * callers must pass a non-null bundle.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        comeFrom = args.getString("action");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_sig_cap_account_email, container, false);

        TextView title = view.findViewById(R.id.title);
        title.setTypeface(CBFont.TYPEFACE.museoSans700());

        TextView learnMore = view.findViewById(R.id.sso_learn_more);
        learnMore.setTypeface(CBFont.TYPEFACE.museoSans300());
        learnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SigCapWelcomeActivity.class);
                // The extra tells the welcome screen which content to show, reusing the
                // sso_learn_more string as its value.
                intent.putExtra(getString(R.string.action),getString(R.string.sso_learn_more));
                startActivity(intent);
            }
        });

        // Only the reference is kept here, and its checked state is read later inside the lookup
        // callbacks, at the moment the next screen is launched.
        optEsc = view.findViewById(R.id.sso_opt_esc);
        optEsc.setTypeface(CBFont.TYPEFACE.museoSans300());

        editEmail = view.findViewById(R.id.email);
        editEmail.setTypeface(CBFont.TYPEFACE.museoSans300());
        // Acts only on IME_ACTION_GO, and every other editor action returns false so the default
        // handling still runs.
        editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // Trimmed so that stray spaces fail neither the duplicate check nor the
                    // address pattern.
                    String email = editEmail.getText().toString().trim();
                    //validate if account already connected or not
                    for (CBExternalPrincipal mExternalPrincipal : CBExternalPrincipalsManager.getInstance().getPrincipalList()) {
                        if (mExternalPrincipal != null && !CBUtil.isEmpty(mExternalPrincipal.oAuthUserId)) {
                            if (mExternalPrincipal.oAuthUserId.equals(email)) {
                                showAlert(R.string.account_already_connected, R.string.account_already_connected_msg_two);
                                // Returning false after the alert leaves the GO action unconsumed.
                                return false;
                            }
                        }
                    }
                    // The whole string must match the address pattern, and a failure only shows a
                    // toast while the handler still returns true below.
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        Toast.makeText(getActivity(), CBFont.getMuseo300Font(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                    } else {
                        // Shown before the request is queued; each of the two callbacks below
                        // hides it.
                        showDialog(true);

                        // The event is sent only when the launch action is "add_settings",
                        // ignoring case, and a failed JSON put only prints a trace while the event
                        // still goes out with the fields already set.
                        if (comeFrom.equalsIgnoreCase("add_settings")) {
                            JSONObject mp = new JSONObject();
                            try {
                                mp.put("type", "add account");
                                mp.put("network", email);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            CBAnalytics.getInstance().addMixpanelWithParam("network action", mp);
                        }

                        // Asynchronous, so the handler returns true straight away and navigation
                        // happens later in one of the two callbacks.
                        CBAccountRequests.getDomainType(email, new Response.Listener<CBEmailDomainBean>() {
                            @Override
                            public void onResponse(CBEmailDomainBean response) {
                                showDialog(false);
                                // The screen was left while the lookup ran.
                                if (getActivity() == null) return;
                                // mxType is lowercased before it is mapped to an int, so the
                                // response must carry a non-null mxType.
                                int type = CBSigCapUtils.domainType(response.mxType.toLowerCase());
                                // domain types 1 and 2 go through single sign-on
                                if (type == 1 ||
                                        type == 2) {
                                    // These flags are static on the login activity, so they are
                                    // reset here before each launch instead of keeping values from
                                    // an earlier login.
                                    SingleSignOnLoginActivity.accountConnected = false;
                                    SingleSignOnLoginActivity.isRegistrationProcess = false;
                                    Intent intent = new Intent(getActivity(), SingleSignOnLoginActivity.class);
                                    intent.putExtra(getString(R.string.view_key), "add account");
                                    intent.putExtra(getString(R.string.registration_key), false);
                                    intent.putExtra(getString(R.string.domain_type),type);
                                    // This path passes the address through
                                    // emailWithStrippedPlusExtension, while the not-recognized
                                    // path below passes the trimmed address unchanged.
                                    intent.putExtra(getString(R.string.email), CBUtil.emailWithStrippedPlusExtension(email));
                                    intent.putExtra(getString(R.string.esc_opt_value), optEsc.isChecked());
                                    // Started from the hosting activity rather than the fragment,
                                    // so the result for request code 1000 arrives in the
                                    // activity's onActivityResult.
                                    getActivity().startActivityForResult(intent, 1000);
                                } else {
                                    //intent login not recognize
                                    Intent intent = new Intent(getActivity(), SigCapEmailNotRecognizeActivity.class);
                                    intent.putExtra(getString(R.string.email), email);
                                    intent.putExtra(getString(R.string.esc_opt_value), optEsc.isChecked());
                                    getActivity().startActivityForResult(intent, 1000);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                showDialog(false);
                                // A failed lookup opens the same not-recognized screen as an
                                // unmatched domain type, so the user sees the same outcome for a
                                // network error and an unknown domain.
                                if (getActivity() == null) return;
                                //intent login not recognize
                                Intent intent = new Intent(getActivity(), SigCapEmailNotRecognizeActivity.class);
                                intent.putExtra(getString(R.string.email), email);
                                intent.putExtra(getString(R.string.esc_opt_value), optEsc.isChecked());
                                getActivity().startActivityForResult(intent, 1000);
                            }
                        });
                    }
                    // Consumes any GO action that got past the duplicate check, whether or not the
                    // address was valid.
                    return true;
                }
                return false;
            }
        });

        setSuggestionUI(view);

        // Needs non-null arguments, and the key here is whatever R.string.action holds, not the
        // literal used in setArguments.
        final String action = getArguments().getString(getString(R.string.action));
        if(action != null && action.equals("add_esc"))
        {
            // The checkbox stays in the hierarchy when its row is hidden, so the callbacks still
            // read its unchanged state.
            view.findViewById(R.id.opt_esc_layout).setVisibility(View.GONE);
        }

        return view;
    }

    private void openCustomTab(String redirectUrl, int contextType) {
        String mUrl = "";

        if(contextType == 4) {

            CBExternalPrincipal yahooPrincipal = CBExternalPrincipalsManager.getInstance().getNetworkPrincipal(50);

            boolean isYahooAccount =
                    yahooPrincipal != null &&
                            !CBUtil.isEmpty(yahooPrincipal.oAuthUserId)
                            ? true
                            : false ;

            if (CBAccountManager.tokenBean != null && !isYahooAccount) {
                SigCapAccountEmailActivity.contextTypeValue = 50;
                mUrl = "https://app.contactsapp.example/externalauth/start?contextId=50&redirectUrl=circlebackauthredirect://&loginHint=" +
                        redirectUrl + "&cb_api=" + CBAccountManager.tokenBean.value;
            }
            else {
                showAlert(R.string.account_maximum_reached, R.string.account_maximum_reached_yahoo);
            }
        }
        if (!CBUtil.isEmpty(mUrl)) {
            JSONObject mPro = new JSONObject();
            try {
                mPro.put("type", "add");
                mPro.put("state", "pass");
                mPro.put("network", "yahoo");
                mPro.put("enableSigCapture", SigCapAccountEmailActivity.optionType.equals("add_esc"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CBAnalytics.getInstance().addMixpanelWithParam("Network Action", mPro);

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            builder.setShowTitle(false);
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            customTabsIntent.launchUrl(getActivity(), Uri.parse(mUrl));
        }
    }

    /**
     * The OK handler is empty because AlertDialog dismisses itself when a button is pressed; the
     * title uses the heavier font and the message the light one.
     */
    private void showAlert(final int title, final int text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).setTitle(CBFont.getMuseo700Font(title)).setMessage(CBFont.getMuseo300Font(text));
        builder.create().show();
    }

    /**
     * Each show creates a new dialog. A hide does nothing when no dialog is showing or when the
     * activity is gone or finishing, and in that case pDialog keeps its reference.
     */
    private void showDialog(boolean isShow) {
        if (isShow) {
            pDialog = ProgressDialog.show(getActivity(), "", CBFont.getMuseo300Font(R.string.loading));
        } else {
            if (pDialog != null && pDialog.isShowing()) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    pDialog.dismiss();
                    pDialog = null;
                }
            }
        }
    }

    /**
     * Declared here but assigned in onCreateView, which must run before the lookup callbacks read
     * it.
     */
    private CheckBox optEsc = null;
    /**
     * Binds each label to this fragment's onClick and then sets all of them to the light font.
     */
    private void setSuggestionUI(View view) {
        suggestionGmail = view.findViewById(R.id.suggestion_gmail);
        suggestionGmail.setOnClickListener(this);

        suggestionOutlook = view.findViewById(R.id.suggestion_outlook);
        suggestionOutlook.setOnClickListener(this);

        suggestionHotmail = view.findViewById(R.id.suggestion_hotmail);
        suggestionHotmail.setOnClickListener(this);

        suggestionYahoo = view.findViewById(R.id.suggestion_yahoo);
        suggestionYahoo.setOnClickListener(this);

        suggestionCircleBack = view.findViewById(R.id.suggestion_circleback);
        suggestionCircleBack.setOnClickListener(this);

        suggestionAstegic = view.findViewById(R.id.suggestion_astegic);
        suggestionAstegic.setOnClickListener(this);

        suggestionAndyCohn = view.findViewById(R.id.suggestion_andycohn);
        suggestionAndyCohn.setOnClickListener(this);

        setSuggestionToNormal();
    }

    /**
     * Resetting every label first means that after a tap only the label just chosen is drawn in
     * the heavier weight.
     */
    private void setSuggestionToNormal() {
        suggestionGmail.setTypeface(CBFont.TYPEFACE.museoSans300());
        suggestionOutlook.setTypeface(CBFont.TYPEFACE.museoSans300());
        suggestionHotmail.setTypeface(CBFont.TYPEFACE.museoSans300());
        suggestionYahoo.setTypeface(CBFont.TYPEFACE.museoSans300());
        suggestionCircleBack.setTypeface(CBFont.TYPEFACE.museoSans300());
        suggestionAstegic.setTypeface(CBFont.TYPEFACE.museoSans300());
        suggestionAndyCohn.setTypeface(CBFont.TYPEFACE.museoSans300());
    }

    /**
     * Replaces everything from the first '@' on with the tapped label's text: with suggestion text
     * S, "jo@gm" becomes "jo" followed by S, and "jo" without '@' also becomes "jo" followed by S.
     */
    @Override
    public void onClick(View v) {
        setSuggestionToNormal();

        String val = "";

        // An id with no matching case leaves val empty, so the text is simply cut at '@'.
        switch (v.getId()) {
            case R.id.suggestion_gmail:
                suggestionGmail.setTypeface(CBFont.TYPEFACE.museoSans500());
                val = getString(R.string.suggestion_gmail);
                break;
            case R.id.suggestion_outlook:
                suggestionOutlook.setTypeface(CBFont.TYPEFACE.museoSans500());
                val = getString(R.string.suggestion_outlook);
                break;
            case R.id.suggestion_hotmail:
                suggestionHotmail.setTypeface(CBFont.TYPEFACE.museoSans500());
                val = getString(R.string.suggestion_hotmail);
                break;
            case R.id.suggestion_yahoo:
                suggestionYahoo.setTypeface(CBFont.TYPEFACE.museoSans500());
                val = getString(R.string.suggestion_yahoo);
                break;
            case R.id.suggestion_circleback:
                suggestionCircleBack.setTypeface(CBFont.TYPEFACE.museoSans500());
                val = getString(R.string.suggestion_circleback);
                break;
            case R.id.suggestion_astegic:
                suggestionAstegic.setTypeface(CBFont.TYPEFACE.museoSans500());
                val = getString(R.string.suggestion_astegic);
                break;
            case R.id.suggestion_andycohn:
                suggestionAndyCohn.setTypeface(CBFont.TYPEFACE.museoSans500());
                val = getString(R.string.suggestion_andycohn);
                break;
        }

        String email = getInitialEmail(editEmail.getText().toString().trim());
        editEmail.setText(String.format("%s%s", email, val));
        // Moves the cursor to the end so the user can keep typing after the filled-in domain.
        editEmail.setSelection(editEmail.getText().length());
    }

    /**
     * Cuts at the first '@': "a@b@c" gives "a", and a string without '@' or an empty string comes
     * back unchanged.
     */
    private String getInitialEmail(String email) {
        String resultEmail = email;

        if (email.contains("@")) {
            resultEmail = email.substring(0, email.indexOf("@"));
        }
        return resultEmail;
    }
}
