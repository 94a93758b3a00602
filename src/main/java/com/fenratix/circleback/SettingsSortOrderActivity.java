package com.fenratix.circleback;

import android.app.ActionBar;
import android.os.Bundle;

import com.fenratix.circleback.fragment.SettingsSortOrderFragment;
import com.fenratix.circleback.util.CBFont;

/**
 * Hosts SettingsSortOrderFragment (first/last name order of the contact list) in the shared
 * settings container. The fragment saves the choice itself; SettingsFragment re-reads it when it
 * resumes.
 */
public class SettingsSortOrderActivity extends CBActivity {

	private static final String TAG = "current_frag";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		final ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setTitle(CBFont.forActionBar(R.string.sort_order));
			// Up navigation is off, so the screen is left with back.
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		// After a configuration change the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.container, new SettingsSortOrderFragment(), TAG).commit();
		}
	}
}
