/*
 * Shows the contacts that were automatically merged into one contact and lets the user open each
 * one or undo the merge. onCreate reads the merged contact's id from the intent and requests an
 * unmerge preview; its contacts fill the contacts list, which finishLoad binds to a ListView
 * through DupeAdapter. The unmerge button posts the unmerge, writes each split contact into CBData
 * and deletes the merged one, then waits for a "broadcast_fetch_complete" local broadcast before
 * returning RESULT_OK and closing. The latest request, the progress dialog and the receiver are
 * all released in onDestroy.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.bean.CBContactsUnmergeResponseBean;
import com.fenratix.circleback.bean.CBUnmergedContactBean;
import com.fenratix.circleback.core.CBContactsManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.request.CBContactsRequests;
import com.fenratix.circleback.util.CBCircleTransform;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class DuplicateAutoMergedActivity extends CBActivity {

	/**
	 * Intent extra holding the id of the merged contact; without it onCreate finishes at once and
	 * sends no request.
	 */
	public final static String KEY_CIRCLEBACK_ID = "CIRCLEBACK_ID";
	/**
	 * Extra under which a tapped row's contact is handed, as JSON, to
	 * DuplicateContactDetailActivity.
	 */
	public final static String KEY_CONTACT_JSON = "CONTACT_JSON";

	private TextView unmergeButton;

	/**
	 * Set from the preview response before finishLoad runs; the adapter and the row click listener
	 * both index into it by position.
	 */
	private ArrayList<CBUnmergedContactBean> contacts;
	private String cbid;

	/**
	 * Null whenever no dialog is showing, since hideProgress always clears it.
	 */
	private ProgressDialog progressDialog;

	// async
	private Request request;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_duplicate_automerged);

		final TextView centerText = (TextView) findViewById(R.id.centertext);
		centerText.setTypeface(CBFont.TYPEFACE.museoSans300());

		loading = findViewById(R.id.loading);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(CBFont.forActionBar(R.string.duplicates));
			actionBar.setSubtitle(CBFont.forActionBarSubtitle(R.string.automerged));
		}

		unmergeButton = (TextView) findViewById(R.id.unmerge_button);
		unmergeButton.setTypeface(CBFont.TYPEFACE.museoSans500());
		unmergeButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Disabled so repeated taps cannot start a second unmerge; only the error path
				// enables it again.
				unmergeButton.setEnabled(false);
				unmerge();
			}
		});

		cbid = this.getIntent().getStringExtra(KEY_CIRCLEBACK_ID);
		if (cbid == null) {
			finish();
			return;
		}

		// Preview response is parsed with Gson; a usable result stores its contacts and builds the
		// list, anything else closes the screen.
		request = CBContactsRequests.postContactsUnmergePreview(cbid, new Response.Listener<JSONObject>() {
			@Override public void onResponse(JSONObject response) {

				Gson gson = new Gson();
				CBContactsUnmergeResponseBean responseBean = gson.fromJson(response.toString(), CBContactsUnmergeResponseBean.class);
				// A null bean, a missing list or an empty list leaves nothing to show, so the
				// screen closes without a message.
				if (responseBean == null || responseBean.contacts == null || responseBean.contacts.size() == 0) {
					finish();
					return;
				} else {
					contacts = responseBean.contacts;
				}

				finishLoad();
			}
		}, new Response.ErrorListener() {
			@Override public void onErrorResponse(VolleyError error) {
				Toast.makeText(DuplicateAutoMergedActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
				finish();
			}
		});

	}

	/**
	 * Spinner view found in onCreate and hidden once finishLoad has bound the list.
	 */
	private View loading;

	private void finishLoad() {
		TextView duplicateTitle = (TextView) findViewById(R.id.duplicateAutomergedTitle);
		duplicateTitle.setTypeface(CBFont.TYPEFACE.museoSans300Italic());
		// With three merged contacts this reads "3 contacts were merged into 1".
		duplicateTitle.setText(contacts.size() + " contacts were merged into 1");
		ListView list = (ListView) findViewById(R.id.list);
		list.setDivider(null);
		list.setAdapter(new DupeAdapter(this));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// HTML escaping is off so characters such as < or & in names stay literal in the
				// JSON rather than becoming unicode escapes.
				Gson gson = new GsonBuilder().disableHtmlEscaping().create();
				String contactJson = gson.toJson(contacts.get(position));
				Intent intent = new Intent(DuplicateAutoMergedActivity.this, DuplicateContactDetailActivity.class);
				intent.putExtra(KEY_CONTACT_JSON, contactJson);
				startActivity(intent);
			}
		});

		loading.setVisibility(View.INVISIBLE);
	}

	/**
	 * Set to null after unregistering itself so onDestroy does not unregister it a second time.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("broadcast_fetch_complete")) {
				LocalBroadcastManager.getInstance(DuplicateAutoMergedActivity.this).unregisterReceiver(broadcastReceiver);
				broadcastReceiver = null;
				// Tells the calling screen the unmerge finished and contacts were refetched.
				DuplicateAutoMergedActivity.this.setResult(Activity.RESULT_OK);
				hideProgress();
				finish();
			}
		}
	};

	private void unmerge() {
		// show progress
		showProgress();
		// Registered before the request is sent so the completion broadcast cannot arrive before
		// anyone listens for it.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("broadcast_fetch_complete"));
		request = CBContactsRequests.postContactsUnmerge(cbid, false, new Response.Listener<JSONObject>() {
			@Override public void onResponse(JSONObject response) {
				// The merged contact is replaced here by the contacts it was split into; the fetch
				// that follows ends the screen through the receiver.
				CBContactsUnmergeResponseBean responseBean = new Gson().fromJson(response.toString(), CBContactsUnmergeResponseBean.class);
				// Split contacts are upserted before the merged contact is deleted, so the local
				// store never holds neither.
				for (CBUnmergedContactBean unmerged : responseBean.contacts) {
					CBData.getInstance().upsertContact(unmerged.contact, false);
				}
				CBData.getInstance().deleteContact(cbid);
				CBContactsManager.fetchContactsCompleted();
			}
		}, new Response.ErrorListener() {
			@Override public void onErrorResponse(VolleyError error) {
				Toast.makeText(DuplicateAutoMergedActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
				hideProgress();
				unmergeButton.setEnabled(true);
			}
		});
	}

	private void showProgress() {
		// Empty title, indeterminate, and not cancelable, so the user cannot dismiss it while the
		// unmerge runs.
		progressDialog = ProgressDialog.show(DuplicateAutoMergedActivity.this, "", CBFont.getMuseo300Font(R.string.unmerging_message), true, false);
	}

	/**
	 * Only clears the field when no dialog is showing, which lets onDestroy call it
	 * unconditionally.
	 */
	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}


	@Override
	public void onDestroy() {
		hideProgress();
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		}
		// Cancelling the latest Volley request keeps its listeners from touching this activity
		// after it is gone.
		if (request != null && !request.isCanceled()) {
			request.cancel();
		}
		super.onDestroy();
	}

	public class DupeAdapter extends ArrayAdapter<CBUnmergedContactBean> {

		public DupeAdapter(Context context) {
			// Resource id 0 because getView inflates its own rows; the adapter is backed by the
			// contacts list itself.
			super(context, 0, contacts);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are looked up and styled only for newly inflated rows; recycled rows reuse the
			// lookups through the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_duplicate_single, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.title.setTypeface(CBFont.TYPEFACE.museoSans500());
				holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
				holder.subtitle.setTypeface(CBFont.TYPEFACE.museoSans300());
				holder.avatarInitials = (TextView) convertView.findViewById(R.id.avatar_text);
				holder.avatarInitials.setTypeface(CBFont.TYPEFACE.museoSans300());
				holder.photo = (ImageView) convertView.findViewById(R.id.photo);
				((RelativeLayout)convertView).removeView(convertView.findViewById(R.id.selected));
				// The selection view was removed just above, only at inflation; recycled rows
				// already lack it.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			View line = convertView.findViewById(R.id.line);
			// No separator line above the first row.
			line.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
			final CBUnmergedContactBean contactBean = contacts.get(position);
			if (contactBean == null) {
				return convertView;
			}
			final String firstName = contactBean.contact.firstName;
			final String lastName = contactBean.contact.lastName;
			// Company comes from the first job only, and is an empty string when there are no
			// jobs.
			final String company = contactBean.contact.jobs != null && contactBean.contact.jobs.size() != 0
					? contactBean.contact.jobs.get(0).organization : "";
			// title/subtitle
			final String trimmedFirstName = firstName != null ? firstName.trim() : "";
			final String trimmedLastName = lastName != null ? lastName.trim() : "";
			// Names are trimmed first, so whitespace-only names count as empty: no names shows the
			// company alone, both names show "First Last" over the company, and one name, e.g.
			// "Ann" and "", shows just "Ann".
			if (trimmedFirstName.isEmpty() && trimmedLastName.isEmpty()) {
				// single line - org/company
				if (!CBUtil.isEmpty(company)) {
					holder.title.setText(company);
				} else {
					holder.title.setText("");
				}
				holder.subtitle.setText("");
			} else if (!trimmedFirstName.isEmpty() && !trimmedLastName.isEmpty()) {
				// title: first+last name
				holder.title.setText(TextUtils.concat(trimmedFirstName, " ", trimmedLastName));
				holder.subtitle.setText(company);
			} else {
				holder.title.setText(trimmedFirstName + trimmedLastName);
				holder.subtitle.setText(company);
			}
			String text = "";
			// Initials take the first letter of each non-empty name, upper-cased; "ann" and "lee"
			// give "AL", and "lee" alone gives "L".
			if (!CBUtil.isEmpty(trimmedFirstName)) {
				text += trimmedFirstName.substring(0, 1).toUpperCase();
			}
			if (!CBUtil.isEmpty(trimmedLastName)) {
				text += trimmedLastName.substring(0, 1).toUpperCase();
			}
			holder.avatarInitials.setText(text);

			// The first image is resized to a 44dp square, center-cropped, then drawn as a circle.
			if (contactBean.contactImages != null && contactBean.contactImages.size() > 0
					&& !CBUtil.isEmpty(contactBean.contactImages.get(0).accessUrl)) {
				Picasso.get().load(contactBean.contactImages.get(0).accessUrl)
						.resize(CBUtil.convertDpToPixels(44.0F, DuplicateAutoMergedActivity.this),
								CBUtil.convertDpToPixels(44.0F, DuplicateAutoMergedActivity.this))
						.centerCrop()
						.transform(new CBCircleTransform())
						.into(holder.photo);
			} else {
				// Cancels any load still pending from this view's previous row, so an old photo
				// cannot land on a recycled row.
				Picasso.get().cancelRequest(holder.photo);
				holder.photo.setImageDrawable(null);
			}
			// fix the top label if there is no subtitle
			if (holder.subtitle.getText().length() == 0) {
				// With no subtitle the title is shifted down 10dp to sit centred in the row; the
				// reset to 0 matters for recycled rows.
				holder.title.setTranslationY(CBUtil.convertDpToPixels(10.0F, DuplicateAutoMergedActivity.this));
			} else {
				holder.title.setTranslationY(0);
			}
			return convertView;
		}

		/**
		 * Caches a row's views in its tag so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView title;
			TextView subtitle;
			TextView avatarInitials;
			ImageView photo;
		}
	}
}
