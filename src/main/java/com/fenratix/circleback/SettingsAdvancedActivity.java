/*
 * Hosts the developer options fragment in the shared settings layout. The action bar is titled
 * with the developer options string, and its home and up affordances are disabled.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.os.Bundle;

import com.fenratix.circleback.fragment.SettingsAdvancedFragment;
import com.fenratix.circleback.util.CBFont;

public class SettingsAdvancedActivity extends CBActivity {

	private static final String TAG = "current_frag";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		final ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setTitle(CBFont.forActionBar(R.string.developer_options));
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		// Added only when there is no saved state; otherwise the tagged fragment already comes
		// back with the activity.
		if(savedInstanceState == null) {
			SettingsAdvancedActivity.this.getFragmentManager().
			beginTransaction().
				add(R.id.container, new SettingsAdvancedFragment(), TAG).commit();
		}
	}

	private void refreshSettings() {
		SettingsAdvancedActivity.this.getFragmentManager().beginTransaction().remove((android.app.Fragment) SettingsAdvancedActivity.this.getFragmentManager().findFragmentByTag(TAG));
		SettingsAdvancedActivity.this.getFragmentManager().beginTransaction().add(R.id.container, new SettingsAdvancedFragment(), TAG).commit();
	}
}
