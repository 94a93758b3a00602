/*
 * Collects an email address for account creation, offers one-tap domain suggestions, and on the
 * keyboard's Next action validates the address and looks up its domain type over the network. Each
 * suggestion click keeps the part typed before the first '@' and appends the chosen suggestion
 * string, highlighting only that label. The lookup shows a progress dialog, then either opens a
 * benefits dialog (domain types 1, 2 or 3) or starts CreateAccountPasswordActivity for result with
 * the email as an extra. A failed lookup also falls back to the password screen. The progress
 * dialog lives in the shared pDialog field, which showDialog creates and clears.
 */
package com.fenratix.circleback.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.CreateAccountPasswordActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.SigCapWelcomeActivity;
import com.fenratix.circleback.bean.CBEmailDomainBean;
import com.fenratix.circleback.request.CBAccountRequests;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBSigCapUtils;
import com.fenratix.circleback.util.CBUtil;
import com.fenratix.circleback.widgets.CBBenefitsCreateAccountDialog;

public class CreateAccountFragment extends Fragment implements View.OnClickListener {

    private EditText editEmail;

    /**
     * Each suggestion label is found in setSuggestionUI and uses this fragment as its click
     * listener, so onClick must tell them apart by view id.
     */
    private TextView suggestionGmail = null;
    private TextView suggestionOutlook = null;
    private TextView suggestionHotmail = null;
    private TextView suggestionYahoo = null;
    private TextView suggestionCircleBack = null;
    private TextView suggestionAstegic = null;
    private TextView suggestionAndyCohn = null;

