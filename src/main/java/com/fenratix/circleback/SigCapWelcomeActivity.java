/*
 * Shows a welcome screen by placing a SigCapWelcomeFragment in R.id.container. On a fresh start
 * with no action extra, and only until the ESC help is marked as seen, it first opens the ESC
 * educational screen on top. The activity keeps a static reference to its latest instance so that
 * other code can reach it, for example to call showAccountList. A result for request code 1002
 * with RESULT_OK moves the user on to the ESC cards screen and closes this one.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.fenratix.circleback.fragment.SigCapAccountListFragment;
import com.fenratix.circleback.fragment.SigCapWelcomeFragment;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;

public class SigCapWelcomeActivity extends Activity
{
	/**
	 * The same tag is used for the welcome fragment and the account list fragment, so whichever
	 * one is in the container can be looked up under it.
	 */
	private static final String TAG = "current_frag";

	public static final int RESULT_CODE_WELCOME = 1002;
	/**
	 * Set in onCreate, so getInstance returns null until an instance has been created, and after
	 * that returns the most recently created one.
	 */
	private static SigCapWelcomeActivity sigCapWelcomeActivity;

	public static SigCapWelcomeActivity getInstance()
	{
		return sigCapWelcomeActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sig_cap_welcome);

		sigCapWelcomeActivity = this;
		
		ActionBar actionBar = getActionBar();
		if(actionBar != null)
		{
			actionBar.setTitle(CBFont.forActionBar(R.string.connect_contact_saver));
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		// A missing extra becomes an empty string, so the isEmpty check below and the fragment
		// arguments never see null.
		String action = getIntent().getStringExtra(getString(R.string.action));
		if(action == null)
			action = "";

		// All three checks must pass: it must not be a recreation, the help must not have been
		// seen, and no action may be passed. The learn-more entry in SingleSignOnActivity sends an
		// action, so it skips this screen.
		if(savedInstanceState == null && !CBPreferences.isEscHelpSeen() && action.isEmpty())
		{
			//Have user see the esc features
			Intent escIntent = new Intent(this, ESCEducationalActivity.class);
			startActivity(escIntent);
		}
		
		Bundle args = new Bundle();
		args.putString(getString(R.string.action), action);
		
		SigCapWelcomeFragment welcomeFragment = new SigCapWelcomeFragment();
		welcomeFragment.setArguments(args);

		// The fragment is added only on a fresh start, because on recreation the framework
		// restores it; adding it again would stack a second copy.
		final FragmentManager fragmentManager = getFragmentManager();
		// Display Welcome fragment
		if(savedInstanceState == null)
			fragmentManager.beginTransaction()
			.add(R.id.container, welcomeFragment, TAG)
			.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The constant is compared with the request code, so only a call made with
		// startActivityForResult(..., 1002) that comes back RESULT_OK gets here.
		if(RESULT_CODE_WELCOME == requestCode && RESULT_OK == resultCode)
		{
			Intent intentESCCards = new Intent(SigCapWelcomeActivity.this, ESCCardsActivity.class);
			intentESCCards.putExtra("fromWelcome", true);
			startActivity(intentESCCards);	
			finish();
		}
	}

	/**
	 * Replaces whatever fragment is in the container with the account list and fades between them,
	 * reusing TAG.
	 */
	public void showAccountList()
	{
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction()
		.setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
		.replace(R.id.container, new SigCapAccountListFragment(), TAG)
		.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_contact_saver_welcome, menu);
		// The menu is inflated, but returning false keeps it from being shown.
		return false;
	}
	
	
}
