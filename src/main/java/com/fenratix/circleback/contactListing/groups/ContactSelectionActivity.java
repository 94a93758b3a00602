/*
 * Shows a multi-select contact list and applies the chosen action to the checked rows: create a
 * group, update a group, pass a menu choice back to the caller, or invite contacts to a shared
 * group by email. Intent extras set the mode, and setupList picks the cursor and the bottom-button
 * label for it. An AlphabetIndexer is built over the same cursor and drives the section headers.
 * The ListView's checked positions are the single record of the selection; getSelectedIds turns
 * them into contact ids on demand. The shared cursor therefore lives as long as the activity and
 * is closed only in onDestroy.
 */
package com.fenratix.circleback.contactListing.groups;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import com.fenratix.circleback.R;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.groups.GroupBean;
import com.fenratix.circleback.bean.groups.PostGroupShare;
import com.fenratix.circleback.contactListing.drawer.ItemType;
import com.fenratix.circleback.contactListing.groups.creation.GroupManager;
import com.fenratix.circleback.contactListing.groups.creation.OnGroupUpdated;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.databinding.ActivityContactSelectionBinding;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactSelectionActivity extends AppCompatActivity {

    public static final int REQUEST_CODE_CONTACTS_SELECTION = 20;
    private ActivityContactSelectionBinding mBinding;
    /**
     * Stays empty unless the screen is opened from options; every favorite, archive and group
     * comparison below is made against this value.
     */
    private String groupId = "";
    private boolean isFromOptions;
    /**
     * True only when opened from options with ItemType.GROUP; it selects the group cursors in
     * setupList and routes the bottom button to updateContacts.
     */
    private boolean isGroup;
    private ItemType itemType = ItemType.ALL_CONTACTS;
    /**
     * Shared by the adapter, getSelectedIds and shareGroup; the last two move its position, so any
     * reader must seek before reading a row.
     */
    private Cursor mCursor;
    private boolean isAllSelected;
    /**
     * Kept in step by the row click listener only, not recomputed from the list; the preselect
     * loop relies on each simulated click adding one.
     */
    private int checkedCount;
    private ProgressDialog progressDialog;
    /**
     * Passed through unchanged to the group update calls, and in setupList it switches the cursor
     * from the group's members to getContactsWithoutGroup.
     */
    private boolean isForGroup;
    /**
     * Share mode: rows without an email cannot be checked, and the bottom button calls shareGroup;
     * its styling in setupList applies only when isGroup is also true.
     */
    private boolean fromMyGroup;
    // alphabet is the string that we build the indexer from
    private static final String alphabet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Built in setupList before the adapter is created, because newView and getItemViewType call
     * it for the very first rows.
     */
    private AlphabetIndexer indexer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_contact_selection);
        mBinding.title.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.count.setTypeface(CBFont.TYPEFACE.museoSans300());
        mBinding.cancel.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.done.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.textOptional.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.more.setEnabled(false);
        mBinding.textOptional.setEnabled(false);
        // groupId and itemType are read only in options mode; otherwise groupId stays empty and
        // itemType keeps ALL_CONTACTS, which falls to the default cursor.
        isFromOptions = getIntent().getBooleanExtra("fromOptions", false);
        if (isFromOptions) {
            groupId = getIntent().getStringExtra("groupId");
            itemType = (ItemType) getIntent().getSerializableExtra("itemType");
            isGroup = itemType == ItemType.GROUP;
        }
        isForGroup = getIntent().getBooleanExtra("isForGroup", false);
        // The done button (create a group) and the cancel button plus bottom bar (act on an
        // existing list) never show at the same time.
        mBinding.done.setVisibility(isFromOptions ? View.GONE : View.VISIBLE);
        mBinding.cancel.setVisibility(isFromOptions ? View.VISIBLE : View.GONE);
        mBinding.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The extra is read only when present, so a missing key leaves the field at its default.
        if (getIntent().hasExtra("fromMyGroup"))
            fromMyGroup = getIntent().getBooleanExtra("fromMyGroup", false);

        if (getIntent().hasExtra("everyoneSelected"))
            isAllSelected = getIntent().getBooleanExtra("everyoneSelected", false);
        mBinding.title.setText(isFromOptions ? "Select Contacts" : "Add Contacts");
        mBinding.bottomBar.setVisibility(isFromOptions ? View.VISIBLE : View.GONE);
        if (fromMyGroup)
            mBinding.title.setText(getResources().getString(R.string.share_with));
        mBinding.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMore(v);
            }
        });

        String groupName = getIntent().getStringExtra("groupName");
        String groupColor = getIntent().getStringExtra("groupColor");
        // Must run before the click listener and the preselect loop below, since both go through
        // the adapter it installs.
        setupList();
        // Captured for the listener; groupId is not reassigned after this point, so the copy
        // matches the field.
        final String finalGroupId = groupId;
        mBinding.textOptional.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Share mode wins over group mode; a plain list with no group sends the selection
                // to AddToGroupActivity.
                if (fromMyGroup)
                    shareGroup();
                else if (isGroup)
                    updateContacts(isForGroup, finalGroupId);
                else
                    addToAGroup();
            }
        });
        mBinding.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ListViewAdapter.ViewHolder viewHolder = (ListViewAdapter.ViewHolder) view.getTag();
                // Together with the text that bindView writes into the subtitle, this test blocks
                // selection of contacts that have no email when in share mode, and keeps the row
                // unchecked.
                if (fromMyGroup && (!fromMyGroup || viewHolder.subtitle.getText().equals(getResources().getString(R.string.no_emails_found)))) {
                    viewHolder.checkBox.setChecked(false);
                    mBinding.listView.setItemChecked(position, false);
                    return;
                }
                // The checkbox state is the source of the toggle; bindView restores it from
                // isItemChecked, so recycled rows start from the list's true state.
                boolean isChecked = !viewHolder.checkBox.isChecked();
                viewHolder.checkBox.setChecked(isChecked);
                mBinding.listView.setItemChecked(position, isChecked);
                checkedCount += (isChecked ? 1 : -1);
                // At zero selections the bar fades to half opacity and its actions are disabled,
                // so none of them runs with an empty id list.
                mBinding.bottomBar.setAlpha(checkedCount > 0 ? 1.0f : 0.5f);
                mBinding.more.setEnabled(checkedCount > 0);
                mBinding.textOptional.setEnabled(checkedCount > 0);
                mBinding.count.setText(checkedCount + " Selected");
            }
        });
        // Preselects every row by simulating a click on a freshly bound view of each position;
        // each view starts unchecked, so every click checks it and adds one. In share mode, rows
        // showing the no-email subtitle are skipped by the guard above.
        if (isAllSelected) {
            for (int i = 0; i < mBinding.listView.getAdapter().getCount(); i++) {
                mBinding.listView.performItemClick(mBinding.listView.getAdapter().getView(i, null, null), i, mBinding.listView.getAdapter().getItemId(i));
            }
        }
        // Set again after the loop so that the label also reads 0 Selected when nothing is
        // preselected.
        mBinding.count.setText(checkedCount + " Selected");
        mBinding.done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createGroup(groupName, groupColor);
            }
        });
    }

    /**
     * Picks the cursor for the mode and sets the bottom-button label, then builds the indexer and
     * adapter on that cursor.
     */
    private void setupList() {
        mCursor = null;
        if (isGroup) {
            if (!isForGroup) {
                // For an existing group, the button label depends on whether the group is the
                // favorites group, the archive group, or an ordinary one shown in red as a
                // removal.
                if (CBPreferences.getGroupFavoriteId().equalsIgnoreCase(groupId)) {
                    mBinding.textOptional.setText("Remove from Favorites");
                } else if (CBPreferences.getGroupArchiveId().equalsIgnoreCase(groupId)) {
                    mBinding.textOptional.setText("Unarchive Group");
                } else {
                    mBinding.textOptional.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_bottom_option_red));
                    mBinding.textOptional.setText("Remove from group");
                    mBinding.textOptional.setTextColor(Color.parseColor("#F35555"));
                }
                mCursor = CBData.getInstance().getContactsByGroupId(groupId, "");
            } else {
                // When adding into a group, the popup menu is hidden and the list holds the cursor
                // from getContactsWithoutGroup.
                mBinding.more.setVisibility(View.GONE);
                mCursor = CBData.getInstance().getContactsWithoutGroup(groupId);
            }
            // Applied after the branch above, so share styling replaces the red removal look.
            if (fromMyGroup) {
                mBinding.more.setVisibility(View.GONE);
                mBinding.textOptional.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_bottom_option));
                mBinding.textOptional.setTextColor(Color.WHITE);
                mBinding.textOptional.setVisibility(View.VISIBLE);
                mBinding.textOptional.setText(getResources().getString(R.string.share));
            }
        } else {
            // Non-group lists choose their source by itemType; the empty first arguments are
            // passed to CBData as given.
            switch (itemType) {
                case MY_CONTACTS:
                    mCursor = CBData.getInstance().getMyContactsWithoutShare("");
                    break;
                case SCANNED_CARDS:
                    mCursor = CBData.getInstance().getScannedContacts("", 0);
                    break;
                case EMAIL_CAPTURES:
                    mCursor = CBData.getInstance().getEmailSigContacts("", 0);
                    break;
                default:
                    mCursor = CBData.getInstance().getAllContactsWithoutShare();
                    break;
            }
        }


        // The section column follows the sort preference: 0 uses sortKeyFirst, anything else uses
        // sortKeyLast, so headers agree with the name that bindView makes bold.
        indexer = new AlphabetIndexer(mCursor,
                mCursor.getColumnIndex(CBPreferences.getContactSortOrder() == 0 ? "sortKeyFirst" : "sortKeyLast"), alphabet);
        mBinding.listView.setDivider(null);
        // Multiple-choice mode makes getCheckedItemPositions track each row independently;
        // getSelectedIds depends on it.
        mBinding.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mBinding.listView.setAdapter(new ListViewAdapter(this, mCursor, 0));

    }

    private void addToAGroup() {
        // The result comes back to onActivityResult under request code 12.
        Intent intent = new Intent(this, AddToGroupActivity.class);
        intent.putExtra("ids", getSelectedIds());
        startActivityForResult(intent, 12);
    }

    /**
     * Builds the overflow menu for an existing list. Most actions are not performed here; they are
     * returned to the caller as an optionType plus the selected ids.
     */
    private void showMore(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_listing_options, popupMenu.getMenu());
        MenuItem archiveItem = popupMenu.getMenu().findItem(R.id.actionArchive);
        MenuItem favoriteItem = popupMenu.getMenu().findItem(R.id.actionFavorite);
        MenuItem addToGroupItem = popupMenu.getMenu().findItem(R.id.actionAddToGroup);
        // Archive is hidden inside the archive group and favorite inside the favorites group;
        // add-to-group shows only in one of those two.
        archiveItem.setVisible(!CBPreferences.getGroupArchiveId().equalsIgnoreCase(groupId));
        favoriteItem.setVisible(!CBPreferences.getGroupFavoriteId().equalsIgnoreCase(groupId));
        addToGroupItem.setVisible(CBPreferences.getGroupArchiveId().equalsIgnoreCase(groupId) || CBPreferences.getGroupFavoriteId().equalsIgnoreCase(groupId));
        MenuItem menuDelete = popupMenu.getMenu().findItem(R.id.actionDelete);
        SpannableString spannableString=new SpannableString("Delete Contacts");
        spannableString.setSpan(new ForegroundColorSpan(Color.RED),0,spannableString.length(),0);
        menuDelete.setTitle(spannableString);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.actionAddToGroup)
                    addToAGroup();
                else {
                    // The result always carries the ids; an item id not listed in the switch
                    // returns them without an optionType.
                    Intent intent = new Intent();
                    intent.putExtra("ids", getSelectedIds());
                    switch (item.getItemId()) {
                        case R.id.actionArchive: {
                            intent.putExtra("optionType", "optionArchive");
                        }
                        break;
                        case R.id.actionFavorite: {
                            intent.putExtra("optionType", "optionFavorite");
                        }
                        break;
                        case R.id.actionDelete: {
                            intent.putExtra("optionType", "optionDelete");
                        }
                        break;
                        case R.id.actionMerge: {
                            intent.putExtra("optionType", "optionMerge");
                        }
                        break;
                    }
                    // -1 is RESULT_OK.
                    setResult(-1, intent);
                    finish();
                }
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the AddToGroupActivity request is handled, and resultCode is not checked.
        if (requestCode == 12) {
            // With no data, the screen closes with RESULT_OK and no group; otherwise the selection
            // is added to the group id that came back.
            if (data == null) {
                setResult(-1, data);
                finish();
            } else
                addContacts(data.getStringExtra("groupId"));
        }

    }


    /**
     * Sends the selection to one of three GroupManager calls, chosen by comparing groupId with the
     * stored favorites and archive ids. Success and offline both close with RESULT_OK; failure
     * closes without setting a result.
     */
    private void updateContacts(boolean isForGroup, String groupId) {
        showProgress("Updating contacts...");
        // Favorites group: the analytics event is recorded as unfavorite, and only on success.
        if (CBPreferences.getGroupFavoriteId().equalsIgnoreCase(groupId)) {
            GroupManager.INSTANCE.updateFavorites(isForGroup, getSelectedIds(), new OnGroupUpdated() {
                @Override
                public void onSuccess(String value) {
                    hideProgress();
                    JSONObject contactACObj = new JSONObject();
                    try {
                        contactACObj.put("type", "unfavorite");
                        contactACObj.put("view", "list");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CBAnalytics.getInstance().addMixpanelWithParam("contact action", contactACObj);

                    // A null intent: the caller learns only that something changed.
                    setResult(-1, null);
                    ContactSelectionActivity.this.finish();
                }

                // No setResult here, so the caller receives the default result, RESULT_CANCELED,
                // and does not refresh.
                @Override
                public void onFailed(String value) {
                    hideProgress();
                    ContactSelectionActivity.this.finish();
                }

                @Override
                public void onOffline(String value) {
                    hideProgress();
                    setResult(-1, null);
                    ContactSelectionActivity.this.finish();
                }
            });
        } else if (CBPreferences.getGroupArchiveId().equalsIgnoreCase(groupId)) {
            // Archive group: same flow as favorites, with the analytics type unarchive.
            GroupManager.INSTANCE.updateArchives(isForGroup, getSelectedIds(), new OnGroupUpdated() {
                @Override
                public void onSuccess(String value) {
                    hideProgress();
                    JSONObject contactACObj = new JSONObject();
                    try {
                        contactACObj.put("type", "unarchive");
                        contactACObj.put("view", "list");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CBAnalytics.getInstance().addMixpanelWithParam("contact action", contactACObj);
                    setResult(-1, null);
                    ContactSelectionActivity.this.finish();
                }

                @Override
                public void onFailed(String value) {
                    hideProgress();
                    ContactSelectionActivity.this.finish();
                }

                @Override
                public void onOffline(String value) {
                    hideProgress();
                    setResult(-1, null);
                    ContactSelectionActivity.this.finish();
                }
            });
        } else {
            // Any other group: the isForGroup flag and groupId go straight to updateGroupContacts,
            // with no analytics event.
            GroupManager.INSTANCE.updateGroupContacts(isForGroup, groupId, getSelectedIds(), new OnGroupUpdated() {
                @Override
                public void onSuccess(String value) {
                    hideProgress();
                    setResult(-1, null);
                    ContactSelectionActivity.this.finish();
                }

                @Override
                public void onFailed(String value) {
                    hideProgress();
                    ContactSelectionActivity.this.finish();
                }

                @Override
                public void onOffline(String value) {
                    hideProgress();
                    setResult(-1, null);
                    ContactSelectionActivity.this.finish();
                }
            });
        }
    }

    /**
     * Adds the current selection to the group picked in AddToGroupActivity; the flag is always
     * true here, whatever isForGroup holds.
     */
    private void addContacts(String groupId) {
        showProgress("Adding contacts...");
        GroupManager.INSTANCE.updateGroupContacts(true, groupId, getSelectedIds(), new OnGroupUpdated() {
            @Override
            public void onOffline(String id) {
                hideProgress();
                setResult(-1, null);
                finish();
            }

            @Override
            public void onSuccess(String s) {
                hideProgress();
                setResult(-1, null);
                finish();
            }

            @Override
            public void onFailed(String s) {
                hideProgress();
                finish();
            }
        });
    }

    /**
     * Maps checked positions to contactId values in ascending position order, moving mCursor as a
     * side effect.
     */
    private ArrayList<String> getSelectedIds() {
        ArrayList<String> ids = new ArrayList<>();
        // The array also keeps positions that were checked and then unchecked, with value false,
        // hence the valueAt test. Example: check rows 0 and 3, then uncheck 3 gives {0:true,
        // 3:false}, which returns one id.
        SparseBooleanArray checked = mBinding.listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                // The list position equals the cursor row because the adapter binds rows straight
                // from this cursor with no filtering.
                mCursor.moveToPosition(checked.keyAt(i));
                ids.add(mCursor.getString(mCursor.getColumnIndex("contactId")));
            }
        }
        return ids;
    }

    /**
     * Two-step creation: the group is created first, then the selection is added under the id that
     * comes back. The caller receives title, count and groupId extras.
     */
    private void createGroup(final String name, final String color) {
        showProgress("Creating group " + name);
        GroupManager.INSTANCE.createGroup(name, color, new OnGroupUpdated() {
            @Override
            public void onSuccess(String id) {
                // getSelectedIds is called again when the callback runs, so it reads the list's
                // checked state at that moment.
                GroupManager.INSTANCE.addContactsToGroup(id, getSelectedIds(), new OnGroupUpdated() {
                    @Override
                    public void onSuccess(String s) {
                        JSONObject contactACObj = new JSONObject();
                        try {
                            contactACObj.put("type", "create");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        CBAnalytics.getInstance().addMixpanelWithParam("Group Action", contactACObj);
                        hideProgress();
                        Intent intent = new Intent();
                        intent.putExtra("title", name);
                        intent.putExtra("count", String.valueOf(getSelectedIds().size()));
                        // On online success the id passed to the add callback is returned; the
                        // offline branch below returns the id from the create step.
                        intent.putExtra("groupId", s);
                        setResult(-1, intent);
                        finish();
                    }

                    @Override
                    public void onFailed(String s) {
                        hideProgress();
                        // The add step failed after the group was created; the screen stays open
                        // with the message shown.
                        Toast.makeText(ContactSelectionActivity.this, s, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onOffline(String s) {
                        hideProgress();
                        Intent intent = new Intent();
                        intent.putExtra("title", name);
                        intent.putExtra("count", String.valueOf(getSelectedIds().size()));
                        intent.putExtra("groupId", id);
                        setResult(-1, intent);
                        finish();
                    }
                });
            }

            // Creation failed: only the dialog is dismissed, the screen stays open, and no message
            // is shown.
            @Override
            public void onFailed(String value) {
                hideProgress();
            }

            // Offline creation writes the memberships locally through CBData instead of calling
            // addContactsToGroup, then returns the same extras as success.
            @Override
            public void onOffline(String id) {
                CBData.getInstance().addContactsByGroupId(id,getSelectedIds());
                hideProgress();
                Intent intent = new Intent();
                intent.putExtra("title", name);
                intent.putExtra("count", String.valueOf(getSelectedIds().size()));
                intent.putExtra("groupId", id);
                setResult(-1, intent);
                finish();
            }
        });
    }

    public void showProgress(String title) {
        // Indeterminate and not cancelable, so the user cannot dismiss it while a request runs;
        // each call replaces the field.
        progressDialog = ProgressDialog.show(this, "", CBFont.getMuseo300Font(title), true, false);
    }

    /**
     * Safe to call more than once: the field is cleared after dismissing, and callbacks that
     * finish or stay open all call this first.
     */
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onDestroy() {
        // The cursor belongs to the activity rather than the adapter, so it is closed here, after
        // the list can no longer bind rows.
        if (mCursor != null && !mCursor.isClosed())
            mCursor.close();
        super.onDestroy();
    }

    /**
     * Binds each cursor row to a contact row; the first row of each alphabet section uses a
     * separate layout that carries a header.
     */
    public class ListViewAdapter extends CursorAdapter implements SectionIndexer {

        private final LayoutInflater cursorInflater;

        @SuppressWarnings("deprecation")
        public ListViewAdapter(Context ctx, Cursor cursor, int flags) {
            super(ctx, cursor, flags);
            cursorInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, final Context ctx, Cursor cursor) {
            // Title rules: with no names, the organization is shown bold, or failing that the
            // first stored email, and the subtitle is cleared. With one name, that name is bold.
            // With both, the sort-order name is bold and the subtitle holds the organization.
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
            String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
            String org = cursor.getString(cursor.getColumnIndex("organization"));
            String firstText = "", lastText = "";
            if (firstName != null)
                firstText = firstName.trim();
            if (lastName != null)
                lastText = lastName.trim();
            if (firstText.isEmpty() && lastText.isEmpty()) {
                if (!CBUtil.isEmpty(org))
                    viewHolder.title.setText(CBFont.getMuseo700Font(org));
                else {
                    CBContactBean givenContact = CBData.getContact(CBData.getInstance().getContactID(id));
                    // When the contact or its email list is null, the title is left as the
                    // recycled view had it.
                    if (givenContact != null && givenContact.emails != null) {
                        if (givenContact.emails.size() > 0)
                            viewHolder.title.setText(givenContact.emails.get(0).value);
                        else
                            viewHolder.title.setText("");
                    }
                }
                viewHolder.subtitle.setText("");
            } else if (firstText.isEmpty() || lastText.isEmpty()) {
                viewHolder.title.setText(CBFont.getMuseo700Font(firstText + lastText));
                viewHolder.subtitle.setText(org);
            } else {
                // Sort order 0 bolds the first name and 1 bolds the last, for example "Ada
                // **Lovelace**" under order 1.
                CharSequence finalTitle = TextUtils.concat(CBPreferences.getContactSortOrder() == 0 ? CBFont.getMuseo700Font(firstText) : firstText
                        , " ", CBPreferences.getContactSortOrder() == 1 ? CBFont.getMuseo700Font(lastText) : lastText);
                viewHolder.title.setText(finalTitle);
                viewHolder.subtitle.setText(org);
            }


            // Initials from the trimmed names, for example "ada" and "lovelace" give "AL"; one
            // name gives one letter, and an organization-only row gives none.
            String firstNameLetter = "";
            if (!CBUtil.isEmpty(firstText))
                firstNameLetter+=firstText.substring(0,1).toUpperCase();

            if(!CBUtil.isEmpty(lastText))
                firstNameLetter+=lastText.substring(0,1).toUpperCase();
            viewHolder.avatarTxt.setText(firstNameLetter);

            int position = cursor.getPosition();
            // Written only on the first row of a section; the section label is one character of
            // the alphabet, such as "M" for the first row whose sort key starts with M.
            if (viewHolder.header != null && indexer.getPositionForSection(indexer.getSectionForPosition(position)) == position)
                viewHolder.header.setText(getSections()[getSectionForPosition(position)].toString());
            // Recycled views take their checked state from the ListView, so scrolling keeps the
            // selection visible.
            viewHolder.checkBox.setChecked(mBinding.listView.isItemChecked(position));
            int isFavorite = cursor.getInt(cursor.getColumnIndex("isFavorite"));
            viewHolder.favoriteView.setVisibility(isFavorite == 1 ? View.VISIBLE : View.GONE);

            //groups
            String contactId = cursor.getString(cursor.getColumnIndex("contactId"));
            ArrayList<GroupBean> groupBeans = CBData.getInstance().getGroupsByContactId(contactId);

            // With no groups the container keeps its space but stays invisible; when every group
            // is a default one, it is visible and empty.
            viewHolder.groupContainer.setVisibility(groupBeans.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            if (groupBeans.isEmpty())
                viewHolder.groupContainer.removeAllViews();
            else {
                viewHolder.groupContainer.removeAllViews();
                for (int i = 0; i < groupBeans.size(); i++) {
                    // Default groups get no chip; each other group gets a chip colored from its
                    // first metaInformation entry through CBUtil.getColorByGroupInfo.
                    if (!groupBeans.get(i).isDefault) {
                        AppCompatTextView tabLayout = (AppCompatTextView) cursorInflater.inflate(R.layout.item_group_tab_layout, viewHolder.groupContainer, false);
                        tabLayout.setTypeface(CBFont.TYPEFACE.museoSans500());
                        tabLayout.setVisibility(View.VISIBLE);
                        tabLayout.setText(groupBeans.get(i).name);
                        if (!groupBeans.get(i).metaInformation.isEmpty() && !groupBeans.get(i).metaInformation.isEmpty()) {
                            GradientDrawable drawable = (GradientDrawable) tabLayout.getBackground();
                            drawable.setColor(Color.parseColor(CBUtil.getColorByGroupInfo(groupBeans.get(i).metaInformation.get(0))));
                        }
                        viewHolder.groupContainer.addView(tabLayout);
                    }
                }
            }

            // Share mode marks contacts without an email by replacing the subtitle with the
            // no-email text and changing the background; the click listener compares against that
            // exact text.
            if (fromMyGroup) {
                CBContactBean contactBean = CBData.getContact(CBData.getInstance().getContactID(id));
                if (contactBean != null && contactBean.emails != null && contactBean.emails.size() > 0) {
                    viewHolder.subtitle.setTextColor(ContextCompat.getColor(ContactSelectionActivity.this, R.color.colorListItemTitle));
                    viewHolder.outerMost.setBackgroundColor(ContextCompat.getColor(ContactSelectionActivity.this, R.color.colorWhite));
                } else {
                    viewHolder.subtitle.setText(getResources().getString(R.string.no_emails_found));
                    viewHolder.subtitle.setTextColor(ContextCompat.getColor(ContactSelectionActivity.this, R.color.colorDeleteButton));
                    viewHolder.outerMost.setBackgroundColor(ContextCompat.getColor(ContactSelectionActivity.this, R.color.colorTabSelected));
                }
            }
            // When the subtitle is empty, the title is shifted down by 10dp converted to pixels;
            // the shift is reset otherwise because row views are reused.
            if (viewHolder.subtitle.getText().length() == 0) {
                viewHolder.title.setTranslationY(CBUtil.convertDpToPixels(10, getApplicationContext()));
            } else {
                viewHolder.title.setTranslationY(0);
            }
        }

        @Override
        public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
            View view;
            int position = cursor.getPosition();
            if (indexer.getPositionForSection(indexer.getSectionForPosition(position)) == position) {
                view = cursorInflater.inflate(R.layout.item_contact_selection_head_layout, parent, false);
            } else {
                view = cursorInflater.inflate(R.layout.item_contact_selction_layout, parent, false);
            }
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = view.findViewById(R.id.title);
            viewHolder.outerMost = view.findViewById(R.id.outer_most);
            viewHolder.groupContainer = view.findViewById(R.id.groupsContainer);
            viewHolder.favoriteView = view.findViewById(R.id.favorite);
            viewHolder.title.setTypeface(CBFont.TYPEFACE.museoSans500());
            viewHolder.subtitle = view.findViewById(R.id.subtitle);
            viewHolder.subtitle.setTypeface(CBFont.TYPEFACE.museoSans300());
            viewHolder.checkBox = view.findViewById(R.id.checkbox);
            // Null in the plain layout, which is why header use is guarded.
            viewHolder.header = view.findViewById(R.id.header);
            viewHolder.avatarTxt = view.findViewById(R.id.avatarText);
            viewHolder.avatarTxt.setTypeface(CBFont.TYPEFACE.museoSans300());
            viewHolder.favoriteView.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            if (viewHolder.header != null)
                viewHolder.header.setTypeface(CBFont.TYPEFACE.museoSans700());
            view.setTag(viewHolder);
            return view;
        }

        @Override
        public int getPositionForSection(int section) {
            return indexer.getPositionForSection(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            return indexer.getSectionForPosition(position);
        }

        @Override
        public Object[] getSections() {
            return indexer.getSections();
        }

        /**
         * 1 marks the first row of a section, 0 any other row. Example: if sections start at rows
         * 0 and 4, row 4 gives 1 and row 5 gives 0.
         */
        @Override
        public int getItemViewType(int position) {
            return indexer.getPositionForSection(indexer.getSectionForPosition(position)) == position ? 1 : 0;
        }

        /**
         * Must cover both values returned by getItemViewType so that the list recycles header and
         * plain rows separately.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        private class ViewHolder {
            CheckBox checkBox;
            AppCompatTextView title, subtitle, header;
            LinearLayout groupContainer;
            AppCompatTextView avatarTxt;
            ImageView favoriteView;
            RelativeLayout outerMost;
        }
    }

    /**
     * Collects one trimmed first email per checked contact into a set, so two contacts with the
     * same address send one invite, and posts them as invites to groupId.
     */
    private void shareGroup() {
        Set<String> newEmails = new HashSet<>();
        if (mCursor != null && mCursor.getCount() > 0) {
            // Taken before the loop, because getSelectedIds moves the cursor and the loop then
            // restarts it with moveToFirst.
            ArrayList<String> contactIdList = getSelectedIds();
            if (mCursor.moveToFirst()) {
                do {
                    int id = mCursor.getInt(mCursor.getColumnIndex("_id"));
                    CBContactBean xContact = CBData.getContact(CBData.getInstance().getContactID(id));

                    // Only checked contact ids count, also when everyone was preselected. Only the
                    // first email of each contact is used, trimmed.
                    if (xContact != null && (contactIdList != null && contactIdList.contains(xContact.contactId)) && xContact.emails != null && xContact.emails.size() > 0) {

                        newEmails.add(xContact.emails.get(0).value.trim());
                    }
                } while (mCursor.moveToNext());
            }
        }
        // With no usable email, nothing is sent and the screen stays open.
        if (!newEmails.isEmpty()) {
            showProgress("Sharing Group...");
            PostGroupShare postGroupShare = new PostGroupShare();
            postGroupShare.groupId = groupId;
            postGroupShare.invites.addAll(newEmails);
            GroupManager.INSTANCE.pushMembersToGroup(postGroupShare, new OnGroupUpdated() {
                @Override
                public void onSuccess(String value) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("Members count", newEmails.size());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CBAnalytics.getInstance().addMixpanelWithParam("Group share completed", jsonObject);
                    Toast.makeText(ContactSelectionActivity.this, "Shared Successfully", Toast.LENGTH_SHORT).show();
                    hideProgress();
                    // Only success closes the screen; failure and offline show a message and leave
                    // the selection in place for another try.
                    setResult(RESULT_OK);
                    ContactSelectionActivity.this.finish();
                }

                @Override
                public void onFailed(String value) {
                    hideProgress();
                    Toast.makeText(ContactSelectionActivity.this, value, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onOffline(String id) {
                    hideProgress();
                    Toast.makeText(ContactSelectionActivity.this, "You are offline", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(this, "Don't have enough data to share", Toast.LENGTH_SHORT).show();
        }
    }
}
