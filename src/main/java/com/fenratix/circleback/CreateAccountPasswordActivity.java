/*
 * Hosts CreateAccountPasswordFragment, with fade animations, under an action bar titled from
 * password_title that shows no home or up button, and passes on the email that the launching
 * intent carried.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

import com.fenratix.circleback.fragment.CreateAccountPasswordFragment;
import com.fenratix.circleback.util.CBFont;

public class CreateAccountPasswordActivity extends Activity {

    private static final String TAG = "current_frag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sig_cap_welcome);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(CBFont.forActionBar(R.string.password_title));
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        Bundle arguments = new Bundle();
        // The email extra is copied into the fragment arguments under the same key, the text of
        // R.string.email; if the intent has none, the argument is null.
        arguments.putString(getString(R.string.email), getIntent().getStringExtra(getString(R.string.email)));
        CreateAccountPasswordFragment fragment = new CreateAccountPasswordFragment();
        fragment.setArguments(arguments);

        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                .replace(R.id.container, fragment, TAG)
                .commit();
    }
}
