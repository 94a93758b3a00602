package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenratix.circleback.fragment.SigCapAccountEmailFragment;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;

/**
 * "Connect your email" screen for signature capture. Hosts SigCapAccountEmailFragment, where the
 * user types an address; the fragment looks up the domain and starts either
 * SingleSignOnLoginActivity (Google/Microsoft/Exchange) or SigCapEmailNotRecognizeActivity, both
 * through this activity with request code 1000.
 *
 * Callers pass the flow in the extra named by R.string.action: "add_esc" (ESC cards, welcome,
 * account list) or "add_settings" (manage networks). That value is kept in {@link #optionType} so
 * CBAuthRedirectActivity knows where to go after a browser-based connect. Screens that start a
 * re-authorization write "reauth" / "reauth_network" there themselves.
 *
 * When an account gets connected this screen finishes with RESULT_OK, which callers use to reload
 * their account lists or move on to the captured cards.
 */
public class SigCapAccountEmailActivity extends CBActivity {

    private static final String TAG = "current_frag";

    /** Request code the fragments use for the SSO and "email not recognized" screens. */
    public static final int REQUEST_CONNECT_ACCOUNT = 1000;

    /**
     * Which flow the current connect/reauth belongs to: "add_esc", "add_settings",
     * "add_dashboard", "network_settings", "reauth" or "reauth_network". Never null, because
     * readers call equals/contains on it directly.
     */
    public static String optionType = "";

    /**
     * Network code of the account being connected through the browser (50 = Yahoo, set by
     * SigCapAccountEmailFragment). Read for analytics via CBSigCapUtils.accountNameModified.
     */
    public static int contextTypeValue = 0;

    /** The live instance, or null when none is open. */
    private static SigCapAccountEmailActivity sigCapAccountEmailActivity;

    /**
     * @return the open SigCapAccountEmailActivity, or null when there is none
     */
    public static SigCapAccountEmailActivity getInstance() {
        return sigCapAccountEmailActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        sigCapAccountEmailActivity = this;

        String action = getIntent().getStringExtra(getString(R.string.action));
        if (action == null) {
            action = "";
        }
        if (!CBUtil.isEmpty(action)) {
            optionType = action;
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(CBFont.forActionBar(R.string.connect_your_email));
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        if (savedInstanceState == null) {
            // A new connect attempt starts; a flag left from an earlier SSO must not count.
            SingleSignOnLoginActivity.accountConnected = false;

            SigCapAccountEmailFragment fragment = new SigCapAccountEmailFragment();
            // The fragment reads the flow both under the literal key "action" (setArguments) and
            // under getString(R.string.action) (onCreateView); it needs a non-null bundle.
            Bundle args = new Bundle();
            args.putString("action", action);
            args.putString(getString(R.string.action), action);
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.container, fragment, TAG).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SSO (directly, or via the "not recognized" screen) reports success by RESULT_OK or by its
        // static flag.
        if (requestCode == REQUEST_CONNECT_ACCOUNT
                && (resultCode == Activity.RESULT_OK || SingleSignOnLoginActivity.accountConnected)) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (sigCapAccountEmailActivity == this) {
            sigCapAccountEmailActivity = null;
        }
        super.onDestroy();
    }
}
