/*
 * Shows a re-login screen that signs the user back in either with email and password or through
 * single sign-on, then closes with RESULT_OK once a new session exists. The password path runs
 * from the keyboard action listener, through field checks, into doLogin, whose Volley callbacks
 * store the token, add the sync account and go on to either the contacts-permission screen or the
 * welcome screen. The SSO path starts SingleSignOnLoginActivity for a result, and onActivityResult
 * closes this screen when that result reports success. The options menu offers logout, or a
 * support dialog that zips logs off the main thread and opens an email chooser with them attached.
 * Back is swallowed, so the user leaves only through login or logout.
 */
package com.fenratix.circleback;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.fenratix.circleback.bean.CBLoginBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.request.CBAccountRequests;
import com.fenratix.circleback.util.CBBackupLog;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBLog;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBSyncLog;
import com.fenratix.circleback.util.CBUtil;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements OnClickListener so the three SSO option rows share one handler, which tells them
 * apart by view id.
 */
public class ReAuthLoginActivity extends Activity implements View.OnClickListener {

    /**
     * Request code passed to startActivityForResult for the SSO screen and checked again in
     * onActivityResult; only results carrying it can close this screen.
     */
    private static final int RESULT_CODE_LOGIN  = 1007;

    private EditText    editEmail;
    private EditText    editPassword;
    private Button      buttonForgot;

