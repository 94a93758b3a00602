/*
 * Shows the saved backups as a list and lets the user create, open, delete or share them. The
 * backup button runs the backup manager on a worker thread. Completion is posted back to the main
 * looper, where the result is stored and the list is reloaded through fetchBackupList.
 * fetchBackupList builds a new adapter each time, and the adapter's constructor resets
 * mCheckedState to one false flag per backup, so selection flags line up by index with the backups
 * list. In edit mode, row taps and checkboxes update mCheckedState, and the delete and share
 * buttons are enabled from its checked count.
 */
package com.fenratix.circleback.fragment;

import android.Manifest;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.fenratix.circleback.BackupContactListActivity;
import com.fenratix.circleback.CBApplication;
import com.fenratix.circleback.R;
import com.fenratix.circleback.core.CBBackupManager;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBBackup;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsBackupFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Held while a backup or deletion runs and null when no dialog is held; showDialog uses the
	 * null check so it does not open a second dialog on top of the first.
	 */
	private ProgressDialog progressDialog;
	/**
	 * When true, rows show checkboxes and taps toggle selection instead of opening a backup;
	 * fetchBackupList passes it to each new adapter.
	 */
	public boolean editMode = false;
	BackupListAdapter backAdapter;
	/**
	 * Sorted copy of the stored backups, shared by reference with the adapter, so a list position,
	 * an index here and an index in mCheckedState all refer to the same backup.
	 */
	public ArrayList<CBBackup.Backup> backups = new ArrayList<CBBackup.Backup>();
	private ListView list = null;

	private TextView header;
	private View separator;
	Button backupBtn;
	private Button deleteBackups;
	private Button shareBackup;
	/**
	 * One flag per row, created by the adapter constructor; index i is true when backups.get(i) is
	 * selected.
	 */
	private List<Boolean> mCheckedState;
	private static final int CONTACTS_PERMISSION_CONSTANT = 100;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootview = inflater.inflate(
				R.layout.fragment_settings_backup, container, false);
		// The runtime request is only made from Android 6.0 on, and it goes through the host
		// activity, so the user's answer is delivered to the activity's permission callback, not
		// to this fragment.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_CONTACTS},
						CONTACTS_PERMISSION_CONSTANT);
			}
		}
		list = (ListView) rootview.findViewById(R.id.backupList);
		list.setOnItemClickListener(this);

		header = (TextView) rootview.findViewById(R.id.title);
		separator = rootview.findViewById(R.id.separator);

		// backup button
		backupBtn = ((Button) rootview.findViewById(R.id.backupNow));
		backupBtn.setText(CBFont.getMuseo300Font(R.string.backup_now));
		
		backupBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final int backupsCount = backups.size();
				// Five saved backups is the cap. With backups.size() of 5 or more no new backup
				// starts, which matches the dimmed button color that fetchBackupList sets.
				if(backupsCount >= 5){
					Toast.makeText(getActivity(), "Your Backup Max limit exceeded !", Toast.LENGTH_SHORT).show();
				}else if (CBBackupManager.getInstance().isBackupProcessing())
					backupInProcessDialog();
				else {
					// The progress dialog is shown before the worker starts and dismissed in both
					// listener callbacks, so success and failure each clear it.
					showDialog(true);
					// The backup runs off the main thread, and each listener callback posts its UI
					// work to the main looper before touching views or dialogs.
					Thread otherThread = new Thread(new Runnable() {
						@Override
						public void run() {
							CBBackupManager.getInstance().backup(new CBBackupManager.BackupListener() {

								@Override
								public void onComplete(final CBBackup.Backup backup) {
									Handler handler = new Handler(Looper.getMainLooper());
									handler.post(new Runnable() {
										@Override
										public void run() {
											JSONObject propt = new JSONObject();
											try {
												propt.put("state", "success");
											} catch (JSONException e) {
												e.printStackTrace();
											}
											CBAnalytics.getInstance().addMixpanelWithParam("backup create completed", propt);
											// The backup is tagged with the logged-in user's email
											// before it is saved, and then the list is reloaded
											// from storage so the new entry appears in sorted
											// order.
											backup.userEmail = CBPreferences.getLoginUser();
											CBDataManager.INSTANCE.saveBackup(backup);
											showDialog(false);
											fetchBackupList(editMode);
										}
									});
								}

								@Override
								public void onFailed() {
									Handler handler = new Handler(Looper.getMainLooper());
									handler.post(new Runnable() {
										@Override
										public void run() {
											showDialog(false);
											// On failure nothing is saved, but the list is still
											// reloaded so the screen matches storage.
											fetchBackupList(editMode);
										}
									});
								}
							}, false);
						}
					});
					otherThread.start();
				}
			}
		});

		deleteBackups = (Button) rootview.findViewById(R.id.deleteBackups);
		shareBackup = (Button) rootview.findViewById(R.id.shareBackup);
		deleteBackups.setTypeface(CBFont.TYPEFACE.museoSans500());
		shareBackup.setTypeface(CBFont.TYPEFACE.museoSans500());
		deleteBackups.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						deleteBackups();
					}
				});

		shareBackup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				share();
			}
		});

		// Delete and share start disabled and dimmed because no row is checked yet; onItemClick
		// and the row checkboxes enable them again.
		deleteBackups.setClickable(false);
		deleteBackups.setTextColor(getResources().getColor(R.color.colorWhiteAlpha));
		shareBackup.setClickable(false);
		shareBackup.setTextColor(getResources().getColor(R.color.colorWhiteAlpha));
		// Loading the list here also creates mCheckedState before any click handler reads it.
		fetchBackupList(editMode);

		return rootview;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onActivityCreated runs after onCreateView, so the buttons exist; the screen starts in
		// backup mode with only the backup button visible.
		buttonsStatus(true);
	}

	/**
	 * Reloads backups from the data manager, sorts them by the Backup type's own ordering and
	 * installs a new adapter, which discards any current selection. It is called after a create, a
	 * failed create and a delete, so the list and header follow storage.
	 */
	public void fetchBackupList(boolean editmode) {
		backups.clear();
		backups.addAll(CBDataManager.INSTANCE.getSavedBackups());
		Collections.sort(backups);
		backAdapter = new BackupListAdapter(CBApplication.context(), backups,
				editmode);
		list.setAdapter(backAdapter);

		// Set shade if more than 5 backups :
		if(backups.size() >= 5){
			backupBtn.setTextColor(CBApplication.context().getResources().getColor(R.color.colorWhiteAlpha));
		}else{
			backupBtn.setTextColor(CBApplication.context().getResources().getColor(R.color.colorWhite));
		}

		int n = backups.size();
		if (n == 0) {
			header.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		} else {
			header.setVisibility(View.VISIBLE);
			separator.setVisibility(View.VISIBLE);

			// getString needs an attached fragment, and this method can run from a posted callback
			// after the fragment is detached; in that case the header text is left unchanged.
			if (getActivity() != null && isAdded()) {
				// For 3 saved backups, n = 3 is passed into the backups_found format string.
				header.setText(CBFont.getMuseo700Font(String.format(getString(R.string.backups_found), n)));
			}

		}
	}

	/**
	 * True shows only the backup button; false shows delete and share in its place for selection
	 * mode.
	 */
	public void buttonsStatus(boolean backupMode) {
		if (backupMode) {
			deleteBackups.setVisibility(View.GONE);
			shareBackup.setVisibility(View.GONE);
			backupBtn.setVisibility(View.VISIBLE);
		} else {
			deleteBackups.setVisibility(View.VISIBLE);
			shareBackup.setVisibility(View.VISIBLE);
			backupBtn.setVisibility(View.GONE);
		}

	}

	/**
	 * Asks for confirmation first. On the positive button, every index flagged in mCheckedState
	 * adds its backup to a set, and doDeleteBackup runs only if at least one backup was chosen.
	 */
	private void deleteBackups() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						HashSet<CBBackup.Backup> backupsSet = new HashSet<CBBackup.Backup>();
						
						// With mCheckedState of [false, true, true], the backups at indexes 1 and
						// 2 are added to the set.
						for (int i=0; i < mCheckedState.size(); i++) {
							if (mCheckedState.get(i))
								backupsSet.add(backups.get(i));
						}
						
						if (backupsSet.size() > 0)
							doDeleteBackup(backupsSet);
						
						dialog.dismiss();
						break;
	
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
				}
			}
		};

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				getActivity());
		builder.setMessage(CBFont.getMuseo300Font(getString(R.string.delete_backups_message)))
				.setTitle(CBFont.getMuseo700Font(getString(R.string.delete_backups)))
				.setPositiveButton(CBFont.getMuseo300Font(R.string.delete), dialogClickListener)
				.setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), dialogClickListener).show();
	}

	/**
	 * The parameter shadows the field of the same name, so the loop walks the set passed in. For
	 * each backup it removes the directory named by its title under the main backup path and its
	 * stored record, then leaves edit mode, refreshes the options menu, reloads the list and shows
	 * the backup button again.
	 */
	public void doDeleteBackup(HashSet<CBBackup.Backup> backups) {
		
		showDialog(true);
		for (CBBackup.Backup backup : backups) {
			// delete the whole backup directory
			final File file = new File(CBBackup.mainBackupDirPath, backup.title);
			// Files on disk are removed before the stored record.
			CBBackup.deleteRecursive(file);
			CBDataManager.INSTANCE.deleteBackup(backup);

			showDialog(false);
			editMode = false;
			getActivity().invalidateOptionsMenu();

			fetchBackupList(editMode);
			buttonsStatus(true);
		}
	}
	

	/**
	 * In edit mode a tap flips that row's flag. Delete is enabled for one or more checked rows and
	 * share only for exactly one; for example, two checked rows enable delete but leave share
	 * dimmed. Outside edit mode the tap opens the backup's contact list.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (editMode) {
			mCheckedState.set(position, !mCheckedState.get(position));
			deleteBackups.setClickable(getCheckedItemCount() == 0 ? false : true);
			shareBackup.setClickable(getCheckedItemCount() == 1);
			deleteBackups.setTextColor(getResources().getColor(getCheckedItemCount() == 0 ? R.color.colorWhiteAlpha : R.color.colorWhite));
			shareBackup.setTextColor(getResources().getColor(getCheckedItemCount() == 1 ? R.color.colorWhite : R.color.colorWhiteAlpha));
			// Redraws the rows so the checkbox matches the flipped flag.
			backAdapter.notifyDataSetChanged();
			return;
		}

		Intent intent = new Intent(getActivity(), BackupContactListActivity.class);
		// The backup's title, which names its directory, goes in as BACKUP_DIR, and its creation
		// time goes in as BACKUP_TITLE.
		intent.putExtra("BACKUP_DIR", backups.get(position).title);
		intent.putExtra("BACKUP_TITLE", backups.get(position).createdOn);
		startActivity(intent);
	}
	
	/**
	 * Counts the true entries in mCheckedState and returns 0 when the list is empty.
	 */
	private int getCheckedItemCount() {
		int count = 0;
		for (Boolean checked : mCheckedState) {
			if (checked)
				count ++;
		}
		return count;
	}

	/**
	 * Renders each backup as a row showing its creation time and contact count. The constructor
	 * replaces the fragment's mCheckedState with one false flag per backup, so each new adapter
	 * clears the selection.
	 */
	public class BackupListAdapter extends BaseAdapter {
		Context context;
		ArrayList<CBBackup.Backup> backups;
		LayoutInflater lInflater;
		boolean editMode;

		private class ViewHolder {
			TextView title;
			TextView description;
			CheckBox checkBox;
		}

		BackupListAdapter(Context context, ArrayList<CBBackup.Backup> backups,
				boolean editMode) {
			this.context = context;
			this.backups = backups;
			this.editMode = editMode;
			lInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mCheckedState = new ArrayList<Boolean>();
    		for (int i=0; i < backups.size(); i++) {
    			mCheckedState.add(false);
    		}
		}

		public int getCount() {
			return backups.size();
		}

		public Object getItem(int position) {

			return backups.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new holder is built on every call and the views are looked up again, so a recycled row
		 * is fully rebound from the position; convertView is reused only for its inflated layout.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = lInflater.inflate(R.layout.row_backup_list, parent, false);
			}

			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			holder.title.setTypeface(CBFont.TYPEFACE.museoSans300());
			holder.description.setTypeface(CBFont.TYPEFACE.museoSans500());
			holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);

			final long date = backups.get(position).createdOn;
			holder.title.setText(dateChanger(date));
			final int contactCount = backups.get(position).count;
			holder.description.setText(String.format(getString(R.string.contacts_in_backup), contactCount));

			// Restoring the checkbox from mCheckedState keeps a recycled row from showing another
			// row's check.
			holder.checkBox.setChecked(mCheckedState.get(position));
			holder.checkBox.setTag(holder);
			// The listener captures this row's position and writes the box's new state into
			// mCheckedState. It then applies the same enable rules as onItemClick: delete for one
			// or more checked rows, share for exactly one.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean newState = ((CheckBox) v).isChecked();
					mCheckedState.set(position, newState);
					deleteBackups.setClickable(getCheckedItemCount() == 0 ? false : true);
					deleteBackups.setTextColor(getResources().getColor(getCheckedItemCount() == 0 ? R.color.colorWhiteAlpha : R.color.colorWhite));
					shareBackup.setClickable(getCheckedItemCount() == 1);
					shareBackup.setTextColor(getResources().getColor(getCheckedItemCount() == 1 ? R.color.colorWhite : R.color.colorWhiteAlpha));
				}
			});


			// The first row hides its divider line and every later row shows it.
			if (position == 0)
				convertView.findViewById(R.id.line).setVisibility(View.INVISIBLE);
			else
				convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);

			convertView.setTag(holder);
			return convertView;
		}

		/**
		 * Formats epoch milliseconds in the default locale and time zone as month/day/two-digit
		 * year, then 12-hour time followed directly by the AM/PM marker.
		 */
		private String dateChanger(long dateLong) {
			SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yy hh:mmaa");
			Date date = new Date(dateLong);

			return fmt.format(date);
		}
	}

	/**
	 * True shows a non-cancelable progress dialog unless one is already held. False dismisses it
	 * only while it is showing and the activity is not finishing; otherwise the reference is kept.
	 */
	private void showDialog(boolean isShow) {
		if (isShow && progressDialog == null) {
			progressDialog = ProgressDialog.show(getActivity(), "", CBFont.getMuseo300Font(R.string.loading),
					false, false);
		} else if (!isShow) {
			if (progressDialog != null && progressDialog.isShowing() && getActivity() != null
					&& !getActivity().isFinishing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	/**
	 * Tells the user a backup is already running. The dialog cannot be closed with the back key,
	 * only with its button.
	 */
	private void backupInProcessDialog() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		builder.setMessage(CBFont.getMuseo300Font(R.string.backup_in_process_message))
				   .setTitle(CBFont.getMuseo700Font(R.string.backup_in_process_title))
				   .setNegativeButton(CBFont.getMuseo300Font(R.string.ok), dialogClickListener).setCancelable(false).show();
	}

	/**
	 * Takes the checked backup; the share button is only clickable with exactly one row checked.
	 * If the backup exists and a zip named after its title is in the backup folder under the app's
	 * external files directory, the zip is offered through a send chooser.
	 */
	private void share() {
		CBBackup.Backup selectedBack = null;
		for (int i=0; i < mCheckedState.size(); i++) {
			if (mCheckedState.get(i)) {
				selectedBack = backups.get(i);
			}
		}

		if (selectedBack != null && CBBackup.isBackupExist(selectedBack.title)) {
			final File zipFile = new File(CBApplication.context().getExternalFilesDir(null) + File.separator  + CBBackup.mainBackupDirName + File.separator + selectedBack.title + ".zip");
			if (zipFile.exists()) {
				Uri path = null;
				if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
					path = FileProvider.getUriForFile(CBApplication.getInstance(), "com.fenratix.circleback.provider", zipFile);
				}else {
					path = Uri.parse("file://" + zipFile.getAbsolutePath());
				}
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@example.com" });
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "CB Support,\n\n...");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "CB Backup : " + selectedBack.title);
				emailIntent.setType("vnd.android.cursor.dir/email");
				emailIntent.putExtra(Intent.EXTRA_STREAM, path);
				startActivity(Intent.createChooser(emailIntent, "Send CB Backup :"));
			}
		}
	}
}
