/*
 * Loads one contact by the integer id passed in the launching intent and lays out an editable form
 * for its names and for its job, phone, email, website, address, messenger and social-profile
 * entries. Every keystroke and spinner choice is written straight into that same contact bean, so
 * nothing has to be collected before saving. onCreate builds the form top to bottom: for each
 * section it appends a header, one row per existing entry and an add-new button, and it uses a
 * running child counter to find each appended row. Row listeners share the activity's dirty flag,
 * the per-section selection counters and one set of undo fields that holds the latest deletion.
 * The done control in the action bar saves the contact's id to the server when the network is up,
 * or records it locally when it is not, then queues the edited contact for upload and finishes
 * with RESULT_OK. The back key finishes at once when nothing has changed and otherwise asks before
 * discarding.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.bean.CBSocialProfileBean;
import com.fenratix.circleback.bean.contact.CBAddressBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBContactJobBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBImBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.bean.contact.CBUrlBean;
import com.fenratix.circleback.bean.contact.ContactUploadBean;
import com.fenratix.circleback.bean.signatures.SignatureIdsBean;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.data.offlinehelper.OnNetworkActions;
import com.fenratix.circleback.request.CBSigCapRequests;
import com.fenratix.circleback.undobar.UndoBar;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.fenratix.circleback.widgets.CBSpinnerAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SigCapEditActivity extends CBActivity {

	/**
	 * Intent extra that carries the contact id as an int. onCreate falls back to -1 when the extra
	 * is absent.
	 */
	public static final String KEY_CONTACT_ID = "CONTACT_ID";
	public static final int CONTACT_EDIT_CODE = 2;

	/**
	 * Vertical container that holds every generated row. All index arithmetic in this class,
	 * including undo positions and the job-row lookups, refers to its children.
	 */
	private LinearLayout _scrollContent;
	/**
	 * Index that the next row appended during onCreate will take, which is the container's child
	 * count just before that append. Only the build-time appends advance it. Rows inserted later
	 * by add-new buttons are placed at an explicit index and leave it unchanged.
	 */
	private int _children;
	/**
	 * Set by any text edit, add, delete or post-initial spinner choice. The back key reads it to
	 * decide between finishing at once and asking to discard.
	 */
	private boolean _dirty = false;
	private int _contactId;

	/**
	 * The contact being edited. Row listeners mutate it and its lists in place, and the done
	 * action sends or queues this same object.
	 */
	private CBContactBean contactBean;
	
	/**
	 * Kept as a field so the network callbacks, which run after onClick has returned, can still
	 * dismiss it.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Scratch reference reused to set the top margins of the first-name and last-name fields.
	 */
	RelativeLayout.LayoutParams layoutParams;
	
	/**
	 * The company section header. setPrimaryJob uses its index to locate the job rows that follow
	 * it directly.
	 */
	private View companyHeaderView = null;
	
	/**
	 * These counters record how often each section's spinner callback has fired, summed over all
	 * rows in that section. Comparing a counter with the size of the section's list separates the
	 * initial selections made while building from later choices by the user.
	 */
	private int countCompany = 0;
	private int countPhones = 0;
	private int countEmails = 0;
	private int countWebsites = 0;
	private int countAddress = 0;
	private int countIms = 0;
	private int countSocials = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A missing extra yields -1, which is passed to getContact unchanged.
		_contactId = getIntent().getIntExtra(KEY_CONTACT_ID, -1);
		contactBean = CBSigCapData.getContact(_contactId);
		// A contact whose first name is null is treated as unusable, and the activity is closed.
		if (contactBean.firstName == null) finish();
		
		setContentView(R.layout.activity_contact_edit);
		
		setupActionBar();
		
		// init layout views
		EditText firstName = (EditText) findViewById(R.id.firstname);
		// setMargins works in pixels: the first name gets 30 above it and the last name 10.
		layoutParams = (RelativeLayout.LayoutParams) firstName.getLayoutParams();
		layoutParams.setMargins(0, 30, 0, 0);
		firstName.setLayoutParams(layoutParams);
		firstName.setTypeface(CBFont.TYPEFACE.museoSans300());
		// Plain text input with every word capitalized. Most free-text fields in the rows below
		// use the same flags.
		firstName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		firstName.setText(contactBean.firstName);
		firstName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// The bean is updated after every change, so it always matches what is on screen.
				contactBean.firstName = s.toString();
				_dirty = true;
			}
		});
		
		EditText lastName = (EditText) findViewById(R.id.lastname);
		layoutParams = (RelativeLayout.LayoutParams) lastName.getLayoutParams();
		layoutParams.setMargins(0, 10, 0, 0);
		lastName.setLayoutParams(layoutParams);
		lastName.setTypeface(CBFont.TYPEFACE.museoSans300());
		lastName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		lastName.setText(contactBean.lastName);
		lastName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				contactBean.lastName = s.toString();
				_dirty = true;
			}
		});
		
		// The shared edit layout's photo and avatar views are not used on this screen.
		findViewById(R.id.avatar).setVisibility(View.GONE);
		findViewById(R.id.photo).setVisibility(View.GONE);
		findViewById(R.id.avatar_text).setVisibility(View.GONE);
		
		// create subviews
		_scrollContent = (LinearLayout) findViewById(R.id.scroll_content);
		// Starting at 1 assumes the container already holds exactly one child, so the first header
		// lands at index 1 and each later append takes the next index.
		_children = 1;

		// inflate company rows
		companyHeaderView = inflateHeaderRow(R.string.title_company_caps);
		// Existing jobs are appended with index -1. Null jobs are skipped. The phone, email,
		// website and messenger loops below instead skip entries whose value is null, which would
		// fail on a null entry, while the address and social loops skip null entries.
		if (contactBean.jobs != null) for (CBContactJobBean job : contactBean.jobs)
			if (job != null) inflateJobRow(job, -1);
		// Each section ends with its add-new row, which later inserts new entries directly above
		// itself.
		inflateAddNewJobRow();

		// inflate phone number rows
		inflateHeaderRow(R.string.phone_caps);
		if (contactBean.phones != null) for (CBPhoneBean phone : contactBean.phones)
			if (phone.value != null) inflatePhoneRow(phone, -1);
		inflateAddNewPhoneRow();

		// inflate email rows
		inflateHeaderRow(R.string.email_caps);
		if (contactBean.emails != null) for (CBEmailBean email : contactBean.emails)
			if (email.value != null) inflateEmailRow(email, -1);
		inflateAddNewEmailRow();

		// add website rows
		inflateHeaderRow(R.string.website_caps);
		if (contactBean.urls != null) for (CBUrlBean url : contactBean.urls)
			if (url.value != null) inflateWebsiteRow(url, -1);
		inflateAddNewWebsiteRow();

		// add address rows
		inflateHeaderRow(R.string.address_caps);
		// Addresses have no single value field, so an address is kept whenever the entry itself is
		// present.
		if (contactBean.addresses != null) for (CBAddressBean address : contactBean.addresses)
			if (address != null) inflateAddressRow(address, -1);
		inflateAddNewAddressRow();

		// add Messenger rows
		inflateHeaderRow(R.string.messenger_caps);
		if (contactBean.ims != null) for (CBImBean im : contactBean.ims)
			if (im.value != null) inflateMessengerRow(im, -1);
		inflateAddNewMessengerRow();

		// add Social Profile rows
		inflateHeaderRow(R.string.social_caps);
		if (contactBean.socialProfiles != null) for (CBSocialProfileBean social : contactBean.socialProfiles)
			if (social != null) inflateSocialRow(social, -1);
		inflateAddNewSocialRow();
		
		// Every row asks for focus as it is built, so the last row built would otherwise keep it.
		// Focus goes back to the first name once all rows exist.
		findViewById(R.id.firstname).requestFocus();
		findViewById(R.id.firstname).requestFocusFromTouch();
	}
	
	private void setupActionBar() {
		// When the activity has no action bar, nothing is set up and the form has no done control.
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			
			SpannableString doneString = new SpannableString(getResources().getString(R.string.done));
			// The done label gets a bold typeface, a 12 dp size converted to pixels for
			// AbsoluteSizeSpan, and white colour. Each span covers the whole string.
			doneString.setSpan(new CBFont(CBFont.TYPEFACE.museoSans700()), 0, doneString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			int txtSize = CBUtil.convertDpToPixels(12.0f, SigCapEditActivity.this);
			doneString.setSpan(new AbsoluteSizeSpan(txtSize), 0, doneString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			doneString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorWhite)), 0, doneString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
											
			actionBar.setCustomView(R.layout.actionbar_custom);
			// Showing only the custom view hides the default title and home icon. The title is
			// cleared as well.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setTitle("");
			
			final TextView tvTitle = (TextView) actionBar.getCustomView().findViewById(R.id.custom_title_text);
			tvTitle.setText(doneString);
			
			final ImageButton done = (ImageButton) actionBar.getCustomView().findViewById(R.id.custom_done_button);
			done.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_checkdone_enable));
			
			final TextView tvEsc = (TextView) actionBar.getCustomView().findViewById(R.id.custom_title_esc);
			tvEsc.setTypeface(CBFont.TYPEFACE.museoSans500());
			tvEsc.setVisibility(View.VISIBLE);
			
			// One listener serves both the check image and the title text, so tapping either one
			// saves.
			final View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The two false arguments make the progress dialog non-indeterminate and
					// non-cancelable, so the user cannot back out while the save is running.
					progressDialog = ProgressDialog.show(SigCapEditActivity.this, "", CBFont.getMuseo300Font(R.string.saving_contact), false, false);
					// The request carries a single id: this contact's id goes into the signature
					// id list.
					SignatureIdsBean params = new SignatureIdsBean();
					params.signatureIds.add(contactBean.contactId);
					
					// mark a new contact (before the contact is sent below)
					contactBean.requestId = contactBean.contactId;
					// Both markers are set before the branch, so the bean given to queueContact
					// carries them on the online path and the offline path alike.
					contactBean.isEmailScanContact = true;

					// Online, the server save must succeed before any local bookkeeping. Offline,
					// the same bookkeeping runs at once and no request is made.
					if (CBUtil.isNetworkAvailable()) {
						CBSigCapRequests.saveSignatures(params, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								
								// The response body is never read, and success alone triggers this
								// step. The saved count for the currently selected principal goes
								// up by one (for example from 4 to 5), and the signature record
								// with this contact's id is deleted.
								CBSigCapData.getInstance().saveSigCapSavedCount(CBPreferences.getSigCapSelectedPrincipalId(), CBSigCapData.getInstance().getSigCapSavedCount(CBPreferences.getSigCapSelectedPrincipalId()) + 1);
								CBSigCapData.getInstance().deleteSignatureById(contactBean.contactId);
							
								// The saved-contacts string is formatted with a single space as
								// its one argument.
								String message = String.format(getString(R.string.saved_contacts), " ");
								Toast.makeText(SigCapEditActivity.this, "" + CBFont.getMuseo300Font(message), Toast.LENGTH_LONG).show();
								
								// Analytics payload that marks this as a save made from the edit
								// view. A JSONException from put is only printed, and the event is
								// still sent.
								JSONObject breakdown = new JSONObject();
								try {
									breakdown.put("type", "save + edit");
									breakdown.put("view", "edit");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								CBAnalytics.getInstance().addMixpanelWithParam("sigcapture action", breakdown);
								// Runs only after the server accepted the signature, so a failed
								// save never queues an upload.
								queueContact();

								// The caller receives RESULT_OK. The dialog is dismissed first,
								// and only if it is still showing.
								setResult(RESULT_OK);
								if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
								finish();
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// On failure nothing is counted, deleted or queued, and the
								// activity stays open so the user can tap done again.
								if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
								
								Toast.makeText(SigCapEditActivity.this, CBFont.getMuseo300Font(R.string.network_server_error), Toast.LENGTH_LONG).show();
							}
						});
					} else {
						// The offline path repeats the count, delete, toast, queue and result
						// steps of the success path but sends no analytics event.
						CBSigCapData.getInstance().saveSigCapSavedCount(CBPreferences.getSigCapSelectedPrincipalId(), CBSigCapData.getInstance().getSigCapSavedCount(CBPreferences.getSigCapSelectedPrincipalId()) + 1);
						CBSigCapData.getInstance().deleteSignatureById(contactBean.contactId);
					
						String message = String.format(getString(R.string.saved_contacts), " ");
						Toast.makeText(SigCapEditActivity.this, "" + CBFont.getMuseo300Font(message), Toast.LENGTH_LONG).show();
						queueContact();
						setResult(RESULT_OK);
						if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
						finish();
					}
					
				}

				// Wraps the edited contact in an upload bean and hands it to the CRUD manager. All
				// three callbacks are empty, so this screen never learns whether the upload went
				// online, stayed offline or failed.
				private void queueContact() {
					// save into contact
					ContactUploadBean contactUploadBean = new ContactUploadBean();
					contactUploadBean.contact = contactBean;
					CBCrudManager.INSTANCE.addContact(contactUploadBean, new OnNetworkActions() {

						@Override
						public void online(CBContactBean cb) {
						}

						@Override
						public void offline() {
							
						}

						@Override
						public void onError(String error) {
							
						}
					});
				}
			};
			
			done.setOnClickListener(clickListener);
			tvTitle.setOnClickListener(clickListener);
		}
	}
	
	/**
	 * Appends a section header and returns it. inflate with a parent attaches the new view and
	 * returns the parent rather than the row, so the row is read back by child index. That is why
	 * _children must track the container's child count exactly.
	 */
	private View inflateHeaderRow(int id) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_details_header, _scrollContent);
		View row = _scrollContent.getChildAt(_children++);

		TextView header = (TextView)row.findViewById(R.id.header);
		header.setTypeface(CBFont.TYPEFACE.museoSans700());
		header.setText(getResources().getString(id));

		return row;
	}

	private View inflateJobRow(final CBContactJobBean job, int index) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row;
		// A negative index appends during the initial build. A non-negative index comes from an
		// add-new button: the row is inflated without a parent and inserted at that position,
		// which pushes the button down.
		if (index < 0) {
			inflater.inflate(R.layout.row_contact_edit_job, _scrollContent);
			row = _scrollContent.getChildAt(_children++);
		} else {
			row = inflater.inflate(R.layout.row_contact_edit_job, null);
			_scrollContent.addView(row, index);
		}

		EditText title = (EditText)row.findViewById(R.id.title);
		title.setTypeface(CBFont.TYPEFACE.museoSans300());
		title.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		title.setText(job.title != null ? job.title : "");
		title.setHint(getResources().getString(R.string.title));
		// Asking for focus means a freshly added job row is ready for typing at once.
		title.requestFocus();
		title.requestFocusFromTouch();
		title.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				job.title = s.toString();
				_dirty = true;
			}
		});

		EditText company = (EditText)row.findViewById(R.id.edittext);
		company.setTypeface(CBFont.TYPEFACE.museoSans300());
		company.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		company.setText(job.organization != null ? job.organization : "");
		company.setHint(getResources().getString(R.string.company));
		company.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				job.organization = s.toString();
				_dirty = true;
			}
		});

		final View r = row;
		ImageButton delete = (ImageButton)row.findViewById(R.id.delete);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The row's index is taken before the row is removed, so undo can put it back in
				// the same place.
				undoPos = _scrollContent.indexOfChild(r);
				undoView = r;
				undoObject = job;
				
				// The undo bar is shown first, and only then are the bean and the row removed. Its
				// message text is fixed in code.
				UndoBar.Builder builder = new UndoBar.Builder(SigCapEditActivity.this).setMessage("1 company deleted.");

				builder.setListener(new UndoBar.Listener() {
					@Override
					public void onUndo(Parcelable token) {
						// addView throws if the view still has a parent, so the row is detached
						// first; when it is already detached, that removal does nothing. onUndo
						// reads the shared undo fields at the moment it fires, so it restores
						// whatever was deleted most recently.
						_scrollContent.removeView(undoView);
						_scrollContent.addView(undoView, undoPos);
						// The restored job is appended to the end of the list. After an undo, the
						// list order can therefore differ from the on-screen order.
						contactBean.jobs.add((CBContactJobBean) undoObject);
					}

					@Override
					public void onHide() {
						
					}
				});

				builder.setStyle(UndoBar.Style.KITKAT);
				builder.create().show();
				
				// Removes the first list element equal to this row's bean.
				contactBean.jobs.remove(job);
				_scrollContent.removeView(r);
				_scrollContent.requestLayout();
				_dirty = true;
			}
		});
		
		Spinner spinner = (Spinner)row.findViewById(R.id.spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this, R.array.job_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Position 0 means primary and position 1 means not primary. The position starts from the
		// bean's flag and is forced to 0 when the job list is missing or has at most one entry, so
		// a lone job always shows as primary. Example: a single non-primary job gives 1, then 0;
		// with three jobs the 1 stays.
		int pos = 1;
		if (job.isPrimary) pos = 0;
		pos = contactBean.jobs == null || contactBean.jobs.size() > 1 ? pos : 0;
		spinner.setSelection(pos);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Choosing position 0 marks this job primary and demotes the others through
				// setPrimaryJob. Its setSelection(1) calls can come back here with position 1 for
				// those rows.
				job.isPrimary = position == 0;
				
				// a primary job demotes all other jobs
				if (position == 0) setPrimaryJob(_scrollContent.indexOfChild(r));

				// if new selected, dirty state
				if (countCompany > contactBean.jobs.size()-1) _dirty = true;
				// A spinner's first selection also reaches this callback. Example: with two jobs
				// the initial callbacks see counts 0 and 1, neither greater than 1, so only the
				// third and later callbacks set _dirty. One counter is shared by all job rows.
				countCompany++;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

		return row;
	}

	/**
	 * Sets every job spinner except the one at exceptIndex to not primary. Job rows are expected
	 * directly after the company header, so for n jobs it visits children headerIndex+1 through
	 * headerIndex+n. Example: header at 1, two jobs, exceptIndex 2, so only child 3 is set to 1.
	 * Null children and children without a spinner are skipped.
	 */
	private void setPrimaryJob(int exceptIndex) {
		int headerIndex = _scrollContent.indexOfChild(companyHeaderView);
		if (contactBean.jobs != null) for (int i = 1; i <= contactBean.jobs.size(); i++) {
			View v = _scrollContent.getChildAt(headerIndex + i);
			if (v != null && headerIndex + i != exceptIndex) {
				Spinner spinner = (Spinner)v.findViewById(R.id.spinner);
				if (spinner != null) spinner.setSelection(1);
			}
		}
	}

	/**
	 * Appends the company add-new row. A tap creates an empty job, adds it to the list (creating
	 * the list on first use) and inserts its row at the button row's own index, directly above the
	 * button.
	 */
	private View inflateAddNewJobRow() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View row = _scrollContent.getChildAt(_children++);
		Button addnew = (Button)row.findViewById(R.id.addnew);
		addnew.setTypeface(CBFont.TYPEFACE.museoSans300());
		addnew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_dirty = true;
				// The button's direct parent is taken to be the add-new row, so its index is where
				// the new row goes.
				int index = _scrollContent.indexOfChild((View)v.getParent());
				if (contactBean.jobs == null) contactBean.jobs = new ArrayList<CBContactJobBean>();
				CBContactJobBean newJob = new CBContactJobBean();
				contactBean.jobs.add(newJob);
				// The new bean is added to the list before its row is built, so the row's spinner
				// logic sees the updated list size.
				inflateJobRow(contactBean.jobs.get(contactBean.jobs.size() - 1), index);
			}
		});

		return row;
	}

	/**
	 * Builds a phone row using the same append-or-insert rule as job rows. The text comes from the
	 * bean's value and is edited with the phone keypad.
	 */
	private View inflatePhoneRow(final CBPhoneBean phone, int index) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row;
		if (index < 0) {
			inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
			row = _scrollContent.getChildAt(_children++);
		} else {
			row = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
			_scrollContent.addView(row, index);
		}

		EditText edittext = (EditText)row.findViewById(R.id.edittext);
		edittext.setTypeface(CBFont.TYPEFACE.museoSans300());
		edittext.setText(phone.value);
		edittext.setInputType(InputType.TYPE_CLASS_PHONE);
		edittext.setHint(getResources().getString(R.string.phone));
		edittext.requestFocus();
		edittext.requestFocusFromTouch();
		edittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				phone.value = s.toString();
				_dirty = true;
			}
		});

		final View r = row;
		ImageButton delete = (ImageButton)row.findViewById(R.id.delete);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				undoPos = _scrollContent.indexOfChild(r);
				undoView = r;
				undoObject = phone;
				
				UndoBar.Builder builder = new UndoBar.Builder(SigCapEditActivity.this).setMessage("1 phone deleted.");

				builder.setListener(new UndoBar.Listener() {
					@Override
					public void onUndo(Parcelable token) {
						_scrollContent.removeView(undoView);
						_scrollContent.addView(undoView, undoPos);
						contactBean.phones.add((CBPhoneBean) undoObject);
					}

					@Override
					public void onHide() {
						
					}
				});

				builder.setStyle(UndoBar.Style.KITKAT);
				builder.create().show();
				
				// Removes the first list element equal to this row's phone bean. undoObject still
				// holds it for restoring.
				contactBean.phones.remove(phone);
				_scrollContent.removeView(r);
				_scrollContent.requestLayout();
				_dirty = true;
			}
		});

		Spinner spinner = (Spinner)row.findViewById(R.id.spinner);
		
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this, R.array.phone_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// The stored lowercase type is uppercased to find it in the adapter, and a null type
		// selects the first entry. Example: a stored "work" is looked up as "WORK" and saved back
		// as "work" by the listener.
		int pos = 0;
		if (phone.type != null) pos = adapter.getPosition(phone.type.toUpperCase());
		spinner.setSelection(pos);
		
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String v = (String)parent.getItemAtPosition(position);
				phone.type = v.toLowerCase();
				
				// if new selected, dirty state
				if (countPhones > contactBean.phones.size()-1) _dirty = true;
				// Same counting rule as jobs, measured against the phone list. With two phones,
				// counts 0 and 1 are the initial selections. A phone added later is already in the
				// list when its first callback fires, so count 2 against size 3 does not mark it
				// dirty a second time.
				countPhones++;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		return row;
	}

	/**
	 * Appends the phone add-new row. A tap creates an empty phone, creates the list if needed and
	 * inserts the row above the button.
	 */
	private View inflateAddNewPhoneRow() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View row = _scrollContent.getChildAt(_children++);
		Button addnew = (Button)row.findViewById(R.id.addnew);
		addnew.setTypeface(CBFont.TYPEFACE.museoSans300());
		addnew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_dirty = true;
				int index = _scrollContent.indexOfChild((View)v.getParent());
				if (contactBean.phones == null) contactBean.phones = new ArrayList<CBPhoneBean>();
				CBPhoneBean newPhone = new CBPhoneBean();
				contactBean.phones.add(newPhone);
				inflatePhoneRow(contactBean.phones.get(contactBean.phones.size()-1), index);
			}
		});
		return row;
	}

	/**
	 * Builds an email row with the same insert, delete, undo and spinner pattern as phones, using
	 * the email type list.
	 */
	private View inflateEmailRow(final CBEmailBean email, int index) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row;
		if (index < 0) {
			inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
			row = _scrollContent.getChildAt(_children++);
		} else {
			row = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
			_scrollContent.addView(row, index);
		}

		EditText edittext = (EditText)row.findViewById(R.id.edittext);
		edittext.setTypeface(CBFont.TYPEFACE.museoSans300());
		edittext.setText(email.value);
		// The email-address text variation gives an email keyboard.
		edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		edittext.setHint(getResources().getString(R.string.email));
		edittext.requestFocus();
		edittext.requestFocusFromTouch();
		edittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				email.value = s.toString();
				_dirty = true;
			}
		});

		final View r = row;
		ImageButton delete = (ImageButton)row.findViewById(R.id.delete);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				undoPos = _scrollContent.indexOfChild(r);
				undoView = r;
				undoObject = email;
				
				UndoBar.Builder builder = new UndoBar.Builder(SigCapEditActivity.this).setMessage("1 email deleted.");

				builder.setListener(new UndoBar.Listener() {
					@Override
					public void onUndo(Parcelable token) {
						_scrollContent.removeView(undoView);
						_scrollContent.addView(undoView, undoPos);
						contactBean.emails.add((CBEmailBean) undoObject);
					}

					@Override
					public void onHide() {
						
					}
				});

				builder.setStyle(UndoBar.Style.KITKAT);
				builder.create().show();
				
				// Removes the first list element equal to this row's email bean. undoObject still
				// holds it for restoring.
				contactBean.emails.remove(email);
				_scrollContent.removeView(r);
				_scrollContent.requestLayout();
				_dirty = true;
			}
		});

		Spinner spinner = (Spinner)row.findViewById(R.id.spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this, R.array.email_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		int pos = 0;
		// Same uppercase lookup and lowercase save round trip as phone types.
		if (email.type != null) pos = adapter.getPosition(email.type.toUpperCase());
		spinner.setSelection(pos);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String v = (String)parent.getItemAtPosition(position);
				email.type = v.toLowerCase();
				
				// if addtional selected, dirty state
				if (countEmails > contactBean.emails.size()-1) _dirty = true;
				// Counted against the email list size; initial selections for existing rows do not
				// set _dirty.
				countEmails++;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		return row;
	}

	/**
	 * Appends the email add-new row, which inserts new email rows directly above itself.
	 */
	private View inflateAddNewEmailRow() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View row = _scrollContent.getChildAt(_children++);
		Button addnew = (Button)row.findViewById(R.id.addnew);
		addnew.setTypeface(CBFont.TYPEFACE.museoSans300());
		addnew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_dirty = true;
				int index = _scrollContent.indexOfChild((View)v.getParent());
				if (contactBean.emails == null) contactBean.emails = new ArrayList<CBEmailBean>();
				CBEmailBean newEmail = new CBEmailBean();
				contactBean.emails.add(newEmail);
				inflateEmailRow(contactBean.emails.get(contactBean.emails.size()-1), index);
			}
		});
		return row;
	}

	/**
	 * Builds a website row. No input type is set, so the field keeps the layout's default input
	 * type.
	 */
	private View inflateWebsiteRow(final CBUrlBean url, int index) {
		final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row;
		if (index < 0) {
			inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
			row = _scrollContent.getChildAt(_children++);
		} else {
			row = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
			_scrollContent.addView(row, index);
		}

		EditText edittext = (EditText)row.findViewById(R.id.edittext);
		edittext.setTypeface(CBFont.TYPEFACE.museoSans300());
		edittext.setText(url.value);
		edittext.setHint(getResources().getString(R.string.website));
		edittext.requestFocus();
		edittext.requestFocusFromTouch();
		edittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				url.value = s.toString();
				_dirty = true;
			}
		});

		final View r = row;
		ImageButton delete = (ImageButton)row.findViewById(R.id.delete);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				undoPos = _scrollContent.indexOfChild(r);
				undoView = r;
				undoObject = url;
				
				UndoBar.Builder builder = new UndoBar.Builder(SigCapEditActivity.this).setMessage("1 website deleted.");

				builder.setListener(new UndoBar.Listener() {
					@Override
					public void onUndo(Parcelable token) {
						_scrollContent.removeView(undoView);
						_scrollContent.addView(undoView, undoPos);
						// The restored bean is appended at the end of the url list.
						contactBean.urls.add((CBUrlBean) undoObject);
					}

					@Override
					public void onHide() {
						
					}
				});

				builder.setStyle(UndoBar.Style.KITKAT);
				builder.create().show();
				
				contactBean.urls.remove(url);
				_scrollContent.removeView(r);
				_scrollContent.requestLayout();
				_dirty = true;
			}
		});

		Spinner spinner = (Spinner)row.findViewById(R.id.spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this, R.array.email_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		int pos = 0;
		// The stored url type goes through the same uppercase lookup as the other sections.
		if (url.type != null) pos = adapter.getPosition(url.type.toUpperCase());
		spinner.setSelection(pos);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String v = (String)parent.getItemAtPosition(position);
				url.type = v.toLowerCase();
				
				// if additional selected, dirty state
				if (countWebsites > contactBean.urls.size()-1) _dirty = true;
				// Counted against the url list size, in the same way as the other sections.
				countWebsites++;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		return row;
	}

	/**
	 * Appends the website add-new row. A tap creates the url list on first use and inserts an
	 * empty entry above the button.
	 */
	private View inflateAddNewWebsiteRow() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View row = _scrollContent.getChildAt(_children++);
		Button addnew = (Button)row.findViewById(R.id.addnew);
		addnew.setTypeface(CBFont.TYPEFACE.museoSans300());
		addnew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_dirty = true;
				int index = _scrollContent.indexOfChild((View)v.getParent());
				if (contactBean.urls == null) contactBean.urls = new ArrayList<CBUrlBean>();
				CBUrlBean newUrl = new CBUrlBean();
				contactBean.urls.add(newUrl);
				inflateWebsiteRow(contactBean.urls.get(contactBean.urls.size()-1), index);
			}
		});
		return row;
	}

	/**
	 * Builds an address row with six text fields, each writing its own bean property, plus a type
	 * spinner and a delete button. Null properties are shown as empty text.
	 */
	private View inflateAddressRow(final CBAddressBean address, int index) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row;
		if (index < 0) {
			inflater.inflate(R.layout.row_contact_edit_address, _scrollContent);
			row = _scrollContent.getChildAt(_children++);
		} else {
			row = inflater.inflate(R.layout.row_contact_edit_address, null);
			_scrollContent.addView(row, index);
		}

		// street 1
		EditText street1 = (EditText)row.findViewById(R.id.street1);
		street1.setTypeface(CBFont.TYPEFACE.museoSans300());
		street1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		street1.setText(address.address1 != null ? address.address1 : "");
		street1.setHint(getResources().getString(R.string.street));
		// Only the first street field asks for focus, so a new address row is ready at its top
		// line.
		street1.requestFocus();
		street1.requestFocusFromTouch();
		street1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				address.address1 = s.toString();
				_dirty = true;
			}
		});

		// street 2
		EditText street2 = (EditText)row.findViewById(R.id.street2);
		street2.setTypeface(CBFont.TYPEFACE.museoSans300());
		street2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		street2.setText(address.address2 != null ? address.address2 : "");
		street2.setHint(getResources().getString(R.string.street));
		street2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				address.address2 = s.toString();
				_dirty = true;
			}
		});

		// City
		EditText city = (EditText)row.findViewById(R.id.city);
		city.setTypeface(CBFont.TYPEFACE.museoSans300());
		city.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		city.setText(address.city != null ? address.city : "");
		city.setHint(getResources().getString(R.string.city));
		city.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				address.city = s.toString();
				_dirty = true;
			}
		});

		// state or province
		EditText state = (EditText)row.findViewById(R.id.state);
		state.setTypeface(CBFont.TYPEFACE.museoSans300());
		state.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		state.setText(address.stateOrProvince != null ? address.stateOrProvince : "");
		state.setHint(getResources().getString(R.string.state));
		state.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				address.stateOrProvince = s.toString();
				_dirty = true;
			}
		});

		// postal code
		EditText postcode = (EditText)row.findViewById(R.id.zip);
		postcode.setTypeface(CBFont.TYPEFACE.museoSans300());
		postcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		postcode.setText(address.postalCode != null ? address.postalCode : "");
		postcode.setHint(getResources().getString(R.string.zip));
		postcode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				address.postalCode = s.toString();
				_dirty = true;
			}
		});

		// country
		EditText country = (EditText)row.findViewById(R.id.country);
		country.setTypeface(CBFont.TYPEFACE.museoSans300());
		country.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		country.setText(address.countryName != null ? address.countryName : "");
		country.setHint(getResources().getString(R.string.country));
		country.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				address.countryName = s.toString();
				_dirty = true;
			}
		});

		Spinner spinner = (Spinner)row.findViewById(R.id.spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this, R.array.info_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		int pos = 0;
		// The address type goes through the same uppercase lookup, using the info type list.
		if (address.type != null) pos = adapter.getPosition(address.type.toUpperCase());
		spinner.setSelection(pos);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String v = (String)parent.getItemAtPosition(position);
				address.type = v.toLowerCase();
				
				// if additional selected, dirty state
				if (countAddress > contactBean.addresses.size()-1) _dirty = true;
				// Counted against the address list size, in the same way as the other sections.
				countAddress++;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

		final View r = row;
		ImageButton delete = (ImageButton)row.findViewById(R.id.delete);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The delete listener is wired after the spinner, but it runs only on a tap, so
				// the order does not matter.
				undoPos = _scrollContent.indexOfChild(r);
				undoView = r;
				undoObject = address;
				
				UndoBar.Builder builder = new UndoBar.Builder(SigCapEditActivity.this).setMessage("1 address deleted.");

				builder.setListener(new UndoBar.Listener() {
					@Override
					public void onUndo(Parcelable token) {
						_scrollContent.removeView(undoView);
						_scrollContent.addView(undoView, undoPos);
						contactBean.addresses.add((CBAddressBean) undoObject);
					}

					@Override
					public void onHide() {
						
					}
				});

				builder.setStyle(UndoBar.Style.KITKAT);
				builder.create().show();
				
				contactBean.addresses.remove(address);
				_scrollContent.removeView(r);
				_scrollContent.requestLayout();
				_dirty = true;
			}
		});

		return row;
	}

	/**
	 * Appends the address add-new row, which creates the list on first use and inserts an empty
	 * address above itself.
	 */
	private View inflateAddNewAddressRow() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View row = _scrollContent.getChildAt(_children++);
		Button addnew = (Button)row.findViewById(R.id.addnew);
		addnew.setTypeface(CBFont.TYPEFACE.museoSans300());
		addnew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_dirty = true;
				int index = _scrollContent.indexOfChild((View)v.getParent());
				if (contactBean.addresses == null) contactBean.addresses = new ArrayList<CBAddressBean>();
				CBAddressBean newAddress = new CBAddressBean();
				contactBean.addresses.add(newAddress);
				inflateAddressRow(contactBean.addresses.get(contactBean.addresses.size()-1), index);
			}
		});
		return row;
	}

	/**
	 * Builds a messenger row with the usual text, delete-with-undo and type spinner, writing to
	 * the im bean's value and type.
	 */
	private View inflateMessengerRow(final CBImBean im, int index) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row;
		if (index < 0) {
			inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
			row = _scrollContent.getChildAt(_children++);
		} else {
			row = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
			_scrollContent.addView(row, index);
		}

		EditText edittext = (EditText)row.findViewById(R.id.edittext);
		edittext.setTypeface(CBFont.TYPEFACE.museoSans300());
		edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		edittext.setText(im.value);
		edittext.setHint(getResources().getString(R.string.messenger));
		edittext.requestFocus();
		edittext.requestFocusFromTouch();
		edittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				im.value = s.toString();
				_dirty = true;
			}
		});

		final View r = row;
		ImageButton delete = (ImageButton)row.findViewById(R.id.delete);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				undoPos = _scrollContent.indexOfChild(r);
				undoView = r;
				undoObject = im;
				
				UndoBar.Builder builder = new UndoBar.Builder(SigCapEditActivity.this).setMessage("1 messenger deleted.");

				builder.setListener(new UndoBar.Listener() {
					@Override
					public void onUndo(Parcelable token) {
						_scrollContent.removeView(undoView);
						_scrollContent.addView(undoView, undoPos);
						// The restored im bean is appended at the end of the list.
						contactBean.ims.add((CBImBean) undoObject);
					}

					@Override
					public void onHide() {
						
					}
				});

				builder.setStyle(UndoBar.Style.KITKAT);
				builder.create().show();
				
				contactBean.ims.remove(im);
				_scrollContent.removeView(r);
				_scrollContent.requestLayout();
				_dirty = true;
			}
		});

		
		Spinner spinner = (Spinner)row.findViewById(R.id.spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this, R.array.im_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		int pos = 0;
		// The im type goes through the same uppercase lookup as the other sections.
		if (im.type != null) pos = adapter.getPosition(im.type.toUpperCase());
		spinner.setSelection(pos);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String v = (String)parent.getItemAtPosition(position);
				im.type = v.toLowerCase();
				
				// if additional selected, dirty state
				if (countIms > contactBean.ims.size()-1) _dirty = true;
				// Counted against the ims list size, in the same way as the other sections.
				countIms++;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

		return row;
	}

	/**
	 * Appends the messenger add-new row. A tap inserts an empty im entry above the button.
	 */
	private View inflateAddNewMessengerRow() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View row = _scrollContent.getChildAt(_children++);
		Button addnew = (Button)row.findViewById(R.id.addnew);
		addnew.setTypeface(CBFont.TYPEFACE.museoSans300());
		addnew.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_dirty = true;
				int index = _scrollContent.indexOfChild((View)v.getParent());
				if (contactBean.ims == null) contactBean.ims = new ArrayList<CBImBean>();
				CBImBean newIm = new CBImBean();
				contactBean.ims.add(newIm);
				inflateMessengerRow(contactBean.ims.get(contactBean.ims.size()-1), index);
			}
		});
		return row;
	}

	/**
	 * Builds a social-profile row. Its text edits the profile's url, and its spinner edits
	 * profileType instead of a type field.
	 */
	private View inflateSocialRow(final CBSocialProfileBean sp, int index) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row;
		if (index < 0) {
			inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
			row = _scrollContent.getChildAt(_children++);
		} else {
			row = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
			_scrollContent.addView(row, index);
		}

		EditText edittext = (EditText)row.findViewById(R.id.edittext);
		edittext.setTypeface(CBFont.TYPEFACE.museoSans300());
		edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		edittext.setText(sp.url);
		edittext.setHint(getResources().getString(R.string.social));
		edittext.requestFocus();
		edittext.requestFocusFromTouch();
		edittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				sp.url = s.toString();
				_dirty = true;
			}
		});

		final View r = row;
		ImageButton delete = (ImageButton)row.findViewById(R.id.delete);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				undoPos = _scrollContent.indexOfChild(r);
				undoView = r;
				undoObject = sp;
				
				UndoBar.Builder builder = new UndoBar.Builder(SigCapEditActivity.this).setMessage("1 social profile deleted.");

				builder.setListener(new UndoBar.Listener() {
					@Override
					public void onUndo(Parcelable token) {
						_scrollContent.removeView(undoView);
						_scrollContent.addView(undoView, undoPos);
						// The restored profile is appended at the end of the list.
						contactBean.socialProfiles.add((CBSocialProfileBean) undoObject);
					}

					@Override
					public void onHide() {
						
					}
				});

				builder.setStyle(UndoBar.Style.KITKAT);
				builder.create().show();
				
				contactBean.socialProfiles.remove(sp);
				_scrollContent.removeView(r);
				_scrollContent.requestLayout();
				_dirty = true;
			}
		});

		Spinner spinner = (Spinner)row.findViewById(R.id.spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this, R.array.social_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		int pos = 0;
		// profileType goes through the same uppercase lookup, using the social type list.
		if (sp.profileType != null) pos = adapter.getPosition(sp.profileType.toUpperCase());
		spinner.setSelection(pos);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String v = (String)parent.getItemAtPosition(position);
				sp.profileType = v.toLowerCase();
				
				// if additional selected, dirty state
				if (countSocials > contactBean.socialProfiles.size()-1) _dirty = true;
				// Counted against the social profile list size, in the same way as the other
				// sections.
				countSocials++;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		return row;
	}

	/**
	 * Appends the last add-new row. A tap creates the social list on first use and inserts an
	 * empty profile above the button.
	 */
	private View inflateAddNewSocialRow() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View row = _scrollContent.getChildAt(_children++);
		Button addnew = (Button)row.findViewById(R.id.addnew);
		addnew.setTypeface(CBFont.TYPEFACE.museoSans300());
		addnew.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_dirty = true;
				int index = _scrollContent.indexOfChild((View)v.getParent());
				if (contactBean.socialProfiles == null) contactBean.socialProfiles = new ArrayList<CBSocialProfileBean>();
				CBSocialProfileBean newSocial = new CBSocialProfileBean();
				contactBean.socialProfiles.add(newSocial);
				inflateSocialRow(contactBean.socialProfiles.get(contactBean.socialProfiles.size()-1), index); // position of the addnew button
			}
		});
		return row;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        // Back finishes at once when nothing changed. Otherwise it shows the discard dialog, and
        // the activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (_dirty) {
    			showDiscardAlert();
    		} else {
    			finish();
    		}
        	// Returning true consumes the key, so the default back handling does not also close
        	// the activity.
        	return true;
        }
        
        // Every other key keeps its default handling.
        return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Confirmation shown when back is pressed with unsaved changes. Discard closes the screen, and
	 * cancel keeps editing.
	 */
	private void showDiscardAlert()
	{
		// build alert
		AlertDialog dialog = new AlertDialog.Builder(this).setPositiveButton(CBFont.getMuseo300Font(R.string.discard), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// finish is posted 100 ms later on a handler bound to the current thread's looper,
				// so it runs after the dialog's click handling has returned. Nothing here reverts
				// edits already written into contactBean.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run()
					{
						finish();
					}
				}, 100);
			}
		}).setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), new DialogInterface.OnClickListener() {
			// Cancel does nothing else, and the activity stays open with the edits in place.
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).setTitle(CBFont.getMuseo700Font(R.string.discard_alert)).create();

		// and show
		dialog.show();
	}
	
	//undo
	private int undoPos;
	/**
	 * Shared undo state: the removed row, its former index and its bean, written by every delete
	 * listener. Each delete overwrites all three, so only the most recent deletion can be
	 * restored, whichever undo bar is tapped.
	 */
	private View undoView;
	private Object undoObject;
}
