/*
 * Lists contacts that are missing name or company data, taken from CBDataManager's
 * NAME_AND_COMPANY list, and lets the user search them, open one in the detail screen, or
 * multi-select rows to hide or delete them. sortedMissingAllInformation is the shared backing
 * list: processMissingInfo and search each refill it and set a new adapter, and checked ListView
 * positions index straight into it. Checking a row starts a modal action mode, which slides in a
 * two-button bar wired to deleteContacts and ignoreContacts; each confirms with a dialog, shows
 * progress, acts on the checked contacts and reloads. When nothing is missing, an empty state
 * offers the email/phone filter or a way back to the dashboard.
 */
package com.fenratix.circleback.fragment;

import static com.fenratix.circleback.data.CBDataManager.MissingInfo.EMAIL_AND_PHONE;
import static com.fenratix.circleback.data.CBDataManager.MissingInfo.NAME_AND_COMPANY;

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

public class MissingNameCompanyFragment extends Fragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
    /**
     * Request code for the detail screen opened in onItemClick, also passed to the host activity's
     * setFilterTitles.
     */
    public static final int REQUEST_MISSING_CODE = 1;

    private View layout;
    private ListView list;
    private TextView txtSelectAll;
    private MissingListAdapter adapter;
    private ProgressDialog progress;
    private MenuItem searchMenuItem;
    private SearchView searchView;

    /**
     * True only while selectAll checks rows in bulk; onItemCheckedStateChanged then sets each
     * check mark's alpha directly instead of starting a 250 ms fade per row.
     */
    private boolean isSelectAllHack;
    /**
     * Pixel height of the 48 dp bottom bar, subtracted from the list's base height once the bar
     * has slid in.
     */
    private int buttonBarHeight;
    /**
     * Cached measured list height; zero means not yet read, see getBaseListHeight.
     */
    private int listHeight;

    /**
     * Final so the same instance is refilled in place with clear and addAll; row positions from
     * the ListView index directly into it.
     */
    private final List<CBMissingAllInformationBean> sortedMissingAllInformation = new ArrayList<CBMissingAllInformationBean>();
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode; the bottom-bar buttons and
     * selectAll act through it.
     */
    private ActionMode actionMode;
    /**
     * Target state of the last setBottomActionVisible call, set before the slide animation
     * finishes.
     */
    private boolean isBottomBarVisible = false;
    /**
     * The running slide animation, or null; it is cancelled before a new one starts, so only one
     * animator writes the bar's translation.
     */
    private ValueAnimator bottomBarAnimator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root view gets no layout params from the container.
        layout = inflater.inflate(R.layout.fragment_missing_info, null);

        list = (ListView) layout.findViewById(R.id.list);
        TextView text = (TextView) layout.findViewById(R.id.centertext);
        text.setTypeface(CBFont.TYPEFACE.museoSans300());

        txtSelectAll = (TextView) layout.findViewById(R.id.selector);
        txtSelectAll.setTypeface(CBFont.TYPEFACE.museoSans500());

        // Same 48 dp used for the bar's starting offset in onActivityCreated.
        buttonBarHeight = CBUtil.convertDpToPixels(48f, getActivity());

        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the search item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This load only chooses between the empty state and processMissingInfo, which loads the
        // list again and attaches the adapter.
        sortedMissingAllInformation.clear();
        sortedMissingAllInformation.addAll(CBDataManager.INSTANCE.getMissingInfoContacts(NAME_AND_COMPANY));
        list.setDivider(null);
        // In modal multiple-choice mode a long press starts the action mode handled by
        // MultiChoiceModeListener, while a plain tap still reaches onItemClick.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        list.setMultiChoiceModeListener(new MultiChoiceModeListener());
        list.setOnItemClickListener(this);

        CBTwinButtonBar bar = (CBTwinButtonBar) layout.findViewById(R.id.bottomActions);
        // Button one deletes and button two hides the checked rows; both pass the current
        // actionMode so the dialog can end it.
        bar.setButtonOneClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteContacts(actionMode);
            }
        });

        bar.setButtonTwoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ignoreContacts(actionMode);
            }
        });

        txtSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no adapter or no rows there is nothing to toggle.
                if (list.getAdapter() == null || list.getAdapter().getCount() == 0) return;
                // Selects all while at least one row is unchecked, otherwise clears: 3 of 5
                // checked gives selectAll(true), 5 of 5 gives selectAll(false).
                selectAll(list.getCheckedItemCount() < list.getAdapter().getCount());
            }
        });

        // Starts the bar pushed down by its own 48 dp height, below the bottom edge, until
        // setBottomActionVisible slides it to 0.
        bar.setTranslationY(CBUtil.convertDpToPixels(48f, getActivity()));
        Button btnDashboard = (Button) layout.findViewById(R.id.missingNoneDashboardButton);
        btnDashboard.setTypeface(CBFont.TYPEFACE.museoSans500());
        btnDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getActivity()).finish();
            }
        });
        Button btnNoInfo = (Button) layout.findViewById(R.id.missingNoneNoInfoButton);
        btnNoInfo.setTypeface(CBFont.TYPEFACE.museoSans500());
        // Switches the host to the email/phone filter; the cast requires the host to be
        // MissingInformationActivity.
        btnNoInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MissingInformationActivity) getActivity()).selectFilterEmailPhone();
            }
        });

        // With no data the empty state is shown directly and no adapter is built.
        if(sortedMissingAllInformation.isEmpty()) {
            finishLoading();
        }
        else {
            processMissingInfo();
        }
    }

    /**
     * Reloads the full NAME_AND_COMPANY list, dropping any search filter, then rebuilds the
     * adapter, updates the host's filter titles and the empty state. Runs after hide, after delete
     * callbacks and after a RESULT_OK from the detail screen.
     */
    private void processMissingInfo() {
        // Closes a progress dialog left open by a hide or delete once the reload begins.
        if(progress != null) {
            progress.dismiss();
            progress = null;
        }

        sortedMissingAllInformation.clear();
        sortedMissingAllInformation.addAll(CBDataManager.INSTANCE.getMissingInfoContacts(NAME_AND_COMPANY));
        adapter = new MissingListAdapter(list, sortedMissingAllInformation, NAME_AND_COMPANY);
        list.setAdapter(adapter);
        setFilterTitle();
        finishLoading();
    }

    private void setFilterTitle() {
        // Only a MissingInformationActivity host has filter titles; a detached fragment or another
        // host is skipped.
        if (getActivity() != null && getActivity() instanceof MissingInformationActivity) {
            ((MissingInformationActivity) getActivity()).setFilterTitles(REQUEST_MISSING_CODE);
        }
    }

    /**
     * Hides the loading view, then shows either the list or an empty state depending on whether
     * the backing list is empty.
     */
    private void finishLoading() {
        if (!sortedMissingAllInformation.isEmpty()) {
            layout.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.noMissing).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.missingNoneDashboardButton).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.missingNoneNoInfoButton).setVisibility(View.INVISIBLE);
        } else {
            layout.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.noMissing).setVisibility(View.VISIBLE);
            // The email/phone list decides which empty-state button is offered; its size also
            // fills the button text, so 7 such contacts format the string with 7.
            boolean missingEmails = CBDataManager.INSTANCE.getMissingInfoContacts(EMAIL_AND_PHONE).size() > 0;
            if(missingEmails) {
                Button btnNoneMissing = (Button) layout.findViewById(R.id.missingNoneNoInfoButton);
                btnNoneMissing.setText(
                        String.format(
                                getString(R.string.missing_emailphone_button),
                                CBDataManager.INSTANCE.getMissingInfoContacts(EMAIL_AND_PHONE).size()
                        )
                );
                btnNoneMissing.setVisibility(View.VISIBLE);
                layout.findViewById(R.id.missingNoneDashboardButton).setVisibility(View.INVISIBLE);
            }
            else {
                layout.findViewById(R.id.missingNoneDashboardButton).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.missingNoneNoInfoButton).setVisibility(View.INVISIBLE);
            }
            ((TextView) layout.findViewById(R.id.centerTextNone)).setText(CBFont.getMuseo500Font(R.string.missing_name_company_none_found));
        }

        // Touches the search item only while the search view is collapsed, so a reload during an
        // open search does not hide the search box; searchView is assigned alongside
        // searchMenuItem in onCreateOptionsMenu.
        if(searchMenuItem != null && searchView.isIconified()) {
            searchMenuItem.setVisible(!sortedMissingAllInformation.isEmpty());
        }
    }

    /**
     * Captures the checked positions and count when the dialog opens; the button listener uses
     * these captured values.
     */
    private void ignoreContacts(final ActionMode mode) {
        final SparseBooleanArray checked = list.getCheckedItemPositions();
        final int size = list.getCheckedItemCount();

        DialogInterface.OnClickListener diaOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        mode.finish();
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Progress dialog with an empty title, not indeterminate and not
                        // cancelable, so the user cannot dismiss it while hiding runs.
                        progress = ProgressDialog.show(
                                getActivity(),
                                "",
                                CBFont.getMuseo300Font(String.format(getString(R.string.hide_title_multiple), size)),
                                false,
                                false
                        );
                        // Only entries with a true value are checked rows; keyAt gives the list
                        // position, which indexes the backing list to find the contact id.
                        for (int k = 0; k < checked.size(); k++) {
                            if (checked.valueAt(k)) {
                                CBDataManager.INSTANCE.ignoredMissingContact(sortedMissingAllInformation.get(checked.keyAt(k)).contactId);
                            }
                        }
                        // processMissingInfo dismisses this progress dialog and reloads the list
                        // without the hidden contacts before the mode ends.
                        processMissingInfo();
                        mode.finish();
                        break;
                    }
                }
            }
        };
        // The count appears only for more than one row: size 3 formats hide_title_multiple with 3,
        // size 1 uses hide_title.
        String hideTitle = size > 1 ? String.format(getString(R.string.hide_title_multiple), size) : getString(R.string.hide_title);
        String hideMessage = size > 1 ? getString(R.string.hide_message_multiple) : getString(R.string.hide_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(CBFont.getMuseo300Font(hideMessage))
                .setTitle(CBFont.getMuseo700Font(hideTitle))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.hide), diaOnClickListener)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), diaOnClickListener);
        builder.show();
    }

    /**
     * Same confirm flow as ignoreContacts, but deletion is handed to postContactDelete and the
     * list reloads from its callback.
     */
    private void deleteContacts(final ActionMode mode) {
        final SparseBooleanArray checked = list.getCheckedItemPositions();
        final int size = list.getCheckedItemCount();

        DialogInterface.OnClickListener diaOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        mode.finish();
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        progress = ProgressDialog.show(
                                getActivity(),
                                "",
                                CBFont.getMuseo300Font(String.format(getString(R.string.deleting_message_multiple), size)),
                                false,
                                false
                        );
                        // The action mode ends right after the delete request is sent; the reload
                        // happens later in the callback.
                        postContactDelete(checked);
                        mode.finish();
                        break;
                    }
                }
            }
        };

        String deleteTitle = size > 1 ? String.format(getString(R.string.delete_title_multiple), size) : getString(R.string.delete_title);
        String deleteMessage = size > 1 ? getString(R.string.delete_message_multiple) : getString(R.string.delete_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(CBFont.getMuseo300Font(deleteMessage))
                .setTitle(CBFont.getMuseo700Font(deleteTitle))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.delete), diaOnClickListener)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), diaOnClickListener);
        builder.show();
    }

    /**
     * Gathers the contact ids of checked rows in SparseBooleanArray key order and asks
     * CBCrudManager to delete them; online and offline results both reload the list, while onError
     * only drops the progress dialog and shows a toast.
     */
    private void postContactDelete(final SparseBooleanArray checkedItems) {
        final List<String> ids = new ArrayList<String>();

        // An exception while gathering ids is logged, and the ids collected so far are still sent.
        try {
            for (int i = 0; i < checkedItems.size(); i++) {
                if (checkedItems.valueAt(i)) {
                    ids.add(sortedMissingAllInformation.get(checkedItems.keyAt(i)).contactId);
                }
            }
        }
        catch (Exception e) {
            Log.d("log.circleback", e.toString());
        }

        CBCrudManager.INSTANCE.deleteContact(ids, new OnNetworkActions() {
            @Override
            public void online(CBContactBean item) {
                // Closes the progress dialog here; processMissingInfo then dismisses it again and
                // nulls the field.
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                processMissingInfo();
            }

            @Override
            public void offline() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                processMissingInfo();
            }

            @Override
            public void onError(String error) {
                // On error the list is not reloaded, so the rows stay as they were.
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }
                Toast.makeText(getActivity(), "Please try after some time.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's _id must be a decimal integer string, or parseInt throws
        // NumberFormatException; the detail screen also receives the fixed tracking type "Name".
        Intent contactDetails = new Intent(getActivity(), ContactDetailActivity.class);
        contactDetails.putExtra("CONTACT_ID", Integer.parseInt(sortedMissingAllInformation.get(position)._id));
        contactDetails.putExtra("TRACKING_TYPE", "Name");
        startActivityForResult(contactDetails, REQUEST_MISSING_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the detail screen reloads; any other result keeps the current list
        // and search filter.
        if (requestCode == REQUEST_MISSING_CODE && resultCode == Activity.RESULT_OK) {
            processMissingInfo();
        }
    }

    /**
     * Refills the backing list with NAME_AND_COMPANY contacts matched against the query and sets a
     * new adapter; unlike processMissingInfo it leaves the empty state and filter titles
     * unchanged.
     */
    private void search(String newText) {
        sortedMissingAllInformation.clear();
        sortedMissingAllInformation.addAll(CBDataManager.INSTANCE.getMissingInfoContacts(NAME_AND_COMPANY, newText));
        adapter = new MissingListAdapter(list, sortedMissingAllInformation, NAME_AND_COMPANY);
        list.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Inflates with the activity's inflater rather than the menuInflater argument.
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.missing_menu, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.search);

        searchView = (SearchView) searchMenuItem.getActionView();
        // Binds the search view to the searchable configuration of the host activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(CBFont.getMuseo500Font(R.string.search));
        searchView.setMaxWidth(CBUtil.convertDpToPixels(280f, getActivity()));

        // Looks up the framework's search button id by name to swap its icon.
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
        ImageView searchButton = (ImageView) searchView.findViewById(id);
        searchButton.setImageResource(R.drawable.ic_action_search);
        // Below API 21 the search plate background and text colors are restyled by hand.
        if (Build.VERSION.SDK_INT < 21) {
            setSearchTextColor(searchView);
        }

        // The search item is hidden when there is nothing to search.
        searchMenuItem.setVisible(!sortedMissingAllInformation.isEmpty());
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setSearchTextColor(SearchView searchView) {
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        LinearLayout searchPlate = (LinearLayout) searchView.findViewById(searchPlateId);
        searchPlate.setBackgroundResource(R.drawable.widget_white_edit_text_holo_dark);

        int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText searchText = (EditText) searchView.findViewById(searchTextId);
        searchText.setTextColor(getResources().getColor(R.color.colorWhite));
        // Hint color with alpha 0x60 over white, about 38 percent opaque.
        searchText.setHintTextColor(Color.parseColor("#60FFFFFF"));
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Filters on every keystroke; returning true marks the change as handled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        search(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Runs the same filter and drops focus from the search view; returning false leaves
        // SearchView's default submit handling to run.
        onQueryTextChange(newText);
        searchView.clearFocus();
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends any open selection so its mode and bottom bar do not outlive the fragment, then
        // resets the search view to an empty, collapsed state.
        if (actionMode != null) {
            actionMode.finish();
        }

        actionMode = null;
        if(searchView != null) {
            searchView.clearFocus();
            searchView.setQuery("", false);
            searchView.setFocusable(false);
        }
        if(searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
    }

    /**
     * Slides the bar in (translation from full height to 0) or out (0 to full height) over 250 ms,
     * hides the host's sorter while the bar shows, and resizes the list so the bar does not cover
     * rows. A call with the current state returns early.
     */
    private void setBottomActionVisible(final boolean makeVisible) {
        if (makeVisible == isBottomBarVisible) {
            return;
        }
        isBottomBarVisible = makeVisible;
        ((MissingInformationActivity) getActivity()).setSorterVisibility(!makeVisible);

        final View bottomActions = layout.findViewById(R.id.bottomActions);
        if (bottomBarAnimator != null) {
            bottomBarAnimator.cancel();
        }
        if (makeVisible) {
            bottomBarAnimator = ValueAnimator.ofFloat(1f, 0f);
        } else {
            bottomBarAnimator = ValueAnimator.ofFloat(0f, 1f);
        }
        bottomBarAnimator.setDuration(250);
        bottomBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Translation is measured height times the animated value: a 144 px bar at value
                // 0.5 sits 72 px down.
                bottomActions.setTranslationY(bottomActions.getMeasuredHeight() * (float) animation.getAnimatedValue());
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
                // The list is shortened only after the bar has fully slid in, to base height minus
                // 48 dp.
                if (isBottomBarVisible) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) list.getLayoutParams();
                    params.height = getBaseListHeight() - buttonBarHeight;
                    list.setLayoutParams(params);
                }
                bottomBarAnimator = null;
            }
        });
        bottomBarAnimator.start();
        // When hiding, the list height is restored right away, at the start of the slide.
        if (!isBottomBarVisible) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) list.getLayoutParams();
            params.height = getBaseListHeight();
            list.setLayoutParams(params);
        }
    }

    /**
     * Keeps the first nonzero measured height, taken before any shrinking: if the first read is
     * 1200 px, later calls still return 1200 after the list has been shortened. A zero reading is
     * retried on the next call.
     */
    private int getBaseListHeight() {
        if (listHeight == 0) {
            listHeight = list.getMeasuredHeight();
        }
        return listHeight;
    }

    /**
     * Connects the ListView's modal selection to the fragment: tracks actionMode, toggles the
     * bottom bar, fades each row's check mark and keeps the title count and select-all label in
     * step.
     */
    public class MultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {
        MultiChoiceModeListener() {}

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.missing_list_context_menu, menu);
            // The mode is created by the first check, so the title starts at one.
            mode.setTitle(CBFont.forActionBar("1 selected"));
            actionMode = mode;
            setBottomActionVisible(true);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Uses the fragment's actionMode field, set in onCreateActionMode, rather than the
            // mode argument.
            updateSubtitle(actionMode);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the field before sliding the bar out, so later button clicks do not reach a
            // finished mode.
            actionMode = null;
            setBottomActionVisible(false);
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            updateSubtitle(mode);
            View v = getViewByPosition(position);
            View selected = v == null ? null : v.findViewById(R.id.selected);
            // Fades only when the row is on screen and the new count passes a threshold: a check
            // needs more than one checked row, an uncheck needs at least one left. So the very
            // first check (count 1) and the last uncheck (count 0) set no alpha here.
            if (selected != null && list.getCheckedItemCount() > (checked ? 1 : 0)) {
                if (isSelectAllHack) {
                    // Bulk selection sets alpha directly and starts no animator per row.
                    selected.setAlpha(checked ? 1f : 0f);
                } else {
                    ValueAnimator animator;
                    if (checked) {
                        animator = ValueAnimator.ofFloat(0f, 1f);
                    } else {
                        animator = ValueAnimator.ofFloat(1f, 0f);
                    }
                    animator.setDuration(250);
                    final View finalSelected = selected;
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            finalSelected.setAlpha((float) animation.getAnimatedValue());
                        }
                    });
                    animator.start();
                }
            }
            // Shows select all while any row is unchecked and deselect all once every row is
            // checked.
            boolean somethingUnsel = list.getCheckedItemCount() < list.getAdapter().getCount();
            txtSelectAll.setText(somethingUnsel ? R.string.select_all : R.string.deselect_all);
            txtSelectAll.setCompoundDrawablesWithIntrinsicBounds(somethingUnsel ? R.drawable.ic_selectall : R.drawable.ic_deselectall, 0, 0, 0);
            // Invalidation makes the framework call onPrepareActionMode again.
            mode.invalidate();
        }

        private void updateSubtitle(ActionMode mode) {
            // A count of zero leaves the title alone; in modal choice mode the framework finishes
            // the mode once nothing is checked.
            if (list.getCheckedItemCount() > 0) {
                mode.setTitle(CBFont.forActionBar((list.getCheckedItemCount()  + " selected")));
            }
        }

        /**
         * Maps an adapter position to its on-screen child: with first visible 10 and 6 children,
         * positions 10 to 15 are shown, 12 gives child 2 and 16 returns null.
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
    }

    /**
     * Select true checks every unchecked row while isSelectAllHack is set; in modal mode the first
     * setItemChecked starts the action mode if none is open, so actionMode is set before the title
     * update. Select false finishes the mode, and the framework then clears all checks.
     */
    public void selectAll(boolean select) {
        if (select) {
            int count = list.getAdapter().getCount();

            // Checked rows skip the fade animation while selecting in bulk
            isSelectAllHack = true;
            for (int i = 0; i < count; i++) {
                // Rows already checked are skipped, so they get no extra callback or fade.
                if (!list.isItemChecked(i)) {
                    list.setItemChecked(i, true);
                }
            }
            actionMode.setTitle(CBFont.forActionBar((list.getCheckedItemCount()  + " selected")));
            isSelectAllHack = false;
        } else {
            actionMode.finish();
        }
        txtSelectAll.setText(select ? R.string.deselect_all : R.string.select_all);
        txtSelectAll.setCompoundDrawablesWithIntrinsicBounds(select ? R.drawable.ic_deselectall : R.drawable.ic_selectall, 0, 0, 0);
    }
}
