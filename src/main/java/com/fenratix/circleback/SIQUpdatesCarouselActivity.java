/*
 * Shows the contacts that have pending updates as a swipeable carousel, with one
 * ContactUpdateFragment page per loaded contact. While fewer contacts are loaded than the total
 * from CBContactsManager, a trailing EmptyUpdatesFragment page is added. onCreate reads a first
 * batch from CBData into the contacts list, sorts it by the saved order and attaches a ViewPager
 * whose adapter reads that list by index. loadMoreUpdates and removeCurrentContact change the list
 * and the loadedCount/totalCount counters, then reattach the adapter; the counters also drive the
 * subtitle and the no-updates view. One ValueAnimator field animates the sort overlay open and
 * closed and fades the pager in after a removal.
 */
package com.fenratix.circleback;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenratix.circleback.core.CBContactsManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.fragment.ContactUpdateFragment;
import com.fenratix.circleback.fragment.EmptyUpdatesFragment;
import com.fenratix.circleback.util.AppResources;
import com.fenratix.circleback.util.AppResources.AppFonts;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.fenratix.circleback.widgets.pager.PageController;

import java.util.ArrayList;
import java.util.Collections;

public class SIQUpdatesCarouselActivity
extends CBActivity {

    private class SuggestionPagerAdapter
            extends FragmentStatePagerAdapter {

        public SuggestionPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(final int position) {
            // The position equal to the list size is the extra last page, which exists only when
            // getCount added it. With 10 loaded of 25 total there are 11 pages, and page 10 is the
            // empty-updates fragment.
            if (position == SIQUpdatesCarouselActivity.this.contacts.size()) {
                return EmptyUpdatesFragment.newInstance();
            }
            return ContactUpdateFragment.newInstance(SIQUpdatesCarouselActivity.this.contacts.get(position).contactId, false);
        }

        @Override
        public int getCount() {
            // One page per loaded contact, plus one more while the list is shorter than
            // totalCount: 10 of 25 gives 11, and 25 of 25 gives 25.
            return SIQUpdatesCarouselActivity.this.contacts.size() +
                   (SIQUpdatesCarouselActivity.this.contacts.size() < SIQUpdatesCarouselActivity.this.totalCount ? 1 : 0);
        }

        /**
         * Returning POSITION_NONE makes the pager drop every page after notifyDataSetChanged, so
         * no page keeps showing a contact whose index moved after a sort or removal.
         */
        @Override
        public int getItemPosition(final Object object) {
            // Always recreate the pages when the data set changes
            return POSITION_NONE;
        }
    }

    private SuggestionPagerAdapter pagerAdapter;

    /**
     * Entries in display order. The adapter indexes this list directly, so for every page before
     * the extra one, the page index equals the list index.
     */
    public ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();

    /**
     * Rows read from cursors minus removed contacts. It is the offset for the next batch, the
     * subtitle's first number and the count handed to the list view.
     */
    private int loadedCount = 0;

    private Menu optionsMenu;

    private PageController pageController;

    /**
     * Shared by the sort menu open/close animations and the pager fade-in. The sort action checks
     * isRunning on it so a second menu animation is not started mid-way.
     */
    private ValueAnimator sortAnimator;

    public boolean resumeFlag = true;

    /**
     * onPause copies this into resumeFlag and then clears it, so resumeFlag stays true across a
     * pause only if pauseFlag was set before that pause.
     */
    public boolean pauseFlag = false;

    public ViewPager pager;

    /**
     * Read by compareSortOrder on every entry, so changing it and re-sorting reorders the whole
     * list.
     */
    boolean sortByName = true;

    public int totalCount = 0;

    /**
     * One cursor row flattened into fields. The raw Comparable means compareTo casts its argument,
     * so it can only be compared with other ContactEntry objects.
     */
    public class ContactEntry
    implements Comparable {

        public String contactId;

        public int suggestionCount;

        public String photoUrl;

        public String initials;

        public String displayName;

        public long suggestionSortDate;

        public String sortKey;

        @Override
        public int compareTo(Object another)
        {
            return this.compareSortOrder((ContactEntry) another);
        }

        /**
         * In name order this compares sortKey alone. Otherwise it orders by ascending
         * suggestionSortDate and breaks ties with sortKey: dates 100 and 200 give -1, so the 100
         * entry comes first.
         */
        public int compareSortOrder(ContactEntry another)
        {
            if (SIQUpdatesCarouselActivity.this.sortByName)
            {
                return this.sortKey.compareTo(another.sortKey);
            }
            if (suggestionSortDate < another.suggestionSortDate)
            {
                return -1;
            }
            if (suggestionSortDate == another.suggestionSortDate)
            {
                return this.sortKey.compareTo(another.sortKey);
            }
            return 1;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_siq_updates_carousel);

        if (!CBPreferences.isSiqHelpSeen())
        {
            Intent intent = new Intent(SIQUpdatesCarouselActivity.this, HelpOverlayActivity.class);
            intent.putExtra("key_help", 1);
            startActivity(intent);
        }

        // Defaults to 10 when no count extra is given. The list view passes its own loaded count
        // here, so switching views keeps the same batch size.
        int count = this.getIntent().getIntExtra("count", 10);
        Cursor cursor = CBData.getInstance().getUpdatedContacts(0, count);


        // Set the fonts.
        TextView header = (TextView) findViewById(R.id.noUpdatesHeader);
        header.setTypeface(AppFonts.getPrimaryTypeface());

        TextView text = (TextView) findViewById(R.id.centertext);
        text.setTypeface(AppFonts.getPrimaryTypeface());

        Button dashboardButton = (Button) findViewById(R.id.dashboard_button);
        dashboardButton.setTypeface(AppFonts.getPrimaryTypeface());
        dashboardButton.setOnClickListener(new DashboardClickListener(this));

        // If there are no updates to show, show the "no updates" view
        this.totalCount = CBContactsManager.contactsWithUpdates;
        // The no-updates view shows when the total is zero, or when the query returned no rows
        // although rows were asked for. A count of 0 with an empty cursor keeps the carousel.
        if ( this.totalCount == 0 || ((cursor == null || cursor.getCount() == 0) && count != 0)) {
            this.showNoUpdates();
        }

        this.findViewById(R.id.sunscreen).setOnClickListener(new SunscreenClickListener(this));

        // A stored sort order of 0 means by name; any other value means by recency. Both check
        // images, both text colours and sortByName follow that one value.
        this.findViewById(R.id.sortByNameCheckImage).setVisibility((CBPreferences.getSIQUpdateSortOrder() == 0) ? View.VISIBLE : View.GONE);
        this.findViewById(R.id.sortByRecencyCheckImage).setVisibility((CBPreferences.getSIQUpdateSortOrder() != 0) ? View.VISIBLE : View.GONE);
        sortByName = (CBPreferences.getSIQUpdateSortOrder() == 0);

        TextView nameText = (TextView)this.findViewById(R.id.sortByNameText);
        nameText.setTypeface(AppFonts.getSecondaryTypeface());
        nameText.setTextColor(CBPreferences.getSIQUpdateSortOrder() == 0 ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.color666666));
        this.findViewById(R.id.sortByNameClickable).setOnClickListener(new SortByNameClickListener(this));

        TextView recencyText = (TextView)this.findViewById(R.id.sortByRecencyText);
        recencyText.setTypeface(AppFonts.getSecondaryTypeface());
        recencyText.setTextColor(CBPreferences.getSIQUpdateSortOrder() == 0 ? getResources().getColor(R.color.color666666) : getResources().getColor(R.color.colorPrimary));
        this.findViewById(R.id.sortByRecencyClickable).setOnClickListener(new SortByRecencyClickListener(this));

        // addContacts adds the cursor's row count to loadedCount and closes it. The sort then
        // makes the first page follow the saved order.
        this.addContacts(cursor);
        Collections.sort(contacts);

        // set the titlebar background color
        if (this.getActionBar() != null) {
            this.getActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.drawable_solid_blue));
            this.getActionBar().setTitle(AppResources.getString(R.string.updates));
            this.updateSubtitle();
        }

        // Set up the page controller and the ViewPager
        this.pageController = ((PageController)this.findViewById(R.id.pageController));

        // The page controller gets the activity before the pager is wired, because the pager
        // reports page changes to it through setOnPageChangeListener below.
        this.pageController.setParent(this);

        this.pager = (ViewPager) this.findViewById(R.id.pager);
        this.pagerAdapter = new SuggestionPagerAdapter(this.getFragmentManager());
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this.pageController);
        this.pager.setPageMargin(CBUtil.convertDpToPixels(8.0f, this));
        this.pager.setPageMarginDrawable(new ColorDrawable(this.getResources().getColor(R.color.colorAvatarBg)));

    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.resumeFlag = true;
        this.pauseFlag = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // resumeFlag becomes true only if pauseFlag was set since the last resume; pauseFlag is
        // then cleared for the next cycle.
        this.resumeFlag = this.pauseFlag;
        this.pauseFlag = false;
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action toolbar if it is present.
        this.getMenuInflater().inflate(R.menu.siq_updates_menu, menu);
        this.optionsMenu = menu;
        // The menu can be created after showNoUpdates ran in onCreate, when optionsMenu was still
        // null, so the items are disabled here as well.
        if (this.totalCount == 0) {
            menu.findItem(R.id.sort).setEnabled(false);
            menu.findItem(R.id.listtype).setEnabled(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.sort:
                // Taps during an open or close animation are ignored, so two animators never drive
                // the same views.
                if (sortAnimator != null && sortAnimator.isRunning())
                    break;

                View sortAnimView = this.findViewById(R.id.fragmentSiQSort);

                if (sortAnimView.getVisibility() == View.VISIBLE)
                {
                    this.hideSortMenu();
                }
                else
                {
                    final View innerSortMenu = sortAnimView.findViewById(R.id.sortMenu);
                    final View sunscreen = sortAnimView.findViewById(R.id.sunscreen);

                    sunscreen.setAlpha(0);
                    // Before the animator runs from 0 to 1, the menu starts shifted up by its own
                    // measured height and the sunscreen starts fully transparent.
                    innerSortMenu.setTranslationY(innerSortMenu.getMeasuredHeight() * -1);
                    sortAnimView.setVisibility(View.VISIBLE);

                    sortAnimator = ValueAnimator.ofFloat(0f, 1f);
                    sortAnimator.addUpdateListener(new SortMenuOpenAnimListener(this, sunscreen, innerSortMenu));
                    sortAnimator.setDuration(200);
                    sortAnimator.start();
                }
                break;

            case R.id.listtype:
                CBAnalytics.getInstance().addMixpanelEvent("Updates_ViewChangedToList");

                Intent listIntent = new Intent(this, SIQUpdatesCardsActivity.class);
                // The list activity gets loadedCount, so it asks for as many rows as the carousel
                // had, and this activity then finishes.
                listIntent.putExtra("count", this.loadedCount);
                this.startActivity(listIntent);
                this.finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    final void hideSortMenu()
    {
        View sortAnimView = this.findViewById(R.id.fragmentSiQSort);
        final View sunscreen = sortAnimView.findViewById(R.id.sunscreen);
        final View innerSortMenu = sortAnimView.findViewById(R.id.sortMenu);

        // This runs in reverse from 1 to 0. The extra listener receives the overlay view so it can
        // act when the animation ends.
        sortAnimator = ValueAnimator.ofFloat(1f, 0f);
        sortAnimator.addUpdateListener(new SortMenuCloseAnimListener(this, sunscreen, innerSortMenu));
        sortAnimator.addListener(new SortMenuCloseListener(this, sortAnimView));
        sortAnimator.setDuration(200);
        sortAnimator.start();
    }

    private void showNoUpdates() {
        this.findViewById(R.id.noUpdates).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.noUpdatesHeader)).setText(R.string.siq_excellent);
        if (this.optionsMenu != null) {
            this.optionsMenu.findItem(R.id.sort).setEnabled(false);
            this.optionsMenu.findItem(R.id.listtype).setEnabled(false);
        }
    }

    /**
     * The adapter is detached before the sort so the pager does not read the list while it is
     * reordered. It is then reattached and the first page is selected.
     */
    final void reloadPages()
    {
        pager.setAdapter(null);

        Collections.sort(contacts);

        this.pageController.resetPages();
        this.pagerAdapter.notifyDataSetChanged();
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setCurrentItem(0);
    }

    public void resetPageController()
    {
    	this.pageController.collapseCenterPage();
    }

    /**
     * Fetches up to 10 more rows starting at loadedCount and appends them unsorted. It reattaches
     * the adapter and restores the page index that was showing before.
     */
    public void loadMoreUpdates()
    {
    	this.pager.setAlpha(0);
    	int oldIndex = this.pager.getCurrentItem();
 	    Cursor cursor = CBData.getInstance().getUpdatedContacts(this.loadedCount, 10);
 	    this.addContacts(cursor);
       	this.pagerAdapter.notifyDataSetChanged();
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setCurrentItem(oldIndex);
        this.pager.setAlpha(0);
        this.pageController.expandPages();
    	updateSubtitle();
    }

    public void addContacts(final Cursor cursor)
    {
    	if (cursor != null)
    	{
	    	// copy the contacts into our own list in a friendly format
	        this.loadedCount += cursor.getCount();
	        // moveToNext from the cursor's starting position visits every row once, and the loop
	        // ends when it returns false.
	        while (cursor.moveToNext()) {
	            ContactEntry contact = new ContactEntry();
	            String first = cursor.getString(cursor.getColumnIndex("firstName"));
	            String last = cursor.getString(cursor.getColumnIndex("lastName"));
	            if (first == null) {
	                first = "";
	            }
	            if (last == null) {
	                last = "";
	            }
	
	            // The space is added unless both parts are empty. First "Ann" and an empty last
	            // name give "Ann " with initials "A"; two empty parts give "" for both.
	            contact.displayName = first + (first.isEmpty() && last.isEmpty() ? "" : " ") + last;
	            contact.initials = (first.isEmpty() ? "" : first.substring(0, 1).toUpperCase()) + (last.isEmpty() ? "" : last.substring(0, 1).toUpperCase());
	            contact.contactId = cursor.getString(cursor.getColumnIndex("contactId"));
	            contact.suggestionCount = cursor.getInt(cursor.getColumnIndex("suggestionCount"));
	            contact.photoUrl = cursor.getString(cursor.getColumnIndex("photoUrl"));
	            // Contact sort order 0 takes sortKeyFirst and any other value takes sortKeyLast,
	            // so the name sort follows the contacts preference.
	            contact.sortKey = cursor.getString(CBPreferences.getContactSortOrder() == 0 ? cursor.getColumnIndex("sortKeyFirst") : cursor.getColumnIndex("sortKeyLast"));
	            contact.suggestionSortDate = cursor.getLong(cursor.getColumnIndex("suggestionSortDate"));
	
	            this.contacts.add(contact);
	        }
	        cursor.close();
    	}
    }

    public void notifyPagerChanged() {
        this.pageController.removeCenterPage();
    }

    public void removeCurrentContact() {
        try {
            int index = this.pager.getCurrentItem();
            // On the extra last page the index equals the list size, so nothing is removed there,
            // but totalCount still drops.
            if (this.contacts.size() > index) {
                contacts.remove(index);
            }
            this.totalCount--;

            this.pagerAdapter.notifyDataSetChanged();
            this.pager.setAdapter(this.pagerAdapter);

            // Select the item at the same position - unless we are now at the no updates pos
            if (this.contacts.size() > 0)
            {
                // With 3 contacts, removing index 2 leaves 2 and selects index 2, which is the
                // extra page when it exists; smaller indexes stay where they were.
                this.pager.setCurrentItem( index >= this.contacts.size() ? this.contacts.size() : index);
            }
            this.pager.setAlpha(0);
        }
        catch(Exception ex)
        {
            Log.d("log.circleback", ex.toString());
        }

        // Fades the pager from transparent back in over 200 ms after the adapter reset.
        this.sortAnimator = ValueAnimator.ofFloat(0f, 1f);
        this.sortAnimator.setDuration(200);
        this.sortAnimator.addUpdateListener(new PagerFadeInAnimListener(this));
        this.sortAnimator.start();

        // Both counters drop by one on every call. When the total reaches zero, the no-updates
        // view is shown and the menu items are disabled.
        this.loadedCount--;
        // If there are no updates left, show the "no updates" view
        if (this.totalCount == 0) {
            this.showNoUpdates();
        }
        this.updateSubtitle();
    }

    private void updateSubtitle() {
        // show how many updates are loaded out of the total
        if (this.getActionBar() != null) {
            // The string is the showing resource followed by the counts, for example "9 of 24". It
            // is emptied when the total is zero.
            String subtitleText = this.getResources().getString(R.string.showing) + " " + this.loadedCount + " of " + this.totalCount;

            if (this.totalCount == 0) {
                subtitleText = "";
            }

            this.getActionBar().setSubtitle(AppResources.formatTitle(subtitleText));
        }
    }

}
