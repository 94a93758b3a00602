/*
 * Asks for the READ_CONTACTS permission before the user continues, then moves to a next screen
 * chosen by the CALLED_CLASS_NAME extra. The continue button acts only when the network is
 * available. It requests the permission directly, or, when the system no longer shows its prompt
 * after an earlier request, offers to open the app's settings page. A grant from the prompt
 * arrives in onRequestPermissionsResult, while a return from settings is checked in
 * onActivityResult or onPostResume, and sentToSettings ensures only one of those two acts. Every
 * granted path ends in proceedAfterPermission.
 */
package com.fenratix.circleback;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

public class ContactsAccessActivity extends Activity {

    /**
     * Intent extra naming the caller; Login and Onboarding change the layout or the next screen,
     * and any other value or none uses the defaults.
     */
    public static final String CALLED_CLASS_NAME = "CALLED_CLASS_NAME";
    private String calledClassName;

    //Android M Permissions Flow
    private final static int CONTACTS_PERMISSION_CONSTANT = 100;
    /**
     * The two request codes are distinct so that results from the permission prompt and from the
     * settings page can be told apart.
     */
    private final static int REQUEST_PERMISSION_SETTINGS = 101;

    /**
     * Set when the user is sent to app settings, so the permission is rechecked once on
     * return.
     */
    private boolean sentToSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_access);

        calledClassName = getIntent().getStringExtra(CALLED_CLASS_NAME);
        TextView onboarding_text = (TextView) findViewById(R.id.onboarding_text);
        onboarding_text.setTypeface(CBFont.TYPEFACE.museoSans300());
        TextView login_title_text  = (TextView) findViewById(R.id.login_title_text);
        login_title_text.setTypeface(CBFont.TYPEFACE.museoSans300());
        TextView login_message_text = (TextView) findViewById(R.id.login_message_text);
        login_message_text.setTypeface(CBFont.TYPEFACE.museoSans300());

        // Onboarding shows the login title and message; every other caller, including none, shows
        // onboarding_text instead.
        if (calledClassName != null && calledClassName.equals("Onboarding")) {
            login_title_text.setVisibility(View.VISIBLE);
            login_message_text.setVisibility(View.VISIBLE);
        } else {
            onboarding_text.setVisibility(View.VISIBLE);
        }

        Button button_continue = (Button) findViewById(R.id.button_access_contacts);
        button_continue.setTypeface(CBFont.TYPEFACE.museoSans300());

        button_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network, only a toast appears and no permission is requested.
                if(CBUtil.isNetworkAvailable()) {
                    try {
                        if (ActivityCompat.checkSelfPermission(ContactsAccessActivity.this, Manifest.permission.READ_CONTACTS)
                                != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(ContactsAccessActivity.this, Manifest.permission.READ_CONTACTS)) {
                                ActivityCompat.requestPermissions(ContactsAccessActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION_CONSTANT);
                            } else {
                                // shouldShowRequestPermissionRationale is false both before the
                                // first request and after the user has blocked further prompts.
                                // The saved preference, set after each request below, tells these
                                // cases apart: after an earlier request the settings dialog is
                                // shown, and on the first request the system prompt is.
                                if (CBPreferences.isContactPermission()) {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                            ContactsAccessActivity.this);
                                    alertDialog.setPositiveButton(CBFont.getMuseo300Font(R.string.grant), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Set before leaving, so the permission is checked
                                            // once when the user comes back.
                                            sentToSettings = true;
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            startActivityForResult(intent,REQUEST_PERMISSION_SETTINGS);
                                        }
                                    }).setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), null)
                                            .setTitle(CBFont.getMuseo700Font(R.string.access_contacts))
                                            .setMessage(CBFont.getMuseo300Font(R.string.access_contacts_txt)).create().show();
                                } else {
                                    ActivityCompat.requestPermissions(ContactsAccessActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION_CONSTANT);
                                }
                            }
                            // Saved on every path where the permission is missing, recording that
                            // a request has been made.
                            CBPreferences.saveContactPermission(true);
                        } else {
                            //Permission is already been granted. Proceeding further.
                            proceedAfterPermission();
                        }
                    } catch (Exception e) {
                        // Any exception is only printed, and the click has no further effect.
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(ContactsAccessActivity.this, "No Network Available.",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is read because one permission was requested; an empty array, as
        // when the request is interrupted, or a denial leaves the user on this screen.
        if (requestCode == CONTACTS_PERMISSION_CONSTANT) {
            //check if the permission is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                proceedAfterPermission();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Came back from Settings, check again if permission granted.
        if (requestCode == REQUEST_PERMISSION_SETTINGS) {
            // onActivityResult runs before onResume on return, so clearing the flag here keeps
            // onPostResume from checking and proceeding a second time.
            sentToSettings = false;
            if (ActivityCompat.checkSelfPermission(ContactsAccessActivity.this, Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                proceedAfterPermission();
            }
        }
    }

    private void proceedAfterPermission() {
        Intent newIntent;
        // A switch on a null String throws, so null is mapped to the empty string, which reaches
        // default.
        switch (calledClassName != null ? calledClassName : "") {
            case "Login":
                newIntent = new Intent(this, WelcomeActivity.class);
                // Login opens WelcomeActivity in a fresh task, clearing every activity of the old
                // one, so Back cannot return to the login flow.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case "Onboarding":
                newIntent = new Intent(this, CreateAccountActivity.class);
                break;
            default:
                newIntent = new Intent(this, CircleBackActivity.class);
                break;
        }
        startActivity(newIntent);
        // Closes this screen so Back does not return to the permission request.
        finish();
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();
        // Handles a return from settings that onActivityResult did not already handle.
        if (sentToSettings) {
            // Returning from settings is checked once, here or in onActivityResult.
            sentToSettings = false;
            if (ActivityCompat.checkSelfPermission(ContactsAccessActivity.this, Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                proceedAfterPermission();
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (calledClassName != null && calledClassName.equals("Login")) {
            //Leaving the login flow logs the user out
            CBAccountManager.doLogout(true);
        }
    }
}
