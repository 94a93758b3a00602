/*
 * Shows one list of contacts picked by an ItemType (scanned cards, email captures, my contacts, a
 * group, or the default all-contacts query), with alphabetic section headers and a fast-scroll
 * index. The fragment keeps one open cursor. resetCursor and onQueryTextChange replace it and
 * close the old one first; getCursorByType picks the query, the empty-state texts and the host's
 * title, and ContactsCursorAdapter binds rows using an AlphabetIndexer built over that same
 * cursor. Results from the detail, updates and selection screens, and a local
 * "broadcast_fetch_complete" broadcast, all lead back to setListType, which rebuilds the list.
 * Bulk delete, merge, archive and favorite actions arrive as a selection-screen result and reload
 * the list from their callbacks.
 */
package com.fenratix.circleback.contactListing.listing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenratix.circleback.ContactDetailActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.SIQUpdatesCardsActivity;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.groups.GroupBean;
import com.fenratix.circleback.contactListing.MyContactsActivity;
import com.fenratix.circleback.contactListing.drawer.ItemType;
import com.fenratix.circleback.contactListing.groups.ContactSelectionActivity;
import com.fenratix.circleback.contactListing.groups.creation.GroupManager;
import com.fenratix.circleback.contactListing.groups.creation.OnGroupUpdated;
import com.fenratix.circleback.core.CBContactsManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.data.CBDataMergeManager;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.data.offlinehelper.OnNetworkActions;
import com.fenratix.circleback.fragment.bottomsheet.GroupShareFragment;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBCircleTransform;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row taps open the contact detail screen, and search text re-queries the cursor through the two
 * listener interfaces implemented here.
 */