    /**
     * Its checked state is read only at the moment an SSO row is tapped and is forwarded to the
     * SSO screen as an extra.
     */
    private CheckBox optEsc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pre-fills the email from CBAccountManager.email when it is set, so usually only the
        // password has to be typed.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reauth_login);
        ActionBar actionBar = this.getActionBar();
        if(actionBar != null) {
            actionBar.setTitle(CBFont.forActionBar(R.string.log_back_in));
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        ((TextView)findViewById(R.id.title_message)).setTypeface(CBFont.TYPEFACE.museoSans500());

        // SSO stuff
        TextView textView = (TextView) findViewById(R.id.sso_title);
        textView.setTypeface(CBFont.TYPEFACE.museoSans500());
        textView = (TextView) findViewById(R.id.sso_option_exchange_text);
        textView.setTypeface(CBFont.TYPEFACE.museoSans500());
        textView = (TextView) findViewById(R.id.sso_option_microsoft_text);
        textView.setTypeface(CBFont.TYPEFACE.museoSans500());
        textView = (TextView) findViewById(R.id.sso_option_google_text);
        textView.setTypeface(CBFont.TYPEFACE.getRobotoMedium());
        textView = (TextView) findViewById(R.id.sso_learn_more);
        textView.setTypeface(CBFont.TYPEFACE.museoSans300());
        // Opens SigCapWelcomeActivity with the action extra set to the learn-more string, which is
        // what that screen receives as the reason it was opened.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReAuthLoginActivity.this, SigCapWelcomeActivity.class);
                intent.putExtra(getString(R.string.action), getString(R.string.sso_learn_more));
                startActivity(intent);
            }
        });
        textView = (TextView) findViewById(R.id.separator_msg);
        textView.setTypeface(CBFont.TYPEFACE.museoSans500());

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.sso_option_exchange);
        linearLayout.setOnClickListener(this);
        linearLayout = (LinearLayout) findViewById(R.id.sso_option_microsoft);
        linearLayout.setOnClickListener(this);
        linearLayout = (LinearLayout) findViewById(R.id.sso_option_google);
        linearLayout.setOnClickListener(this);

        optEsc = (CheckBox) findViewById(R.id.sso_opt_esc);
        optEsc.setTypeface(CBFont.TYPEFACE.museoSans300());

        editEmail = (EditText)findViewById(R.id.login_edit_email);
        editEmail.setTypeface(CBFont.TYPEFACE.museoSans300());
        if (CBAccountManager.email != null)
            editEmail.setText(CBAccountManager.email);
        // Each field gets its own listener instance, but the logic is the same; the keyboard
        // action is the only trigger for doLogin in this class.
        editEmail.setOnEditorActionListener(newActionListener());

        editPassword = (EditText)findViewById(R.id.login_edit_password);
        editPassword.setTypeface(CBFont.TYPEFACE.museoSans300());
        editPassword.setOnEditorActionListener(newActionListener());

        buttonForgot = (Button)findViewById(R.id.login_button_forgot);
        buttonForgot.setTypeface(CBFont.TYPEFACE.museoSans300());
        buttonForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent forgetIntent = new Intent(ReAuthLoginActivity.this, ForgotPasswordActivity.class);
                // Passes whatever is currently typed, which may be empty or not yet validated.
                forgetIntent.putExtra("email", editEmail.getText().toString());
                startActivity(forgetIntent);
            }
        });
    }

    /**
     * Locks the text inputs while a login request is pending, so the fields cannot change before
     * the success callback reads them again to store the credentials. The SSO rows and the
     * checkbox are not affected.
     */
    private void setUIEnabled(boolean enabled) {
        editEmail.setEnabled(enabled);
        editPassword.setEnabled(enabled);
        buttonForgot.setEnabled(enabled);
    }

    /**
     * Returning true consumes the keyboard action, so focus stays where it is; returning false
     * lets the default handling run, for example moving focus from email to password on NEXT.
     */
    private TextView.OnEditorActionListener newActionListener() {
        return new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // verify email address
                    String email =  editEmail.getText().toString().trim();
                    // An invalid email returns true, so focus stays on the email field until it
                    // matches the platform email pattern.
                    if(!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        Toast.makeText(ReAuthLoginActivity.this,
                                CBFont.getMuseo300Font(R.string.invalid_email),
                                Toast.LENGTH_SHORT)
                                .show();
                        return true;
                    }

                    // Switches the password field's keyboard action to DONE, so confirming there
                    // reaches the login branch below.
                    editPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    return false;
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Checks run in order and stop at the first failure: email format, empty
                    // password, then fewer than 7 characters. Example: a trimmed password "abc123"
                    // has length 6 and gets the short-password message.
                    String email = editEmail.getText().toString().trim();
                    String password = editPassword.getText().toString().trim();

                    if(!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                        Toast.makeText(ReAuthLoginActivity.this,
                                CBFont.getMuseo300Font(R.string.invalid_email),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    else if (password.isEmpty()) {
                        Toast.makeText(ReAuthLoginActivity.this,
                                CBFont.getMuseo300Font(R.string.new_password_blank_title),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    else if (password.length() < 7) {
                        Toast.makeText(ReAuthLoginActivity.this,
                                CBFont.getMuseo300Font(R.string.new_password_blank_message),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    else {
                        doLogin();
                    }

                    // DONE is always consumed, whether or not validation passed.
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Returns silently when CBUtil reports no network, leaving the inputs enabled. Otherwise it
     * sends the field text as typed, without trimming, and relies on one of the two callbacks to
     * either leave the screen or re-enable the inputs.
     */
    private void doLogin() {

        if(!CBUtil.isNetworkAvailable())
            return;

        setUIEnabled(false);

        CBAccountRequests.getUsersLogin(
                editEmail.getText().toString(),
                editPassword.getText().toString(),
                new Response.Listener<CBLoginBean>() {
                    @Override
                    public void onResponse(CBLoginBean cbLoginBean) {

                        // A successful reply that yields no bean is treated the same as wrong
                        // credentials.
                        if (cbLoginBean == null) {
                            // Invalid login..
                            Toast.makeText(getApplicationContext(), "Invalid username or password", Toast.LENGTH_LONG).show();
                            setUIEnabled(true);

                        } else {
                            // Stores the token and credentials and registers the sync account,
                            // then records that this session did not come from SSO.
                            CBAccountManager.loginSuccess(
                                    cbLoginBean.token,
                                    editEmail.getText().toString(),
                                    editPassword.getText().toString());

                            CBAccountManager.addSyncAccount(ReAuthLoginActivity.this);

                            CBPreferences.saveSignedInWithSSO(false);

                            // On API 23 and above without READ_CONTACTS, the contacts-access
                            // screen opens tagged with "Login" as its caller. This activity is not
                            // finished, so its inputs are re-enabled.
                            if(Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(ReAuthLoginActivity.this,
                                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){

                                Intent contactIntent = new Intent(ReAuthLoginActivity.this, ContactsAccessActivity.class);
                                contactIntent.putExtra("CALLED_CLASS_NAME", "Login");
                                startActivity(contactIntent);

                                setUIEnabled(true);
                            }
                            else {
                                // The welcome screen starts as a new task that clears the back
                                // stack; RESULT_OK is still set for whoever started this screen
                                // before it finishes.
                                Intent welcomeIntent = new Intent(ReAuthLoginActivity.this, WelcomeActivity.class);
                                welcomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                startActivity(welcomeIntent);

                                setResult(RESULT_OK);
                                finish();
                            }
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Sorts errors into three groups. AuthFailureError, or ServerError with
                        // status 401, means bad credentials. NoConnectionError whose message
                        // contains "authentication" also means bad credentials. Anything else is
                        // shown as a network error. Every branch falls through to re-enable the
                        // inputs.
                        if (volleyError instanceof AuthFailureError ||
                                (volleyError instanceof ServerError &&
                                 volleyError.networkResponse.statusCode == 401)) {

                            Log.d("log.circleback", "Invalid username or password: " + volleyError.toString());
                            Toast.makeText(getApplicationContext(), "Invalid username or password", Toast.LENGTH_LONG).show();

                        } else if (volleyError instanceof NoConnectionError &&
                                    volleyError.getMessage().contains("authentication")) {

                            Log.d("log.circleback", "Invalid username or password: " + volleyError.toString());
                            Toast.makeText(getApplicationContext(), "Invalid username or password", Toast.LENGTH_LONG).show();

                        } else {
                            Log.e("log.circleback", "Login error: \n" + volleyError.toString());
                            Toast.makeText(getApplicationContext(), "Network error", Toast.LENGTH_LONG).show();
                        }

                        setUIEnabled(true);
                    }
                });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reauth, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Help opens the two-option support dialog.
        if(id == R.id.actionHelp){

            showContactSupport();
        }
        else  if(id == R.id.actionLogout){

            // Logs out with true, then opens onboarding as a new task that clears the back stack,
            // so nothing from the signed-in session stays reachable.
            CBAccountManager.doLogout(true);
            Intent intent = new Intent(ReAuthLoginActivity.this, OnboardingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            finish();
        }

        // Returns true for every item, including ids not handled above.
        return true;
    }

    /**
     * Builds a two-row DialogPlus list. The tapped row's position becomes the ContactSupportTask
     * type: 0 is send feedback, 1 is report a bug. On API 21 exactly, it uses its own header
     * layout and bottom gravity; every other level uses centered gravity.
     */
    private void showContactSupport(){

        int dialogHeader = R.layout.dialog_header;

        if(Build.VERSION.SDK_INT == 21)
            dialogHeader = R.layout.dialog_header_21;

        DialogPlus.Builder builder = new DialogPlus.Builder(this)
                .setHeader(dialogHeader)
                .setAdapter(new BaseAdapter() {
                    @Override
                    public Object getItem(int arg0) {

                        // Any position other than 0 maps to report a bug, which is safe here
                        // because getCount fixes the list at two rows.
                        if(arg0 == 0)
                            return CBFont.getMuseo300Font(R.string.send_feedback).toString();
                        else
                            return CBFont.getMuseo300Font(R.string.report_a_bug).toString();
                    }

                    @Override
                    public long getItemId(int arg0) {
                        // Every id is 0; the click listener uses the position instead.
                        return 0;
                    }

                    @Override
                    public int getCount() {
                        return 2;
                    }

                    @Override
                    public View getView(int arg0, View convertView, ViewGroup parent) {

                        if (convertView == null) {
                            // Inflates a row only when there is no recycled view to reuse, then
                            // refreshes its title for the current position.
                            convertView = LayoutInflater.from(ReAuthLoginActivity.this).inflate(R.layout.dialog_list_row, parent,false);
                        }

                        TextView txtTitle = (TextView) convertView.findViewById(R.id.title);

                        if (arg0 == 0)
                            txtTitle.setText(CBFont.getMuseo300Font(R.string.send_feedback));
                        else
                            txtTitle.setText(CBFont.getMuseo300Font(R.string.report_a_bug));

                        return convertView;
                    }
                });


        if(Build.VERSION.SDK_INT == 21)
            builder.setGravity(DialogPlus.Gravity.BOTTOM);
        else
            builder.setGravity(DialogPlus.Gravity.CENTER);


        builder.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(DialogPlus dialog, Object item, View view, int position) {

                // The position is passed as the task type; 0 equals SEND_FEEDBACK.
                ContactSupportTask task = new ContactSupportTask(position);
                task.execute();

                dialog.dismiss();
            }

        });

        DialogPlus dialog = builder.create();

        dialog.show();
    }

    /**
     * Shared by ContactSupportTask: onPreExecute shows it, and onPostExecute dismisses it and sets
     * it back to null.
     */
    private ProgressDialog  pDialog = null;
    /**
     * Compared with the task type to choose the email subject; it matches row 0 of the support
     * dialog.
     */
    private final int       SEND_FEEDBACK = 0;
    /**
     * onPreExecute shows a progress dialog, doInBackground produces the zipped log files off the
     * main thread, and onPostExecute builds and launches an email chooser with them attached. Only
     * the main log is required for the email to be offered.
     */
    private class ContactSupportTask extends AsyncTask<Void, Void, Boolean> {

        int taskType;

        ContactSupportTask(int type){
            taskType = type;
        }

        /**
         * Filled in doInBackground and read in onPostExecute, which runs after it.
         */
        File    logFile;
        File    syncLogFile;
        File    backupLogFile;

        @Override
        protected Boolean doInBackground(Void... arg0) {

            String passphrase = "LOG_ARCHIVE_PASSPHRASE";

            // All three log helpers receive the same passphrase for their archives.
            logFile = CBLog.getZippedLogFile(ReAuthLoginActivity.this, passphrase);
            syncLogFile = CBSyncLog.getZippedLogFile(ReAuthLoginActivity.this, passphrase);
            backupLogFile = CBBackupLog.getZippedLogFile(ReAuthLoginActivity.this, passphrase);

            // Only a missing main log fails the task; the sync and backup files are checked later
            // with exists() and are left out if absent.
            if (logFile == null) {
                CBApplication.showToast(R.string.network_server_error);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(pDialog != null){
                pDialog.dismiss();
                pDialog = null;
            }

            if(result){

                // The body starts with empty lines, followed by app version, core version, device
                // name, OS release and the signed-in user.
                String message = "\n\n\n\n" + getString(R.string.android_app_version) + " "+ CBUtil.getVersion() +"\n" +
                        getString(R.string.core_version) + ": " + CBPreferences.getCBCoreVersion() + "\n"+
                        getString(R.string.device) + " " +  CBUtil.getDeviceName() + "\n" +
                        getString(R.string.os) + " " + Build.VERSION.RELEASE + "\n" + CBPreferences.getLoginUser();

                ArrayList<Uri>	uris = new ArrayList<>();

                Uri logUri = null;
                if(Build.VERSION.SDK_INT > 23)
                    logUri = FileProvider.getUriForFile(ReAuthLoginActivity.this, "com.fenratix.circleback.provider", logFile);
                else
                    logUri = Uri.parse("file://"+ logFile.getAbsolutePath());
                uris.add(logUri);

                // Sync and backup archives are attached only when the files exist.
                if(syncLogFile.exists()){

                    Uri syncLogUri = null;
                    if(Build.VERSION.SDK_INT > 23)
                        syncLogUri = FileProvider.getUriForFile(ReAuthLoginActivity.this, "com.fenratix.circleback.provider", syncLogFile);
                    else
                        syncLogUri = Uri.parse("file://"+ syncLogFile.getAbsolutePath());

                    uris.add(syncLogUri);
                }

                if(backupLogFile.exists()){

                    Uri backupLogUri = null;
                    if(Build.VERSION.SDK_INT > 23)
                        backupLogUri = FileProvider.getUriForFile(ReAuthLoginActivity.this, "com.fenratix.circleback.provider", backupLogFile);
                    else
                        backupLogUri = Uri.parse("file://"+ backupLogFile.getAbsolutePath());

                    uris.add(backupLogUri);
                }

                // ACTION_SEND_MULTIPLE with an EXTRA_STREAM list allows several attachments. The
                // wildcard type lets any app that accepts them appear in the chooser.
                Intent email = new Intent();
                email.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
                email.setAction(Intent.ACTION_SEND_MULTIPLE);
                // Picks the subject from the task type, so the subject matches the row the user
                // tapped.
                email.putExtra(Intent.EXTRA_SUBJECT, getString(taskType == SEND_FEEDBACK? R.string.send_feedback : R.string.report_a_bug));
                email.putExtra(Intent.EXTRA_TEXT, message);
                email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                email.setType("*/*");
                startActivity(Intent.createChooser(email, "Send email"));
            }

        }

        @Override
        protected void onPreExecute() {

            pDialog = ProgressDialog.show(
                    ReAuthLoginActivity.this,
                    "",
                    CBFont.getMuseo300Font(R.string.support_message));
        }
    }

    /**
     * Each of the three SSO rows first returns silently when there is no network. It then sets the
     * SSO preference and the static registration flag on SingleSignOnLoginActivity before starting
     * it, marking the launch as a re-auth rather than a registration through the extras.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.sso_option_exchange:
            case R.id.sso_option_microsoft:
            case R.id.sso_option_google:
                if (!CBUtil.isNetworkAvailable())
                    return;

                CBPreferences.saveSignedInWithSSO(true);
                SingleSignOnLoginActivity.isRegistrationProcess = true;
                Intent intent = new Intent(ReAuthLoginActivity.this, SingleSignOnLoginActivity.class);
                intent.putExtra(getString(R.string.view_key), "reauth login");
                intent.putExtra(getString(R.string.registration_key), false);
                intent.putExtra(getString(R.string.action), "reauth");
                // Each row sends its own domain_type value: Microsoft 2, Google 1, Exchange 3.
                switch (v.getId()) {
                    case R.id.sso_option_microsoft:
                        intent.putExtra(getString(R.string.domain_type), 2);
                        break;
                    case R.id.sso_option_google:
                        intent.putExtra(getString(R.string.domain_type), 1);
                        break;
                    case R.id.sso_option_exchange:
                        intent.putExtra(getString(R.string.domain_type), 3);
                        break;
                }

                intent.putExtra(getString(R.string.esc_opt_value), optEsc.isChecked());
                // The outcome comes back through onActivityResult under RESULT_CODE_LOGIN.
                startActivityForResult(intent, RESULT_CODE_LOGIN);
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Success is either RESULT_OK or the static accountConnected flag. The flag is cleared
        // before finishing so a later result cannot see a stale true.
        if (requestCode == RESULT_CODE_LOGIN) {
            if (resultCode == Activity.RESULT_OK || SingleSignOnLoginActivity.accountConnected) {
                SingleSignOnLoginActivity.accountConnected = false;
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Empty on purpose, so back cannot leave the screen without signing in or logging out.
     */
    @Override
    public void onBackPressed() {
        // on back pressed do nothing
    }
}
