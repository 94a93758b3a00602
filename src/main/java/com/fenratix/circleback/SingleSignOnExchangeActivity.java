/*
 * Opens the Exchange sign-in screen by hosting SingleSignOnExchangeFragment in the welcome
 * layout's container. It copies the email, action and view intent extras into the fragment's
 * arguments, which drive that fragment.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

import com.fenratix.circleback.fragment.SingleSignOnExchangeFragment;
import com.fenratix.circleback.util.CBFont;

public class SingleSignOnExchangeActivity extends Activity
{
	private static final String TAG = "current_frag";

	/**
	 * actionType and view default to empty strings when their extras are absent; email has no
	 * default, so it can be null.
	 */
	private String actionType = "";
	private String view = "";
    private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sig_cap_welcome);
		
		ActionBar actionBar = getActionBar();
		if(actionBar != null)
		{
			actionBar.setTitle(CBFont.forActionBar(R.string.sso_option_exchange));
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

        email = getIntent().getStringExtra(getString(R.string.email));

        // hasExtra keeps the default when the key is missing; a key that is present with a null
        // value still yields null.
        if(getIntent().hasExtra(getString(R.string.action)))
			actionType = getIntent().getStringExtra(getString(R.string.action));
		
		if(getIntent().hasExtra(getString(R.string.view_key)))
			view = getIntent().getStringExtra(getString(R.string.view_key));
		
		Bundle args = new Bundle();
		args.putString(getString(R.string.action), actionType);
		args.putString(getString(R.string.view_key), view);
        args.putString(getString(R.string.email), email);

		SingleSignOnExchangeFragment welcomeFragment = new SingleSignOnExchangeFragment();
		welcomeFragment.setArguments(args);

		final FragmentManager fragmentManager = getFragmentManager();
		// Display Welcome fragment
		fragmentManager.beginTransaction()
		.setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
		.replace(R.id.container, welcomeFragment, TAG)
		.commit();
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
}//SingleSignOnExchangeActivity{}
