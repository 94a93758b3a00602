/*
 * Builds a form for entering a new contact and keeps one ContactUploadBean in step with the fields
 * as the user types, then hands the bean to CBCrudManager when the action-bar done control is
 * tapped. onCreate appends rows to a scroll container in a fixed order: a header and an add-new
 * button per list section, then single birthday and notes rows. Tapping an add-new button appends
 * a fresh bean to the matching contact list and inserts an editable row at the button's position,
 * pushing the button down. Each list row's watchers and type spinner write straight into the bean
 * it was built with, and its delete button removes bean and row while parking them in shared undo
 * fields so an undo bar can put them back. Edits, adds and deletes set _dirty, which decides
 * whether Back asks before discarding. A save needs some name, first phone, first email or first
 * company, and then a primary job if any jobs exist.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.data.offlinehelper.OnNetworkActions;
import com.fenratix.circleback.undobar.UndoBar;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;
import com.fenratix.circleback.widgets.CBSpinnerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of CBActivity. The activity layout must provide firstname, lastname, photo, avatar_text
 * and scroll_content, and the custom action-bar layout must provide custom_title_text and
 * custom_done_button, because onCreate casts and uses those views directly.
 */
public class ContactAddActivity extends CBActivity {
    /**
     * Intent extra key under which the next-steps screen receives the contact's local database ID,
     * an int obtained from CBData.getContactLocalID after a save.
     */
    public static final String KEY_CONTACT_ID = "CONTACT_ID";
    /**
     * Public request code for callers that start this activity for a result; both save paths here
     * call setResult(RESULT_OK) before finishing.
     */
    public static final int CONTACT_ADD_CODE  = 1;

    /**
     * Index in _scrollContent that a deleted row had when it was removed, so the undo handler can
     * put it back at the same place.
     */
    private int    undoPos;
    /**
     * The row view that was removed. These undo fields hold one deletion at a time, so a second
     * delete overwrites them before the first undo bar has been acted on.
     */
    private View   undoView;
    /**
     * The bean removed with the row: a job, phone, email, URL, address, IM or social profile bean,
     * or the profile holding the birthday. Each undo handler casts it back to the type its own row
     * uses.
     */
    private Object undoObject;

    /**
     * Set by name and field watchers, spinner selections, add-new taps, birthday picks and
     * deletes; onKeyDown reads it to choose between finishing at once and asking to discard.
     */
    private boolean _dirty = false;

    /**
     * Vertical container that receives every header, add-new, editable, birthday and notes row
     * built by this class.
     */
    private LinearLayout _scrollContent;
    /**
     * Position of the next child to fetch after appending to _scrollContent. onCreate starts it at
     * 1, so child 0 is treated as a view the layout already holds. Only the appending paths
     * advance it; rows inserted at an explicit index do not.
     */
    private int          _children;

    /**
     * The single bean every field writes into. It is created in onCreate before any view, and the
     * code reads contactBean.contact without creating it, so the ContactUploadBean constructor is
     * relied on to supply that member.
     */
    private ContactUploadBean contactBean;

    // Shown while the contact is being saved.
    private ProgressDialog progressDialog = null;

    /**
     * Date the birthday picker opens on and the label is formatted from. It is static, so it is
     * shared by all instances of this activity; inflateBirthdayRow resets it to now or to the
     * stored birthday each time it runs.
     */
    private static Calendar _date;

    /**
     * Header row of the company section, kept so setPrimaryJob can find the job rows by their
     * offset below it.
     */
    private View companyHeaderView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the views because the watchers and add-new handlers attached below all
        // write into it.
        contactBean = new ContactUploadBean();
        setContentView(R.layout.activity_contact_add);

        //setup the custom actionbar
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Styles the done label over its whole length with the bold font span, a 12 dp size
            // converted to pixels, and white text.
            final SpannableString doneText = new SpannableString(getResources().getString(R.string.done));
            doneText.setSpan(new CBFont(CBFont.TYPEFACE.museoSans700()), 0, doneText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            doneText.setSpan(new AbsoluteSizeSpan(CBUtil.convertDpToPixels(12, this)), 0,
                    doneText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            doneText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorWhite)),
                    0, doneText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Swaps in the custom action-bar layout that holds the done label and checkmark
            // button.
            actionBar.setCustomView(R.layout.actionbar_custom);
            // Passing only DISPLAY_SHOW_CUSTOM turns the other display flags off, so the home icon
            // and standard title are hidden and only the custom view shows.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setTitle("");

