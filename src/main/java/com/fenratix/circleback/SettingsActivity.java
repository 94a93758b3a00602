/*
 * Hosts the main settings fragment in the shared settings layout under the tag "current_frag". The
 * action bar gets the settings title and no home or up button.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.os.Bundle;

import com.fenratix.circleback.fragment.SettingsFragment;
import com.fenratix.circleback.util.CBFont;

public class SettingsActivity extends CBActivity {

	private static final String TAG = "current_frag";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_settings);

		final ActionBar actionBar = this.getActionBar();
		if(actionBar != null) {
			actionBar.setTitle(CBFont.forActionBar(R.string.settings));
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		// Skipped when restoring, because the fragment manager re-attaches the existing tagged
		// fragment and a second add would show two copies.
		if(savedInstanceState == null) {
			SettingsActivity.this.getFragmentManager().beginTransaction().add(R.id.container, new SettingsFragment(), TAG).commit();
		}
	}

	private void refreshSettings(boolean refreshLocal) {
		this.getFragmentManager().beginTransaction().remove((android.app.Fragment) this.getFragmentManager().findFragmentByTag(TAG)).commit();
		this.getFragmentManager().beginTransaction()
				.add(R.id.container, new SettingsFragment(), TAG)
				.commit();
	}
}
