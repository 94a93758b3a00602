/*
 * Signs a user in to the app, either with an email and password or by handing off to a single
 * sign-on screen. On the keyboard's Next and Done actions the typed values are checked locally. A
 * valid Done first asks the server whether the account still needs migration, then either shows a
 * reset-password prompt or runs the login request. A successful login stores the account and
 * analytics event, then opens the contacts permission screen or the welcome screen. The three SSO
 * options start SingleSignOnLoginActivity for a result, and onActivityResult closes this screen
 * with RESULT_OK when that flow reports success.
 */
package com.fenratix.circleback;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.fenratix.circleback.bean.CBLoginBean;
import com.fenratix.circleback.bean.UserCheckBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.request.CBAccountRequests;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class LoginActivity extends Activity implements View.OnClickListener{

    /**
     * Request code for the SSO screen; onActivityResult only acts on results carrying this value.
     */
    private static final int RESULT_CODE_LOGIN = 1006;

    private EditText editEmail;
    private EditText editPassword;

    private Button buttonForgot;

    /**
     * Its checked state is read only when an SSO option is tapped, and is passed on as an intent
     * extra.
     */
    private CheckBox optEsc;

    /**
     * This method on activity is called, when it is created.
     *
     * @param savedInstanceState
     *            :Savedinstance state in bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Customized action bar
        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the activity's theme has no action bar, so the styling is
        // skipped in that case.
        if (actionBar != null) {
            actionBar.setTitle(CBFont.forActionBar(R.string.sign_in));
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // set Typeface to title
        TextView textTitle = (TextView) super.findViewById(R.id.sso_title);
        textTitle.setTypeface(CBFont.TYPEFACE.museoSans500());

        ((TextView) super.findViewById(R.id.sso_option_exchange_text)).setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView) super.findViewById(R.id.sso_option_microsoft_text)).setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView) super.findViewById(R.id.txtComingSoon)).setTypeface(CBFont.TYPEFACE.museoSans500());

        // Opens SigCapWelcomeActivity, passing the learn-more string under the action key so that
        // screen can tell why it was opened.
        TextView learnMoreLbl = (TextView) super.findViewById(R.id.sso_learn_more);
        learnMoreLbl.setTypeface(CBFont.TYPEFACE.museoSans300());
        learnMoreLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent welcomeIntent = new Intent(LoginActivity.this, SigCapWelcomeActivity.class);
                welcomeIntent.putExtra(getString(R.string.action), getString(R.string.sso_learn_more));
                LoginActivity.this.startActivity(welcomeIntent);
            }
        });

        ((TextView) super.findViewById(R.id.separator_msg)).setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView) super.findViewById(R.id.txtGoogle)).setTypeface(CBFont.TYPEFACE.getRobotoMedium());

        ((LinearLayout) super.findViewById(R.id.sso_option_exchange)).setOnClickListener(this);
        ((LinearLayout) super.findViewById(R.id.sso_option_microsoft)).setOnClickListener(this);
        ((LinearLayout) super.findViewById(R.id.sso_option_google)).setOnClickListener(this);

        // initial controls
        optEsc = (CheckBox) super.findViewById(R.id.sso_opt_esc);
        optEsc.setTypeface(CBFont.TYPEFACE.museoSans300());

        editEmail = (EditText) super.findViewById(R.id.login_edit_email);
        editEmail.setTypeface(CBFont.TYPEFACE.museoSans300());
        // Prefills the field from the static email held by CBAccountManager when one is set, so a
        // returning user only types the password.
        if (CBAccountManager.email != null) {
            editEmail.setText(CBAccountManager.email);
        }

        // Both fields share the same listener logic. It branches on the IME action id, not on
        // which field fired it.
        editEmail.setOnEditorActionListener(newActionListener());

        editPassword =  (EditText) super.findViewById(R.id.login_edit_password);
        editPassword.setTypeface(CBFont.TYPEFACE.museoSans300());
        editPassword.setOnEditorActionListener(newActionListener());

        // The forgot-password screen receives whatever text is in the email field, without
        // validation, so it may be empty or malformed.
        buttonForgot = (Button) super.findViewById(R.id.login_button_forgot);
        buttonForgot.setTypeface(CBFont.TYPEFACE.museoSans300());
        buttonForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                intent.putExtra("email",editEmail.getText().toString());
                startActivity(intent);
            }
        });
    }

    /**
     * Only these three controls are toggled; the SSO options and the checkbox stay active while a
     * request is running. Every failure path below calls this with true again, and success paths
     * that leave this screen do not.
     */
    private void setUIEnabled(boolean enabled) {
        editEmail.setEnabled(enabled);
        editPassword.setEnabled(enabled);
        buttonForgot.setEnabled(enabled);
    }

    private TextView.OnEditorActionListener newActionListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next validates the email only. Returning true consumes the action, so an input
                // like "abc" keeps focus in the email field and shows a toast instead of moving
                // on.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    String strUsername = editEmail.getText().toString().trim();

                    if (!Patterns.EMAIL_ADDRESS.matcher(strUsername).matches()) {
                        Toast.makeText(LoginActivity.this, CBFont.getMuseo300Font(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    // Gives the password field a Done action, so finishing input there reaches the
                    // login branch below.
                    editPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String strUsername = editEmail.getText().toString().trim();
                    String strPassword = editPassword.getText().toString().trim();

                    // Checks run in a fixed order and only the first failure is shown. The
                    // password is measured after trimming, so "secret1" (7 characters) passes and
                    // "secret" (6) gets the too-short message.
                    if (!Patterns.EMAIL_ADDRESS.matcher(strUsername).matches()) {
                        Toast.makeText(LoginActivity.this, CBFont.getMuseo300Font(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                    } else if (strPassword.isEmpty()) {
                        Toast.makeText(LoginActivity.this, CBFont.getMuseo300Font(R.string.new_password_blank_title), Toast.LENGTH_SHORT).show();
                    } else if (strPassword.length() < 7) {
                        Toast.makeText(LoginActivity.this, CBFont.getMuseo300Font(R.string.new_password_blank_message), Toast.LENGTH_SHORT).show();
                    } else {
                        // start check user existing & login
                        checkUserAndLogin();
                    }

                    // Done is always consumed, valid or not, so the default editor handling does
                    // not run for it.
                    return true;
                }

                // Any other action id falls through to the framework's default handling.
                return false;
            }
        };
    }

    /**
     * Disables the inputs first, so the fields cannot change while the two network calls are in
     * flight. doLogin later reads the same field values again.
     */
    private void checkUserAndLogin() {
        // disable UI
        setUIEnabled(false);

        // determine whether user is migrated or not
        String email = editEmail.getText().toString();

        // The email is sent untrimmed, although validation above used the trimmed value. Both
        // callbacks arrive asynchronously.
        CBAccountRequests.userMigrationCheck(email,
                new Response.Listener<UserCheckBean>() {
                    /**
                     * Handles the migration check result. An existing user who
                     * is not migrated yet is asked to reset the password,
                     * everyone else proceeds with the login.
                     *
                     * @param bean
                     *            : In UserCheckBean, class a setter method
                     *            implemented that will return resMessage,
                     *            userExist, isMigrated
                     */
                    @Override
                    public void onResponse(UserCheckBean bean) {
                        // check whether user already exist
                        if (bean.isMigrated || !bean.userExist) {
                            // user migrated or unknown, proceed with login
                            doLogin();
                        }
                        else {
                            // Reached only when the user exists and is not migrated. The dialog
                            // cannot be cancelled, and the inputs stay disabled, so OK is the only
                            // way forward.
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setMessage(CBFont.getMuseo300Font(R.string.reset_password_message_email))
                                    .setCancelable(false)
                                    .setTitle(CBFont.getMuseo700Font(String.format(getString(R.string.reset_password))))
                                    .setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            switch (whichButton) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // redirect to password reset screen
                                                    Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                                                    startActivity(intent);
                                                    // Finishing here means this login screen is not on
                                                    // the back stack behind the reset-password screen.
                                                    finish();

                                                    break;

                                                default:
                                                    break;
                                            }
                                        }
                                    }).show();
                        }
                    }
                },
                /**
                 * This method will be called to handle error. It will show
                 * a network error toast and enable the UI again.
                 *
                 * @param error
                 *            : In Error, a parameter contains the error
                 *            message.
                 */
                new Response.ErrorListener() {
                    // A failed migration check stops the flow entirely. No login is tried, and the
                    // user can retry once the UI is re-enabled.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("log.circleback", "user check email: \n"
                                + error.toString());

                        Toast.makeText(getApplicationContext(), "Network error", Toast.LENGTH_LONG).show();

                        setUIEnabled(true);
                    }
                });
    }

    /**
     * Expects the UI to be disabled already by checkUserAndLogin. The offline early return
     * therefore has to re-enable it itself.
     */
    private void doLogin() {
        // check internet status
        if (!CBUtil.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), "Network error", Toast.LENGTH_LONG).show();
            setUIEnabled(true);
            return;
        }

        // start user login
        CBAccountRequests.getUsersLogin(editEmail.getText().toString(), editPassword.getText().toString(),
                new Response.Listener<CBLoginBean>() {
                    @Override
                    public void onResponse(CBLoginBean response) {
                        // handle response, no data return from server
                        if(response == null) {
                            // invalid login
                            Toast.makeText(getApplicationContext(), "Invalid username or password", Toast.LENGTH_LONG).show();

                            setUIEnabled(true);
                        } else {
                            // valid login
                            // login successfully
                            CBAccountManager.loginSuccess(response.token,
                                                editEmail.getText().toString(), editPassword.getText().toString());
                            // add sync account to system
                            CBAccountManager.addSyncAccount(LoginActivity.this);
                            // mark account signed in with custom account
                            CBPreferences.saveSignedInWithSSO(false);

                            //log this signin to mixpanel
                            JSONObject properties = new JSONObject();
                            // A failure to build the properties is only printed. The analytics
                            // event is still sent, possibly with an empty object.
                            try {
                                properties.put("type", "custom");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            CBAnalytics.getInstance().addMixpanelWithParam("account signin successfully",
                                    properties);

                            //For Build version 23 or higher
                            if ((Build.VERSION.SDK_INT >= 23)
                                    && (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_CONTACTS)
                                    != PackageManager.PERMISSION_GRANTED)) {
                                // request contacts access permission
                                Intent contactsAccessIntent = new Intent(LoginActivity.this, ContactsAccessActivity.class);
                                // The caller name extra lets ContactsAccessActivity tell it was
                                // opened from the login flow.
                                contactsAccessIntent.putExtra("CALLED_CLASS_NAME", "Login");
                                startActivity(contactsAccessIntent);

                                // enable login UI
                                setUIEnabled(true);
                            } else {
                                // access permission granted
                                // navigate to welcome screen
                                Intent intent = new Intent(LoginActivity.this, WelcomeActivity.class);
                                startActivity(intent);
                                // RESULT_OK is set before finish so that whoever started this
                                // activity for a result sees the success.
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }
                    }
                },
                // handle errors
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // A 401 can arrive as an AuthFailureError or as a ServerError carrying
                        // status 401. Both are reported to the user as bad credentials rather than
                        // a network problem.
                        if (error instanceof AuthFailureError ||
                            (error instanceof ServerError && error.networkResponse.statusCode == 401)) {
                            // authentication error, invalid user name or password
                            Log.d("log.circleback", "Invalid username or password: "
                                    + error.toString());

                            Toast.makeText(getApplicationContext(), "Invalid username or password", Toast.LENGTH_LONG).show();
                        }
                        else if( error instanceof NoConnectionError &&
                                error.getMessage().contains("authentication")) {
                            // authentication error, invalid user name or password
                            Log.d("log.circleback", "Invalid username or password: "
                                    + error.toString());

                            Toast.makeText(getApplicationContext(), "Invalid username or password", Toast.LENGTH_LONG).show();
                        }
                        else {
                            Log.e("log.circleback", "Login error: \n"
                                    + error.toString());

                            Toast.makeText(getApplicationContext(), "Network error", Toast.LENGTH_LONG).show();
                        }

                        // Runs for every error branch so the user can correct the input and try
                        // again.
                        setUIEnabled(true);
                    }
                });
    }

    /**
     * Handle button click events
     */
    @Override
    public void onClick(View v) {

        // The three SSO rows share this handler and differ only in the domain type they pass.
        if (v.getId() ==R.id.sso_option_exchange ||
                v.getId() == R.id.sso_option_microsoft ||
                v.getId() == R.id.sso_option_google) {

            // check internet status
            if (!CBUtil.isNetworkAvailable()) {
                // When offline this returns with no toast, so the tap has no visible effect.
                return;
            }
            
            // login with SSO selected
            // mark account used with SSO
            CBPreferences.saveSignedInWithSSO(true);

            // navigate to Single Sign On Login screen
            SingleSignOnLoginActivity.isRegistrationProcess = true;
            Intent ssoLoginIntent = new Intent(LoginActivity.this, SingleSignOnLoginActivity.class);
            ssoLoginIntent.putExtra(getString(R.string.view_key), "login");
            ssoLoginIntent.putExtra(getString(R.string.registration_key), true);
            // domain type: 1 = Google, 2 = Microsoft, 3 = Exchange
            switch (v.getId()) {
                case R.id.sso_option_google:
                    ssoLoginIntent.putExtra(getString(R.string.domain_type), 1);
                    break;
                case R.id.sso_option_microsoft:
                    ssoLoginIntent.putExtra(getString(R.string.domain_type), 2);
                    break;
                case R.id.sso_option_exchange:
                    ssoLoginIntent.putExtra(getString(R.string.domain_type), 3);
                    break;
            }

            // pass whether the Exchange Service Command option is checked
            ssoLoginIntent.putExtra(getString(R.string.esc_opt_value), optEsc.isChecked());

            // Started for a result so onActivityResult can close this screen once SSO sign-in
            // completes.
            startActivityForResult(ssoLoginIntent, RESULT_CODE_LOGIN);
        }
    }

    /**
     * This method on activity called when activity is finished.
     *
     * @param requestCode
     *            :request code
     * @param resultCode
     *            :result code
     * @param data
     *            :data in bundle
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // login private circleback succeed
        if (requestCode == RESULT_CODE_LOGIN
                && (resultCode == Activity.RESULT_OK ||
                     SingleSignOnLoginActivity.accountConnected)) {
            // Clears the static flag so a later, unrelated result cannot be mistaken for success.
            SingleSignOnLoginActivity.accountConnected = false;
            // Passes success on to this activity's own caller before closing.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * This method on activity is called on back button click
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
