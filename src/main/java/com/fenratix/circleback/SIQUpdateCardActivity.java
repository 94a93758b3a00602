/*
 * Shows one contact's pending update suggestions as a single card and lets the user accept them,
 * accept and then edit, reject them, delete the contact, or open an advanced screen. onCreate
 * loads the stored contact and its suggestion by the id in the "index" extra, builds the card bean
 * from a cursor, and setDetailsCard lays out highlighted additions, kept work entries,
 * struck-through removals and a separate personal card for other kept entries. Accepting merges
 * the suggestion into openedContactBean once through updateContactBean and saves it through
 * CBCrudManager; rejecting and deleting also go through CBCrudManager. Each finishing path ends in
 * removeSelectedCard, where the shared isApplyAndEdit flag decides whether the contact detail
 * screen is opened before the activity closes with RESULT_OK.
 */
package com.fenratix.circleback;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenratix.circleback.bean.CBCardContactBean;
import com.fenratix.circleback.bean.CBContactBeanUpdates;
import com.fenratix.circleback.bean.CBSuggestionBean;
import com.fenratix.circleback.bean.CBSuggestionEmailBean;
import com.fenratix.circleback.bean.CBSuggestionJobBean;
import com.fenratix.circleback.bean.CBSuggestionPhoneBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBContactJobBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.core.CBContactsManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBSuggestionData;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.data.offlinehelper.OnNetworkActions;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the "index" extra with the contact id and optionally reads a boolean "HIDE_MENU" extra,
 * which it forwards to the detail screen it opens on close.
 */
public class SIQUpdateCardActivity extends CBActivity {

    /**
     * Operation value that marks a suggestion as an addition; job suggestions compare it ignoring
     * case, email and phone suggestions compare it exactly, and every other operation value is
     * handled as a removal when merging.
     */
    private static final String ADD = "Add";
    /**
     * Matched as a substring of the lowercased entry type, so types such as "Work" or "work
     * mobile" all count as work entries and stay on the main card.
     */
    private static final String WORK = "work";

    /**
     * Set true by the accept-and-edit menu item and by the delete broadcast, set false by the
     * accept button, and read by removeSelectedCard, navigateToNextCard and the analytics
     * parameters, so it always holds the value from the most recent of those actions.
     */
    boolean isApplyAndEdit;

    private static final String SIQ = "SiQ";
    /**
     * Extra keys for the screens opened on close; both carry the local row id from
     * CBData.getContactLocalID, not the string id from the "index" extra.
     */
    public static final String KEY_CONTACT_ID = "CONTACT_ID";
    public static final String KEY_CIRCLEBACK_ID = "CIRCLEBACK_ID";
    /**
     * Suggestion for the contact id from the intent; setDetailsCard builds every suggested
     * addition and removal row from it.
     */
    CBSuggestionBean openedContactSuggestion;
    /**
     * Wrapper whose suggestionContact is the stored contact; updateContactBean edits its job,
     * email and phone lists in place, and that edited contact is what the save call sends.
     */
    CBContactBeanUpdates openedContactBean;

    /**
     * Stays true after the first merge, including after a failed save, so a retry sends the
     * already merged contact instead of applying the same additions and removals twice.
     */
    private boolean suggestionsApplied;

    /**
     * At most one dialog is tracked; hideProgress dismisses it and clears the reference.
     */
    ProgressDialog progressDialog;

    /**
     * Card bean parsed from the cursor in onCreate; its badgeCount feeds the totals in trackApply.
     */
    CBCardContactBean contact;
    LinearLayout detailsScrollContent;

    View detailsContainer;
    View detailsNav;
    View bottomNav;
    /**
     * Card view whose tag is a CBCardContactBean.CardHolder; accept and reject read the suggestion
     * from that holder, and setDetailsCard adds its rows to the holder's content layout.
     */
    View openedCard;
    /**
     * Only inflated when at least one non-work email or phone survives the removal checks in
     * setDetailsCard.
     */
    View personalCard;

