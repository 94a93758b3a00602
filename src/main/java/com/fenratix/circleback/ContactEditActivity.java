/*
 * Lets the user edit one stored contact in a single scrolling form, then save, delete, merge or
 * unmerge it. onCreate looks the contact up by the local id in the launching intent. It then
 * appends to _scrollContent, for each section, a header, one editable row per existing item and an
 * add-new row, counting appended children in _children so each new view can be fetched by index.
 * Every text watcher, spinner and delete button writes straight into the shared contactBean and
 * sets _dirty, which decides whether back asks before discarding. Saves and deletes go through
 * CBCrudManager with OnNetworkActions callbacks, while merges and unmerges end in mergeSuccess,
 * which opens the resulting contact's detail screen.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.fenratix.circleback.bean.CBContactsUnmergeResponseBean;
import com.fenratix.circleback.bean.CBSocialProfileBean;
import com.fenratix.circleback.bean.CBUnmergedContactBean;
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
import com.fenratix.circleback.data.CBDataMergeManager;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.data.offlinehelper.OnNetworkActions;
import com.fenratix.circleback.request.CBContactsRequests;
import com.fenratix.circleback.undobar.UndoBar;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBCircleTransform;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;
import com.fenratix.circleback.widgets.CBSpinnerAdapter;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class ContactEditActivity extends CBActivity {

    private static final String USER_ENTERED = "UserEntered";

    /**
     * Intent extra holding the local integer contact id. onCreate reads it to find the contact,
     * and mergeSuccess writes it when it opens the detail screen for the contact that results from
     * a merge or unmerge.
     */
    public static final String KEY_CONTACT_ID = "CONTACT_ID";
    /**
     * The contact being edited. Every row's listeners write into it or into the item beans in its
     * lists, and the save sends this same object, so there is no separate working copy to
     * reconcile before upload.
     */
    private CBContactBean contactBean;
    private LinearLayout _scrollContent;

    /**
     * Local id taken from the intent, -1 when the extra is absent. It is used for the contact
     * lookup and, twice in onCreate, for the photo URL.
     */
    private int _contactId;
    /**
     * Index in _scrollContent of the next appended view. It starts at 1, so the first header
     * inflated in onCreate is read at index 1, after the child the layout already holds at index
     * 0. Each appending inflate reads getChildAt(_children++), so every row built in onCreate
     * moves it forward by one.
     */
    private int _children;
    /**
     * Set by any text edit, add, delete, date-picker open or later spinner change. onKeyDown reads
     * it to choose between finishing at once and showing the discard dialog. The done button does
     * not consult it and saves either way.
     */
    private boolean _dirty = false;
    /**
     * One undo slot shared by every section: each delete overwrites the position, view and bean
     * here, so whichever UndoBar's onUndo runs restores the values of the most recent delete.
     */
    private int undoPos;
    private View undoView;
    private Object undoObject;
    public static final int CONTACT_EDIT_CODE = 2;
    /**
     * Single progress dialog reused by save, delete, merge and unmerge. Each path shows its own
     * instance here and dismisses it from its callbacks; the fetch-complete receiver also nulls it
     * after dismissing.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Request code for ContactMergeActivity. onActivityResult acts only on this code together with
     * RESULT_OK and non-null data.
     */
    public static final int REQUEST_MERGE = 100;
    /**
     * Server id of the contact to open after a merge or unmerge. While it is null or empty, the
     * fetch-complete receiver ends through unMergeSuccess instead of opening a detail screen.
     */
    private String mergedCBID = null;
    /**
     * Static, so one Calendar is shared by every instance of this activity. inflateBirthdayRow
     * sets it, the date picker starts from it and writes the picked date back to it, and the undo
     * label is formatted from it.
     */
    private static Calendar _date;

    /**
     * Listens for the local broadcast_fetch_complete action that postContactDelete registers it
     * for. It unregisters itself on the first matching broadcast, so a later fetch does not reach
     * this activity through it.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("broadcast_fetch_complete")) {

                LocalBroadcastManager.getInstance(ContactEditActivity.this).unregisterReceiver(broadcastReceiver);

                // The isFinishing check keeps the dismiss away from a window that is already going
                // away; the dialog is nulled only when it was actually dismissed here.
                if (progressDialog != null && progressDialog.isShowing() && !ContactEditActivity.this.isFinishing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // mergedCBID is set only by a merge or an unmerge from the merge row; otherwise this
                // takes the unMergeSuccess branch, which finishes with RESULT_OK.
                if (!CBUtil.isEmpty(mergedCBID)) {
                    mergeSuccess();
                } else {
                    unMergeSuccess();
                }

            }
        }
    };

    /**
     * Builds the form in a fixed order: company header, job rows and their add row, then phone,
     * email, website, address, messenger and social sections in the same way, then single birthday
     * and notes rows, the merge row and the delete button. Rows are later located by child index,
     * for example by setPrimaryJob relative to the company header, so this order matters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        _contactId = intent.getIntExtra(KEY_CONTACT_ID, -1);

        // The local id from the intent is mapped to the stored contact id and the contact fetched.
        // A null result, as with a missing extra or a contact no longer stored, finishes the
        // activity before any layout is set.
        contactBean = CBData.getContact(CBData.getInstance().getContactID(_contactId));

        if (contactBean == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_contact_edit);

        ActionBar bar = getActionBar();
        if (bar != null) {
            // The action bar title is the "done" string with a bold font, a 12 dp size and white
            // color spanned over its whole length.
            SpannableString styledString = new SpannableString(getResources().getString(R.string.done));
            styledString.setSpan(new CBFont(CBFont.TYPEFACE.museoSans700()), 0, styledString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledString.setSpan(new AbsoluteSizeSpan(CBUtil.convertDpToPixels(12f, this)), 0, styledString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorWhite)), 0, styledString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The custom action bar view replaces the standard title; the check button and the
            // title text both get doneListener below.
            bar.setCustomView(R.layout.actionbar_custom);
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setTitle("");

            TextView title = (TextView) bar.getCustomView().findViewById(R.id.custom_title_text);
            title.setText(styledString);

            ImageButton done = (ImageButton) bar.getCustomView().findViewById(R.id.custom_done_button);
            done.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_checkdone_enable));
            View.OnClickListener doneListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isPrimaryJob is true when there are no jobs or at least one job is marked
                    // primary. Otherwise the save is blocked and the alert shown, leaving every
                    // edit in place for the user to fix.
                    boolean isPrimaryJob = isPrimaryJob();
                    if (!isPrimaryJob) {
                        showPrimaryJobAlert();
                    } else {
                        // A non-cancelable progress dialog; each of the three OnNetworkActions
                        // callbacks below dismisses it, so it cannot be left on screen by any
                        // outcome.
                        progressDialog = ProgressDialog.show(
                                ContactEditActivity.this, "",
                                CBFont.getMuseo300Font(R.string.saving_contact),
                                false, false);

                        // The upload wraps contactBean itself, so it carries every edit the row
                        // listeners have already written into it.
                        final ContactUploadBean bean = new ContactUploadBean();
                        bean.contact = contactBean;

                        OnNetworkActions onNetworkActions = new OnNetworkActions() {
                            @Override
                            public void online(CBContactBean contact) {
                                JSONObject photoMixProp = new JSONObject();
                                try {
                                    photoMixProp.put("type", "save");
                                    photoMixProp.put("count", 1);
                                    photoMixProp.put("view", "edit");
                                    photoMixProp.put("new", false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                CBAnalytics.getInstance().addMixpanelWithParam("contact action", photoMixProp);

                                setResult(RESULT_OK);
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                finish();
                            }

                            @Override
                            public void offline() {

                                setResult(RESULT_OK);
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                finish();
                            }

                            @Override
                            public void onError(String errorMessage) {
                                if ((progressDialog != null) && (progressDialog.isShowing())) {
                                    progressDialog.dismiss();
                                }

                                Toast.makeText(ContactEditActivity.this, CBFont.getMuseo300Font(R.string.network_server_error), Toast.LENGTH_LONG).show();
                            }
                        };

                        // The result arrives only through one of the three callbacks above;
                        // nothing after this call in the click handler depends on it.
                        CBCrudManager.INSTANCE.updateContact(bean, onNetworkActions);

                    }
                }
            };
            done.setOnClickListener(doneListener);
            title.setOnClickListener(doneListener);
        }

        // With a photo URL the large card image area is made visible and loaded; without one it
        // keeps the layout's own visibility.
        String iconUrl = CBData.getInstance().getContactPhotoUrl(_contactId);
        if (iconUrl != null && !iconUrl.isEmpty()) {
            RelativeLayout cardImageLayout = (RelativeLayout)findViewById(R.id.cardImageLayout);
            cardImageLayout.setVisibility(View.VISIBLE);

            ImageView cardImage = (ImageView)findViewById(R.id.card_image);
            Picasso.get().load(iconUrl).into(cardImage);
        }

        EditText txtFirstName = (EditText) findViewById(R.id.firstname);
            txtFirstName.setTypeface(CBFont.TYPEFACE.museoSans300());
        txtFirstName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtFirstName.setText(contactBean.firstName);
        // Each change copies the whole first name into contactBean and recomputes the initials
        // avatar, so the header follows typing letter by letter.
        txtFirstName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                contactBean.firstName = s.toString();
                setAvatarInitials();
                _dirty = true;
            }
        });

        EditText txtLastName = (EditText) findViewById(R.id.lastname);
            txtLastName.setTypeface(CBFont.TYPEFACE.museoSans300());
        txtLastName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtLastName.setText(contactBean.lastName);
        // Same binding as the first name: the last name is copied whole on each change and the
        // initials rebuilt.
        txtLastName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                contactBean.lastName = s.toString();
                setAvatarInitials();
                _dirty = true;
            }
        });

        ImageView imgPhoto = (ImageView) findViewById(R.id.photo);

        String photoUrl = CBData.getInstance().getContactPhotoUrl(_contactId);
        if ((photoUrl != null) && (!photoUrl.isEmpty())) {

            // The small avatar is resized to 44 dp square, centre-cropped and clipped to a circle
            // by CBCircleTransform before display.
            Picasso.get().load(photoUrl).resize(CBUtil.convertDpToPixels(44, this), CBUtil.convertDpToPixels(44, this)).centerCrop().transform(new CBCircleTransform()).into(imgPhoto);
        } else {
            // Without a photo, a contact with no first or last name but an organization on its
            // first job gets the company graphic; any other contact gets the person avatar.
            // setAvatarInitials at the end of onCreate can still hide this view.
            if (CBUtil.isEmpty(contactBean.firstName) && CBUtil.isEmpty(contactBean.lastName)
                    && contactBean.jobs != null && contactBean.jobs.size() > 0
                    && contactBean.jobs.get(0) != null && contactBean.jobs.get(0).organization != null) {

                imgPhoto.setImageResource(R.drawable.graphic_company);
            }
            else {
                imgPhoto.setImageResource(R.drawable.graphic_avatar);
            }
        }

        _scrollContent = (LinearLayout) findViewById(R.id.scroll_content);
        _children = 1;

        // The company header is kept in a field so setPrimaryJob can find job rows by their offset
        // from it.
        companyHeaderView = inflateHeaderRow(R.string.company_caps);

        if (contactBean.jobs != null) {
            // Each row is appended with pos -1; null jobs are skipped and get no row.
            for (CBContactJobBean job : contactBean.jobs) {
                if (job != null) {
                    inflateJobRow(job, -1);
                }
            }
        }
        inflateAddNewJobRow();

        // allow for more than 2 to be added, dynamically generate
        inflateHeaderRow(R.string.phone_caps);
        // Phones with a null value get no row but stay in contactBean.phones and are sent on save
        // as they are.
        if (contactBean.phones != null) {
            for (CBPhoneBean phone : contactBean.phones) {
                if (phone.value != null) {
                    inflatePhoneRow(phone, -1);
                }
            }
        }
        inflateAddNewPhoneRow();

        // allow for more than 2 to be added, dynamically generate
        inflateHeaderRow(R.string.email_caps);
        if (contactBean.emails != null) {
            for (CBEmailBean email : contactBean.emails) {
                if (email.value != null) {
                    inflateEmailRow(email, -1);
                }
            }
        }
        inflateAddNewEmailRow();

        // allow for more than 2 to be added, dynamically generate
        inflateHeaderRow(R.string.website_caps);
        if (contactBean.urls != null) {
            for (CBUrlBean url : contactBean.urls) {
                if (url.value != null) {
                    inflateWebsiteRow(url, -1);
                }
            }
        }
        inflateAddNewWebsiteRow();

        // allow for more than 2 to be added, dynamically generate
        inflateHeaderRow(R.string.address_caps);
        // An address gets a row only if at least one of its six text parts is non-empty; all-blank
        // addresses stay in the list without a row.
        if (contactBean.addresses != null) {
            for (CBAddressBean address : contactBean.addresses) {
                if (address != null) {
                    if ((!CBUtil.isEmpty(address.address1))
                            || (!CBUtil.isEmpty(address.address2))
                            || (!CBUtil.isEmpty(address.city))
                            || (!CBUtil.isEmpty(address.stateOrProvince))
                            || (!CBUtil.isEmpty(address.postalCode))
                            || (!CBUtil.isEmpty(address.countryName))) {
                        inflateAddressRow(address, -1);
                    }
                }
            }
        }
        inflateAddNewAddressRow();

        // allow for more than 2 to be added, dynamically generate
        inflateHeaderRow(R.string.messenger_caps);
        if (contactBean.ims != null) {
            for (CBImBean im : contactBean.ims) {
                if (im.value != null) {
                    inflateMessengerRow(im, -1);
                }
            }
        }
        inflateAddNewMessengerRow();

        inflateHeaderRow(R.string.social_caps);
        if (contactBean.socialProfiles != null) {
            for (CBSocialProfileBean sp: contactBean.socialProfiles) {
                // Social profiles need a non-empty url to be shown; others stay in the list
                // unshown.
                if ((sp != null) && (!CBUtil.isEmpty(sp.url))) {
                    inflateSocialRow(sp, -1);
                }
            }
        }
        inflateAddNewSocialRow();

        // allow for just 1 to be added
        inflateHeaderRow(R.string.birthday_caps);
        // Birthday and notes each get exactly one row and no add-new button.
        inflateBirthdayRow();

        // allow for just 1 to be added
        inflateHeaderRow(R.string.notes_caps);
        inflateNotesRow();

        inflateMerge();

        inflateDeleteView();

        // Every row built above requests focus for its first field, so focus would otherwise end
        // in the last row built; this moves it back to the first name field.
        findViewById(R.id.firstname).requestFocus();
        findViewById(R.id.firstname).requestFocusFromTouch();

        // Runs once after all rows exist, so the avatar reflects the loaded names before any edit
        // is made.
        setAvatarInitials();
    }

    /**
     * Builds up to two upper-cased letters from the first characters of the first and last names;
     * for example "ann" and "lee" give "AL", and "ann" with an empty last name gives "A". Any
     * initial hides the photo view and shows the text avatar; with neither name the photo view
     * stays visible and the text is empty.
     */
    private void setAvatarInitials() {
        String fname = contactBean.firstName;
        String lname = contactBean.lastName;

        String initials = "";

        if (!CBUtil.isEmpty(fname)) {
            String f = fname.substring(0, 1);
            f = f.toUpperCase();
            initials += f;
        }

        if (!CBUtil.isEmpty(lname)) {
            String f = lname.substring(0, 1);
            f = f.toUpperCase();
            initials += f;
        }

        boolean hasInitials = !CBUtil.isEmpty(initials);

        findViewById(R.id.photo).setVisibility(hasInitials ? View.GONE : View.VISIBLE);
        findViewById(R.id.avatar_text).setVisibility(hasInitials ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.avatar_text)).setText(CBFont.getMuseo300Font(initials));
    }

    private View inflateBirthdayRow() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with a root attaches the row and returns the root, not the row, so the new row
        // is fetched by its index and _children advances past it.
        View row = li.inflate(R.layout.row_contact_edit_birthday, _scrollContent);
        row = _scrollContent.getChildAt(_children++);

        final Button button = (Button)row.findViewById(R.id.button);
            button.setTypeface(CBFont.TYPEFACE.museoSans300());

        final ImageButton deleteButton = (ImageButton)row.findViewById(R.id.delete);

        // A birthday counts as set only when both day and month are positive; the year is copied
        // as stored even when it is zero.
        if ((contactBean.profile != null) && (contactBean.profile.birthDay > 0) && (contactBean.profile.birthMonth > 0)) {
            _date = Calendar.getInstance();
            _date.set(Calendar.YEAR, contactBean.profile.birthYear);
            // Stored months run from 1 to 12 and Calendar months from 0 to 11, so birthMonth 3
            // becomes MONTH 2; with birthDay 7 the "MMMM d" pattern shows "March 7", with no year.
            _date.set(Calendar.MONTH, contactBean.profile.birthMonth - 1);
            _date.set(Calendar.DAY_OF_MONTH, contactBean.profile.birthDay);

            SimpleDateFormat sdf = new SimpleDateFormat("MMMM d", Locale.US);
            button.setText(sdf.format(_date.getTime()));

            deleteButton.setVisibility(View.VISIBLE);

            // The black text color comes from an XML color state list; any failure while loading
            // it is only logged and the button keeps its default color.
            try {
                XmlPullParser respXpp = getResources().getXml(R.xml.button_text_black);
                ColorStateList csl = ColorStateList.createFromXml(getResources(), respXpp);
                button.setTextColor(csl);
            }
            catch (Exception ex) {
                Log.d("log.circleback", ex.toString());
            }
        } else {
            // With no birthday, a profile is created if missing so the picker has one to fill,
            // _date is seeded with today and the delete button is hidden.
            if (contactBean.profile == null) {
                contactBean.profile = new CBProfileBean();
            }
            _date = Calendar.getInstance();
            deleteButton.setVisibility(View.GONE);
        }

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening the picker marks the form dirty on its own, even if the user then closes
                // it without choosing a date.
                _dirty = true;

                // The picker starts at _date, which holds the stored birthday, today's date, or
                // the date picked last.
                int mYear = _date.get(Calendar.YEAR);
                int mMonth = _date.get(Calendar.MONTH);
                int mDay = _date.get(Calendar.DAY_OF_MONTH);

                final DatePickerDialog datePickerDialog = new DatePickerDialog(ContactEditActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view,
                                                  int year, int monthOfYear,
                                                  int dayOfMonth) {
                                if (contactBean.profile == null) {
                                    contactBean.profile = new CBProfileBean();
                                }

                                // The picked date is written back with the month turned 1-based,
                                // so picker month 0 is stored as 1, and _date moves to it so the
                                // next opening of the picker starts there.
                                contactBean.profile.birthDay = dayOfMonth;
                                contactBean.profile.birthYear = year;
                                contactBean.profile.birthMonth = monthOfYear + 1;
                                _date.set(year, monthOfYear, dayOfMonth);

                                SimpleDateFormat sdf = new SimpleDateFormat("MMMM d", Locale.US);
                                button.setText(sdf.format(_date.getTime()));
                                deleteButton.setVisibility(View.VISIBLE);

                                try {
                                    XmlPullParser respXpp = getResources().getXml(R.xml.button_text_black);
                                    ColorStateList csl = ColorStateList.createFromXml(getResources(), respXpp);
                                    button.setTextColor(csl);
                                }
                                catch (Exception ex) {
                                    Log.d("log.circleback", ex.toString());
                                }

                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        // Deleting the birthday keeps the row on screen and only resets its label; undo restores
        // the values rather than a view.
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                undoPos = _scrollContent.indexOfChild(v);
                undoView = v;
                // Holds the current profile object before it is set to null below, so onUndo can
                // copy its day, month and year into a new profile.
                undoObject = contactBean.profile;

                UndoBar.Builder builder = new UndoBar.Builder(ContactEditActivity.this);
                builder.setMessage("Birthday deleted.");
                builder.setListener(new UndoBar.Listener() {

                    @Override
                    public void onUndo(Parcelable token) {
                        // The restored profile carries only the three birthday fields copied from
                        // undoObject. The label is formatted from _date, which the delete left
                        // unchanged.
                        contactBean.profile = new CBProfileBean();
                        contactBean.profile.birthDay = ((CBProfileBean)undoObject).birthDay;
                        contactBean.profile.birthMonth = ((CBProfileBean)undoObject).birthMonth;
                        contactBean.profile.birthYear = ((CBProfileBean)undoObject).birthYear;

                        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d", Locale.US);
                        button.setText(sdf.format(_date.getTime()));
                        deleteButton.setVisibility(View.VISIBLE);

                        try {
                            XmlPullParser respXpp = getResources().getXml(R.xml.button_text_black);
                            ColorStateList csl = ColorStateList.createFromXml(getResources(), respXpp);
                            button.setTextColor(csl);
                        }
                        catch (Exception ex) {
                            Log.d("log.circleback", ex.toString());
                        }
                    }

                    @Override
                    public void onHide() {
                    }
                });
                // The UndoBar is shown before the profile is cleared; its onUndo depends only on
                // undoObject, which already holds the old profile.
                builder.setStyle(UndoBar.Style.KITKAT);
                UndoBar bar = builder.create();
                bar.show();

                // The whole profile reference is dropped, not just its birthday fields; the row
                // stays with an "Add new" label in gray and the delete button hidden.
                contactBean.profile = null;
                button.setText("Add new");
                deleteButton.setVisibility(View.GONE);
                try {
                    XmlPullParser respXpp = getResources().getXml(R.drawable.drawable_button_text_gray);
                    ColorStateList csl = ColorStateList.createFromXml(getResources(), respXpp);
                    button.setTextColor(csl);
                }
                catch (Exception ex) {
                    Log.d("log.circleback", ex.toString());
                }
                _dirty = true;
            }
        });

        return row;
    }

    /**
     * Appends a section title in the bold font from the given string resource and returns the
     * header view; onCreate keeps only the company one.
     */
    private View inflateHeaderRow(final int headerResourceId) {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View header = li.inflate(R.layout.row_contact_details_header, _scrollContent);
        header = _scrollContent.getChildAt(_children++);

        TextView headerText = (TextView) header.findViewById(R.id.header);
            headerText.setTypeface(CBFont.TYPEFACE.museoSans700());
        final String headerString = getResources().getString(headerResourceId);
        headerText.setText(headerString);

        return header;
    }

    private View companyHeaderView = null;
    /**
     * Per-section counts of spinner selection callbacks. A callback marks the form dirty only when
     * its count already exceeds the section's list size minus one, then the count goes up. With 3
     * phones, callbacks at counts 0, 1 and 2 are not above 2 and leave _dirty alone; a callback at
     * count 3 sets it. The rows' initial selection reports are meant to use up the lower counts.
     */
    private int countCompany = 0,
                countPhones = 0,
                countEmails = 0,
                countWebsites = 0,
                countAddress = 0,
                countIms = 0,
                countSocials = 0;
    /**
     * Builds one job row bound to the given bean. pos below 0 appends during onCreate and advances
     * _children; otherwise the row is inflated detached and inserted at pos, which the add-new
     * button uses to place it just above itself.
     */
    private View inflateJobRow(final CBContactJobBean job, final int pos) {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row;

        if (pos < 0) {
            li.inflate(R.layout.row_contact_edit_job, _scrollContent);
            row = _scrollContent.getChildAt(_children++);
        } else {
            row = li.inflate(R.layout.row_contact_edit_job, null);
            _scrollContent.addView(row, pos);
        }

        final View _row = row;

        EditText txtTitle = (EditText) row.findViewById(R.id.title);
            txtTitle.setTypeface(CBFont.TYPEFACE.museoSans300());
        txtTitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // A null title or organization is shown as empty text; the bean field stays null until the
        // user types in that field.
        txtTitle.setText((job.title != null) ? job.title : "");
        txtTitle.setHint(getResources().getString(R.string.title));
        txtTitle.requestFocus();
        txtTitle.requestFocusFromTouch();
        txtTitle.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Title and company edits write straight into the bound job bean, which is the
                // same object held in contactBean.jobs.
                job.title = s.toString();
                _dirty = true;
            }
        });

        EditText txtCompany = (EditText) row.findViewById(R.id.edittext);
            txtCompany.setTypeface(CBFont.TYPEFACE.museoSans300());

        // auto-capitalize words when editing company names
		int _inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		txtCompany.setInputType(_inputType);
        
        txtCompany.setText((job.organization != null) ? job.organization : "");
        txtCompany.setHint(getResources().getString(R.string.company));
        txtCompany.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                job.organization = s.toString();
                _dirty = true;
            }
        });

        // The button called saveButton is the row's delete control; it removes the row and the
        // bean together and offers undo.
        final View view = row;
        ImageButton saveButton = (ImageButton) row.findViewById(R.id.delete);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The index is taken before removeView, because the row's index can no longer be
                // found once it has been removed.
                undoPos = _scrollContent.indexOfChild(view);
                undoView = view;
                undoObject = job;

                UndoBar.Builder builder = new UndoBar.Builder(ContactEditActivity.this);
                builder.setMessage("1 company deleted.");
                builder.setListener(new UndoBar.Listener() {

                    @Override
                    public void onUndo(Parcelable token) {
                        // removeView runs first so the view has no parent before addView puts it
                        // back at its old index. The bean is appended to the end of the list, so
                        // its place in the list can differ from the row's place on screen.
                        _scrollContent.removeView(undoView);
                        _scrollContent.addView(undoView, undoPos);
                        contactBean.jobs.add((CBContactJobBean) undoObject);
                    }

                    @Override
                    public void onHide() {
                    }
                });
                builder.setStyle(UndoBar.Style.KITKAT);
                UndoBar bar = builder.create();
                bar.show();

                // The bean leaves contactBean.jobs at once; only onUndo brings it back, so a save
                // made while the undo bar is showing omits it.
                contactBean.jobs.remove(job);
                _scrollContent.removeView(view);
                _scrollContent.requestLayout();
                _dirty = true;
            }
        });

        // Although named phoneSpinner, this is the job row's spinner: position 0 means primary and
        // 1 means not primary.
        Spinner phoneSpinner = (Spinner) row.findViewById(R.id.spinner);
        adjustSpinnerWidth(phoneSpinner);

        CBSpinnerAdapter phoneAdapter = CBSpinnerAdapter.createFromResource(this, R.array.job_array, android.R.layout.simple_spinner_item);
        phoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        phoneSpinner.setAdapter(phoneAdapter);

        // A row shows 1 unless its job is primary, but a contact with at most one job always shows
        // 0; for example a single non-primary job is displayed as primary. When the spinner
        // reports that selection, the listener writes isPrimary true into the job.
        int phoneTypePosition = 0;
        if ((job == null) || (!job.isPrimary)) {
            phoneTypePosition = 1;
        }
        if ((contactBean.jobs != null) && (contactBean.jobs.size() <= 1)) {
            phoneTypePosition = 0;
        }
        phoneSpinner.setSelection(phoneTypePosition);

        phoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing primary on one row sets every other job row's spinner to 1 through
                // setPrimaryJob; those rows' listeners then clear isPrimary on their own jobs.
                boolean isPrimary = position == 0 ;
                job.isPrimary = isPrimary;
                if (position == 0) {
                    setPrimaryJob(_scrollContent.indexOfChild(_row));
                }
                // Uses the section counter described at the counter fields, compared against the
                // current number of jobs.
                if (countCompany > contactBean.jobs.size()-1) {
                    _dirty = true;
                }

                countCompany++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        return row;
    }

    /**
     * Appends the add button for jobs. A click creates the job list if needed, appends a blank job
     * bean and inserts its row at the add row's current index, so the new row lands directly above
     * the button and the button moves down.
     */
    private View inflateAddNewJobRow() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        li.inflate(R.layout.row_contact_edit_add, _scrollContent);
        View addnew = _scrollContent.getChildAt(_children++);
        Button button = (Button) addnew.findViewById(R.id.addnew);
            button.setTypeface(CBFont.TYPEFACE.museoSans300());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _dirty = true;


                // The button's parent is the add row itself, a direct child of _scrollContent, so
                // its index is the insertion point.
                View parent = (View) view.getParent();
                int pos = _scrollContent.indexOfChild(parent);
                if (contactBean.jobs == null)
                    contactBean.jobs = new ArrayList<CBContactJobBean>();
                CBContactJobBean job = new CBContactJobBean();
                contactBean.jobs.add(job);
                // The bean passed in is the one just appended, read back from the end of the list.
                inflateJobRow(contactBean.jobs.get(contactBean.jobs.size() - 1), pos);
            }
        });

        return addnew;
    }

    /**
     * Builds one phone row with the same append-or-insert scheme as inflateJobRow: a text field
     * with the phone keypad, a type spinner and a delete control with undo.
     */
    private View inflatePhoneRow(final CBPhoneBean phone, final int pos) {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row;

        if (pos < 0) {
            li.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
            row = _scrollContent.getChildAt(_children++);
        } else {
            row = li.inflate(R.layout.row_contact_edit_text_dropdown, null);
            _scrollContent.addView(row, pos);
        }

        final View view = row;

        EditText txtPhone = (EditText) row.findViewById(R.id.edittext);
            txtPhone.setTypeface(CBFont.TYPEFACE.museoSans300());
        // Only phones with a value reach this method from onCreate; a new phone from the add
        // button starts with whatever value a fresh CBPhoneBean holds.
        txtPhone.setText(phone.value);
        txtPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        txtPhone.setHint(getResources().getString(R.string.phone));
        txtPhone.requestFocus();
        txtPhone.requestFocusFromTouch();
        txtPhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                phone.value = s.toString();
                _dirty = true;
            }
        });

        ImageButton saveButton = (ImageButton) row.findViewById(R.id.delete);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same delete and undo sequence as the job row: index saved before removal, bean
                // removed from contactBean.phones, undo re-inserts the view at that index and
                // appends the bean.
                undoPos = _scrollContent.indexOfChild(view);
                undoView = view;
                undoObject = phone;

                UndoBar.Builder builder = new UndoBar.Builder(ContactEditActivity.this);
                builder.setMessage("1 phone deleted.");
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
                UndoBar bar = builder.create();
                bar.show();

                contactBean.phones.remove(phone);
                _scrollContent.removeView(view);
                _scrollContent.requestLayout();
                _dirty = true;
            }
        });

        // adjustSpinnerWidth may widen the spinner depending on the platform version before its
        // adapter is set.
        Spinner phoneSpinner = (Spinner) row.findViewById(R.id.spinner);
        adjustSpinnerWidth(phoneSpinner);

        CBSpinnerAdapter phoneAdapter = CBSpinnerAdapter.createFromResource(this, R.array.phone_type_array,
                android.R.layout.simple_spinner_item);
        phoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        phoneSpinner.setAdapter(phoneAdapter);

        // Stored types are lowercase and the lookup uppercases them, so "mobile" is searched for
        // as "MOBILE". With no stored type the first entry is selected.
        int phoneTypePosition = 0;
        if (phone.type != null) {
            phoneTypePosition = phoneAdapter.getPosition(phone.type.toUpperCase());
        }
        phoneSpinner.setSelection(phoneTypePosition);

        phoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The chosen label is written back lowercased, so a phone with no type receives
                // the first entry's label once its selection is reported.
                phone.type = ((String) parent.getItemAtPosition(position)).toLowerCase();

                // Dirty check uses countPhones against the current number of phones, as described
                // at the counter fields.
                if (countPhones > contactBean.phones.size()-1) {
                    _dirty = true;
                }

                countPhones++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        return row;
    }

    /**
     * Appends the add button for phones; a click creates the list if needed, appends a blank phone
     * and inserts its row directly above the button.
     */
    private View inflateAddNewPhoneRow() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row = li.inflate(R.layout.row_contact_edit_add, _scrollContent);
        row = _scrollContent.getChildAt(_children++);
        Button addNewPhone = (Button) row.findViewById(R.id.addnew);
            addNewPhone.setTypeface(CBFont.TYPEFACE.museoSans300());
        addNewPhone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                _dirty = true;


                View parent = (View) view.getParent();
                int pos = _scrollContent.indexOfChild(parent);
                if (contactBean.phones == null)
                    contactBean.phones = new ArrayList<CBPhoneBean>();
                CBPhoneBean phone = new CBPhoneBean();
                contactBean.phones.add(phone);
                inflatePhoneRow(contactBean.phones.get(contactBean.phones.size() - 1), pos);
            }
        });

        return row;
    }

    /**
     * Builds one email row with the same append-or-insert, delete-with-undo and type-spinner
     * scheme as the phone row.
     */
    private View inflateEmailRow(final CBEmailBean email, final int pos) {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row;

        if (pos < 0) {
            li.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
            row = _scrollContent.getChildAt(_children++);
        } else {
            row = li.inflate(R.layout.row_contact_edit_text_dropdown, null);
            _scrollContent.addView(row, pos);
        }

        final View view = row;

        EditText txtEmail = (EditText) row.findViewById(R.id.edittext);
            txtEmail.setTypeface(CBFont.TYPEFACE.museoSans300());
        txtEmail.setText(email.value);
        // Text input with the email-address variation, and no capitalization flag.
        txtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        txtEmail.setHint(getResources().getString(R.string.email));
        txtEmail.requestFocus();
        txtEmail.requestFocusFromTouch();
        txtEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                email.value = s.toString();
                _dirty = true;
            }
        });

        ImageButton saveButton = (ImageButton) row.findViewById(R.id.delete);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                undoPos = _scrollContent.indexOfChild(view);
                undoView = view;
                undoObject = email;

                UndoBar.Builder builder = new UndoBar.Builder(ContactEditActivity.this);
                builder.setMessage("1 email deleted.");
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
                UndoBar bar = builder.create();
                bar.show();

                contactBean.emails.remove(email);
                _scrollContent.removeView(view);
                _scrollContent.requestLayout();
                _dirty = true;
            }
        });

        Spinner emailSpinner = (Spinner) row.findViewById(R.id.spinner);
        adjustSpinnerWidth(emailSpinner);

        CBSpinnerAdapter emailAdapter = CBSpinnerAdapter.createFromResource(this, R.array.email_type_array,
                android.R.layout.simple_spinner_item);
        emailAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        emailSpinner.setAdapter(emailAdapter);

        int emailTypePosition = 0;
        // Email types are matched the same way as phone types: uppercased for lookup, lowercased
        // when written back.
        if (email.type != null) {
            emailTypePosition = emailAdapter.getPosition(email.type.toUpperCase());
        }
        emailSpinner.setSelection(emailTypePosition);

        emailSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                email.type = ((String) parent.getItemAtPosition(position)).toLowerCase();
                if (countEmails > contactBean.emails.size()-1) {
                    _dirty = true;
                }

                countEmails++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        return row;
    }

    /**
     * Appends the add button for emails; a click creates the list if needed, appends a blank email
     * and inserts its row directly above the button.
     */
    private View inflateAddNewEmailRow() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row = li.inflate(R.layout.row_contact_edit_add, _scrollContent);
        row = _scrollContent.getChildAt(_children++);
        Button addNewPhone = (Button) row.findViewById(R.id.addnew);
            addNewPhone.setTypeface(CBFont.TYPEFACE.museoSans300());
        addNewPhone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                _dirty = true;


                View parent = (View) view.getParent();
                int pos = _scrollContent.indexOfChild(parent);
                if (contactBean.emails == null)
                    contactBean.emails = new ArrayList<CBEmailBean>();
                CBEmailBean email = new CBEmailBean();
                contactBean.emails.add(email);
                inflateEmailRow(contactBean.emails.get(contactBean.emails.size() - 1), pos);
            }
        });

        return row;
    }

    /**
     * Builds one website row with the same scheme as the email row; the field edits url.value and
     * the spinner edits url.type.
     */
    private View inflateWebsiteRow(final CBUrlBean url, final int pos) {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row;

        if (pos < 0) {
            li.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
            row = _scrollContent.getChildAt(_children++);
        } else {
            row = li.inflate(R.layout.row_contact_edit_text_dropdown, null);
            _scrollContent.addView(row, pos);
        }

        final View view = row;

        // No input type is set here, so the field keeps the one from the row layout.
        EditText txtWebsite = (EditText) row.findViewById(R.id.edittext);
            txtWebsite.setTypeface(CBFont.TYPEFACE.museoSans300());
        txtWebsite.setText(url.value);
        txtWebsite.setHint(getResources().getString(R.string.website));
        txtWebsite.requestFocus();
        txtWebsite.requestFocusFromTouch();
        txtWebsite.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                url.value = s.toString();
                _dirty = true;
            }
        });

        ImageButton saveButton = (ImageButton) row.findViewById(R.id.delete);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                undoPos = _scrollContent.indexOfChild(view);
                undoView = view;
                undoObject = url;

                UndoBar.Builder builder = new UndoBar.Builder(ContactEditActivity.this);
                builder.setMessage("1 website deleted.");
                builder.setListener(new UndoBar.Listener() {

                    @Override
                    public void onUndo(Parcelable token) {
                        _scrollContent.removeView(undoView);
                        _scrollContent.addView(undoView, undoPos);
                        contactBean.urls.add((CBUrlBean) undoObject);
                    }

                    @Override
                    public void onHide() {
                    }
                });
                builder.setStyle(UndoBar.Style.KITKAT);
                UndoBar bar = builder.create();
                bar.show();

                contactBean.urls.remove(url);
                _scrollContent.removeView(view);
                _scrollContent.requestLayout();
                _dirty = true;
            }
        });

        Spinner spinner = (Spinner) row.findViewById(R.id.spinner);
        adjustSpinnerWidth(spinner);

        // Website rows draw their type labels from the same array resource as email rows.
        CBSpinnerAdapter adapter = CBSpinnerAdapter.createFromResource(this, R.array.email_type_array,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        int pos2 = 0;
        if (url.type != null) {
            pos2 = adapter.getPosition(url.type.toUpperCase());
        }
        spinner.setSelection(pos2);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                url.type = ((String) parent.getItemAtPosition(position)).toLowerCase();
                if (countWebsites > contactBean.urls.size()-1) {
                    _dirty = true;
                }

                countWebsites++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        return row;
    }

    /**
     * Appends the add button for websites; a click creates the list if needed, appends a blank url
     * bean and inserts its row directly above the button.
     */
    private View inflateAddNewWebsiteRow() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row = li.inflate(R.layout.row_contact_edit_add, _scrollContent);
        row = _scrollContent.getChildAt(_children++);
        Button addNewPhone = (Button) row.findViewById(R.id.addnew);
            addNewPhone.setTypeface(CBFont.TYPEFACE.museoSans300());
        addNewPhone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                _dirty = true;


                View parent = (View) view.getParent();
                int pos = _scrollContent.indexOfChild(parent);
                if (contactBean.urls == null)
                    contactBean.urls = new ArrayList<CBUrlBean>();
                CBUrlBean site = new CBUrlBean();
                contactBean.urls.add(site);
                inflateWebsiteRow(contactBean.urls.get(contactBean.urls.size() - 1), pos);
            }
        });

        return row;
    }

    /**
     * Builds one address row: six free-text fields and a type spinner bound to the same address
     * bean, plus a delete control with undo. It uses the same append-or-insert scheme, and only
     * the first street field requests focus.
     */
    private View inflateAddressRow(final CBAddressBean address, final int pos) {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row;

        if (pos < 0) {
            li.inflate(R.layout.row_contact_edit_address, _scrollContent);
            row = _scrollContent.getChildAt(_children++);
        } else {
            row = li.inflate(R.layout.row_contact_edit_address, null);
            _scrollContent.addView(row, pos);
        }

        final View view = row;

        EditText txtAddress1 = (EditText) row.findViewById(R.id.street1);
            txtAddress1.setTypeface(CBFont.TYPEFACE.museoSans300());
        txtAddress1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtAddress1.setText((address.address1 != null) ? address.address1 : "");
        txtAddress1.setHint(getResources().getString(R.string.street));
        txtAddress1.requestFocus();
        txtAddress1.requestFocusFromTouch();
        txtAddress1.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                address.address1 = s.toString();
                _dirty = true;
            }
        });

        EditText txtAddress2 = (EditText) row.findViewById(R.id.street2);
            txtAddress2.setTypeface(CBFont.TYPEFACE.museoSans300());
        txtAddress2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtAddress2.setText((address.address2 != null) ? address.address2 : "");
        // Both street fields share the same hint; the second one fills address2.
        txtAddress2.setHint(getResources().getString(R.string.street));
        txtAddress2.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                address.address2 = s.toString();
                _dirty = true;
            }
        });

        EditText txtCity = (EditText) row.findViewById(R.id.city);
            txtCity.setTypeface(CBFont.TYPEFACE.museoSans300());
        txtCity.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtCity.setText((address.city != null) ? address.city : "");
        txtCity.setHint(getResources().getString(R.string.city));
        txtCity.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                address.city = s.toString();
                _dirty = true;
            }
        });

        EditText txtState = (EditText) row.findViewById(R.id.state);
            txtState.setTypeface(CBFont.TYPEFACE.museoSans300());
        txtState.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtState.setText((address.stateOrProvince != null) ? address.stateOrProvince : "");
        txtState.setHint(getResources().getString(R.string.state));
        txtState.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                address.stateOrProvince = s.toString();
                _dirty = true;
            }
        });

        EditText txtZip = (EditText) row.findViewById(R.id.zip);
            txtZip.setTypeface(CBFont.TYPEFACE.museoSans300());
        txtZip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtZip.setText((address.postalCode != null) ? address.postalCode : "");
        txtZip.setHint(getResources().getString(R.string.zip));
        txtZip.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                address.postalCode = s.toString();
                _dirty = true;
            }
        });

        EditText txtCountry = (EditText) row.findViewById(R.id.country);
            txtCountry.setTypeface(CBFont.TYPEFACE.museoSans300());
        txtCountry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtCountry.setText((address.countryName != null) ? address.countryName : "");
        txtCountry.setHint(getResources().getString(R.string.country));
        txtCountry.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                address.countryName = s.toString();
                _dirty = true;
            }
        });

        Spinner typeSpinner = (Spinner) row.findViewById(R.id.spinner);
        adjustSpinnerWidth(typeSpinner);

        CBSpinnerAdapter typeAdapter = CBSpinnerAdapter.createFromResource(this, R.array.info_type_array,
                android.R.layout.simple_spinner_item);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);

        int listPos = 0;
        if (address.type != null) {
            // Address types are matched the same way as phone types: uppercased for lookup,
            // lowercased when written back.
            listPos = typeAdapter.getPosition(address.type.toUpperCase());
        }
        typeSpinner.setSelection(listPos);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                address.type = ((String) parent.getItemAtPosition(position)).toLowerCase();
                if (countAddress > contactBean.addresses.size()-1) {
                    _dirty = true;
                }

                countAddress++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ImageButton saveButton = (ImageButton) row.findViewById(R.id.delete);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same delete and undo sequence as the other list rows, applied to
                // contactBean.addresses.
                undoPos = _scrollContent.indexOfChild(view);
                undoView = view;
                undoObject = address;

                UndoBar.Builder builder = new UndoBar.Builder(ContactEditActivity.this);
                builder.setMessage("1 address deleted.");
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
                UndoBar bar = builder.create();
                bar.show();

                contactBean.addresses.remove(address);
                _scrollContent.removeView(view);
                _scrollContent.requestLayout();
                _dirty = true;
            }
        });

        return row;
    }

    /**
     * Appends the add button for addresses; a click creates the list if needed, appends a blank
     * address and inserts its row directly above the button, which also gives the new street field
     * focus.
     */
    private View inflateAddNewAddressRow() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row = li.inflate(R.layout.row_contact_edit_add, _scrollContent);
        row = _scrollContent.getChildAt(_children++);
        Button addNewPhone = (Button) row.findViewById(R.id.addnew);
            addNewPhone.setTypeface(CBFont.TYPEFACE.museoSans300());
        addNewPhone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                _dirty = true;


                View parent = (View) view.getParent();
                int pos = _scrollContent.indexOfChild(parent);
                if (contactBean.addresses == null)
                    contactBean.addresses = new ArrayList<CBAddressBean>();
                CBAddressBean address = new CBAddressBean();
                contactBean.addresses.add(address);
                inflateAddressRow(contactBean.addresses.get(contactBean.addresses.size() - 1), pos);
            }
        });

        return row;
    }

    /**
     * Builds one messenger row with the same scheme as the phone row; the field edits im.value
     * with word capitalization and the spinner edits im.type.
     */
    private View inflateMessengerRow(final CBImBean im, final int pos) {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row;

        if (pos < 0) {
            li.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
            row = _scrollContent.getChildAt(_children++);
        } else {
            row = li.inflate(R.layout.row_contact_edit_text_dropdown, null);
            _scrollContent.addView(row, pos);
        }

        final View view = row;

        EditText txtMessenger = (EditText) row.findViewById(R.id.edittext);
            txtMessenger.setTypeface(CBFont.TYPEFACE.museoSans300());
        txtMessenger.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtMessenger.setText(im.value);
        txtMessenger.setHint(getResources().getString(R.string.messenger));
        txtMessenger.requestFocus();
        txtMessenger.requestFocusFromTouch();
        txtMessenger.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                im.value = s.toString();
                _dirty = true;
            }
        });
        ImageButton saveButton = (ImageButton) row.findViewById(R.id.delete);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same delete and undo sequence as the other list rows, applied to
                // contactBean.ims.
                undoPos = _scrollContent.indexOfChild(view);
                undoView = view;
                undoObject = im;

                UndoBar.Builder builder = new UndoBar.Builder(ContactEditActivity.this);
                builder.setMessage("1 messenger deleted.");
                builder.setListener(new UndoBar.Listener() {

                    @Override
                    public void onUndo(Parcelable token) {
                        _scrollContent.removeView(undoView);
                        _scrollContent.addView(undoView, undoPos);
                        contactBean.ims.add((CBImBean) undoObject);
                    }

                    @Override
                    public void onHide() {
                    }
                });
                builder.setStyle(UndoBar.Style.KITKAT);
                UndoBar bar = builder.create();
                bar.show();

                contactBean.ims.remove(im);
                _scrollContent.removeView(view);
                _scrollContent.requestLayout();
                _dirty = true;
            }
        });

        Spinner typeSpinner = (Spinner) row.findViewById(R.id.spinner);
        adjustSpinnerWidth(typeSpinner);

        CBSpinnerAdapter typeAdapter = CBSpinnerAdapter.createFromResource(this, R.array.im_type_array,
                android.R.layout.simple_spinner_item);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);

        int listPosition = 0;
        if (im.type != null) {
            listPosition = typeAdapter.getPosition(im.type.toUpperCase());
        }
        typeSpinner.setSelection(listPosition);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                im.type = ((String) parent.getItemAtPosition(position)).toLowerCase();
                if (countIms > contactBean.ims.size()-1) {
                    _dirty = true;
                }

                countIms++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        return row;
    }

    /**
     * Appends the add button for messengers; a click creates the list if needed, appends a blank
     * messenger bean and inserts its row directly above the button.
     */
    private View inflateAddNewMessengerRow() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row = li.inflate(R.layout.row_contact_edit_add, _scrollContent);
        row = _scrollContent.getChildAt(_children++);
        Button addNewPhone = (Button) row.findViewById(R.id.addnew);
            addNewPhone.setTypeface(CBFont.TYPEFACE.museoSans300());
        addNewPhone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                _dirty = true;


                View parent = (View) view.getParent();
                int pos = _scrollContent.indexOfChild(parent);
                if (contactBean.ims == null)
                    contactBean.ims = new ArrayList<CBImBean>();
                CBImBean im = new CBImBean();
                contactBean.ims.add(im);
                inflateMessengerRow(contactBean.ims.get(contactBean.ims.size() - 1), pos);
            }
        });

        return row;
    }

    /**
     * Builds one social profile row with the same scheme; the text field edits the profile url and
     * the spinner edits profileType, matched uppercase and stored lowercase like the other types.
     */
    private View inflateSocialRow(final CBSocialProfileBean sp, final int pos) {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row;

        if (pos < 0) {
            li.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
            row = _scrollContent.getChildAt(_children++);
        } else {
            row = li.inflate(R.layout.row_contact_edit_text_dropdown, null);
            _scrollContent.addView(row, pos);
        }

        final View view = row;

        EditText txtSocial = (EditText) row.findViewById(R.id.edittext);
            txtSocial.setTypeface(CBFont.TYPEFACE.museoSans300());
        txtSocial.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtSocial.setText(sp.url);
        txtSocial.setHint(getResources().getString(R.string.social));
        txtSocial.requestFocus();
        txtSocial.requestFocusFromTouch();
        txtSocial.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                sp.url = s.toString();
                _dirty = true;
            }
        });
        ImageButton saveButton = (ImageButton) row.findViewById(R.id.delete);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same delete and undo sequence as the other list rows, applied to
                // contactBean.socialProfiles.
                undoPos = _scrollContent.indexOfChild(view);
                undoView = view;
                undoObject = sp;

                UndoBar.Builder builder = new UndoBar.Builder(ContactEditActivity.this);
                builder.setMessage("1 social profile deleted.");
                builder.setListener(new UndoBar.Listener() {

                    @Override
                    public void onUndo(Parcelable token) {
                        _scrollContent.removeView(undoView);
                        _scrollContent.addView(undoView, undoPos);
                        contactBean.socialProfiles.add((CBSocialProfileBean) undoObject);
                    }

                    @Override
                    public void onHide() {
                    }
                });
                builder.setStyle(UndoBar.Style.KITKAT);
                UndoBar bar = builder.create();
                bar.show();

                contactBean.socialProfiles.remove(sp);
                _scrollContent.removeView(view);
                _scrollContent.requestLayout();
                _dirty = true;
            }
        });

        Spinner typeSpinner = (Spinner) row.findViewById(R.id.spinner);
        adjustSpinnerWidth(typeSpinner);

        CBSpinnerAdapter typeAdapter = CBSpinnerAdapter.createFromResource(this, R.array.social_type_array,
                android.R.layout.simple_spinner_item);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);

        int listPosition = 0;
        if (sp.profileType != null) {
            listPosition = typeAdapter.getPosition(sp.profileType.toUpperCase());
        }
        typeSpinner.setSelection(listPosition);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                sp.profileType = ((String) parent.getItemAtPosition(position)).toLowerCase();
                if (countSocials > contactBean.socialProfiles.size()-1) {
                    _dirty = true;
                }

                countSocials++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        return row;
    }

    /**
     * Appends the add button for social profiles; a click creates the list if needed, appends a
     * blank profile and inserts its row directly above the button.
     */
    private View inflateAddNewSocialRow() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row = li.inflate(R.layout.row_contact_edit_add, _scrollContent);
        row = _scrollContent.getChildAt(_children++);
        Button addNewPhone = (Button) row.findViewById(R.id.addnew);
        addNewPhone.setTypeface(CBFont.TYPEFACE.museoSans300());
        addNewPhone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                _dirty = true;


                View parent = (View) view.getParent();
                int pos = _scrollContent.indexOfChild(parent);
                if (contactBean.socialProfiles == null)
                    contactBean.socialProfiles = new ArrayList<>();
                CBSocialProfileBean im = new CBSocialProfileBean();
                contactBean.socialProfiles.add(im);
                inflateSocialRow(contactBean.socialProfiles.get(contactBean.socialProfiles.size() - 1), pos);
            }
        });

        return row;
    }

    /**
     * Appends the merge row. The merge button logs an analytics event and opens
     * ContactMergeActivity for this contact, whose result comes back through onActivityResult; the
     * unmerge button asks for confirmation first through UnMerge.
     */
    private View inflateMerge() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        li.inflate(R.layout.row_contact_edit_merge, _scrollContent);
        View merge = _scrollContent.getChildAt(_children++);
        String fname = contactBean.firstName;
        String lname = contactBean.lastName;

        LinearLayout names = (LinearLayout) merge.findViewById(R.id.names);

        Button mergeBtn = (Button) merge.findViewById(R.id.merge);
        mergeBtn.setText(CBFont.getMuseo300Font(R.string.merge_contact));
        mergeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                JSONObject photoMixProp = new JSONObject();
                try {
                    photoMixProp.put("type", "merge");
                    photoMixProp.put("count", 1);
                    photoMixProp.put("view", "Detail");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CBAnalytics.getInstance().addMixpanelWithParam("contact action", photoMixProp);

                Intent intent = new Intent(ContactEditActivity.this, ContactMergeActivity.class);
                // The merge screen receives the server contact id, not the local integer id used
                // by this activity's own extra.
                intent.putExtra("cbid", contactBean.contactId);
                startActivityForResult(intent, REQUEST_MERGE);
            }
        });

        ImageButton unmerge = (ImageButton) merge.findViewById(R.id.unmerge);
        unmerge.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                UnMerge();
            }
        });

        return merge;
    }

    /**
     * Appends one multi-line notes field holding every stored note, joined by line breaks; edits
     * replace the stored notes as a whole.
     */
    private View inflateNotesRow() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        li.inflate(R.layout.row_contact_edit_notes, _scrollContent);
        View row = _scrollContent.getChildAt(_children++);

        EditText notes = (EditText) row.findViewById(R.id.notes);
        notes.setHint(R.string.notes);
            notes.setTypeface(CBFont.TYPEFACE.museoSans300());
        notes.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        notes.setSingleLine(false);
        notes.setHorizontallyScrolling(false);
        String allNotes = "";
        if (contactBean.notes != null) {
            for (CBNoteBean note : contactBean.notes) {
                if ((note != null) && (note.value != null)) {
                    if (!CBUtil.isEmpty(allNotes)) {
                        // Null notes and notes with null values are skipped; for example notes
                        // "a", null and "b" display as "a\nb".
                        allNotes += "\n" + note.value;
                    } else {
                        allNotes = note.value;
                    }
                }
            }
        }
        notes.setText(allNotes);
        notes.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change replaces all notes with one note holding the whole text, so notes "a"
                // and "b" become a single note "a\nbc" after typing "c" at the end.
                CBNoteBean bean = new CBNoteBean();
                bean.value = s.toString();

                if (contactBean.notes == null) {
                    contactBean.notes = new ArrayList<>();
                } else {
                    contactBean.notes.clear();

                }
                contactBean.notes.add(bean);
                _dirty = true;
            }
        });

        return row;
    }

    /**
     * Appends the delete-contact button; a click goes through the confirmation dialog in
     * deleteContact.
     */
    private View inflateDeleteView() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        li.inflate(R.layout.button_edit_delete, _scrollContent);
        View row = _scrollContent.getChildAt(_children++);
        Button deleteBtn = (Button) row.findViewById(R.id.delete);

        deleteBtn.setText(CBFont.getMuseo300Font(R.string.delete_contact));
        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                deleteContact();
            }
        });

        return row;
    }

    /**
     * Registers the fetch-complete receiver, then asks CBCrudManager to delete this contact by its
     * server id. The online and offline callbacks register the receiver again, dismiss the
     * progress dialog and close with RESULT_OK; onError unregisters it, keeps the screen open and
     * shows a toast.
     */
    private void postContactDelete() {

        IntentFilter filter = new IntentFilter("broadcast_fetch_complete");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);

        ArrayList<String> ids = new ArrayList<>();
        ids.add(contactBean.contactId);

        OnNetworkActions onNetworkActions = new OnNetworkActions() {
            @Override
            public void online(CBContactBean contact) {
                IntentFilter filter = new IntentFilter("broadcast_fetch_complete");
                LocalBroadcastManager.getInstance(ContactEditActivity.this).registerReceiver(broadcastReceiver, filter);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void offline() {
                IntentFilter filter = new IntentFilter("broadcast_fetch_complete");
                LocalBroadcastManager.getInstance(ContactEditActivity.this).registerReceiver(broadcastReceiver, filter);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                LocalBroadcastManager.getInstance(ContactEditActivity.this).unregisterReceiver(broadcastReceiver);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(ContactEditActivity.this, CBFont.getMuseo300Font(R.string.network_server_error), Toast.LENGTH_LONG).show();
            }
        };

        CBCrudManager.INSTANCE.deleteContact(ids, onNetworkActions);

    }

    /**
     * Back is always consumed here: with unsaved changes the discard dialog opens, otherwise the
     * activity finishes without setting a result. Any other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (_dirty) {
                showDiscardAlert();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Discard finishes the activity 100 ms after the click through a Handler on the main thread;
     * Cancel only closes the dialog and editing continues. Neither button saves anything.
     */
    private void showDiscardAlert() {
        DialogInterface.OnClickListener clickListener1 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                }, 100);
            }
        };

        DialogInterface.OnClickListener clickListener2 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        };

        AlertDialog builder = new AlertDialog.Builder(this)
                .setPositiveButton(CBFont.getMuseo300Font(R.string.discard), clickListener1)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), clickListener2)
                .setTitle(CBFont.getMuseo700Font(R.string.discard_alert))
                .create();
        builder.show();
    }

    /**
     * Asks for confirmation with one listener shared by both buttons; only the positive button
     * shows the progress dialog, logs a delete event and starts postContactDelete. Cancel does
     * nothing further.
     */
    private void deleteContact() {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (whichButton == DialogInterface.BUTTON_POSITIVE) {

                    progressDialog = ProgressDialog.show(
                            ContactEditActivity.this, "",
                            CBFont.getMuseo300Font(R.string.deleting_message),
                            false, false);
                    JSONObject photoMixProp = new JSONObject();
                    try {
                        photoMixProp.put("type", "delete");
                        photoMixProp.put("count", 1);
                        photoMixProp.put("view", "analyticsView");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CBAnalytics.getInstance().addMixpanelWithParam("contact action", photoMixProp);
                    postContactDelete();
                }
            }
        };

        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(CBFont.getMuseo300Font(R.string.delete_message))
                .setTitle(CBFont.getMuseo700Font(R.string.delete_title))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.delete), clickListener)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), clickListener)
                .show();
    }

    /**
     * Only a successful merge result with data starts the merge; the picked ids arrive as a JSON
     * string in the "json" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MERGE && resultCode == RESULT_OK && data != null) {
            postContactMerge(data.getStringExtra("json"));
        }
    }

    /**
     * Merges the contacts picked in ContactMergeActivity (a JSON array of ids, this contact among
     * them). The first id survives, as in the list's merge; its detail screen opens afterwards.
     */
    private void postContactMerge(String json) {
        // A malformed JSON string is logged and the merge skipped before any progress dialog
        // appears, so the screen simply stays as it was.
        final ArrayList<String> ids = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getString(i));
            }
        } catch (JSONException e) {
            Log.d("log.circleback", e.toString());
            return;
        }
        // The progress message is formatted with the number of contacts being merged, for example
        // 3 when three ids were picked.
        progressDialog = ProgressDialog.show(this, "",
                CBFont.getMuseo300Font(String.format(getString(R.string.merging_message), ids.size())), false, false);
        CBDataMergeManager.getInstance().mergeContacts(ids, new ArrayList<>(), new CBDataMergeManager.MergeListener() {
            @Override
            public void onMergeCompleted(String cbid) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The contact opened afterwards is the first picked id, read from the list built
                // above.
                mergedCBID = ids.get(0);
                mergeSuccess();
            }

            @Override
            public void onMergeFailed() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(ContactEditActivity.this, CBFont.getMuseo300Font(R.string.network_server_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Confirms the unmerge with one listener shared by both buttons; only yes logs the analytics
     * event, shows the progress dialog and sends the request through postContactUnmerge.
     */
    private void UnMerge() {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                if (whichButton == DialogInterface.BUTTON_POSITIVE) {

                    JSONObject photoMixProp = new JSONObject();
                    try {
                        photoMixProp.put("type", "unmerge");
                        photoMixProp.put("state", "removed");
                        photoMixProp.put("count", 1);
                        photoMixProp.put("view", "Detail");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CBAnalytics.getInstance().addMixpanelWithParam("contact action", photoMixProp);
                    progressDialog = ProgressDialog.show(ContactEditActivity.this, "",
                            CBFont.getMuseo300Font(R.string.unmerging_message), false, false);
                    postContactUnmerge();

                }
            }
        };

        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(CBFont.getMuseo300Font(R.string.unmerge_message))
                .setTitle(CBFont.getMuseo700Font(R.string.unmerge_title))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.yes), clickListener)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.no), clickListener)
                .show();
    }

    /**
     * Sends the unmerge request for this contact's server id. A response with contacts removes the
     * merged contact locally, stores each returned contact and opens the first; a missing or empty
     * list, or a network error, shows the failure dialog and leaves this screen open.
     */
    private void postContactUnmerge() {
        CBContactsRequests.postContactsUnmerge(contactBean.contactId, false, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The merged contact is split back into the contacts it came from; the first opens.
                CBContactsUnmergeResponseBean responseBean = new Gson().fromJson(response.toString(), CBContactsUnmergeResponseBean.class);
                if (responseBean.contacts == null || responseBean.contacts.isEmpty()) {
                    showUnMergeFailureDialog();
                    return;
                }
                // The local merged contact is removed before the returned contacts are stored, so
                // the local store ends with the split contacts in its place.
                CBData.getInstance().deleteContact(contactBean.contactId);
                for (CBUnmergedContactBean unmerged : responseBean.contacts) {
                    CBData.getInstance().upsertContact(unmerged.contact, false);
                }
                mergedCBID = responseBean.contacts.get(0).contact.contactId;
                mergeSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showUnMergeFailureDialog();
            }
        });
    }

    /**
     * Opens the detail screen for mergedCBID, mapped back to its local id, then returns RESULT_OK
     * to this screen's caller and finishes, so back from the detail screen does not return here.
     */
    private void mergeSuccess() {
        Intent intent = new Intent(this, ContactDetailActivity.class);

        intent.putExtra(KEY_CONTACT_ID, CBData.getInstance().getContactLocalID(mergedCBID));
        startActivity(intent);

        setResult(RESULT_OK);

        finish();

    }

    /**
     * Shows the unmerge failure message with a single OK button that only closes the dialog.
     */
    private void showUnMergeFailureDialog() {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        };

        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(CBFont.getMuseo300Font(R.string.unmerge_failure_message))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.ok), clickListener)
                .show();
    }

    /**
     * Used by the fetch-complete receiver when no merged id is set: returns RESULT_OK and closes
     * without opening another screen.
     */
    private void unMergeSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Starts true and turns false only when jobs exist; any job marked primary turns it back to
     * true. For example, jobs [not primary, primary] give true, [not primary] gives false, and
     * null or empty jobs give true.
     */
    private boolean isPrimaryJob() {
        boolean isPrimary = true;
        if ((contactBean.jobs != null) && (!contactBean.jobs.isEmpty())) {
            isPrimary = false;
            for (CBContactJobBean jobBean: contactBean.jobs) {
                if (jobBean.isPrimary) {
                    isPrimary = true;
                }
            }
        }
        return isPrimary;
    }

    /**
     * Walks as many children after the company header as there are jobs, skipping the row at pos
     * and any child without a spinner, and sets the rest to 1. With the header at index 1, two
     * jobs and pos 3, only child 2 is set to not primary.
     */
    private void setPrimaryJob(int pos) {
        int companyHeaderPos = _scrollContent.indexOfChild(companyHeaderView);
        if (contactBean.jobs != null) {
            int jobsItemCount = contactBean.jobs.size();
            for (int i = 1; i <= jobsItemCount; i++) {
                View v = _scrollContent.getChildAt(companyHeaderPos + i);
                if ((v != null) && ((companyHeaderPos + i) != pos)) {
                    Spinner spinner = (Spinner)v.findViewById(R.id.spinner);
                    if (spinner != null) {
                        spinner.setSelection(1);
                    }
                }
            }
        }
    }

    /**
     * Tells the user a primary job is required; its only button, labelled cancel, just closes the
     * dialog so the user can mark a job primary.
     */
    private void showPrimaryJobAlert() {
        DialogInterface.OnClickListener clickListener1 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        };
        AlertDialog builder = null;
        builder = new AlertDialog.Builder(this)
                .setPositiveButton(CBFont.getMuseo300Font(R.string.cancel), clickListener1)
                .setTitle(CBFont.getMuseo700Font(R.string.primary_job_title))
                .setMessage(CBFont.getMuseo300Font(R.string.primary_job_message))
                .create();
        builder.show();
    }

    /**
     * Widens a spinner on Android 6.0.1 and later.
     */
    private void adjustSpinnerWidth(Spinner spinner) {
        // API levels above 23 always pass; on API 23 the release string is compared by
        // characters, so "6.0.1" passes and "6.0" does not.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                || (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && Build.VERSION.RELEASE.compareToIgnoreCase("6.0.1") >= 0)) {
            // The current layout width is increased by 72 pixels and reassigned so the spinner is
            // laid out again with the new size.
            ViewGroup.LayoutParams params = spinner.getLayoutParams();
            params.width += 72;  // widen the spinner
            spinner.setLayoutParams(params);
        }
    }
}