            // Setup the actionbar text.
            final TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.custom_title_text);
            title.setText(doneText);

            //setup the done button
            final ImageButton imageButton = (ImageButton) actionBar.getCustomView().findViewById(R.id.custom_done_button);
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_checkdone_enable));

            // One listener shared by the label and the checkmark, so tapping either runs the same
            // checks and save.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A blank contact is reported before a missing primary job, and the save
                    // starts only when both checks pass.
                    if(!isContactFilled()) {
                        showBlankAlert();
                    } else if (!isPrimaryJob()) {
                        showPrimaryJobAlert();
                    } else {
                        // Not cancelable, so Back cannot close it while the request runs; the
                        // online, offline and error callbacks below each dismiss it.
                        progressDialog = ProgressDialog.show(ContactAddActivity.this, "", CBFont.getMuseo300Font(R.string.saving_contact), false, false);

                        // Hands over the whole bean as built by the watchers and reports the
                        // outcome through one of the callbacks in this listener.
                        CBCrudManager.INSTANCE.addContact(contactBean,
                                new OnNetworkActions() {
                                    @Override
                                    public void online(CBContactBean cbContactBean) {
                                        // Success with a server-returned bean: sends a "contact
                                        // action" analytics event, then opens the next-steps
                                        // screen for that contact.
                                        JSONObject mixpanelObj = new JSONObject();

                                        // put only throws for a null name or a non-finite number,
                                        // so the catch is not reached with these two string pairs.
                                        try {
                                            mixpanelObj.put("type", "save");
                                            mixpanelObj.put("view", "Edit");

                                        } catch (JSONException e) {
                                            e.printStackTrace();

                                        }

                                        CBAnalytics.getInstance().addMixpanelWithParam("contact action", mixpanelObj);

                                        // Checked for null and showing because the dialog may
                                        // already be gone; clearing the field drops the reference.
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }


                                        Intent contactNextStepIntent = new Intent(ContactAddActivity.this, ContactNextStepsActivity.class);
                                        // Maps the contact ID carried by the returned bean to the
                                        // local ID the next screen expects under KEY_CONTACT_ID.
                                        final int contactId = CBData.getInstance().getContactLocalID(cbContactBean.contactId);
                                        contactNextStepIntent.putExtra(KEY_CONTACT_ID, contactId);
                                        // The next screen is started before finish, so it replaces
                                        // this form on the back stack instead of returning here.
                                        startActivity(contactNextStepIntent);
                                        // Sets the result the caller receives once this activity
                                        // finishes.
                                        setResult(RESULT_OK);
                                        finish();
                                    }

                                    @Override
                                    public void offline() {
                                        // Offline path: no bean comes back, so the local ID is
                                        // looked up from contactBean.contact.contactId instead,
                                        // and no analytics event is sent.
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }

                                        Intent contactNextStepIntent = new Intent(ContactAddActivity.this, ContactNextStepsActivity.class);
                                        contactNextStepIntent.putExtra(KEY_CONTACT_ID, CBData.getInstance().getContactLocalID(contactBean
                                                                                                                                      .contact.contactId));
                                        startActivity(contactNextStepIntent);
                                        setResult(RESULT_OK);
                                        finish();
                                    }

                                    @Override
                                    public void onError(String errorMessage) {

                                        // Error path shows a generic network message and closes
                                        // the progress dialog but leaves the activity open, so the
                                        // bean and the fields remain for another attempt.
                                        Toast.makeText(ContactAddActivity.this, CBFont.getMuseo300Font(R.string.network_server_error),
                                                Toast.LENGTH_LONG
                                                ).show();
                                        progressDialog.dismiss();
                                    }
                                }

                                                         );
                    }
                }
            };

            //set the listeners for the done button
            imageButton.setOnClickListener(onClickListener);

            // The label gets the same listener as the checkmark. All form setup below also runs
            // when there is no action bar, but then neither save control exists.
            title.setOnClickListener(onClickListener);
        }

        // The name fields live in the activity layout itself, so they are wired here rather than
        // by a row builder.
        final EditText editText = (EditText) findViewById(R.id.firstname);
        editText.setTypeface(CBFont.TYPEFACE.museoSans300());
        // CAP_WORDS makes the keyboard capitalize the first letter of each word.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change overwrites firstName with the full text and refreshes the initials
                // shown in place of the avatar.
                contactBean.contact.firstName = s.toString();
                setAvatarInitials();
                _dirty = true;
            }
        });

        final EditText lastNameEditText = (EditText) findViewById(R.id.lastname);
        lastNameEditText.setTypeface(CBFont.TYPEFACE.museoSans300());
        lastNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        lastNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same as the first-name watcher, for lastName; both feed setAvatarInitials.
                contactBean.contact.lastName = s.toString();
                setAvatarInitials();
                _dirty = true;
            }
        });

        final ImageView avatarImageView = (ImageView) findViewById(R.id.photo);
        // Default avatar graphic, shown until setAvatarInitials finds at least one initial.
        avatarImageView.setImageResource(R.drawable.graphic_avatar);

        _scrollContent = (LinearLayout) findViewById(R.id.scroll_content);

        // Child 0 is left alone, so the first row appended below is fetched as child 1.
        _children = 1;

        // Sections are appended in this order, each header followed by its add-new row.
        // setPrimaryJob relies on job rows sitting directly after the company header, which holds
        // because new job rows are inserted just above the job add-new button.
        companyHeaderView = inflateHeaderRow(R.string.company_caps);
        inflateAddNewJobRow();

        inflateHeaderRow(R.string.phone_caps);
        inflateAddNewPhoneRow();

        inflateHeaderRow(R.string.email_caps);
        inflateAddNewEmailRow();

        inflateHeaderRow(R.string.website_caps);
        inflateAddNewWebsiteRow();

        inflateHeaderRow(R.string.address_caps);
        inflateAddNewAddressRow();

        inflateHeaderRow(R.string.messenger_caps);
        inflateAddNewMessengerRow();

        inflateHeaderRow(R.string.social_caps);
        inflateAddNewSocialRow();

        // Birthday and notes each get one fixed row instead of an add-new button.
        inflateHeaderRow(R.string.birthday_caps);
        inflateBirthdayRow();

        inflateHeaderRow(R.string.notes_caps);
        inflateNotesRow();
    }


    /**
     * Shows up to two uppercase initials, first name's then last name's, in place of the avatar
     * image. For example "ada" and "lovelace" give "AL", an empty first name with "smith" gives
     * "S", and two empty names bring the image back.
     */
    private void setAvatarInitials() {
        final String firstName = contactBean.contact.firstName;
        final String lastName = contactBean.contact.lastName;
        String textToDisplay = "";

        if(!CBUtil.isEmpty(firstName)) {
            // substring(0, 1) needs at least one character, which the isEmpty check is relied on
            // to guarantee; the same holds for the last name below.
            textToDisplay += firstName.substring(0, 1).toUpperCase();
        }

        if(!CBUtil.isEmpty(lastName)) {
            textToDisplay += lastName.substring(0, 1).toUpperCase();
        }

        // Text mode is chosen as soon as one initial was found.
        final boolean setText = !CBUtil.isEmpty(textToDisplay);

        // The image and the text view are toggled as a pair so exactly one of them is visible.
        findViewById(R.id.photo).setVisibility(setText ? View.GONE : View.VISIBLE);
        findViewById(R.id.avatar_text).setVisibility(setText ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.avatar_text)).setText(CBFont.getMuseo300Font(textToDisplay));
    }

    /**
     * Appends the birthday row, shows either the stored birthday or the layout's placeholder
     * label, and wires the date picker and the delete button with its undo bar.
     */
    private View inflateBirthdayRow() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a root attaches the row and returns the root rather than the row, which
        // is why the row is fetched by position through _children.
        inflater.inflate(R.layout.row_contact_edit_birthday, _scrollContent);

        View v = _scrollContent.getChildAt(_children++);

        final Button button = (Button) v.findViewById(R.id.button);
        button.setTypeface(CBFont.TYPEFACE.museoSans300());

        final ImageButton delbutton = (ImageButton) v.findViewById(R.id.delete);

        // A birthday counts as stored only when both day and month are positive; the year is not
        // checked.
        if(contactBean.contact.profile == null || contactBean.contact.profile.birthDay <= 0 ||
           contactBean.contact.profile.birthMonth <= 0) {
            if(contactBean.contact.profile == null) {
                // Created here even without a stored birthday, so contactBean.contact.profile is
                // non-null once the row is built.
                contactBean.contact.profile = new CBProfileBean();
            }

            // With no stored birthday, the picker opens on today and the button keeps its layout
            // text and color.
            _date = Calendar.getInstance();
        } else {
            _date = Calendar.getInstance();
            _date.set(Calendar.YEAR, contactBean.contact.profile.birthYear);
            // Stored months are 1-based and Calendar months 0-based, hence the -1: birthMonth 3
            // becomes Calendar.MONTH 2, which is March.
            _date.set(Calendar.MONTH, contactBean.contact.profile.birthMonth - 1);
            _date.set(Calendar.DATE, contactBean.contact.profile.birthDay);
            // "MMMM d" in the US locale gives the month name and day without a year, for example
            // "March 14".
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM d", Locale.US);
            button.setText(sdf.format(_date.getTime()));

            // Switches the button to the black text color list used for a filled value; if the
            // color list cannot be loaded the error is only logged and the current color stays.
            try {
                final ColorStateList colorStateList = ColorStateList.createFromXml(getResources(),
                getResources().getXml(R.xml.button_text_black));
                button.setTextColor(colorStateList);
            } catch (Exception e) {
                Log.d("log.circleback", e.toString());
            }
        }

        button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening the picker counts as an edit even if the dialog is then cancelled.
                    _dirty = true;
                    int year = _date.get(Calendar.YEAR);
                    int month = _date.get(Calendar.MONTH);
                    int day = _date.get(Calendar.DAY_OF_MONTH);
                    // The dialog starts on _date, so it shows the stored or last picked birthday,
                    // or today when neither exists.
                    new DatePickerDialog(ContactAddActivity.this, new DatePickerDialog.OnDateSetListener() {
                                public void onDateSet(DatePicker view, int year, int month, int day) {
                                    // The delete button sets profile to null, so it is recreated
                                    // here before the date is written.
                                    if(contactBean.contact.profile == null) {
                                        contactBean.contact.profile = new CBProfileBean();
                                    }

                                    // The picker's month is 0-based and is stored plus one to
                                    // match birthMonth: picking 14 March stores day 14, month 3
                                    // and the picked year.
                                    contactBean.contact.profile.birthDay = day;
                                    contactBean.contact.profile.birthYear = year;
                                    contactBean.contact.profile.birthMonth = month + 1;
                                    // _date follows the pick, so reopening the picker starts on
                                    // the chosen date and undo can relabel from it.
                                    _date.set(year, month, day);
                                    SimpleDateFormat sdf = new SimpleDateFormat("MMMM d",
                                            Locale.US);
                                    button.setText(sdf.format(_date.getTime()));
                                    // The delete button is shown once a date has been chosen.
                                    delbutton.setVisibility(View.VISIBLE);

                                    try {
                                        final ColorStateList colorStateList = ColorStateList
                                                .createFromXml(getResources(),
                                                        getResources().getXml(R.xml.button_text_black));
                                        button.setTextColor(colorStateList);
                                    } catch (Exception e) {
                                        Log.d("log.circleback", e.toString());
                                    }
                                }
                            }, year, month, day
                            ).show();
                }
            });
        delbutton.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {
                                             // Records the clicked button and its index in the
                                             // shared undo fields; the birthday undo below only
                                             // uses undoObject, because the row itself is never
                                             // removed.
                                             undoPos = _scrollContent.indexOfChild(view);
                                             undoView = view;
                                             // Keeps the old profile object; the field is set to
                                             // null further down, but this reference still holds
                                             // the removed day, month and year.
                                             undoObject = contactBean.contact.profile;

                                             new UndoBar.Builder(ContactAddActivity.this)
                                                                                              .setMessage("Birthday deleted.")
                                                                                              .setListener(new UndoBar.Listener() {
                    @Override
                    public void onUndo(Parcelable parcelable) {
                        // Undo builds a new profile and copies only day, month and year from the
                        // removed one.
                        contactBean.contact.profile = new CBProfileBean();
                        contactBean.contact.profile.birthDay = ((CBProfileBean) undoObject).birthDay;
                        contactBean.contact.profile.birthMonth = ((CBProfileBean) undoObject).birthMonth;
                        contactBean.contact.profile.birthYear = ((CBProfileBean) undoObject).birthYear;

                        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d", Locale.US);
                        // The label is rebuilt from _date, which deleting does not change, so it
                        // shows the date last picked or loaded.
                        button.setText(sdf.format(_date.getTime()));
                        delbutton.setVisibility(View.VISIBLE);

                        try {
                            final ColorStateList colorStateList = ColorStateList
                                    .createFromXml(getResources(),
                                            getResources().getXml(R.xml.button_text_black));
                            button.setTextColor(colorStateList);
                        } catch (Exception e) {
                            Log.d("log.circleback", e.toString());
                        }
                    }

                    @Override
                    public void onHide() {

                    }
                }
                                                                                                                       )
                                                                                              .setStyle(UndoBar.Style.KITKAT).create().show();
                // Runs right after the undo bar is shown; with profile null, the upload carries no
                // birthday unless the user undoes or picks a new date.
                contactBean.contact.profile = null;

                // Returns the button to its empty-state label and gray text and hides the delete
                // button until a date is picked or the delete is undone.
                button.setText("Add new");
                delbutton.setVisibility(View.GONE);
                try {
                    final ColorStateList grayStateList = ColorStateList.createFromXml(getResources(),
                            getResources().getXml(R.drawable.drawable_button_text_gray));
                    button.setTextColor(grayStateList);
                } catch (Exception e) {
                    Log.d("log.circleback", e.toString());
                }
                delbutton.requestFocus();
                delbutton.requestFocusFromTouch();
                // A delete marks the form dirty even if it is undone afterwards.
                _dirty = true;
            }
                                     }
            );

        return v;
    }
    

    /**
     * Appends one section header with the given string resource as its bold title and returns the
     * row; onCreate keeps the company header for setPrimaryJob.
     */
    private View inflateHeaderRow(int resId) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_contact_details_header, _scrollContent);

        View v = _scrollContent.getChildAt(_children++);

        TextView tv = (TextView) v.findViewById(R.id.header);
        tv.setTypeface(CBFont.TYPEFACE.museoSans700());
        tv.setText(getResources().getString(resId));

        return v;
    }

    /**
     * Builds an editable job row bound to bean. A negative index appends it and advances
     * _children; any other index inserts it there, and the add-new handler passes its own button
     * row's index so the job lands just above the button.
     */
    private View inflateJobRow(final CBContactJobBean bean, int index) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v;
        if (index < 0) {
            inflater.inflate(R.layout.row_contact_edit_job, _scrollContent);
            v = _scrollContent.getChildAt(_children++);
        } else {
            // With a null root the new row itself is returned, and addView gives it the
            // container's default layout params because none were taken from a parent at
            // inflation.
            v = inflater.inflate(R.layout.row_contact_edit_job, null);
            _scrollContent.addView(v, index);
        }

        EditText et = (EditText) v.findViewById(R.id.title);
        et.setTypeface(CBFont.TYPEFACE.museoSans300());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Text is filled in before the watcher is attached, so showing an existing value does not
        // mark the form dirty.
        et.setText(bean.title != null ? bean.title : "");
        et.setHint(getResources().getString(R.string.title));

        // Focus moves to the new row's title so the user can type at once.
        et.requestFocus();
        et.requestFocusFromTouch();

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The captured bean is the same object held in contactBean.contact.jobs, so edits
                // reach the upload without a separate gathering step.
                bean.title = s.toString();
                _dirty = true;
            }
        });

        et = (EditText) v.findViewById(R.id.edittext);
        et.setTypeface(CBFont.TYPEFACE.museoSans300());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        et.setText(bean.organization != null ? bean.organization : "");
        et.setHint(getResources().getString(R.string.company));

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                bean.organization = s.toString();
                _dirty = true;
            }
        });

        final View row = v;
        ImageButton ib = (ImageButton) v.findViewById(R.id.delete);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row, index and bean go into the shared undo fields before anything is removed,
                // so the undo handler can restore both view and data.
                undoPos = _scrollContent.indexOfChild(row);
                undoView = row;
                undoObject = bean;

                new UndoBar.Builder(ContactAddActivity.this)
                                                                 .setMessage("1 company deleted.")
                                                                 .setListener(new UndoBar.Listener() {
                    @Override
                    public void onUndo(Parcelable parcelable) {
                        // Removing first makes sure undoView has no parent when addView runs,
                        // since adding a view that already has a parent throws.
                        _scrollContent.removeView(undoView);
                        _scrollContent.addView(undoView, undoPos);
                        // The bean is appended at the end of jobs, so after undo the list order
                        // can differ from the on-screen row order.
                        contactBean.contact.jobs.add((CBContactJobBean) undoObject);
                    }

                    @Override
                    public void onHide() {

                    }
                }
                                                                             )
                                                                 .setStyle(UndoBar.Style.KITKAT).create().show();
                // List removal matches by equals, which is identity unless the job bean class
                // overrides it; the row is removed as the exact view object.
                contactBean.contact.jobs.remove(bean);
                _scrollContent.removeView(row);
                _scrollContent.requestLayout();
                _dirty = true;
            }
        });

        final Spinner sp = (Spinner) v.findViewById(R.id.spinner);
        adjustSpinnerWidth(sp);
        
        // Entries come from job_array; the code below treats position 0 as primary and position 1
        // as secondary.
        CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this,
                R.array.job_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);

        boolean isPrimary = false;
        if (bean.isPrimary) {
            isPrimary = true;
        }

        // A row starts on primary when its bean says so or when jobs holds at most one entry, so
        // the first job added shows as primary; the bean flag itself changes only when the
        // selection listener fires.
        if(contactBean.contact.jobs != null && contactBean.contact.jobs.size() <= 1) {
            isPrimary = true;
        }

        sp.setSelection(isPrimary ? 0 : 1);

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
            int pos, long id) {
                // Position 0 marks this job primary; any other position clears the flag.
                final boolean setPrimaryJob =  (pos == 0);
                bean.isPrimary = setPrimaryJob;

                if (setPrimaryJob) {
                    // The row's current index is passed so setPrimaryJob skips this row while
                    // switching the others to secondary.
                    setPrimaryJob(_scrollContent.indexOfChild(row));
                }

                _dirty = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return v;
    }

    /**
     * Appends the add-new button for jobs; each tap creates a job bean and inserts its row
     * directly above the button.
     */
    private View inflateAddNewJobRow() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);

        View v = _scrollContent.getChildAt(_children++);

        Button button = (Button) v.findViewById(R.id.addnew);
        button.setTypeface(CBFont.TYPEFACE.museoSans300());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dirty = true;
                // The button's parent is taken to be the row that is a direct child of
                // _scrollContent; inserting at that row's index pushes the button one place down.
                View row = (View) v.getParent();
                int index = _scrollContent.indexOfChild(row);

                // The jobs list is created on the first add, so code reading it elsewhere must
                // allow for null.
                if (contactBean.contact.jobs == null) {
                    contactBean.contact.jobs = new ArrayList<CBContactJobBean>();
                }

                CBContactJobBean job = new CBContactJobBean();
                contactBean.contact.jobs.add(job);
                // get(size - 1) is the job just added, since add appends to the end.
                inflateJobRow(contactBean.contact.jobs.get(contactBean.contact.jobs.size() - 1), index);
            }
        });

        return v;
    }

    /**
     * Builds a phone row bound to bean, with the same append-or-insert rule as inflateJobRow; the
     * value field opens the phone keyboard and the type spinner reads phone_type_array.
     */
    private View inflatePhoneRow(final CBPhoneBean bean, int index) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v;
    if (index < 0) {
        inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
        v = _scrollContent.getChildAt(_children++);
    } else {
        v = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
        _scrollContent.addView(v, index);
    }

        EditText et = (EditText) v.findViewById(R.id.edittext);
        et.setTypeface(CBFont.TYPEFACE.museoSans300());
        // A new bean has no value yet; TextView treats null text as empty, so the field starts
        // blank.
        et.setText(bean.value);
        et.setInputType(InputType.TYPE_CLASS_PHONE);

        et.setHint(getResources().getString(R.string.phone));

        et.requestFocus();
        et.requestFocusFromTouch();

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                bean.value = s.toString();
                _dirty = true;
            }
        });

        final View row = v;
        ImageButton ib = (ImageButton) v.findViewById(R.id.delete);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same sequence as the job row: park row, index and bean in the undo fields, show
                // the bar, then remove both.
                undoPos = _scrollContent.indexOfChild(row);
                undoView = row;
                undoObject = bean;

                new UndoBar.Builder(ContactAddActivity.this)
                                                                 .setMessage("1 phone deleted.")
                                                                 .setListener(new UndoBar.Listener() {
                    @Override
                    public void onUndo(Parcelable parcelable) {
                        _scrollContent.removeView(undoView);
                        _scrollContent.addView(undoView, undoPos);
                        // Undo appends the bean back to phones and puts the row back at its old
                        // index.
                        contactBean.contact.phones.add((CBPhoneBean) undoObject);
                    }

                    @Override
                    public void onHide() {

                    }
                }
                                                                             )
                                                                 .setStyle(UndoBar.Style.KITKAT).create().show();
                // The bean leaves phones at once, so a deleted number is not uploaded unless the
                // delete is undone.
                contactBean.contact.phones.remove(bean);
                _scrollContent.removeView(row);
                _scrollContent.requestLayout();
                _dirty = true;
            }
        });

        final Spinner sp = (Spinner) v.findViewById(R.id.spinner);
        adjustSpinnerWidth(sp);
        CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this,
                R.array.phone_type_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);

        int selectedPosition = 0;
        if (bean.type != null) {
            // Stored types are lowercase while spinner entries are matched in uppercase, so a bean
            // type of "mobile" is looked up as "MOBILE".
            selectedPosition = adapter.getPosition(bean.type.toUpperCase());
        }

        sp.setSelection(selectedPosition);

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
            int pos, long id) {
                String type = (String) parent.getItemAtPosition(pos);
                // Saves the chosen entry lowercased, the inverse of the uppercase lookup above.
                bean.type = type.toLowerCase();
                _dirty = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return v;
    }

    /**
     * Appends the add-new button for phones; each tap adds a phone bean and inserts its row just
     * above the button.
     */
    private View inflateAddNewPhoneRow() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);

        View v = _scrollContent.getChildAt(_children++);

        Button button = (Button) v.findViewById(R.id.addnew);
        button.setTypeface(CBFont.TYPEFACE.museoSans300());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dirty = true;
                View row = (View) v.getParent();
                int index = _scrollContent.indexOfChild(row);

                // The phones list is created on the first add.
                if (contactBean.contact.phones == null) {
                    contactBean.contact.phones = new ArrayList<CBPhoneBean>();
                }

                CBPhoneBean bean = new CBPhoneBean();
                contactBean.contact.phones.add(bean);
                // get(size - 1) is the phone bean just appended.
                inflatePhoneRow(contactBean.contact.phones.get(contactBean.contact.phones.size() - 1), index);
            }
        });

        return v;
    }

    /**
     * Email row: same structure and undo handling as the phone row, with the email-address
     * keyboard and email_type_array for types.
     */
    private View inflateEmailRow(final CBEmailBean bean, int index) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v;
    if (index < 0) {
        inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
        v = _scrollContent.getChildAt(_children++);
    } else {
        v = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
        _scrollContent.addView(v, index);
    }

        EditText et = (EditText) v.findViewById(R.id.edittext);
        et.setTypeface(CBFont.TYPEFACE.museoSans300());
        et.setText(bean.value);
        // TYPE_TEXT_VARIATION_EMAIL_ADDRESS asks the keyboard for an email layout; it does not
        // check the text.
        et.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        et.setHint(getResources().getString(R.string.email));

        et.requestFocus();
        et.requestFocusFromTouch();

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                bean.value = s.toString();
                _dirty = true;
            }
        });

        final View row = v;
        ImageButton ib = (ImageButton) v.findViewById(R.id.delete);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undoPos = _scrollContent.indexOfChild(row);
                undoView = row;
                undoObject = bean;

                new UndoBar.Builder(ContactAddActivity.this)
                                                                 .setMessage("1 email deleted.")
                                                                 .setListener(new UndoBar.Listener() {
                    @Override
                    public void onUndo(Parcelable parcelable) {
                        _scrollContent.removeView(undoView);
                        _scrollContent.addView(undoView, undoPos);
                        // Undo appends the email bean back to the end of emails.
                        contactBean.contact.emails.add((CBEmailBean) undoObject);
                    }

                    @Override
                    public void onHide() {

                    }
                }
                                                                             )
                                                                 .setStyle(UndoBar.Style.KITKAT).create().show();
                contactBean.contact.emails.remove(bean);
                _scrollContent.removeView(row);
                _scrollContent.requestLayout();
                _dirty = true;
            }
        });

        final Spinner sp = (Spinner) v.findViewById(R.id.spinner);
        adjustSpinnerWidth(sp);
        CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this,
                R.array.email_type_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);

        int selectedPosition = 0;
        if (bean.type != null) {
            // Same lowercase-to-uppercase lookup as the phone row, against email_type_array.
            selectedPosition = adapter.getPosition(bean.type.toUpperCase());
        }

        sp.setSelection(selectedPosition);

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
            int pos, long id) {
                String type = (String) parent.getItemAtPosition(pos);
                bean.type = type.toLowerCase();
                _dirty = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return v;
    }

    /**
     * Appends the add-new button for emails; a tap adds an email bean and inserts its row just
     * above the button.
     */
    private View inflateAddNewEmailRow() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);

        View v = _scrollContent.getChildAt(_children++);

        Button button = (Button) v.findViewById(R.id.addnew);
        button.setTypeface(CBFont.TYPEFACE.museoSans300());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dirty = true;
                View row = (View) v.getParent();
                int index = _scrollContent.indexOfChild(row);

                // The emails list is created on the first add; isContactFilled only looks at its
                // first entry.
                if (contactBean.contact.emails == null) {
                    contactBean.contact.emails = new ArrayList<CBEmailBean>();
                }

                CBEmailBean bean = new CBEmailBean();
                contactBean.contact.emails.add(bean);
                inflateEmailRow(contactBean.contact.emails.get(contactBean.contact.emails.size() - 1), index);
            }
        });

        return v;
    }

    /**
     * Website row bound to a URL bean, with the default text keyboard; its type spinner also reads
     * email_type_array, so websites offer the same type names as emails.
     */
    private View inflateWebsiteRow(final CBUrlBean bean, int index) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v;
    if (index < 0) {
        inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
        v = _scrollContent.getChildAt(_children++);
    } else {
        v = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
        _scrollContent.addView(v, index);
    }

        EditText et = (EditText) v.findViewById(R.id.edittext);
        et.setTypeface(CBFont.TYPEFACE.museoSans300());
        et.setText(bean.value);
        et.setHint(getResources().getString(R.string.website));

        et.requestFocus();
        et.requestFocusFromTouch();

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                bean.value = s.toString();
                _dirty = true;
            }
        });

        final View row = v;
        ImageButton ib = (ImageButton) v.findViewById(R.id.delete);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undoPos = _scrollContent.indexOfChild(row);
                undoView = row;
                undoObject = bean;

                new UndoBar.Builder(ContactAddActivity.this)
                                                                 .setMessage("1 website deleted.")
                                                                 .setListener(new UndoBar.Listener() {
                    @Override
                    public void onUndo(Parcelable parcelable) {
                        _scrollContent.removeView(undoView);
                        _scrollContent.addView(undoView, undoPos);
                        // Undo appends the URL bean back to the end of urls.
                        contactBean.contact.urls.add((CBUrlBean) undoObject);
                    }

                    @Override
                    public void onHide() {

                    }
                }
                                                                             )
                                                                 .setStyle(UndoBar.Style.KITKAT).create().show();
                contactBean.contact.urls.remove(bean);
                _scrollContent.removeView(row);
                _scrollContent.requestLayout();
                _dirty = true;
            }
        });

        final Spinner sp = (Spinner) v.findViewById(R.id.spinner);
        adjustSpinnerWidth(sp);
        CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this,
                R.array.email_type_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);


        int selectedPosition = 0;
        if (bean.type != null) {
            // Same lowercase-to-uppercase lookup, here against email_type_array.
            selectedPosition = adapter.getPosition(bean.type.toUpperCase());
        }

        sp.setSelection(selectedPosition);

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
            int pos, long id) {
                String type = (String) parent.getItemAtPosition(pos);
                bean.type = type.toLowerCase();
                _dirty = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return v;
    }

    /**
     * Appends the add-new button for websites; a tap adds a URL bean and inserts its row just
     * above the button.
     */
    private View inflateAddNewWebsiteRow() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);

        View v = _scrollContent.getChildAt(_children++);

        Button button = (Button) v.findViewById(R.id.addnew);
        button.setTypeface(CBFont.TYPEFACE.museoSans300());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dirty = true;
                View row = (View) v.getParent();
                int index = _scrollContent.indexOfChild(row);

                // The urls list is created on the first add.
                if (contactBean.contact.urls == null) {
                    contactBean.contact.urls = new ArrayList<CBUrlBean>();
                }

                CBUrlBean bean = new CBUrlBean();
                contactBean.contact.urls.add(bean);
                inflateWebsiteRow(contactBean.contact.urls.get(contactBean.contact.urls.size() - 1), index);
            }
        });

        return v;
    }

    /**
     * Address row bound to one address bean. Six text fields each have their own watcher writing
     * one bean field, the type spinner reads info_type_array, and delete uses the same undo
     * sequence as the other list rows.
     */
    private View inflateAddressRow(final CBAddressBean bean, int index) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v;
    if (index < 0) {
        inflater.inflate(R.layout.row_contact_edit_address, _scrollContent);
        v = _scrollContent.getChildAt(_children++);
    } else {
        v = inflater.inflate(R.layout.row_contact_edit_address, null);
        _scrollContent.addView(v, index);
    }

        EditText et = (EditText) v.findViewById(R.id.street1);
        et.setTypeface(CBFont.TYPEFACE.museoSans300());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Null fields are shown as empty text; focus goes to the first street line below.
        et.setText(bean.address1 != null ? bean.address1 : "");
        et.setHint(getResources().getString(R.string.street));

        et.requestFocus();
        et.requestFocusFromTouch();

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                bean.address1 = s.toString();
                _dirty = true;
            }
        });

        et = (EditText) v.findViewById(R.id.street2);
        et.setTypeface(CBFont.TYPEFACE.museoSans300());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        et.setText(bean.address2 != null ? bean.address2 : "");
        // Both street lines show the same street hint; the second writes address2.
        et.setHint(getResources().getString(R.string.street));

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                bean.address2 = s.toString();
                _dirty = true;
            }
        });

        et = (EditText) v.findViewById(R.id.city);
        et.setTypeface(CBFont.TYPEFACE.museoSans300());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        et.setText(bean.city != null ? bean.city : "");
        et.setHint(getResources().getString(R.string.city));

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                bean.city = s.toString();
                _dirty = true;
            }
        });

        et = (EditText) v.findViewById(R.id.state);
        et.setTypeface(CBFont.TYPEFACE.museoSans300());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        et.setText(bean.stateOrProvince != null ? bean.stateOrProvince : "");
        et.setHint(getResources().getString(R.string.state));

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                bean.stateOrProvince = s.toString();
                _dirty = true;
            }
        });

        // The postal code uses the same word-capitalizing text keyboard as the other address
        // fields.
        et = (EditText) v.findViewById(R.id.zip);
        et.setTypeface(CBFont.TYPEFACE.museoSans300());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        et.setText(bean.postalCode != null ? bean.postalCode : "");
        et.setHint(getResources().getString(R.string.zip));

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                bean.postalCode = s.toString();
                _dirty = true;
            }
        });

        et = (EditText) v.findViewById(R.id.country);
        et.setTypeface(CBFont.TYPEFACE.museoSans300());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        et.setText(bean.countryName != null ? bean.countryName : "");
        et.setHint(getResources().getString(R.string.country));

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                bean.countryName = s.toString();
                _dirty = true;
            }
        });

        final Spinner sp = (Spinner) v.findViewById(R.id.spinner);
        adjustSpinnerWidth(sp);
        CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this,
                R.array.info_type_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);


        int selectedPosition = 0;
        if (bean.type != null) {
            // Same lowercase-to-uppercase lookup as the other rows, against info_type_array.
            selectedPosition = adapter.getPosition(bean.type.toUpperCase());
        }

        sp.setSelection(selectedPosition);

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
            int pos, long id) {
                String type = (String) parent.getItemAtPosition(pos);
                bean.type = type.toLowerCase();
                _dirty = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final View row = v;
        ImageButton ib = (ImageButton) v.findViewById(R.id.delete);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undoPos = _scrollContent.indexOfChild(row);
                undoView = row;
                undoObject = bean;

                new UndoBar.Builder(ContactAddActivity.this)
                                                                 .setMessage("1 address deleted.")
                                                                 .setListener(new UndoBar.Listener() {
                    @Override
                    public void onUndo(Parcelable parcelable) {
                        _scrollContent.removeView(undoView);
                        _scrollContent.addView(undoView, undoPos);
                        // Undo appends the address bean back to the end of addresses.
                        contactBean.contact.addresses.add((CBAddressBean) undoObject);
                    }

                    @Override
                    public void onHide() {

                    }
                }
                                                                             )
                                                                 .setStyle(UndoBar.Style.KITKAT).create().show();
                contactBean.contact.addresses.remove(bean);
                _scrollContent.removeView(row);
                _scrollContent.requestLayout();
                _dirty = true;
            }
        });

        return v;
    }

    /**
     * Appends the add-new button for addresses; a tap adds an address bean and inserts its row
     * just above the button.
     */
    private View inflateAddNewAddressRow() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);

        View v = _scrollContent.getChildAt(_children++);

        Button button = (Button) v.findViewById(R.id.addnew);
        button.setTypeface(CBFont.TYPEFACE.museoSans300());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dirty = true;
                View row = (View) v.getParent();
                int index = _scrollContent.indexOfChild(row);

                // The addresses list is created on the first add.
                if (contactBean.contact.addresses == null) {
                    contactBean.contact.addresses = new ArrayList<CBAddressBean>();
                }

                CBAddressBean bean = new CBAddressBean();
                contactBean.contact.addresses.add(bean);
                inflateAddressRow(contactBean.contact.addresses.get(contactBean.contact.addresses.size() - 1), index);
            }
        });

        return v;
    }

    /**
     * Messenger row bound to an IM bean, using im_type_array for the type spinner and the same
     * delete-with-undo sequence.
     */
    private View inflateMessengerRow(final CBImBean bean, int index) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v;
    if (index < 0) {
        inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
        v = _scrollContent.getChildAt(_children++);
    } else {
        v = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
        _scrollContent.addView(v, index);
    }

        EditText et = (EditText) v.findViewById(R.id.edittext);
        et.setTypeface(CBFont.TYPEFACE.museoSans300());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        et.setText(bean.value);
        et.setHint(getResources().getString(R.string.messenger));

        et.requestFocus();
        et.requestFocusFromTouch();

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                bean.value = s.toString();
                _dirty = true;
            }
        });

        final View row = v;
        ImageButton ib = (ImageButton) v.findViewById(R.id.delete);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undoPos = _scrollContent.indexOfChild(row);
                undoView = row;
                undoObject = bean;

                new UndoBar.Builder(ContactAddActivity.this)
                                                                 .setMessage("1 messenger deleted.")
                                                                 .setListener(new UndoBar.Listener() {
                    @Override
                    public void onUndo(Parcelable parcelable) {
                        _scrollContent.removeView(undoView);
                        _scrollContent.addView(undoView, undoPos);
                        // Undo appends the IM bean back to the end of ims.
                        contactBean.contact.ims.add((CBImBean) undoObject);
                    }

                    @Override
                    public void onHide() {

                    }
                }
                                                                             )
                                                                 .setStyle(UndoBar.Style.KITKAT).create().show();
                contactBean.contact.ims.remove(bean);
                _scrollContent.removeView(row);
                _scrollContent.requestLayout();
                _dirty = true;
            }
        });

        final Spinner sp = (Spinner) v.findViewById(R.id.spinner);
        adjustSpinnerWidth(sp);
        CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this,
                R.array.im_type_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);

        int selectedPosition = 0;
        if (bean.type != null) {
            selectedPosition = adapter.getPosition(bean.type.toUpperCase());
        }

        sp.setSelection(selectedPosition);

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
            int pos, long id) {
                String type = (String) parent.getItemAtPosition(pos);
                bean.type = type.toLowerCase();
                _dirty = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return v;
    }

    /**
     * Appends the add-new button for messengers; a tap adds an IM bean and inserts its row just
     * above the button.
     */
    private View inflateAddNewMessengerRow() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);

        View v = _scrollContent.getChildAt(_children++);

        Button button = (Button) v.findViewById(R.id.addnew);
        button.setTypeface(CBFont.TYPEFACE.museoSans300());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dirty = true;
                View row = (View) v.getParent();
                int index = _scrollContent.indexOfChild(row);

                // The ims list is created on the first add.
                if (contactBean.contact.ims == null) {
                    contactBean.contact.ims = new ArrayList<CBImBean>();
                }

                CBImBean bean = new CBImBean();
                contactBean.contact.ims.add(bean);
                inflateMessengerRow(contactBean.contact.ims.get(contactBean.contact.ims.size() - 1), index);
            }
        });

        return v;
    }

    /**
     * Social row: the text is stored in the bean's url field and the spinner choice in
     * profileType, not in value and type as in the other list rows.
     */
    private View inflateSocialRow(final CBSocialProfileBean bean, int index) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v;
    if (index < 0) {
        inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
        v = _scrollContent.getChildAt(_children++);
    } else {
        v = inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
        _scrollContent.addView(v, index);
    }

        EditText et = (EditText) v.findViewById(R.id.edittext);
        et.setTypeface(CBFont.TYPEFACE.museoSans300());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        et.setText(bean.url);
        et.setHint(getResources().getString(R.string.social));

        et.requestFocus();
        et.requestFocusFromTouch();

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                bean.url = s.toString();
                _dirty = true;
            }
        });

        final View row = v;
        ImageButton ib = (ImageButton) v.findViewById(R.id.delete);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undoPos = _scrollContent.indexOfChild(row);
                undoView = row;
                undoObject = bean;

                new UndoBar.Builder(ContactAddActivity.this)
                                                                 .setMessage("1 social profile deleted.")
                                                                 .setListener(new UndoBar.Listener() {
                    @Override
                    public void onUndo(Parcelable parcelable) {
                        _scrollContent.removeView(undoView);
                        _scrollContent.addView(undoView, undoPos);
                        // Undo appends the social profile bean back to the end of socialProfiles.
                        contactBean.contact.socialProfiles.add((CBSocialProfileBean) undoObject);
                    }

                    @Override
                    public void onHide() {

                    }
                }
                                                                             )
                                                                 .setStyle(UndoBar.Style.KITKAT).create().show();
                contactBean.contact.socialProfiles.remove(bean);
                _scrollContent.removeView(row);
                _scrollContent.requestLayout();
                _dirty = true;
            }
        });

        final Spinner sp = (Spinner) v.findViewById(R.id.spinner);
        adjustSpinnerWidth(sp);
        CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this,
                R.array.social_type_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);

        int selectedPosition = 0;
        if (bean.profileType != null) {
            // Same lowercase-to-uppercase lookup, applied to profileType against
            // social_type_array.
            selectedPosition = adapter.getPosition(bean.profileType.toUpperCase());
        }

        sp.setSelection(selectedPosition);

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
            int pos, long id) {
                String type = (String) parent.getItemAtPosition(pos);
                bean.profileType = type.toLowerCase();
                _dirty = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return v;
    }

    /**
     * Appends the add-new button for social profiles; a tap adds a bean and inserts its row just
     * above the button.
     */
    private View inflateAddNewSocialRow() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);

        View v = _scrollContent.getChildAt(_children++);

        Button button = (Button) v.findViewById(R.id.addnew);
        button.setTypeface(CBFont.TYPEFACE.museoSans300());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dirty = true;
                View row = (View) v.getParent();
                int index = _scrollContent.indexOfChild(row);

                // The socialProfiles list is created on the first add.
                if (contactBean.contact.socialProfiles == null) {
                    contactBean.contact.socialProfiles = new ArrayList<CBSocialProfileBean>();
                }

                CBSocialProfileBean bean = new CBSocialProfileBean();
                contactBean.contact.socialProfiles.add(bean);
                inflateSocialRow(contactBean.contact.socialProfiles.get(contactBean.contact.socialProfiles.size() - 1), index);
            }
        });

        return v;
    }

    /**
     * Appends the notes row; the notes list ends up holding one note rebuilt from the whole text
     * on every change.
     */
    private View inflateNotesRow() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_contact_edit_notes, _scrollContent);

        View v = _scrollContent.getChildAt(_children++);

        EditText et = (EditText) v.findViewById(R.id.notes);
        et.setHint(R.string.notes);
        et.setTypeface(CBFont.TYPEFACE.museoSans300());
        et.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Turning single-line off and horizontal scrolling off lets notes wrap across lines.
        et.setSingleLine(false);
        et.setHorizontallyScrolling(false);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change builds a new note from the full text and replaces the old one
                // through clear then add; emptying the field leaves one note whose value is empty
                // rather than an empty list.
                CBNoteBean noteBean = new CBNoteBean();
                noteBean.value = s.toString();
                if (contactBean.contact.notes == null) {
                    contactBean.contact.notes = new ArrayList<CBNoteBean>();
                } else {
                    contactBean.contact.notes.clear();
                }

                contactBean.contact.notes.add(noteBean);
                _dirty = true;
            }
        });

        return v;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in both cases by returning true, so the default Back handling never
        // runs; other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (_dirty) {
                showDiscardAlert();
            } else {
                finish();
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Discard finishes the activity after a 100 ms delay posted to the thread that handles the
     * click; Cancel closes the dialog and leaves the form as it is.
     */
    private void showDiscardAlert() {
        new AlertDialog.Builder(this)
                               .setPositiveButton(CBFont.getMuseo300Font(R.string.discard), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // No result is set on this path, so the caller receives the default
                        // cancelled result.
                        finish();
                    }
                }, 100);
            }
        }
                                   )
                               .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }
                                   )
                               .setTitle(CBFont.getMuseo700Font(R.string.discard_alert))
                               .create().show();
    }

    /**
     * Informational alert with only an OK button, shown when isContactFilled fails; nothing is
     * saved.
     */
    private void showBlankAlert() {
        new AlertDialog.Builder(this)
                               .setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }
                                   )
                               .setTitle(CBFont.getMuseo700Font(R.string.incomplete_contact_title))
                               .setMessage(CBFont.getMuseo300Font(R.string.incomplete_contact_message))
                               .create().show();
    }

    /**
     * True when any of these holds: a non-empty first or last name, or a non-empty value in the
     * first phone, the first email or the first job's organization. Only index 0 is examined, so
     * an empty first phone followed by a filled second one does not count.
     */
    private boolean isContactFilled() {
        boolean contactFilled = false;

        if((contactBean.contact.firstName != null && !CBUtil.isEmpty(contactBean.contact.firstName))
           ||(contactBean.contact.lastName != null && !CBUtil.isEmpty(contactBean.contact.lastName))
           ||(contactBean.contact.phones != null && !contactBean.contact.phones.isEmpty() && !CBUtil.isEmpty(contactBean.contact.phones.get(0).value))
           ||(contactBean.contact.emails != null && !contactBean.contact.emails.isEmpty() && !CBUtil.isEmpty(contactBean.contact.emails.get(0).value))
           ||(contactBean.contact.jobs != null && !contactBean.contact.jobs.isEmpty() && !CBUtil.isEmpty(contactBean.contact.jobs.get(0).organization))
          ) {
            contactFilled = true;
        }

        return contactFilled;
    }

    /**
     * True when there are no jobs or at least one job bean is flagged primary; two jobs both set
     * to secondary return false and block the save.
     */
    private boolean isPrimaryJob() {
        boolean primaryJob = false;

        if(contactBean.contact.jobs == null || contactBean.contact.jobs.isEmpty()) {
            primaryJob = true;
        } else {
            for (CBContactJobBean jobBean : contactBean.contact.jobs) {
                if (jobBean.isPrimary) {
                    primaryJob = true;
                }
            }
        }

        return primaryJob;
    }

    /**
     *
     * @param ignoredJobRow the current view that has the primary job selected.
     */
    private void setPrimaryJob(final int ignoredJobRow) {
        // Job rows are expected at jobHeader+1 through jobHeader+numberOfJobs. For example, with
        // the header at child 3 and two jobs, children 4 and 5 are checked and the one equal to
        // ignoredJobRow is skipped.
        final int jobHeader = _scrollContent.indexOfChild(companyHeaderView);
        View view;

        if (contactBean.contact.jobs != null) {
            final int numberOfJobs = contactBean.contact.jobs.size();

            for (int i = 1; i <= numberOfJobs; ++i) {
                view = _scrollContent.getChildAt(jobHeader + i);

                // The null check covers positions past the last child; rows in range that have no
                // spinner are passed over by the spinner check below.
                if ((view != null) && ((jobHeader + i) != ignoredJobRow)) {
                    // Set Secondary Job.
                    final Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
                    if (spinner != null) {
                        // Position 1 is secondary; when the selection changes, that row's listener
                        // clears its bean's primary flag and does not call back here, since only
                        // position 0 does.
                        spinner.setSelection(1);
                    }
                }
            }
        }
    }

    /**
     * Alert with only a Cancel button, shown when jobs exist but none is primary; the save does
     * not start.
     */
    private void showPrimaryJobAlert() {
        new AlertDialog.Builder(this)
                               .setPositiveButton(CBFont.getMuseo300Font(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }
                                   )
                               .setTitle(CBFont.getMuseo700Font(R.string.primary_job_title))
                               .setMessage(CBFont.getMuseo300Font(R.string.primary_job_message))
                               .create().show();
    }

    /**
     * Widens the spinner by 72 px on Android 6.0.1 and later. API levels above 23 always qualify;
     * on API 23 the release string is compared as text, so "6.0.1" qualifies and "6.0" does not.
     * Each call adds 72 again, so calling it twice on one spinner widens it twice.
     */
    private void adjustSpinnerWidth(final Spinner spinner) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                || (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && Build.VERSION.RELEASE.compareToIgnoreCase("6.0.1") >= 0)) {
            // The layout params come from the inflated row, and the width they hold is in pixels.
            final ViewGroup.LayoutParams layout = spinner.getLayoutParams();

            // A fixed width of 100 becomes 172. If the params hold MATCH_PARENT (-1) or
            // WRAP_CONTENT (-2) instead, the sum is a fixed width such as -1 + 72 = 71.
            layout.width += 72;

            // Setting the params again makes the spinner request a new layout with the changed
            // width.
            spinner.setLayoutParams(layout);
        }
    }
}