    /**
     * Loads data first, then binds the header views, the overflow menu and the card, and only then
     * wires the accept and reject buttons, whose handlers read the card tag that
     * contactsDatasetChanged creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_siq_update_card);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status bar tinting needs the Window API from Lollipop on, so older devices keep the
            // default bar colour.
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorCardScreenBackground));
        }
        // The same extra is read again in removeSelectedCard to find the local row id for the
        // detail screen.
        String contactCBid = getIntent().getStringExtra("index");

        //init contact beans
        openedContactBean = new CBContactBeanUpdates();
        openedContactBean.suggestionContact = CBData.getContact(contactCBid);
        openedContactSuggestion = CBSuggestionData.getSuggestion(contactCBid);

        // A missing contact or suggestion ends the screen before any view is bound.
        if (openedContactBean.suggestionContact == null || openedContactSuggestion == null) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The cursor is closed inside parseContactsCursor, so it must not be used after that call.
        Cursor contactCursor = CBData.getInstance().getContactForSIQ(contactCBid);
        //parse contact beans
        contact = parseContactsCursor(contactCursor);

        //populate initial card for details
        TextView detailsTitle = (TextView) findViewById(R.id.siq_details_title);
        detailsTitle.setTypeface(CBFont.TYPEFACE.museoSans500());

        TextView detailsSubtitle = (TextView) findViewById(R.id.siq_details_subtitle);
        detailsSubtitle.setTypeface(CBFont.TYPEFACE.museoSans300());
        // The subtitle shows a static count kept by CBContactsManager followed by the "remaining"
        // string, for example "4 remaining" when that count is 4.
        detailsSubtitle.setText(CBContactsManager.contactsWithUpdates + " " + getResources().getString(R.string.remaining));

        detailsScrollContent = (LinearLayout) findViewById(R.id.siq_details_scroll_content);
        detailsContainer = findViewById(R.id.siq_card_details_container);

        detailsNav = findViewById(R.id.siq_details_nav);
        detailsNav.setAlpha(1.0f);
        bottomNav = findViewById(R.id.siq_bottom_nav);
        bottomNav.setAlpha(1.0f);

        View detailsScreen = findViewById(R.id.siq_details_screen);
        detailsScreen.setAlpha(1.0f);

        final View overflowButton = findViewById(R.id.overflow_button);
        overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(SIQUpdateCardActivity.this, overflowButton);
                popupMenu.inflate(R.menu.menu_popup_siq_card_detail);
                // Builds the name for the delete item from whichever parts are non-empty: first
                // "X" and last "Y" give "X Y", only last "Y" gives " Y" with a leading space, and
                // neither gives an empty name so the item reads as the delete word plus a space.
                String name = "";
                if(!CBUtil.isEmpty(openedContactBean.suggestionContact.firstName)){
                    name = name + openedContactBean.suggestionContact.firstName;
                }
                if(!CBUtil.isEmpty(openedContactBean.suggestionContact.lastName)){
                    name = name + " " + openedContactBean.suggestionContact.lastName;
                }
                popupMenu.getMenu().findItem(R.id.actionDelete).setTitle(CBFont.getMuseo500RedFont(getString(R.string.delete) + " " + name));
                popupMenu.getMenu().findItem(R.id.actionApplyUpdate).setTitle(CBFont.getMuseo500BlueFont(R.string.accept_and_edit));
                popupMenu.getMenu().findItem(R.id.actionAdvanced).setTitle(CBFont.getMuseo500BlueFont(R.string.advanced));
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Delegates to menuItemClick, whose boolean tells the popup whether the
                        // click was handled.
                        return menuItemClick(item);
                    }
                });
                popupMenu.show();
            }
        });

        // Must run after detailsScrollContent and detailsContainer are looked up, because it adds
        // the card to them and then fills the card's rows.
        contactsDatasetChanged();

        //buttons
        findViewById(R.id.button_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag makes the later removeSelectedCard open the contact detail
                // screen instead of skipping it for the edit screen.
                isApplyAndEdit = false;
                doApply();
            }
        });

        findViewById(R.id.button_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (openedContactBean == null) {
                    Toast.makeText(SIQUpdateCardActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reads the suggestion that parseContactsCursor looked up by the stored contact's
                // contactId, not the openedContactSuggestion field used for display.
                final CBSuggestionBean suggestionBean = ((CBCardContactBean.CardHolder) openedCard.getTag()).contact.suggestion;
                if (suggestionBean == null) {
                    Toast.makeText(SIQUpdateCardActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                showProgress();
                // Online and offline completion are handled the same way: record a "no" answer,
                // hide the dialog and close the card; an error only shows a message and leaves the
                // screen open for another try.
                CBCrudManager.INSTANCE.ignoreSuggestions(suggestionBean.suggestionId, suggestionBean.contactId, new OnNetworkActions() {

                    @Override
                    public void online(CBContactBean contactbean) {
                        trackApply(-1);
                        hideProgress();
                        // No code on this path resets isApplyAndEdit, so it keeps whatever value
                        // the last accept attempt set, which decides whether the detail screen
                        // opens.
                        removeSelectedCard();
                    }

                    @Override
                    public void offline() {
                        trackApply(-1);
                        hideProgress();
                        removeSelectedCard();
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(SIQUpdateCardActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
                        hideProgress();
                    }
                });
            }
        });
    }

    /**
     * @param cursor contact row for the SIQ card; closed after reading
     * @return card bean built from the given cursor
     */
    public CBCardContactBean parseContactsCursor(Cursor cursor) {
        // Expects at least one row; the moveToFirst result is not checked, so on an empty cursor
        // the column reads below throw, and only the first row is ever read.
        cursor.moveToFirst();
        CBCardContactBean cbContactBean = new CBCardContactBean();

        // parse contact info
        String first = cursor.getString(cursor.getColumnIndex("firstName"));
        String last = cursor.getString(cursor.getColumnIndex("lastName"));

        // Null name parts become empty strings so the concatenation and the isEmpty checks below
        // never see null.
        first = first == null ? "" : first;
        last = last == null ? "" : last;

        // A space is added whenever either part is non-empty, so first "X" with last "Y" gives "X
        // Y", first "X" alone gives "X " with a trailing space, and both empty give "".
        cbContactBean.name = (first + (!first.isEmpty() || !last.isEmpty() ? " " : "") + last);
        // Takes the uppercased first letter of each non-empty part: first "xa" and last "yb" give
        // "XY", and only a first name "xa" gives "X".
        cbContactBean.initials = (!first.isEmpty() ? first.substring(0, 1).toUpperCase() : "")
                + (!last.isEmpty() ? last.substring(0, 1).toUpperCase() : "");

        // The id comes from the stored contact loaded in onCreate rather than from the cursor, so
        // openedContactBean must be filled before this method runs.
        cbContactBean.cb_id = openedContactBean.suggestionContact.contactId;

        cbContactBean.organization = cursor.getString(cursor.getColumnIndex("organization"));
        cbContactBean.title = cursor.getString(cursor.getColumnIndex("title"));

        cbContactBean.badgeCount = cursor.getInt(cursor.getColumnIndex("suggestionCount"));

        // Sort order preference 0 reads the first-name sort key; any other value reads the
        // last-name sort key.
        cbContactBean.sortName = cursor.getString(CBPreferences.getContactSortOrder() == 0 ? cursor.getColumnIndex("sortKeyFirst") : cursor.getColumnIndex("sortKeyLast"));
        cbContactBean.sortDate = cursor.getLong(cursor.getColumnIndex("suggestionSortDate"));

        // This lookup is the suggestion that the accept and reject handlers later read back
        // through the card holder.
        cbContactBean.suggestion = CBSuggestionData.getSuggestion(cbContactBean.cb_id);
        cursor.close();
        return cbContactBean;
    }

