/*
 * Hosts CreateAccountFragment in the container with fade animations, under an action bar titled
 * from sso_option_email that shows no home or up button. When a result with REQUEST_CODE_LOGIN
 * comes back as RESULT_OK, this activity passes RESULT_OK to its own caller and closes; other
 * results are ignored.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.fenratix.circleback.fragment.CreateAccountFragment;
import com.fenratix.circleback.util.CBFont;

public class CreateAccountActivity extends Activity {

    /**
     * Only results that carry this request code are acted on in onActivityResult.
     */
    public static final int REQUEST_CODE_LOGIN = 2;
    /**
     * Tag the hosted fragment is registered under, so the fragment manager can find it by tag.
     */
    private static final String TAG = "current_frag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sig_cap_welcome);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(CBFont.forActionBar(R.string.sso_option_email));
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        Fragment newFrag = new CreateAccountFragment();
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                .replace(R.id.container, newFrag, TAG)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    setResult(RESULT_OK);
                   finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
