package com.fenratix.circleback;

import android.app.ActionBar;
import android.os.Bundle;

import com.fenratix.circleback.fragment.SettingsNotificationPreferencesFragment;
import com.fenratix.circleback.util.CBFont;

/**
 * The notification preferences activity.  It just hosts the fragment that does the work.
 */
public class SettingsNotificationPreferencesActivity extends CBActivity {

	/**
	 * The fragment tag we're looking for.
	 */
	private static final String TAG = "current_frag";

	/**
	 * On create we basically just setup the UI by instantiating a fragment to do the work.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Base setup runs before the content view is set.
		super.onCreate(savedInstanceState);

		// We're using the settings view/layout.
		this.setContentView(R.layout.activity_settings);

		// Set up the action bar.
		final ActionBar actionBar = this.getActionBar();
		if(actionBar != null) {
			actionBar.setTitle(CBFont.forActionBar(R.string.notification_preference));
			actionBar.setHomeButtonEnabled(false);
			// Up navigation is disabled, so back closes the screen.
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		// Initiate the fragment that actually does the work.
		if(savedInstanceState == null) {
		this.getFragmentManager()
				.beginTransaction()
					.add(R.id.container, new SettingsNotificationPreferencesFragment(), TAG)
					.commit();
		}
	}

	/**
	 * Refreshes the fragment.
	 */
	private void refreshSettings() {
		// Looks up the current fragment by the same TAG used in onCreate.
		this.getFragmentManager()
				.beginTransaction()
					.remove((android.app.Fragment) this.getFragmentManager().findFragmentByTag(TAG));

		// The fresh instance is added under the same TAG, so later lookups find it.
		this.getFragmentManager()
			.beginTransaction()
				.add(R.id.container, new SettingsNotificationPreferencesFragment(), TAG)
				.commit();
	}
}