    /**
     * Merges one suggestion into contactBeanUpdate.suggestionContact in place, for jobs, then
     * emails, then phones. An "Add" entry appends a new item built from the suggested values,
     * creating the list on first use; any other operation removes every existing item matching the
     * current values and is skipped when the list is null. Finally the suggestion id is stamped on
     * the contact. Calling it twice on the same contact would append the additions twice, which
     * the suggestionsApplied flag in doApply prevents.
     */
    private void updateContactBean(CBContactBeanUpdates contactBeanUpdate, CBSuggestionBean contact) {
        //Update jobs information based on the suggestions
        if (contact.jobInfos != null && contact.jobInfos.size() > 0) {
            for (CBSuggestionJobBean jobSuggestion : contact.jobInfos) {
                // Job operations compare ignoring case, so "add" and "ADD" both count as additions
                // here.
                if (ADD.equalsIgnoreCase(jobSuggestion.suggestionOperation)) {
                    if (contactBeanUpdate.suggestionContact.jobs == null) {
                        contactBeanUpdate.suggestionContact.jobs = new ArrayList<CBContactJobBean>();
                    }
                    CBContactJobBean updatedjobContactBean = new CBContactJobBean();
                    updatedjobContactBean.organization = jobSuggestion.companySuggestedValue;
                    updatedjobContactBean.title = jobSuggestion.titleSuggestedValue;
                    contactBeanUpdate.suggestionContact.jobs.add(updatedjobContactBean);
                } else {
                    if (contactBeanUpdate.suggestionContact.jobs == null) {
                        continue;
                    }
                    // The iterator's remove lets matching jobs be dropped during the scan, and
                    // every match is removed, not only the first.
                    Iterator<CBContactJobBean> jobIterator = contactBeanUpdate.suggestionContact.jobs.iterator();
                    while (jobIterator.hasNext()) {
                        CBContactJobBean contactJob = jobIterator.next();
                        //if current job and suggestion job is same then remove it from Contact details
                        if (((CBUtil.isEmpty(jobSuggestion.companyCurrentValue) && CBUtil.isEmpty(contactJob.organization)) || (jobSuggestion.companyCurrentValue != null && jobSuggestion.companyCurrentValue.equals(contactJob.organization)))
                                && ((CBUtil.isEmpty(jobSuggestion.titleCurrentValue) && CBUtil.isEmpty(contactJob.title)) || (jobSuggestion.titleCurrentValue != null && jobSuggestion.titleCurrentValue.equals(contactJob.title)))) {
                            jobIterator.remove();
                        }
                    }
                }
            }
        }

        //Update emails information based on the suggestions
        if (contact.emails != null && contact.emails.size() > 0) {
            for (CBSuggestionEmailBean emailSuggestion : contact.emails) {
                // Unlike jobs, email operations must equal "Add" exactly, so "add" is handled as a
                // removal.
                if (ADD.equals(emailSuggestion.suggestionOperation)) {
                    if (contactBeanUpdate.suggestionContact.emails == null) {
                        contactBeanUpdate.suggestionContact.emails = new ArrayList<CBEmailBean>();
                    }
                    CBEmailBean updatedEmailBean = new CBEmailBean();
                    updatedEmailBean.type = emailSuggestion.suggestedType;
                    updatedEmailBean.value = emailSuggestion.suggestedValue;
                    contactBeanUpdate.suggestionContact.emails.add(updatedEmailBean);
                } else {
                    // If existing emails is there in detail contact then remove that email from the contact list detail
                    if (contactBeanUpdate.suggestionContact.emails == null) {
                        continue;
                    }
                    Iterator<CBEmailBean> emailIterator = contactBeanUpdate.suggestionContact.emails.iterator();
                    while (emailIterator.hasNext()) {
                        CBEmailBean contactEmail = emailIterator.next();
                        //If current email is equal to suggestion email then remove it from Contacts
                        if (contactEmail.value != null && contactEmail.value.equals(emailSuggestion.currentValue)) {
                            emailIterator.remove();
                        }
                    }
                }
            }
        }

        //Update phone nos information based on the suggestions
        if (contact.phones != null && contact.phones.size() > 0) {
            for (CBSuggestionPhoneBean phoneSuggestion : contact.phones) {
                // Phone operations also use exact "Add" matching.
                if (ADD.equals(phoneSuggestion.suggestionOperation)) {
                    if (contactBeanUpdate.suggestionContact.phones == null) {
                        contactBeanUpdate.suggestionContact.phones = new ArrayList<CBPhoneBean>();
                    }
                    CBPhoneBean updatedPhoneBean = new CBPhoneBean();
                    updatedPhoneBean.type = phoneSuggestion.suggestedType;
                    updatedPhoneBean.value = phoneSuggestion.suggestedValue;
                    contactBeanUpdate.suggestionContact.phones.add(updatedPhoneBean);
                } else {
                    //If existing phone number is there in detail contact then remove that phone number from the contact list detail
                    if (contactBeanUpdate.suggestionContact.phones == null) {
                        continue;
                    }
                    Iterator<CBPhoneBean> phoneIterator = contactBeanUpdate.suggestionContact.phones.iterator();
                    while (phoneIterator.hasNext()) {
                        CBPhoneBean contactPhone = phoneIterator.next();
                        // Phones are compared on the raw stored value, so "555 0100" and "5550100"
                        // are different numbers here even if they display alike.
                        if (contactPhone.value != null && contactPhone.value.equals(phoneSuggestion.currentValue)) {
                            phoneIterator.remove();
                        }
                    }
                }
            }
        }
        //updated beans
        contactBeanUpdate.suggestionContact.suggestionId = contact.suggestionId;
    }

