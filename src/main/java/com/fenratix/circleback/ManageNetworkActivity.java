package com.fenratix.circleback;

import android.app.ActionBar;
import android.os.Bundle;

import com.fenratix.circleback.fragment.ManageNetworkSettingsFragment;
import com.fenratix.circleback.util.CBFont;

/**
 * "Manage connected emails": hosts ManageNetworkSettingsFragment, which lists the connected
 * email-scan accounts (each opening ManageNetworkDetailActivity) and offers "Connect a Different
 * Email" (SigCapAccountEmailActivity with action "add_settings"). The fragment starts those screens
 * itself and refreshes on their results, so this host has nothing to forward.
 *
 * The running instance is published for CBAuthRedirectActivity, which closes it after a
 * browser-based connect and starts a fresh one so the list shows the new account.
 */
public class ManageNetworkActivity extends CBActivity {

    private static final String TAG = "current_frag";

    /** The live instance, or null when none is open. */
    private static ManageNetworkActivity manageNetworkActivity;

    /**
     * @return the open ManageNetworkActivity, or null when there is none
     */
    public static ManageNetworkActivity getInstance() {
        return manageNetworkActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        manageNetworkActivity = this;

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Same wording as the ESC cards menu entry that opens this screen.
            actionBar.setTitle(CBFont.forActionBar("Manage Connected Emails"));
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new ManageNetworkSettingsFragment(), TAG).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced this one (CBAuthRedirectActivity finishes the
        // old screen and starts a new one), so only clear the reference if it is still ours.
        if (manageNetworkActivity == this) {
            manageNetworkActivity = null;
        }
        super.onDestroy();
    }
}
