/*
 * Shows a scanned business card image above an editable contact form, then saves the edited
 * contact. The contact arrives as a serialized bean in the launching intent. onCreate fills one
 * vertical LinearLayout with sections in a fixed order (company, phone, email, website, address,
 * messenger, social, birthday, ignored, notes), and text watchers and spinners write each edit
 * straight back into that bean. Per-section counters record where each section ends among the
 * layout's children, so rows can be appended during setup and inserted later; updateUiValues keeps
 * those counters aligned as rows are added or deleted. The done action checks the bean, hands it
 * to CBCrudManager, and on the online or offline callback opens ContactNextStepsActivity and
 * finishes.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenratix.circleback.bean.CBIgnoredFieldBean;
import com.fenratix.circleback.bean.CBSocialProfileBean;
import com.fenratix.circleback.bean.contact.CBAddressBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBContactJobBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBImBean;
import com.fenratix.circleback.bean.contact.CBNoteBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.bean.contact.CBProfileBean;
import com.fenratix.circleback.bean.contact.CBUrlBean;
import com.fenratix.circleback.bean.contact.ContactUploadBean;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.data.offlinehelper.OnNetworkActions;
import com.fenratix.circleback.undobar.UndoBar;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;
import com.fenratix.circleback.widgets.CBSpinnerAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CardAddActivity extends CBActivity {

	/**
	 * Card image file named by the "path" extra. After an online save it is renamed to the server
	 * contact id in the same folder, and that renamed file is uploaded.
	 */
	File cardFile = null;

	/**
	 * Each _children counter holds the child index of _scrollContent just past its section's last
	 * row. During setup this is also where the next row of that section is fetched after
	 * inflating. Sections follow one another, so each counter starts from the previous section's
	 * final value: if the company section ends at index 5, the phone header is child 5.
	 */
	private int _childrenCompany;
	private int _childrenPhone;
	private int _childrenEmail;
	private int _childrenWebsite;
	private int _childrenAddress;
	private int _childrenIm;
	private int _childrenSocial;
	private int _childrenBirthday;
	private int _childrenIgnored;
	private int _childrenNotes;
	/**
	 * Container that every header and row is added to; all the section counters index into its
	 * children.
	 */
	private LinearLayout _scrollContent;

	/**
	 * Company header view; setPrimaryJob counts the job rows from its position.
	 */
	private View companyHeaderView = null;
	/**
	 * Header of the ignored section, null when the contact arrived with no ignored fields. It is
	 * removed once the last ignored row goes, and undo puts it back.
	 */
	private View ignoredHeaderView = null;

	/**
	 * Birthday shown on the button and used as the date picker's start date. Being static, it is
	 * shared by every instance of this activity.
	 */
	private static Calendar _date;

	/**
	 * Only one deletion is remembered for undo. Each delete overwrites these three fields, so an
	 * undo restores the most recent deleted row, its position and its bean.
	 */
	private int undoPos;
	private View undoView;
	private Object undoObject;
	/**
	 * Contact being edited, read from the "contact" extra. The row listeners change it in place
	 * and the done action submits it.
	 */
	private ContactUploadBean contactBean;
	/**
	 * Company field that the CDSDialog apply action writes to; the job rows use their own local
	 * company fields.
	 */
	private EditText companyText;
	/**
	 * Notes editor, kept so that moving an ignored value into notes can rewrite its whole text.
	 */
	private EditText notesText;
	private Button birthdayButton;
	/**
	 * Saving dialog, set between the done tap and the callback that closes it.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Company chosen in CDSDialog; otherCompanyName keeps the last typed custom name so the dialog
	 * reopens with it filled in.
	 */
	private String companyName = "";
	private String otherCompanyName = "";
	/**
	 * Which CDSDialog option is ticked: 0 none, 1 suggested, 2 scanned, 3 other. It is reset to 0
	 * each time the dialog opens.
	 */
	private int companyTickValue = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast assumes the extra is a ContactUploadBean. Nearly every later step dereferences
		// contactBean.contact, so the activity cannot work without this extra.
		contactBean = (ContactUploadBean) getIntent().getSerializableExtra(
				"contact");

		// Keeps the keyboard closed when the screen opens, even though the form has editable
		// fields that could take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_contact_edit);

		// Action bar title: white text, 12dp museo sans 700

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			String copyText = getResources().getString(R.string.done);
			SpannableString spanString = new SpannableString(copyText);
			spanString.setSpan(new CBFont(
							CBFont.TYPEFACE.museoSans700()), 0,
					spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanString.setSpan(new AbsoluteSizeSpan(
					CBUtil.convertDpToPixels(12, this)), 0, spanString.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite)),0, spanString.length(), Spannable
                    .SPAN_EXCLUSIVE_EXCLUSIVE);
			// The custom view replaces the standard title, so the styled text goes into the custom
			// TextView and setTitle gets an empty string.
			actionBar.setCustomView(R.layout.actionbar_custom_card);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setTitle("");

			TextView titleText = (TextView) actionBar.getCustomView()
					.findViewById(R.id.custom_title_text);
			titleText.setText(spanString);

			ImageButton doneButton = (ImageButton) actionBar.getCustomView()
					.findViewById(R.id.custom_done_button);
			doneButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_action_checkdone_enable));

			// One listener serves both the done button and the title text. It checks in order that
			// some key field is filled, then that a primary job exists. Only when both pass does
			// it show the saving dialog and submit the contact.
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!isContactFilled()) {
                        showBlankAlert();
					}
					else if (!isPrimaryJob()) {
                        showPrimaryJobAlert();
					}
					else {
						// This property is recorded before submission, so it is set even when the
						// save then fails.
						CBAnalytics.getInstance().updateUserProperty("scan used", true);

							// The dialog is neither cancelable nor dismissed by an outside touch,
							// so it stays until one of the callbacks closes it.
							progressDialog = ProgressDialog.show(CardAddActivity.this, "", CBFont.getMuseo300Font(R.string.saving_contact), false, false);
							// Marks the contact as coming from a card scan before it is sent.
							contactBean.contact.isScanned = true;
							// The result arrives through one of three callbacks: online with the
							// server's contact, offline, or onError with a message.
							CBCrudManager.INSTANCE.addContact(contactBean, new OnNetworkActions() {

								@Override
								public void online(final CBContactBean newContactBean) {

									// Tells local receivers registered for this action that
									// contact data changed; it is sent before the activity
									// navigates away.
									Intent resultIntent = new Intent("broadcast_fetch_complete");
									LocalBroadcastManager.getInstance(CBApplication.context()).sendBroadcast(resultIntent);


									// Renames the scanned image to the new server contact id in
									// the same folder, so the uploaded image is keyed by that id.
									final File newCard = new File(cardFile.getParent(), newContactBean.contactId);
									cardFile.renameTo(newCard);

                                    if(progressDialog!=null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }

									// Analytics payload with state success; a JSONException from
									// put is only printed and the event is still sent.
									JSONObject mixpanel = new JSONObject();
									try {
										mixpanel.put("state", "success");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									CBAnalytics.getInstance().addMixpanelWithParam("Scan Completed", mixpanel);

									// Uploads the renamed file, then opens the next-steps screen
									// with the local id that CBData maps from the server id.
									CBDataManager.INSTANCE.uploadBusinessCardImage(newCard);
									Intent intent = new Intent(CardAddActivity.this, ContactNextStepsActivity.class);
									intent.putExtra("CONTACT_ID", CBData.getInstance().getContactLocalID(newContactBean.contactId));
									intent.putExtra("isBusinessCard", true);
									startActivity(intent);
									// Reports RESULT_OK to the caller before finishing, so the
									// caller can tell that a contact was added.
									setResult(RESULT_OK);
									finish();
                                }

								@Override
								public void offline(){
                                    // Offline branch: the contact is looked up by contactBean's
                                    // own contactId, and the card image is neither renamed nor
                                    // uploaded here. Navigation is the same as in the online
                                    // branch.
                                    if(progressDialog!=null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }

                                    Intent resultIntent = new Intent("broadcast_fetch_complete");
                                    LocalBroadcastManager.getInstance(CBApplication.context()).sendBroadcast(resultIntent);

                                    Intent intent = new Intent(CardAddActivity.this, ContactNextStepsActivity.class);
                                    intent.putExtra("CONTACT_ID", CBData.getInstance().getContactLocalID(contactBean.contact.contactId));
                                    intent.putExtra("isBusinessCard", true);
                                    startActivity(intent);
                                    setResult(RESULT_OK);
                                    finish();
                                }

								@Override
                                public void onError(String error) {
                                    // On error the activity stays open with the user's edits
                                    // intact, so Done can be tapped again.
                                    Toast.makeText(CardAddActivity.this, CBFont.getMuseo300Font(R.string.network_server_error), Toast.LENGTH_LONG).show();
                                    progressDialog.dismiss();
                                }
							});
					}
				}
			};
			doneButton.setOnClickListener(onClickListener);
			titleText.setOnClickListener(onClickListener);

			// Rescan discards the current edits: it starts a fresh scan screen and finishes this
			// one.
			TextView rescanTextView = (TextView) actionBar.getCustomView().findViewById(R.id.custom_rescan);
			rescanTextView.setText(CBFont.forActionBar("RESCAN"));
			rescanTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(CardAddActivity.this, CBCardScanActivity.class));
					finish();
				}
			});
		}

		// Loads the card image from the path extra. cardFile is assigned before the stream opens,
		// so it is set even when the file is missing. The image layout is made visible only when
		// decoding yields a bitmap.
		try {
            String filePath = getIntent().getStringExtra("path");
			cardFile = new File(filePath);
			InputStream inputStream = new FileInputStream(cardFile);
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(inputStream);
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bitmap != null) {
				RelativeLayout cardImageLayout = (RelativeLayout) findViewById(R.id.cardImageLayout);
				cardImageLayout.setVisibility(View.VISIBLE);
				ImageView cardImage = (ImageView) findViewById(R.id.card_image);
				cardImage.setImageBitmap(bitmap);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Each name field gets its text before its watcher is attached, so loading does not write
		// back. Each later edit updates the bean and recomputes the avatar initials.
		final EditText firstNameText = (EditText) findViewById(R.id.firstname);
		firstNameText.setTypeface(CBFont.TYPEFACE.museoSans300());
		firstNameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		firstNameText.setText(contactBean.contact.firstName);
		firstNameText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				contactBean.contact.firstName = s.toString();
				setAvatarInitials();
			}
		});

		final EditText lastNameText = (EditText)findViewById(R.id.lastname);
		lastNameText.setTypeface(CBFont.TYPEFACE.museoSans300());
		lastNameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		lastNameText.setText(contactBean.contact.lastName);
		lastNameText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				contactBean.contact.lastName = s.toString();
				setAvatarInitials();
			}
		});

		// Inflate avatar or org graphic
		ImageView photo = (ImageView) findViewById(R.id.photo);
		// The company graphic is used only when both names are empty and the first job exists with
		// a non-null organization; otherwise the person avatar is used. setAvatarInitials may then
		// hide this image anyway.
		if(CBUtil.isEmpty(contactBean.contact.firstName) && CBUtil.isEmpty(contactBean.contact.lastName) && contactBean.contact.jobs != null && contactBean.contact.jobs.size() > 0 && contactBean.contact.jobs.get(0) != null && contactBean.contact.jobs.get(0).organization != null){
			photo.setImageResource(R.drawable.graphic_company);
		}
		else{
			photo.setImageResource(R.drawable.graphic_avatar);
		}

		_scrollContent = (LinearLayout) findViewById(R.id.scroll_content);

		// Starts at 1 because the header is fetched with getChildAt(1) right after it is appended.
		// That fits the scroll content holding one child before the company header.
		_childrenCompany = 1;

		// Company

		companyHeaderView = inflateHeaderRow(R.string.company_caps, _childrenCompany);
		// Each section increments its counter after the header and inside every append, so when
		// the add row is placed the counter points past it. Example: header at 1, two jobs at 2
		// and 3, add row at 4, leaving _childrenCompany at 5.
		_childrenCompany++;
		if (contactBean.contact.jobs != null) {
			for (CBContactJobBean job : contactBean.contact.jobs) {
				if (job != null) {
					// Null jobs are skipped. Passing -1 makes inflateJobRow append at the counter
					// instead of inserting at a position.
					inflateJobRow(job, -1, false);
				}
			}
		}
		inflateAddNewJobRow();

		// Phone

		_childrenPhone = _childrenCompany;
		// Phone starts where company ended, and each later section chains from the one before it
		// in the same way.
		inflateHeaderRow(R.string.phone_caps, _childrenPhone);
		_childrenPhone++;
		if (contactBean.contact.phones != null) {
			for (CBPhoneBean phone : contactBean.contact.phones) {
				// Phones, emails, websites and messengers with a null value get no row, but they
				// stay in the bean's list and are submitted with it.
				if (phone.value != null) {
					inflatePhoneRow(phone, -1, false);
				}
			}
		}
		inflateAddNewPhoneRow();

		// Email

		_childrenEmail = _childrenPhone;
		inflateHeaderRow(R.string.email_caps, _childrenEmail);
		_childrenEmail++;
		if (contactBean.contact.emails != null) {
			for (CBEmailBean email : contactBean.contact.emails) {
				if (email.value != null) {
					inflateEmailRow(email, -1, false);
				}
			}
		}
		inflateAddNewEmailRow();

		// Website

		_childrenWebsite = _childrenEmail;
		inflateHeaderRow(R.string.website_caps, _childrenWebsite);
		_childrenWebsite++;
		if (contactBean.contact.urls != null) {
			for (CBUrlBean url : contactBean.contact.urls) {
				if (url.value != null) {
					inflateWebsiteRow(url, -1, false);
				}
			}
		}
		inflateAddNewWebsiteRow();

		// Address

		_childrenAddress = _childrenWebsite;
		inflateHeaderRow(R.string.address_caps, _childrenAddress);
		_childrenAddress++;
		if (contactBean.contact.addresses != null) {
			for (CBAddressBean address : contactBean.contact.addresses) {
				if (address != null) {
					inflateAddressRow(address, -1, false);
				}
			}
		}
		inflateAddNewAddressRow();

		// IM

		_childrenIm = _childrenAddress;
		inflateHeaderRow(R.string.messenger_caps, _childrenIm);
		_childrenIm++;
		if (contactBean.contact.ims != null) {
			for (CBImBean im : contactBean.contact.ims) {
				if (im.value != null) {
					inflateMessengerRow(im, -1, false);
				}
			}
		}
		inflateAddNewMessengerRow();

		// Social

		_childrenSocial = _childrenIm;
		inflateHeaderRow(R.string.social_caps, _childrenSocial);
		_childrenSocial++;
		if (contactBean.contact.socialProfiles != null) {
			for (CBSocialProfileBean sp : contactBean.contact.socialProfiles) {
				if (sp != null) {
					inflateSocialRow(sp, -1, false);
				}
			}
		}
		inflateAddNewSocialRow();

		// Birthday

		_childrenBirthday = _childrenSocial;
		inflateHeaderRow(R.string.birthday_caps, _childrenBirthday);
		_childrenBirthday++;
		// Birthday has one fixed row and no add row.
		inflateBirthdayRow();

		// Ignored (no add row)

		_childrenIgnored = _childrenBirthday;
		// The ignored header is created only when at least one ignored field exists; without it,
		// _childrenIgnored stays equal to _childrenBirthday.
		if (contactBean.contact.ignoredFields != null
				&& contactBean.contact.ignoredFields.size() > 0) {
			ignoredHeaderView = inflateHeaderRow(R.string.ignored_caps, _childrenIgnored);
			_childrenIgnored++;
		}
		if (contactBean.contact.ignoredFields != null) {
			for (CBIgnoredFieldBean ignoredField : contactBean.contact.ignoredFields) {
				// Only ignored fields with a non-null value get a row. If every value is null, the
				// header is shown with no rows under it.
				if (ignoredField.value != null) {
					inflateIgnoredRow(ignoredField, -1);
				}
			}
		}

		// Notes

		_childrenNotes = _childrenIgnored;
		// Notes chain from the ignored section, so they start right after the birthday row when no
		// ignored header exists.
		inflateHeaderRow(R.string.notes_caps, _childrenNotes);
		_childrenNotes++;
		inflateNotesRow();

		// Called once here because the name fields were filled before their watchers were
		// attached.
		setAvatarInitials();
	}

	/**
	 * Builds up to two uppercase initials, first name then last name, and shows them in place of
	 * the photo when any exist. Example: first sam and last lee gives SL; an empty first name with
	 * last lee gives L; both empty hides the text and shows the photo again.
	 */
	private void setAvatarInitials(){


		String firstnameString = contactBean.contact.firstName;
		String lastnameString = contactBean.contact.lastName;

		String nameString = "";
		if (!CBUtil.isEmpty(firstnameString)) {
			nameString += firstnameString.substring(0, 1).toUpperCase();
		}

		if (!CBUtil.isEmpty(lastnameString)) {
			nameString += lastnameString.substring(0, 1).toUpperCase();
		}
		boolean hasInitials = !CBUtil.isEmpty(nameString);
		findViewById(R.id.photo).setVisibility(hasInitials ? View.GONE : View.VISIBLE);
		findViewById(R.id.avatar_text).setVisibility(hasInitials ? View.VISIBLE : View.GONE);

		((TextView) findViewById(R.id.avatar_text)).setText(CBFont.getMuseo300Font(nameString));
	}

	/**
	 * Appends the header layout to the end of _scrollContent and then fetches it by index, because
	 * inflate with a root returns the root rather than the new row. The caller must pass the
	 * current child count, or the wrong child gets the label.
	 */
	private View inflateHeaderRow(int textId, int index) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_details_header, _scrollContent);
		View v = _scrollContent.getChildAt(index);

		TextView textView = (TextView) v.findViewById(R.id.header);
		textView.setTypeface(CBFont.TYPEFACE.museoSans700());
		textView.setText(getResources().getString(textId));

		return v;
	}

	/* JOB */

	private View inflateJobRow(final CBContactJobBean job, int index, boolean focus) {
		// Builds one job row bound to the given bean. A negative index appends at the end and
		// advances _childrenCompany, which matches setup only. A non-negative index inserts at
		// that child position, and the caller then shifts the counters through updateUiValues.
		// focus puts the cursor in the title field.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view;
		if (index < 0) {
			inflater.inflate(R.layout.row_contact_edit_job, _scrollContent);
			view = _scrollContent.getChildAt(_childrenCompany++);
		}
		else {
			view = inflater.inflate(R.layout.row_contact_edit_job, null);
			_scrollContent.addView(view, index);
		}

		EditText titleText = (EditText) view.findViewById(R.id.title);
		titleText.setTypeface(CBFont.TYPEFACE.museoSans300());
		titleText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		// A null title or organization shows as empty text; the bean keeps null until the user
		// types.
		titleText.setText(job.title != null ? job.title : "");
		titleText.setHint(getResources().getString(R.string.title));

		if (focus) {
			titleText.requestFocus();
			titleText.requestFocusFromTouch();
		}

		titleText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The watchers hold the bean object itself, so edits land in the same job object
				// that sits in contactBean's list.
				job.title = s.toString();
			}
		});

		EditText companyText = (EditText) view.findViewById(R.id.edittext);
		companyText.setTypeface(CBFont.TYPEFACE.museoSans300());
		companyText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		companyText.setText(job.organization != null ? job.organization : "");
		companyText.setHint(getResources().getString(R.string.company));

		companyText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				job.organization = s.toString();

			}
		});

		ImageButton button = (ImageButton) view.findViewById(R.id.delete);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captures the row's current index before removal so that undo can put it back in
				// the same place.
				undoPos = _scrollContent.indexOfChild(view);
				undoView = view;
				undoObject = job;
				new UndoBar.Builder(CardAddActivity.this).setMessage("1 company deleted.").setListener(new UndoBar.Listener() {
					@Override
					public void onHide() {

					}

					@Override
					public void onUndo(Parcelable parcelable) {
						// Removing first ensures the view has no parent when it is re-added, since
						// addView rejects a view that already has one.
						_scrollContent.removeView(undoView);
						_scrollContent.addView(undoView, undoPos);
						// The bean goes back to the end of the list, so the list order can differ
						// from the on-screen order after an undo. The counters then grow again by
						// one.
						contactBean.contact.jobs.add((CBContactJobBean) undoObject);
						updateUiValues(R.string.company_caps,true);
					}
				}).setStyle(UndoBar.Style.KITKAT).create().show();
				// The bean and view are removed at once, and only the undo callback reverses this.
				// The counters shrink so that the company section and all later sections keep
				// pointing at the right children.
				contactBean.contact.jobs.remove(job);
				_scrollContent.removeView(view);
				_scrollContent.requestLayout();
				updateUiValues(R.string.company_caps,false);
			}
		});

		final Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
		adjustSpinnerWidth(spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this, R.array.job_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// Spinner position 0 means primary and 1 means not primary. With one job or none in the
		// list, the row is set to primary, so a lone job is primary by default.
		spinner.setSelection(!job.isPrimary ? 1 : 0);
		if (contactBean.contact.jobs != null && contactBean.contact.jobs.size() <= 1){
			spinner.setSelection(0);
		}
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
				// Choosing primary here calls setPrimaryJob, which switches every other job row to
				// not primary.
				job.isPrimary = position == 0;
				if(position == 0){
					setPrimaryJob(_scrollContent.indexOfChild(view));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		return view;
	}

	/**
	 * Appends the add-company row during setup. Its click inserts a new empty job at the add row's
	 * own index, which places the new row just above it and pushes the add row down by one;
	 * updateUiValues then moves the counters. The jobs list is created on first use.
	 */
	private View inflateAddNewJobRow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View v = _scrollContent.getChildAt(_childrenCompany++);
		Button buttonAdd = (Button) v.findViewById(R.id.addnew);
		buttonAdd.setTypeface(CBFont.TYPEFACE.museoSans300());
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked view is the button, so its parent is the whole add row, and that
				// row's index is where the new row goes.
				int addPosition =_scrollContent.indexOfChild((View) v.getParent());
				if (contactBean.contact.jobs == null) {
					contactBean.contact.jobs = new ArrayList<>();
				}
				CBContactJobBean newJob = new CBContactJobBean();
				contactBean.contact.jobs.add(newJob);
				inflateJobRow(contactBean.contact.jobs.get(contactBean.contact.jobs.size() - 1), addPosition, true);
				updateUiValues(R.string.company_caps,true);
			}
		});
		return v;
	}

	/* PHONE */

	private View inflatePhoneRow(final CBPhoneBean phone, int index, boolean focus) {
		// Same append-or-insert scheme as the job row, for one phone bound to the bean. Its delete
		// and undo work like the job row's, against the phones list.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view;
		if (index < 0) {
			inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
			view = _scrollContent.getChildAt(_childrenPhone++);
		}
		else {
			view = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
			_scrollContent.addView(view, index);
		}

		EditText editText = (EditText) view.findViewById(R.id.edittext);
		editText.setTypeface(CBFont.TYPEFACE.museoSans300());
		editText.setText(phone.value);
		// The phone input type brings up the dial-style keyboard.
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		editText.setHint(getResources().getString(R.string.phone));

		if (focus) {
			editText.requestFocus();
			editText.requestFocusFromTouch();
		}

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				phone.value = s.toString();
			}
		});

		ImageButton button = (ImageButton) view.findViewById(R.id.delete);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoPos = _scrollContent.indexOfChild(view);
				undoView = view;
				undoObject = phone;
				new UndoBar.Builder(CardAddActivity.this).setMessage("1 phone deleted.").setListener(new UndoBar.Listener() {
					@Override
					public void onHide() {

					}

					@Override
					public void onUndo(Parcelable parcelable) {
						_scrollContent.removeView(undoView);
						_scrollContent.addView(undoView, undoPos);
						contactBean.contact.phones.add((CBPhoneBean) undoObject);
						updateUiValues(R.string.phone_caps,true);
					}
				}).setStyle(UndoBar.Style.KITKAT).create().show();
				contactBean.contact.phones.remove(phone);
				_scrollContent.removeView(view);
				_scrollContent.requestLayout();
				updateUiValues(R.string.phone_caps,false);
			}
		});

		Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
		adjustSpinnerWidth(spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this, R.array.phone_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Stored types are lowercase while the adapter is searched with the uppercased value, so a
		// stored type of work looks for WORK. A null type selects the first entry.
		spinner.setSelection(phone.type != null ? adapter.getPosition(phone.type.toUpperCase()) : 0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Writes the type back in lowercase, which keeps the stored form matching the
				// uppercase lookup used when the row is built.
				phone.type = ((String) parent.getItemAtPosition(position)).toLowerCase();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		return view;
	}

	/**
	 * Appends the add-phone row; its click works like the add-company row, using the phones list
	 * and the phone counters.
	 */
	private View inflateAddNewPhoneRow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View v = _scrollContent.getChildAt(_childrenPhone++);
		Button buttonAdd = (Button) v.findViewById(R.id.addnew);
		buttonAdd.setTypeface(CBFont.TYPEFACE.museoSans300());
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int addPosition =_scrollContent.indexOfChild((View) v.getParent());
				if (contactBean.contact.phones == null) {
					contactBean.contact.phones = new ArrayList<>();
				}
				CBPhoneBean newPhone = new CBPhoneBean();
				contactBean.contact.phones.add(newPhone);
				inflatePhoneRow(contactBean.contact.phones.get(contactBean.contact.phones.size() - 1), addPosition, true);
				updateUiValues(R.string.phone_caps,true);
			}
		});
		return v;
	}

	/* EMAIL */

	private View inflateEmailRow(final CBEmailBean email, int index, boolean focus) {
		// Email row: the same scheme as the phone row, with an email keyboard and the email type
		// list.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view;
		if (index < 0) {
			inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
			view = _scrollContent.getChildAt(_childrenEmail++);
		}
		else {
			view = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
			_scrollContent.addView(view, index);
		}

		EditText editText = (EditText) view.findViewById(R.id.edittext);
		editText.setTypeface(CBFont.TYPEFACE.museoSans300());
		editText.setText(email.value);
		editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		editText.setHint(getResources().getString(R.string.email));

		if (focus) {
			editText.requestFocus();
			editText.requestFocusFromTouch();
		}

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				email.value = s.toString();
			}
		});

		ImageButton button = (ImageButton) view.findViewById(R.id.delete);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoPos = _scrollContent.indexOfChild(view);
				undoView = view;
				undoObject = email;
				new UndoBar.Builder(CardAddActivity.this).setMessage("1 email deleted.").setListener(new UndoBar.Listener() {
					@Override
					public void onHide() {

					}

					@Override
					public void onUndo(Parcelable parcelable) {
						_scrollContent.removeView(undoView);
						_scrollContent.addView(undoView, undoPos);
						contactBean.contact.emails.add((CBEmailBean) undoObject);
						updateUiValues(R.string.email_caps,true);
					}
				}).setStyle(UndoBar.Style.KITKAT).create().show();
				contactBean.contact.emails.remove(email);
				_scrollContent.removeView(view);
				_scrollContent.requestLayout();
				updateUiValues(R.string.email_caps,false);
			}
		});

		Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
		adjustSpinnerWidth(spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this, R.array.email_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(email.type != null ? adapter.getPosition(email.type.toUpperCase()) : 0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				email.type = ((String) parent.getItemAtPosition(position)).toLowerCase();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		return view;
	}

	/**
	 * Appends the add-email row; a click inserts an empty email above it and shifts the email
	 * counter and the ones after it.
	 */
	private View inflateAddNewEmailRow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View v = _scrollContent.getChildAt(_childrenEmail++);
		Button buttonAdd = (Button) v.findViewById(R.id.addnew);
		buttonAdd.setTypeface(CBFont.TYPEFACE.museoSans300());
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int addPosition =_scrollContent.indexOfChild((View) v.getParent());
				if (contactBean.contact.emails == null) {
					contactBean.contact.emails = new ArrayList<>();
				}
				CBEmailBean newEmail = new CBEmailBean();
				contactBean.contact.emails.add(newEmail);
				inflateEmailRow(contactBean.contact.emails.get(contactBean.contact.emails.size() - 1), addPosition, true);
				updateUiValues(R.string.email_caps,true);
			}
		});
		return v;
	}

	/* WEBSITE */

	private View inflateWebsiteRow(final CBUrlBean urlBean, int index, boolean focus) {
		// Website row: the same scheme as the email row, and it uses the same email_type_array for
		// its types. Its text field keeps the layout's input type.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view;
		if (index < 0) {
			inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
			view = _scrollContent.getChildAt(_childrenWebsite++);
		}
		else {
			view = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
			_scrollContent.addView(view, index);
		}

		EditText editText = (EditText) view.findViewById(R.id.edittext);
		editText.setTypeface(CBFont.TYPEFACE.museoSans300());
		editText.setText(urlBean.value);
		editText.setHint(getResources().getString(R.string.website));

		if (focus) {
			editText.requestFocus();
			editText.requestFocusFromTouch();
		}

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				urlBean.value = s.toString();
			}
		});

		ImageButton button = (ImageButton) view.findViewById(R.id.delete);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoPos = _scrollContent.indexOfChild(view);
				undoView = view;
				undoObject = urlBean;
				new UndoBar.Builder(CardAddActivity.this).setMessage("1 website deleted.").setListener(new UndoBar.Listener() {
					@Override
					public void onHide() {

					}

					@Override
					public void onUndo(Parcelable parcelable) {
						_scrollContent.removeView(undoView);
						_scrollContent.addView(undoView, undoPos);
						contactBean.contact.urls.add((CBUrlBean) undoObject);
						updateUiValues(R.string.website_caps,true);
					}
				}).setStyle(UndoBar.Style.KITKAT).create().show();
				contactBean.contact.urls.remove(urlBean);
				_scrollContent.removeView(view);
				_scrollContent.requestLayout();
				updateUiValues(R.string.website_caps,false);
			}
		});

		Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
		adjustSpinnerWidth(spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this, R.array.email_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(urlBean.type != null ? adapter.getPosition(urlBean.type.toUpperCase()) : 0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				urlBean.type = ((String) parent.getItemAtPosition(position)).toLowerCase();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		return view;
	}

	/**
	 * Appends the add-website row; a click inserts an empty url above it and shifts the website
	 * counter and the ones after it.
	 */
	private View inflateAddNewWebsiteRow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View v = _scrollContent.getChildAt(_childrenWebsite++);
		Button buttonAdd = (Button) v.findViewById(R.id.addnew);
		buttonAdd.setTypeface(CBFont.TYPEFACE.museoSans300());
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int addPosition =_scrollContent.indexOfChild((View) v.getParent());
				if (contactBean.contact.urls == null) {
					contactBean.contact.urls = new ArrayList<>();
				}
				CBUrlBean newUrl = new CBUrlBean();
				contactBean.contact.urls.add(newUrl);
				inflateWebsiteRow(contactBean.contact.urls.get(contactBean.contact.urls.size() - 1), addPosition, true);
				updateUiValues(R.string.website_caps,true);
			}
		});
		return v;
	}

	/* ADDRESS */

	private View inflateAddressRow(final CBAddressBean address, int index, boolean focus) {
		// Address row with six text fields, each writing one bean field, plus a type spinner and a
		// delete with undo. Only the first street field takes focus when the row is added.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view;
		if (index < 0) {
			inflater.inflate(R.layout.row_contact_edit_address, _scrollContent);
			view = _scrollContent.getChildAt(_childrenAddress++);
		}
		else {
			view = inflater.inflate(R.layout.row_contact_edit_address, null);
			_scrollContent.addView(view, index);
		}

		EditText streetEditText1 = (EditText) view.findViewById(R.id.street1);
		streetEditText1.setTypeface(CBFont.TYPEFACE.museoSans300());
		streetEditText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		streetEditText1.setText(address.address1 != null ? address.address1 : "");
		streetEditText1.setHint(getResources().getString(R.string.street));

		if (focus) {
			streetEditText1.requestFocus();
			streetEditText1.requestFocusFromTouch();
		}

		streetEditText1.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				address.address1 = s.toString();
			}
		});

		EditText streetEditText2 = (EditText) view.findViewById(R.id.street2);
		streetEditText2.setTypeface(CBFont.TYPEFACE.museoSans300());
		streetEditText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		streetEditText2.setText(address.address2 != null ? address.address2 : "");
		streetEditText2.setHint(getResources().getString(R.string.street));

		streetEditText2.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				address.address2 = s.toString();
			}
		});

		EditText cityEditText = (EditText) view.findViewById(R.id.city);
		cityEditText.setTypeface(CBFont.TYPEFACE.museoSans300());
		cityEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		cityEditText.setText(address.city != null ? address.city : "");
		cityEditText.setHint(getResources().getString(R.string.city));

		cityEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				address.city = s.toString();
			}
		});

		EditText stateEditText = (EditText) view.findViewById(R.id.state);
		stateEditText.setTypeface(CBFont.TYPEFACE.museoSans300());
		stateEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		stateEditText.setText(address.stateOrProvince != null ? address.stateOrProvince : "");
		stateEditText.setHint(getResources().getString(R.string.state));

		stateEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				address.stateOrProvince = s.toString();
			}
		});

		EditText zipEditText = (EditText) view.findViewById(R.id.zip);
		zipEditText.setTypeface(CBFont.TYPEFACE.museoSans300());
		zipEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		zipEditText.setText(address.postalCode != null ? address.postalCode : "");
		zipEditText.setHint(getResources().getString(R.string.zip));

		zipEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				address.postalCode = s.toString();
			}
		});

		EditText countryEditText = (EditText) view.findViewById(R.id.country);
		countryEditText.setTypeface(CBFont.TYPEFACE.museoSans300());
		countryEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		countryEditText.setText(address.countryName != null ? address.countryName : "");
		countryEditText.setHint(getResources().getString(R.string.country));

		countryEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				address.countryName = s.toString();
			}
		});

		// Address types come from info_type_array and are matched in the same uppercase way as in
		// the other rows.
		Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
		adjustSpinnerWidth(spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this, R.array.info_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(address.type != null ? adapter.getPosition(address.type.toUpperCase()) : 0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				address.type = ((String) parent.getItemAtPosition(position)).toLowerCase();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		ImageButton button = (ImageButton) view.findViewById(R.id.delete);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoPos = _scrollContent.indexOfChild(view);
				undoView = view;
				undoObject = address;
				new UndoBar.Builder(CardAddActivity.this).setMessage("1 address deleted.").setListener(new UndoBar.Listener() {
					@Override
					public void onHide() {

					}

					@Override
					public void onUndo(Parcelable parcelable) {
						_scrollContent.removeView(undoView);
						_scrollContent.addView(undoView, undoPos);
						contactBean.contact.addresses.add((CBAddressBean) undoObject);
						updateUiValues(R.string.address_caps,true);
					}
				}).setStyle(UndoBar.Style.KITKAT).create().show();
				contactBean.contact.addresses.remove(address);
				_scrollContent.removeView(view);
				_scrollContent.requestLayout();
				updateUiValues(R.string.address_caps,false);
			}
		});

		return view;
	}

	/**
	 * Appends the add-address row; a click inserts an empty address above it and shifts the
	 * address counter and the ones after it.
	 */
	private View inflateAddNewAddressRow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View v = _scrollContent.getChildAt(_childrenAddress++);
		Button buttonAdd = (Button) v.findViewById(R.id.addnew);
		buttonAdd.setTypeface(CBFont.TYPEFACE.museoSans300());
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int addPosition =_scrollContent.indexOfChild((View) v.getParent());
				if (contactBean.contact.addresses == null) {
					contactBean.contact.addresses = new ArrayList<>();
				}
				CBAddressBean newAddress = new CBAddressBean();
				contactBean.contact.addresses.add(newAddress);
				inflateAddressRow(contactBean.contact.addresses.get(contactBean.contact.addresses.size() - 1), addPosition, true);
				updateUiValues(R.string.address_caps,true);
			}
		});
		return v;
	}

	/* MESSENGER */

	private View inflateMessengerRow(final CBImBean imBean, int index, boolean focus) {
		// Messenger row: the same scheme, with the value in imBean.value and the type from
		// im_type_array.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view;
		if (index < 0) {
			inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
			view = _scrollContent.getChildAt(_childrenIm++);
		}
		else {
			view = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
			_scrollContent.addView(view, index);
		}

		EditText editText = (EditText) view.findViewById(R.id.edittext);
		editText.setTypeface(CBFont.TYPEFACE.museoSans300());
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		editText.setText(imBean.value);
		editText.setHint(getResources().getString(R.string.messenger));

		if (focus) {
			editText.requestFocus();
			editText.requestFocusFromTouch();
		}

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				imBean.value = s.toString();
			}
		});

		ImageButton button = (ImageButton) view.findViewById(R.id.delete);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoPos = _scrollContent.indexOfChild(view);
				undoView = view;
				undoObject = imBean;
				new UndoBar.Builder(CardAddActivity.this).setMessage("1 messenger deleted.").setListener(new UndoBar.Listener() {
					@Override
					public void onHide() {

					}

					@Override
					public void onUndo(Parcelable parcelable) {
						_scrollContent.removeView(undoView);
						_scrollContent.addView(undoView, undoPos);
						contactBean.contact.ims.add((CBImBean) undoObject);
						updateUiValues(R.string.messenger_caps,true);
					}
				}).setStyle(UndoBar.Style.KITKAT).create().show();
				contactBean.contact.ims.remove(imBean);
				_scrollContent.removeView(view);
				_scrollContent.requestLayout();
				updateUiValues(R.string.messenger_caps,false);
			}
		});

		Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
		adjustSpinnerWidth(spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this, R.array.im_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(imBean.type != null ? adapter.getPosition(imBean.type.toUpperCase()) : 0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				imBean.type = ((String) parent.getItemAtPosition(position)).toLowerCase();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		return view;
	}

	/**
	 * Appends the add-messenger row; a click inserts an empty messenger above it and shifts the
	 * messenger counter and the ones after it.
	 */
	private View inflateAddNewMessengerRow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View v = _scrollContent.getChildAt(_childrenIm++);
		Button buttonAdd = (Button) v.findViewById(R.id.addnew);
		buttonAdd.setTypeface(CBFont.TYPEFACE.museoSans300());
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int addPosition =_scrollContent.indexOfChild((View) v.getParent());
				if (contactBean.contact.ims == null) {
					contactBean.contact.ims = new ArrayList<>();
				}
				CBImBean newIm = new CBImBean();
				contactBean.contact.ims.add(newIm);
				inflateMessengerRow(contactBean.contact.ims.get(contactBean.contact.ims.size() - 1), addPosition, true);
				updateUiValues(R.string.messenger_caps,true);
			}
		});
		return v;
	}

	/* SOCIAL */

	private View inflateSocialRow(final CBSocialProfileBean sp, int index, boolean focus) {
		// Social row: edits the profile url and a profileType from social_type_array, otherwise
		// following the same scheme as the other rows.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view;
		if (index < 0) {
			inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
			view = _scrollContent.getChildAt(_childrenSocial++);
		}
		else {
			view = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
			_scrollContent.addView(view, index);
		}

		EditText editText = (EditText) view.findViewById(R.id.edittext);
		editText.setTypeface(CBFont.TYPEFACE.museoSans300());
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		editText.setText(sp.url);
		editText.setHint(getResources().getString(R.string.social));

		if (focus) {
			editText.requestFocus();
			editText.requestFocusFromTouch();
		}

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				sp.url = s.toString();
			}
		});

		ImageButton button = (ImageButton) view.findViewById(R.id.delete);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoPos = _scrollContent.indexOfChild(view);
				undoView = view;
				undoObject = sp;
				new UndoBar.Builder(CardAddActivity.this).setMessage("1 social profile deleted.").setListener(new UndoBar.Listener() {
					@Override
					public void onHide() {

					}

					@Override
					public void onUndo(Parcelable parcelable) {
						_scrollContent.removeView(undoView);
						_scrollContent.addView(undoView, undoPos);
						contactBean.contact.socialProfiles.add((CBSocialProfileBean) undoObject);
						updateUiValues(R.string.social_caps,true);
					}
				}).setStyle(UndoBar.Style.KITKAT).create().show();
				contactBean.contact.socialProfiles.remove(sp);
				_scrollContent.removeView(view);
				_scrollContent.requestLayout();
				updateUiValues(R.string.social_caps,false);
			}
		});

		Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
		adjustSpinnerWidth(spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this, R.array.social_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(sp.profileType != null ? adapter.getPosition(sp.profileType.toUpperCase()) : 0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				sp.profileType = ((String) parent.getItemAtPosition(position)).toLowerCase();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		return view;
	}

	/**
	 * Appends the add-social row; a click inserts an empty profile above it and shifts the social
	 * and birthday counters.
	 */
	private View inflateAddNewSocialRow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
		View v = _scrollContent.getChildAt(_childrenSocial++);
		Button buttonAdd = (Button) v.findViewById(R.id.addnew);
		buttonAdd.setTypeface(CBFont.TYPEFACE.museoSans300());
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int addPosition =_scrollContent.indexOfChild((View) v.getParent());
				if (contactBean.contact.socialProfiles == null) {
					contactBean.contact.socialProfiles = new ArrayList<>();
				}
				CBSocialProfileBean newSocial = new CBSocialProfileBean();
				contactBean.contact.socialProfiles.add(newSocial);
				inflateSocialRow(contactBean.contact.socialProfiles.get(contactBean.contact.socialProfiles.size() - 1), addPosition, true);
				updateUiValues(R.string.social_caps,true);
			}
		});
		return v;
	}

	/* BIRTHDAY */

	private View inflateBirthdayRow() {
		// Builds the single birthday row and sets up _date. A birthday counts as present only when
		// both day and month are above zero. In that case _date takes the year, the month minus
		// one (Calendar months start at 0) and the day, and the button shows them as month name
		// and day, so month 3 and day 5 gives March 5. Otherwise an empty profile is created so
		// that later writes have a target, and _date starts at today.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_birthday, _scrollContent);
		View v = _scrollContent.getChildAt(_childrenBirthday++);

		birthdayButton = (Button) v.findViewById(R.id.button);

		birthdayButton.setTypeface(CBFont.TYPEFACE.museoSans300());
		final ImageButton delButton = (ImageButton) v.findViewById(R.id.delete);
		if (contactBean.contact.profile != null && contactBean.contact.profile.birthDay > 0 && contactBean.contact.profile.birthMonth > 0) {
			_date = Calendar.getInstance();
			_date.set(Calendar.YEAR, contactBean.contact.profile.birthYear);
			_date.set(Calendar.MONTH, contactBean.contact.profile.birthMonth - 1);
			_date.set(Calendar.DATE, contactBean.contact.profile.birthDay);
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d", Locale.US);
			String formattedDate = dateFormat.format(_date.getTime());
			birthdayButton.setText(formattedDate);
			delButton.setVisibility(View.VISIBLE);
			try {
				Resources resources = getResources();
				birthdayButton.setTextColor(ColorStateList.createFromXml(resources, resources.getXml(R.xml.button_text_black)));
			}
			catch (Exception ex) {
				Log.d("log.circleback", ex.toString());
			}
		}
		else {
			if (contactBean.contact.profile == null) {
				contactBean.contact.profile = new CBProfileBean();
			}
			_date = Calendar.getInstance();
			// The delete button stays hidden while no birthday is set.
			delButton.setVisibility(View.GONE);
		}

		birthdayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens at _date, which is today for a new birthday or else the last
				// loaded or chosen date.
				int year = _date.get(Calendar.YEAR);
				int month = _date.get(Calendar.MONTH);
				int day = _date.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog dialog = new DatePickerDialog(CardAddActivity.this, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						if (contactBean.contact.profile == null) {
							contactBean.contact.profile = new CBProfileBean();
						}
						// DatePicker months are zero-based while the bean stores 1 to 12, hence
						// the plus one. _date keeps the picker's zero-based value so the next open
						// starts there.
						contactBean.contact.profile.birthDay = dayOfMonth;
						contactBean.contact.profile.birthYear = year;
						contactBean.contact.profile.birthMonth = monthOfYear + 1;
						_date.set(year, monthOfYear, dayOfMonth);
						SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d", Locale.US);
						String formattedDate = dateFormat.format(_date.getTime());
						birthdayButton.setText(formattedDate);
						delButton.setVisibility(View.VISIBLE);
						try {
							Resources resources = getResources();
							birthdayButton.setTextColor(ColorStateList.createFromXml(resources, resources.getXml(R.xml.button_text_black)));
						}
						catch (Exception ex) {
							Log.d("log.circleback", ex.toString());
						}
					}
				}, year, month, day);
				dialog.show();
			}
		});

		delButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoPos = _scrollContent.indexOfChild(v);
				undoView = v;
				// The whole profile object is kept for undo and profile becomes null. Choosing a
				// new date later creates a fresh profile in onDateSet.
				undoObject = contactBean.contact.profile;
				new UndoBar.Builder(CardAddActivity.this).setMessage("Birthday deleted.").setListener(new UndoBar.Listener() {
					@Override
					public void onHide() {

					}

					@Override
					public void onUndo(Parcelable parcelable) {
						// Undo copies only day, month and year into a new profile. The label is
						// built from _date, which deleting does not reset, so it shows the deleted
						// date again.
						contactBean.contact.profile = new CBProfileBean();
						contactBean.contact.profile.birthDay = ((CBProfileBean) undoObject).birthDay;
						contactBean.contact.profile.birthMonth = ((CBProfileBean) undoObject).birthMonth;
						contactBean.contact.profile.birthYear = ((CBProfileBean) undoObject).birthYear;
						SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d", Locale.US);
						String formattedDate = dateFormat.format(_date.getTime());
						birthdayButton.setText(formattedDate);
						delButton.setVisibility(View.VISIBLE);
						try {
							Resources resources = getResources();
							birthdayButton.setTextColor(ColorStateList.createFromXml(resources, resources.getXml(R.xml.button_text_black)));
						}
						catch (Exception ex) {
							Log.d("log.circleback", ex.toString());
						}
					}
				}).setStyle(UndoBar.Style.KITKAT).create().show();
				contactBean.contact.profile = null;
				// Shows the add prompt in gray and hides the delete button until a date is set
				// again.
				birthdayButton.setText("Add new");
				delButton.setVisibility(View.GONE);
				try {
					Resources resources = getResources();
					birthdayButton.setTextColor(ColorStateList.createFromXml(resources, resources.getXml(R.drawable.drawable_button_text_gray)));
				}
				catch (Exception ex) {
					Log.d("log.circleback", ex.toString());
				}
			}
		});

		return v;
	}

	/* IGNORED */

	private View inflateIgnoredRow(final CBIgnoredFieldBean ignoredField, int index) {
		// Row for a value the scan could not place. Its spinner either keeps the value ignored or
		// moves it to another section. When moved, a new bean is built from the value and inserted
		// above that section's add row (counter minus one), then the ignored row and bean are
		// dropped.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view;
		if (index < 0) {
			inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
			view = _scrollContent.getChildAt(_childrenIgnored++);
		}
		else {
			view = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
			_scrollContent.addView(view, index);
		}

		EditText editText = (EditText) view.findViewById(R.id.edittext);
		editText.setTypeface(CBFont.TYPEFACE.museoSans300());
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		editText.setText(ignoredField.value);
		editText.setHint(getResources().getString(R.string.ignored));

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				ignoredField.value = s.toString();
			}
		});

		ImageButton button = (ImageButton) view.findViewById(R.id.delete);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoPos = _scrollContent.indexOfChild(view);
				undoView = view;
				undoObject = ignoredField;
				new UndoBar.Builder(CardAddActivity.this).setMessage("1 ignored deleted.").setListener(new UndoBar.Listener() {
					@Override
					public void onHide() {

					}

					@Override
					public void onUndo(Parcelable parcelable) {
						// If the deleted row was the last one, its header was removed too, so undo
						// first re-inserts the header one position above the row. Example: header
						// at 40 and row at 41, both removed; undo puts the header back at 40 and
						// the row at 41.
						if (contactBean.contact.ignoredFields.size() == 0) {
							_scrollContent.addView(ignoredHeaderView, undoPos - 1);
						}
						_scrollContent.removeView(undoView);
						_scrollContent.addView(undoView, undoPos);
						contactBean.contact.ignoredFields.add((CBIgnoredFieldBean) undoObject);
					}
				}).setStyle(UndoBar.Style.KITKAT).create().show();
				contactBean.contact.ignoredFields.remove(ignoredField);
				_scrollContent.removeView(view);
				// The header is removed when no ignored fields remain, so the section never shows
				// an empty heading.
				if (contactBean.contact.ignoredFields.size() == 0) {
					_scrollContent.removeView(ignoredHeaderView);
				}
				_scrollContent.requestLayout();
			}
		});

		Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
		adjustSpinnerWidth(spinner);
		CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this, R.array.ignored_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(ignoredField.type != null ? adapter.getPosition(ignoredField.type.toUpperCase()) : 0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
				// The switch compares the lowercased spinner text, so the case labels must match
				// the array entries in lowercase.
				ignoredField.type = ((String) parent.getItemAtPosition(position)).toLowerCase();
				// Move the ignored value into a field of the chosen type
				switch (ignoredField.type) {
					case "add to notes":
						// TODO - validation that notes are not empty
						CBNoteBean newNote = new CBNoteBean();
						newNote.value = ignoredField.value;
						if (contactBean.contact.notes == null) {
							contactBean.contact.notes = new ArrayList<>();
						}
						contactBean.contact.notes.add(newNote);
						// Rebuilds the notes text from every note, joined by newlines. Setting it
						// fires the notes watcher, which then replaces the whole notes list with
						// one note holding this joined text.
						String newNoteString = "";
						ArrayList<CBNoteBean> noteStrings = contactBean.contact.notes;
						if (noteStrings != null) {
							for (CBNoteBean noteString : noteStrings) {
								if (noteString != null && noteString.value != null) {
									if (!CBUtil.isEmpty(newNoteString)) {
										newNoteString += "\n" + noteString.value;
									}
									else {
										newNoteString = noteString.value;
									}
								}
							}
						}
						notesText.setText(newNoteString);
						break;
					case "company":
						CBContactJobBean companyJob = new CBContactJobBean();
						companyJob.organization = ignoredField.value;
						if (contactBean.contact.jobs == null) {
							contactBean.contact.jobs = new ArrayList<>();
						}
						// A job created from an ignored value is primary only when no other job
						// exists yet.
						if(contactBean.contact.jobs.size() == 0){
							companyJob.isPrimary = true;
						}
						contactBean.contact.jobs.add(companyJob);
						// _childrenCompany minus one is the company add row, so the new job is
						// inserted just above it.
						inflateJobRow(contactBean.contact.jobs.get(contactBean.contact.jobs.size()- 1), _childrenCompany - 1, true);
						updateUiValues(R.string.company_caps, true);
						break;
					case "title":
						CBContactJobBean titleJob = new CBContactJobBean();
						titleJob.title = ignoredField.value;
						if (contactBean.contact.jobs == null) {
							contactBean.contact.jobs = new ArrayList<>();
						}
						if(contactBean.contact.jobs.size() == 0){
							titleJob.isPrimary = true;
						}
						contactBean.contact.jobs.add(titleJob);
						inflateJobRow(contactBean.contact.jobs.get(contactBean.contact.jobs.size()- 1), _childrenCompany - 1, true);
						// updateUiValues treats R.string.title like company_caps, so both shift
						// the company counter and the ones after it.
						updateUiValues(R.string.title, true);
						break;
					case "phone":
						CBPhoneBean phoneBean = new CBPhoneBean();
						// Moved values get the type Other, which the new row's spinner looks up as
						// OTHER.
						phoneBean.type = "Other";
						phoneBean.value = ignoredField.value;
						if (contactBean.contact.phones == null) {
							contactBean.contact.phones = new ArrayList<>();
						}
						contactBean.contact.phones.add(phoneBean);
						inflatePhoneRow(contactBean.contact.phones.get(contactBean.contact.phones.size()- 1), _childrenPhone - 1, true);
						updateUiValues(R.string.phone_caps, true);
						break;
					case "email":
						CBEmailBean emailBean = new CBEmailBean();
						emailBean.type = "Other";
						emailBean.value = ignoredField.value;
						if (contactBean.contact.emails == null) {
							contactBean.contact.emails = new ArrayList<>();
						}
						contactBean.contact.emails.add(emailBean);
						inflateEmailRow(contactBean.contact.emails.get(contactBean.contact.emails.size()- 1), _childrenEmail - 1, true);
						updateUiValues(R.string.email_caps, true);
						break;
					case "website":
						CBUrlBean urlBean = new CBUrlBean();
						urlBean.type = "Other";
						urlBean.value = ignoredField.value;
						if (contactBean.contact.urls == null) {
							contactBean.contact.urls = new ArrayList<>();
						}
						contactBean.contact.urls.add(urlBean);
						inflateWebsiteRow(contactBean.contact.urls.get(contactBean.contact.urls.size()- 1), _childrenWebsite - 1, true);
						updateUiValues(R.string.website_caps, true);
						break;
					case "address":
						CBAddressBean addressBean = new CBAddressBean();
						addressBean.type = "Other";
						// The whole value goes into the first street line; the other address
						// fields start empty.
						addressBean.address1 = ignoredField.value;
						if (contactBean.contact.addresses == null) {
							contactBean.contact.addresses = new ArrayList<>();
						}
						contactBean.contact.addresses.add(addressBean);
						inflateAddressRow(contactBean.contact.addresses.get(contactBean.contact.addresses.size()- 1), _childrenAddress - 1, true);
						updateUiValues(R.string.address_caps, true);
						break;
					case "messenger":
						CBImBean imBean = new CBImBean();
						imBean.type = "Other";
						imBean.value = ignoredField.value;
						if (contactBean.contact.ims == null) {
							contactBean.contact.ims = new ArrayList<>();
						}
						contactBean.contact.ims.add(imBean);
						inflateMessengerRow(contactBean.contact.ims.get(contactBean.contact.ims.size()- 1), _childrenIm - 1, true);
						updateUiValues(R.string.messenger_caps, true);
						break;
					case "social":
						CBSocialProfileBean socialProfileBean = new CBSocialProfileBean();
						socialProfileBean.profileType = "LinkedIn";
						socialProfileBean.url = ignoredField.value;
						if (contactBean.contact.socialProfiles == null) {
							contactBean.contact.socialProfiles = new ArrayList<>();
						}
						contactBean.contact.socialProfiles.add(socialProfileBean);
						inflateSocialRow(contactBean.contact.socialProfiles.get(contactBean.contact.socialProfiles.size()- 1), _childrenSocial - 1, true);
						updateUiValues(R.string.social_caps, true);
						break;
				}
				// Choosing any type other than ignored removes this row and its bean, and also the
				// header if this was the last row. Choosing ignored leaves everything in place.
				if (!ignoredField.type.equals("ignored")) {
					contactBean.contact.ignoredFields.remove(ignoredField);

					_scrollContent.removeView(view);
					if (contactBean.contact.ignoredFields.size() == 0) {
						_scrollContent.removeView(ignoredHeaderView);
					}
					_scrollContent.requestLayout();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		return view;
	}

	/* NOTES */

	private View inflateNotesRow() {
		// Builds the notes editor as one multi-line field. Existing notes are joined with
		// newlines, skipping null beans and values; notes a and b show as a, newline, b. Each edit
		// collapses the list to one note holding the whole text.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_contact_edit_notes, _scrollContent);
		View v = _scrollContent.getChildAt(_childrenNotes++);

		notesText = (EditText) v.findViewById(R.id.notes);
		notesText.setHint(R.string.notes);
		notesText.setTypeface(CBFont.TYPEFACE.museoSans300());
		notesText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		notesText.setSingleLine(false);
		notesText.setHorizontallyScrolling(false);
		String noteString = "";
		ArrayList<CBNoteBean> noteStrings = contactBean.contact.notes;
		if (noteStrings != null) {
			for (CBNoteBean note : noteStrings) {
				if (note != null && note.value != null) {
					if (!CBUtil.isEmpty(noteString)) {
						noteString += "\n" + note.value;
					}
					else {
						noteString = note.value;
					}
				}
			}
		}
		notesText.setText(noteString);
		notesText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				CBNoteBean note = new CBNoteBean();
				note.value = s.toString();
				if (contactBean.contact.notes == null) {
					contactBean.contact.notes = new ArrayList<>();
				}
				else {
					// Clearing before adding keeps exactly one note, so the editor text alone
					// defines the notes list.
					contactBean.contact.notes.clear();
				}
				contactBean.contact.notes.add(note);
			}
		});

		return v;
	}

	/**
	 * Shows a dialog that cannot be cancelled, for choosing the contact's company from three
	 * options: suggested, scanned or other. Ticking an option hides the other ticks and sets
	 * companyTickValue. Apply with other needs a non-empty typed name and keeps it for the next
	 * opening. Apply then writes companyName to companyText and to the first job's organization.
	 * The dialog is shown only if the passed activity is not finishing.
	 */
	public void CDSDialog(Activity a){
		companyTickValue = 0;
		final Dialog cdsDialog = new Dialog(a);
		cdsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		cdsDialog.setContentView(R.layout.fragment_cds);
		cdsDialog.setCancelable(false);

		TextView title = (TextView) cdsDialog.findViewById(R.id.title);
		title.setTypeface(CBFont.TYPEFACE.museoSans500());

		TextView suggestedCompanyTitle = (TextView) cdsDialog.findViewById(R.id.suggestedCompanyTitle);
		suggestedCompanyTitle.setTypeface(CBFont.TYPEFACE.museoSans300());

		TextView scanCompanyTitle = (TextView) cdsDialog.findViewById(R.id.scanCompanyTitle);
		scanCompanyTitle.setTypeface(CBFont.TYPEFACE.museoSans300());

		final EditText otherCompanyText = (EditText) cdsDialog.findViewById(R.id.otherCompany);
		otherCompanyText.setTypeface(CBFont.TYPEFACE.museoSans500());
		otherCompanyText.setText(otherCompanyName);

		TextView apply = (TextView) cdsDialog.findViewById(R.id.apply);
		apply.setTypeface(CBFont.TYPEFACE.museoSans300());
		apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only option 3 reads the typed text. An empty entry shows a toast and leaves the
				// dialog open.
				if(companyTickValue==3){
					companyName = otherCompanyText.getText().toString();
					otherCompanyName = companyName;
					if(CBUtil.isEmpty(companyName)){
						Toast.makeText(CardAddActivity.this, CBFont.getMuseo300Font("Add company name"), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				companyText.setText(companyName);
				// Resource id 0 clears the field's background.
				companyText.setBackgroundResource(0);
				// There must be at least one job in the list, since the name is written to index
				// 0.
				contactBean.contact.jobs.get(0).organization = companyName;
				cdsDialog.dismiss();
			}
		});

		final ImageView suggestedTick = (ImageView) cdsDialog.findViewById(R.id.suggestedTick);
		final ImageView scanTick = (ImageView) cdsDialog.findViewById(R.id.scanTick);
		final ImageView otherTick = (ImageView) cdsDialog.findViewById(R.id.otherTick);


		RelativeLayout suggestedLayout = (RelativeLayout) cdsDialog.findViewById(R.id.suggestedLayout);
		suggestedLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				suggestedTick.setVisibility(View.VISIBLE);
				scanTick.setVisibility(View.GONE);
				otherTick.setVisibility(View.GONE);
				companyTickValue = 1;
			}
		});

		RelativeLayout scanLayout = (RelativeLayout) cdsDialog.findViewById(R.id.scanLayout);
		scanLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				suggestedTick.setVisibility(View.GONE);
				scanTick.setVisibility(View.VISIBLE);
				otherTick.setVisibility(View.GONE);
				companyTickValue = 2;
			}
		});

		RelativeLayout otherLayout = (RelativeLayout) cdsDialog.findViewById(R.id.otherLayout);
		otherLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				suggestedTick.setVisibility(View.GONE);
				scanTick.setVisibility(View.GONE);
				otherTick.setVisibility(View.VISIBLE);
				companyTickValue = 3;
			}
		});

		if (!a.isFinishing()) {
			cdsDialog.show();
		}

	}

	/**
	 * The contact counts as filled when any one of these holds: a non-empty first name, a
	 * non-empty last name, or a non-empty value in the first phone, first email or first job
	 * organization. Only index 0 of each list is checked, so an empty first phone followed by a
	 * number in the second phone does not count.
	 */
	private boolean isContactFilled() {
		if (contactBean.contact.firstName != null && !CBUtil.isEmpty(contactBean.contact.firstName) ||
				contactBean.contact.lastName != null && !CBUtil.isEmpty(contactBean.contact.lastName) ||
				contactBean.contact.phones != null && !contactBean.contact.phones.isEmpty() && !CBUtil.isEmpty(contactBean.contact.phones.get(0).value) ||
				contactBean.contact.emails != null && !contactBean.contact.emails.isEmpty() && !CBUtil.isEmpty(contactBean.contact.emails.get(0).value) ||
				contactBean.contact.jobs != null && !contactBean.contact.jobs.isEmpty() && !CBUtil.isEmpty(contactBean.contact.jobs.get(0).organization)) {
			return true;
		}
		return false;
	}

	/**
	 * Tells the user the contact is blank; OK only closes the alert, and the form stays open.
	 */
	private void showBlankAlert() {
		AlertDialog dialog = new AlertDialog.Builder(CardAddActivity.this)
				.setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.setTitle(CBFont.getMuseo700Font(R.string.incomplete_contact_title))
				.setMessage(CBFont.getMuseo300Font(R.string.incomplete_contact_message))
				.create();
		dialog.show();
	}

	/**
	 * True when there are no jobs, or when at least one job has isPrimary set. A non-empty list
	 * with no primary job blocks the save.
	 */
	private boolean isPrimaryJob() {
		boolean isPrimary = false;
		if (contactBean.contact.jobs != null && !contactBean.contact.jobs.isEmpty()) {
			for (CBContactJobBean job : contactBean.contact.jobs) {
				if(job.isPrimary){
					isPrimary = true;
				}
			}
		}
		else{
			isPrimary = true;
		}
		return isPrimary;
	}

	/**
	 * Sets every other job row's spinner to not primary. It walks as many children after the
	 * company header as there are jobs, skipping the row at position. Example: header at 1, jobs
	 * at 2, 3 and 4, position 3: rows 2 and 4 get selection 1, and their listeners clear
	 * isPrimary. Children without a spinner are skipped.
	 */
	private void setPrimaryJob(int position){
		int jobIndex = _scrollContent.indexOfChild(companyHeaderView);
		if(contactBean.contact.jobs != null){
			int count = contactBean.contact.jobs.size();
			for(int i=1; i <= count; i++){
				View jobView = _scrollContent.getChildAt(jobIndex + i);
				if(jobView != null){
					if(jobIndex + i != position){
						Spinner jobSpinner = (Spinner) jobView.findViewById(R.id.spinner);
						if(jobSpinner != null){
							jobSpinner.setSelection(1);
						}
					}
				}
			}
		}
	}

	/**
	 * Tells the user a primary job is needed; the only button closes the alert.
	 */
	private void showPrimaryJobAlert() {
		AlertDialog dialog = new AlertDialog.Builder(CardAddActivity.this)
				.setPositiveButton(CBFont.getMuseo300Font(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.setTitle(CBFont.getMuseo700Font(R.string.primary_job_title))
				.setMessage(CBFont.getMuseo300Font(R.string.primary_job_message))
				.create();
		dialog.show();
	}

	// Shifts the child indexes of the sections at and below the changed one
	private void updateUiValues(int rowTag, boolean isAdd){
		// When isAdd is true, this grows the changed section's counter and every later counter up
		// to birthday by one; when false, it shrinks them by one. Example: adding a phone when
		// phone ends at 8 and email at 11 moves them to 9 and 12, while the company counter stays.
		if(isAdd) {
			switch (rowTag) {
				case R.string.title:
				case R.string.company_caps:
					_childrenCompany++;
					_childrenPhone++;
					_childrenEmail++;
					_childrenWebsite++;
					_childrenAddress++;
					_childrenIm++;
					_childrenSocial++;
					_childrenBirthday++;
					break;
				case R.string.phone_caps:
					_childrenPhone++;
					_childrenEmail++;
					_childrenWebsite++;
					_childrenAddress++;
					_childrenIm++;
					_childrenSocial++;
					_childrenBirthday++;
					break;
				case R.string.email_caps:
					_childrenEmail++;
					_childrenWebsite++;
					_childrenAddress++;
					_childrenIm++;
					_childrenSocial++;
					_childrenBirthday++;
					break;
				case R.string.website_caps:
					_childrenWebsite++;
					_childrenAddress++;
					_childrenIm++;
					_childrenSocial++;
					_childrenBirthday++;
					break;
				case R.string.address_caps:
					_childrenAddress++;
					_childrenIm++;
					_childrenSocial++;
					_childrenBirthday++;
					break;
				case R.string.messenger_caps:
					_childrenIm++;
					_childrenSocial++;
					_childrenBirthday++;
					break;
				case R.string.social_caps:
					_childrenSocial++;
					_childrenBirthday++;
					break;

			}
		}
		else{
			switch (rowTag){
				case R.string.company_caps:
				case R.string.title:
					_childrenCompany--;
					_childrenPhone--;
					_childrenEmail--;
					_childrenWebsite--;
					_childrenAddress--;
					_childrenIm--;
					_childrenSocial--;
					_childrenBirthday--;
					break;
				case R.string.phone_caps:
					_childrenPhone--;
					_childrenEmail--;
					_childrenWebsite--;
					_childrenAddress--;
					_childrenIm--;
					_childrenSocial--;
					_childrenBirthday--;
					break;
				case R.string.email_caps:
					_childrenEmail--;
					_childrenWebsite--;
					_childrenAddress--;
					_childrenIm--;
					_childrenSocial--;
					_childrenBirthday--;
					break;
				case R.string.website_caps:
					_childrenWebsite--;
					_childrenAddress--;
					_childrenIm--;
					_childrenSocial--;
					_childrenBirthday--;
					break;
				case R.string.address_caps:
					_childrenAddress--;
					_childrenIm--;
					_childrenSocial--;
					_childrenBirthday--;
					break;
				case R.string.messenger_caps:
					_childrenIm--;
					_childrenSocial--;
					_childrenBirthday--;
					break;
				case R.string.social_caps:
					_childrenSocial--;
					_childrenBirthday--;
					break;
			}
		}
	}

	/**
	 * Called once for each row's spinner while the row is built, before its adapter is set.
	 */
	private void adjustSpinnerWidth(Spinner spinner){
		// API levels above 23 always pass; on API 23 the release string is compared as text, so
		// "6.0.1" passes and "6.0" does not. A passing release gets 72 px added to the spinner
		// width on every call.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M
				|| (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && Build.VERSION.RELEASE.compareToIgnoreCase("6.0.1") >= 0)){
			ViewGroup.LayoutParams params = spinner.getLayoutParams();
			params.width = params.width + 72;
			spinner.setLayoutParams(params);
		}
	}
}