    /**
     * open contact details unless editing follows, then close this screen
     */
    public void removeSelectedCard() {
        // When isApplyAndEdit is false, opens the contact detail screen for the row found by the
        // string id; getContactLocalID returning -1 means no row, and then nothing is opened.
        if (!isApplyAndEdit) {
            String cbid = getIntent().getStringExtra("index");
            int idx = CBData.getInstance().getContactLocalID(cbid);
            if (idx > -1) {
                Intent intent = new Intent(this, ContactDetailActivity.class);
                intent.putExtra(KEY_CONTACT_ID, idx);
                // Forwards the caller's HIDE_MENU flag, defaulting to false, so the detail screen
                // receives the same flag this screen was launched with.
                intent.putExtra("HIDE_MENU", getIntent().getBooleanExtra("HIDE_MENU", false));
                startActivity(intent);
            }
        }
        // Always reached, so the caller sees RESULT_OK after apply, reject, delete or an advanced
        // screen result, whether or not a detail screen was started.
        setResult(RESULT_OK);
        finish();
    }

    private void contactsDatasetChanged() {
        // Builds the card view at position 0 from the parsed bean and appends it; calling this
        // again would add a second card, and setDetailsCard must follow because it reads the new
        // card's tag.
        detailsContainer.setVisibility(View.VISIBLE);
        openedCard = CBCardContactBean.getCardForContact(this, contact, 0);
        openedCard.setClickable(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        detailsScrollContent.addView(openedCard, params);

        setDetailsCard();
    }

    public void showProgress() {
        // Shows an indeterminate dialog that the user cannot cancel, so it stays until a network
        // callback or broadcast calls hideProgress.
        progressDialog = ProgressDialog.show(this, "", CBFont.getMuseo300Font(R.string.applying_message), true, false);
    }

    public void hideProgress() {
        // The null and isShowing checks let this run after the dialog is already gone, and
        // clearing the field makes later calls no-ops.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 222 is the request code the advanced item passes to startActivityForResult; only an OK
        // result from that screen closes this one, using the current isApplyAndEdit value.
        if (requestCode == 222 && resultCode == RESULT_OK) {
            removeSelectedCard();
        }
    }

    private boolean menuItemClick(MenuItem menuItem) {
        // Returns true for the three handled items so the popup treats the click as consumed, and
        // false for any other item.
        switch (menuItem.getItemId()) {

            case R.id.actionAdvanced: {
                Intent advancedIntent = new Intent(this, SIQUpdateAdvancedCardActivity.class);
                // Passes the id under the same "index" key this screen reads, so the advanced
                // screen gets the same contact.
                advancedIntent.putExtra("index", openedContactBean.suggestionContact.contactId);
                startActivityForResult(advancedIntent, 222);
                return true;
            }

            case R.id.actionApplyUpdate: {
                // Must be set before doApply, because the save callbacks and navigateToNextCard
                // read it to choose the edit screen and the analytics "type".
                isApplyAndEdit = true;
                doApply();
                return true;
            }

            case R.id.actionDelete: {
                // One listener serves both dialog buttons; only the positive button starts the
                // delete, and the negative one just lets the dialog close.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            doDelete();
                        }
                    }
                };
                new AlertDialog.Builder(this)
                        .setMessage(CBFont.getMuseo300Font(R.string.delete_message))
                        .setTitle(CBFont.getMuseo700Font(R.string.delete_title))
                        .setPositiveButton(CBFont.getMuseo300Font(R.string.delete), listener)
                        .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), listener).show();
                return true;
            }

            default:
                return false;
        }
    }


    /**
     * apply suggestions
     */
    private void doApply() {
        // Sends the suggestion saved on the card holder; the save callbacks then record a "yes"
        // answer and go through checkRateAlert, while onError shows a message and leaves the
        // screen open.
        if (openedContactBean == null) {
            Toast.makeText(this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
            return;
        }
        final CBSuggestionBean suggestionBean = ((CBCardContactBean.CardHolder) openedCard.getTag()).contact.suggestion;
        showProgress();
        // The suggestions are applied to the in-memory contact once, before the first save call,
        // and every save sends that modified contact.
        if (!suggestionsApplied) {
            updateContactBean(openedContactBean, suggestionBean);
            suggestionsApplied = true;
        }
        // Online and offline completion take the same path, so an update queued while offline
        // closes the card just like one sent to the server.
        CBCrudManager.INSTANCE.saveSuggestions(suggestionBean.suggestionId, openedContactBean.suggestionContact, new OnNetworkActions() {

            @Override
            public void online(CBContactBean contactbean) {
                trackApply(0);
                JSONObject para = new JSONObject();
                try {
                    // The analytics "type" is "save and edit" for the menu item and "save" for the
                    // accept button.
                    para.put("type", isApplyAndEdit ? "save and edit" : "save");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CBAnalytics.getInstance().addMixpanelWithParam("Update Action", para);
                hideProgress();
                // Navigation happens only after this check, either directly or from a rate dialog
                // button.
                checkRateAlert();
            }

            @Override
            public void offline() {
                trackApply(0);
                JSONObject para = new JSONObject();
                try {
                    para.put("type", isApplyAndEdit ? "save and edit" : "save");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CBAnalytics.getInstance().addMixpanelWithParam("Update Action", para);
                hideProgress();
                checkRateAlert();
            }

            @Override
            public void onError(String error) {
                // After an error suggestionsApplied stays true, so pressing accept again resends
                // the merged contact without merging a second time.
                Toast.makeText(SIQUpdateCardActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
                hideProgress();
            }
        });
    }

    private void checkRateAlert() {
        if (CBPreferences.getShowRateDialog()) {
            // Prompts only while the show flag is set and the postpone time is 0 or already past;
            // for example after "No thanks" at time T, any apply before T plus three days skips
            // straight to navigation, and a negative stored time also skips the prompt.
            if (CBPreferences.getRateVisibleEndTime() == 0 || (CBPreferences.getRateVisibleEndTime() > 0 && CBPreferences.getRateVisibleEndTime() < System.currentTimeMillis())) {
                showRateAlert();
            } else {
                navigateToNextCard();
            }
        } else {
            navigateToNextCard();
        }
    }

    private void showRateAlert() {
        // Both buttons navigate away, and the dialog is not cancelable, so the user must pick one
        // before the screen closes.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SIQUpdateCardActivity.this);
        alertDialog.setTitle(R.string.enjoying_app);
        alertDialog.setMessage(R.string.tap_on_rate_message);
        alertDialog.setPositiveButton(getResources().getString(R.string.rate), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Choosing rate turns the prompt off for good, closes this screen, and then opens
                // the store link.
                CBPreferences.setShowRateDialog(false);
                dialog.dismiss();
                navigateToNextCard();
                redirectToRate();
            }
        });
        alertDialog.setNegativeButton(getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 1000 * 60 * 60 * 24 * 3 is 259,200,000 ms, so the prompt is postponed by three
                // days from now and the show flag stays set.
                CBPreferences.setRateVisibleTime(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 3);
                dialog.dismiss();
                navigateToNextCard();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void navigateToNextCard() {
        // removeSelectedCard runs first and finishes this screen; with isApplyAndEdit set it skips
        // the detail screen, and the edit screen is started below instead.
        removeSelectedCard();
        if (isApplyAndEdit) {
            JSONObject para = new JSONObject();
            try {
                para.put("type", "edit");
                para.put("count", 1);
                para.put("view", "Detail");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CBAnalytics.getInstance().addMixpanelWithParam("contact action", para);

            // Looks up the local row id from the contact's id; both extras below carry that same
            // row id.
            int idx = CBData.getInstance().getContactLocalID(openedContactBean.suggestionContact.contactId);
            Intent intent = new Intent(this, ContactEditActivity.class);
            intent.putExtra(KEY_CONTACT_ID, idx);
            intent.putExtra(KEY_CIRCLEBACK_ID, idx);
            startActivity(intent);
        }
    }

    private void redirectToRate() {
        // Builds a view intent for the configured store link.
        Uri uri = Uri.parse(CBConfig.APP_STORE_URL);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // Only start it if some app can open the store link
        if (goToMarket.resolveActivity(getPackageManager()) != null) {
            startActivity(goToMarket);
        } else {
            // Without a matching app the user gets a short message and nothing else happens.
            Toast.makeText(this, CBFont.getMuseo300Font(R.string.no_activity_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * track apply action
     *
     * @param answer : parameter specify yes,no or notsure
     */
    private void trackApply(int answer) {
        // Maps answer 0 to "yes", -1 to "no" and any other value to "notsure", and splits
        // badgeCount into accepted and ignored; for example badgeCount 3 with answer -1 gives
        // total 3, accepted 0 and ignored 3, and "edit" follows isApplyAndEdit.
        try {
            JSONObject para = new JSONObject();
            para.put("view", "details");
            para.put("answer", answer == 0 ? "yes" : (answer == -1 ? "no" : "notsure"));
            para.put("summary", answer == 0 ? "all" : "none");
            para.put("edit", isApplyAndEdit ? "yes" : "no");
            para.put("total", contact.badgeCount);
            para.put("accepted", answer == 0 ? contact.badgeCount : 0);
            para.put("ignored", answer != 0 ? contact.badgeCount : 0);
        } catch (JSONException e) {

        }
    }

    private void doDelete() {
        if (openedContactBean == null) {
            Toast.makeText(this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
            return;
        }

        showProgress();

        // The delete call takes a list of ids; only this contact's id is put in it.
        ArrayList<String> contactIds = new ArrayList<>();
        contactIds.add(openedContactBean.suggestionContact.contactId);

        CBCrudManager.INSTANCE.deleteContact(contactIds, new OnNetworkActions() {

            @Override
            public void online(CBContactBean contactbean) {
                // Online and offline completion both keep the dialog open and wait for the
                // "broadcast_fetch_complete" local broadcast, whose receiver closes the screen;
                // only an error hides the dialog here.
                IntentFilter intentFilter = new IntentFilter("broadcast_fetch_complete");
                LocalBroadcastManager.getInstance(SIQUpdateCardActivity.this).registerReceiver(broadcastReceiver, intentFilter);
            }

            @Override
            public void offline() {
                IntentFilter intentFilter = new IntentFilter("broadcast_fetch_complete");
                LocalBroadcastManager.getInstance(SIQUpdateCardActivity.this).registerReceiver(broadcastReceiver, intentFilter);
            }

            @Override
            public void onError(String error) {
                Toast.makeText(SIQUpdateCardActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
                hideProgress();
            }
        });
    }

    private void setDetailsCard() {
        // Fills the card holder's content in this order: suggested emails, kept work emails,
        // suggested phones, kept work phones, an out-of-date header, removed jobs, removed emails,
        // removed phones and end padding. Kept non-work emails and phones go to a separate
        // personal card below the main card. Additions are read from openedContactSuggestion and
        // existing entries from openedContactBean, which updateContactBean has not changed at this
        // point because it runs only on accept.
        CBCardContactBean.CardHolder openedCardHolder = (CBCardContactBean.CardHolder) openedCard.getTag();

        //gather basic info
        List<CBSuggestionEmailBean> emailsToRemove = new ArrayList<>();
        List<CBEmailBean> emailsToAdd = new ArrayList<>();
        if (openedContactSuggestion.emails != null && openedContactSuggestion.emails.size() > 0) {
            for (CBSuggestionEmailBean email : openedContactSuggestion.emails) {
                // Any operation other than exactly "Add" puts the email in the removal list,
                // matching how updateContactBean treats emails.
                if (!ADD.equals(email.suggestionOperation)) {
                    // Non-add suggestions mark an existing email for removal
                    emailsToRemove.add(email);
                    continue;
                }
                // handle additions here
                View v = View.inflate(this, R.layout.row_siq_card, null);

                TextView title = (TextView) v.findViewById(R.id.title);
                title.setTypeface(CBFont.TYPEFACE.museoSans500());
                title.setText(email.suggestedValue);
                // The highlight background marks rows that come from suggestions rather than from
                // the stored contact.
                title.setBackgroundResource(R.drawable.siq_highlight);

                TextView label = (TextView) v.findViewById(R.id.label);
                label.setTypeface(CBFont.TYPEFACE.museoSans300());
                label.setText(email.suggestedType.toLowerCase());
                openedCardHolder.cardContent.addView(v);
            }
        }

        //add account existing email, but not to be deleted, and mark personal emails
        if (openedContactBean != null && openedContactBean.suggestionContact.emails != null) {
            for (CBEmailBean email : openedContactBean.suggestionContact.emails) {
                // Null or whitespace-only emails are not shown at all.
                if (email.value == null || email.value.trim().isEmpty()) {
                    continue;
                }
                boolean needsAdd = true;
                // Each stored email is checked against every removal suggestion by exact value; a
                // match hides it here because it is listed struck through further down.
                for (CBSuggestionEmailBean removedEmail : emailsToRemove) {
                    if (email.value != null && email.value.equals(removedEmail.currentValue)) {
                        // If email to be removed exist in the contact then don't show.
                        needsAdd = false;
                    }
                }
                if (!needsAdd) {
                    continue;
                }
                // Only types containing "work" stay on the main card; a null type or a type such
                // as "home" goes to the personal card.
                if (email.type != null && email.type.toLowerCase().contains(WORK)) {
                    View v = View.inflate(this, R.layout.row_siq_card, null);

                    TextView title = (TextView) v.findViewById(R.id.title);
                    title.setTypeface(CBFont.TYPEFACE.museoSans500());
                    title.setText(email.value);

                    TextView label = (TextView) v.findViewById(R.id.label);
                    label.setTypeface(CBFont.TYPEFACE.museoSans300());
                    label.setText(email.type.toLowerCase());
                    openedCardHolder.cardContent.addView(v);
                } else {
                    emailsToAdd.add(email);
                }
            }
        }

        //phone numbers, same logic as emailsToAdd
        List<CBSuggestionPhoneBean> phonesToRemove = new ArrayList<>();
        List<CBPhoneBean> phonesToAdd = new ArrayList<>();
        if (openedContactSuggestion.phones != null && openedContactSuggestion.phones.size() > 0) {
            for (CBSuggestionPhoneBean phone : openedContactSuggestion.phones) {
                // Same split as emails: anything other than exactly "Add" is listed as a removal.
                if (!ADD.equals(phone.suggestionOperation)) {
                    phonesToRemove.add(phone);
                    continue;
                }
                View v = View.inflate(this, R.layout.row_siq_card, null);
                TextView title = (TextView) v.findViewById(R.id.title);
                title.setTypeface(CBFont.TYPEFACE.museoSans500());
                // CBUtil.format is applied only for display; the matching against removal
                // suggestions uses raw values.
                title.setText(CBUtil.format(phone.suggestedValue));
                title.setBackgroundResource(R.drawable.siq_highlight);

                TextView label = (TextView) v.findViewById(R.id.label);
                label.setTypeface(CBFont.TYPEFACE.museoSans300());
                label.setText(phone.suggestedType.toLowerCase());
                openedCardHolder.cardContent.addView(v);
            }
        }

        //add existing phone numbers, but not to be deleted, and mark personal numbers
        if (openedContactBean != null && openedContactBean.suggestionContact.phones != null) {
            for (CBPhoneBean phone : openedContactBean.suggestionContact.phones) {
                // Blank phone values are skipped, as for emails.
                if (phone.value == null || phone.value.trim().isEmpty()) {
                    continue;
                }
                boolean needsAdd = true;
                for (CBSuggestionPhoneBean removedPhone : phonesToRemove) {
                    if (phone.value != null && phone.value.equals(removedPhone.currentValue)) {
                        // If phone number to be removed exist in the contact then don't show.
                        needsAdd = false;
                    }
                }
                if (!needsAdd) {
                    continue;
                }
                if (phone.type != null && phone.type.toLowerCase().contains(WORK)) {
                    // Show work phones on the main card and other phones in the personal section
                    View v = View.inflate(this, R.layout.row_siq_card, null);
                    TextView title = (TextView) v.findViewById(R.id.title);
                    title.setTypeface(CBFont.TYPEFACE.museoSans500());
                    title.setText(CBUtil.format(phone.value));

                    TextView label = (TextView) v.findViewById(R.id.label);
                    label.setTypeface(CBFont.TYPEFACE.museoSans300());
                    label.setText(phone.type.toLowerCase());
                    openedCardHolder.cardContent.addView(v);
                } else {
                    phonesToAdd.add(phone);
                }
            }
        }

        //collect added job titles and companies, and jobs to remove
        List<CBSuggestionJobBean> jobsToRemove = new ArrayList<>();
        List<String> newTitles = new ArrayList<>();
        List<String> newCompanies = new ArrayList<>();
        if (openedContactSuggestion.jobInfos != null) {
            // Check if there is any update jobs record
            for (CBSuggestionJobBean job : openedContactSuggestion.jobInfos) {
                // Job additions are collected only as title and company strings, which later hide
                // a struck-through part that reappears unchanged.
                if (ADD.equalsIgnoreCase(job.suggestionOperation)) {
                    if (!job.titleSuggestedValue.isEmpty()) {
                        newTitles.add(job.titleSuggestedValue);
                    }
                    if (!job.companySuggestedValue.isEmpty()) {
                        newCompanies.add(job.companySuggestedValue);
                    }
                }
                // Only a "remove" operation, in any case, puts a job in the removal list; a job
                // operation that is neither "Add" nor "remove" adds no row here.
                if ("remove".equalsIgnoreCase(job.suggestionOperation)) {
                    jobsToRemove.add(job);
                }
            }
        }

        //determine sections needed
        boolean markDeleted = jobsToRemove.size() > 0 || emailsToRemove.size() > 0 || phonesToRemove.size() > 0;
        View deletedHeader = null;

        if (markDeleted) {
            deletedHeader = View.inflate(this, R.layout.row_siq_card_div, null);
            TextView title = (TextView) deletedHeader.findViewById(R.id.out_of_date);
            title.setTypeface(CBFont.TYPEFACE.museoSans500());
            openedCardHolder.cardContent.addView(deletedHeader);
        }

        // Stays true until a removed job row is actually added to the card.
        boolean noRemovedJobs = true;
        for (CBSuggestionJobBean remove : jobsToRemove) {
            View v = View.inflate(this, R.layout.row_siq_card_deleted_job, null);
            TextView listingTitle = (TextView) v.findViewById(R.id.title);
            listingTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
            listingTitle.setText(CBFont.getStrikethrough(remove.titleCurrentValue));
            boolean removeTitle = true;
            // The title line is dropped when the current title is blank or, after trimming, equals
            // a suggested title; for example a current "Lead " with a suggested "Lead" hides the
            // struck-through title.
            if (remove.titleCurrentValue != null && (remove.titleCurrentValue.trim().isEmpty() || newTitles.contains(remove.titleCurrentValue.trim()))) {
                ((LinearLayout) v.findViewById(R.id.deleted_card_content)).removeView(listingTitle);
                removeTitle = false;
            }

            TextView listingComp = (TextView) v.findViewById(R.id.company);
            listingComp.setTypeface(CBFont.TYPEFACE.museoSans500());
            listingComp.setText(CBFont.getStrikethrough(remove.companyCurrentValue));
            boolean removeCompany = true;
            // The company line follows the same rule, comparing the trimmed current company with
            // the suggested companies.
            if (remove.companyCurrentValue != null && (remove.companyCurrentValue.trim().isEmpty() || newCompanies.contains(remove.companyCurrentValue.trim()))) {
                ((LinearLayout) v.findViewById(R.id.deleted_card_content)).removeView(listingComp);
                removeCompany = false;
            }

            TextView label = (TextView) v.findViewById(R.id.label);
            label.setTypeface(CBFont.TYPEFACE.museoSans300());
            // The label names what is actually removed: both parts, only the company, only the
            // title, or no label when neither remains.
            if (removeCompany && removeTitle) {
                label.setText(R.string.comp_and_job);
            } else if (removeCompany) {
                label.setText(R.string.comp_only);
            } else if (removeTitle) {
                label.setText(R.string.title_only);
            } else {
                ((LinearLayout) v.findViewById(R.id.deleted_card_content)).removeView(label);
            }
            // A job whose title and company both reappear among the suggested values produces no
            // row at all.
            if (removeCompany || removeTitle) {
                openedCardHolder.cardContent.addView(v);
                noRemovedJobs = false;
            }
        }

        // Drop the header when nothing ends up listed under it
        if (deletedHeader != null && noRemovedJobs && emailsToRemove.size() == 0 && phonesToRemove.size() == 0) {
            openedCardHolder.cardContent.removeView(deletedHeader);
        }

        //build details from here
        for (CBSuggestionEmailBean remove : emailsToRemove) {
            View v = View.inflate(this, R.layout.row_siq_card_deleted, null);
            TextView listedTitle = (TextView) v.findViewById(R.id.title);
            listedTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
            listedTitle.setText(CBFont.getStrikethrough(remove.currentValue));

            TextView label = (TextView) v.findViewById(R.id.label);
            label.setTypeface(CBFont.TYPEFACE.museoSans300());
            label.setText(R.string.delete_email);
            openedCardHolder.cardContent.addView(v);
        }

        for (CBSuggestionPhoneBean remove : phonesToRemove) {
            View v = View.inflate(this, R.layout.row_siq_card_deleted, null);
            TextView listedTitle = (TextView) v.findViewById(R.id.title);
            listedTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
            // The current value is formatted before the strikethrough, so removed phones look like
            // the other phone rows.
            listedTitle.setText(CBFont.getStrikethrough(CBUtil.format(remove.currentValue)));

            TextView label = (TextView) v.findViewById(R.id.label);
            label.setTypeface(CBFont.TYPEFACE.museoSans300());
            label.setText(R.string.delete_phone);
            openedCardHolder.cardContent.addView(v);
        }

        // The padding follows markDeleted, the same flag that decided whether the header was
        // inflated.
        if (markDeleted) {
            //add some padding at end for UX
            View emptyView = View.inflate(this, R.layout.row_siq_card_empty, null);
            openedCardHolder.cardContent.addView(emptyView);
        }

        //show hidden section if needed
        boolean hasHidden = emailsToAdd.size() > 0 || phonesToAdd.size() > 0;

        //separate section
        if (hasHidden) {
            personalCard = View.inflate(this, R.layout.card_siq_personal, null);
            TextView personalTitle = (TextView) personalCard.findViewById(R.id.personal_info);
            personalTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
            TextView personalSubTitle = (TextView) personalCard.findViewById(R.id.personal_info_sub);
            personalSubTitle.setTypeface(CBFont.TYPEFACE.museoSans300Italic());
            // Setting the transition before adding the personal card makes its appearance animate
            // inside the scroll content.
            detailsScrollContent.setLayoutTransition(new LayoutTransition());
            detailsScrollContent.addView(personalCard);

            // Personal entries go into the personal card's own content layout, not into the main
            // card.
            LinearLayout contentToShow = (LinearLayout) personalCard.findViewById(R.id.main_card_content);

            for (CBEmailBean needsAdd : emailsToAdd) {
                View v = View.inflate(this, R.layout.row_siq_card, null);

                TextView title = (TextView) v.findViewById(R.id.title);
                title.setTypeface(CBFont.TYPEFACE.museoSans500());
                title.setText(needsAdd.value);

                TextView label = (TextView) v.findViewById(R.id.label);
                label.setTypeface(CBFont.TYPEFACE.museoSans300());
                // A null type shows an empty label instead of failing on toLowerCase.
                label.setText(needsAdd.type == null ? "" : needsAdd.type.toLowerCase());
                contentToShow.addView(v);
            }
            for (CBPhoneBean needsAdd : phonesToAdd) {
                View v = View.inflate(this, R.layout.row_siq_card, null);

                TextView title = (TextView) v.findViewById(R.id.title);
                title.setTypeface(CBFont.TYPEFACE.museoSans500());
                title.setText(CBUtil.format(needsAdd.value));

                TextView label = (TextView) v.findViewById(R.id.label);
                label.setTypeface(CBFont.TYPEFACE.museoSans300());
                label.setText(needsAdd.type == null ? "" : needsAdd.type.toLowerCase());
                contentToShow.addView(v);
            }
        }
    }

    /**
     * Registered only by doDelete's online and offline callbacks; it unregisters itself on the
     * first matching broadcast, so each delete closes the screen once.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("broadcast_fetch_complete")) {
                LocalBroadcastManager.getInstance(SIQUpdateCardActivity.this).unregisterReceiver(broadcastReceiver);
                hideProgress();
                // Setting the flag makes removeSelectedCard skip opening the detail screen for the
                // contact that was just deleted before it finishes with RESULT_OK.
                isApplyAndEdit = true;
                removeSelectedCard();
            }
        }
    };
}
