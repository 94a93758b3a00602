/*
 * Builds and runs the edit screen for the user's own contact card. onCreate takes a CBContactBean
 * from the launching intent, marks it as the user's own and lays out one scrolling column; each
 * section is a header, one row per stored entry and an add-new row. Every row writes edits
 * straight into the shared contactBean and sets _dirty, and each delete parks the removed row, its
 * index and its bean in one shared undo slot until the undo bar restores them. The done button
 * checks names, the first job and a primary job, then sends the bean through CBCrudManager as an
 * add or an update.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.core.content.ContextCompat;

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

public class MyContactActivity extends CBActivity {

    /**
     * Column that receives every header, data row and add-new row. Appending builders add rows at
     * its end; add-new buttons insert rows at an index just above themselves.
     */
    private LinearLayout _scrollContent;

    /**
     * Set by any text edit, date pick, add or delete. onKeyDown reads it to choose between closing
     * at once and asking the user to confirm discarding.
     */
    private boolean _dirty = false;
    /**
     * Static, so one Calendar is shared by every instance of this screen. It holds the date the
     * picker opens on, and the birthday label is formatted from it.
     */
    private static Calendar _date;

    /**
     * Appending builders inflate into _scrollContent and then read getChildAt(_children++). That
     * returns the new row only while this value equals the child count before inflation, so every
     * appended child must also go through this counter.
     */
    private int _children;

    /**
     * Single undo slot shared by all sections: the bean removed by the latest delete, its row's
     * index in the column and the row view. A later delete overwrites all three, so only the
     * newest deletion can be restored.
     */
    private Object undoObject;
    private int undoPos;
    private View undoView;

    /**
     * Copied from the "edit" extra. When false, save calls addContact, and onCreate first drops
     * some phones, emails and addresses plus every messenger and note. When true, save calls
     * updateContact and every entry is shown.
     */
    private boolean editContact = false;
    /**
     * Shown while a save is in flight. Each network callback dismisses it if it is still showing.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Bean being edited. Every watcher and spinner listener writes into it directly, so its state
     * when done is tapped is exactly what gets uploaded.
     */
    private CBContactBean contactBean;

    /**
     * Company section header, kept so setPrimaryJob can find the job rows as the children that
     * follow it.
     */
    private View companyHeaderView = null;
    /**
     * Counts of spinner selection callbacks per section. Each listener compares its count with the
     * section's list size to tell the callbacks a row gets when first laid out from later user
     * choices; only the later ones mark the form dirty.
     */
    private int countCompany = 0;
    private int countPhones = 0;
    private int countEmails = 0;
    private int countWebsites = 0;
    private int countAddress = 0;
    private int countIms = 0;
    private int countSocials = 0;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The contact arrives as a Serializable extra and the edit mode as a boolean extra that
        // defaults to false, which means a new contact.
        contactBean = (CBContactBean) getIntent().getSerializableExtra("contact");
        editContact = getIntent().getBooleanExtra("edit", false);

        // With no contact there is nothing to edit, so the screen closes before any layout is set
        // and before any field is touched.
        if(contactBean == null) {
            finish();
            return;
        }

        // Set before any save, so the bean given to addContact or updateContact always carries
        // this flag.
        contactBean.iAmMe = true;

        setContentView(R.layout.activity_contact_edit);

        // actionbar customization
        ActionBar bar = getActionBar();
        if ( null != bar ) {
            // The done label is styled over its whole length with three spans: the bold typeface,
            // a size of 12 dp converted to pixels, and white text.
            SpannableString doneString = new SpannableString(getResources().getString(R.string.done));
            doneString.setSpan(new CBFont(CBFont.TYPEFACE.museoSans700()), 0, doneString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            doneString.setSpan(new AbsoluteSizeSpan(CBUtil.convertDpToPixels(12f, this)), 0, doneString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            doneString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorWhite)), 0, doneString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Replaces the stock title with a custom layout holding the label and an image button;
            // both views get the same click listener further down.
            bar.setCustomView(R.layout.actionbar_custom);
            bar.setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
            bar.setTitle("");
            TextView customTitle = (TextView) bar.getCustomView().findViewById(R.id.custom_title_text);
            customTitle.setText(doneString);

            ImageButton btn = (ImageButton) bar.getCustomView().findViewById(R.id.custom_done_button);
            btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_checkdone_enable));

            View.OnClickListener btnListener = new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    // Checks run in a fixed order: names and first job first, then the primary-job
                    // rule. Either failure shows its own alert and returns before the progress
                    // dialog opens, so nothing is sent.
                    if(!isContactFilled()){
                        showBlankAlert();
                        return;
                    } else if(!isPrimaryJob()) {
                        showPrimaryJobAlert();
                        return;
                    }

                    // The dialog is neither indeterminate-cancelable nor dismissable by the user;
                    // only the callbacks below close it.
                    progressDialog = ProgressDialog.show(MyContactActivity.this, "", CBFont.getMuseo300Font(R.string.saving_contact), false, false);

                    // The wrapper holds a reference to the live contactBean, not a snapshot.
                    ContactUploadBean contactUpload = new ContactUploadBean();
                    contactUpload.contact = contactBean;
                    // New own contact. Online success sets the "has i am me contact" user property
                    // to 1 and closes; offline closes with no property update; onError keeps the
                    // screen open with a toast.
                    if(!editContact)
                    {
                        CBCrudManager.INSTANCE.addContact(contactUpload, new OnNetworkActions() {
                            @Override
                            public void online(CBContactBean response) {
                                if(progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                CBAnalytics.getInstance().updateUserProperty("has i am me contact", String.valueOf(1));
                                finish();
                            }

                            @Override
                            public void offline() {
                                if(progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                finish();
                            }

                            @Override
                            public void onError(String error) {
                                if(progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(MyContactActivity.this, CBFont.getMuseo300Font(R.string.network_server_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    else
                    {
                        // Existing own contact, sent as an update with the same three outcomes.
                        CBCrudManager.INSTANCE.updateContact(contactUpload, new OnNetworkActions() {
                            @Override
                            public void online(CBContactBean response) {
                                if(progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // On online success the edited bean is also written to the local
                                // CBData store, then an "I Am Me Tap" event with type "create
                                // save" and the user property are logged before closing.
                                CBData.getInstance().upsertContact(contactBean, false);
                                JSONObject props = new JSONObject();
                                try {
                                    props.put("type", "create save");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                CBAnalytics.getInstance().addMixpanelWithParam("I Am Me Tap", props);
                                CBAnalytics.getInstance().updateUserProperty("has i am me contact", String.valueOf(1));
                                finish();
                            }

                            @Override
                            public void offline() {
                                // This is the only path in the screen that sets a result; every
                                // other close leaves the default cancelled result for the caller.
                                setResult(RESULT_OK);
                                if(progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                finish();
                            }

                            @Override
                            public void onError(String error) {
                                // The dialog closes but the activity stays, so all edits remain
                                // for another try.
                                if(progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(MyContactActivity.this, CBFont.getMuseo300Font(R.string.network_server_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            };
            // Tapping either the done icon or its label runs the same save flow.
            btn.setOnClickListener(btnListener);
            customTitle.setOnClickListener(btnListener);
        }

        final EditText firstname = (EditText) findViewById( R.id.firstname );
        firstname.setTypeface(CBFont.TYPEFACE.museoSans300());
        firstname.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // The watcher is attached only after setText, so loading the saved name neither marks the
        // form dirty nor counts as an edit.
        firstname.setText( contactBean.firstName );
        firstname.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
            }

            @Override
            public void afterTextChanged( Editable s ) {
                // Each keystroke updates the bean and the initials avatar immediately; clearing
                // the field stores an empty string, not null.
                contactBean.firstName = s.toString();
                setAvatarInitials();
                _dirty = true;
            }
        } );

        final EditText lastname = (EditText) findViewById( R.id.lastname );
        lastname.setTypeface(CBFont.TYPEFACE.museoSans300());
        lastname.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS );
        // Same pattern as the first name: the text is loaded before the watcher is attached.
        lastname.setText( contactBean.lastName );
        lastname.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
            }

            @Override
            public void afterTextChanged( Editable s ) {
                // Last name edits also refresh the avatar, since the initials use both names.
                contactBean.lastName = s.toString();
                setAvatarInitials();
                _dirty = true;
            }
        } );

        ImageView photo = (ImageView) findViewById(R.id.photo);
        // When neither name is set and the first job holds an organization, the placeholder is a
        // company graphic; otherwise it is a person graphic. setAvatarInitials at the end of
        // onCreate may still hide it.
        if(CBUtil.isEmpty(contactBean.firstName) && CBUtil.isEmpty(contactBean.lastName) && contactBean.jobs != null && contactBean.jobs.size() > 0 && contactBean.jobs.get(0) != null && contactBean.jobs.get(0).organization != null){
            photo.setImageResource(R.drawable.graphic_company);
        } else {
            photo.setImageResource(R.drawable.graphic_avatar);
        }
        _scrollContent = (LinearLayout) findViewById( R.id.scroll_content );

        // Appending builders rely on the column holding exactly this many children before the
        // first section is added.
        _children = 1;

        //companies
        companyHeaderView = inflateHeaderRow(R.string.company_caps);
        if(contactBean.jobs != null) {
            for ( CBContactJobBean job :contactBean.jobs ) {
                if(job != null) {
                    // Null jobs are skipped; every other job gets a row whether or not its title
                    // or organization is set.
                    inflateJobRow( job, -1 );
                }
            }
        }
        inflateAddNewJobRow();

        //phones
        inflateHeaderRow(R.string.phone_caps);
        if(contactBean.phones != null) {
            // Entries to drop are collected first and removed after the loop, because removing
            // from a list inside its own for-each loop throws ConcurrentModificationException.
            ArrayList<CBPhoneBean> deletedPhones = new ArrayList<>();
            for (CBPhoneBean phone : contactBean.phones) {
                // When not editing an existing contact, phones of these types are dropped
                if (!editContact && ("work skype".equalsIgnoreCase(phone.type) || "home".equalsIgnoreCase(phone.type) ||
                        "skype".equalsIgnoreCase(phone.type) || "fax".equalsIgnoreCase(phone.type) || "other".equalsIgnoreCase(phone.type))) {
                    // Removal edits contactBean itself, so a new contact saved from this screen
                    // sends none of these phones.
                    deletedPhones.add(phone);
                } else {
                    // A phone with a null value stays in the list but gets no row, so it cannot be
                    // seen, edited or deleted here.
                    if (phone.value != null) {
                        inflatePhoneRow(phone, -1);
                    }
                }
            }

            for (CBPhoneBean phone: deletedPhones) {
                contactBean.phones.remove(phone);
            }
        }
        // The add-new row sits after all stored phone rows; later phones are inserted just above
        // it.
        inflateAddNewPhoneRow();

        //emails
        inflateHeaderRow(R.string.email_caps);
        if(contactBean.emails != null) {
            ArrayList<CBEmailBean> deletedEmails = new ArrayList<>();
            for ( CBEmailBean email :contactBean.emails ) {
                // For a new contact only emails typed "work", in any case, survive. Types "home"
                // and null are both dropped, since equalsIgnoreCase returns false for null.
                if(!editContact && !"work".equalsIgnoreCase(email.type)) {
                    deletedEmails.add(email);
                } else {
                    // As with phones, a kept email with a null value gets no row.
                    if(email.value != null) {
                        inflateEmailRow( email, -1 );
                    }
                }
            }

            for (CBEmailBean email: deletedEmails) {
                contactBean.emails.remove(email);
            }
        }
        inflateAddNewEmailRow();

        //websites
        inflateHeaderRow(R.string.website_caps);
        if(contactBean.urls != null) {
            // Websites are never filtered by type; only a null value hides one.
            for ( CBUrlBean url :contactBean.urls ) {
                if(url.value != null) {
                    inflateWebsiteRow( url, -1 );
                }
            }
        }
        inflateAddNewWebsiteRow();

        //addresses
        inflateHeaderRow(R.string.address_caps);
        if(contactBean.addresses != null) {
            ArrayList<CBAddressBean> deletedAddresses = new ArrayList<>();
            for ( CBAddressBean address :contactBean.addresses ) {
                // For a new contact only "work" addresses survive, compared without regard to
                // case.
                if(!editContact && !"work".equalsIgnoreCase(address.type)) {
                    deletedAddresses.add(address);
                } else {
                    if(address != null) {
                        inflateAddressRow( address, -1 );
                    }
                }
            }

            for (CBAddressBean address: deletedAddresses) {
                contactBean.addresses.remove(address);
            }
        }
        inflateAddNewAddressRow();

        //messengers
        inflateHeaderRow(R.string.messenger_caps);
        if(contactBean.ims != null)
        {
            ArrayList<CBImBean> deletedIMS = new ArrayList<>();
            for (CBImBean ims : contactBean.ims)
            {
                // A new contact drops every messenger; only in edit mode are stored ones shown.
                if(!editContact) {
                    deletedIMS.add(ims);
                } else {
                    if(ims.value != null) {
                        inflateMessengerRow( ims, -1 );
                    }
                }
            }

            for (CBImBean ims: deletedIMS) {
                contactBean.ims.remove(ims);
            }
        }
        inflateAddNewMessengerRow();

        //socialprofiles
        inflateHeaderRow(R.string.social_caps);
        if(contactBean.socialProfiles != null) {
            // Social profiles are never filtered; null entries are simply skipped.
            for ( CBSocialProfileBean sp :contactBean.socialProfiles ) {
                if(sp != null) {
                    inflateSocialRow( sp, -1 );
                }
            }
        }
        inflateAddNewSocialRow();

        //birthday
        inflateHeaderRow(R.string.birthday_caps);
        // Birthday and notes are single rows with no add-new row.
        inflateBirthdayRow();

        //notes
        inflateHeaderRow(R.string.notes_caps);
        inflateNotesRow();

        //set focus
        findViewById( R.id.firstname ).requestFocus();
        findViewById( R.id.firstname ).requestFocusFromTouch();

        // Sets the avatar's initial state from the names that were loaded.
        setAvatarInitials();
    }

    /**
     * Builds up to two capital letters, first name then last name. For "ada" and "lovelace" it
     * yields "AL"; with only a last name of "smith" it yields just "S".
     */
    private void setAvatarInitials() {
        String firstname = contactBean.firstName;
        String surname = contactBean.lastName;

        String initials = "";
        if (!CBUtil.isEmpty(firstname)) {
            initials += firstname.substring( 0, 1 ).toUpperCase();
        }
        if (!CBUtil.isEmpty(surname)) {
            initials += surname.substring( 0, 1 ).toUpperCase();
        }

        // With any initial, the text avatar replaces the placeholder photo; with none, the photo
        // shows and the text is hidden.
        boolean visibile = !CBUtil.isEmpty( initials );
        findViewById(R.id.photo).setVisibility( visibile ? View.GONE : View.VISIBLE);
        findViewById(R.id.avatar_text).setVisibility( visibile ? View.VISIBLE : View.GONE);
        ((TextView)findViewById(R.id.avatar_text)).setText(CBFont.getMuseo300Font(initials));

    }

    /**
     * Appends the birthday row. It shows the stored date, or the layout's own label with the
     * delete button hidden when no birthday is set.
     */
    private View inflateBirthdayRow(){
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.row_contact_edit_birthday, _scrollContent );

        View view = _scrollContent.getChildAt( _children ++ );
        final Button button = (Button)view.findViewById( R.id.button );
        button.setTypeface(CBFont.TYPEFACE.museoSans300());
        final ImageButton delete = (ImageButton)view.findViewById( R.id.delete );
        // A birthday counts as unset when the profile is missing or when day or month is zero or
        // below. A missing profile is created here, so later code finds one to fill.
        if(contactBean.profile == null || contactBean.profile.birthDay <= 0 || contactBean.profile.birthMonth <= 0) {
            if(contactBean.profile == null){
                contactBean.profile = new CBProfileBean();
            }

            // With no stored birthday, the picker opens on today's date.
            _date = Calendar.getInstance();

            delete.setVisibility( View.GONE );
        } else {
            // Bean months are 1-based and Calendar months 0-based. A stored birthMonth of 3 with
            // birthDay 5 becomes MONTH 2, and the "MMMM d" pattern in US English prints "March 5".
            // The year is kept in _date but not shown.
            _date = Calendar.getInstance();
            _date.set( Calendar.YEAR, contactBean.profile.birthYear );
            _date.set( Calendar.MONTH, contactBean.profile.birthMonth - 1 );
            _date.set( Calendar.DAY_OF_MONTH, contactBean.profile.birthDay );
            SimpleDateFormat format = new SimpleDateFormat( "MMMM d", Locale.US);
            button.setText( format.format( _date.getTime() ) );
            delete.setVisibility( View.VISIBLE );
            try {
                // Switching to the black colour list marks the value as set. If the colour
                // resource fails to load, the failure is only logged and the button keeps its
                // current colour.
                button.setTextColor(ColorStateList.createFromXml(getResources(), getResources().getXml(R.xml.button_text_black)));
            } catch (Exception e) {
                Log.d("log.circleback", e.toString());
            }
        }

        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Opening the picker marks the form dirty even if the dialog is then cancelled.
                _dirty = true;
                DatePickerDialog.OnDateSetListener cb = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet( DatePicker datePicker, int year, int month, int day ) {
                        // The profile can be null here after a delete, so it is recreated before
                        // the picked values are written.
                        if(contactBean.profile == null){
                            contactBean.profile = new CBProfileBean();
                        }
                        contactBean.profile.birthDay = day;
                        contactBean.profile.birthYear = year;
                        // The picker gives a 0-based month. It is stored plus one to keep the bean
                        // 1-based, while _date gets the raw value Calendar expects.
                        contactBean.profile.birthMonth = month + 1;
                        _date.set( year, month, day );
                        SimpleDateFormat format = new SimpleDateFormat( "MMMM d" , Locale.US);
                        button.setText( format.format( _date.getTime() ) );

                        delete.setVisibility( View.VISIBLE );
                        try {
                            button.setTextColor(ColorStateList.createFromXml(getResources(), getResources().getXml(R.xml.button_text_black)));
                        } catch (Exception e) {
                            Log.d("log.circleback", e.toString());
                        }
                    }
                };
                // The dialog opens on _date, which is today for a new birthday, the stored date,
                // or the last picked date.
                int currYear = _date.get( Calendar.YEAR);
                int currMonth = _date.get( Calendar.MONTH );
                int currDay = _date.get( Calendar.DATE);
                DatePickerDialog dialog = new DatePickerDialog( MyContactActivity.this, cb, currYear, currMonth, currDay );
                dialog.show();
            }

        } );

        delete.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                // Here view is the delete button itself, so these two fields come from the button.
                // This undo path reads only undoObject and never re-adds a view, because the
                // birthday row is never removed.
                undoPos = _scrollContent.indexOfChild( view );
                undoView = view;
                // The removed profile object is kept as a whole; undo copies only its day, month
                // and year into a fresh profile.
                undoObject = contactBean.profile;

                //show the undo bar
                UndoBar.Builder undoBar = new UndoBar.Builder( MyContactActivity.this );
                undoBar.setMessage( "Birthday deleted." );
                undoBar.setListener( new UndoBar.Listener() {
                    @Override
                    public void onUndo( Parcelable parcelable ) {
                        contactBean.profile = new CBProfileBean();
                        contactBean.profile.birthDay = ((CBProfileBean)undoObject).birthDay;
                        contactBean.profile.birthMonth = ((CBProfileBean)undoObject).birthMonth;
                        contactBean.profile.birthYear = ((CBProfileBean)undoObject).birthYear;
                        SimpleDateFormat format = new SimpleDateFormat( "MMMM d" , Locale.US);
                        // The label is formatted from _date, which this delete leaves unchanged,
                        // so undo shows the date last loaded or picked.
                        button.setText( format.format( _date.getTime() ) );
                        delete.setVisibility( View.VISIBLE );
                        try {
                            button.setTextColor(ColorStateList.createFromXml(getResources(), getResources().getXml(R.xml.button_text_black)));
                        } catch (Exception e) {
                            Log.d("log.circleback", e.toString());
                        }
                    }

                    @Override
                    public void onHide() {
                    }

                } );
                undoBar.setStyle( UndoBar.Style.KITKAT );
                undoBar.create().show();

                // The bean and the label are cleared only after the undo bar is shown; its
                // listener reads undoObject later, when undo is tapped.
                contactBean.profile = null;
                button.setText("Add new");
                delete.setVisibility( View.GONE );
                try {
                    // Gray text marks the unset state, mirroring the black used once a date is
                    // set.
                    button.setTextColor(ColorStateList.createFromXml(getResources(), getResources().getXml(R.drawable.drawable_button_text_gray)));
                } catch (Exception e) {
                    Log.d("log.circleback", e.toString());
                }

                _dirty = true;
            }
        } );

        return view;
    }

    /**
     * Appends one header row showing the given string resource in the bold typeface and returns
     * it. Like every appending builder, it advances _children.
     */
    private View inflateHeaderRow( int resId ) {
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.row_contact_details_header, _scrollContent );

        View view = _scrollContent.getChildAt( _children ++ );
        TextView header = (TextView) view.findViewById( R.id.header );
        header.setTypeface(CBFont.TYPEFACE.museoSans700());
        header.setText( getResources().getString( resId ) );

        return view;
    }

    /**
     * Builds one job row bound to the given bean. A negative position appends it and advances
     * _children, which is how onCreate calls it. A position of zero or more inserts at that index
     * without touching _children, which is how the add-new button calls it.
     */
    private View inflateJobRow( final CBContactJobBean job, int position ){
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View view;

        //no position specified
        if( position < 0 ){
            inflater.inflate( R.layout.row_contact_edit_job,
                    _scrollContent );
            view = _scrollContent.getChildAt( _children ++ );
        }
        //position set
        else{
            view = inflater.inflate( R.layout.row_contact_edit_job, null );
            _scrollContent.addView( view, position );
        }

        final EditText title = (EditText) view.findViewById( R.id.title );
        title.setTypeface(CBFont.TYPEFACE.museoSans300());
        title.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Null title and organization show as empty text, but the watchers below store the typed
        // string, so a touched field never writes null back.
        title.setText( job.title != null ? job.title : "" );
        title.setHint(getResources().getString(R.string.title));
        // Focus moves to the new row's title so the user can type at once; during onCreate the
        // final first-name request overrides it.
        title.requestFocus();
        title.requestFocusFromTouch();
        title.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
            }

            @Override
            public void afterTextChanged( Editable s ) {
                // The watcher closes over this job bean, so edits always land in the bean this row
                // was built for, even after rows are inserted or removed around it.
                job.title = s.toString();
                _dirty = true;
            }
        } );


        final EditText edit = (EditText) view.findViewById( R.id.edittext );
        edit.setTypeface(CBFont.TYPEFACE.museoSans300());
        edit.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        edit.setText( job.organization != null ? job.organization : "" );
        edit.setHint(getResources().getString(R.string.company));
        edit.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
            }

            @Override
            public void afterTextChanged( Editable s ) {
                job.organization = s.toString();
                _dirty = true;
            }
        } );

        final View rowView = view;
        ImageButton delete = (ImageButton) view.findViewById( R.id.delete );
        delete.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                undoPos = _scrollContent.indexOfChild(rowView);  // hold onto the row's position so it can be re-inserted if undo is clicked
                undoView = rowView;
                // The captured job bean is the same object the watchers write to, so undo restores
                // it with any text it held.
                undoObject = job;

                //show the undo bar
                UndoBar.Builder undoBar = new UndoBar.Builder( MyContactActivity.this );
                undoBar.setMessage( "1 company deleted." );
                undoBar.setListener( new UndoBar.Listener() {
                    @Override
                    public void onUndo( Parcelable parcelable ) {
                        //removes view from scroll content and re-adds it
                        _scrollContent.removeView( undoView );
                        // removeView does nothing for a view that is not attached, so after a
                        // plain delete this call only matters when the view is still in the
                        // column. The row goes back to its old index, while the bean is appended
                        // to the end of jobs rather than to its old list position.
                        _scrollContent.addView( undoView, undoPos );

                        //add the job back
                        contactBean.jobs.add((CBContactJobBean)undoObject);
                    }

                    @Override
                    public void onHide() {

                    }
                } );
                undoBar.setStyle( UndoBar.Style.KITKAT );
                undoBar.create().show();

                // The bean leaves the list first, then the row leaves the column, and a layout
                // pass is requested.
                contactBean.jobs.remove(job );
                _scrollContent.removeView( rowView );
                _scrollContent.requestLayout();

                _dirty = true;
            }
        } );

        final Spinner spinner = (Spinner) view.findViewById( R.id.spinner );
        // Spinner width is adjusted before the adapter is set; see adjustSpinnerWidth for the
        // rule.
        adjustSpinnerWidth(spinner);

        CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource( MyContactActivity.this, R.array.job_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        spinner.setAdapter( adapter );

        int index = 0; //default is primary
        // Index 0 of job_array means primary and index 1 means not. A job with isPrimary false
        // starts at 1, unless the check below overrides it.
        if(!job.isPrimary)
            index = 1;

        // With jobs holding zero or one entries, the row starts at 0. Its first selection callback
        // then sets isPrimary to true, so a lone job becomes primary.
        if(contactBean.jobs != null && contactBean.jobs.size() <= 1) //forces first job to be primary
            index = 0;

        spinner.setSelection( index );
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Selecting 0 also runs setPrimaryJob, which moves every other job row to 1, so at
                // most one row shows primary after a user choice.
                job.isPrimary = pos == 0 ? true : false;

                if(pos == 0) {
                    setPrimaryJob(_scrollContent.indexOfChild(rowView));
                }

                // With two jobs, callbacks with counts 0 and 1 fail the test 0 > 1 and 1 > 1 and
                // leave _dirty alone; the third, with count 2, sets it.
                if(countCompany > contactBean.jobs.size() - 1) {
                    _dirty = true;
                }
                countCompany ++;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                return;
            }

        });

        return view;
    }

    /**
     * Appends the add-new row for jobs. Its button inserts a blank job just above itself.
     */
    private View inflateAddNewJobRow(){
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.row_contact_edit_add, _scrollContent );

        View view = _scrollContent.getChildAt( _children ++ );
        final Button button = (Button)view.findViewById( R.id.addnew );
        button.setTypeface(CBFont.TYPEFACE.museoSans300());
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                _dirty = true;
                // The button's parent is the add-new row in the column, so index is that row's
                // position. Inserting the new job there pushes the add-new row down by one.
                int index = _scrollContent.indexOfChild( (View)view.getParent() );
                if(contactBean.jobs == null){
                    // The list is created on first use, so adding a job works even when the
                    // contact arrived with no jobs.
                    contactBean.jobs = new ArrayList<CBContactJobBean>();
                }
                CBContactJobBean job = new CBContactJobBean();
                contactBean.jobs.add( job );

                // The new bean is appended to jobs before its row exists, so the row's watchers
                // and spinner bind to that same object.
                inflateJobRow( contactBean.jobs.get( contactBean.jobs.size()-1 ), index );
            }
        } );

        return view;
    }

    /**
     * Builds one phone row with the same append-or-insert rule as inflateJobRow. The text field
     * uses the phone keypad input type.
     */
    private View inflatePhoneRow( final CBPhoneBean cp , int position ){
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        View view;

        //no position specified
        if( position < 0 ){
            inflater.inflate( R.layout.row_contact_edit_text_dropdown,
                    _scrollContent );
            view = _scrollContent.getChildAt( _children ++ );
        }
        //position set
        else{
            view = inflater.inflate( R.layout.row_contact_edit_text_dropdown, null );
            _scrollContent.addView( view, position );
        }

        final EditText edit = (EditText) view.findViewById( R.id.edittext );
        edit.setTypeface(CBFont.TYPEFACE.museoSans300());
        // A new phone bean has whatever value CBPhoneBean starts with; every edit stores a
        // non-null string.
        edit.setText( cp.value );
        edit.setInputType( InputType.TYPE_CLASS_PHONE );
        edit.setHint(getResources().getString(R.string.phone));
        edit.requestFocus();
        edit.requestFocusFromTouch();

        edit.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void onTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void afterTextChanged( Editable arg0 ) {
                cp.value = arg0.toString();
                _dirty = true;
            }
        } );

        final View rowView = view;
        ImageButton delete = (ImageButton) view.findViewById( R.id.delete );
        delete.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                undoPos = _scrollContent.indexOfChild(rowView);  // hold onto the row's position so it can be re-inserted if undo is clicked
                undoView = rowView;
                // The phone bean goes into the shared slot, replacing whatever the previous delete
                // stored.
                undoObject = cp;

                //show the undo bar
                UndoBar.Builder undoBar = new UndoBar.Builder( MyContactActivity.this );
                undoBar.setMessage( "1 phone deleted." );
                undoBar.setListener( new UndoBar.Listener() {
                    @Override
                    public void onUndo( Parcelable parcelable ) {
                        //removes view from scroll content and re-adds it
                        _scrollContent.removeView( undoView );
                        _scrollContent.addView( undoView, undoPos );
                        //add the phone back
                        contactBean.phones.add((CBPhoneBean)undoObject);
                    }

                    @Override
                    public void onHide() {

                    }
                } );
                undoBar.setStyle( UndoBar.Style.KITKAT );
                undoBar.create().show();

                // The list entry is removed first, then the row, matching the order used in every
                // section.
                contactBean.phones.remove(cp);
                _scrollContent.removeView( rowView );
                _scrollContent.requestLayout();
                _dirty = true;
            }
        } );

        final Spinner spinner = (Spinner) view.findViewById( R.id.spinner );
        adjustSpinnerWidth(spinner);

        final CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource( MyContactActivity.this, R.array.phone_type_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        spinner.setAdapter( adapter );

        int index = 0;
        // Stored types are lowercase and are matched by uppercasing, so a type of "abc" is looked
        // up as "ABC". A null type keeps index 0.
        if(cp.type != null)
        {
            index = adapter.getPosition(cp.type.toUpperCase());
        }

        spinner.setSelection( index );
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The chosen label is stored in lowercase, so the uppercase lookup above finds it
                // again next time.
                cp.type = ((String)parent.getItemAtPosition( pos )).toLowerCase();
                // Same count test as the job rows: the first phones.size() callbacks are ignored
                // and later ones mark the form dirty.
                if(countPhones > contactBean.phones.size() - 1) {
                    _dirty = true;
                }
                countPhones ++;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                return;
            }
        });

        return view;
    }

    /**
     * Appends the add-new row for phones. Its button creates the list when it is missing and
     * inserts a blank phone row just above itself.
     */
    private View inflateAddNewPhoneRow(){
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.row_contact_edit_add, _scrollContent );

        View view = _scrollContent.getChildAt( _children ++ );
        final Button button = (Button)view.findViewById( R.id.addnew );
        button.setTypeface(CBFont.TYPEFACE.museoSans300());
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                _dirty = true;
                // The index of the add-new row becomes the insert position, so phones stay grouped
                // above their add-new row.
                int index = _scrollContent.indexOfChild( (View)view.getParent() );
                if(contactBean.phones == null){
                    contactBean.phones = new ArrayList<CBPhoneBean>();
                }
                CBPhoneBean phone = new CBPhoneBean();
                contactBean.phones.add( phone );

                inflatePhoneRow( contactBean.phones.get( contactBean.phones.size()-1), index );
            }

        } );

        return view;
    }

    /**
     * Builds one email row with the same append-or-insert rule, using an email-address input type.
     */
    private View inflateEmailRow( final CBEmailBean email, int position ){
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View view;

        //no position specified
        if( position < 0 ){
            inflater.inflate( R.layout.row_contact_edit_text_dropdown,
                    _scrollContent );
            view = _scrollContent.getChildAt( _children ++ );
        }
        //position set
        else{
            view = inflater.inflate( R.layout.row_contact_edit_text_dropdown, null );
            _scrollContent.addView( view, position );
        }

        final EditText edit = (EditText) view.findViewById( R.id.edittext );
        edit.setTypeface(CBFont.TYPEFACE.museoSans300());
        edit.setText( email.value );
        edit.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
        edit.setHint(getResources().getString(R.string.email));
        edit.requestFocus();
        edit.requestFocusFromTouch();
        edit.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void onTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void afterTextChanged( Editable arg0 ) {
                email.value = arg0.toString();
                _dirty = true;
            }
        } );

        // For an address longer than 15 characters, the cursor is placed after the fifteenth; for
        // shorter text the selection is left as setText leaves it.
        if( edit.getText().length() > 15 ) {
            edit.setSelection( 15 );
        }

        final View rowView = view;
        ImageButton delete = (ImageButton) view.findViewById( R.id.delete );
        delete.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                undoPos = _scrollContent.indexOfChild( rowView );  // hold onto the row's position so it can be re-inserted if undo is clicked
                undoView = rowView;
                // The email bean goes into the shared undo slot; a delete in any other section
                // made before undo replaces it.
                undoObject = email;

                //show the undo bar
                UndoBar.Builder undoBar = new UndoBar.Builder( MyContactActivity.this );
                undoBar.setMessage( "1 email deleted." );
                undoBar.setListener( new UndoBar.Listener() {
                    @Override
                    public void onUndo( Parcelable parcelable ) {
                        //removes view from scroll content and re-adds it
                        _scrollContent.removeView( undoView );
                        _scrollContent.addView( undoView, undoPos );

                        //add the email back
                        contactBean.emails.add((CBEmailBean) undoObject);
                    }

                    @Override
                    public void onHide() {
                    }
                } );
                undoBar.setStyle( UndoBar.Style.KITKAT );
                undoBar.create().show();
                // The list entry is removed first, then the row, in the same order as the other
                // sections.
                contactBean.emails.remove(email);
                _scrollContent.removeView( rowView );
                _scrollContent.requestLayout();

                _dirty = true;
            }
        } );

        final Spinner spinner = (Spinner) view.findViewById( R.id.spinner );
        adjustSpinnerWidth(spinner);

        final CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource( MyContactActivity.this, R.array.email_type_array, android.R.layout.simple_spinner_item );
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        spinner.setAdapter( adapter );

        int index = 0;
        if(email.type != null)
        {
            // Emails are matched by uppercasing the stored type, so a stored "work" is looked up
            // as "WORK".
            index = adapter.getPosition(email.type.toUpperCase());
        }

        spinner.setSelection( index );
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                email.type = ((String)parent.getItemAtPosition( pos )).toLowerCase();
                // The same count test keeps initial layout callbacks from marking the form dirty.
                if(countEmails > contactBean.emails.size() - 1) {
                    _dirty = true;
                }
                countEmails ++;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                return;
            }

        });

        return view;
    }

    /**
     * Appends the add-new row for emails, following the same insert-above-itself rule as the other
     * sections.
     */
    private View inflateAddNewEmailRow(){
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.row_contact_edit_add, _scrollContent );

        View view = _scrollContent.getChildAt( _children ++ );
        final Button button = (Button)view.findViewById( R.id.addnew );
        button.setTypeface(CBFont.TYPEFACE.museoSans300());
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                _dirty = true;
                int index = _scrollContent.indexOfChild( (View)view.getParent() );
                // The list is created lazily here as well, so a contact with no emails can still
                // gain one.
                if(contactBean.emails == null){
                    contactBean.emails = new ArrayList<CBEmailBean>();
                }
                CBEmailBean email = new CBEmailBean();
                contactBean.emails.add( email );

                inflateEmailRow( contactBean.emails.get( contactBean.emails.size()-1), index );
            }

        } );

        return view;
    }

    /**
     * Builds one website row with the same append-or-insert rule. No input type is set here, so
     * the field keeps whatever its layout declares.
     */
    private View inflateWebsiteRow( final CBUrlBean url, int position ){
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View view;

        //no position specified
        if( position < 0 ){
            inflater.inflate( R.layout.row_contact_edit_text_dropdown,
                    _scrollContent );
            view = _scrollContent.getChildAt( _children ++ );
        }
        //position set
        else{
            view = inflater.inflate( R.layout.row_contact_edit_text_dropdown, null );
            _scrollContent.addView( view, position );
        }

        final EditText edit = (EditText) view.findViewById( R.id.edittext );
        edit.setTypeface(CBFont.TYPEFACE.museoSans300());
        edit.setText( url.value );
        edit.setHint(getResources().getString(R.string.website));
        edit.requestFocus();
        edit.requestFocusFromTouch();
        edit.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void onTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void afterTextChanged( Editable arg0 ) {
                url.value = arg0.toString();
                _dirty = true;
            }
        } );

        final View rowView = view;
        ImageButton delete = (ImageButton) view.findViewById( R.id.delete );
        delete.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                undoPos = _scrollContent.indexOfChild( rowView );  // hold onto the row's position so it can be re-inserted if undo is clicked
                undoView = rowView;
                // The URL bean goes into the shared undo slot.
                undoObject = url;

                //show the undo bar
                UndoBar.Builder undoBar = new UndoBar.Builder( MyContactActivity.this );
                undoBar.setMessage( "1 website deleted." );
                undoBar.setListener( new UndoBar.Listener() {
                    @Override
                    public void onUndo( Parcelable parcelable ) {
                        //removes view from scroll content and re-adds it
                        _scrollContent.removeView( undoView );
                        _scrollContent.addView( undoView, undoPos );

                        //add the website back
                        contactBean.urls.add((CBUrlBean) undoObject);
                    }

                    @Override
                    public void onHide() {
                    }
                } );
                undoBar.setStyle( UndoBar.Style.KITKAT );
                undoBar.create().show();
                contactBean.urls.remove(url);
                _scrollContent.removeView( rowView );
                _scrollContent.requestLayout();

                _dirty = true;
            }
        } );

        final Spinner spinner = (Spinner) view.findViewById( R.id.spinner );
        adjustSpinnerWidth(spinner);

        // Website types are chosen from the same array resource that the email rows use.
        final CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource( MyContactActivity.this, R.array.email_type_array, android.R.layout.simple_spinner_item );
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        spinner.setAdapter( adapter );

        int index = 0;
        if(url.type != null)
        {
            index = adapter.getPosition(url.type.toUpperCase());
        }

        spinner.setSelection( index );
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                url.type = ((String)parent.getItemAtPosition( pos )).toLowerCase();
                // The same count test uses urls.size(), the list this row belongs to.
                if(countWebsites > contactBean.urls.size() - 1) {
                    _dirty = true;
                }
                countWebsites ++;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                return;
            }

        });
        return view;
    }

    /**
     * Appends the add-new row for websites.
     */
    private View inflateAddNewWebsiteRow(){
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.row_contact_edit_add, _scrollContent );

        View view = _scrollContent.getChildAt( _children ++ );
        final Button button = (Button)view.findViewById( R.id.addnew );
        button.setTypeface(CBFont.TYPEFACE.museoSans300());
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                _dirty = true;
                // Inserting at the add-new row's index keeps new websites grouped above it.
                int index = _scrollContent.indexOfChild( (View)view.getParent() );
                if(contactBean.urls == null){
                    contactBean.urls = new ArrayList<CBUrlBean>();
                }
                CBUrlBean url = new CBUrlBean();
                contactBean.urls.add( url );

                inflateWebsiteRow( contactBean.urls.get( contactBean.urls.size()-1), index );
            }

        } );

        return view;
    }

    /**
     * Builds one address row with six text fields, each writing one bean field, plus a type
     * spinner and a delete button; it uses the same append-or-insert rule.
     */
    private View inflateAddressRow( final CBAddressBean address, int position ){
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View view;

        //no position specified
        if( position < 0 ){
            inflater.inflate( R.layout.row_contact_edit_address, _scrollContent );
            view = _scrollContent.getChildAt( _children ++ );
        }
        //position set
        else{
            view = inflater.inflate( R.layout.row_contact_edit_address, null );
            _scrollContent.addView( view, position );
        }

        final EditText street1 = (EditText) view.findViewById( R.id.street1 );
        street1.setTypeface(CBFont.TYPEFACE.museoSans300());
        street1.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Null address parts show as empty text, and the watchers never write null back.
        street1.setText( address.address1 != null ? address.address1 : "" );
        street1.setHint(getResources().getString(R.string.street));
        // Only the first street field takes focus when the row is built.
        street1.requestFocus();
        street1.requestFocusFromTouch();
        street1.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void onTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void afterTextChanged( Editable arg0 ) {
                address.address1 = arg0.toString();
                _dirty = true;
            }
        } );


        final EditText street2 = (EditText) view.findViewById( R.id.street2 );
        street2.setTypeface(CBFont.TYPEFACE.museoSans300());
        street2.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        street2.setText( address.address2 != null ? address.address2 : "" );
        // The second street line reuses the street hint.
        street2.setHint(getResources().getString(R.string.street));
        street2.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void onTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void afterTextChanged( Editable arg0 ) {
                address.address2 = arg0.toString();
                _dirty = true;
            }
        } );

        final EditText city = (EditText) view.findViewById( R.id.city );
        city.setTypeface(CBFont.TYPEFACE.museoSans300());
        city.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        city.setText( address.city != null ? address.city : "" );
        city.setHint(getResources().getString(R.string.city));
        city.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void onTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void afterTextChanged( Editable arg0 ) {
                address.city = arg0.toString();
                _dirty = true;
            }
        } );

        final EditText state = (EditText) view.findViewById( R.id.state );
        state.setTypeface(CBFont.TYPEFACE.museoSans300());
        state.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        state.setText( address.stateOrProvince != null ? address.stateOrProvince : "" );
        state.setHint(getResources().getString(R.string.state));
        state.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void onTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void afterTextChanged( Editable arg0 ) {
                address.stateOrProvince = arg0.toString();
                _dirty = true;
            }
        } );

        final EditText zip = (EditText) view.findViewById( R.id.zip );
        zip.setTypeface(CBFont.TYPEFACE.museoSans300());
        // The postal code uses capitalised text input, not a numeric keypad, so letters are
        // accepted.
        zip.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        zip.setText( address.postalCode != null ? address.postalCode : "" );
        zip.setHint(getResources().getString(R.string.zip));
        zip.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void onTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void afterTextChanged( Editable arg0 ) {
                address.postalCode = arg0.toString();
                _dirty = true;
            }
        } );

        final EditText country = (EditText) view.findViewById( R.id.country );
        country.setTypeface(CBFont.TYPEFACE.museoSans300());
        country.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        country.setText( address.countryName != null ? address.countryName : "" );
        country.setHint(getResources().getString(R.string.country));
        country.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void onTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void afterTextChanged( Editable arg0 ) {
                address.countryName = arg0.toString();
                _dirty = true;
            }
        } );

        final Spinner spinner = (Spinner) view.findViewById( R.id.spinner );
        adjustSpinnerWidth(spinner);

        // Address types come from info_type_array and are matched by uppercasing the stored type.
        final CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource( MyContactActivity.this, R.array.info_type_array, android.R.layout.simple_spinner_item );
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        spinner.setAdapter( adapter );

        int index = 0;
        if(address.type != null)
        {
            index = adapter.getPosition(address.type.toUpperCase());
        }

        spinner.setSelection( index );
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                address.type = ((String)parent.getItemAtPosition( pos )).toLowerCase();

                // The same count test keeps initial layout callbacks from marking the form dirty.
                if(countAddress > contactBean.addresses.size() - 1) {
                    _dirty = true;
                }
                countAddress ++;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                return;
            }

        });


        final View rowView = view;
        ImageButton delete = (ImageButton) view.findViewById( R.id.delete );
        delete.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                undoPos = _scrollContent.indexOfChild( rowView );  // hold onto the row's position so it can be re-inserted if undo is clicked
                undoView = rowView;
                // The address bean goes into the shared undo slot.
                undoObject = address;

                //show the undo bar
                UndoBar.Builder undoBar = new UndoBar.Builder( MyContactActivity.this );
                undoBar.setMessage( "1 address deleted." );
                undoBar.setListener( new UndoBar.Listener() {
                    @Override
                    public void onUndo( Parcelable parcelable ) {
                        //removes view from scroll content and re-adds it
                        _scrollContent.removeView( undoView );
                        _scrollContent.addView( undoView, undoPos );

                        //add the address back
                        contactBean.addresses.add((CBAddressBean)undoObject);
                    }

                    @Override
                    public void onHide() {
                    }
                } );
                undoBar.setStyle( UndoBar.Style.KITKAT );
                undoBar.create().show();
                // The list entry is removed first, then the row.
                contactBean.addresses.remove(address);
                _scrollContent.removeView( rowView );
                _scrollContent.requestLayout();

                _dirty = true;
            }
        } );

        return view;
    }

    /**
     * Appends the add-new row for addresses.
     */
    private View inflateAddNewAddressRow(){
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.row_contact_edit_add, _scrollContent );

        View view = _scrollContent.getChildAt( _children ++ );
        final Button button = (Button)view.findViewById( R.id.addnew );
        button.setTypeface(CBFont.TYPEFACE.museoSans300());
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                _dirty = true;
                // Inserting at the add-new row's index keeps new addresses grouped above it.
                int index = _scrollContent.indexOfChild( (View)view.getParent() );
                if(contactBean.addresses == null){
                    contactBean.addresses = new ArrayList<CBAddressBean>();
                }
                CBAddressBean address = new CBAddressBean();
                contactBean.addresses.add( address );

                inflateAddressRow( contactBean.addresses.get( contactBean.addresses.size()-1), index );
            }

        } );

        return view;
    }

    /**
     * Builds one messenger row with the same append-or-insert rule and capitalised text input.
     */
    private View inflateMessengerRow( final CBImBean im, int position ){
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View view;

        //no position specified
        if( position < 0 ){
            inflater.inflate( R.layout.row_contact_edit_text_dropdown,
                    _scrollContent );
            view = _scrollContent.getChildAt( _children ++ );
        }
        //position set
        else{
            view = inflater.inflate( R.layout.row_contact_edit_text_dropdown, null );
            _scrollContent.addView( view, position );
        }

        final EditText edit = (EditText) view.findViewById( R.id.edittext );
        edit.setTypeface(CBFont.TYPEFACE.museoSans300());
        edit.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        edit.setText( im.value );
        edit.setHint(getResources().getString(R.string.messenger));
        edit.requestFocus();
        edit.requestFocusFromTouch();
        edit.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void onTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void afterTextChanged( Editable arg0 ) {
                im.value = arg0.toString();
                _dirty = true;
            }
        } );

        final View rowView = view;
        ImageButton delete = (ImageButton) view.findViewById( R.id.delete );
        delete.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                undoPos = _scrollContent.indexOfChild( rowView );  // hold onto the row's position so it can be re-inserted if undo is clicked
                undoView = rowView;
                // The messenger bean goes into the shared undo slot.
                undoObject = im;

                //show the undo bar
                UndoBar.Builder undoBar = new UndoBar.Builder( MyContactActivity.this );
                undoBar.setMessage( "1 messenger deleted." );
                undoBar.setListener( new UndoBar.Listener() {
                    @Override
                    public void onUndo( Parcelable parcelable ) {
                        //removes view from scroll content and re-adds it
                        _scrollContent.removeView( undoView );
                        _scrollContent.addView( undoView, undoPos );

                        // The restored messenger is appended to the end of ims rather than to its
                        // former position.
                        contactBean.ims.add((CBImBean)undoObject);
                    }

                    @Override
                    public void onHide() {
                    }
                } );
                undoBar.setStyle( UndoBar.Style.KITKAT );
                undoBar.create().show();
                contactBean.ims.remove(im);
                _scrollContent.removeView( rowView );
                _scrollContent.requestLayout();

                _dirty = true;
            }
        } );

        final Spinner spinner = (Spinner) view.findViewById( R.id.spinner );
        adjustSpinnerWidth(spinner);

        final CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource( MyContactActivity.this, R.array.im_type_array, android.R.layout.simple_spinner_item );
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        spinner.setAdapter( adapter );

        int index = 0;
        if(im.type != null)
        {
            // Messenger types come from im_type_array and are matched by uppercasing the stored
            // type.
            index = adapter.getPosition(im.type.toUpperCase());
        }

        spinner.setSelection( index );
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                im.type = ((String)parent.getItemAtPosition( pos )).toLowerCase();
                // The same count test as the other sections, using ims.size().
                if(countIms > contactBean.ims.size() - 1) {
                    _dirty = true;
                }
                countIms ++;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                return;
            }

        });

        return view;
    }

    /**
     * Appends the add-new row for messengers. For a new contact every stored messenger was dropped
     * in onCreate, so this is the only way to add one.
     */
    private View inflateAddNewMessengerRow(){
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.row_contact_edit_add, _scrollContent );

        View view = _scrollContent.getChildAt( _children ++ );
        final Button button = (Button)view.findViewById( R.id.addnew );
        button.setTypeface(CBFont.TYPEFACE.museoSans300());
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                _dirty = true;
                int index = _scrollContent.indexOfChild( (View)view.getParent() );
                if(contactBean.ims == null){
                    contactBean.ims = new ArrayList<CBImBean>();
                }
                CBImBean im = new CBImBean();
                contactBean.ims.add(im);

                inflateMessengerRow( contactBean.ims.get( contactBean.ims.size()-1), index );
            }

        } );

        return view;
    }

    /**
     * Builds one social profile row. The text field edits the profile's url and the spinner edits
     * its profileType.
     */
    private View inflateSocialRow( final CBSocialProfileBean sp, int position ){
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View view;

        //no position specified
        if( position < 0 ){
            inflater.inflate( R.layout.row_contact_edit_text_dropdown,
                    _scrollContent );
            view = _scrollContent.getChildAt( _children ++ );
        }
        //position set
        else{
            view = inflater.inflate( R.layout.row_contact_edit_text_dropdown, null );
            _scrollContent.addView( view, position );
        }

        final EditText edit = (EditText) view.findViewById( R.id.edittext );
        edit.setTypeface(CBFont.TYPEFACE.museoSans300());
        edit.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        edit.setText( sp.url );
        edit.setHint(getResources().getString(R.string.social));
        edit.requestFocus();
        edit.requestFocusFromTouch();
        edit.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void onTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
            }

            @Override
            public void afterTextChanged( Editable arg0 ) {
                sp.url = arg0.toString();
                _dirty = true;
            }
        } );

        final View rowView = view;
        ImageButton delete = (ImageButton) view.findViewById( R.id.delete );
        delete.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                undoPos = _scrollContent.indexOfChild( rowView );  // hold onto the row's position so it can be re-inserted if undo is clicked
                undoView = rowView;
                // The social profile bean goes into the shared undo slot.
                undoObject = sp;

                //show the undo bar
                UndoBar.Builder undoBar = new UndoBar.Builder( MyContactActivity.this );
                undoBar.setMessage( "1 social profile deleted." );
                undoBar.setListener( new UndoBar.Listener() {
                    @Override
                    public void onUndo( Parcelable parcelable ) {
                        //removes view from scroll content and re-adds it
                        _scrollContent.removeView( undoView );
                        _scrollContent.addView( undoView, undoPos );

                        //add the social profile back
                        contactBean.socialProfiles.add((CBSocialProfileBean)undoObject);
                    }

                    @Override
                    public void onHide() {
                    }
                } );
                undoBar.setStyle( UndoBar.Style.KITKAT );
                undoBar.create().show();
                contactBean.socialProfiles.remove(sp);
                _scrollContent.removeView( rowView );
                _scrollContent.requestLayout();

                _dirty = true;
            }
        } );

        final Spinner spinner = (Spinner) view.findViewById( R.id.spinner );
        adjustSpinnerWidth(spinner);

        final CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource( MyContactActivity.this, R.array.social_type_array, android.R.layout.simple_spinner_item );
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        spinner.setAdapter( adapter );

        int index = 0;
        if(sp.profileType != null)
        {
            // Profile types come from social_type_array and are matched by uppercasing the stored
            // type.
            index = adapter.getPosition(sp.profileType.toUpperCase());
        }

        spinner.setSelection( index );
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                sp.profileType = ((String)parent.getItemAtPosition( pos )).toLowerCase();
                // The same count test as the other sections, using socialProfiles.size().
                if(countSocials > contactBean.socialProfiles.size() - 1) {
                    _dirty = true;
                }
                countSocials ++;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                return;
            }

        });

        return view;
    }

    /**
     * Appends the add-new row for social profiles, inserting new ones just above itself.
     */
    private View inflateAddNewSocialRow(){
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.row_contact_edit_add, _scrollContent );

        View view = _scrollContent.getChildAt( _children ++ );
        final Button button = (Button)view.findViewById( R.id.addnew );
        button.setTypeface(CBFont.TYPEFACE.museoSans300());
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                _dirty = true;

                int index = _scrollContent.indexOfChild( (View)view.getParent() );
                if(contactBean.socialProfiles == null){
                    contactBean.socialProfiles = new ArrayList<CBSocialProfileBean>();
                }
                CBSocialProfileBean im = new CBSocialProfileBean();
                contactBean.socialProfiles.add( im );

                inflateSocialRow( contactBean.socialProfiles.get( contactBean.socialProfiles.size()-1), index );
            }

        } );

        return view;
    }

    /**
     * Appends one multi-line notes field that shows every stored note as a single text.
     */
    private View inflateNotesRow() {
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.row_contact_edit_notes, _scrollContent );

        View view = _scrollContent.getChildAt( _children ++ );
        final EditText notes = (EditText) view.findViewById( R.id.notes );
        notes.setHint(R.string.notes);
        notes.setTypeface(CBFont.TYPEFACE.museoSans300());
        notes.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Multi-line, non-scrolling input lets the note text wrap inside the field instead of
        // scrolling sideways.
        notes.setSingleLine( false );
        notes.setHorizontallyScrolling( false );

        String strNotes = "";
        if(contactBean.notes != null)
        {
            ArrayList<CBNoteBean> deletedNotes = new ArrayList<>();
            for (CBNoteBean note : contactBean.notes)
            {
                // For a new contact every stored note is dropped from the bean before display, so
                // the field starts empty.
                if(!editContact) {
                    deletedNotes.add(note);
                } else {
                    if(note != null && note.value != null) {
                        if (!CBUtil.isEmpty(strNotes)) {
                            // Notes are joined with newlines, skipping null notes and null values:
                            // values "a" and "b" become "a\nb".
                            strNotes = strNotes + "\n" + note.value;
                        } else {
                            strNotes = note.value;
                        }
                    }
                }
            }

            for (CBNoteBean note: deletedNotes) {
                contactBean.notes.remove(note);
            }
        }

        notes.setText(strNotes);
        notes.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

            @Override
            public void afterTextChanged(Editable arg0) {
                // Each edit replaces the whole notes list with one note holding the full text, so
                // three stored notes shown as "a\nb\nc" save back as a single note.
                CBNoteBean note = new CBNoteBean();
                note.value = arg0.toString();

                if(contactBean.notes == null)
                {
                    contactBean.notes = new ArrayList<CBNoteBean>();
                }
                else
                {
                    contactBean.notes.clear();
                }
                contactBean.notes.add(note);
                _dirty = true;
            }
        } );

        return view;
    }

    /**
     * True only when first name, last name, and the first job's title and organization are all
     * non-empty. Jobs after the first are not checked.
     */
    private boolean isContactFilled() {
        return !(contactBean.firstName == null || CBUtil.isEmpty(contactBean.firstName) ||
                contactBean.lastName == null || CBUtil.isEmpty(contactBean.lastName) ||
                contactBean.jobs == null || contactBean.jobs.isEmpty() || CBUtil.isEmpty(contactBean.jobs.get(0).title) ||
                contactBean.jobs == null || contactBean.jobs.isEmpty() || CBUtil.isEmpty(contactBean.jobs.get(0).organization));
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Back is always consumed here; with unsaved edits it asks first, otherwise it closes at
        // once.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {

            if(_dirty){
                showDiscardAlert();
                return true;
            }

            finish();
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    private void showDiscardAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder( MyContactActivity.this );
        builder.setPositiveButton(CBFont.getMuseo300Font(R.string.discard), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming discard closes the screen 100 ms later through a Handler on the main
                // thread; nothing is saved.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 100);
            }
        });

        // Cancel only closes the dialog; edits and _dirty stay as they were.
        builder.setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setTitle(CBFont.getMuseo700Font(R.string.discard_alert));

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Passes when there are no jobs or when at least one job has isPrimary set. With several jobs
     * marked primary it still passes.
     */
    private boolean isPrimaryJob() {
        boolean blnPrimaryJob = false;
        if (contactBean.jobs == null || contactBean.jobs.isEmpty()) {
            blnPrimaryJob = true;
        } else {
            for(CBContactJobBean job : contactBean.jobs ) {
                if(job.isPrimary){
                    blnPrimaryJob = true;
                }
            }
        }

        return blnPrimaryJob;
    }

    /**
     * Moves every job row except the one at primaryIndex to "not primary". Rows are found by
     * position: with the header at index 1 and two jobs, children 2 and 3 are visited, and
     * choosing primary on child 3 sets child 2 to 1.
     */
    private void setPrimaryJob(int primaryIndex) {
        int count = 0;
        // Job rows sit directly after the company header, so header index plus 1 through
        // jobs.size() covers them as long as rows and list entries match in number.
        int companyPos = _scrollContent.indexOfChild( companyHeaderView );
        if(contactBean.jobs != null) {
            count = contactBean.jobs.size();
            for (int i = 1; i <= count; i++) {
                View jobView = _scrollContent.getChildAt(companyPos + i);
                if (jobView != null) {
                    // The chosen row is skipped; its own listener already set its bean to primary.
                    if (companyPos + i != primaryIndex) {
                        Spinner spinner = (Spinner) jobView.findViewById(R.id.spinner);

                        if (spinner != null) {
                            // A changed selection fires that row's listener, which clears its
                            // bean's isPrimary flag.
                            spinner.setSelection(1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shown when isContactFilled fails. OK only closes the alert, so the user stays on the form.
     */
    private void showBlankAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(MyContactActivity.this);
        builder.setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setTitle(CBFont.getMuseo700Font(R.string.incomplete_contact_title));
        builder.setMessage(CBFont.getMuseo300Font(R.string.incomplete_my_contact_message));

        AlertDialog alert = builder.create();

        alert.show();

    }

    /**
     * Shown when no job is primary. Its single button only closes the alert.
     */
    private void showPrimaryJobAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(MyContactActivity.this);
        builder.setPositiveButton(CBFont.getMuseo300Font(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setTitle(CBFont.getMuseo700Font(R.string.primary_job_title));
        builder.setMessage(CBFont.getMuseo300Font(R.string.primary_job_message));

        AlertDialog alert = builder.create();

        alert.show();

    }

    // Widens the spinner on Android 6.0.1 and later
    private void adjustSpinnerWidth(Spinner spinner) {
        // API levels above 23 always pass; on API 23 RELEASE is compared as text, so "6.0.1"
        // passes and "6.0" does not. The widening adds 72 pixels to the current layout width on
        // every call.
        String strSdkVersion = Build.VERSION.RELEASE;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                || (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && strSdkVersion.compareToIgnoreCase("6.0.1") >= 0)) {
            // Each row inflates its own spinner, and each spinner passes through this method once,
            // so one spinner is widened once per row built.
            ViewGroup.LayoutParams layoutParams = spinner.getLayoutParams();
            layoutParams.width += 72;
            spinner.setLayoutParams(layoutParams);
        }
    }

}
