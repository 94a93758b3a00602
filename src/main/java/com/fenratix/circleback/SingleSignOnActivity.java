/*
 * Builds the sign-up options: onCreate sets the fonts, wires each tappable view to onClick and
 * puts AnalyzeContactsFragment into analyze_container. That fragment calls onAnalyzeComplete,
 * which swaps in the results fragment. onClick finds the option by view id and starts the matching
 * screen. SSO, login and create account are started for result with RESULT_CODE_SSO, and
 * onActivityResult closes this screen when any of them succeeds. The SSO path shares static flags
 * with SingleSignOnLoginActivity: isRegistrationProcess is set before launching it, and
 * accountConnected is read and cleared on return.
 */
package com.fenratix.circleback;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenratix.circleback.fragment.AnalyzeContactsFragment;
import com.fenratix.circleback.fragment.AnalyzeResultsFragment;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up screen offering SSO providers, login, account creation, terms and policy; reports
 * RESULT_OK to its caller once a launched flow succeeds. The onboarding's analyze button leads
 * here, so the address book is analyzed first and its counts are shown above the options.
 */
public class SingleSignOnActivity extends Activity implements View.OnClickListener,
        AnalyzeContactsFragment.AnalyzeCompleteListener {

    /**
     * The one request code used for the SSO, login and create-account flows, so onActivityResult
     * handles all three alike.
     */
    private final int RESULT_CODE_SSO = 1001;

    /**
     * Read only when an SSO option is tapped; its checked state is sent to the login screen as the
     * esc_opt_value extra.
     */
    private CheckBox optEsc = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_sign_on);

        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

        TextView value = (TextView) findViewById(R.id.sso_title);
        value.setTypeface(CBFont.TYPEFACE.museoSans500());

        value = (TextView) findViewById(R.id.sso_option_exchange_text);
        value.setTypeface(CBFont.TYPEFACE.museoSans500());

        value = (TextView) findViewById(R.id.sso_option_microsoft_text);
        value.setTypeface(CBFont.TYPEFACE.museoSans500());

        value = (TextView) findViewById(R.id.sso_option_google_text);
        value.setTypeface(CBFont.TYPEFACE.getRobotoMedium());

        value = (TextView) findViewById(R.id.sso_option_or_text);
        value.setTypeface(CBFont.TYPEFACE.museoSans700());

        value = (TextView) findViewById(R.id.sso_option_email_text);
        value.setTypeface(CBFont.TYPEFACE.museoSans500());

        value = (TextView) findViewById(R.id.highlighter_one);
        value.setTypeface(CBFont.TYPEFACE.museoSans700());
        value = (TextView) findViewById(R.id.onboarding_login);
        value.setTypeface(CBFont.TYPEFACE.museoSans700());
        value.setOnClickListener(this);

        value = (TextView) findViewById(R.id.highlighter_two);
        value.setTypeface(CBFont.TYPEFACE.museoSans700());
        value = (TextView) findViewById(R.id.onboarding_terms);
        value.setTypeface(CBFont.TYPEFACE.museoSans700());
        value.setOnClickListener(this);

        value = (TextView) findViewById(R.id.onboarding_and);
        value.setTypeface(CBFont.TYPEFACE.museoSans300());

        value = (TextView) findViewById(R.id.onboarding_policy);
        value.setTypeface(CBFont.TYPEFACE.museoSans700());
        value.setOnClickListener(this);

        value = (TextView) findViewById(R.id.ssoComingSoon);
        value.setTypeface(CBFont.TYPEFACE.museoSans300());

        value = (TextView) findViewById(R.id.sso_learn_more);
        value.setTypeface(CBFont.TYPEFACE.museoSans300());
        value.setOnClickListener(this);

        final LinearLayout layoutExchange = (LinearLayout) findViewById(R.id.sso_option_exchange);//no click listener on the Exchange option

        final LinearLayout layoutMicrosoft = (LinearLayout) findViewById(R.id.sso_option_microsoft);//set click events on sign in options
        layoutMicrosoft.setOnClickListener(this);

        final LinearLayout layoutGoogle = (LinearLayout) findViewById(R.id.sso_option_google);//set click events on sign in options
        layoutGoogle.setOnClickListener(this);

        final LinearLayout layoutEmail = (LinearLayout) findViewById(R.id.sso_option_email);//set click events on sign in options
        layoutEmail.setOnClickListener(this);

        optEsc = (CheckBox)findViewById(R.id.sso_opt_esc);
        optEsc.setTypeface(CBFont.TYPEFACE.museoSans300());

        // Added only on a fresh start; on recreation the framework restores whichever analyze or
        // results fragment was showing.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.analyze_container, new AnalyzeContactsFragment()).commit();
        }
    }//onCreate(Bundle)

    @Override
    public void onAnalyzeComplete() {
        // The analysis ends on an animation, which may finish after this screen was left.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // commitAllowingStateLoss lets the swap go through even if state was already saved.
        // executePendingTransactions attaches the results fragment at once, so appear() runs on a
        // fragment that is already in place.
        AnalyzeResultsFragment results = new AnalyzeResultsFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.analyze_container, results).commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();
        results.appear();
    }

    @Override
    public void onClick(View view) {
        Intent ssoIntent;
        int i = view.getId();
        if (i == R.id.sso_option_exchange || i == R.id.sso_option_microsoft || i == R.id.sso_option_google) {
            // When offline, the tap is ignored with no message and no flags are changed.
            if (!CBUtil.isNetworkAvailable()) {
                return;
            }

            // Both flags are set before the launch: the preference persists, and the static field
            // is read by SingleSignOnLoginActivity.
            CBPreferences.saveSignedInWithSSO(true);
            SingleSignOnLoginActivity.isRegistrationProcess = true;
            ssoIntent = new Intent(this, SingleSignOnLoginActivity.class);
            ssoIntent.putExtra(getString(R.string.view_key), "sso");
            ssoIntent.putExtra(getString(R.string.registration_key), true);
            // Maps the tapped option to domain_type: Google gives 1, Microsoft gives 2 and
            // Exchange gives 3. Because the outer check allows only these three ids, the default
            // branch is never reached.
            switch (view.getId()) {
                case R.id.sso_option_google:
                    ssoIntent.putExtra(getString(R.string.domain_type), 1);
                    break;
                case R.id.sso_option_microsoft:
                    ssoIntent.putExtra(getString(R.string.domain_type), 2);
                    break;
                case R.id.sso_option_exchange:
                    ssoIntent.putExtra(getString(R.string.domain_type), 3);
                    break;
                default:
                    break;
            }
            ssoIntent.putExtra(getString(R.string.esc_opt_value), optEsc.isChecked());
            startActivityForResult(ssoIntent, RESULT_CODE_SSO);
        } else if (i == R.id.onboarding_login) {
            JSONObject params = new JSONObject();
            try {
                // Tags the shared "onboarding action" analytics event so a login tap can be told
                // apart from create account.
                params.put("type", "sso sign in");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CBAnalytics.getInstance().addMixpanelWithParam("onboarding action", params);
            ssoIntent = new Intent(this, LoginActivity.class);
            startActivityForResult(ssoIntent, RESULT_CODE_SSO);
            // Called right after startActivityForResult so that the launch uses the bottom slide
            // animation.
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        } else if (i == R.id.onboarding_terms) {
            ssoIntent = new Intent(this, TermsAndPrivacyPolicyActivity.class);
            ssoIntent.putExtra(getString(R.string.action), getString(R.string.terms));
            startActivity(ssoIntent);
        } else if (i == R.id.onboarding_policy) {
            ssoIntent = new Intent(this, TermsAndPrivacyPolicyActivity.class);
            ssoIntent.putExtra(getString(R.string.action), getString(R.string.privacy_policy));
            startActivity(ssoIntent);
        } else if (i == R.id.sso_option_email) {
            JSONObject params = new JSONObject();
            try {
                params.put("type", "sso create account");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CBAnalytics.getInstance().addMixpanelWithParam("onboarding action", params);
            ssoIntent = new Intent(this, CreateAccountActivity.class);
            startActivityForResult(ssoIntent, RESULT_CODE_SSO);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        } else if (i == R.id.sso_learn_more) {
            // The action extra is not empty, so SigCapWelcomeActivity skips its ESC educational
            // screen.
            ssoIntent = new Intent(this, SigCapWelcomeActivity.class);
            ssoIntent.putExtra(getString(R.string.action), getString(R.string.sso_learn_more));
            startActivity(ssoIntent);
        }
    }//onClick(View)

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The screen also closes when the result is not RESULT_OK but the static accountConnected
        // flag was set. The flag is then reset so that a later return is not mistaken for a
        // connection.
        if (RESULT_CODE_SSO == requestCode && (resultCode == Activity.RESULT_OK || SingleSignOnLoginActivity.accountConnected))
        {
            SingleSignOnLoginActivity.accountConnected = false;
            setResult(Activity.RESULT_OK);
            finish();
        }
    }//onActivityResult(int, int, Intent)

    public void onBackPressed() {
        super.onBackPressed();
    }//onBackPressed()

}//SingleSignOnActivity{}
