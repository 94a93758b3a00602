/*
 * Shows the contacts that CBDataManager reports as missing both email and phone, in a list where
 * the user can open a contact, search, or multi-select rows to hide or delete them. Each load
 * (processMissingInfo) or search clears and refills sortedMissingAllInformation and puts a new
 * MissingListAdapter over it, and finishLoading then switches between the list and an empty state.
 * A long press starts a modal action mode; its listener slides in a two-button bar for delete and
 * hide and fades row check marks. Both actions confirm through a dialog, map checked positions
 * back into the shared list, act on those contacts, and reload.
 */
package com.fenratix.circleback.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenratix.circleback.ContactDetailActivity;
import com.fenratix.circleback.MissingInformationActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.adapters.MissingListAdapter;
import com.fenratix.circleback.bean.CBMissingAllInformationBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.data.offlinehelper.OnNetworkActions;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;
import com.fenratix.circleback.widgets.CBTwinButtonBar;

import java.util.ArrayList;
import java.util.List;

public class MissingPhoneEmailFragment extends Fragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    public static final int REQUEST_MISSING_CODE = 1; //Flag used to handle click result of a cell click to request a refresh of missing data.
    /**
     * Backing list shared with the adapter; list positions from clicks and checks index straight
     * into it. Being final, every reload clears and refills this one instance, so any reload
     * between reading a position and using it would point at a different entry.
     */
    private final List<CBMissingAllInformationBean> sortedMissingAllInformation = new ArrayList<>();
    /**
     * Root view inflated in onCreateView; every later lookup of the empty-state views, buttons and
     * bottom bar goes through it.
     */
    private View layout;
    private ListView list;
    private MissingListAdapter adapter;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode; the bar buttons and selectAll
     * finish or retitle it.
     */
    private ActionMode actionMode;
    private TextView txtSelectAll;

    private int buttonBarHeight; //Total height of the button bar, used for animation
    /**
     * Shown while hiding or deleting; processMissingInfo dismisses and clears it.
     */
    private ProgressDialog progress;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * Lets setBottomActionVisible return early when asked for the state it is already in.
     */
    private boolean isBottomBarVisible = false;

    /**
     * Running slide animation for the bar, kept so a new show or hide can cancel it; its listeners
     * reset it to null on end or cancel.
     */
    private ValueAnimator bottomBarAnimator;
    /**
     * Cached full list height; 0 means not yet measured.
     */
    private int listHeight;
    /**
     * True only while selectAll checks rows in a loop, so onItemCheckedStateChanged sets each
     * check mark directly instead of starting one fade per row.
     */
    private boolean isSelectAllHack;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_missing_info, null);

        list = (ListView) layout.findViewById(R.id.list);
        TextView centertext = ((TextView) layout.findViewById(R.id.centertext));
        centertext.setTypeface(CBFont.TYPEFACE.museoSans300());

        txtSelectAll = (TextView) layout.findViewById(R.id.selector);
        txtSelectAll.setTypeface(CBFont.TYPEFACE.museoSans500());

        // Same 48dp that pushes the bar below view in onActivityCreated; subtracted from the list
        // height once the bar has slid in.
        buttonBarHeight = CBUtil.convertDpToPixels(48, getActivity());
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this onCreateOptionsMenu is never called and the search item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loaded here only to choose between the empty state and processMissingInfo, which loads
        // the same data again and builds the adapter.
        sortedMissingAllInformation.clear();
        sortedMissingAllInformation.addAll(CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.EMAIL_AND_PHONE));

        list.setDivider(null);
        // In this mode a long press starts the action mode through MultiChoiceModeListener, and
        // while it is open taps toggle rows instead of reaching onItemClick.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        list.setMultiChoiceModeListener(new MultiChoiceModeListener());
        list.setOnItemClickListener(this);
        CBTwinButtonBar buttonBar = (CBTwinButtonBar) layout.findViewById(R.id.bottomActions);
        // Button one deletes and button two hides; both read the list's checked rows and finish
        // the current actionMode when the dialog is answered.
        buttonBar.setButtonOneClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteContacts(actionMode);
            }
        });
        buttonBar.setButtonTwoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ignoreContacts(actionMode);
            }
        });

        txtSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps when there is no adapter or no rows. Otherwise, e.g. 3 of 5 checked
                // gives selectAll(true), while 5 of 5 gives selectAll(false), which ends the
                // action mode.
                if (list.getAdapter() == null || list.getAdapter().getCount() == 0) return;
                selectAll(list.getCheckedItemCount() < list.getAdapter().getCount());
            }
        });
        //Hide so it animates in
        buttonBar.setTranslationY(CBUtil.convertDpToPixels(48, getActivity()));
        // The dashboard button closes the host activity; the other button below switches the host
        // to the name/company filter. finishLoading decides which of the two shows.
        Button button = (Button) layout.findViewById(R.id.missingNoneDashboardButton);
        button.setTypeface(CBFont.TYPEFACE.museoSans500());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        button = (Button) layout.findViewById(R.id.missingNoneNoInfoButton);
        button.setTypeface(CBFont.TYPEFACE.museoSans500());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MissingInformationActivity) getActivity()).selectFilterNameCompany();
            }
        });

        // With no data no adapter is ever set, which the select-all guard above relies on.
        if (sortedMissingAllInformation.isEmpty()) {
            finishLoading();
        } else {
            processMissingInfo();
        }

    }

    /**
     * Shared reload used after the first load, a hide, a delete and a successful detail result. It
     * drops any progress dialog, refetches the unfiltered data, so an active search query is no
     * longer applied, swaps in a fresh adapter, updates the host's titles and refreshes the empty
     * state.
     */
    private void processMissingInfo() {

        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        sortedMissingAllInformation.clear();
        sortedMissingAllInformation.addAll(CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.EMAIL_AND_PHONE));
        adapter = new MissingListAdapter(list, sortedMissingAllInformation, CBDataManager.MissingInfo.EMAIL_AND_PHONE);
        list.setAdapter(adapter);
        setFilterTitle();
        finishLoading();
    }


    /**
     * Only acts when hosted by MissingInformationActivity, passing 2 to setFilterTitles.
     */
    private void setFilterTitle() {
        if (getActivity() != null && getActivity() instanceof MissingInformationActivity) {
            ((MissingInformationActivity) getActivity()).setFilterTitles(2);
        }
    }

    /**
     * With data, hides the loading view, the empty message and the dashboard button so the list is
     * seen. Without data, shows the empty message plus exactly one of the two empty-state buttons.
     */
    private void finishLoading() {
        if (!sortedMissingAllInformation.isEmpty()) {
            //we have data, hide the empty state
            layout.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.noMissing).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.missingNoneDashboardButton).setVisibility(View.INVISIBLE);
        } else {
            layout.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.noMissing).setVisibility(View.VISIBLE);
            //Offer the name/company filter if it has contacts, otherwise go back to the dashboard
            boolean hasMissingNameAndCompany = CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.NAME_AND_COMPANY).size() > 0;
            if (hasMissingNameAndCompany) {

                Button button = (Button) layout.findViewById(R.id.missingNoneNoInfoButton);
                button.setText(String.format(getString(R.string.missing_nameco_button), CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.NAME_AND_COMPANY).size()));
                button.setVisibility(View.VISIBLE);
                layout.findViewById(R.id.missingNoneDashboardButton).setVisibility(View.INVISIBLE);
            } else {
                layout.findViewById(R.id.missingNoneDashboardButton).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.missingNoneNoInfoButton).setVisibility(View.INVISIBLE);
            }
            ((TextView) layout.findViewById(R.id.centerTextNone)).setText(CBFont.getMuseo500Font(R.string.missing_email_phone_none_found));
        }
        // searchMenuItem stays null until the menu is built, and onCreateOptionsMenu applies the
        // same rule itself. The check is skipped while the search view is expanded, so an open
        // search box is not hidden because a reload came back empty.
        if (searchMenuItem != null && searchView.isIconified()) {
            searchMenuItem.setVisible(!sortedMissingAllInformation.isEmpty());
        }
    }

    /**
     * Reads the checked positions and count when the bar button is tapped; the count selects
     * singular or plural strings, e.g. 3 puts 3 into the multiple-title format.
     */
    private void ignoreContacts(final ActionMode mode) {
        //Get contact info for the selected contacts
        final SparseBooleanArray checked = list.getCheckedItemPositions();
        final int size = list.getCheckedItemCount();

        DialogInterface.OnClickListener ignoreAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Shown before the loop; processMissingInfo, called right after it,
                        // dismisses it.
                        progress = ProgressDialog.show(getActivity(), "", CBFont.getMuseo300Font(String.format(getString(R.string.hide_message_multiple), size)), false, false);
                        // Only entries with a true value count; each key is a list position used
                        // as an index into sortedMissingAllInformation, so the loop must finish
                        // before processMissingInfo refills that list.
                        for (int i = 0; i < checked.size(); i++) {
                            if (checked.valueAt(i)) {
                                CBDataManager.INSTANCE.ignoredMissingContact(sortedMissingAllInformation.get(checked.keyAt(i)).contactId);
                            }
                        }
                        // Reload first, then finishing the mode fires onDestroyActionMode, which
                        // slides the bar away.
                        processMissingInfo();
                        mode.finish();
                        break;
                    // Cancel also ends the mode and clears the selection; dismissing the dialog
                    // without a button calls neither case and leaves the selection in place.
                    case DialogInterface.BUTTON_NEGATIVE:
                        mode.finish();
                        break;
                }
            }
        };

        new AlertDialog.Builder(getActivity())
                .setMessage(CBFont.getMuseo300Font(getString(size > 1 ? R.string.hide_message_multiple : R.string.hide_message)))
                .setTitle(CBFont.getMuseo700Font((size > 1 ? String.format(getString(R.string.hide_title_multiple), size) : getString(R.string.hide_title))))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.hide), ignoreAction)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), ignoreAction)
                .show();
    }

    /**
     * Same confirm flow as ignoreContacts, but the positive case hands the positions to
     * postContactDelete, whose callbacks do the reload.
     */
    private void deleteContacts(final ActionMode mode) {
        //Get contact info for the selected contacts
        final SparseBooleanArray checked = list.getCheckedItemPositions();
        final int size = list.getCheckedItemCount();
        DialogInterface.OnClickListener deleteAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        progress = ProgressDialog.show(getActivity(), "", CBFont.getMuseo300Font(
                                String.format(getString(R.string.deleting_message_multiple), size)), false, false);
                        // Contact ids are collected inside postContactDelete before mode.finish()
                        // runs, which matters because ending the modal action mode clears the
                        // list's checked state.
                        postContactDelete(checked);
                        mode.finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        mode.finish();
                        break;
                }
            }
        };

        new AlertDialog.Builder(getActivity())
                .setMessage(CBFont.getMuseo300Font(getString(size > 1 ? R.string.delete_message_multiple : R.string.delete_message)))
                .setTitle(CBFont.getMuseo700Font((size > 1 ? String.format(getString(R.string.delete_title_multiple), size) : getString(R.string.delete_title))))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.delete), deleteAction)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), deleteAction)
                .show();
    }

    /**
     * Turns checked positions into contact ids and passes them to CBCrudManager.deleteContact. The
     * online and offline callbacks both dismiss the progress dialog and reload; onError dismisses
     * it and shows a toast without reloading, so the list is left as it was.
     */
    private void postContactDelete(SparseBooleanArray checked) {
        List<String> contactIds = new ArrayList<>();
        // An exception while mapping positions is only logged, and the delete goes ahead with the
        // ids gathered up to that point.
        try {
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    contactIds.add(sortedMissingAllInformation.get(checked.keyAt(i)).contactId);
                }
            }
        } catch (Exception e) {
            Log.d("log.circleback", e.toString());
        }

        CBCrudManager.INSTANCE.deleteContact(contactIds, new OnNetworkActions() {
            @Override
            public void online(CBContactBean object) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                //All done, re-request data
                processMissingInfo();
            }

            @Override
            public void offline() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                //All done, re-request data
                processMissingInfo();
            }

            @Override
            public void onError(String error) {
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }
                Toast.makeText(getActivity(), "Please try after some time.", Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(getActivity(), ContactDetailActivity.class);
        // The position indexes the shared list; _id must parse as an int, otherwise parseInt
        // throws NumberFormatException. The tracking type is always "Email" from this screen.
        i.putExtra("CONTACT_ID", Integer.parseInt(sortedMissingAllInformation.get(position)._id));
        i.putExtra("TRACKING_TYPE", "Email");
        // Answered in onActivityResult, which reloads only for this code with RESULT_OK.
        startActivityForResult(i, REQUEST_MISSING_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_MISSING_CODE && resultCode == Activity.RESULT_OK) {
            processMissingInfo();
        }
    }

    /**
     * Fetches with the query as a filter and swaps in a new adapter, but unlike processMissingInfo
     * it does not touch the empty state or the host titles.
     */
    private void search(final String newText) {
        sortedMissingAllInformation.clear();
        sortedMissingAllInformation.addAll(CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.EMAIL_AND_PHONE, newText));
        adapter = new MissingListAdapter(list, sortedMissingAllInformation, CBDataManager.MissingInfo.EMAIL_AND_PHONE);
        list.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates with the activity's inflater rather than the one passed in, and hands that same
        // inflater to super.
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.missing_menu, menu);

        SearchManager searchManager = (SearchManager)
                getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(MissingPhoneEmailFragment.this);
        searchView.setQueryHint(CBFont.getMuseo500Font(R.string.search));
        searchView.setMaxWidth(CBUtil.convertDpToPixels(280, getActivity()));
        // Finds the framework's search button by resource name at runtime to swap in this app's
        // search icon.
        int searchImgId = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
        ((ImageView) searchView.findViewById(searchImgId)).setImageResource(R.drawable.ic_action_search);
        // Before Lollipop the plate and text colours are restyled by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setSearchTextColor(searchView);
        }

        // Hidden when there is no data, matching the rule in finishLoading.
        searchMenuItem.setVisible(!sortedMissingAllInformation.isEmpty());
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Finds the framework's search plate and text field by resource name, then sets the plate
     * background, white text, a fixed hint colour and the search IME action.
     */
    private void setSearchTextColor(SearchView searchView) {
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        LinearLayout searchPlate = (LinearLayout) searchView.findViewById(searchPlateId);
        searchPlate.setBackgroundResource(R.drawable.widget_white_edit_text_holo_dark);

        int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText vSearchTextField = (EditText) searchView.findViewById(searchTextId);
        vSearchTextField.setTextColor(getResources().getColor(R.color.colorWhite));
        vSearchTextField.setHintTextColor(Color.parseColor("#60FFFFFF"));
        vSearchTextField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        search(newText);
        return true;
    }

    /**
     * Reruns the same search and drops focus from the field; returning false lets the SearchView
     * carry out its default submit handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        onQueryTextChange(query);
        searchView.clearFocus();
        return false;
    }

    /**
     * Ends any open action mode, then empties, unfocuses and collapses the search view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionMode != null) {
            actionMode.finish();
        }
        if (searchView != null) {
            searchView.clearFocus();
            searchView.setQuery("", false);
            searchView.setFocusable(false);
        }
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
    }

    /**
     * Slides the bar by multiplying its measured height by the animated value: showing runs 1 to 0
     * and hiding runs 0 to 1. With a 96 px bar, a value of 0.5 puts it 48 px down. The host's
     * sorter is hidden while the bar shows.
     */
    private void setBottomActionVisible(final boolean visible) {
        if (visible == isBottomBarVisible) return;
        isBottomBarVisible = visible;

        ((MissingInformationActivity) getActivity()).setSorterVisibility(!isBottomBarVisible);

        final View bottomActions = layout.findViewById(R.id.bottomActions);
        // Cancelling also fires the old animator's end listener, which reads the already updated
        // isBottomBarVisible and clears the field before the new animator is assigned.
        if (bottomBarAnimator != null) {
            bottomBarAnimator.cancel();
        }
        if (visible) {
            bottomBarAnimator = ValueAnimator.ofFloat(1f, 0f);
        } else {
            bottomBarAnimator = ValueAnimator.ofFloat(0f, 1f);
        }
        bottomBarAnimator.setDuration(250);
        bottomBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                bottomActions.setTranslationY(bottomActions.getMeasuredHeight() * ((float) animation.getAnimatedValue()));
            }
        });
        bottomBarAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                bottomBarAnimator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (isBottomBarVisible) {
                    //Resize our list
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) list.getLayoutParams();
                    // The list is shortened only once the slide-in has finished; e.g. a base
                    // height of 1000 px with a 96 px bar gives 904.
                    params.height = getBaseListHeight() - buttonBarHeight;
                    list.setLayoutParams(params);
                }
                bottomBarAnimator = null;
            }
        });
        bottomBarAnimator.start();

        // On hide the full height comes back straight away, so the list grows behind the bar as it
        // slides out.
        if (!isBottomBarVisible) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) list.getLayoutParams();
            layoutParams.height = getBaseListHeight();
            list.setLayoutParams(layoutParams);
        }
    }

    /**
     * The first real call comes at the end of a show animation, before any shrink, so the cached
     * value is the full height; a measured 0 is read again on the next call.
     */
    private int getBaseListHeight() {
        if (listHeight == 0) {
            listHeight = list.getMeasuredHeight();
        }
        return listHeight;
    }

    /**
     * With true, checks each unchecked row; in modal mode the first such check starts the action
     * mode, which sets actionMode before the title uses it. With false, it ends the mode, which
     * clears every check. Either way the label and icon then show the opposite action.
     */
    public void selectAll(boolean selected) {

        if (selected) {
            int size = list.getAdapter().getCount();
            isSelectAllHack = true;
            for (int i = 0; i < size; i++) {
                // Already checked rows are skipped so they trigger no extra checked-state
                // callback.
                if (!list.isItemChecked(i)) {
                    list.setItemChecked(i, true);
                }
            }
            actionMode.setTitle(CBFont.forActionBar(list.getCheckedItemCount() + " selected"));
            isSelectAllHack = false;
        } else {
            actionMode.finish();
        }
        txtSelectAll.setText(selected ? R.string.deselect_all : R.string.select_all);
        txtSelectAll.setCompoundDrawablesWithIntrinsicBounds(selected ? R.drawable.ic_deselectall : R.drawable.ic_selectall, 0, 0, 0);
    }

    /**
     * Links the list's modal selection to the fragment: creating the mode shows the bar,
     * destroying it hides the bar, and each check change updates the title, the row's mark and the
     * select-all label.
     */
    public class MultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

        MultiChoiceModeListener() {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.missing_list_context_menu, menu);
            // The mode starts on the first checked row, so the count begins at one; later counts
            // come from updateSubtitle.
            mode.setTitle(CBFont.forActionBar("1 selected"));
            actionMode = mode;
            setBottomActionVisible(true);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Menu items only refresh the title here and are reported as handled.
            updateSubtitle(actionMode);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            setBottomActionVisible(false);
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            updateSubtitle(mode);
            // Only rows on screen have a view; for the others this returns null and no fade runs.
            View rowView = getViewByPosition(position);
            //Scoot on up and show the checked column
            final View checkedView = (rowView == null ? null : rowView.findViewById(R.id.selected));


            if (checkedView != null) {
                // No fade when this change leaves the count at its edge: checking the first row
                // (count 1) or unchecking the last (count 0). Checking a second row gives 2 > 1
                // and fades in; unchecking one of two gives 1 > 0 and fades out.
                if (list.getCheckedItemCount() > (checked ? 1 : 0)) {
                    //Fade the check mark in or out

                    if (isSelectAllHack) {

                        checkedView.setAlpha(checked ? 1f : 0f);
                    } else {
                        ValueAnimator checkBarAnimator;
                        if (checked) {
                            checkBarAnimator = ValueAnimator.ofFloat(0f, 1f);
                        } else {
                            checkBarAnimator = ValueAnimator.ofFloat(1f, 0f);
                        }
                        checkBarAnimator.setDuration(250);
                        checkBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                checkedView.setAlpha((float) animation.getAnimatedValue());
                            }
                        });
                        checkBarAnimator.start();
                    }
                }
            }

            // E.g. 4 of 5 checked offers select all; 5 of 5 offers deselect all.
            boolean showSelectAll = list.getCheckedItemCount() < list.getAdapter().getCount();
            txtSelectAll.setText(showSelectAll ? R.string.select_all : R.string.deselect_all);
            txtSelectAll.setCompoundDrawablesWithIntrinsicBounds(showSelectAll ? R.drawable.ic_selectall : R.drawable.ic_deselectall, 0, 0, 0);


            // Makes the framework call onPrepareActionMode again.
            mode.invalidate();
        }

        /**
         * Skipped at 0 so the title is never set to "0 selected" as the mode ends.
         */
        private void updateSubtitle(ActionMode mode) {
            if (list.getCheckedItemCount() > 0) {
                mode.setTitle(CBFont.forActionBar(list.getCheckedItemCount() + " selected"));
            }
        }

        /**
         * Maps a list position to an on-screen child; e.g. first visible 10 with 6 children covers
         * 10 to 15, so 12 gives child 2, while 9 or 16 gives null.
         */
        public View getViewByPosition(int pos) {
            final int firstListItemPosition = list.getFirstVisiblePosition();
            final int lastListItemPosition = firstListItemPosition + list.getChildCount() - 1;

            if (pos < firstListItemPosition || pos > lastListItemPosition) {
                return null;
            } else {
                final int childIndex = pos - firstListItemPosition;
                return list.getChildAt(childIndex);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }
    }

}
