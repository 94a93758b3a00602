/*
 * Lists general app log entries from CBLogData in a searchable list, and a tap opens the detail
 * screen for that entry. onResume loads the cursor only once and wraps it in a new adapter. Each
 * search swaps in a fresh result cursor and closes the old one, and onDestroy closes the last one.
 * The share menu item sends the log file through a chooser.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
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
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fenratix.circleback.data.CBLogData;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SettingsLogActivity extends CBListActivity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
	
	// ui stuffs
	private ListView list = null;
	/**
	 * Data source for both the adapter and onItemClick, so it is always the cursor the list
	 * currently shows.
	 */
	private Cursor mCursor = null;
	/**
	 * Scroll position captured when a detail screen is opened and restored on resume.
	 */
	private int index = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		final ActionBar actionBar = this.getActionBar();
		if(actionBar != null) {
			
			actionBar.setTitle(CBFont.forActionBar(R.string.logs));
		}
		
		list = getListView();
		list.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {

		super.onResume();
		
        // Not reloaded on later resumes, so a filtered result set survives a trip to the detail
        // screen.
        if(mCursor == null) mCursor = CBLogData.getInstance().getLogs(); 
		MyCursorAdapter mAdapter = new MyCursorAdapter(this, mCursor, 0);
		list.setAdapter(mAdapter);
		// Restores scrolling, e.g. index 12 puts row 12 at the top of the list again.
		list.setSelection(index);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.log_menu, menu);
		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
	    // Connects the search widget to this activity's searchable configuration; text changes
	    // arrive in onQueryTextChange.
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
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
			// Falls through into default, which just breaks, before the call to super.
			shareLogFile();
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void shareLogFile() {
		// Get the log file and share it if present
		File file = CBLog.getLogFile(this);
		if(file.exists()) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			if (Build.VERSION.SDK_INT > 23)
				uris.add( FileProvider.getUriForFile(this, "com.fenratix.circleback.provider", file) );
			else uris.add( Uri.parse("file://" + file.getAbsolutePath()) );
			Intent i = new Intent();
			i.setAction(Intent.ACTION_SEND_MULTIPLE);
			i.putExtra(Intent.EXTRA_SUBJECT, "CircleBack Android Logs");
			i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			// The wildcard MIME type lets any target that accepts multiple streams be offered.
			i.setType("*/*");
			startActivity(Intent.createChooser(i, "Share File to..."));
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		Cursor oldCursor = mCursor;
		// Every keystroke runs a new query; the list switches to the result.
		mCursor = CBLogData.getInstance().searchLogs(newText);
		MyCursorAdapter mAdapter = new MyCursorAdapter(this, mCursor, 0);
		list.setAdapter(mAdapter);
		// The old cursor is closed after the list has switched adapters, and not when the query
		// handed back the same instance.
		if(oldCursor != null && oldCursor != mCursor) oldCursor.close();
		return true;
	}

	// first item click will return the position 0
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// Positions line up with cursor rows because the adapter wraps this same cursor.
		mCursor.moveToPosition(position);
		index = list.getFirstVisiblePosition();

		// start the detail activity to view selected
		Intent intent = new Intent(this, SettingsLogDetailActivity.class);
		// The detail activity receives the _id as an int extra named "data".
		intent.putExtra("data", mCursor.getInt(mCursor.getColumnIndex("_id")));
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases whichever cursor is current, whether the initial one or the last search result.
		mCursor.close();
		mCursor = null;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false lets the SearchView handle submit itself; results are already live from
		// text changes.
		return false;
	}
	
	public class MyCursorAdapter extends CursorAdapter {
		private final LayoutInflater cursorInflater;
		public MyCursorAdapter(Context context, Cursor cursor, int flag) {
			super(context, cursor, flag);
			cursorInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView t1 = (TextView) view.findViewById(R.id.title);
			long createDate = cursor.getLong(cursor.getColumnIndex("create_date"));
			// create_date is taken as milliseconds since the epoch and formatted in local time,
			// month/day/year with a 24-hour clock.
			t1.setText(""+ new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(createDate)));
			t1.setTypeface(CBFont.TYPEFACE.museoSans300());
			TextView t2 = (TextView) view.findViewById(R.id.url);
			// getColumnIndex needs the exact column name, so this only matches when the query
			// selected this same SUBSTR expression, which caps the preview at 100 characters.
			t2.setText(cursor.getString(cursor.getColumnIndex("SUBSTR(message,0,100)")));
			t2.setTypeface(CBFont.TYPEFACE.museoSans300());
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Rows use row_log; attachToRoot is false because the ListView attaches them.
			return cursorInflater.inflate(R.layout.row_log, parent, false);
		}
	}
}
