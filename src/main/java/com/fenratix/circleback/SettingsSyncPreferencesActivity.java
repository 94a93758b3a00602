package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;

import com.fenratix.circleback.fragment.SettingsSyncPreferencesFragment;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;

/**
 * Hosts SettingsSyncPreferencesFragment (address book sync switch, default account picker and the
 * three-step sync progress). The intent extras are handed to the fragment as its arguments, so a
 * caller may pass "SYNC_CHECKED" (boolean) to open the screen with the switch already on.
 *
 * Back is guarded while the fragment is mid-flow: during a running first sync the fragment's
 * "sync active" dialog is shown instead, and when the switch was turned on but no default account
 * was chosen yet, the fragment's default account dialog asks whether to leave (which turns sync
 * off and finishes this activity).
 */
public class SettingsSyncPreferencesActivity extends CBActivity {

	private static final String TAG = "current_frag";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		final ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setTitle(CBFont.forActionBar(R.string.sync_address_book));
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		if (savedInstanceState == null) {
			SettingsSyncPreferencesFragment fragment = new SettingsSyncPreferencesFragment();
			// The fragment reads SYNC_CHECKED from its arguments and tolerates a null bundle.
			fragment.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().add(R.id.container, fragment, TAG).commit();
		}
	}

	@Override
	public void onBackPressed() {
		Fragment current = getFragmentManager().findFragmentByTag(TAG);
		if (current instanceof SettingsSyncPreferencesFragment && current.isAdded()) {
			SettingsSyncPreferencesFragment fragment = (SettingsSyncPreferencesFragment) current;
			if (fragment.isSyncActive) {
				// The first sync after choosing a default account is still running.
				fragment.showSyncActiveDialog();
				return;
			}
			if (fragment.syncChecked && !CBPreferences.isSyncEnabled()
					&& CBPreferences.getDefaultAccountName() == null) {
				// Sync was switched on, but no default account was picked, so sync never started.
				fragment.defaultAccountDialog();
				return;
			}
		}
		super.onBackPressed();
	}
}
