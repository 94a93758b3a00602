package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenratix.circleback.fragment.SigCapEmailNotRecognizeFragment;
import com.fenratix.circleback.util.CBFont;

/**
 * Shown when the typed address's domain is not recognized (or the lookup failed): the user picks
 * the provider (Gmail, Microsoft, Exchange) in SigCapEmailNotRecognizeFragment, which starts
 * SingleSignOnLoginActivity through this activity with request code 1000.
 *
 * Extras (keys are string resources): R.string.email (String, the typed address) and
 * R.string.esc_opt_value (boolean, the "enable signature capture" opt-in); both are handed to the
 * fragment as arguments. On a successful connect this screen finishes with RESULT_OK, and the
 * calling SigCapAccountEmailActivity then finishes too.
 */
public class SigCapEmailNotRecognizeActivity extends CBActivity {

    private static final String TAG = "current_frag";

    /** Request code the fragment uses for the SSO screen. */
    public static final int REQUEST_CONNECT_ACCOUNT = 1000;

    /** The live instance, or null when none is open. */
    private static SigCapEmailNotRecognizeActivity sigCapEmailNotRecognizeActivity;

    /**
     * @return the open SigCapEmailNotRecognizeActivity, or null when there is none
     */
    public static SigCapEmailNotRecognizeActivity getInstance() {
        return sigCapEmailNotRecognizeActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        sigCapEmailNotRecognizeActivity = this;

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(CBFont.forActionBar(R.string.connect_your_account));
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        if (savedInstanceState == null) {
            String email = getIntent().getStringExtra(getString(R.string.email));
            boolean optEsc = getIntent().getBooleanExtra(getString(R.string.esc_opt_value), false);

            SigCapEmailNotRecognizeFragment fragment = new SigCapEmailNotRecognizeFragment();
            Bundle args = new Bundle();
            args.putString(getString(R.string.email), email != null ? email : "");
            args.putBoolean(getString(R.string.esc_opt_value), optEsc);
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.container, fragment, TAG).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CONNECT_ACCOUNT
                && (resultCode == Activity.RESULT_OK || SingleSignOnLoginActivity.accountConnected)) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (sigCapEmailNotRecognizeActivity == this) {
            sigCapEmailNotRecognizeActivity = null;
        }
        super.onDestroy();
    }
}
