/*
 * Shows the contacts that the data manager reports as missing information, in a multi-select list
 * where they can be deleted or hidden. CBDataManager.INSTANCE.getMissingInfoContacts fills
 * sortedMissingAllInformation, which backs a MissingListAdapter. processMissingInfo rebuilds the
 * list and adapter after each change, and finishLoading switches between the list and the
 * empty-state views. Selecting rows starts a contextual action mode whose listener slides a
 * two-button bar up from the bottom and shrinks the list to make room. Tapping a row opens the
 * contact detail screen for a result, and search text re-queries the data. The views stored in
 * onCreateView are used again in onActivityCreated, so that order is required.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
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

public class MissingAllInformationFragment extends Fragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
    /**
     * Request code passed to startActivityForResult in onItemClick and matched in
     * onActivityResult, where a RESULT_OK reply triggers a reload.
     */
    public static final int REQUEST_MISSING_CODE = 1;
    /**
     * Shared with the adapter and refilled in place. Checked list positions index straight into
     * it, so it must stay in the same order as the adapter rows.
     */
    private final List<CBMissingAllInformationBean> sortedMissingAllInformation = new ArrayList<CBMissingAllInformationBean>();
    private View layout;
    private ListView list;
    private MissingListAdapter adapter;
    private ProgressDialog progress;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * Target state of the bottom bar. It is set before the animation starts, so a repeated call
     * with the same value returns at once.
     */
    private boolean isBottomBarVisible = false;
    /**
     * 48dp converted to pixels. It is subtracted from the list height once the bottom bar has slid
     * in.
     */
    private int buttonBarHeight;
    /**
     * Non-null only while multi-select is active. onCreateActionMode sets it and
     * onDestroyActionMode clears it. The bar buttons pass it to the dialogs so they can end the
     * mode.
     */
    private ActionMode actionMode;
    private TextView txtSelectAll;

    /**
     * True only during the loop in selectAll, so that onItemCheckedStateChanged sets each row's
     * highlight alpha directly instead of starting one animation per row.
     */
    private boolean isSelectAllHack;
    /**
     * The running slide animation, if any. It is cancelled before a new one starts, and its end
     * and cancel callbacks reset it to null.
     */
    private ValueAnimator bottomBarAnimator;
    /**
     * Cached full list height; zero means it has not been measured yet.
     */
    private int listHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_missing_info, null);
        layout = view;
        list = (ListView) view.findViewById(R.id.list);

        TextView caption = (TextView) view.findViewById(R.id.centertext);
        caption.setTypeface(CBFont.TYPEFACE.museoSans300());

        txtSelectAll = (TextView) view.findViewById(R.id.selector);
        txtSelectAll.setTypeface(CBFont.TYPEFACE.museoSans500());

        // Same 48dp as the bottom bar's hidden offset set in onActivityCreated.
        buttonBarHeight = CBUtil.convertDpToPixels(48, getActivity());
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This first query only decides whether to show the empty state or to build the adapter;
        // processMissingInfo queries again before binding.
        sortedMissingAllInformation.clear();
        sortedMissingAllInformation.addAll(CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.ALL));
        list.setDivider(null);
        // In CHOICE_MODE_MULTIPLE_MODAL a long press starts an action mode, and every check change
        // is routed to the MultiChoiceModeListener set below.
        list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        MultiChoiceModeListener multiChoiceModeListener = new MultiChoiceModeListener();

        list.setMultiChoiceModeListener(multiChoiceModeListener);
        list.setOnItemClickListener(this);

        CBTwinButtonBar twinButtonBar = (CBTwinButtonBar) layout.findViewById(R.id.bottomActions);

        // Button one deletes and button two hides. Both act on the rows checked at the moment of
        // the click.
        twinButtonBar.setButtonOneClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteContacts(actionMode);
            }
        });

        twinButtonBar.setButtonTwoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ignoreContacts(actionMode);
            }
        });

        txtSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no adapter is bound, which is the case after an empty initial
                // load, or when it has no rows.
                if (list.getAdapter() == null || list.getAdapter().getCount() == 0) return;
                // Toggles the selection. For example, with 3 of 5 rows checked, selectAll(true)
                // checks the other 2. With 5 of 5 checked, selectAll(false) ends the action mode.
                selectAll(list.getCheckedItemCount() < list.getAdapter().getCount());
            }
        });

        // Pushes the bar down by its own height so it starts hidden below the bottom edge, until
        // setBottomActionVisible(true) animates it back to 0.
        twinButtonBar.setTranslationY(CBUtil.convertDpToPixels(48, getActivity()));

        Button missingDashboardButton = (Button) layout.findViewById(R.id.missingNoneDashboardButton);
        missingDashboardButton.setTypeface(CBFont.TYPEFACE.museoSans500());
        missingDashboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        Button missingNoInfoButton = (Button) layout.findViewById(R.id.missingNoneNoInfoButton);
        missingNoInfoButton.setTypeface(CBFont.TYPEFACE.museoSans500());
        missingNoInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the host activity is a MissingInformationActivity.
                MissingInformationActivity missingInformationActivity = (MissingInformationActivity) getActivity();
                missingInformationActivity.selectFilterAllInformation();
            }
        });

        // When the list is empty, only the empty-state views are shown and no adapter is set.
        if (sortedMissingAllInformation.isEmpty()) {
            finishLoading();
        } else {
            processMissingInfo();
        }
    }

    /**
     * Dismisses any progress dialog left by a hide, re-queries all contacts, binds a fresh adapter
     * and refreshes the views. It is called after the first load, after a hide, from the delete
     * callbacks, and after a successful return from the detail screen.
     */
    private void processMissingInfo() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        sortedMissingAllInformation.clear();
        sortedMissingAllInformation.addAll(CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.ALL));
        adapter = new MissingListAdapter(list, sortedMissingAllInformation, CBDataManager.MissingInfo.ALL);
        list.setAdapter(adapter);
        setFilterTitle(0);
        finishLoading();
    }

    /**
     * The loading indicator is hidden in both branches, and the no-info button stays invisible in
     * both. Only the empty branch shows the message and the dashboard button.
     */
    private void finishLoading() {
        if (sortedMissingAllInformation.isEmpty()) {
            layout.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.noMissing).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.missingNoneDashboardButton).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.missingNoneNoInfoButton).setVisibility(View.INVISIBLE);
            ((TextView) layout.findViewById(R.id.centerTextNone)).setText(CBFont.getMuseo500Font(R.string.missing_all_info_none_found));
        } else {
            layout.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.noMissing).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.missingNoneDashboardButton).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.missingNoneNoInfoButton).setVisibility(View.INVISIBLE);
        }

        // Changes the search item only while the search field is collapsed, so an open search
        // field is not removed while it is being used.
        if (searchMenuItem != null && searchView.isIconified()) {
            searchMenuItem.setVisible(!sortedMissingAllInformation.isEmpty());
        }
    }

    /**
     * Captures the checked positions and count when the button is clicked, then asks for
     * confirmation. The title and message are singular or plural depending on the count.
     * Confirming marks each checked contact as ignored and reloads. The reload dismisses the
     * progress dialog just shown. Cancel only ends the action mode.
     */
    private void ignoreContacts(final ActionMode mode) {
        final SparseBooleanArray checked = list.getCheckedItemPositions();
        final int size = list.getCheckedItemCount();
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        progress = ProgressDialog.show(getActivity(), "", CBFont.getMuseo300Font(String.format(getString(R.string.hide_title_multiple), size)), false, false);
                        // Keys are adapter positions. Entries with a false value are rows that
                        // were unchecked, so they are skipped. The loop must run before
                        // processMissingInfo refills the backing list.
                        for (int ii = 0, ik = checked.size(); ii < ik; ii++) {
                            if (checked.valueAt(ii)) {
                                CBDataManager.INSTANCE.ignoredMissingContact(sortedMissingAllInformation.get(checked.keyAt(ii)).contactId);
                            }
                        }
                        processMissingInfo();
                        // Ending the mode clears the list's check states, so it comes after the
                        // positions have been read.
                        if (mode != null)
                            mode.finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (mode != null)
                            mode.finish();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(CBFont.getMuseo300Font(size > 1 ? getString(R.string.hide_message_multiple) : getString(R.string.hide_message)))
                .setTitle(CBFont.getMuseo700Font(size > 1 ? String.format(getString(R.string.hide_title_multiple), size) : getString(R.string.hide_title)))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.hide), dialogClickListener)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), dialogClickListener)
                .show();
    }

    /**
     * Collects the contactId of each checked row and hands them to CBCrudManager for deletion. The
     * online and offline callbacks both dismiss the progress dialog and reload. The error callback
     * clears the dialog and shows a toast without reloading, so the rows stay listed.
     */
    private void postContactDelete(SparseBooleanArray checked) {
        final List<String> contacts = new ArrayList<String>();
        try {
            for (int ii = 0; ii < checked.size(); ii++) {
                if (checked.valueAt(ii)) {
                    contacts.add(sortedMissingAllInformation.get(checked.keyAt(ii)).contactId);
                }
            }
        } catch (Exception ex) {
            // A failure while reading the positions is only logged, and the delete still runs with
            // the ids collected up to that point.
            Log.d("log.circleback", ex.toString());
        }
        CBCrudManager.INSTANCE.deleteContact(contacts, new OnNetworkActions() {
            @Override
            public void online(CBContactBean cBContactBean) {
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
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }
                Toast.makeText(getActivity(), "Please try after some time.", Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * Uses the same confirmation flow as ignoreContacts. Here, however, the reload happens later
     * in postContactDelete's callbacks, while the action mode ends as soon as the dialog is
     * answered.
     */
    private void deleteContacts(final ActionMode mode) {
        final SparseBooleanArray checked = list.getCheckedItemPositions();
        final int size = list.getCheckedItemCount();
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        progress = ProgressDialog.show(getActivity(), "", CBFont.getMuseo300Font(String.format(getString(R.string.deleting_message_multiple), size)), false, false);
                        // The ids are gathered here, before mode.finish(), because ending the
                        // action mode clears the list's check states.
                        postContactDelete(checked);
                        if (mode != null)
                            mode.finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (mode != null)
                            mode.finish();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(CBFont.getMuseo300Font(size > 1 ? getString(R.string.delete_message_multiple) : getString(R.string.delete_message)))
                .setTitle(CBFont.getMuseo700Font(size > 1 ? String.format(getString(R.string.delete_title_multiple), size) : getString(R.string.delete_title)))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.delete), dialogClickListener)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), dialogClickListener)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply from the detail screen shows the loading caption and reloads. Any
        // other result leaves the list as it is.
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == REQUEST_MISSING_CODE) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                layout.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.noMissing).setVisibility(View.INVISIBLE);
                layout.findViewById(R.id.missingDashboardButton).setVisibility(View.GONE);
                layout.findViewById(R.id.missingNoInfoButton).setVisibility(View.GONE);
                ((TextView) layout.findViewById(R.id.centertext)).setText(CBFont.getMuseo300Font(R.string.loading));

                processMissingInfo();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
        // The tapped position indexes the backing list. _id is parsed as an int for the CONTACT_ID
        // extra, so a non-numeric _id throws NumberFormatException.
        intent.putExtra("CONTACT_ID", Integer.parseInt(sortedMissingAllInformation.get(position)._id));
        intent.putExtra("TRACKING_TYPE", "Name");
        // Started from the fragment so that the result comes back to this fragment's
        // onActivityResult.
        startActivityForResult(intent, REQUEST_MISSING_CODE);
    }

    /**
     * Re-queries with the search text and binds a new adapter. It does not call finishLoading, so
     * the empty-state views are not updated by a search.
     */
    private void search(String text) {
        sortedMissingAllInformation.clear();
        sortedMissingAllInformation.addAll(CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.ALL, text));
        adapter = new MissingListAdapter(list, sortedMissingAllInformation, CBDataManager.MissingInfo.ALL);
        list.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates with the activity's menu inflater rather than the one passed in.
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.missing_menu, menu);

        // Replace the default search icon with the app's own drawable.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(CBFont.getMuseo500Font(R.string.search));
        searchView.setMaxWidth(CBUtil.convertDpToPixels(280, getActivity()));
        // The framework's search button id is looked up by name at run time because it is not
        // available as a public constant.
        int id = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_button", null, null);
        ImageView imageView = (ImageView) searchView.findViewById(id);
        imageView.setImageResource(R.drawable.ic_action_search);
        // Hidden when there is nothing to search, matching the rule in finishLoading.
        searchMenuItem.setVisible(!sortedMissingAllInformation.isEmpty());
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Each text change re-queries and rebinds. Returning true marks the event as handled.
        search(query);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Runs the same search and then clears focus to dismiss the keyboard. Returning false lets
        // the SearchView carry out its default submit handling.
        onQueryTextChange(query);

        searchView.clearFocus();
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends any open selection and resets and collapses the search field so it does not keep
        // its state.
        if (actionMode != null) {
            actionMode.finish();
        }
        actionMode = null;

        if (searchView != null) {
            searchView.clearFocus();
            searchView.setQuery("", false);
            searchView.setFocusable(false);
        }
        if (searchMenuItem != null) searchMenuItem.collapseActionView();
    }

    private void setFilterTitle(int resId) {
        // Forwards only while attached to a MissingInformationActivity.
        if (getActivity() != null && getActivity() instanceof MissingInformationActivity) {
            MissingInformationActivity missingInformationActivity = (MissingInformationActivity) getActivity();
            missingInformationActivity.setFilterTitles(resId);
        }
    }

    private void setBottomActionVisible(boolean visible) {
        // The flag is updated before animating, and the sorter is shown only while the bar is
        // hidden.
        if (visible == isBottomBarVisible) return;

        isBottomBarVisible = visible;
        ((MissingInformationActivity) getActivity()).setSorterVisibility(!visible);

        final View view = layout.findViewById(R.id.bottomActions);

        if (bottomBarAnimator != null) {
            // Cancelling runs the old animator's cancel and end callbacks, which null the field
            // before the new animator is assigned. The end callback already sees the updated
            // isBottomBarVisible.
            bottomBarAnimator.cancel();
        }

        if (visible) {
            bottomBarAnimator = ValueAnimator.ofFloat(1, 0);
        } else {
            bottomBarAnimator = ValueAnimator.ofFloat(0, 1);
        }

        bottomBarAnimator.setDuration(250);

        bottomBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // A value of 1 puts the bar its full height below its place, off-screen, and 0
                // puts it in place. For example, a 144 px bar at value 0.5 sits 72 px down.
                view.setTranslationY(view.getMeasuredHeight() * (Float) animation.getAnimatedValue());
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
                // The list shrinks only after the bar is fully in, and only if the bar should
                // still be visible. For example, a 1000 px list with a 144 px bar becomes 856 px.
                if (isBottomBarVisible) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) list.getLayoutParams();
                    layoutParams.height = getBaseListHeight() - buttonBarHeight;
                    list.setLayoutParams(layoutParams);
                }
                bottomBarAnimator = null;
            }
        });
        bottomBarAnimator.start();

        // When hiding, the list regains its full height at once, at the start of the slide.
        if (!isBottomBarVisible) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) list.getLayoutParams();
            layoutParams.height = getBaseListHeight();
            list.setLayoutParams(layoutParams);
        }
    }

    private int getBaseListHeight() {
        // Measured on first use, while the list still has its full height, and cached so that a
        // later shrunk measurement never becomes the base. A later change in available height is
        // not picked up.
        if (listHeight == 0) {
            listHeight = list.getMeasuredHeight();
        }
        return listHeight;
    }

    /**
     * With true, checks every unchecked row. If no action mode is running, checking the first row
     * starts one, which sets actionMode through onCreateActionMode before the title is set. With
     * false, the action mode must already exist; ending it unchecks every row.
     */
    public void selectAll(boolean selectAll) {
        if (selectAll) {
            int itemCount = list.getAdapter().getCount();
            isSelectAllHack = true;
            for (int i = 0; i < itemCount; i++) {
                if (!list.isItemChecked(i)) {
                    list.setItemChecked(i, true);
                }
            }
            // The title is set once after the loop with the final count, for example "5 selected".
            actionMode.setTitle(CBFont.forActionBar(list.getCheckedItemCount() + " selected"));
            isSelectAllHack = false;
        } else {
            actionMode.finish();
        }

        txtSelectAll.setText(selectAll ? R.string.deselect_all : R.string.select_all);
        txtSelectAll.setCompoundDrawablesWithIntrinsicBounds(selectAll ? R.drawable.ic_deselectall : R.drawable.ic_selectall, 0, 0, 0);
    }

    public class MultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

        /**
         * Has package access, so it is created from within this fragment.
         */
        MultiChoiceModeListener() {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = getActivity().getMenuInflater();
            menuInflater.inflate(R.menu.missing_list_context_menu, menu);
            // Starts at 1 because the mode begins when the first row is checked.
            mode.setTitle(CBFont.forActionBar("1 selected"));
            actionMode = mode;
            // Every row selection raises the bottom bar.
            setBottomActionVisible(true);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Items from missing_list_context_menu only refresh the title, and the click is
            // reported as handled.
            updateSubtitle(actionMode);
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
            // Runs when the mode ends by finish(), by back, or when the last row is unchecked. It
            // hides the bar again.
            actionMode = null;
            setBottomActionVisible(false);
        }

        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Only rows currently on screen have a view whose selected overlay can be faded.
            updateSubtitle(mode);
            View listView = getViewByPosition(position);
            View selected = listView == null ? null : listView.findViewById(R.id.selected);
            // Skips the fade when this check started the mode (count 1 after checking) or when
            // this uncheck emptied the selection (count 0 after unchecking).
            if (selected != null && list.getCheckedItemCount() > (checked ? 1 : 0)) {
                if (isSelectAllHack) {
                    selected.setAlpha(checked ? 1 : 0);
                } else {
                    ValueAnimator valueAnimator;
                    if (checked) {
                        valueAnimator = ValueAnimator.ofFloat(0, 1);
                    } else {
                        valueAnimator = ValueAnimator.ofFloat(1, 0);
                    }
                    valueAnimator.setDuration(250);
                    final View finalselected = selected;
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            finalselected.setAlpha((Float) animation.getAnimatedValue());
                        }
                    });
                    valueAnimator.start();
                }
            }

            // Shows Select All while any row is unchecked and Deselect All once every row is
            // checked, with a matching icon.
            boolean showSelect = list.getCheckedItemCount() < list.getAdapter().getCount();
            txtSelectAll.setText(showSelect ? R.string.select_all : R.string.deselect_all);
            txtSelectAll.setCompoundDrawablesWithIntrinsicBounds(showSelect ? R.drawable.ic_selectall : R.drawable.ic_deselectall, 0, 0, 0);
            // Invalidating makes the mode call onPrepareActionMode again.
            mode.invalidate();
        }

        private void updateSubtitle(ActionMode mode) {
            // Sets the title rather than a subtitle, and only while at least one row is checked,
            // so it never reads "0 selected" as the mode ends.
            if (list.getCheckedItemCount() > 0) {
                mode.setTitle(CBFont.forActionBar(list.getCheckedItemCount() + " selected"));
            }
        }

        /**
         * Maps an adapter position to its on-screen child. For example, with first visible 10 and
         * 6 children, the last is 15; position 12 gives child 2, and position 16 gives null.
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
}
