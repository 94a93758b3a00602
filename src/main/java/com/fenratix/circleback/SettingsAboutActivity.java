/*
 * Hosts the About settings fragment in the shared settings layout. It titles the action bar and
 * turns off its home/up affordance, so this screen has no up navigation.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.os.Bundle;

import com.fenratix.circleback.fragment.SettingsAboutFragment;
import com.fenratix.circleback.util.CBFont;

public class SettingsAboutActivity extends CBActivity {

	private static final String TAG = "current_frag";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		final ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setTitle(CBFont.forActionBar(R.string.about));
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		// Only on a fresh start; after recreation the fragment manager restores the fragment
		// tagged "current_frag", and adding another would stack a duplicate in the container.
		if(savedInstanceState == null) {
			SettingsAboutActivity.this.getFragmentManager().beginTransaction().add(R.id.container, new SettingsAboutFragment(), TAG).commit();
		}
	}

	private void refreshSettings() {
		SettingsAboutActivity.this.getFragmentManager().beginTransaction().remove((android.app.Fragment) SettingsAboutActivity.this.getFragmentManager().findFragmentByTag(TAG));
		SettingsAboutActivity.this.getFragmentManager().beginTransaction().add(R.id.container, new SettingsAboutFragment(), TAG).commit();
	}

}
