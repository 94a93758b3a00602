/*
 * Lists backup log entries from CBBackupLogData in a searchable list and opens a detail screen for
 * the tapped row. A single cursor field is the list's data source. onResume loads it once, each
 * search query swaps it for a new result cursor, and onDestroy closes it. The share action sends
 * the backup log file through a chooser.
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

import com.fenratix.circleback.data.CBBackupLogData;
import com.fenratix.circleback.util.CBBackupLog;
import com.fenratix.circleback.util.CBFont;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SettingsBackupLogActivity extends CBListActivity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
	
	// ui stuffs
	private ListView list = null;
	/**
	 * The cursor behind the current adapter. Row clicks read from it, so it must always match what
	 * the list shows.
	 */
	private Cursor mCursor = null;
	/**
	 * First visible row saved when a detail screen opens, restored in onResume so the list returns
	 * to the same scroll spot.
	 */
	private int index = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final ActionBar actionBar = this.getActionBar();
		if(actionBar != null) {
			actionBar.setTitle(CBFont.forActionBar(R.string.backup_logs));
		}
		
		list = getListView();
		list.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Loaded only once; on return from the detail screen the existing cursor, which may hold
		// search results, is reused.
		if(mCursor == null) mCursor = CBBackupLogData.getInstance().getLogs();
		
		MyCursorAdapter mAdapter = new MyCursorAdapter(this, mCursor, 0);
		list.setAdapter(mAdapter);
		// Example: if rows 20 onward were visible when a row was tapped, index is 20 and the list
		// reopens scrolled there.
		list.setSelection(index);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.log_menu, menu);
		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
	    // Ties the search widget to this activity's searchable configuration; typing is then
	    // delivered to onQueryTextChange.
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
			// No break, so control falls into default, which only breaks; both paths then reach
			// super.
			shareLogFile();
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void shareLogFile() {
		// Get the backup log file and share it if present
		File file = CBBackupLog.getLogFile(this);
		if(file != null && file.exists()) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			if (Build.VERSION.SDK_INT > 23)
				uris.add( FileProvider.getUriForFile(this, "com.fenratix.circleback.provider", file) );
			else uris.add( Uri.parse("file://" + file.getAbsolutePath()) );
			Intent i = new Intent();
			i.setAction(Intent.ACTION_SEND_MULTIPLE);
			i.putExtra(Intent.EXTRA_SUBJECT, "CircleBack Android Backup Logs");
			i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			// A wildcard type lets any app accepting multiple streams appear in the chooser.
			i.setType("*/*");
			startActivity(Intent.createChooser(i, "Share File to..."));
		}
	}
	
	// first item click will return the position 0
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// The adapter wraps this same cursor, so the list position equals the cursor row.
		mCursor.moveToPosition(position);
		index = list.getFirstVisiblePosition();

		// start the detail activity to view selected
		Intent intent = new Intent(this, SettingsBackupLogDetailActivity.class);
		// The row's _id is passed as an int extra under the key "data".
		intent.putExtra("data", mCursor.getInt(mCursor.getColumnIndex("_id")));
		startActivity(intent);
	}
	

	@Override
	public boolean onQueryTextChange(String newText) {
		// Keeps the old cursor so it can be closed once the list no longer uses it.
		Cursor oldCursor = mCursor;
		mCursor = CBBackupLogData.getInstance().searchLogs(newText);
		MyCursorAdapter mAdapter = new MyCursorAdapter(this, mCursor, 0);
		list.setAdapter(mAdapter);
		// Closed only after the new adapter is set; the identity check avoids closing the cursor
		// just installed.
		if(oldCursor != null && oldCursor != mCursor) oldCursor.close();
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCursor.close();
		mCursor = null;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submission to the SearchView's default handling; filtering
		// already happens on each text change.
		return false;
	}
	
	private class MyCursorAdapter extends CursorAdapter {
		private final LayoutInflater cursorInflater;
		MyCursorAdapter(Context context, Cursor cursor, int flag) {
			super(context, cursor, flag);
			cursorInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tv1 = (TextView) view.findViewById(R.id.title);
			long createDate = cursor.getLong(cursor.getColumnIndex("create_date"));
			// create_date is read as epoch milliseconds and shown in local time as month/day/year
			// with a 24-hour clock.
			tv1.setText(""+ new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(createDate)));
			tv1.setTypeface(CBFont.TYPEFACE.museoSans300());
			TextView tv2 = (TextView) view.findViewById(R.id.url);
			// Shows the full message column as the second line.
			tv2.setText(cursor.getString(cursor.getColumnIndex("message")));
			tv2.setTypeface(CBFont.TYPEFACE.museoSans300());
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// attachToRoot is false because the CursorAdapter's list adds the row itself.
			return cursorInflater.inflate(R.layout.row_sync_log, parent, false);
		}
	}

}