public class ContactListFragment extends Fragment implements
        AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    /**
     * Request code for the updates screen opened from the banner. A result of RESULT_FINISH closes
     * the host activity; any other result reloads the list.
     */
    private static final int REQUEST_UPDATES = 11;
    public static final int RESULT_FINISH = 12;

    /**
     * Sort choices: 0 indexes by the "sortKeyFirst" column and bolds the first name, 1 uses
     * "sortKeyLast" and bolds the last name.
     */
    public static final int SORT_FIRST_NAME = 0;
    public static final int SORT_LAST_NAME = 1;

    /**
     * Values of the "optionType" result extra from the selection screen, matched by the switch in
     * onActivityResult.
     */
    public static final String OPTION_DELETE = "optionDelete";
    public static final String OPTION_MERGE = "optionMerge";
    public static final String OPTION_FAVORITE = "optionFavorite";
    public static final String OPTION_ARCHIVE = "optionArchive";

    /**
     * Extra names for the bulk-action result; onActivityResult reads the same strings as literals.
     */
    public static final String KEY_OPTION = "optionType";
    public static final String KEY_IDS = "ids";

    /**
     * Section letters handed to every AlphabetIndexer here; the leading space gives index 0 a
     * section of its own, ahead of A.
     */
    private static final String alphabet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Told whenever the search field gains (true) or loses (false) focus; onCreateOptionsMenu
     * installs the focus listener, which does nothing until one is set.
     */
    public interface SearchClicker {
        void onClicked(boolean focused);
    }

    /**
     * The single cursor behind both the adapter and the indexer. Whoever replaces it closes the
     * old one first, and onDestroy closes the last.
     */
    @Nullable
    private Cursor mCursor;
    /**
     * Updates banner; set to null once removed from its parent, so later code checks for null
     * before touching it.
     */
    private RelativeLayout crouton;
    private ListView list;
    /**
     * Must be rebuilt whenever mCursor changes, because the adapter decides header rows and view
     * types from it by cursor position.
     */
    private AlphabetIndexer indexer;
    private RelativeLayout layoutNoResults;
    private SearchClicker searchClick;
    private TextView emptyMessage;
    /**
     * Saved list scroll state, applied by the next resetCursor and then cleared so it is restored
     * only once.
     */
    private Parcelable _state;
    private ImageView emptyImage;
    @Nullable
    private String mergedCBID;
    /**
     * Read only in onCreateOptionsMenu to decide whether the share item shows.
     */
    private Boolean fromMyGroupScreen = false;
    /**
     * Shared by all bulk actions; hideProgress dismisses it and sets it to null.
     */
    private ProgressDialog progressDialog;
    private Button emptyAction;
    /**
     * Null until onCreateOptionsMenu runs, so resetCursor checks it before toggling the search
     * item.
     */
    private Menu _menu;

    @NonNull
    private ItemType listType = ItemType.MY_CONTACTS;

    private SearchView searchView;

    /**
     * Used by GROUP lists and compared case-insensitively against the stored favorite and archive
     * group ids.
     */
    private String currentGroupId = "";
    /**
     * Applies only to scanned-card and email-capture lists; the other types take
     * CBPreferences.getContactSortOrder().
     */
    private int selectedSortOrder = SORT_FIRST_NAME;

    /**
     * Sets no arguments, but onCreate reads "listType" from getArguments(), so the caller must
     * attach a bundle holding a serializable "listType" before the fragment is created.
     */
    public static ContactListFragment newInstance() {
        return new ContactListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listType = (ItemType) getArguments().getSerializable("listType");
        // Without this the fragment's search and share menu items are never added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_contact_list, container, false);
        this.crouton = (RelativeLayout) rootView.findViewById(R.id.crouton);
        this.list = (ListView) rootView.findViewById(R.id.contactList);
        this.layoutNoResults = (RelativeLayout) rootView.findViewById(R.id.emptyLayout);
        emptyAction = rootView.findViewById(R.id.emptyAction);
        emptyMessage = rootView.findViewById(R.id.emptyMessage);
        emptyImage = rootView.findViewById(R.id.scanImage);
        list.setDivider(null);
        list.setOnItemClickListener(this);
        emptyMessage.setTypeface(CBFont.TYPEFACE.museoSans300());
        emptyAction.setTypeface(CBFont.TYPEFACE.museoSans300());
        // Email captures send the user to the email signature screen, and the other types to the
        // scanner; nothing happens unless the host is a MyContactsActivity. getCursorByType shows
        // this button only for those two list types.
        emptyAction.setOnClickListener(view -> {
            if (listType == ItemType.EMAIL_CAPTURES) {
                if (requireActivity() instanceof MyContactsActivity)
                    ((MyContactsActivity) requireActivity()).openEmailSignature();
            } else {
                if (requireActivity() instanceof MyContactsActivity)
                    ((MyContactsActivity) requireActivity()).openScan();
            }
        });
        // Dismissing removes the banner from the view tree for good; resetCursor only reuses it
        // while it is non-null.
        ImageButton crouton_dismiss = rootView.findViewById(R.id.crouton_dismiss);
        crouton_dismiss.setOnClickListener(view -> {
            removeCrouton();
        });
        TextView crouton_txt = rootView.findViewById(R.id.crouton_text);
        crouton_txt.setOnClickListener(view -> {
            // The banner text opens the updates screen; its result is handled under
            // REQUEST_UPDATES.
            startActivityForResult(new Intent(requireContext(), SIQUpdatesCardsActivity.class), REQUEST_UPDATES);
        });
        IntentFilter intentFilter =
                new IntentFilter("broadcast_fetch_complete");
        // Unregistering first keeps a re-created view from leaving the same receiver registered
        // twice; LocalBroadcastManager ignores the call when nothing is registered.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver
                (broadcastReceiver, intentFilter);
        // Must run after the views above are found, because getCursorByType writes to the
        // empty-state views and resetCursor to the list.
        resetCursor();
        return rootView;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // CONFIGURATION METHODS
    //////////////////////////////////////////////////////////////////////////////////////////

    public void setListType(@NonNull ItemType itemType, String groupId) {
        // Stores the type and group, logs a "contacts tap" event only for an existing user group
        // (not favorites or archive), resets the host's drawer, and rebuilds the cursor. Every
        // refresh path in the fragment calls this with the current values to reload in place.
        this.listType = itemType;
        this.currentGroupId = groupId;

        if (listType == ItemType.GROUP) {
            if (!currentGroupId.equalsIgnoreCase(CBPreferences.getGroupFavoriteId())
                    && !currentGroupId.equalsIgnoreCase(CBPreferences.getGroupArchiveId())) {
                GroupBean groupBean = CBData.getInstance().getGroupById(currentGroupId);
                if (groupBean != null) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("type", "groups");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CBAnalytics.getInstance().addMixpanelWithParam("contacts tap", json);
                }
            }
        }
        // Only a MyContactsActivity host has a drawer to reset; other hosts skip it.
        if (requireActivity() instanceof MyContactsActivity)
            ((MyContactsActivity) requireActivity()).resetDrawer();
        resetCursor();

    }

    /**
     * Must be called before the options menu is created to affect the share item.
     */
    public void fromMyGroupScreen(Boolean fromsMyGroupScreen) {
        this.fromMyGroupScreen = fromsMyGroupScreen;
    }

    public void setSearchClick(SearchClicker searchClick) {
        this.searchClick = searchClick;
    }

    /**
     * Reloads at once so the indexer and bold name part follow the new order.
     */
    public void setScannedSort(int scannedSort) {
        this.selectedSortOrder = scannedSort;
        resetCursor();
    }

    /**
     * Closes the previous cursor before asking for a new one, so only one stays open; an empty
     * filter returns every row of the current type.
     */
    public void resetCursor() {
        if (mCursor != null && !mCursor.isClosed())
            mCursor.close();
        mCursor = getCursorByType("");
        // Hides search when the current list has no rows; skipped while the menu does not exist
        // yet.
        if (_menu != null)
            _menu.findItem(R.id.search).setVisible(mCursor.getCount() != 0);

        // Scanned cards and email captures use this fragment's own sort choice, other lists the
        // stored preference. For example, selectedSortOrder 1 on scanned cards indexes
        // "sortKeyLast".
        if (listType == ItemType.SCANNED_CARDS || listType == ItemType.EMAIL_CAPTURES) {
            indexer = new AlphabetIndexer(mCursor, mCursor.getColumnIndex(selectedSortOrder == 0 ? "sortKeyFirst" : "sortKeyLast"), alphabet);
        } else
            indexer = new AlphabetIndexer(mCursor, mCursor.getColumnIndex(CBPreferences.getContactSortOrder() == 0 ? "sortKeyFirst" : "sortKeyLast"), alphabet);

        // alphabet scrollbar on right side
        list.setFastScrollEnabled(true);
        list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        list.setFastScrollAlwaysVisible(true);
        // A new adapter on every reload, bound to the cursor just opened and reading the indexer
        // built above.
        ContactsCursorAdapter currentAdapter = new ContactsCursorAdapter(requireContext(),
                mCursor, 0);
        list.setAdapter(currentAdapter);

        // Restores a scroll position saved before the reload, then drops it so later reloads start
        // fresh.
        if (_state != null) {
            list.onRestoreInstanceState(_state);
            _state = null;
        }
        // With no pending updates the banner is removed; otherwise it shows the count, for example
        // 3 becomes "3 CircleBack Updates".
        if (CBContactsManager.contactsWithUpdates == 0) {
            removeCrouton();
        } else if (crouton != null) {
            TextView text = crouton.findViewById(R.id.crouton_text);
            if (text != null) {
                text.setTypeface(CBFont.TYPEFACE.museoSans500());
                text.setText(CBContactsManager.contactsWithUpdates + " " + "CircleBack Updates");
            }
        }
    }


    /**
     * Chooses the query, empty-state message, image, action button and title for listType, passes
     * the title and row count to a MyContactsActivity host, and shows the empty layout when the
     * cursor has no rows.
     */
    private Cursor getCursorByType(String filter) {
        Cursor cursor;
        String title;
        boolean isShared;
        // Hidden by default; only the scanned-cards and email-capture cases show the image and
        // action button again.
        emptyImage.setVisibility(View.GONE);
        emptyAction.setVisibility(View.GONE);
        switch (listType) {
            case EMAIL_CAPTURES: {
                this.listType = ItemType.EMAIL_CAPTURES;
                title = requireContext().getResources().getString(R.string.emailCaptures);
                cursor = CBData.getInstance().getEmailSigContacts(filter, selectedSortOrder);
                emptyMessage.setText(requireContext().getString(R.string.emptyEmailCapture));
                emptyImage.setImageResource(R.drawable.ic_email_capture);
                emptyImage.setVisibility(View.VISIBLE);
                emptyAction.setText(requireContext().getResources().getString(R.string.takeMeToemailCaptures));
                emptyAction.setVisibility(View.VISIBLE);
                isShared = false;
            }
            break;
            case SCANNED_CARDS: {
                this.listType = ItemType.SCANNED_CARDS;
                title = requireContext().getResources().getString(R.string.scannedCards);
                cursor = CBData.getInstance().getScannedContacts(filter, selectedSortOrder);
                emptyMessage.setText(requireContext().getString(R.string.emptyScannedCards));
                emptyImage.setImageResource(R.drawable.ic_scan_cards);
                emptyImage.setVisibility(View.VISIBLE);
                emptyAction.setText(requireContext().getResources().getString(R.string.scanACard));
                emptyAction.setVisibility(View.VISIBLE);
                isShared = false;
            }
            break;
            case MY_CONTACTS: {
                this.listType = ItemType.MY_CONTACTS;
                cursor = CBData.getInstance().getMyContacts(filter);
                emptyMessage.setText(requireContext().getString(R.string.emptyAllContacts));
                title = requireContext().getResources().getString(R.string.my_contacts);
                isShared = false;
            }
            break;
            case GROUP: {
                // The group query runs before the group is checked, so the title and empty message
                // below decide only how the result is labeled.
                cursor = CBData.getInstance().getContactsByGroupId(currentGroupId, filter);
                this.listType = ItemType.GROUP;
                // Favorites and archive are stored as groups; their ids come from CBPreferences
                // and get fixed titles instead of a group name.
                if (currentGroupId.equalsIgnoreCase(CBPreferences.getGroupFavoriteId())) {
                    emptyMessage.setText(requireContext().getString(R.string.emptyFavorite));
                    title = requireContext().getResources().getString(R.string.favorites);
                    isShared = false;
                } else if (currentGroupId.equalsIgnoreCase(CBPreferences.getGroupArchiveId())) {
                    emptyMessage.setText(requireContext().getString(R.string.emptyArchive));
                    title = requireContext().getResources().getString(R.string.archive);
                    isShared = false;
                } else {
                    // A user group takes its name and shared flag from the stored GroupBean;
                    // isShared reaches the host through resetTitle.
                    GroupBean groupBean = CBData.getInstance().getGroupById(currentGroupId);
                    if (groupBean != null) {
                        title = groupBean.name;
                        isShared = groupBean.isShared;
                        emptyMessage.setText(requireContext().getString(R.string.emptyGroup));
                    } else {
                        // The group id no longer resolves, so the list switches to my contacts and
                        // listType changes, making later refreshes stay on my contacts.
                        this.listType = ItemType.MY_CONTACTS;
                        cursor = CBData.getInstance().getMyContacts(filter);
                        emptyMessage.setText(requireContext().getString(R.string.emptyAllContacts));
                        title = requireContext().getResources().getString(R.string.my_contacts);
                        isShared = false;
                    }
                }
            }
            break;
            default: {
                // The filter is not passed here, so search text does not narrow this list.
                cursor = CBData.getInstance().getAllContacts();
                emptyMessage.setText(requireContext().getString(R.string.emptyAllContacts));
                title = requireContext().getResources().getString(R.string.allContacts);
                isShared = false;
            }
            break;
        }
        // The title and count always describe the cursor returned, including filtered results.
        if (requireActivity() instanceof MyContactsActivity)
            ((MyContactsActivity) requireActivity()).resetTitle(title, cursor.getCount(), listType, isShared);

        // The empty layout shows only when the cursor has no rows; a search with no matches shows
        // it too.
        layoutNoResults.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
        return cursor;
    }

    ///SEARCH , REMOVE CROUTON FUNCTIONALITY

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the group menu, styles the search field, and sets the search, add and share
        // items' visibility. It reads mCursor, so onCreateView must already have run resetCursor.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.groups_menu, menu);
        _menu = menu;
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // The platform search view has no public getter for its text field or icon, so both are
        // found by their framework ids.
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = searchView.findViewById(id);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(CBFont.TYPEFACE.museoSans500());
        // Losing focus collapses the search view back to its icon before the SearchClicker hears
        // about it; without a SearchClicker, focus changes are ignored.
        searchView.setOnQueryTextFocusChangeListener((view, b) -> {
            if (searchClick != null) {
                if (!b)
                    searchView.setIconified(true);
                searchClick.onClicked(b);
            }
        });
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(CBFont.getMuseo500Font(R.string.search));
        // Caps the expanded search field at 320dp, converted to pixels for this screen.
        searchView.setMaxWidth(CBUtil.convertDpToPixels(320.0f, this.requireContext()));
        final int magId = searchView.getContext().getResources().getIdentifier(
                "android:id/search_button", null, null);
        final ImageView magImage = searchView.findViewById(magId);
        magImage.setImageResource(R.drawable.ic_action_search);
        menu.findItem(R.id.search).setVisible(mCursor.getCount() != 0);
        _menu.findItem(R.id.add).setVisible(false);
        GroupBean groupBean = CBData.getInstance().getGroupById(currentGroupId);
        // Share shows only when opened from the group screen and the group is not yet shared.
        _menu.findItem(R.id.share).setVisible(fromMyGroupScreen && !groupBean.isShared);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // Share opens the group share sheet; the call still falls through to the superclass.
        if (itemId == R.id.share) {
            shareGroupClick();
        }
        return super.onOptionsItemSelected(item);
    }

    private void shareGroupClick() {
        // The sheet gets the current group id and list type.
        GroupShareFragment.Companion.newInstance(currentGroupId, listType).show(getParentFragmentManager(), "SHARE_GROUP");
    }

    /**
     * Safe to call repeatedly: after the first removal crouton is null and the method returns at
     * once.
     */
    private void removeCrouton() {
        if (crouton == null) return;
        ViewGroup parent = (ViewGroup) crouton.getParent();
        parent.removeView(crouton);
        parent.requestLayout();
        crouton = null;
    }

    @Override
    public void onItemClick(AdapterView<?> v, View row, int position, long id) {
        // List positions equal cursor rows because the adapter wraps this same cursor. Request
        // code 2 makes an OK result from the detail screen reload the list.
        mCursor.moveToPosition(position);
        Intent detailIntent = new Intent(requireActivity(), ContactDetailActivity.class);
        detailIntent.putExtra("CONTACT_ID", mCursor.getInt(mCursor.getColumnIndex("_id")));
        startActivityForResult(detailIntent, 2);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting reuses the live-filter path, then clears focus so the field stops editing.
        onQueryTextChange(s);
        searchView.clearFocus();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Replaces the cursor with one filtered by the search text, closing the old one first. For
        // example, typing "an" re-queries with filter "an" and updates the title count.
        if (mCursor != null && !mCursor.isClosed())
            mCursor.close();
        mCursor = getCursorByType(s);
        // Uses the same column choice as resetCursor: this fragment's order for scanned cards and
        // email captures, the stored preference otherwise.
        indexer = new AlphabetIndexer(mCursor, mCursor.getColumnIndex(((listType == ItemType.SCANNED_CARDS || listType == ItemType.EMAIL_CAPTURES) ? selectedSortOrder : CBPreferences.getContactSortOrder()) == 0 ? "sortKeyFirst" : "sortKeyLast"), alphabet);
        ContactsCursorAdapter currentAdapter = new ContactsCursorAdapter(requireContext(), mCursor, 0);
        list.setAdapter(currentAdapter);
        // While any search text is present the updates banner is hidden, and it shows again when
        // the text is cleared.
        if (crouton != null && CBContactsManager.contactsWithUpdates > 0) {
            crouton.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reload cases: OK from the detail screen (2) or request 1, or any updates-screen result
        // except RESULT_FINISH. RESULT_FINISH from the updates screen closes the host; an OK from
        // the selection screen (20) runs a bulk action.
        if (((requestCode == 2 || requestCode == 1) && resultCode == Activity.RESULT_OK)
                || (requestCode == REQUEST_UPDATES && resultCode != RESULT_FINISH)) {
            mergedCBID = null;
            // Reloads at once; mergedCBID is cleared first so a later fetch broadcast does not
            // reopen a detail screen.
            setListType(listType, currentGroupId);
            SearchView sView = null;
            MenuItem searchViewItem = _menu != null ? _menu.findItem(R.id.search) : null;
            if (searchViewItem != null)
                sView = (SearchView) searchViewItem.getActionView();
            // With the search open, the list is re-filtered by the current query; otherwise the
            // scroll position is saved and the list reloaded so resetCursor restores it.
            if (sView != null && !sView.isIconified()) {
                onQueryTextChange(sView.getQuery().toString());
            } else {
                _state = list.onSaveInstanceState();
                setListType(listType, currentGroupId);
            }
        } else if (requestCode == REQUEST_UPDATES) {
            requireActivity().finish();
        } else if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String option;
                // The selection screen returns the chosen contact ids and the action name under
                // the keys "ids" and "optionType".
                ArrayList<String> ids = (ArrayList<String>) data.getSerializableExtra("ids");
                option = data.getStringExtra("optionType");
                switch (option) {
                    case OPTION_DELETE:
                        deleteContacts(ids);
                        break;

                    case OPTION_MERGE:
                        mergeContacts(ids);
                        break;

                    case OPTION_ARCHIVE:
                        archiveContacts(ids);
                        break;

                    case OPTION_FAVORITE:
                        favoriteContacts(ids);
                        break;

                    default:
                        break;
                }
            } else {
                // No result data means no action was chosen, so the list just reloads.
                setListType(listType, currentGroupId);
            }

        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // DATA RECEIVING
    //////////////////////////////////////////////////////////////////////////////////////////

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After a fetch completes, any progress dialog closes and the list reloads at its
            // saved scroll position. If a merged contact id is waiting, its detail screen then
            // opens under request code 2.
            if (intent.getAction().equals("broadcast_fetch_complete")) {
                hideProgress();
                _state = list.onSaveInstanceState();
                setListType(listType, currentGroupId);

                if (!CBUtil.isEmpty(mergedCBID)) {
                    Intent intentContactDetail = new Intent(requireContext(), ContactDetailActivity.class);
                    intentContactDetail.putExtra("CONTACT_ID", CBData.getInstance().getContactLocalID(mergedCBID));
                    startActivityForResult(intentContactDetail, 2);
                    mergedCBID = null;
                }
            }
        }
    };

    /**
     * Binds contact rows from the fragment's cursor and answers SectionIndexer by delegating to
     * the fragment's indexer, which lets the list's fast scroll show letters. Rows that begin a
     * section use the header layout.
     */
    public class ContactsCursorAdapter extends CursorAdapter implements SectionIndexer {
        private final LayoutInflater cursorInflater;

        public ContactsCursorAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);

            cursorInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(@NonNull View view, @NonNull Context context, @NonNull Cursor cursor) {
            // The holder was attached in newView, so views are looked up once per row view rather
            // than on every bind.
            ViewHolder holder = (ViewHolder) view.getTag();

            int contactID = cursor.getInt(cursor.getColumnIndex("_id"));

            String cursorFirstName = cursor.getString(cursor.getColumnIndex("firstName"));
            String cursorLastName = cursor.getString(cursor.getColumnIndex("lastName"));
            String cursorCompany = cursor.getString(cursor.getColumnIndex("organization"));

            // Names are trimmed, so a name of only spaces counts as missing below.
            String first = cursorFirstName != null ? cursorFirstName.trim() : "";
            String last = cursorLastName != null ? cursorLastName.trim() : "";

            // With no name, the title shows the company in bold. Failing that, it shows the first
            // stored email of the contact loaded by id, or stays blank. The subtitle is cleared in
            // all these cases.
            if (first.isEmpty() && last.isEmpty()) {
                if (!CBUtil.isEmpty(cursorCompany)) {
                    holder.textViewTitle.setText(CBFont.getMuseo700Font(cursorCompany));
                } else {
                    holder.textViewTitle.setText("");
                    CBContactBean contactBean = CBData.getContact(CBData.getInstance().getContactID(contactID));
                    if (contactBean != null && contactBean.emails != null) {
                        if (contactBean.emails.size() > 0)
                            holder.textViewTitle.setText(contactBean.emails.get(0).value);
                        else
                            holder.textViewTitle.setText("");
                    }
                }
                holder.subtitle.setText("");
            } else if (!first.isEmpty() && !last.isEmpty()) {
                // Only scanned cards use this fragment's sort choice here; every other type, email
                // captures included, uses the stored preference.
                int order = listType == ItemType.SCANNED_CARDS ? selectedSortOrder : CBPreferences.getContactSortOrder();
                // The sort name is bolded. For example, with order 1 and "Ann"/"Lee" the title
                // reads "Ann Lee" with only "Lee" bold.
                CharSequence txt1 = TextUtils.concat(
                        order == 0 ? CBFont.getMuseo700Font(first) : first,
                        " ",
                        order == 1 ? CBFont.getMuseo700Font(last) : last
                );
                holder.textViewTitle.setText(txt1);
                holder.subtitle.setText(cursorCompany);
            } else {
                // Only one name is present, so the concatenation is just that name, in bold; for
                // example "Ann" and "" give "Ann".
                holder.textViewTitle.setText(CBFont.getMuseo700Font(first + last));
                holder.subtitle.setText(cursorCompany);
            }

            String initials = "";
            // First letters of the trimmed names, upper-cased. For example, "ann"/"lee" gives
            // "AL", and a company-only row gives "".
            if (!CBUtil.isEmpty(first)) initials += first.substring(0, 1).toUpperCase();
            if (!CBUtil.isEmpty(last)) initials += last.substring(0, 1).toUpperCase();
            holder.avatarInitials.setText(initials);

            int position = cursor.getPosition();
            int section = indexer.getSectionForPosition(position);

            // Only the first row of a section gets header text. Those positions always have the
            // header layout, because newView and getItemViewType use the same test.
            if (indexer.getPositionForSection(section) == position) {
                holder.header.setText(getSections()[getSectionForPosition(position)].toString());
            }

            // The selection overlay is shown or hidden by alpha, following the list's checked
            // state for this position.
            if (list.isItemChecked(position)) {
                holder.selected.setAlpha(1f);
            } else {
                holder.selected.setAlpha(0f);
            }

            String photoURL;
            photoURL = cursor.getString(cursor.getColumnIndex("photoUrl"));
            // A photo URL loads a 44dp circular image, except for business-card contacts. With no
            // photo and no initials, the company graphic shows. Otherwise any pending load on this
            // recycled view is cancelled and the image cleared, so an earlier row's photo cannot
            // appear here.
            if (photoURL != null && !photoURL.isEmpty() && !CBData.isBusinessCardContact(contactID)) {
                Picasso.get().load(photoURL)
                        .resize(CBUtil.convertDpToPixels(44, requireContext()),
                                CBUtil.convertDpToPixels(44, requireContext()))
                        .centerCrop()
                        .transform(new CBCircleTransform())
                        .into(holder.photoView);
            } else if (initials.isEmpty()) {
                holder.photoView.setImageResource(R.drawable.graphic_company);
            } else {
                Picasso.get().cancelRequest(holder.photoView);
                holder.photoView.setImageDrawable(null);
            }

            int suggestionCount = cursor.getInt(cursor.getColumnIndex("suggestionCount"));

            // The badge's text, background and ring appear together only for a positive suggestion
            // count; INVISIBLE keeps their space in the layout.
            if (suggestionCount > 0) {
                holder.badgeText.setText(String.valueOf(suggestionCount));
                holder.badgeText.setVisibility(View.VISIBLE);
                holder.badgeBg.setVisibility(View.VISIBLE);
                holder.badgeRing.setVisibility(View.VISIBLE);
            } else {
                holder.badgeText.setVisibility(View.INVISIBLE);
                holder.badgeBg.setVisibility(View.INVISIBLE);
                holder.badgeRing.setVisibility(View.INVISIBLE);
            }
            // With an empty subtitle the title moves down 10dp; the offset is reset to zero
            // otherwise, since recycled views keep it.
            if (holder.subtitle.getText().length() == 0) {
                holder.textViewTitle.setTranslationY(CBUtil.convertDpToPixels(10.0f,
                        requireContext()));
            } else {
                holder.textViewTitle.setTranslationY(0.0f);
            }
            int favoriteValue = cursor.getInt(cursor.getColumnIndex("isFavorite"));

            // Only the value 1 counts as favorite.
            holder.favoriteView.setVisibility(favoriteValue == 1 ? View.VISIBLE : View.GONE);

            String contactId = cursor.getString(cursor.getColumnIndex("contactId"));
            // Group chips are rebuilt on every bind, because the container is emptied first.
            // Default groups get no chip, and a chip is colored from its group's first
            // metaInformation entry.
            ArrayList<GroupBean> groupList = CBData.getInstance().getGroupsByContactId(contactId);
            holder.groupContainer.setVisibility(!groupList.isEmpty() ? View.VISIBLE : View.INVISIBLE);
            if (groupList.isEmpty()) {
                holder.groupContainer.removeAllViews();
            } else {
                holder.groupContainer.removeAllViews();
                for (int i = 0; i < groupList.size(); i++) {
                    if (!groupList.get(i).isDefault) {
                        AppCompatTextView textView = (AppCompatTextView) cursorInflater.inflate(R.layout.item_group_tab_layout, holder.groupContainer, false);
                        textView.setTypeface(CBFont.TYPEFACE.museoSans500());
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(groupList.get(i).name);
                        if (!groupList.get(i).metaInformation.isEmpty() && !groupList.get(i).metaInformation.isEmpty()) {
                            GradientDrawable siq_bg = (GradientDrawable) (textView.getBackground());
                            siq_bg.setColor(Color.parseColor(CBUtil.getColorByGroupInfo(groupList.get(i).metaInformation.get(0))));
                        }
                        holder.groupContainer.addView(textView);
                    }
                }
            }
        }

        @Override
        @NonNull
        public View newView(@NonNull Context context, @NonNull Cursor cursor, @NonNull ViewGroup parent) {
            View rowView;

            // The layout choice must match getItemViewType for this position, or the list could
            // recycle a plain row where a header row is expected.
            int position = cursor.getPosition();
            int section = indexer.getSectionForPosition(position);

            if (indexer.getPositionForSection(section) == position) {
                rowView = cursorInflater.inflate(R.layout.row_contact_list_head, parent, false);
            } else {
                rowView = cursorInflater.inflate(R.layout.row_contact_list, parent, false);
            }

            ViewHolder holder = new ViewHolder();

            holder.textViewTitle = (TextView) rowView.findViewById(R.id.title);
            holder.subtitle = (TextView) rowView.findViewById(R.id.subtitle);
            holder.avatarInitials = (TextView) rowView.findViewById(R.id.avatar_text);
            holder.header = (TextView) rowView.findViewById(R.id.header);
            holder.selected = rowView.findViewById(R.id.selected);
            holder.photoView = (ImageView) rowView.findViewById(R.id.photo);
            holder.badgeRing = (ImageView) rowView.findViewById(R.id.suggestion);
            holder.favoriteView = (ImageView) rowView.findViewById(R.id.favorite);
            holder.badgeBg = (ImageView) rowView.findViewById(R.id.suggestion_badge);
            holder.badgeText = (TextView) rowView.findViewById(R.id.suggestion_badge_text);
            holder.groupContainer = rowView.findViewById(R.id.groupsContainer);
            // Tints the favorite icon with the primary color once, when the row view is created.
            holder.favoriteView.setImageTintList(ColorStateList.valueOf(rowView.getResources().getColor(R.color.colorPrimary)));
            holder.textViewTitle.setTypeface(CBFont.TYPEFACE.museoSans300());
            holder.subtitle.setTypeface(CBFont.TYPEFACE.museoSans500());
            holder.avatarInitials.setTypeface(CBFont.TYPEFACE.museoSans300());
            // Only the header layout contains a header view; in plain rows it is null.
            if (holder.header != null)
                holder.header.setTypeface(CBFont.TYPEFACE.museoSans700());
            holder.badgeText.setTypeface(CBFont.TYPEFACE.museoSans700());
            rowView.setTag(holder);

            return rowView;
        }

        @Override
        public int getPositionForSection(int section) {
            // Returns the first cursor position whose sort key starts with the section's letter,
            // as the fast-scroll index needs.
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

        @Override
        public int getItemViewType(int position) {

            // Returns 1 when the position is the first of its section, else 0. For example, sorted
            // rows Amy, Ann, Bob give type 1 at positions 0 and 2, and type 0 at position 1.
            int section = indexer.getSectionForPosition(position);

            return (indexer.getPositionForSection(section) == position)
                    ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two types: plain rows and section-header rows.
            return 2;
        }


        /**
         * Caches a row's views; header is null in plain rows.
         */
        private class ViewHolder {
            TextView avatarInitials;
            TextView header;
            TextView textViewTitle;
            TextView subtitle;
            View selected;
            ImageView photoView;
            ImageView badgeBg;
            ImageView badgeRing;
            ImageView favoriteView;
            TextView badgeText;
            LinearLayout groupContainer;
        }
    }


    private void hideProgress() {
        // Dismisses only a dialog that is showing, then drops it so a second call does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the fetch receiver and closes the last cursor so neither outlives the
        // fragment.
        super.onDestroy();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver);
        if (mCursor != null && !mCursor.isClosed())
            mCursor.close();
        mCursor = null;
    }

    public void openSelection(boolean addMode) {
        // Opens the selection screen under request code 20 with the current type and group. Its
        // result, an option plus ids, comes back through onActivityResult.
        Intent intent = new Intent(getActivity(), ContactSelectionActivity.class);
        intent.putExtra("fromOptions", true);
        intent.putExtra("itemType", this.listType);
        intent.putExtra("isForGroup", addMode);
        intent.putExtra("groupId", this.currentGroupId);
        startActivityForResult(intent, 20);
    }

    private void mergeContacts(List<String> ids) {
        // The positive button shows a progress dialog giving the contact count and starts the
        // merge; the negative button only closes the dialog.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    progressDialog = ProgressDialog.show(requireContext(), "", CBFont.getMuseo300Font(String.format(getString(R.string.merging_message), ids.size())), false, false);
                    applyMerge(ids);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setMessage(CBFont.getMuseo300Font(R.string.merge_message))
                .setTitle(CBFont.getMuseo700Font(String.format(getString(R.string.merge_title), ids.size())))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.merge), dialogClickListener)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), dialogClickListener)
                .show();
    }


    private void applyMerge(List<String> ids) {
        // Passes the chosen ids with an empty second list. On completion the progress closes, a
        // merge event is logged and the list reloads; on failure only the progress closes.
        CBDataMergeManager.getInstance().mergeContacts(ids, new ArrayList<>(), new CBDataMergeManager.MergeListener() {
            @Override
            public void onMergeCompleted(@Nullable String cbid) {
                hideProgress();
                JSONObject json = new JSONObject();
                try {
                    json.put("type", "merge");
                    json.put("view", "list");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CBAnalytics.getInstance().addMixpanelWithParam("contact action", json);
                setListType(listType, currentGroupId);
            }

            @Override
            public void onMergeFailed() {
                hideProgress();
            }
        });
    }

    private void archiveContacts(final List<String> ids) {
        // The progress dialog shows before the call, and each of the three callbacks closes it and
        // reloads; only success also logs an archive event.
        progressDialog = ProgressDialog.show(requireContext(), "", CBFont.getMuseo300Font(String.format(getString(R.string.archive_message), ids.size())), false, false);
        GroupManager.INSTANCE.updateArchives(true, ids, new OnGroupUpdated() {
            @Override
            public void onOffline(String message) {
                hideProgress();
                setListType(listType, currentGroupId);
            }

            @Override
            public void onSuccess(String message) {
                hideProgress();
                JSONObject json = new JSONObject();
                try {
                    json.put("type", "archive");
                    json.put("view", "list");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CBAnalytics.getInstance().addMixpanelWithParam("contact action", json);
                setListType(listType, currentGroupId);
            }

            @Override
            public void onFailed(@NonNull String message) {
                hideProgress();
                setListType(listType, currentGroupId);
            }
        });
    }

    private void favoriteContacts(final ArrayList<String> ids) {
        // Same flow as archiving: each callback closes the progress and reloads, and only success
        // logs a favorite event.
        progressDialog = ProgressDialog.show(requireContext(), "", CBFont.getMuseo300Font(String.format(getString(R.string.favorite_message), ids.size())), false, false);
        GroupManager.INSTANCE.addToFavorite(ids, new OnGroupUpdated() {
            @Override
            public void onOffline(String message) {
                hideProgress();
                setListType(listType, currentGroupId);
            }

            @Override
            public void onSuccess(String message) {
                hideProgress();
                JSONObject json = new JSONObject();
                try {
                    json.put("type", "favorite");
                    json.put("view", "list");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CBAnalytics.getInstance().addMixpanelWithParam("contact action", json);
                setListType(listType, currentGroupId);
            }

            @Override
            public void onFailed(@NonNull String message) {
                hideProgress();
                setListType(listType, currentGroupId);
            }
        });
    }

    private void deleteContacts(List<String> ids) {
        // The positive button shows a progress dialog giving the count and starts the delete; the
        // negative button only closes the dialog.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    progressDialog = ProgressDialog.show(requireContext(),
                            "",
                            CBFont.getMuseo300Font(String.format(getString(R.string.deleting_message_multiple), ids.size())),
                            false,
                            false);
                    postContactDelete(ids);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:

                    break;
            }
        };

        // One id uses the singular texts; more use the plural ones with the count. For example, 3
        // ids give the plural title formatted with 3.
        String message = ids.size() > 1 ? getString(R.string.delete_message_multiple) : getString(R.string.delete_message);
        String title = ids.size() > 1 ? String.format(getString(R.string.delete_title_multiple), ids.size()) : getString(R.string.delete_title);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setMessage(CBFont.getMuseo300Font(message))
                .setTitle(CBFont.getMuseo700Font(title))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.delete), dialogClickListener)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), dialogClickListener)
                .show();
    }

    private void postContactDelete(List<String> ids) {
        // Once the delete is reported online, the same ids are also removed from the current
        // group. The offline path closes the progress, reloads and runs the contact check. An
        // error shows a toast and closes the progress without reloading.
        CBCrudManager.INSTANCE.deleteContact(ids, new OnNetworkActions() {
            @Override
            public void offline() {
                hideProgress();
                setListType(listType, currentGroupId);
                CBDataManager.INSTANCE.diagnoseContacts();
            }

            @Override
            public void online(CBContactBean contactBean) {
                // The false flag asks updateGroupContacts to remove rather than add; success logs
                // a delete event, reloads and re-checks contacts, while failure only closes the
                // progress.
                GroupManager.INSTANCE.updateGroupContacts(false, currentGroupId, ids, new OnGroupUpdated() {

                    @Override
                    public void onOffline(String message) {
                        hideProgress();
                        setListType(listType, currentGroupId);
                        CBDataManager.INSTANCE.diagnoseContacts();
                    }

                    @Override
                    public void onSuccess(String message) {
                        hideProgress();
                        JSONObject json = new JSONObject();
                        try {
                            json.put("type", "delete");
                            json.put("view", "list");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        CBAnalytics.getInstance().addMixpanelWithParam("contact action", json);
                        setListType(listType, currentGroupId);
                        CBDataManager.INSTANCE.diagnoseContacts();
                    }

                    @Override
                    public void onFailed(@NonNull String message) {
                        hideProgress();
                    }
                });
            }

            @Override
            public void onError(@NonNull String message) {
                Toast.makeText(requireContext(), R.string.network_server_error, Toast.LENGTH_SHORT).show();
                hideProgress();
            }
        });
    }
}
