package com.fenratix.circleback;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.fenratix.circleback.fragment.SettingsBackupFragment;
import com.fenratix.circleback.util.CBFont;

/**
 * The settings/backup activity.  It basically just loads a fragment to do some work.
 */
public class SettingsBackupActivity extends CBActivity {

	/**
	 * The fragment tag we're looking for.
	 */
	private static final String TAG = "current_frag";

	/**
	 * The backup fragment that actually does the work.
	 */
	SettingsBackupFragment settingsBackupFragment;

	/**
	 * On create we basically just setup the UI by setting up an instance of the fragment to do the work.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// We're using the settings view/layout.
		this.setContentView(R.layout.activity_settings);

		// Set up the action bar.
		final ActionBar actionBar = this.getActionBar();
		if(actionBar != null) {
			actionBar.setTitle(CBFont.forActionBar(R.string.backups));
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		// Reuse a fragment restored from saved state, if there is one.
		this.settingsBackupFragment = (SettingsBackupFragment) this.getFragmentManager().findFragmentByTag(TAG);
		if(this.settingsBackupFragment == null) {
			// Otherwise we should instantiate the fragment that actually does the work.
			this.settingsBackupFragment = new SettingsBackupFragment();

			// Show the fragment instantiated above.
			this.getFragmentManager()
					.beginTransaction()
						.add(R.id.container, this.settingsBackupFragment, TAG)
						.commit();
		}
	}

	/**
	 * Inflates the menu with items for the fragment.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Reuse the contact saver detail menu for its edit item.
		this.getMenuInflater().inflate(R.menu.menu_contact_saver_detail, menu);

		// Hide the edit icon while we're in edit mode.
		menu.findItem(R.id.actionEdit).setVisible(!this.settingsBackupFragment.editMode);

		// Returning true makes the inflated menu visible.
		return true;
	}

	/**
	 * Delegates to fragment for handling the menu selection.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// What item was clicked?
		switch(item.getItemId()) {

			// The fragment is assigned in onCreate, before any menu callback. editMode must be set
			// before invalidateOptionsMenu, because onCreateOptionsMenu reads it to hide this
			// item.
			case R.id.actionEdit:

				// Entering edit mode...

				// First, do a little state management of the activity to keep it in sync.
				this.settingsBackupFragment.editMode = true;

				// Hide the edit button.
				this.invalidateOptionsMenu();

				// Reload the backup list in edit mode.
				this.settingsBackupFragment.fetchBackupList(true);

				// Update the buttons for edit mode.
				this.settingsBackupFragment.buttonsStatus(false);

				// That's all we want to do in this case.
				return true;

			default:
				// Anything else, such as home, goes to the base class.
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Un-sets the edit mode.
	 */
	@Override
	public void onBackPressed() {

		// If not editing we just release control to the parent backing method.
		if(!this.settingsBackupFragment.editMode) {
			// Back leaves the screen only outside edit mode. In edit mode it is consumed and just
			// ends editing.
			super.onBackPressed();
		} else {
			// The reverse of the enabling editing above.

			this.settingsBackupFragment.editMode = false;

			// editMode is already false here, so the rebuilt menu shows the edit item again.
			this.invalidateOptionsMenu();

			// Reload the list in normal, non-edit form.
			this.settingsBackupFragment.fetchBackupList(false);

			// Restore the buttons disabled on entering edit mode.
			this.settingsBackupFragment.buttonsStatus(true);

		}
	}
}
