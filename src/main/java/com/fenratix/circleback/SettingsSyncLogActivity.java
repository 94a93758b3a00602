package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fenratix.circleback.data.CBSyncLogData;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBSyncLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Searchable list of sync log entries (written by CBSyncLog while "Log sync requests" is on),
 * newest first. Tapping a row shows the entry's full text in a dialog, and the share action sends
 * the sync log file. Opened from the developer options ("View sync logs").
 *
 * The rows come from CBSyncLogData.getLogsToEmail() (date and full message); the search filters
 * that cursor in memory, so the screen needs nothing else from the sync log store.
 */
public class SettingsSyncLogActivity extends CBListActivity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

	private static final String COLUMN_DATE = "create_date";
	private static final String COLUMN_MESSAGE = "message";

	// ui stuffs
	private ListView list = null;
	/** All log rows, newest first. Closed in onDestroy. */
	private Cursor mCursor = null;
	/** Cursor rows matching the current search, or null to show every row. */
	private List<Integer> filteredRows = null;
	private String currentQuery = "";
	private final LogAdapter adapter = new LogAdapter();
	/** First visible row at the last tap, restored in onResume. */
	private int index = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = this.getActionBar();
		if(actionBar != null) {
			// strings.xml has no plain "sync logs" title (only "View sync logs").
			actionBar.setTitle(CBFont.forActionBar("Sync Logs"));
		}

		list = getListView();
		list.setOnItemClickListener(this);
		list.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The rows are loaded once; a search in progress is kept across pause and resume.
		if(mCursor == null) {
			mCursor = CBSyncLogData.getInstance().getLogsToEmail();
			applyFilter(currentQuery);
		}
		adapter.notifyDataSetChanged();
		list.setSelection(index);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.log_menu, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		// Results update as the text changes, so there is no submit button.
		searchView.setSubmitButtonEnabled(false);
		searchView.setOnQueryTextListener(this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.actionShare:
			shareLogFile();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void shareLogFile() {
		// CBSyncLog writes the whole sync log to a text file; it returns null when external
		// storage is not available.
		File file = CBSyncLog.getLogFile(this);
		if(file != null && file.exists()) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			if (Build.VERSION.SDK_INT > 23)
				uris.add( FileProvider.getUriForFile(this, "com.fenratix.circleback.provider", file) );
			else uris.add( Uri.parse("file://" + file.getAbsolutePath()) );
			Intent i = new Intent();
			i.setAction(Intent.ACTION_SEND_MULTIPLE);
			i.putExtra(Intent.EXTRA_SUBJECT, "CircleBack Android Sync Logs");
			i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			i.setType("*/*");
			startActivity(Intent.createChooser(i, "Share File to..."));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		if (!moveTo(position)) {
			return;
		}
		index = list.getFirstVisiblePosition();

		String title = formatDate(mCursor.getLong(mCursor.getColumnIndex(COLUMN_DATE)));
		String message = mCursor.getString(mCursor.getColumnIndex(COLUMN_MESSAGE));

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(CBFont.getMuseo700Font(title))
				.setMessage(CBFont.getMuseo300Font(message == null ? "" : message))
				.setPositiveButton(CBFont.getMuseo300Font(R.string.ok), null)
				.create();
		dialog.show();
		// Lets the user copy the entry.
		TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
		if (messageView != null) {
			messageView.setTextIsSelectable(true);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Each keystroke re-filters the rows, matching anywhere in the message, ignoring case.
		applyFilter(newText);
		adapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	private void applyFilter(String query) {
		currentQuery = query == null ? "" : query;
		if (currentQuery.isEmpty() || mCursor == null) {
			filteredRows = null;
			return;
		}
		String needle = currentQuery.toLowerCase(Locale.getDefault());
		List<Integer> rows = new ArrayList<Integer>();
		int messageIndex = mCursor.getColumnIndex(COLUMN_MESSAGE);
		for (int i = 0; mCursor.moveToPosition(i); i++) {
			String message = mCursor.getString(messageIndex);
			if (message != null && message.toLowerCase(Locale.getDefault()).contains(needle)) {
				rows.add(i);
			}
		}
		filteredRows = rows;
	}

	/** Moves the cursor to the row shown at list position; false if there is none. */
	private boolean moveTo(int position) {
		if (mCursor == null || mCursor.isClosed()) {
			return false;
		}
		if (filteredRows != null) {
			if (position < 0 || position >= filteredRows.size()) {
				return false;
			}
			position = filteredRows.get(position);
		}
		return mCursor.moveToPosition(position);
	}

	private static String formatDate(long createDate) {
		// create_date is epoch milliseconds, shown in the device's time zone.
		return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(createDate));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		mCursor = null;
	}

	private class LogAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (mCursor == null || mCursor.isClosed()) {
				return 0;
			}
			return filteredRows != null ? filteredRows.size() : mCursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(SettingsSyncLogActivity.this).inflate(R.layout.row_sync_log, parent, false);
			}
			TextView tv1 = (TextView) view.findViewById(R.id.title);
			TextView tv2 = (TextView) view.findViewById(R.id.url);
			tv1.setTypeface(CBFont.TYPEFACE.museoSans300());
			tv2.setTypeface(CBFont.TYPEFACE.museoSans300());
			if (moveTo(position)) {
				tv1.setText(formatDate(mCursor.getLong(mCursor.getColumnIndex(COLUMN_DATE))));
				tv2.setText(mCursor.getString(mCursor.getColumnIndex(COLUMN_MESSAGE)));
			} else {
				tv1.setText("");
				tv2.setText("");
			}
			return view;
		}
	}
}
