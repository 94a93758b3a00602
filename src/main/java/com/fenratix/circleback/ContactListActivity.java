/*
 * Shows every stored contact in an alphabetically indexed list with search, multi-select, and
 * delete and merge actions. onCreate wires the views and calls refreshList, which loads the shared
 * cursor from CBData, rebuilds the AlphabetIndexer and ContactCursorAdapter over it, and toggles
 * the empty layout and menu items. onQueryTextChange and onActivityResult each swap that cursor
 * for a new one and close the old one. The adapter, the multi-choice listener and
 * deleteSelected/mergeSelected all read the same cursor, alphabetIndexer and listView, so list
 * positions map straight to cursor rows and the indexer must be rebuilt whenever the cursor
 * changes.
 */
package com.fenratix.circleback;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenratix.circleback.api.ContactApi;
import com.fenratix.circleback.core.CBContactsManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.util.AppResources;
import com.fenratix.circleback.util.AppResources.AppFonts;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBCircleTransform;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.fenratix.circleback.widgets.CBTwinButtonBar;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactListActivity extends CBListActivity
        implements AdapterView.OnItemClickListener,
        SearchView.OnQueryTextListener  {

    /**
     * Kept from onCreate so refreshList can update the subtitle with the contact count.
     */
    private ActionBar actionBar;
    /**
     * Set in onCreate from getListView; it holds the adapter, the checked state and the measured
     * height that the rest of the class reads.
     */
    ListView listView = null;
    private SearchView searchView;
    /**
     * Banner announcing pending updates; set to null once removed so removeCrouton only acts once.
     */
    private RelativeLayout croutonLayout = null;
    /**
     * Shown in place of the list when the cursor has no rows.
     */
    private ViewGroup noResultsLayout;

    /**
     * Cursor behind the current adapter, owned by this activity: replaced by searches and
     * refreshes, closed when replaced and in onDestroy.
     */
    Cursor cursor = null;
    /**
     * Built over the same cursor as the adapter; it decides which rows start a section and
     * therefore which row layout each row uses.
     */
    private AlphabetIndexer alphabetIndexer;
    /**
     * Dismissed and cleared by dismissProgress.
     */
    ProgressDialog progressDialog = null;

    /**
     * Null until onCreateOptionsMenu runs, which is why refreshList checks it before toggling
     * items.
     */
    private Menu menu;
    /**
     * Reset to null when a returning child screen triggers a refresh.
     */
    String searchQuery = null;

    /**
     * Registered in onCreate for the broadcast_fetch_complete action and unregistered in
     * onDestroy.
     */
    BroadcastReceiver fetchReceiver = new FetchCompleteReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_list);

        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(AppResources.getString(R.string.cl_title));
        }

        listView = getListView();
        listView.setDivider(null);
        // Modal multiple choice makes a long press start an action mode handled by
        // ContactMultiChoiceListener instead of an ordinary item click.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new ContactMultiChoiceListener());
        listView.setOnItemClickListener(this);

        ((TextView) findViewById(R.id.contact_list_empty_text_add_contact)).setTypeface(AppFonts.medium());
        ((TextView) findViewById(R.id.contact_list_empty_text_add_network)).setTypeface(AppFonts.medium());
        ((TextView) findViewById(R.id.cl_text_or)).setTypeface(AppFonts.medium());

        Button addContactButton = (Button) findViewById(R.id.contact_list_button_add_contact);
        addContactButton.setTypeface(AppResources.AppFonts.medium());
        addContactButton.setOnClickListener(new AddContactClickListener(this));

        Button addNetworkButton = (Button) findViewById(R.id.contact_list_button_add_network);
        addNetworkButton.setTypeface(AppResources.AppFonts.medium());
        addNetworkButton.setOnClickListener(new AddNetworkClickListener(this));

        croutonLayout = (RelativeLayout) findViewById(R.id.crouton);

        noResultsLayout = (ViewGroup) findViewById(R.id.contact_list_no_results_layout);

        ((ImageButton) findViewById(R.id.crouton_dismiss)).setOnClickListener(
                new CroutonDismissListener(this) );
        ((TextView) findViewById(R.id.crouton_text)).setOnClickListener(
                new CroutonTextClickListener(this) );

        buttonBar = (CBTwinButtonBar) findViewById(R.id.buttonBar);
        // The bar starts translated 48 dp down; the pixel value is kept in buttonBarOffset.
        buttonBarOffset = CBUtil.convertDpToPixels(48.0F, this);
        buttonBar.setTranslationY(buttonBarOffset);
        buttonBar.setButtonOneClickListener(new ButtonOneClickListener(this));
        buttonBar.setButtonTwoClickListener(new ButtonTwoClickListener(this));

        // cursor is still null here, so this first call queries all contacts.
        refreshList();

        // Get notified when a fetch completes
        IntentFilter completeFilter = new IntentFilter("broadcast_fetch_complete");
        LocalBroadcastManager.getInstance(this).registerReceiver(fetchReceiver, completeFilter);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Loads all contacts only when cursor is null, so callers wanting fresh data must null the
     * field first, as onActivityResult does. It then rebuilds the indexer and adapter, restores
     * any saved scroll position, and shows or removes the update banner.
     */
    final void refreshList() {
        if (cursor == null) {
            cursor = CBData.getInstance().getAllContacts();
        }

        // If there are no contacts, show the "add contacts" layout and remove menu items from the action bar
        if (cursor.getCount() == 0) {
            noResultsLayout.setVisibility(View.VISIBLE);
            actionBar.setSubtitle(null);
            if (menu != null) {
                menu.findItem(R.id.search).setVisible(false);
                menu.findItem(R.id.addcontact).setVisible(false);
            }
        }
        else { // else hide that layout and make sure menu icons are visible in action bar
            noResultsLayout.setVisibility(View.INVISIBLE);
            // The subtitle is the row count plus a label, e.g. 42 rows give "42 Total".
            actionBar.setSubtitle(AppResources.styleSubtitle(String.valueOf(cursor.getCount()) + " Total"));
            if (menu != null) {
                menu.findItem(R.id.search).setVisible(true);
                menu.findItem(R.id.addcontact).setVisible(true);
            }
        }

        // The leading space is section 0, so the indexer has 27 sections; AlphabetIndexer expects
        // the cursor sorted on the chosen column, sortKeyFirst for sort order 0 and sortKeyLast
        // for any other value.
        String indexStr = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        if (CBPreferences.getContactSortOrder() == 0)
            alphabetIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("sortKeyFirst"), indexStr);
        else
            alphabetIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("sortKeyLast"), indexStr);


        listView.setFastScrollEnabled(true);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setFastScrollAlwaysVisible(true);
        // A fresh adapter each time, since it wraps the current cursor and reads the indexer just
        // rebuilt.
        ContactCursorAdapter adapter = new ContactCursorAdapter(this, cursor, 0);
        listView.setAdapter(adapter);

        // listState is only set by onActivityResult before a refresh, so the list returns to the
        // scroll position the user left.
        if (listState != null){
            listView.onRestoreInstanceState(listState);
        }

        if (CBContactsManager.contactsWithUpdates == 0) { // if there are no updates, remove the crouton layout
            removeCrouton();
        } else {
            TextView croutonText = (TextView) findViewById(R.id.crouton_text);
            if (croutonText != null) {
                croutonText.setTypeface(AppResources.AppFonts.light());
                // E.g. a count of 3 shows "3 CircleBack Updates".
                croutonText.setText(String.valueOf(CBContactsManager.contactsWithUpdates) + " CircleBack Updates");
            }
        }
    }

    /**
     * Detaches the banner from its parent for good; nulling the field makes later calls do
     * nothing.
     */
    final void removeCrouton() {
        if (croutonLayout != null) {
            ViewGroup parent = (ViewGroup)croutonLayout.getParent();
            parent.removeView(croutonLayout);
            parent.requestLayout();
            croutonLayout = null;
        }
    }

    private int listHeight;

    /**
     * Caches the first nonzero measured height; while the list is still unmeasured it returns 0
     * and measures again on the next call. setActionModeVisible uses it to restore the list height
     * when selection ends.
     */
    final int getListHeight() {
        if (listHeight == 0) {
            listHeight = listView.getMeasuredHeight();
        }
        return listHeight;
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        CBAnalytics.getInstance().addMixpanelEvent("AllContacts_Tap_Contact");

        cursor.moveToPosition(position);
        Intent i = new Intent(this, ContactDetailActivity.class);
        i.putExtra("CONTACT_ID", cursor.getInt(cursor.getColumnIndex("_id")));
        startActivityForResult(i, 2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_list_menu, menu);
        this.menu = menu;

        // Get the Search Manager
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Get the Search item set up
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(AppResources.hint(R.string.search));
        searchView.setMaxWidth(CBUtil.convertDpToPixels(280.0F, this));

        //Style the search icon
        int searchImgId = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null); // look up the platform id of the search button
        ImageView v=(ImageView) searchView.findViewById(searchImgId);
        v.setImageResource(R.drawable.ic_action_search);

        // Style the search box if pre Lollipop
        if (Build.VERSION.SDK_INT < 21) {
            styleSearchView(searchView);
        }

        // Remove menu options if no contacts are found
        if (cursor.getCount() == 0) {
            this.menu.findItem(R.id.search).setVisible(false);
            this.menu.findItem(R.id.addcontact).setVisible(false);
        } else {
            this.menu.findItem(R.id.search).setVisible(true);
            this.menu.findItem(R.id.addcontact).setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.addcontact:
                CBAnalytics.getInstance().addMixpanelEvent("AllContacts_Add_Contact_Manual");
                startActivityForResult(new Intent(this, ContactAddActivity.class), 1);
                break;

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onQueryTextChange(String query) {
        CBAnalytics.getInstance().addMixpanelEvent("AllContacts_Search_Contacts");

        Cursor oldCursor = cursor;
        cursor = CBData.getInstance().searchContacts(query);

        // Set up index
        String indexStr = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        if (CBPreferences.getContactSortOrder() == 0)
            alphabetIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("sortKeyFirst"), indexStr);
        else
            alphabetIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("sortKeyLast"), indexStr);

        ContactCursorAdapter adapter = new ContactCursorAdapter(this, cursor, 0);
        listView.setAdapter(adapter);

        if (oldCursor != null && !oldCursor.isClosed())
            oldCursor.close();

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        onQueryTextChange(s);

        // Hide keyboard
        searchView.clearFocus();

        return false;
    }

    /**
     * Finds the platform search plate and text field by resource name, then sets the plate
     * background and the text and hint colours; called only below API 21.
     */
    private void styleSearchView(SearchView searchView) {

        int searchEditPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        LinearLayout searchPlate = (LinearLayout) searchView.findViewById(searchEditPlateId);
        searchPlate.setBackgroundResource(R.drawable.widget_white_edit_text_holo_dark);
        int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);

        EditText autoComplete = (EditText) searchView.findViewById(searchTextId);

        autoComplete.setTextColor(getResources().getColor(R.color.colorWhite));
        autoComplete.setHintTextColor(Color.parseColor("#60FFFFFF"));
        // Makes the keyboard show a search action, which submits through onQueryTextSubmit.
        autoComplete.setImeOptions(EditorInfo.IME_ACTION_SEARCH);


    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        //unwire broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fetchReceiver);

        if (cursor!= null&& !cursor.isClosed())
            cursor.close();

        cursor = null;

    }



    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refresh after contact detail (2) or contact add (1) succeeded, or after request 11 unless it returned 12
        if (   (   (   requestCode == 2
                    || requestCode == 1)
                && resultCode == RESULT_OK )
                || (requestCode == 11 && resultCode != 12)) {
            // Reset search
            searchQuery = null;

            SearchView search = null;
            MenuItem item = null;
            if (menu != null)
                item = menu.findItem(R.id.search);
            if(item != null)
                search = (SearchView) item.getActionView();

            if (search != null && !search.isIconified()) {
                String query = search.getQuery().toString();
                onQueryTextChange(query);
            } else {
                // The old cursor stays open until refreshList has installed an adapter over the
                // new one.
                Cursor oldCursor = cursor;
                cursor = null;
                //Save location in list
                listState = listView.onSaveInstanceState();
                refreshList();
                if (oldCursor != null && !oldCursor.isClosed())
                    oldCursor.close();
            }
        } else if (requestCode == 11) {
            finish();
        }
    }

    /**
     * Drives selection mode: keeps the title showing the checked count, animates each row's
     * selection marker, and lets the second bar button be clicked only when more than one row is
     * checked.
     */
    public class ContactMultiChoiceListener implements AbsListView.MultiChoiceModeListener {
        ContactMultiChoiceListener() {}

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.contact_list_context_menu, menu);
            // The mode starts on the first checked row, so the title starts at one selected.
            mode.setTitle(AppResources.getString("1 selected"));
            actionMode = mode;
            setActionModeVisible(true);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // E.g. one checked row leaves button two unclickable, two or more make it clickable;
            // onItemCheckedStateChanged invalidates the mode so this reruns on every change.
            buttonBar.setButtonTwoClickable(listView.getCheckedItemCount() > 1);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Action item clicks only refresh the title here.
            updateSelectionTitle(actionMode);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the mode reference and hides the bar, which also restores the list height.
            actionMode = null;
            setActionModeVisible(false);
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            updateSelectionTitle(mode);

            // Rows scrolled off screen return null, so no animation is attempted for them.
            View view = getViewAtPosition(position);
            final View selectedView = view == null ? null : view.findViewById(R.id.selected);

            // Animates only while another row stays checked after the change: checking the first
            // row (count 1) or unchecking the last one (count 0) skips the 250 ms fade.
            if (selectedView != null && listView.getCheckedItemCount() > (checked ? 1 : 0)) {
                final ValueAnimator animator = checked ? ValueAnimator.ofFloat(0.0f, 1.0f) : ValueAnimator.ofFloat(1.0f, 0.0f);
                animator.setDuration(250);
                animator.addUpdateListener(new ItemCheckAnimationUpdateListener(this, selectedView));
                animator.start();
            }

            // Invalidating reruns onPrepareActionMode so button two tracks the new count.
            mode.invalidate();
        }



        private void updateSelectionTitle(ActionMode mode) {
            // Leaves the title unchanged when nothing is checked or the mode has already ended.
            if (listView.getCheckedItemCount() > 0 && mode != null) {
                mode.setTitle(AppResources.getString(String.valueOf(listView.getCheckedItemCount()) + " selected"));
            }
        }

        /**
         * Maps an adapter position to its visible child, e.g. with first visible 10 and 8 children
         * rows 10 to 17 are visible and position 12 is child 2; anything outside that range gives
         * null.
         */
        public View getViewAtPosition(int position) {
            int firstPos = listView.getFirstVisiblePosition();
            int lastPos = firstPos + listView.getChildCount() - 1;
            if (position < firstPos || position > lastPos) {
                return null;
            }
            return listView.getChildAt(position - firstPos);
        }
    }

    /**
     * Binds cursor rows to two row layouts, one with a section header for the first row of each
     * letter section, and exposes the activity's alphabetIndexer as its section index for fast
     * scroll.
     */
    public class ContactCursorAdapter extends android.widget.CursorAdapter
            implements SectionIndexer {

        private LayoutInflater inflater;

        public ContactCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // This method populates each UI element for each row of data
            ContactRowHolder holder = (ContactRowHolder) view.getTag();

            String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
            String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
            String org = cursor.getString(cursor.getColumnIndex("organization"));

            firstName = (firstName != null ? firstName.trim() : "");
            lastName = (lastName != null ? lastName.trim() : "");

            // Title is First + Last, Subtitle is Organization
            if (firstName.isEmpty() && lastName.isEmpty()) {
                if (!TextUtils.isEmpty(org))
                    holder.titleView.setText(AppResources.capitalize(org));
                else
                    holder.titleView.setText("");
                holder.subtitleView.setText("");
            } else if (!firstName.isEmpty() && !lastName.isEmpty()) {
                CharSequence text;
                // Sort order 0 capitalises only the first name, order 1 only the last name, and
                // any other order leaves both as stored.
                if (CBPreferences.getContactSortOrder() == 0)
                    text = TextUtils.concat(AppResources.capitalize(firstName), " ", (CBPreferences.getContactSortOrder() == 1 ? AppResources.capitalize(lastName) : lastName));

                else
                    text = TextUtils.concat(firstName, " ", (CBPreferences.getContactSortOrder() == 1 ? AppResources.capitalize(lastName) : lastName));


                holder.titleView.setText(text);
                holder.subtitleView.setText(org);
            } else { // only one of first and last name is set
                holder.titleView.setText(AppResources.capitalize(firstName + lastName)); // cap
                holder.subtitleView.setText(org);
            }

            // put up to two letters into the initials space
            String initials = "";
            // E.g. first "sam" and last "lee" give "SL"; an empty name adds no letter.
            if (!TextUtils.isEmpty(firstName))
                initials += firstName.substring(0, 1).toUpperCase(); // cap

            if (!TextUtils.isEmpty(lastName))
                initials += lastName.substring(0, 1).toUpperCase(); // cap

            holder.avatarText.setText(initials);

            // CursorAdapter has already moved the cursor to the row being bound, so its position
            // is the list position.
            int position = cursor.getPosition();

            int section = alphabetIndexer.getSectionForPosition(position);
            // Only section starts get header text; getItemViewType ensures those rows were
            // inflated with the header layout, so headerView exists for them.
            if (alphabetIndexer.getPositionForSection(section) == position) {
                holder.headerView.setText(getSections()[getSectionForPosition(position)].toString());
            }

            // Set selection
            if (listView.isItemChecked(position)) {
                holder.selectedView.setAlpha(1.0f);
            } else {
                holder.selectedView.setAlpha(0.0f);
            }

            String photoUrl = cursor.getString(cursor.getColumnIndex("photoUrl"));
            // Loads a circular avatar of 44 dp square; without a URL it cancels any pending load
            // into this recycled view so an old photo cannot land in it, then clears it.
            if (photoUrl != null && !photoUrl.isEmpty()) {
                Picasso.get()
                        .load(photoUrl)
                        .resize(CBUtil.convertDpToPixels(44, ContactListActivity.this),
                                CBUtil.convertDpToPixels(44, ContactListActivity.this)) // 44 is the image size for the list rows
                        .centerCrop()
                        .transform(new CBCircleTransform())
                        .into(holder.photoView);
            } else {
                Picasso.get().cancelRequest(holder.photoView);
                holder.photoView.setImageDrawable(null);
            }

            // Show suggestions
            int suggestionCount = cursor.getInt(cursor.getColumnIndex("suggestionCount"));
            // A positive count shows the badge, its number and the suggestion icon; zero or less
            // hides all three.
            if (suggestionCount > 0) {
                holder.suggestionBadgeText.setText(String.valueOf(suggestionCount));
                holder.suggestionBadgeText.setVisibility(View.VISIBLE);
                holder.suggestionBadgeView.setVisibility(View.VISIBLE);
                holder.suggestionView.setVisibility(View.VISIBLE);
            } else {
                holder.suggestionBadgeText.setVisibility(View.INVISIBLE);
                holder.suggestionBadgeView.setVisibility(View.INVISIBLE);
                holder.suggestionView.setVisibility(View.INVISIBLE);
            }

            // if there is no sub title, center main title
            if (holder.subtitleView.getText().length() == 0)
                holder.titleView.setTranslationY(CBUtil.convertDpToPixels(10, ContactListActivity.this));
            else
                holder.titleView.setTranslationY(0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            int position = cursor.getPosition();

            View view;

            // If it's the beginning of a section, inflate row_contact_list_head (which has the header view)
            int section = alphabetIndexer.getSectionForPosition(position);
            if (alphabetIndexer.getPositionForSection(section) == position) {
                view = inflater.inflate(R.layout.row_contact_list_head, parent, false);
            }
            else { // otherwise, inflate the normal row
                view = inflater.inflate(R.layout.row_contact_list, parent, false);
            }

            // Set up fast lookup of UI elements
            ContactRowHolder holder = new ContactRowHolder();
            holder.titleView = (TextView) view.findViewById(R.id.title);
            holder.subtitleView = (TextView) view.findViewById(R.id.subtitle);
            holder.avatarText = (TextView) view.findViewById(R.id.avatar_text);
            holder.headerView = (TextView) view.findViewById(R.id.header);
            holder.selectedView = view.findViewById(R.id.selected);
            holder.photoView = (ImageView) view.findViewById(R.id.photo);
            holder.suggestionView = (ImageView) view.findViewById(R.id.suggestion);
            holder.suggestionBadgeView = (ImageView) view.findViewById(R.id.suggestion_badge);
            holder.suggestionBadgeText = (TextView) view.findViewById(R.id.suggestion_badge_text);

            holder.titleView.setTypeface(AppFonts.medium());
            holder.subtitleView.setTypeface(AppFonts.light());
            holder.avatarText.setTypeface(AppFonts.medium());
            // Only the header layout has this view, so it is null for plain rows.
            if (holder.headerView != null)
                holder.headerView.setTypeface(AppFonts.bold());
            holder.suggestionBadgeText.setTypeface(AppFonts.bold());

            view.setTag(holder);

            return view;
        }

        @Override
        public int getPositionForSection(int section) {
            return alphabetIndexer.getPositionForSection(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            return alphabetIndexer.getSectionForPosition(position);
        }

        @Override
        public Object[] getSections() {
            return alphabetIndexer.getSections();
        }

        @Override
        public int getItemViewType(int position) {
            int section = alphabetIndexer.getSectionForPosition(position);
            if (alphabetIndexer.getPositionForSection(section) == position) {
                // first row of a section uses the header layout
                return 1;
            }
            return 0;

        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Child views looked up once per row in newView.
         */
        private class ContactRowHolder {
            TextView titleView;
            TextView subtitleView;
            TextView avatarText;
            TextView headerView;
            View selectedView;
            ImageView photoView;
            ImageView suggestionView;
            ImageView suggestionBadgeView;
            TextView suggestionBadgeText;
        }
    }

    /**
     * Does nothing when already in the requested state. Otherwise it cancels any running animation
     * and starts a 250 ms one, running from 1 to 0 when showing and from 0 to 1 when hiding, with
     * its updates handled by the listeners added here. On hide it also resets the list to the
     * cached measured height.
     */
    private void setActionModeVisible(final boolean visible) {
        if (visible != actionModeActive) {
            actionModeActive = visible;
            if (actionModeAnimator != null) {
                actionModeAnimator.cancel();
            }

            if (visible) {
                actionModeAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
            } else {
                actionModeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            }
            actionModeAnimator.setDuration(250);
            actionModeAnimator.addUpdateListener(new ActionAnimationUpdateListener(this));
            actionModeAnimator.addListener(new ActionAnimationListener(this));
            actionModeAnimator.start();

            if (!visible) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)listView.getLayoutParams();
                params.height = getListHeight();
                listView.setLayoutParams(params);
            }
        }
    }

    /**
     * Target state of the last setActionModeVisible call, used to ignore repeat requests.
     */
    boolean actionModeActive = false;
    CBTwinButtonBar buttonBar;
    /**
     * The bar's starting downward translation in pixels, 48 dp converted.
     */
    int buttonBarOffset;
    /**
     * Kept so a new show or hide can cancel one still running.
     */
    ValueAnimator actionModeAnimator;
    /**
     * Current action mode, null when selection mode is off.
     */
    ActionMode actionMode;
    /**
     * Scroll state saved in onActivityResult and reapplied by refreshList.
     */
    Parcelable listState;


    /**
     * Captures the checked positions and count, then asks for confirmation with one
     * DeleteDialogListener for both buttons; when more than one row is checked the count is
     * formatted into the plural title, e.g. 3 rows fill 3 into delete_title_multiple.
     */
    final void showDeleteDialog() {
        SparseBooleanArray selected = listView.getCheckedItemPositions();
        final int length = listView.getCheckedItemCount();

        DialogInterface.OnClickListener listener = new DeleteDialogListener(this, length, selected);

        new AlertDialog.Builder(this)
                .setMessage(AppResources.dialogText(length > 1 ? getString(R.string.delete_message_multiple) : getString(R.string.delete_message)))
                .setTitle(AppResources.capitalize(length > 1 ? String.format(getString(R.string.delete_title_multiple), length) : getString(R.string.delete_title)))
                .setPositiveButton(AppResources.dialogText(R.string.delete), listener)
                .setNegativeButton(AppResources.dialogText(R.string.cancel), listener)
                .show();
    }


    /**
     * Reads each checked position's contactId through the shared cursor, so it must run while the
     * cursor still matches the list. A JSON error is logged and the request is still sent with
     * whatever was added.
     */
    final void deleteSelected(SparseBooleanArray selected) {
        JSONObject params = new JSONObject();

        try {
            params.put("preserveSuggestedGroupIDs", false);

            // Get the ids of all contacts selected and create the array
            JSONArray idArray = new JSONArray();
            for (int i = 0; i < selected.size(); i++) {
                // The array can hold positions that are no longer checked with value false, so
                // valueAt filters them out.
                if (selected.valueAt(i)) {
                    cursor.moveToPosition(selected.keyAt(i));
                    idArray.put(cursor.getString(cursor.getColumnIndex("contactId")));
                }
            }

            // Add the array to the param object
            params.put("idList", idArray);

        }
        catch(Exception e) {
            Log.d("log.circleback", e.toString());
        }

        // The outcome arrives through DeleteSuccessListener or DeleteErrorListener.
        ContactApi.deleteContacts(
                params,
                new DeleteSuccessListener(this),
                new DeleteErrorListener(this) );
    }


    /**
     * Same flow as showDeleteDialog with the merge strings; the title always includes the count.
     */
    final void showMergeDialog() {
        SparseBooleanArray selected = listView.getCheckedItemPositions();
        final int length = listView.getCheckedItemCount();

        DialogInterface.OnClickListener listener = new MergeDialogListener(this, length, selected);

        new AlertDialog.Builder(this)
                .setMessage(AppResources.dialogText(R.string.merge_message))
                .setTitle(AppResources.capitalize(String.format(getString(R.string.merge_title), length)))
                .setPositiveButton(AppResources.dialogText(R.string.merge), listener)
                .setNegativeButton(AppResources.dialogText(R.string.cancel), listener)
                .show();
    }

    /**
     * Collects ids exactly as deleteSelected does but sends them under the ids key, without the
     * preserveSuggestedGroupIDs flag.
     */
    final void mergeSelected(SparseBooleanArray selected) {
        JSONObject params = new JSONObject();

        try {

            // Get the ids of all contacts selected and create the array
            JSONArray idArray = new JSONArray();
            for (int i = 0; i < selected.size(); i++) {
                if (selected.valueAt(i)) {
                    cursor.moveToPosition(selected.keyAt(i));
                    idArray.put(cursor.getString(cursor.getColumnIndex("contactId")));
                }
            }

            // Add the array to the param object
            params.put("ids", idArray);

        }
        catch(Exception e) {
            Log.d("log.circleback", e.toString());
        }

        ContactApi.mergeContacts(
                params,
                new MergeSuccessListener(this),
                new MergeErrorListener(this) );
    }


    /**
     * Acts only on a showing dialog; one that exists but is not showing keeps its reference.
     */
    final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
