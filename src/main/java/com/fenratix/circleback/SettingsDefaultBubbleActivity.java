package com.fenratix.circleback;

import android.app.ActionBar;
import android.os.Bundle;

import com.fenratix.circleback.fragment.SettingsDefaultBubbleFragment;
import com.fenratix.circleback.util.CBFont;

/**
 * Hosts SettingsDefaultBubbleFragment (which dashboard bubble opens first) in the shared settings
 * container. The fragment saves the choice itself; SettingsFragment re-reads it when it resumes.
 */
public class SettingsDefaultBubbleActivity extends CBActivity {

	private static final String TAG = "current_frag";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		final ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			// strings.xml only has the formatted "Default Bubble: %1$s" and the upper-case heading,
			// so the plain title is spelled out here.
			actionBar.setTitle(CBFont.forActionBar("Default Bubble"));
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.container, new SettingsDefaultBubbleFragment(), TAG).commit();
		}
	}
}
