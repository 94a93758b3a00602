package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenratix.circleback.fragment.ManageNetworkDetailFragment;
import com.fenratix.circleback.util.CBFont;

/**
 * Activity in which network details are displayed.
 * This Activity will attach the network specific fragments depending upon the network type selected.
 *
 */
public class ManageNetworkDetailActivity extends CBActivity {
    /**
     * Member variables for network details.
     */
    private static final String TAG = "current_frag";
    /**
     * Intent extra keys for the network details. Callers must use these constants, and the same
     * four values are passed on to the fragment.
     */
    public static final String ARG_PARAM1 = "contextType";
    public static final String ARG_PARAM2 = "email";
    public static final String ARG_PARAM3 = "principalId";
    public static final String ARG_PARAM4 = "accessToken";
    public static final int RESULT_CODE_MANAGE_NETWORK_DETAIL = 1005;

    /**
     * The most recently created instance. It replaces any earlier one and is null until the
     * first onCreate and after that instance is destroyed.
     */
    private static ManageNetworkDetailActivity manageNetworkDetailActivity;

    /**
     * Method to return the manageNetworkDetailActivity's instance.
     * @return the manageNetworkDetailActivity
     */
    public static ManageNetworkDetailActivity getInstance() {
        return manageNetworkDetailActivity;
    }

    /**
     * Load stored data and setup views.
     *
     * @param savedInstanceState bundle contains the arguments
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Published before the fragment is built, so anything that calls getInstance afterwards
        // gets this screen.
        manageNetworkDetailActivity = this;

        // retrieve transferred network details from intent
        String email = getIntent().getStringExtra(ARG_PARAM2);
        String contextType = getIntent().getStringExtra(ARG_PARAM1);
        String principalId = getIntent().getStringExtra(ARG_PARAM3);
        String accessToken = getIntent().getStringExtra(ARG_PARAM4);

        String actionBarTitle;
        // setup the title for ActionBar
        if (contextType.equalsIgnoreCase("EmailScanGmail")) {
            actionBarTitle = getString(R.string.cs_connect_different_gmail);
        }
        else if (contextType.equalsIgnoreCase("EmailScanExchange")) {
            actionBarTitle = getString(R.string.cs_connect_different_exchange);
        }
        else if (contextType.equalsIgnoreCase("EmailScanMicrosoftGraph")) {
            actionBarTitle = getString(R.string.cs_connect_different_microsoft);
        }
        else {
            actionBarTitle = "";
        }

        ActionBar mActionBar = getActionBar();

        if (mActionBar != null) {
            mActionBar.setTitle(CBFont.forActionBar("Network: " + actionBarTitle));
            // To set the home Btn disabled from action bar
            mActionBar.setHomeButtonEnabled(false);
            // To disable up navigation
            mActionBar.setDisplayHomeAsUpEnabled(false);
        }

        //creating and instantiating a ManageNetworkDetailFragment
        ManageNetworkDetailFragment mNetworkFragment = ManageNetworkDetailFragment.newInstance(
                                                    contextType, email, principalId, accessToken);

        //beginning the transaction to create, add, and display our fragment
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, mNetworkFragment, TAG).commit();
        }
    }

    @Override
    protected void onDestroy() {
        if (manageNetworkDetailActivity == this) {
            manageNetworkDetailActivity = null;
        }
        super.onDestroy();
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

        // Closes this screen with RESULT_OK when a result under this request code reports success,
        // either by RESULT_OK or by the SSO screen's static flag.
        if ((requestCode == RESULT_CODE_MANAGE_NETWORK_DETAIL)
                && (resultCode == Activity.RESULT_OK ||
                    SingleSignOnLoginActivity.accountConnected)) {

            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
