/*
 * Shows one contact's pending suggestions as a list of tickable rows. On save it either applies
 * the ticked rows to the contact and saves it through CBCrudManager, or, when nothing is ticked,
 * asks CBCrudManager to ignore the whole suggestion. onCreate loads the contact and its suggestion
 * by the id in the intent, then inflateInfoViews builds the addition rows followed by the removal
 * rows. Each row's checkbox is tagged with its suggestion bean, and _checkedCount is kept in step
 * with the ticks. The save button runs trackApply and then doApply, whose updateContactBean finds
 * each row again through that tag and edits the contact's jobs, emails and phones. A successful or
 * offline save ends the activity with RESULT_OK, while an error keeps it open and re-enables
 * saving.
 */
package com.fenratix.circleback;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenratix.circleback.bean.CBContactBeanUpdates;
import com.fenratix.circleback.bean.CBSuggestionBean;
import com.fenratix.circleback.bean.CBSuggestionEmailBean;
import com.fenratix.circleback.bean.CBSuggestionJobBean;
import com.fenratix.circleback.bean.CBSuggestionPhoneBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBContactJobBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBSuggestionData;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.data.offlinehelper.OnNetworkActions;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SIQUpdateAdvancedCardActivity extends CBActivity {

    /**
     * Intent extra key carrying the contact id. onCreate uses the same value for both the contact
     * lookup and the suggestion lookup.
     */
    public static final String ARG_PARAM_INDEX = "index";
    public final static int CODE = 222;

    /**
     * Set true in onResume and false in onPause, so it is true only while the activity is in the
     * foreground.
     */
    public boolean shouldResetState = true;
    public String cbId = null;

    private TextView saveButton;
    private LinearLayout scrollContent;
    /**
     * Number of rows currently ticked. inflateInfoViews counts every row once as it is built, and
     * each checkbox listener adds or subtracts one, so the count only stays correct if every row's
     * checkbox starts ticked.
     */
    private int _checkedCount;
    /**
     * Row count fixed at the end of inflateInfoViews. trackApply compares it with _checkedCount to
     * work out how many rows were left unticked.
     */
    private int _totalCount;

    /**
     * Wrapper whose suggestionContact field is the contact that updateContactBean edits in place
     * before it is passed to saveSuggestions.
     */
    private CBContactBeanUpdates contact;
    private CBSuggestionBean suggestion;

    private static final String SIQ = "SiQ";
    /**
     * Operation value for suggested additions, compared case-sensitively with equals in most
     * places. The removal section of inflateInfoViews matches "Add" ignoring case, and "remove" is
     * always matched ignoring case.
     */
    private static final String ADD = "Add";

    /**
     * Held so hideProgress can dismiss the dialog; it is null when no dialog is shown.
     */
    private ProgressDialog progressDialog;

    /**
     * Calls finish() before any view is set up when the id is missing or either lookup returns
     * null, so the rest of the class can rely on contact.suggestionContact and suggestion being
     * set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_siq_update_adv_card);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.colorCardScreenBackground));
        }

        cbId = getIntent().getStringExtra(ARG_PARAM_INDEX);

        if (cbId == null || cbId.isEmpty()) {
            Toast.makeText(this, R.string.no_network_message, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        contact = new CBContactBeanUpdates();
        contact.suggestionContact = CBData.getContact(cbId);
        suggestion = CBSuggestionData.getSuggestion(cbId);

        if (contact.suggestionContact == null || suggestion == null) {
            Toast.makeText(this, R.string.no_network_message, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ((TextView) findViewById(R.id.siq_details_title)).setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView) findViewById(R.id.update_count)).setTypeface(CBFont.TYPEFACE.museoSans300());
        TextView name = (TextView) findViewById(R.id.name);
        name.setTypeface(CBFont.TYPEFACE.museoSans700());

        // Missing names become empty strings, so the concatenation below never prints "null" and
        // the equals checks cannot fail on null.
        if(contact.suggestionContact.firstName==null){
            contact.suggestionContact.firstName="";
        }
        if(contact.suggestionContact.lastName==null){
            contact.suggestionContact.lastName="";
        }

        // A space is inserted only when both parts are non-empty. For example, "X" and "" give
        // "X", while "X" and "Y" give "X Y".
        name.setText(contact.suggestionContact.firstName + ((!contact.suggestionContact.firstName.equals("") && !contact.suggestionContact.lastName.equals("")) ? " " : "") + contact.suggestionContact.lastName);

        saveButton = (TextView) findViewById(R.id.btn_save);
        saveButton.setTypeface(CBFont.TYPEFACE.museoSans500());
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap cannot start another save while one is running;
                // hideProgress turns it back on.
                saveButton.setClickable(false);
                trackApply();
                doApply();
            }
        });

        scrollContent = (LinearLayout) findViewById(R.id.siq_details_scroll_content);
        // Must run after scrollContent is assigned, since every row is appended to it.
        inflateInfoViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        shouldResetState = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        shouldResetState = false;
    }

    /**
     * Builds an analytics event describing the user's choice. summary is "none" when nothing is
     * ticked, "all" when every row is ticked and "some" otherwise. For example, 5 rows with 3
     * ticked give summary "some", accepted 3 and ignored 2.
     */
    private void trackApply() {
        JSONObject event = new JSONObject();
        try {
            event.put("view", "advanced");
            event.put("answer", "yes");
            event.put("summary", _checkedCount == 0 ? "none" : _totalCount == _checkedCount ? "all" : "some");
            event.put("edit", "no");
            event.put("total", _totalCount);
            event.put("accepted", _checkedCount);
            event.put("ignored", _totalCount - _checkedCount);
        } catch (JSONException e) {
        }
    }

    /**
     * Branches on _checkedCount. With at least one tick it edits the contact and saves it under
     * the suggestion id; with none it asks CBCrudManager to ignore the suggestion for that
     * contact. In both branches the online and offline callbacks close the screen through
     * completeApply. onError only shows a toast and calls hideProgress, so the user can try again.
     */
    private void doApply() {
        showProgress();
        if (_checkedCount > 0) {
            // Edits contact.suggestionContact in place, so it has to run before that object is
            // handed to saveSuggestions.
            updateContactBean();
            CBCrudManager.INSTANCE.saveSuggestions(suggestion.suggestionId, contact.suggestionContact, new OnNetworkActions() {
                @Override
                public void online(CBContactBean headers) {
                    JSONObject event = new JSONObject();
                    try {
                        event.put("type", "advanced save");
                        event.put("view", "advanced");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Within this method, the analytics event is sent only for an online save;
                    // offline saves and ignores send nothing here.
                    CBAnalytics.getInstance().addMixpanelWithParam("update action", event);
                    completeApply();
                }

                @Override
                public void offline() {
                    completeApply();
                }

                @Override
                public void onError(String message) {
                    Toast.makeText(SIQUpdateAdvancedCardActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
                    hideProgress();
                }

            });
        } else {
            if (suggestion == null) {
                hideProgress();
                return;
            }
            CBCrudManager.INSTANCE.ignoreSuggestions(suggestion.suggestionId,suggestion.contactId, new OnNetworkActions() {
                @Override
                public void online(CBContactBean headers) {
                    completeApply();
                }

                @Override
                public void offline() {
                    completeApply();
                }

                @Override
                public void onError(String message) {
                    Toast.makeText(SIQUpdateAdvancedCardActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
                    hideProgress();
                }
            });
        }

    }

    public void showProgress() {
        // The last two arguments make the dialog indeterminate and non-cancelable, so the user
        // cannot dismiss it while the request runs.
        progressDialog = ProgressDialog.show(this, "", CBFont.getMuseo300Font(R.string.applying_message), true, false);
    }

    public void hideProgress() {
        // Re-enables the save button that the click handler disabled, so every path ending here
        // allows another attempt.
        if (saveButton != null) {
            saveButton.setClickable(true);
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Cleared so a later call does not try to dismiss a dialog that has already been handled.
        progressDialog = null;
    }

    private void completeApply() {
        hideProgress();
        // Reports success to the calling screen before finishing.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Turns the row ticks into edits on contact.suggestionContact. Each row's checkbox is found
     * with findViewWithTag, using the suggestion bean it was tagged with in inflateInfoViews. Jobs
     * are handled in three passes; emails and phones get one pass each, in which only rows that
     * exist and are ticked take effect.
     */
    private void updateContactBean() {
        if (suggestion.jobInfos != null && suggestion.jobInfos.size() > 0) {
            // Values from removed jobs that will actually be removed. A removal counts when its
            // row is ticked or when it has no row at all, because inflateInfoViews skips a removal
            // row whose values all reappear in an added job.
            ArrayList<String> toRemoveTitles = new ArrayList<>();
            ArrayList<String> toRemoveCompanies = new ArrayList<>();


            for (CBSuggestionJobBean item : suggestion.jobInfos) {
                CheckBox removeCb = (CheckBox) scrollContent.findViewWithTag(item);
                if (item.suggestionOperation.equalsIgnoreCase("remove") && (removeCb == null || removeCb.isChecked())) {
                    if (!item.titleCurrentValue.isEmpty()) {
                        toRemoveTitles.add(item.titleCurrentValue);
                    }
                    if (!item.companyCurrentValue.isEmpty()) {
                        toRemoveCompanies.add(item.companyCurrentValue);
                    }
                }
            }

            // Applies every job item that is ticked or has no row. An addition appends a new job
            // with the suggested company and title. Any other operation deletes every contact job
            // whose company and title both match the item's current values.
            for (CBSuggestionJobBean item : suggestion.jobInfos) {
                CheckBox cb = (CheckBox) scrollContent.findViewWithTag(item);
                if (cb != null && !cb.isChecked()) {
                    continue;
                }
                if (ADD.equals(item.suggestionOperation)) {
                    if (contact.suggestionContact.jobs == null) {
                        contact.suggestionContact.jobs = new ArrayList<>();
                    }

                    CBContactJobBean newItem = new CBContactJobBean();
                    newItem.organization = item.companySuggestedValue;
                    newItem.title = item.titleSuggestedValue;

                    contact.suggestionContact.jobs.add(newItem);
                } else {
                    if (contact.suggestionContact.jobs == null) {
                        continue;
                    }

                    Iterator<CBContactJobBean> it = contact.suggestionContact.jobs.iterator();

                    while (it.hasNext()) {
                        CBContactJobBean next = it.next();
                        // Two empty values also count as a match. For example, an item with
                        // company "" and title "CTO" removes a job with a null organization and
                        // title "CTO".
                        if (((CBUtil.isEmpty(item.companyCurrentValue) && CBUtil.isEmpty(next.organization)) || item.companyCurrentValue != null && item.companyCurrentValue.equals(next.organization)) && ((CBUtil.isEmpty(item.titleCurrentValue) && CBUtil.isEmpty(next.title)) || item.titleCurrentValue != null && item.titleCurrentValue.equals(next.title))) {
                            it.remove();
                        }
                    }
                }
            }
            // Handles additions the user unticked. A title or company shared by a removed job and
            // an added job is shown on neither row, so it is kept here as a job holding only that
            // field. Example: removing {Engineer, North} and adding {Engineer, South} shows
            // "South" on the add row and "North" on the removal row. If the add row is unticked,
            // the second pass still deletes {Engineer, North}, and this pass adds a job titled
            // "Engineer" with no company.
            for (CBSuggestionJobBean item : suggestion.jobInfos) {
                CheckBox cb = (CheckBox) scrollContent.findViewWithTag(item);
                // Skips ticked additions, which the second pass already added in full, and
                // anything that is not an addition.
                if (cb == null || cb.isChecked() || !ADD.equals(item.suggestionOperation)) {
                    continue;
                }
                if (toRemoveTitles.contains(item.titleSuggestedValue)) {
                    if (contact.suggestionContact.jobs == null) {
                        contact.suggestionContact.jobs = new ArrayList<>();
                    }
                    CBContactJobBean newItem = new CBContactJobBean();

                    newItem.title = item.titleSuggestedValue;

                    contact.suggestionContact.jobs.add(newItem);
                }

                if (toRemoveCompanies.contains(item.companySuggestedValue)) {
                    if (contact.suggestionContact.jobs == null) {
                        contact.suggestionContact.jobs = new ArrayList<>();
                    }
                    CBContactJobBean newItem = new CBContactJobBean();

                    newItem.organization = item.companySuggestedValue;

                    contact.suggestionContact.jobs.add(newItem);
                }

            }
        }

        if (suggestion.emails != null && suggestion.emails.size() > 0) {
            // Emails need an existing, ticked row. An addition appends the suggested type and
            // value; any other operation removes every contact email whose value equals the item's
            // current value.
            for (CBSuggestionEmailBean item : suggestion.emails) {
                CheckBox cb = (CheckBox) scrollContent.findViewWithTag(item);
                if (cb == null || !cb.isChecked()) {
                    continue;
                }
                if (ADD.equals(item.suggestionOperation)) {
                    if (contact.suggestionContact.emails == null) {
                        contact.suggestionContact.emails = new ArrayList<>();
                    }

                    CBEmailBean newItem = new CBEmailBean();
                    newItem.type = item.suggestedType;
                    newItem.value = item.suggestedValue;

                    contact.suggestionContact.emails.add(newItem);
                } else {
                    if (contact.suggestionContact.emails == null) {
                        continue;
                    }

                    Iterator<CBEmailBean> it = contact.suggestionContact.emails.iterator();

                    while (it.hasNext()) {
                        CBEmailBean next = it.next();
                        if (next.value != null && next.value.equals(item.currentValue)) {
                            it.remove();
                        }
                    }
                }
            }
        }

        if (suggestion.phones != null && suggestion.phones.size() > 0) {
            // Phones follow the same rules as emails, matching on the stored value rather than the
            // formatted text shown in the row.
            for (CBSuggestionPhoneBean item : suggestion.phones) {
                CheckBox cb = (CheckBox) scrollContent.findViewWithTag(item);
                if (cb == null || !cb.isChecked()) {
                    continue;
                }

                if (ADD.equals(item.suggestionOperation)) {
                    if (contact.suggestionContact.phones == null) {
                        contact.suggestionContact.phones = new ArrayList<>();
                    }

                    CBPhoneBean newItem = new CBPhoneBean();
                    newItem.type = item.suggestedType;
                    newItem.value = item.suggestedValue;

                    contact.suggestionContact.phones.add(newItem);
                } else {
                    if (contact.suggestionContact.phones == null) {
                        continue;
                    }

                    Iterator<CBPhoneBean> it = contact.suggestionContact.phones.iterator();
                    while (it.hasNext()) {
                        CBPhoneBean next = it.next();
                        if (next.value != null && next.value.equals(item.currentValue)) {
                            it.remove();
                        }
                    }
                }
            }
        }
        // Copies the suggestion id onto the contact so it is saved together with the edited data.
        contact.suggestionContact.suggestionId = suggestion.suggestionId;
    }

    /**
     * Builds the rows in two groups: addition rows for jobs, emails and phones first, then an
     * optional header followed by the removal rows. Each checkbox is tagged with its bean and
     * counted as ticked.
     */
    public void inflateInfoViews() {
        if (contact == null || suggestion == null) {
            return;
        }

        LayoutInflater inflater = getLayoutInflater();
        _checkedCount = 0;
        // inflate with a root appends the row and returns the root, so each new row is read back
        // with getChildAt(index++). That only works if index equals the current child count, so
        // starting at 2 requires scrollContent to hold exactly two children before the first row
        // is added.
        int index = 2;

        boolean hasRemove = false;
        boolean hasMultiEmail = false;
        boolean hasMultiPhone = false;

        /*
         * Jobs
         */
        if (suggestion.jobInfos != null && suggestion.jobInfos.size() > 0) {
            // Titles and companies of removed jobs. An added job's row hides any value listed
            // here, so a value that is both removed and added is not shown as new.
            ArrayList<String> toRemoveTitles = new ArrayList<>();
            ArrayList<String> toRemoveCompanies = new ArrayList<>();


            for (CBSuggestionJobBean item : suggestion.jobInfos) {
                if ("remove".equalsIgnoreCase(item.suggestionOperation)) {
                    if (!item.titleCurrentValue.isEmpty()) {
                        toRemoveTitles.add(item.titleCurrentValue);
                    }
                    if (!item.companyCurrentValue.isEmpty()) {
                        toRemoveCompanies.add(item.companyCurrentValue);
                    }
                }
            }
            for (final CBSuggestionJobBean item : suggestion.jobInfos) {
                // Removal jobs get no row here; setting hasRemove makes the removal group below
                // run.
                if (item.suggestionOperation.equalsIgnoreCase("remove")) {
                    hasRemove = true;
                    continue;
                }

                inflater.inflate(R.layout.row_siq_card_adv, scrollContent);

                View v = scrollContent.getChildAt(index++);

                final TextView label = ((TextView) v.findViewById(R.id.title));
                label.setTypeface(CBFont.TYPEFACE.museoSans300());
                label.setText(R.string.add_job);

                final TextView text = ((TextView) v.findViewById(R.id.subtitle));
                text.setTypeface(CBFont.TYPEFACE.museoSans500());

                // Additions show the suggested title and company on separate lines, while other
                // non-removal operations show the current values struck through. For example,
                // title "CTO" with company "" gives just "CTO", with no newline.
                if (ADD.equals(item.suggestionOperation)) {
                    String title = "";
                    String company = "";

                    if (!toRemoveTitles.contains(item.titleSuggestedValue)) {
                        title = item.titleSuggestedValue;
                    }
                    if (!toRemoveCompanies.contains(item.companySuggestedValue)) {
                        company = item.companySuggestedValue;
                    }


                    text.setText(title + ((!CBUtil.isEmpty(title) && !CBUtil.isEmpty(company)) ? "\n" : "") + company);
                } else {
                    text.setText(CBFont.getStrikethrough(item.titleCurrentValue + ((!CBUtil.isEmpty(item.titleCurrentValue) && !CBUtil.isEmpty(item.companyCurrentValue)) ? "\n" : "") + item.companyCurrentValue));
                }

                final CheckBox cb = ((CheckBox) v.findViewById(R.id.checkbox));
                // A tick only changes _checkedCount and the label. The contact is not touched
                // until updateContactBean runs on save.
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        if (checked) {
                            _checkedCount++;
                            label.setText(R.string.add_job);
                        } else {
                            _checkedCount--;
                            label.setText(R.string.dont_add_job);
                        }
                    }
                });

                // Tapping anywhere on the row flips the checkbox, which fires the listener above.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cb.setChecked(!cb.isChecked());
                    }
                });

                // updateContactBean searches for this tag to read the row's tick later.
                cb.setTag(item);
                _checkedCount++;
            }
        }

        /*
         * Emails
         */
        if (suggestion.emails != null && suggestion.emails.size() > 0) {
            for (final CBSuggestionEmailBean item : suggestion.emails) {
                // An email that is not an addition only marks that the removal group is needed;
                // its row is added further down.
                if (!ADD.equals(item.suggestionOperation)) {
                    hasMultiEmail = true;
                    continue;
                }

                inflater.inflate(R.layout.row_siq_card_adv, scrollContent);

                View v = scrollContent.getChildAt(index++);

                final TextView label = ((TextView) v.findViewById(R.id.title));
                label.setTypeface(CBFont.TYPEFACE.museoSans300());
                label.setText(R.string.add_email);

                final TextView text = ((TextView) v.findViewById(R.id.subtitle));
                text.setTypeface(CBFont.TYPEFACE.museoSans500());
                text.setText(item.suggestedValue);

                final CheckBox cb = ((CheckBox) v.findViewById(R.id.checkbox));
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        if (checked) {
                            _checkedCount++;
                            label.setText(R.string.add_email);
                        } else {
                            _checkedCount--;
                            label.setText(R.string.dont_add_email);
                        }
                    }
                });

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cb.setChecked(!cb.isChecked());
                    }
                });

                cb.setTag(item);
                _checkedCount++;
            }
        }

        /*
         * Phones
         */
        if (suggestion.phones != null && suggestion.phones.size() > 0) {
            for (final CBSuggestionPhoneBean item : suggestion.phones) {
                // A phone that is not an addition only marks that the removal group is needed; its
                // row is added at the end.
                if (!ADD.equals(item.suggestionOperation)) {
                    hasMultiPhone = true;
                    continue;
                }

                inflater.inflate(R.layout.row_siq_card_adv, scrollContent);

                View v = scrollContent.getChildAt(index++);

                final TextView label = ((TextView) v.findViewById(R.id.title));
                label.setTypeface(CBFont.TYPEFACE.museoSans300());
                label.setText(R.string.add_phone);

                final TextView text = ((TextView) v.findViewById(R.id.subtitle));
                text.setTypeface(CBFont.TYPEFACE.museoSans500());

                if (ADD.equals(item.suggestionOperation)) {
                    text.setText(CBUtil.format(item.suggestedValue));
                } else {
                    text.setText(CBFont.getStrikethrough(CBUtil.format(item.currentValue)));
                }

                final CheckBox cb = ((CheckBox) v.findViewById(R.id.checkbox));
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        if (checked) {
                            _checkedCount++;
                            label.setText(R.string.add_phone);
                        } else {
                            _checkedCount--;
                            label.setText(R.string.dont_add_phone);
                        }
                    }
                });

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cb.setChecked(!cb.isChecked());
                    }
                });

                cb.setTag(item);
                _checkedCount++;
            }
        }


         // The removal group is built only when there is at least one job removal, non-addition
         // email or non-addition phone.
         if (hasRemove || hasMultiEmail || hasMultiPhone) {
            // Values of added jobs. A removal row omits any value found here, which mirrors the
            // rule applied to the addition rows above.
            ArrayList<String> toAddTitles = new ArrayList<>();
            ArrayList<String> toAddCompanies = new ArrayList<>();

            if (suggestion.jobInfos != null && suggestion.jobInfos.size() > 0) {
                for (CBSuggestionJobBean item : suggestion.jobInfos) {
                    if ("Add".equalsIgnoreCase(item.suggestionOperation)) {
                        if (!item.titleSuggestedValue.isEmpty()) {
                            toAddTitles.add(item.titleSuggestedValue);
                        }
                        if (!item.companySuggestedValue.isEmpty()) {
                            toAddCompanies.add(item.companySuggestedValue);
                        }
                    }
                }

                // Collects every removed job value not covered by an addition. If nothing is left,
                // hasRemove is cleared so the header is not shown just for job removals that would
                // produce no rows.
                String delJText = "";

                for (CBSuggestionJobBean item : suggestion.jobInfos) {
                    if ("remove".equalsIgnoreCase(item.suggestionOperation)) {
                        if (!item.titleCurrentValue.isEmpty() && !toAddTitles.contains(item.titleCurrentValue)) {
                            delJText += item.titleCurrentValue;
                        }
                        if (!item.companyCurrentValue.isEmpty() && !toAddCompanies.contains(item.companyCurrentValue)) {
                            delJText += item.companyCurrentValue;
                        }
                    }
                }

                if (CBUtil.isEmpty(delJText)) {
                    hasRemove = false;
                }
            }

            // The header is inflated once, above all removal rows, and read back through the same
            // index.
            if (hasRemove || hasMultiEmail || hasMultiPhone) {

                inflater.inflate(R.layout.row_siq_card_adv_del_head, scrollContent);
                View v = scrollContent.getChildAt(index++);

                ((TextView) v.findViewById(R.id.title)).setTypeface(CBFont.TYPEFACE.museoSans300());
                ((TextView) v.findViewById(R.id.subtitle)).setTypeface(CBFont.TYPEFACE.museoSans300());
            }


            /*
             * Jobs
             */
            if (suggestion.jobInfos != null && suggestion.jobInfos.size() > 0) {
                // Every job that is not an addition reaches this loop, with "Add" matched ignoring
                // case.
                for (final CBSuggestionJobBean item : suggestion.jobInfos) {
                    if ("Add".equalsIgnoreCase(item.suggestionOperation)) {
                        continue;
                    }

                    String title = "";
                    String company = "";

                    if (!toAddTitles.contains(item.titleCurrentValue)) {
                        title = item.titleCurrentValue;
                    }
                    if (!toAddCompanies.contains(item.companyCurrentValue)) {
                        company = item.companyCurrentValue;
                    }

                    final String text8 = title + ((!CBUtil.isEmpty(title) && !CBUtil.isEmpty(company)) ? "\n" : "") + company;

                    // Rows with nothing left to show are skipped. Their item then has no checkbox,
                    // so updateContactBean treats the removal as accepted.
                    if (CBUtil.isEmpty(text8)) {
                        continue;
                    }

                    inflater.inflate(R.layout.row_siq_card_adv_del, scrollContent);

                    View v = scrollContent.getChildAt(index++);

                    final TextView label = ((TextView) v.findViewById(R.id.title));
                    label.setTypeface(CBFont.TYPEFACE.museoSans300());
                    label.setText(R.string.del_job);

                    final TextView text = ((TextView) v.findViewById(R.id.subtitle));
                    text.setTypeface(CBFont.TYPEFACE.museoSans500());
                    text.setText(CBFont.getStrikethrough(text8));

                    final CheckBox cb = ((CheckBox) v.findViewById(R.id.checkbox));
                    // Unticking shows the value without strikethrough and switches to the keep
                    // label; ticking again restores both.
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            if (checked) {
                                _checkedCount++;
                                label.setText(R.string.del_job);
                                text.setText(CBFont.getStrikethrough(text8));
                            } else {
                                _checkedCount--;
                                label.setText(R.string.dont_del_job);
                                text.setText(text8);
                            }
                        }
                    });

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cb.setChecked(!cb.isChecked());
                        }
                    });

                    cb.setTag(item);
                    _checkedCount++;
                }
            }
            /*
         * Emails
         */
            if (suggestion.emails != null && suggestion.emails.size() > 0) {
                for (final CBSuggestionEmailBean item : suggestion.emails) {
                    if (ADD.equals(item.suggestionOperation)) {
                        continue;
                    }

                    inflater.inflate(R.layout.row_siq_card_adv_del, scrollContent);

                    View v = scrollContent.getChildAt(index++);

                    final TextView label = ((TextView) v.findViewById(R.id.title));
                    label.setTypeface(CBFont.TYPEFACE.museoSans300());
                    label.setText(R.string.del_email);

                    final TextView text = ((TextView) v.findViewById(R.id.subtitle));
                    text.setTypeface(CBFont.TYPEFACE.museoSans500());
                    text.setText(CBFont.getStrikethrough(item.currentValue));

                    // The plain value is kept so the listener can switch between struck-through
                    // and normal text.
                    final String text9 = item.currentValue;
                    final CheckBox cb = ((CheckBox) v.findViewById(R.id.checkbox));
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            if (checked) {
                                _checkedCount++;
                                label.setText(R.string.del_email);
                                text.setText(CBFont.getStrikethrough(text9));
                            } else {
                                _checkedCount--;
                                label.setText(R.string.dont_del_email);
                                text.setText(text9);
                            }
                        }
                    });

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cb.setChecked(!cb.isChecked());
                        }
                    });

                    cb.setTag(item);
                    _checkedCount++;
                }
            }
        }
    


            /*
             * Phones
             */
        if (suggestion.phones != null && suggestion.phones.size() > 0) {
            // These rows are built outside the block above, but non-addition phones always set
            // hasMultiPhone, so the header has already been inflated above them.
            for (final CBSuggestionPhoneBean item : suggestion.phones) {
                if (ADD.equals(item.suggestionOperation)) {
                    continue;
                }

                inflater.inflate(R.layout.row_siq_card_adv_del, scrollContent);

                View v = scrollContent.getChildAt(index++);

                final TextView label = ((TextView) v.findViewById(R.id.title));
                label.setTypeface(CBFont.TYPEFACE.museoSans300());
                label.setText(R.string.del_phone);

                final TextView text = ((TextView) v.findViewById(R.id.subtitle));
                text.setTypeface(CBFont.TYPEFACE.museoSans500());
                text.setText(CBFont.getStrikethrough(CBUtil.format(item.currentValue)));

                // The raw value is formatted only for display. updateContactBean matches phones on
                // the item's unformatted currentValue.
                final String text11 = item.currentValue;
                final CheckBox cb = ((CheckBox) v.findViewById(R.id.checkbox));
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        if (checked) {
                            _checkedCount++;
                            label.setText(R.string.del_phone);
                            text.setText(CBFont.getStrikethrough(CBUtil.format(text11)));
                        } else {
                            _checkedCount--;
                            label.setText(R.string.dont_del_phone);
                            text.setText(CBUtil.format(text11));
                        }
                    }
                });

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cb.setChecked(!cb.isChecked());
                    }
                });

                cb.setTag(item);
                _checkedCount++;
            }
        }


        // The filler row goes last, after every row that index tracked.
        inflater.inflate(R.layout.row_siq_filler, scrollContent);

        // Every row starts ticked, so the count at this point is also the total number of rows.
        _totalCount = _checkedCount;
    }
}
