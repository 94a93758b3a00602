package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenratix.circleback.fragment.ESCProblemFragment;
import com.fenratix.circleback.util.CBFont;

/**
 * "Report a problem" screen for one captured signature. Hosts ESCProblemFragment, which reads the
 * "CONTACT_ID" extra (the signature's row id in CBSigCapData) straight from this activity's intent
 * and starts the follow-up screens through this activity:
 * SigCapEditActivity (request code 2) and ESCNotContactActivity (request code 1003).
 *
 * When either of them returns RESULT_OK the problem is handled, so this screen finishes with
 * RESULT_OK too. The caller (ESCCardsActivity, request code 1001) then reloads its cards.
 */
public class ESCProblemActivity extends CBActivity {

    private static final String TAG = "current_frag";

    /** Request code ESCProblemFragment uses for SigCapEditActivity. */
    public static final int REQUEST_EDIT_SIGNATURE = 2;
    /** Request code ESCProblemFragment uses for ESCNotContactActivity. */
    public static final int REQUEST_NOT_CONTACT = ESCNotContactActivity.CODE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // No string resource names this screen; the ESC card's button is labelled "Problem".
            actionBar.setTitle(CBFont.forActionBar("Report a Problem"));
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new ESCProblemFragment(), TAG).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The signature was saved after editing, or reported as not a contact.
        if ((requestCode == REQUEST_EDIT_SIGNATURE || requestCode == REQUEST_NOT_CONTACT)
                && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
