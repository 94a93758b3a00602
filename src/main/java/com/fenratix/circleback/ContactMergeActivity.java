/*
 * Shows a list of contacts from CBData in which the user picks contacts to merge with the one
 * whose id arrives in the "cbid" extra. The Done button or the title returns the picked ids, plus
 * that one, as a JSON array string under "json" with RESULT_OK. mCursor is shared by the list
 * adapter, the AlphabetIndexer and item clicks. A search swaps in a new cursor, rebuilds the
 * indexer and adapter with it, and then closes the old cursor. cbIds holds picks by id rather than
 * by row, so picks survive searches.
 */
package com.fenratix.circleback;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.util.CBCircleTransform;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;

public class ContactMergeActivity extends CBListActivity implements
		AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

	private ListView list = null;

	private Cursor mCursor = null;

	/**
	 * Ids the user has toggled on, in the order they were tapped. selected_cbid is never added by
	 * a tap, because onItemClick ignores it; returnIds appends it at the end.
	 */
	private final ArrayList<String> cbIds = new ArrayList<>();
    /**
     * Id of the contact being merged into. bindView always draws it as selected, and a tap on it
     * does nothing.
     */
    private String selected_cbid = "";

	private ActionBar _actionBar;
	private ViewGroup layoutNoResults;
	/**
	 * Must always be built on the current mCursor. The adapter's section methods, row view types
	 * and header text all read it, so every cursor change rebuilds it.
	 */
	private AlphabetIndexer indexer;
	/**
	 * Null until onCreateOptionsMenu runs, which is why setupCursor checks it before changing menu
	 * item visibility.
	 */
	private Menu _menu;
    /**
     * The merge title and its separator are hidden while the search field is expanded (see the
     * layout listener in onCreateOptionsMenu).
     */
    private TextView txtActionMerge = null;
    private View viewActionMerge = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list_selector);

        selected_cbid =  getIntent().getStringExtra("cbid");

		if ((_actionBar = getActionBar()) != null) {

            SpannableString s = new SpannableString(getResources().getString(R.string.merge));
            s.setSpan(new CBFont(CBFont.TYPEFACE.museoSans700()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new AbsoluteSizeSpan( CBUtil.convertDpToPixels(12, this)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorWhiteAlpha)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			_actionBar.setCustomView(R.layout.actionbar_custom);
			_actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			_actionBar.setTitle("");

            txtActionMerge = (TextView) _actionBar.getCustomView().findViewById(R.id.custom_title_text);
            txtActionMerge.setText(s);
            viewActionMerge = _actionBar.getCustomView().findViewById(R.id.viewSeperator);

			ImageButton btnDone = (ImageButton) _actionBar.getCustomView().findViewById(R.id.custom_done_button);

			// One listener serves both the done button and the title text, so either one ends the
			// activity through returnIds.
			View.OnClickListener onClickListener =  new View.OnClickListener() {
				public void onClick(View v) {
                    returnIds();
				}
			};

			btnDone.setOnClickListener(onClickListener);
            txtActionMerge.setOnClickListener(onClickListener);
		}

		list = getListView();
		list.setDivider(null);
		list.setOnItemClickListener(this);

		TextView txtAddContact = (TextView) findViewById(R.id.contact_list_empty_text_add_contact);
		txtAddContact.setTypeface( CBFont.TYPEFACE.museoSans300());

		TextView txtAddNetwork = (TextView) findViewById(R.id.contact_list_empty_text_add_network);
		txtAddNetwork.setTypeface( CBFont.TYPEFACE.museoSans300());

		TextView txtOr = (TextView) findViewById(R.id.cl_text_or);
		txtOr.setTypeface( CBFont.TYPEFACE.museoSans300());

		Button buttonAddContact = (Button) findViewById(R.id.contact_list_button_add_contact);
		buttonAddContact.setTypeface( CBFont.TYPEFACE.museoSans300());

		Button buttonAddNetwork = (Button) findViewById(R.id.contact_list_button_add_network);
		buttonAddNetwork.setTypeface( CBFont.TYPEFACE.museoSans300());

		layoutNoResults = (ViewGroup) findViewById(R.id.contact_list_no_results_layout);

		// Runs last because setupCursor uses list, layoutNoResults and _actionBar, which are
		// assigned above.
		setupCursor();
	}

	/**
	 * Loads the contact cursor only when none is held. It then shows either the empty-state layout
	 * or a count subtitle; for example, 42 rows give "42 Total". Search and add menu items change
	 * here only if the menu already exists; otherwise onCreateOptionsMenu sets them.
	 */
	private void setupCursor()
	{
		if (mCursor == null) {
			mCursor = CBData.getInstance().getAllContactsWithoutShare();
		}

		if (mCursor.getCount() == 0)
		{
			layoutNoResults.setVisibility(View.VISIBLE);
			_actionBar.setSubtitle(null);
			if (_menu != null) {
				_menu.findItem(R.id.search).setVisible(false);
				_menu.findItem(R.id.addcontact).setVisible(false);
			}
		}
		else
		{
			layoutNoResults.setVisibility(View.INVISIBLE);
			_actionBar.setSubtitle(CBFont.forActionBarSubtitle((mCursor.getCount() + " Total")));
			if (_menu != null) {
				_menu.findItem(R.id.search).setVisible(true);
				_menu.findItem(R.id.addcontact).setVisible(true);
			}
		}

		// A sort preference of 0 indexes by sortKeyFirst and any other value by sortKeyLast.
		// AlphabetIndexer expects the cursor to be sorted on the column it is given.
		int nameColumn = CBPreferences.getContactSortOrder() == 0 ? mCursor.getColumnIndex("sortKeyFirst") : mCursor.getColumnIndex("sortKeyLast");
		indexer = new AlphabetIndexer(mCursor, nameColumn, alphabet);

		list.setFastScrollEnabled(true);
		list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// The always-visible fast scroller gets its letters from the adapter's SectionIndexer
		// methods, which forward to indexer.
		list.setFastScrollAlwaysVisible(true);

		ContactsCursorAdapter contactsCursorAdapter = new ContactsCursorAdapter(this,mCursor,0);
		list.setAdapter(contactsCursorAdapter);
	}



	/**
	 * Each character is one section. The leading space forms section 0 for keys that sort before
	 * 'A', so 'A' is section 1 and 'Z' is section 26.
	 */
	private static final String alphabet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		boolean isSelected;

        // Uses the list position directly as the cursor row, so rows and positions must stay
        // one-to-one.
        mCursor.moveToPosition(position);
        String cbId = mCursor.getString(mCursor.getColumnIndex("contactId"));
        if (cbId.equals(selected_cbid))
            return;

        // Toggles membership. The row's checkmark then fades over 250 ms from 0 to 1 on select, or
        // from 1 to 0 on deselect. bindView later sets the alpha straight from cbIds, so recycled
        // rows stay consistent.
        if (cbIds.contains(cbId)) {
            isSelected = false;
            cbIds.remove(cbId);
        }
        else
        {
            isSelected = true;
            cbIds.add(cbId);
        }

        // The clicked view may be null, or its layout may lack a selected view; in either case
        // only the id list changes.
        final View selected = v == null ? null : v.findViewById(R.id.selected);
        if (selected != null)
        {
            ValueAnimator lowxAnim = isSelected ? ValueAnimator.ofFloat(0f, 1f) : ValueAnimator.ofFloat(1f, 0f);
            lowxAnim.setDuration(250);

            lowxAnim.addUpdateListener(
                    new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            selected.setAlpha((float) animation.getAnimatedValue());
                        }
                    }
            );

            lowxAnim.start();
        }

	}
	/**
	 * Sets up the search action view so that each text change filters the list through
	 * onQueryTextChange. The platform search icon and, before Lollipop, the search plate and text
	 * colors are found by their android id names and restyled.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact_list_menu, menu);

		_menu = menu;

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		searchView.setSubmitButtonEnabled(false);
		searchView.setOnQueryTextListener(this);
		searchView.setQueryHint(CBFont.getMuseo500Font(R.string.search));
		searchView.setMaxWidth(CBUtil.convertDpToPixels(280, this));

		int searchImgId = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
		ImageView v = (ImageView) searchView.findViewById(searchImgId);
		v.setImageResource(R.drawable.ic_action_search);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
			setSearchTextColor(searchView);

		// hide search when there are no contacts; add is never shown here
		_menu.findItem(R.id.search).setVisible(mCursor.getCount() != 0);
        _menu.findItem(R.id.addcontact).setVisible(false);

        // Hides the merge title and separator while search is expanded, giving the field the
        // action bar's room, and shows them again once the search view is iconified.
        searchView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (((SearchView)view).isIconified()) {
                    viewActionMerge.setVisibility(View.VISIBLE);
                    txtActionMerge.setVisibility(View.VISIBLE);
                } else {
                    viewActionMerge.setVisibility(View.GONE);
                    txtActionMerge.setVisibility(View.GONE);
                }
            }
        });

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId()) {
			// Finishing here never calls setResult, so the caller gets the default RESULT_CANCELED
			// and no ids.
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Runs a new query on every keystroke. The old cursor is closed only after the new adapter
		// is installed, so the list never holds a closed cursor. The empty-state layout and the
		// "Total" subtitle are not refreshed here.
		Cursor oldCursor = mCursor;
		mCursor = CBData.getInstance().searchContacts( newText);

		// Same column choice as setupCursor; the indexer must follow the new cursor, or section
		// lookups would point at rows of the old one.
		int nameColumn = CBPreferences.getContactSortOrder() == 0 ? mCursor.getColumnIndex("sortKeyFirst") : mCursor.getColumnIndex("sortKeyLast");
		indexer = new AlphabetIndexer(mCursor, nameColumn, alphabet);

		ContactsCursorAdapter contactsCursorAdapter = new ContactsCursorAdapter(this,mCursor,0);
		list.setAdapter(contactsCursorAdapter);

		if (oldCursor != null)
			oldCursor.close();

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String s)
	{
		// Returning false leaves submit to the SearchView's default handling, since results
		// already follow each text change.
		return false;
	}

	/**
	 * Used only before Lollipop. It finds the platform search plate and text field by name and
	 * applies a white-on-dark look with a partly transparent white hint.
	 */
	private void setSearchTextColor(SearchView searchView)
	{
		int linearlayout=searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		LinearLayout linearlayoutSearchView= (LinearLayout) searchView.findViewById(linearlayout);
		linearlayoutSearchView.setBackgroundResource(R.drawable.widget_white_edit_text_holo_dark);

		int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		EditText searchEx=(EditText) searchView.findViewById(searchTextId);

		searchEx.setTextColor(getResources().getColor( R.color.colorWhite));
		searchEx.setHintTextColor(Color.parseColor("#60FFFFFF"));
		searchEx.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

	}

	/**
	 * Uses two row layouts: the first row of each alphabet section gets the head layout with a
	 * letter header, and every other row gets the plain selector layout.
	 */
	public class ContactsCursorAdapter extends CursorAdapter implements SectionIndexer
	{
		private final LayoutInflater cursorInflater;

		public ContactsCursorAdapter(Context context, Cursor cursor, int flags)
		{
			super(context, cursor, flags);
			cursorInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Cached in each row's tag by newView. header is null in rows whose layout has no header
		 * view.
		 */
		private class ViewHolder {
			TextView textViewTitle;
			TextView subtitle;
			TextView avatarInitials;
			TextView header;
			View selected;
			ImageView photoView;
			ImageView badgeRing;
			ImageView badgeBg;
            TextView badgeText;
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// Fills a row: the title from names or organization, the selection checkmark,
			// initials, the photo, the suggestion badge and the title offset.
			ViewHolder holder = (ViewHolder) view.getTag();

			String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
			String lastName = cursor.getString(cursor.getColumnIndex("lastName"));

			firstName = firstName == null ? "" : firstName.trim();
			lastName = lastName == null ? "" : lastName.trim();

			String organization = cursor.getString(cursor.getColumnIndex("organization"));
			String cbId = cursor.getString(cursor.getColumnIndex("contactId"));

			// Selection state comes from ids, not positions, so it stays correct after a search or
			// when views are recycled.
			boolean isSelected = cbIds.contains(cbId) || cbId.equals(selected_cbid);

            if (holder.selected != null)
                if (isSelected)
                    holder.selected.setAlpha(1.0f);
                else
                    holder.selected.setAlpha(0.0f);

			// With no names, the title is the bold organization (or empty) and the subtitle is
			// empty. With both names, the part matching the sort order is bold: "Ann" and "Lee" at
			// order 0 give bold "Ann" then " Lee". With one name, that whole name is bold.
			if (firstName.isEmpty() && lastName.isEmpty())
			{
				if (!CBUtil.isEmpty(organization))
					holder.textViewTitle.setText(CBFont.getMuseo700Font(organization));
				else
					holder.textViewTitle.setText("");

				holder.subtitle.setText("");
			}
			else if (!firstName.isEmpty() && !lastName.isEmpty())
			{
				holder.textViewTitle.setText(TextUtils.concat(
						CBPreferences.getContactSortOrder() == 0 ? CBFont.getMuseo700Font(firstName) : firstName,
						" ",
						CBPreferences.getContactSortOrder() == 1 ? CBFont.getMuseo700Font(lastName) : lastName));
				holder.subtitle.setText(organization);
			}
			else
			{
				holder.textViewTitle.setText(CBFont.getMuseo700Font(firstName + lastName));
				holder.subtitle.setText(organization);
			}

			// Takes the first letter of each non-empty name, uppercased; "ann" and "lee" give
			// "AL". With no names the result stays empty, which later selects the company graphic.
			String initials = "";
			if (!CBUtil.isEmpty(firstName))
				initials += firstName.substring(0,1).toUpperCase();
			if (!CBUtil.isEmpty(lastName))
				initials += lastName.substring(0,1).toUpperCase();

			holder.avatarInitials.setText(initials);

			//  CUSTOM SECTION HEADER CODE, optional.
			int position = cursor.getPosition();
			int itemSection = indexer.getSectionForPosition(position);

			// Writes header text only on the first row of a section. For example, if rows 0 to 2
			// start with A and row 3 with B, row 3 is where section B begins, so it shows "B".
			// Those rows are inflated with the head layout.
			if (indexer.getPositionForSection(itemSection) == position)
			{
				holder.header.setText(getSections()[getSectionForPosition(position)].toString());
			}

			String photoUrl = cursor.getString(cursor.getColumnIndex("photoUrl"));
			// A photo URL loads a 44 dp circular crop. Otherwise any pending Picasso load for this
			// recycled ImageView is cancelled so it cannot land later. The image is then set to
			// the company graphic when there are no initials, or cleared so the initials text
			// shows.
			if (photoUrl != null && !photoUrl.isEmpty()) {
				Picasso.get().load(photoUrl).resize(CBUtil.convertDpToPixels(44, ContactMergeActivity.this), CBUtil.convertDpToPixels(44, ContactMergeActivity.this)).centerCrop().transform(new CBCircleTransform()).into(holder.photoView);
			} else if (initials.isEmpty()) {
				Picasso.get().cancelRequest(holder.photoView);
				holder.photoView.setImageResource(R.drawable.graphic_company);
			} else {
				Picasso.get().cancelRequest(holder.photoView);
				holder.photoView.setImageDrawable(null);
			}

			int suggestionCount = cursor.getInt(cursor.getColumnIndex("suggestionCount"));

			// The badge ring, background and count appear only for a positive suggestion count.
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

			// With an empty subtitle the title is shifted down 10 dp; otherwise the shift is reset
			// to 0, because recycled rows may still carry it.
			if (holder.subtitle.getText().length() == 0)
				holder.textViewTitle.setTranslationY(CBUtil.convertDpToPixels(10, ContactMergeActivity.this));
			else
				holder.textViewTitle.setTranslationY(0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View v;
			// Picks the layout with the same section-start test as getItemViewType, so views
			// recycled by type always have the matching layout.
			int position = cursor.getPosition();
			int itemSection = indexer.getSectionForPosition(position);


			if (indexer.getPositionForSection(itemSection) == position)
			{
				// if it's the section header, use the section layout that includes section letter
				v =  cursorInflater.inflate(R.layout.row_contact_list_head, parent, false);
			}
			else
			{
				// if it's not the section header, use the other section layout
				v =  cursorInflater.inflate(R.layout.row_contact_list_selector, parent, false);
			}


			ViewHolder holder = new ViewHolder();
			holder.textViewTitle =  (TextView) v.findViewById(R.id.title);
			holder.subtitle =  (TextView) v.findViewById(R.id.subtitle);
			holder.avatarInitials =  (TextView) v.findViewById(R.id.avatar_text);
			holder.header =  (TextView) v.findViewById(R.id.header);
			holder.selected =  v.findViewById(R.id.selected);
			holder.photoView  = (ImageView) v.findViewById(R.id.photo);
			holder.badgeRing = (ImageView) v.findViewById(R.id.suggestion);
			holder.badgeBg = (ImageView) v.findViewById(R.id.suggestion_badge);
            holder.badgeText = (TextView) v.findViewById(R.id.suggestion_badge_text);

			holder.textViewTitle.setTypeface( CBFont.TYPEFACE.museoSans300());
			holder.subtitle.setTypeface( CBFont.TYPEFACE.museoSans500());
			holder.avatarInitials.setTypeface( CBFont.TYPEFACE.museoSans300());
			// Only the head layout has a header view.
			if (holder.header != null)
				holder.header.setTypeface( CBFont.TYPEFACE.museoSans700());

			holder.badgeText.setTypeface( CBFont.TYPEFACE.museoSans700());

			v.setTag(holder);

			return v;
		}


		/**
		 * Both section methods forward to the indexer, so their answers always follow the current
		 * cursor.
		 */
		@Override
		public int getPositionForSection(int section)
		{
			return indexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position)
		{
			return indexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections()
		{
			return indexer.getSections();
		}

		// section header rows use view type 1, other rows 0
		@Override
		public int getItemViewType(int position)
		{
			int type;
			// A row is type 1 exactly when its section begins at this position.
			int itemSection = indexer.getSectionForPosition(position);

			if ( indexer.getPositionForSection(itemSection) == position )
				type =  1;
			else
				type =  0;

			return type;
		}

		//this will always return 2 because we only have 2 different layouts we use
		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the current cursor needs closing here; each cursor replaced during search was
		// closed in onQueryTextChange.
		mCursor.close();
		mCursor = null;
	}

    private void returnIds()
    {
		// Appends the target id only if it is missing, so it comes last. Picks "b" and "c" with
		// target "a" give ["b","c","a"].
		if (!cbIds.contains(selected_cbid))
			cbIds.add(selected_cbid);

		JSONArray cbIdsJson = new JSONArray();
		// If building the array throws, the error is only logged, and whatever was added so far is
		// still returned.
		try {
			for (String cbId: cbIds) {
				cbIdsJson.put(cbId);
			}
		} catch (Exception e) {
			Log.d("log.circleback", e.toString());
		}


		Intent intent = new Intent();
		intent.putExtra("json", cbIdsJson.toString());

		setResult(RESULT_OK, intent);
		finish();
    }
}
