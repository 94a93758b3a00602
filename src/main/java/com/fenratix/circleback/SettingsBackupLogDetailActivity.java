package com.fenratix.circleback;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenratix.circleback.data.CBBackupLogData;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;

/**
 * Full text of one backup log entry on its own scrollable page. SettingsBackupLogActivity passes
 * the tapped row's _id as the int extra "data"; the message is read with
 * CBBackupLogData.getLogByID. The text is selectable so it can be copied.
 */
public class SettingsBackupLogDetailActivity extends CBActivity {

	/** Intent extra holding the log row's _id. */
	public static final String EXTRA_DATA = "data";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		final ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setTitle(CBFont.forActionBar(R.string.backup_logs));
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		int id = getIntent().getIntExtra(EXTRA_DATA, -1);
		// An unknown id gives "", so the screen is simply empty.
		String message = id < 0 ? "" : CBBackupLogData.getInstance().getLogByID(id);

		showMessage(message);
	}

	private void showMessage(String message) {
		int padding = CBUtil.convertDpToPixels(16f, this);

		TextView text = new TextView(this);
		text.setPadding(padding, padding, padding, padding);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		text.setTypeface(CBFont.TYPEFACE.museoSans300());
		text.setTextIsSelectable(true);
		text.setText(message);

		ScrollView scroll = new ScrollView(this);
		scroll.addView(text, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		((FrameLayout) findViewById(R.id.container)).addView(scroll,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
