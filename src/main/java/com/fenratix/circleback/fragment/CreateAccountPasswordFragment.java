/*
 * Takes the email from the fragment arguments and a password from the field, then creates the
 * account when the keyboard's Next action is pressed. A password that is empty or shorter than
 * seven characters after trimming gets a toast; otherwise a progress dialog is shown and postUsers
 * is sent. On success it records the login and sync account, resets the signed-in-with-SSO flag,
 * hides the keyboard, logs analytics events, opens WelcomeActivity, and finishes the host activity
 * with RESULT_OK. A null response or a ServerError is reported as an existing email, and any other
 * error as a network error. The terms and policy labels open TermsAndPrivacyPolicyActivity with
 * different action extras.
 */
package com.fenratix.circleback.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.fenratix.circleback.CBApplication;
import com.fenratix.circleback.R;
import com.fenratix.circleback.TermsAndPrivacyPolicyActivity;
import com.fenratix.circleback.WelcomeActivity;
import com.fenratix.circleback.bean.CBLoginBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.request.CBAccountRequests;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.facebook.appevents.AppEventsLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountPasswordFragment extends Fragment implements View.OnClickListener {
    /**
     * Set by showDialog(true) before sign-up, and cleared by showDialog(false) on every result
     * path of doSignUp.
     */
    private ProgressDialog pDialog = null;
    private String email;
    private EditText editPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_account_password, container, false);

        // The fragment needs arguments with this key; if getArguments() returned null, this call
        // would throw a NullPointerException.
        email = getArguments().getString(getString(R.string.email));

        editPassword = (EditText) rootView.findViewById(R.id.ca_password);
        editPassword.setTypeface(CBFont.TYPEFACE.museoSans300());
        SpannableString ss = new SpannableString(CBApplication.getInstance().getResources().getString(R.string.ca_create_password));
        // Spans characters 17 up to, but not including, 48 of the hint; the string must be at
        // least 48 characters long or setSpan throws IndexOutOfBoundsException.
        ss.setSpan(new CBFont(CBFont.TYPEFACE.museoSans300Italic()), 17, 48, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // AbsoluteSizeSpan takes pixels by default, so 12dp is converted using the screen density
        // first.
        ss.setSpan(new AbsoluteSizeSpan((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics())), 17, 48, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        editPassword.setHint(ss);
        editPassword.setOnEditorActionListener(newActionListener());

        TextView proceed = (TextView) rootView.findViewById(R.id.ca_proceed_text);
        proceed.setTypeface(CBFont.TYPEFACE.museoSans300());

        TextView terms = (TextView) rootView.findViewById(R.id.ca_terms_text);
        terms.setTypeface(CBFont.TYPEFACE.museoSans700());
        // Both the terms and the policy labels share this fragment's onClick, which picks the
        // action extra by view id.
        rootView.findViewById(R.id.ca_terms_text).setOnClickListener(this);

        TextView and = (TextView) rootView.findViewById(R.id.ca_and_text);
        and.setTypeface(CBFont.TYPEFACE.museoSans300());

        TextView policy = (TextView) rootView.findViewById(R.id.ca_policy_text);
        policy.setTypeface(CBFont.TYPEFACE.museoSans700());
        rootView.findViewById(R.id.ca_policy_text).setOnClickListener(this);

        return rootView;
    }

    private TextView.OnEditorActionListener newActionListener() {
        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every Next path returns true, so focus never leaves the password field, even
                // when sign-up starts.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    String password = editPassword.getText().toString().trim();
                    // The length checks use the trimmed text; for example "  abc  " trims to 3
                    // characters and gets the second toast. The request itself reads the field
                    // text again without trimming.
                    if (password.isEmpty()) {
                        Toast.makeText(getActivity(), CBFont.getMuseo300Font(R.string.new_password_blank_title), Toast.LENGTH_SHORT).show();
                    } else if (password.length() < 7) {
                        Toast.makeText(getActivity(), CBFont.getMuseo300Font(R.string.new_password_blank_message), Toast.LENGTH_SHORT).show();
                    } else {
                        // The dialog must appear before doSignUp, because each exit path there
                        // calls showDialog(false).
                        showDialog(true);
                        doSignUp();
                    }
                    return true;
                }
                return false;
            }
        };
        return editorActionListener;
    }

    private void doSignUp() {
        // The offline branch dismisses the dialog that was just shown before returning, so it does
        // not stay on screen.
        if (!CBUtil.isNetworkAvailable()) {
            showDialog(false);
            Toast.makeText(getActivity(), "Network error", Toast.LENGTH_LONG).show();
            return;
        }

        CBAccountRequests.postUsers(email, editPassword.getText().toString(),
                new Response.Listener<CBLoginBean>() {
                    @Override
                    public void onResponse(CBLoginBean response) {
                        // Returns early once the fragment is detached, because every later step
                        // needs the activity.
                        if (getActivity() == null) return;

                        // A null body is treated as the email already being registered.
                        if (response == null) {
                            showDialog(false);
                            Toast.makeText(getActivity(), "Email address already exists", Toast.LENGTH_LONG).show();
                        } else {
                            // The account flags and login are stored, and the sync account is
                            // added, before the activity finishes, so WelcomeActivity starts with
                            // the account already set up.
                            CBAccountManager.isCreateAccount = true;
                            CBPreferences.saveCBAccountCreated(true);
                            CBAccountManager.loginSuccess(response.token, email, editPassword.getText().toString());
                            CBAccountManager.addSyncAccount(getActivity());
                            CBPreferences.saveSignedInWithSSO(false);
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editPassword.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                            showDialog(false);

                            // The "type" property is "custom", which marks this as a password
                            // sign-up in the analytics event.
                            JSONObject properties = new JSONObject();
                            try {
                                properties.put("type", "custom");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            CBAnalytics.getInstance().addMixpanelWithParam("account created successfully", properties);
                            Intent i = new Intent(getActivity(), WelcomeActivity.class);
                            startActivity(i);
                            // RESULT_OK tells the activity that started the host that the account
                            // was created, and finish then closes the password screen.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();

                            // Track account created on Facebook
                            AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
                            logger.logEvent("onboarding account created");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The dialog is dismissed before the detached check, so the attempt
                        // happens even if the fragment is gone.
                        showDialog(false);
                        Log.e("log.circleback", "Error in create account: " + error.getClass() + " \n" + error.toString());
                        if (getActivity() == null) return;
                        // Any ServerError is shown as an existing email; every other VolleyError
                        // type is shown as a network error.
                        if (error instanceof ServerError) {
                            Toast.makeText(getActivity(), "Email address already exists", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "Network error", Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
    }

    @Override
    public void onClick(View view) {
        // Both cases open the same activity and differ only in the action extra: terms or
        // privacy_policy.
        switch (view.getId()) {
            case R.id.ca_terms_text:
                Intent i = new Intent(getActivity(), TermsAndPrivacyPolicyActivity.class);
                i.putExtra(getString(R.string.action), getString(R.string.terms));
                startActivity(i);
                break;
            case R.id.ca_policy_text:
                Intent intent = new Intent(getActivity(), TermsAndPrivacyPolicyActivity.class);
                intent.putExtra(getString(R.string.action), getString(R.string.privacy_policy));
                startActivity(intent);
                break;
        }
    }

    /**
     * Same contract as in the email step: true always creates a new dialog, and false dismisses
     * only a showing dialog on a live activity.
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