    /**
     * Its checked state is read only when the lookup result opens the benefits dialog, and is
     * passed into that dialog.
     */
    private CheckBox optEsc = null;
    /**
     * Holds the dialog between showDialog(true) and showDialog(false); it is reset to null only
     * after a successful dismiss.
     */
    private ProgressDialog pDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_account, container, false);

        editEmail = (EditText) rootView.findViewById(R.id.ca_email);
        editEmail.setTypeface(CBFont.TYPEFACE.museoSans300());
        // Submitting with the keyboard's Next action is the only path into doLookup.
        editEmail.setOnEditorActionListener(newActionListener());

        // Opens SigCapWelcomeActivity with the "action" extra set to the sso_learn_more string, so
        // that screen can tell why it was opened.
        TextView ssoLearnMore = (TextView) rootView.findViewById(R.id.sso_learn_more);
        ssoLearnMore.setTypeface(CBFont.TYPEFACE.museoSans300());
        ssoLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SigCapWelcomeActivity.class);
                intent.putExtra(getString(R.string.action), getString(R.string.sso_learn_more));
                startActivity(intent);
            }
        });

        optEsc = (CheckBox) rootView.findViewById(R.id.sso_opt_esc);
        optEsc.setTypeface(CBFont.TYPEFACE.museoSans300());

        // Must run after inflation, because it looks up the suggestion labels in rootView and sets
        // their default typeface.
        setSuggestionUI(rootView);
        return rootView;
    }

    private TextView.OnEditorActionListener newActionListener() {
        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Next is handled; any other action returns false so the editor keeps its
                // default behaviour.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    String email = editEmail.getText().toString().trim();
                    if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        doLookup(email);
                        // Returns false after starting the lookup, so the Next action is not
                        // consumed and the editor still performs its default handling.
                        return false;
                    }

                    Toast.makeText(getActivity(), CBFont.getMuseo300Font(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                    // Returns true for an invalid address, which consumes the action and keeps the
                    // user on the email field.
                    return true;
                }
                return false;
            }
        };
        return editorActionListener;
    }

    private void doLookup(final String email) {
        // Without a network it returns silently: no progress dialog, toast or navigation.
        if (!CBUtil.isNetworkAvailable()) return;

        // Both the success and error listeners dismiss this dialog before navigating.
        showDialog(true);

        CBAccountRequests.getDomainType(email,
                new Response.Listener<CBEmailDomainBean>() {
                    @Override
                    public void onResponse(CBEmailDomainBean response) {
                        String domain = response.mxType;
                        showDialog(false);

                        // The mxType from the response is lower-cased before classification, so
                        // the mapping in CBSigCapUtils.domainType sees one case only.
                        int domainType = CBSigCapUtils.domainType(domain.toLowerCase());
                        boolean isSSO = (domainType == 1 || domainType == 2 || domainType == 3);
                        if (isSSO) {
                            CBBenefitsCreateAccountDialog dialog = new CBBenefitsCreateAccountDialog(getActivity(), domainType, email, optEsc.isChecked());
                            // The dialog is shown only while the host activity is not finishing,
                            // so it is never attached to a window that is going away.
                            if (!getActivity().isFinishing()) {
                                dialog.show();
                            }
                        } else {
                            Intent i = new Intent(getActivity(), CreateAccountPasswordActivity.class);
                            i.putExtra(getString(R.string.email), email);
                            // Started through the activity rather than the fragment, so result
                            // code 2 arrives in the activity's onActivityResult.
                            getActivity().startActivityForResult(i, 2);
                            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any lookup failure takes the same path as an unmatched domain type, so a
                        // failed request still lets the user continue with a password.
                        showDialog(false);
                        Intent i = new Intent(getActivity(), CreateAccountPasswordActivity.class);
                        i.putExtra(getString(R.string.email), email);
                        getActivity().startActivityForResult(i, 2);
                        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                    }
                }
        );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Binds all seven suggestion labels to this fragment's onClick, then resets them all to the
     * regular weight.
     */
    private void setSuggestionUI(View rootView) {
        suggestionGmail = (TextView) rootView.findViewById(R.id.suggestion_gmail);
        suggestionGmail.setOnClickListener(this);
        suggestionOutlook = (TextView) rootView.findViewById(R.id.suggestion_outlook);
        suggestionOutlook.setOnClickListener(this);
        suggestionHotmail = (TextView) rootView.findViewById(R.id.suggestion_hotmail);
        suggestionHotmail.setOnClickListener(this);
        suggestionYahoo = (TextView) rootView.findViewById(R.id.suggestion_yahoo);
        suggestionYahoo.setOnClickListener(this);
        suggestionCircleBack = (TextView) rootView.findViewById(R.id.suggestion_circleback);
        suggestionCircleBack.setOnClickListener(this);
        suggestionAstegic = (TextView) rootView.findViewById(R.id.suggestion_astegic);
        suggestionAstegic.setOnClickListener(this);
        suggestionAndyCohn = (TextView) rootView.findViewById(R.id.suggestion_andycohn);
        suggestionAndyCohn.setOnClickListener(this);
        setSuggestionToNormal();

    }

    private void setSuggestionToNormal() {
        suggestionGmail.setTypeface(CBFont.TYPEFACE.museoSans300());
        suggestionOutlook.setTypeface(CBFont.TYPEFACE.museoSans300());
        suggestionHotmail.setTypeface(CBFont.TYPEFACE.museoSans300());
        suggestionYahoo.setTypeface(CBFont.TYPEFACE.museoSans300());
        suggestionCircleBack.setTypeface(CBFont.TYPEFACE.museoSans300());
        suggestionAstegic.setTypeface(CBFont.TYPEFACE.museoSans300());
        suggestionAndyCohn.setTypeface(CBFont.TYPEFACE.museoSans300());
    }

    @Override
    public void onClick(View view) {
        // Resetting every label first, then making the tapped one heavier, keeps at most one
        // suggestion highlighted.
        setSuggestionToNormal();

        // Starts empty, so a click from an unmatched id leaves only the local part in the field.
        String suggEmail = "";
        switch (view.getId()) {
            case R.id.suggestion_gmail:
                suggestionGmail.setTypeface(CBFont.TYPEFACE.museoSans500());
                suggEmail = getString(R.string.suggestion_gmail);
                break;
            case R.id.suggestion_outlook:
                suggestionOutlook.setTypeface(CBFont.TYPEFACE.museoSans500());
                suggEmail = getString(R.string.suggestion_outlook);
                break;
            case R.id.suggestion_hotmail:
                suggestionHotmail.setTypeface(CBFont.TYPEFACE.museoSans500());
                suggEmail = getString(R.string.suggestion_hotmail);
                break;
            case R.id.suggestion_yahoo:
                suggestionYahoo.setTypeface(CBFont.TYPEFACE.museoSans500());
                suggEmail = getString(R.string.suggestion_yahoo);
                break;
            case R.id.suggestion_circleback:
                suggestionCircleBack.setTypeface(CBFont.TYPEFACE.museoSans500());
                suggEmail = getString(R.string.suggestion_circleback);
                break;
            case R.id.suggestion_astegic:
                suggestionAstegic.setTypeface(CBFont.TYPEFACE.museoSans500());
                suggEmail = getString(R.string.suggestion_astegic);
                break;
            case R.id.suggestion_andycohn:
                suggestionAndyCohn.setTypeface(CBFont.TYPEFACE.museoSans500());
                suggEmail = getString(R.string.suggestion_andycohn);
                break;
        }

        String initialEmail = getInitialEmail(editEmail.getText().toString().trim());
        editEmail.setText(String.format("%s%s", initialEmail, suggEmail));
        // Moves the cursor to the end of the rebuilt address so typing continues after the domain.
        editEmail.setSelection(editEmail.getText().length());
    }

    /**
     * Returns everything before the first '@', so "a@b@c" gives "a"; text without '@', including
     * an empty string, comes back unchanged.
     */
    private String getInitialEmail(String email) {
        if (!email.contains("@")) {
            return email;
        } else {
            return email.substring(0, email.indexOf("@"));
        }
    }

    /**
     * Passing true always creates a new dialog and overwrites pDialog. Passing false dismisses
     * only a showing dialog whose activity is present and not finishing; otherwise the field is
     * left as it is.
     */
    private void showDialog(boolean showDialog) {
        if (showDialog) {
            pDialog = ProgressDialog.show(getActivity(), "", CBFont.getMuseo300Font(R.string.loading));
        } else {
            if (pDialog != null && pDialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
                pDialog.dismiss();
                pDialog = null;
            }
        }
    }
}
