/*
 * Finishes a password reset with the verification code the user received and a new password typed
 * twice. restPassword checks the fields locally in a fixed order before it sends anything. It then
 * posts code, email and password through CBAccountRequests.putResetPassword, with the email taken
 * from the "email" extra that ForgotPasswordActivity passes. Success closes the screen and toasts
 * the server's message, and any failure restores the button and hides the progress bar.
 */
package com.fenratix.circleback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.request.CBAccountRequests;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordSuccessActivity extends Activity {

    private EditText txtCode;
    private EditText txtNewPass;
    private EditText txtConfirmPass;

    private ProgressBar progressBar;
    /**
     * Replaced in onCreate by the "email" extra; getStringExtra gives null if a caller leaves it
     * out.
     */
    private String email = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password_success);

        email = getIntent().getStringExtra("email");
        progressBar = (ProgressBar) findViewById(R.id.progress);

        txtCode = (EditText) findViewById(R.id.verificationCode);
        txtCode.setTypeface(CBFont.TYPEFACE.museoSans300());

        txtNewPass = (EditText) findViewById(R.id.passNew);
        txtNewPass.setTypeface(CBFont.TYPEFACE.museoSans300());

        txtConfirmPass = (EditText) findViewById(R.id.passNewConfirm);
        txtConfirmPass.setTypeface(CBFont.TYPEFACE.museoSans300());

        ((Button) findViewById(R.id.reset)).setTypeface(CBFont.TYPEFACE.museoSans300());
        ((Button) findViewById(R.id.reset)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restPassword();
            }
        });
    }

    /**
     * Checks run in order, and only the first failure is shown: an empty code, then a blank or
     * short password, then a mismatch. Example: "abc123" typed twice is six characters, so it gets
     * the blank-password alert. "abcdefg" is seven characters and passes the length check.
     */
    private void restPassword(){

        String verificationCode = txtCode.getText().toString();
        String newPass = txtNewPass.getText().toString();
        String newPassConfirm = txtConfirmPass.getText().toString();

        if(CBUtil.isEmpty(verificationCode)){
            alert(R.string.verification_code_invalid_title, R.string.verification_code_invalid_message);
            return;
        }

        if (CBUtil.isEmpty(newPass) || CBUtil.isEmpty(newPassConfirm) || newPass.length() < 7) {
            alert(R.string.new_password_blank_title, R.string.new_password_blank_message);
        } else if(!newPass.equals(newPassConfirm)){
            alert(R.string.password_mismatch_title, R.string.password_mismatch_message);

        } else {

            // Shows progress and disables reset so the request is not sent twice. An error or an
            // unsuccessful reply undoes both.
            progressBar.setVisibility(View.VISIBLE);
            findViewById(R.id.reset).setEnabled(false);
            // The body carries the three fields the reset request sends: code, email and new
            // password.
            JSONObject userObj = new JSONObject();
            try {
                userObj.put("code", verificationCode);
                userObj.put("email", email);
                userObj.put("password", newPass);
            } catch (Exception e) {
                Log.d("log.circleback", Log.getStackTraceString(e));
            }
            CBAccountRequests.putResetPassword(userObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Success means a non-null "response" field, and its text becomes the toast.
                    // Any other body restores the controls without a message.
                    if(!response.isNull("response") && response.has("response")){
                        try {
                            // finish only asks for the screen to close, so the toast made with
                            // this activity's context is still shown.
                            ForgotPasswordSuccessActivity.this.finish();
                            Toast.makeText(ForgotPasswordSuccessActivity.this, response.getString("response"),Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        findViewById(R.id.reset).setEnabled(true);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // An HTTP or network error re-enables reset and hides progress, then suggests
                    // checking the code whatever the cause was.
                    findViewById(R.id.reset).setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(ForgotPasswordSuccessActivity.this, "Please check the code." ,Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Shows a one-button dialog from string resources; the OK listener is empty, so pressing it
     * only dismisses the dialog.
     */
    private void alert(int title, int msg){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.setTitle(CBFont.getMuseo700Font(title));
        alert.setMessage(CBFont.getMuseo300Font(msg));
        alert.create().show();
    }
}
