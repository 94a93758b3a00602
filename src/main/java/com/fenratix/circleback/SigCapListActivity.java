/*
 * Shows the captured-signature contacts for one connected account, or for all of them, as a
 * checkable list that the user can save or ignore in bulk. The list can be sorted by most recent
 * or alphabetically, and the account can be switched from a drop-down under the action bar title.
 * The list cursor, its adapter and the per-row checked flags live in mCursor, adapter and
 * mCheckedState, and fetchRecordsFromDB replaces all three together. It then clears the selection
 * and calls screenHandling, which chooses between the list, a "none found" screen and a
 * "processing" screen. Sort order and the selected account are kept in CBPreferences, so a reload
 * after a broadcast, a detail screen, a save or an ignore reads the same choice back.
 */
package com.fenratix.circleback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenratix.circleback.bean.CBExternalPrincipal;
import com.fenratix.circleback.bean.CSContactListBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.signatures.SignatureIdsBean;
import com.fenratix.circleback.core.CBExternalPrincipalsManager;
import com.fenratix.circleback.core.CBSigCapManager;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.data.offlinehelper.OnNetworkActions;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.fenratix.circleback.widgets.CBTwinButtonBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Clicking a row opens SigCapDetailActivity for that contact.
 */
public class SigCapListActivity extends CBListActivity implements AdapterView.OnItemClickListener {

    /**
     * Request code used when ManageNetworkDetailActivity is opened for an account that needs
     * re-authorization. onActivityResult handles any code other than 1 that returns RESULT_OK by
     * reloading the connected accounts.
     */
    private static final int REQUESTCODE = 100;
    /**
     * Overwritten on each bindView with the stored contact for the row being bound, so it only
     * ever holds the last row drawn.
     */
    CBContactBean contactBean;
    private TextView sortingFilter, selectDeselect;
    /**
     * Index 0 is the most-recent caption and index 1 the alphabetical caption. These indexes match
     * selectedFilter and the saved sort-order preference, so a caption can be looked up with
     * sortTitles.get(selectedFilter).
     */
    private final ArrayList<String> sortTitles = new ArrayList<>(2);
    /**
     * Shared by the sort menu and the account menu. Each show or hide builds a new animator and
     * stores it here.
     */
    private ValueAnimator animator;
    /**
     * Non-null only while a progress dialog is on screen; showDialog uses null to mean "not
     * showing".
     */
    private ProgressDialog pDialog = null;
    private ListView list = null;
    /**
     * The current signature list. Adapter positions and mCheckedState indexes refer to rows of
     * this cursor. It is replaced in fetchRecordsFromDB and onActivityResult and closed in
     * onDestroy.
     */
    private Cursor mCursor = null;
    private CBTwinButtonBar bottomBar = null;
    /**
     * Stays -1 until onCreate reads the saved sort order. After that it is 0 for most recent and 1
     * for alphabetical; callers pass 1 to the data layer for any non-zero value.
     */
    private int selectedFilter = -1;
    /**
     * Full-screen states that screenHandling shows or hides: loading, nothing found, and capture
     * still processing.
     */
    private View sigCapLoading, sigCapNone, sigCapProcessing;
    ContactsCursorAdapter adapter;
    /**
     * Checked flag per list row, indexed by row position. The ContactsCursorAdapter constructor
     * rebuilds it, so every new adapter starts with nothing checked.
     */
    private List<Boolean> mCheckedState;
    private ActionBar actionBar;
    private ProgressBar flashbackProgress;
    /**
     * Carries the delayed self-reposts of blinkProcessing; onDestroy clears it so no post outlives
     * the activity.
     */
    private final Handler blinkHandler = new Handler();

    /**
     * Listens for the local "broadcast_cs_fetch_complete" broadcast. It is registered in onCreate
     * and unregistered in onDestroy.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            // A missing extra reads as false, so only senders that set hasChanged to true cause a
            // reload.
            boolean hasChanged = pIntent.getBooleanExtra("hasChanged", false);
            if (hasChanged) {
                // Reloads with the current sort; fetchRecordsFromDB also clears any checked rows.
                fetchRecordsFromDB(selectedFilter == 0 ? 0 : 1);
            }
        }
    };

    /**
     * Counts true entries with a linear scan. For example, [true, false, true] gives 2. It is
     * called several times per click and once per bound row.
     */
    private int getCheckedItemCount() {
        int count = 0;
        final int N = mCheckedState.size();
        for (int i = 0; i < N; i++) {
            if (mCheckedState.get(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sets every row's flag to toSelect and skips rows already in that state. It then refreshes
     * the adapter, the select or deselect label with the row count N, and the two bottom buttons.
     * For example, with 5 rows and toSelect true, all 5 flags become true and the label uses the
     * deselect text formatted with 5.
     */
    private void selectDeselectOption(boolean toSelect) {
        // The row count comes from the adapter, not from mCheckedState.
        final int N = list.getAdapter().getCount();
        for (int i = 0; i < N; i++) {
            // A row is left alone when it is already unchecked and we are clearing, or already
            // checked and we are selecting.
            boolean unchecked = !mCheckedState.get(i) && !toSelect;
            boolean checked = mCheckedState.get(i) && toSelect;
            if (unchecked || checked) {
                continue;
            }
            mCheckedState.set(i, toSelect);
        }
        adapter.notifyDataSetChanged();
        selectDeselect.setText(toSelect ? String.format(getString(R.string.deselect), N) : String.format(getString(R.string.select), N));
        selectDeselect.setCompoundDrawablesWithIntrinsicBounds(toSelect ? R.drawable.ic_selectall : R.drawable.ic_deselectall, 0, 0, 0);
        // Save and ignore are enabled only while at least one row is checked. After a clear the
        // count is 0, so both are disabled.
        bottomBar.setButtonOneClickable(getCheckedItemCount() != 0);
        bottomBar.setButtonTwoClickable(getCheckedItemCount() != 0);
    }


    /**
     * Restores the sort caption and down arrow, then animates the dimmed overlay from opaque to
     * clear while sliding the menu up out of view. With animated value v and menu height h,
     * translationY is h*v - h. For example, with h = 300, v = 1 gives 0, v = 0.5 gives -150 and v
     * = 0 gives -300.
     */
    private void hideFilterMenu() {
        sortingFilter.setText(sortTitles.get(selectedFilter));
        sortingFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_arrow_down, 0);
        final View filterView = findViewById(R.id.fragmentFilter);
        final View sunscreen = filterView.findViewById(R.id.sunscreen);
        final View menu = filterView.findViewById(R.id.filterMenu);
        animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                sunscreen.setAlpha((Float) valueAnimator
                        .getAnimatedValue());
                menu.setTranslationY(menu.getMeasuredHeight() * (Float) valueAnimator
                        .getAnimatedValue() - menu.getMeasuredHeight());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // INVISIBLE keeps the view in layout, so the menu keeps a measured height that the
                // next open uses to place it above its resting spot.
                filterView.setVisibility(View.INVISIBLE);
            }
        });
        animator.setDuration(200);
        animator.start();

        // Closing the sort menu always clears the selection, whichever way it was closed.
        selectDeselectOption(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order below matters: views are looked up first, sort titles and selectedFilter are set
        // before any caption lookup, and setupCursor runs last because it needs the list, bottom
        // bar and select label.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sig_cap_list);

        // getActionBar returns null when the theme has no action bar. The account title and
        // drop-down are only set up when one exists.
        actionBar = getActionBar();

        if (actionBar != null) {
            setConnectedSignatureCapture();
        }

        list = getListView();
        // Rows draw their own divider line, which bindView hides on the first row.
        list.setDivider(null);
        list.setOnItemClickListener(this);
        bottomBar = (CBTwinButtonBar) findViewById(R.id.bottomActions);
        sigCapLoading = findViewById(R.id.sigCapLoading);
        sigCapNone = findViewById(R.id.sigCapNone);
        sigCapProcessing = findViewById(R.id.sigCapProcessing);
        selectDeselect = (TextView) findViewById(R.id.select_deselect);
        selectDeselect.setTypeface(CBFont.TYPEFACE.museoSans500());
        selectDeselect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Acts as a toggle. With 3 of 5 rows checked, 3 < 5, so all are selected. With 5
                // of 5 checked, all are cleared.
                selectDeselectOption(getCheckedItemCount() < list.getAdapter().getCount());
            }
        });


        sortingFilter = (TextView) findViewById(R.id.sortingFilter);
        sortingFilter.setTypeface(CBFont.TYPEFACE.museoSans500());
        sortingFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Both branches pick the same caption as sortTitles.get(selectedFilter); the up
                // arrow marks the menu as open.
                sortingFilter.setText(selectedFilter == 0 ? R.string.contact_saver_most_recent : R.string.contact_saver_alphabetical);
                sortingFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_arrow_up, 0);
                final View filterView = findViewById(R.id.fragmentFilter);
                // A second tap while the menu is open closes it instead.
                if (filterView.getVisibility() == View.VISIBLE) {
                    sortingFilter.setText(sortTitles.get(selectedFilter));
                    sortingFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_arrow_down, 0);
                    hideFilterMenu();
                    return;
                }
                final View sunscreen = filterView.findViewById(R.id.sunscreen);
                final View menu = filterView.findViewById(R.id.filterMenu);

                // The menu starts fully hidden: the overlay is transparent and the menu is shifted
                // up by its own height before the view is made visible and animated in.
                sunscreen.setAlpha(0.0f);
                menu.setTranslationY(menu.getMeasuredHeight() * -1);
                filterView.setVisibility(View.VISIBLE);

                // Runs the same formula as hideFilterMenu in the other direction, from 0 to 1,
                // over 200 ms.
                animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        sunscreen.setAlpha((Float) valueAnimator.getAnimatedValue
                                ());
                        menu.setTranslationY(menu.getMeasuredHeight() * (Float) valueAnimator.getAnimatedValue() - menu.getMeasuredHeight());
                    }
                });
                animator.setDuration(200);
                animator.start();
            }
        });

        // Tapping the dimmed area outside the sort menu closes it.
        findViewById(R.id.sunscreen).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        hideFilterMenu();
                    }
                });

        // Insertion order fixes index 0 as most recent and index 1 as alphabetical. It must come
        // before the sortTitles.get calls below.
        sortTitles.add(getString(R.string.contact_saver_most_recent));
        sortTitles.add(getString(R.string.contact_saver_alphabetical));
        // This file only ever saves 0 or 1, which keeps the sortTitles.get lookups in range.
        selectedFilter = CBPreferences.getSigCapSortOrder();
        sortingFilter.setText(sortTitles.get(CBPreferences.getSigCapSortOrder
                ()));

        ((TextView) findViewById(R.id.optionOneText)).setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView) findViewById(R.id.optionOneText)).setText(sortTitles.get(0));
        ((TextView) findViewById(R.id.optionTwoText)).setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView) findViewById(R.id.optionTwoText)).setText(sortTitles.get(1));
        // Highlights and checks the saved option in the sort menu.
        if (selectedFilter == 0) {
            ((TextView) findViewById(R.id.optionOneText)).setTextColor(getResources().getColor(R.color.colorPrimary));
            findViewById(R.id.optionOneCheckImage).setVisibility(View.VISIBLE);
            findViewById(R.id.optionTwoCheckImage).setVisibility(View.INVISIBLE);
        } else {
            ((TextView) findViewById(R.id.optionTwoText)).setTextColor(getResources().getColor(R.color.colorPrimary));
            findViewById(R.id.optionOneCheckImage).setVisibility(View.INVISIBLE);
            findViewById(R.id.optionTwoCheckImage).setVisibility(View.VISIBLE);
        }

        // The list is reloaded only when the sort actually changes. The menu still closes, the
        // highlight moves and the choice is saved either way.
        findViewById(R.id.optionOneClickable).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (selectedFilter != 0) {
                    // selectedFilter is updated before hideFilterMenu so the restored caption
                    // shows the new sort.
                    selectedFilter = 0;
                    fetchRecordsFromDB(0);
                }
                hideFilterMenu();
                ((TextView) findViewById(R.id.optionOneText)).setTextColor(getResources().getColor(R.color.colorPrimary));
                ((TextView) findViewById(R.id.optionTwoText)).setTextColor(getResources().getColor(R.color.color666666));
                findViewById(R.id.optionOneCheckImage).setVisibility(View.VISIBLE);
                findViewById(R.id.optionTwoCheckImage).setVisibility(View.INVISIBLE);
                // Saved so setupCursor and getConnectedNetworks load with this order later.
                CBPreferences.saveSigCapSortOrder(0);
            }
        });

        findViewById(R.id.optionTwoClickable).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (selectedFilter != 1) {
                    selectedFilter = 1;
                    fetchRecordsFromDB(1);
                }
                hideFilterMenu();
                ((TextView) findViewById(R.id.optionOneText)).setTextColor(getResources().getColor(R.color.color666666));
                ((TextView) findViewById(R.id.optionTwoText)).setTextColor(getResources().getColor(R.color.colorPrimary));
                findViewById(R.id.optionOneCheckImage).setVisibility(View.INVISIBLE);
                findViewById(R.id.optionTwoCheckImage).setVisibility(View.VISIBLE);
                CBPreferences.saveSigCapSortOrder(1);

            }
        });

        // Button one saves the checked contacts and button two ignores them; both read
        // mCheckedState and mCursor.
        bottomBar.setButtonOneClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveCaptures();
            }
        });

        bottomBar.setButtonTwoClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ignoreCaptures();
            }
        });

        IntentFilter filter = new IntentFilter(
                "broadcast_cs_fetch_complete");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);

        // Loads the first list and starts the flashback indicator.
        setupCursor();
    }

    /**
     * Same slide-up and fade-out as hideFilterMenu, but for the account menu. It leaves the
     * selection and the title arrow alone, so callers reset the arrow themselves.
     */
    private void hideActionbarMenu() {
        final View actionbarView = findViewById(R.id.actionbarFilter);
        final View sunscreen = actionbarView.findViewById(R.id.actionbar_sunscreen);
        final View menu = actionbarView.findViewById(R.id.actionbarMenu);
        animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                sunscreen.setAlpha((Float) valueAnimator
                        .getAnimatedValue());
                menu.setTranslationY(menu.getMeasuredHeight() * (Float) valueAnimator
                        .getAnimatedValue() - menu.getMeasuredHeight());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                actionbarView.setVisibility(View.INVISIBLE);
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Repeated calls are harmless. A show only creates a dialog when none exists, and a hide only
     * dismisses one that is showing, then clears the field.
     */
    private void showDialog(boolean show) {
        if (show && pDialog == null) {
            pDialog = ProgressDialog.show(this, "", CBFont.getMuseo300Font(R.string
                    .loading));
        } else if (!show && pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Moves the cursor to the tapped position and passes that row's _id, syncStagingId and
     * position to the detail screen. Request code 1 tells onActivityResult to requery the list.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The clicked position is also the cursor row, because the adapter maps rows to positions
        // one to one.
        mCursor.moveToPosition(position);
        Intent intent = new Intent(SigCapListActivity.this, SigCapDetailActivity.class);
        intent.putExtra("CONTACT_ID", mCursor.getInt
                (mCursor.getColumnIndex("_id")));
        intent.putExtra("CONTACT_SYNC_STAGING_ID", mCursor.getString
                (mCursor.getColumnIndex("syncStagingId")));
        intent.putExtra("CONTACT_POSITION", position);
        startActivityForResult(intent, 1);
    }

    /**
     * Sets up the custom action bar title. With more than one principal the title is the combined
     * label and the stored principal id is kept. With exactly one, the title and id come from that
     * principal. Both are saved to preferences, which fetchRecordsFromDB and screenHandling read.
     * Tapping the title opens or closes the account drop-down built below.
     */
    private void setConnectedSignatureCapture() {
        actionBar.setCustomView(R.layout.actionbar_sig_cap_title);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setTitle("");

        final TextView title = (TextView)
                actionBar.getCustomView().findViewById(R.id.custom_title_text);

        final TextView subTitle = (TextView)
                actionBar.getCustomView().findViewById(R.id.custom_subtitle_text);
        subTitle.setText(CBFont.forActionBarSubtitle(getString(R.string.reauthorize_account)));

        flashbackProgress = (ProgressBar) findViewById(R.id.actionbarProgress);
        flashbackProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color
                .colorWhite), PorterDuff.Mode.SRC_IN);

        // Keeps the stored principal id for the multi-account case; the single-account branch
        // overwrites it.
        String label = CBPreferences.getSigCapSelectedPrincipalId();
        String accountEmail;

        int size = CBSigCapData.getInstance().getPrincipals().size();

        if (size > 1) {
            accountEmail = getString(R.string.all_captured_signatures);
        } else {
            // Reached when the list holds one principal or none. get(0) expects at least one entry
            // and throws IndexOutOfBoundsException on an empty list.
            CBExternalPrincipal principal = CBSigCapData.getInstance().getPrincipals().get(0);
            label = principal.externalPrincipalId;
            accountEmail = principal.oAuthUserId;
        }

        // the reauthorize subtitle is shown only for the combined view
        if (CBSigCapData.getInstance().hasAccountStatus(2)
                && accountEmail.equals(getString(R.string.all_captured_signatures))) {
            subTitle.setVisibility(View.VISIBLE);
        } else {
            subTitle.setVisibility(View.GONE);
        }

        title.setText(CBFont.forActionBar(accountEmail));
        // Persisting both values makes the next list query use this account.
        CBPreferences.saveSigCapSelectedEmail(accountEmail);
        CBPreferences.saveSigCapSelectedPrincipalId(label);

        title.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {

                        // Collapse arrow while the menu is open; every path that closes the menu
                        // sets the expand arrow back.
                        title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowcollapse, 0);

                        final View filterView = findViewById(R.id.actionbarFilter);
                        if (filterView.getVisibility() == View.VISIBLE) {
                            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowexpand, 0);
                            hideActionbarMenu();
                            return;
                        }

                        LinearLayout.LayoutParams providedParams = null;

                        String weight = null;
                        // Rows are rebuilt on every open, so existing rows are removed first to
                        // avoid duplicates.
                        ViewGroup vg = (ViewGroup) findViewById(R.id.scroll_content);
                        vg.removeAllViews();

                        // Counts inflated rows, which is also the child index the next row will
                        // get in vg.
                        int index = 0;

                        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

                        // The combined "all" row appears only when more than one account is
                        // connected.
                        if (CBSigCapData.getInstance().getConnectedAccountCount() > 1) {

                            // Inflating with vg as the root attaches the row and returns vg
                            // itself, so the row is fetched back with getChildAt.
                            inflater.inflate(R.layout.row_sig_cap_select_email, vg);
                            index++;

                            ViewGroup viewGroup = (ViewGroup) vg.getChildAt(index - 1);
                            // The total contact count as text; its digit count sets the width of
                            // the count column.
                            weight = String.valueOf(CBSigCapData.getInstance().getContactCount());


                            View layout = viewGroup.findViewById(R.id.totalContactsLayout);

                            // Counts of three or more digits widen the column to digits + 6. For
                            // example, 1234 has 4 digits, giving weight 10. providedParams is kept
                            // for reuse by later rows and the connect-account row.
                            if (weight.length() > 2) {
                                providedParams = ((LinearLayout.LayoutParams) layout.getLayoutParams());
                                providedParams.weight = weight.length() + 6;
                                layout.setLayoutParams(providedParams);
                            }

                            TextView totalContacts = (TextView) viewGroup.findViewById(R.id.totalContacts);
                            totalContacts.setTypeface(CBFont.TYPEFACE.museoSans700());
                            totalContacts.setText(weight);

                            TextView connectAuthUser = (TextView) viewGroup.findViewById(R.id.connectAuthUser);
                            connectAuthUser.setTypeface(CBFont.TYPEFACE.museoSans700());

                            // Bold when the combined view is currently selected, otherwise regular
                            // weight; this replaces the typeface set just above.
                            connectAuthUser.setTypeface(CBPreferences.getSigCapSelectedEmail().equals
                                    (getString(R.string.all_captured_signatures)) ? CBFont.TYPEFACE
                                    .museoSans700() : CBFont.TYPEFACE.museoSans500());
                            connectAuthUser.setText(R.string.all_captured_signatures);

                            ImageView checkMarkImageView = (ImageView) viewGroup.findViewById(R.id.selected);
                            checkMarkImageView.setVisibility(CBPreferences.getSigCapSelectedEmail().equals
                                    (getString(R.string.all_captured_signatures)) ? View.VISIBLE : View
                                    .INVISIBLE);

                            viewGroup.setOnClickListener(
                                    new View.OnClickListener() {
                                        public void onClick(View view) {

                                            // Switches to the combined view. Only the email
                                            // preference is written here; the stored principal id
                                            // stays as it was.
                                            hideActionbarMenu();

                                            title.setText(CBFont.forActionBar(getString(R.string
                                                    .all_captured_signatures)));
                                            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R
                                                    .drawable
                                                    .ic_action_arrowexpand, 0);

                                            // The reauthorize subtitle shows when any account has
                                            // status 2.
                                            if (CBSigCapData.getInstance().hasAccountStatus(2)) {
                                                subTitle.setVisibility(View.VISIBLE);
                                            } else {
                                                subTitle.setVisibility(View.GONE);
                                            }
                                            fetchRecordsFromDB(selectedFilter == 0 ? 0 : 1);
                                            CBPreferences.saveSigCapSelectedEmail(getString(R.string
                                                    .all_captured_signatures));
                                        }
                                    });
                        }


                        // One row is added per principal that passes the filter below.
                        List<CBExternalPrincipal> mPrincipals = (CBExternalPrincipalsManager.getInstance().getPrincipalList());

                        if (mPrincipals != null && (!mPrincipals.isEmpty())) {
                            for (final CBExternalPrincipal principal : mPrincipals) {

                                // A row is added only when the context type is none of Android,
                                // iPhone or the Gmail variants, the job status is Completed or
                                // Running, and no delete is pending.
                                if (!(principal.contextType.equals("Android")
                                        || principal.contextType.equals("iPhone"))
                                        && !(principal.contextType.equals("Gmail")
                                        || principal.contextType.equals("Gmail1")
                                        || principal.contextType.equals("Gmail2")
                                        || principal.contextType.equals("Gmail3")
                                        || principal.contextType.equals("Gmail4"))
                                        && (principal.jobStatus.equals("Completed")
                                        || principal.jobStatus.equals("Running"))
                                        && (!principal.hasPendingDelete)) {
                                    inflater.inflate(R.layout.row_sig_cap_select_email, vg);

                                    // index has not been incremented yet, so it is the child index
                                    // of the row just inflated.
                                    ViewGroup viewGroup = (ViewGroup) vg.getChildAt(index);
                                    // Tags the row with its principal id.
                                    viewGroup.setTag(principal.externalPrincipalId);

                                    index++;
                                    weight = String.valueOf(CBSigCapData.getInstance()
                                            .getContactCountBasedOnContext(principal.contextType));

                                    View layout = viewGroup.findViewById(R.id.totalContactsLayout);

                                    // Layout params are only taken from this row when exactly one
                                    // account is connected. Otherwise providedParams is whatever
                                    // the combined row set, or null.
                                    if (CBSigCapData.getInstance().getConnectedAccountCount() == 1) {
                                        providedParams = ((LinearLayout.LayoutParams) layout
                                                .getLayoutParams());
                                        providedParams.weight = weight.length() + 6;
                                    }

                                    // Applies the wider params only for counts of three or more
                                    // digits.
                                    if (weight.length() > 2) {
                                        layout.setLayoutParams(providedParams);
                                    }

                                    TextView totalContacts = (TextView) viewGroup
                                            .findViewById(R.id.totalContacts);
                                    totalContacts.setTypeface(CBFont.TYPEFACE.museoSans700());

                                    final ProgressBar accountProgres = (ProgressBar) viewGroup
                                            .findViewById(R.id.accountProgress);
                                    accountProgres.getIndeterminateDrawable().setColorFilter
                                            (getResources().getColor(R.color.colorTiffanyBlue),
                                                    PorterDuff.Mode.SRC_IN);

                                    // An account with zero contacts and a flashback still running
                                    // shows a spinner in place of the count.
                                    if (CBSigCapData.getInstance().getContactCountBasedOnContext
                                            (principal.contextType) == 0 && CBSigCapData
                                            .getInstance().hasFlashbackBasedOnContext
                                            (principal.externalPrincipalId)) {
                                        totalContacts.setVisibility(View.INVISIBLE);
                                        accountProgres.setVisibility(View.VISIBLE);
                                    } else {
                                        totalContacts.setText(weight);
                                    }

                                    // With the re-authorization status, the count and spinner are
                                    // hidden and the reauthorize marker is shown.
                                    if ("JobFailed_NeedsReoauth".equals(principal.jobStatus)) {
                                        totalContacts.setVisibility(View.INVISIBLE);
                                        accountProgres.setVisibility(View.INVISIBLE);
                                        viewGroup.findViewById(R.id.accountReAuth).setVisibility
                                                (View.VISIBLE);
                                    }

                                    viewGroup.setOnClickListener(
                                            new View.OnClickListener() {
                                                public void onClick(View view) {
                                                    hideActionbarMenu();
                                                    title.setCompoundDrawablesWithIntrinsicBounds(0,
                                                            0, R.drawable.ic_action_arrowexpand, 0);
                                                    // For an account needing re-authorization, tapping
                                                    // opens ManageNetworkDetailActivity with
                                                    // REQUESTCODE. Its RESULT_OK brings control back to
                                                    // onActivityResult, which refreshes the accounts.
                                                    if ("JobFailed_NeedsReoauth".equals(principal.jobStatus)) {
                                                        Intent intent = new Intent
                                                                (SigCapListActivity.this,
                                                                        ManageNetworkDetailActivity
                                                                                .class);

                                                        intent.putExtra("api",
                                                                principal.contextType);
                                                        intent.putExtra("user",
                                                                principal.oAuthUserId);
                                                        intent.putExtra("apid",
                                                                principal.externalPrincipalId);
                                                        intent.putExtra("sigCapStatus",
                                                                false);
                                                        intent.putExtra("sigCapApid",
                                                                principal.externalPrincipalId);
                                                        intent.putExtra("accessToken",
                                                                principal.jobStatus);

                                                        startActivityForResult(intent, REQUESTCODE);
                                                    } else {
                                                        // Otherwise the list switches to this principal:
                                                        // title, preferences and list are updated, and the
                                                        // reauthorize subtitle is hidden.
                                                        title.setText(CBFont.forActionBar(principal
                                                                .oAuthUserId));
                                                        subTitle.setVisibility(View.GONE);
                                                        CBPreferences.saveSigCapSelectedEmail
                                                                (principal.oAuthUserId);
                                                        CBPreferences.saveSigCapSelectedPrincipalId
                                                                (principal.externalPrincipalId);
                                                        fetchRecordsFromDB(selectedFilter == 0 ? 0 :
                                                                1);
                                                    }
                                                }
                                            });
                                }
                            }

                            // Hides the separator under the last inflated row.
                            if (index > 0) {
                                ((ViewGroup) vg.getChildAt(index - 1)).findViewById(R.id.separator)
                                        .setVisibility(View.GONE);
                            }
                        }

                        final View sunscreen = filterView.findViewById(R.id.actionbar_sunscreen);
                        final View menu = filterView.findViewById(R.id.actionbarMenu);

                        TextView optionConnectAdditionalEmailText = (TextView) findViewById(R.id
                                .optionConnectAdditionalEmailText);
                        optionConnectAdditionalEmailText.setTypeface(CBFont.TYPEFACE
                                .museoSans500());

                        // Places the menu above its resting position before it becomes visible and
                        // slides in.
                        menu.setTranslationY(menu.getMeasuredHeight() * -1);
                        filterView.setVisibility(View.VISIBLE);

                        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                sunscreen.setAlpha((Float) valueAnimator.getAnimatedValue
                                        ());
                                menu.setTranslationY(menu.getMeasuredHeight() * (Float) valueAnimator.getAnimatedValue() - menu.getMeasuredHeight());
                            }
                        });
                        animator.setDuration(200);
                        animator.start();

                        // Set on each open, replacing the previous listener on the same view.
                        sunscreen.setOnClickListener(
                                new View.OnClickListener() {
                                    public void onClick(View view) {
                                        title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R
                                                .drawable.ic_action_arrowexpand, 0);
                                        hideActionbarMenu();
                                    }
                                });

                        View connectAccountLayout = findViewById(R.id.connectAccountLayout);

                        // weight stays null when no row was built. Otherwise a count of three or
                        // more digits gives the connect-account row the last params used.
                        if (weight != null && weight.length() > 2) {
                            connectAccountLayout.setLayoutParams(providedParams);
                        }

                        // Opens SigCapMoreAccounts to connect another account.
                        findViewById(R.id.optionConnectAdditionalEmail).setOnClickListener(
                                new View.OnClickListener() {
                                    public void onClick(View view) {
                                        hideActionbarMenu();
                                        title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R
                                                .drawable.ic_action_arrowexpand, 0);
                                        Intent intent = new Intent(SigCapListActivity.this,
                                                SigCapMoreAccounts.class);
                                        startActivity(intent);
                                    }
                                });
                    }
                });
    }

    /**
     * With every row checked, shows the deselect text with the checked count. Otherwise it shows
     * checked out of total, for example 2 and 5. The icon flips on the same condition.
     */
    private void updateSubtitle() {
        selectDeselect.setText(getCheckedItemCount() >= list.getAdapter().getCount() ? String.format(getString(R.string.deselect), getCheckedItemCount()) : String.format(getString(R.string.some_selected), getCheckedItemCount(), list.getAdapter().getCount()));
        selectDeselect.setCompoundDrawablesWithIntrinsicBounds(getCheckedItemCount() >= list
                .getAdapter().getCount() ? R.drawable.ic_selectall : R.drawable.ic_deselectall, 0, 0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
        blinkHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }

    /**
     * Runs after a save or ignore succeeds. It hides the dialog, reloads the list, which clears
     * the selection, and shows a toast. A caption of "Save" picks the saved text and any other
     * caption the ignored text. The plural argument is "s" when size > 1, so size 1 gives "" and
     * size 3 gives "s".
     */
    private void fetchRecords(String caption, int size) {
        showDialog(false);
        fetchRecordsFromDB(selectedFilter == 0 ? 0 : 1);
        Toast.makeText(this, size + " " + CBFont.getMuseo300Font(String.format
                (caption.equals("Save") ? getString(R.string.saved_contacts) : getString(R.string
                        .ignored_contacts), size > 1 ? "s" : "")), Toast.LENGTH_SHORT).
                show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the detail screen with RESULT_OK requeries the list. changeCursor swaps
        // the cursor into the existing adapter and closes the old one.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            mCursor = CBSigCapData.getInstance().getSignatureList(selectedFilter == 0 ? 0 : 1,
                    CBPreferences.getSigCapSelectedPrincipalId
                            ());
            adapter.changeCursor(mCursor);
            screenHandling();

            // mCheckedState is not rebuilt here, because the adapter is kept. The entry at the
            // returned position is removed, and later entries shift down one place.
            mCheckedState.remove(data.getIntExtra("contact_position", -1));
            updateSubtitle();
        }

        // Any other request code with RESULT_OK, such as REQUESTCODE from re-authorization,
        // reloads the connected accounts.
        if (!(requestCode == 1) && resultCode == RESULT_OK) {
            getConnectedNetworks();
        }
    }

    /**
     * Shows the dialog, then collects the syncStagingId of each checked row by moving the cursor
     * to that position. The callbacks in saveCapturedContacts close the dialog.
     */
    private void saveCaptures() {
        showDialog(true);
        // Loops over the list's row count and reads mCheckedState at the same indexes.
        int listSize = getListView().getCount();

        final SignatureIdsBean idsBean = new SignatureIdsBean();
        for (int i = 0; i < listSize; i++) {
            boolean isChecked = mCheckedState.get(i);
            if (isChecked) {
                mCursor.moveToPosition(i);

                String syncStagingId = mCursor.getString(mCursor.getColumnIndex("syncStagingId"));
                idsBean.signatureIds.add(syncStagingId);
            }
        }
        saveCapturedContacts(idsBean);
    }

    /**
     * Online and offline results are both handled as success: the dialog closes and the list
     * reloads with a count toast. On error the list and selection stay as they are and a short
     * error toast shows.
     */
    private void saveCapturedContacts(final SignatureIdsBean idsBean) {
        CBCrudManager.INSTANCE.saveSignature(idsBean, new OnNetworkActions() {
            @Override
            public void online(CBContactBean contactBean) {
                // fetchRecords calls showDialog(false) again, which does nothing once pDialog is
                // null.
                showDialog(false);
                fetchRecords("Save", idsBean.signatureIds.size());
            }

            @Override
            public void offline() {
                showDialog(false);
                fetchRecords("Save", idsBean.signatureIds.size());
            }

            @Override
            public void onError(String pMessage) {
                showDialog(false);
                Toast.makeText(SigCapListActivity.this, CBFont.getMuseo300Font(R.string
                        .network_server_error), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Same collection as saveCaptures, but the ids go to the ignore call.
     */
    private void ignoreCaptures() {
        showDialog(true);
        int listSize = getListView().getCount();
        final SignatureIdsBean idsBean = new SignatureIdsBean();
        for (int i = 0; i < listSize; i++) {
            boolean isChecked = mCheckedState.get(i);
            if (isChecked) {
                mCursor.moveToPosition(i);
                String syncStagingId = mCursor.getString(mCursor.getColumnIndex("syncStagingId"));
                idsBean.signatureIds.add(syncStagingId);
            }
        }
        ignoreCapturedContacts(idsBean);
    }

    /**
     * Same callback pattern as saveCapturedContacts, except the error toast stays up longer.
     */
    private void ignoreCapturedContacts(final SignatureIdsBean idsBean) {
        CBCrudManager.INSTANCE.ignoreSignatures(idsBean, new OnNetworkActions() {
            @Override
            public void online(CBContactBean contactBean) {
                showDialog(false);
                fetchRecords("Ignored", idsBean.signatureIds.size());
            }

            @Override
            public void offline() {
                showDialog(false);
                fetchRecords("Ignored", idsBean.signatureIds.size());
            }

            @Override
            public void onError(String pMessage) {
                showDialog(false);
                Toast.makeText(SigCapListActivity.this, CBFont.getMuseo300Font(R.string
                        .network_server_error), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Loads the list only when no cursor exists yet. It then sets the buttons from the checked
     * count, which is 0 after a fresh load, and makes the select label clickable only when there
     * are rows.
     */
    private void setupCursor() {
        if (mCursor == null) {
            int filter = CBPreferences.getSigCapSortOrder();
            fetchRecordsFromDB(filter);
        }
        int countChecked = getCheckedItemCount();
        bottomBar.setButtonOneClickable(countChecked != 0);
        bottomBar.setButtonTwoClickable(countChecked != 0);
        selectDeselect.setClickable(list.getAdapter().getCount() != 0);
        blinkProcessing();
    }

    /**
     * Queries with the given sort and the stored principal id, then builds a new adapter, whose
     * constructor rebuilds mCheckedState. The old cursor is closed only after the list is attached
     * to the new adapter. The selection is then cleared and the screen state chosen.
     */
    private void fetchRecordsFromDB(int sortOrder) {
        Cursor oldCursor = mCursor;
        mCursor = CBSigCapData.getInstance().getSignatureList(sortOrder, CBPreferences
                .getSigCapSelectedPrincipalId());
        adapter = new ContactsCursorAdapter(SigCapListActivity.this, mCursor, 0);
        list.setAdapter(adapter);
        // The identity check keeps the cursor just returned from being closed if the query hands
        // back the same instance.
        if (oldCursor != null && oldCursor != mCursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
        selectDeselectOption(false);
        screenHandling();
    }

    private void blinkProcessing() {
        // While a flashback runs, the method re-posts itself every 750 ms on blinkHandler. The
        // chain stops at the first check that finds no flashback, and each call replaces any
        // pending post.
        if (CBSigCapManager.isFlashback()) {
            // Shows the action bar spinner; screenHandling hides it again when it chooses the
            // nothing-found screen or the list.
            flashbackProgress.setVisibility(View.VISIBLE);
            final Runnable r = new Runnable() {
                public void run() {
                    blinkProcessing();
                }
            };
            blinkHandler.removeCallbacksAndMessages(null);
            blinkHandler.postDelayed(r, 750);
        }
    }

    /**
     * Chooses one of three screens. An empty list with no flashback for the selected principal
     * shows the nothing-found screen. An empty list while a flashback runs shows the processing
     * screen. Otherwise the list shows with its sort bar and bottom buttons. It ends by restarting
     * the blink chain.
     */
    private void screenHandling() {
        if (mCursor.getCount() == 0 && !CBSigCapData.getInstance().hasFlashbackBasedOnContext
                (CBPreferences.getSigCapSelectedPrincipalId())) {
            findViewById(R.id.filterBar).setVisibility(View.GONE);

            bottomBar.setVisibility(View.GONE);
            sigCapNone.setVisibility(View.VISIBLE);
            sigCapProcessing.setVisibility(View.GONE);
            flashbackProgress.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.sigCapNoneTextOne)).setTypeface(CBFont.TYPEFACE
                    .museoSans500());
            ((TextView) findViewById(R.id.sigCapNoneTextTwo)).setTypeface(CBFont.TYPEFACE
                    .museoSans500());
            ((Button) findViewById(R.id.sigCapDashboardButton)).setTypeface(CBFont.TYPEFACE
                    .museoSans500());

            Resources resources = getResources();
            // With several accounts and contacts somewhere, the message points to another account
            // and the dashboard button is hidden.
            if (CBSigCapData.getInstance().getConnectedAccountCount() > 1) {
                if (CBSigCapData.getInstance().getContactCount() > 0) {
                    ((TextView) findViewById(R.id.sigCapNoneTextOne)).setText(String.format
                            (resources
                                    .getString(R.string.sig_cap_none_found_check_other),
                                    CBSigCapData.getInstance().getSigCapSavedCount
                                            (CBPreferences
                                                    .getSigCapSelectedPrincipalId())));
                    ((TextView) findViewById(R.id.sigCapNoneTextTwo))
                            .setText(R.string.sig_cap_check_other_account);
                    findViewById(R.id.sigCapDashboardButton).setVisibility(View.INVISIBLE);
                } else {
                    ((TextView) findViewById(R.id.sigCapNoneTextOne)).setText(String.format
                            (resources
                                            .getString(R.string.sig_cap_none_found_one),
                                    CBUtil.isEmpty(CBPreferences
                                            .getSigCapSelectedPrincipalId()) ?
                                            CBSigCapData
                                                    .getInstance
                                                            ().getAllSigCapSavedCount() :
                                            CBSigCapData.getInstance().getSigCapSavedCount
                                                    (CBPreferences
                                                            .getSigCapSelectedPrincipalId())));
                    ((TextView) findViewById(R.id.sigCapNoneTextTwo))
                            .setText(R.string.sig_cap_none_found_two);
                    findViewById(R.id.sigCapDashboardButton).setOnClickListener
                            (new View.OnClickListener() {
                                public void onClick(View view) {
                                    finish();
                                }
                            });
                }
            } else {
                ((TextView) findViewById(R.id.sigCapNoneTextOne)).setText(String.format
                        (resources.getString(R.string
                                        .sig_cap_none_found_one),
                                CBSigCapData.getInstance().getSigCapSavedCount(CBPreferences
                                        .getSigCapSelectedPrincipalId())));
                ((TextView) findViewById(R.id.sigCapNoneTextTwo))
                        .setText(R.string.sig_cap_use_another_account);
                ((Button) findViewById(R.id.sigCapDashboardButton))
                        .setText(R.string.sig_cap_add_another_account);
                findViewById(R.id.sigCapDashboardButton).setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {
                                Intent intent = new Intent(SigCapListActivity.this,
                                        SigCapMoreAccounts.class);
                                startActivity(intent);
                            }
                        });
            }
        } else if (mCursor.getCount() == 0) {
            findViewById(R.id.filterBar).setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            sigCapNone.setVisibility(View.GONE);
            sigCapProcessing.setVisibility(View.VISIBLE);
            // With at least one contact already captured, a busy message shows. Otherwise a button
            // is shown that closes the screen.
            if (CBSigCapData.getInstance().getContactCount() >= 1) {
                ((TextView) findViewById(R.id.sigCapProcessingText)).setTypeface(CBFont.TYPEFACE
                        .museoSans500());
                ((TextView) findViewById(R.id.sigCapProcessingText))
                        .setText(getString(R.string.cs_busy_capturing_more_accounts));
            } else {
                ((Button) findViewById(R.id.sigCapProceessingDashboardButton)).setTypeface
                        (CBFont.TYPEFACE.museoSans500());
                findViewById(R.id.sigCapProceessingDashboardButton).setVisibility(View.VISIBLE);
                findViewById(R.id.sigCapProceessingDashboardButton).setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {
                                finish();
                            }
                        });
            }
        } else {
            // The loading view is hidden only in this branch, where rows exist.
            sigCapProcessing.setVisibility(View.GONE);
            flashbackProgress.setVisibility(View.GONE);
            sigCapNone.setVisibility(View.GONE);
            findViewById(R.id.filterBar).setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            selectDeselect.setClickable(list.getAdapter().getCount() != 0);
            sigCapLoading.setVisibility(View.GONE);
        }
        blinkProcessing();
    }


    /**
     * Refetches the account list. On success it reloads the list with the saved sort and rebuilds
     * the action bar title from the new principals. Errors are ignored.
     */
    private void getConnectedNetworks() {
        CBExternalPrincipalsManager.getInstance().fetchExternalSources(true, new
                CBExternalPrincipalsManager.ResponseListener() {
                    @Override
                    public void fetched() {
                        fetchRecordsFromDB(CBPreferences.getSigCapSortOrder());
                        setConnectedSignatureCapture();
                    }

                    @Override
                    public void error() {
                        //do nothing
                    }
                });
    }

    /**
     * Inner class, so it shares mCheckedState, selectedFilter, bottomBar and mCursor with the
     * activity.
     */
    public class ContactsCursorAdapter extends CursorAdapter {

        /**
         * Caches a row's child views so bindView does not look them up on every bind.
         */
        private class ViewHolder {
            TextView title;
            TextView description;
            CheckBox checkBox;
        }

        private final LayoutInflater cursorInflater;

        /**
         * Adds one false to a fresh mCheckedState for each step from the cursor's current position
         * until it is past the last row. An empty cursor adds nothing. The cursor is left past the
         * end; CursorAdapter moves it to each position before binding.
         */
        public ContactsCursorAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
            cursorInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mCheckedState = new ArrayList<>(); // one unchecked entry per row
            while (!cursor.isAfterLast()) {
                mCheckedState.add(false);
                cursor.moveToNext();
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = cursorInflater.inflate(R.layout.row_sig_cap_list, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.description = (TextView) view.findViewById(R.id.description);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);

            holder.title.setTypeface(CBFont.TYPEFACE.museoSans500());
            holder.description.setTypeface(CBFont.TYPEFACE.museoSans300());
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    boolean isChecked = ((CheckBox) view).isChecked();
                    CSContactListBean bean = (CSContactListBean) view.getTag();
                    // Stores the new state, then refreshes the buttons and the select label from
                    // the updated count.
                    mCheckedState.set(bean.position, isChecked);
                    bottomBar.setButtonOneClickable(getCheckedItemCount() != 0);
                    bottomBar.setButtonTwoClickable(getCheckedItemCount() != 0);
                    updateSubtitle();
                }
            });

            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            CSContactListBean bean = new CSContactListBean();
            bean.firstName = cursor.getString(cursor.getColumnIndex("firstName"));
            bean.lastName = cursor.getString(cursor.getColumnIndex("lastName"));
            bean.contactId = cursor.getInt(cursor.getColumnIndex("_id"));

            // Name and id come from the cursor, while job, email and phone come from the stored
            // contact. Without a contact, those fields stay empty.
            contactBean = CBSigCapData.getContact(bean.contactId);
            if (contactBean != null) {

                bean.jobTitle = (contactBean.jobs != null && contactBean.jobs.size() > 0) ?
                        contactBean.jobs
                                .get(0).title : "";

                bean.jobOrganization = (contactBean.jobs != null && contactBean.jobs.size() > 0) ?
                        contactBean.jobs
                                .get(0).organization : "";

                bean.email = (contactBean.emails != null && contactBean.emails.size() > 0) ?
                        contactBean.emails
                                .get(0).value : "";

                bean.phone = (contactBean.phones != null && contactBean.phones.size() > 0) ?
                        contactBean.phones.get(0).value : "";
            }

            // The cursor position is the row index used for mCheckedState and the checkbox tag.
            bean.position = cursor.getPosition();

            final ViewHolder holder = (ViewHolder) view.getTag();

            if (bean.firstName != null) {
                bean.firstName = bean.firstName.trim();
            } else {
                bean.firstName = "";
            }

            if (bean.lastName != null) {
                bean.lastName = bean.lastName.trim();
            } else {
                bean.lastName = "";
            }

            if (bean.jobTitle != null) {
                bean.jobTitle = bean.jobTitle.trim();
            } else {
                bean.jobTitle = "";
            }

            if (bean.jobOrganization != null) {
                bean.jobOrganization = bean.jobOrganization.trim();
            } else {
                bean.jobOrganization = "";
            }

            if (bean.email != null) {
                bean.email = bean.email.trim();
            } else {
                bean.email = "";
            }

            if (bean.phone != null) {
                bean.phone = bean.phone.trim();
            } else {
                bean.phone = "";
            }

            if (bean.email.isEmpty() && bean.phone.isEmpty() && bean.jobTitle.isEmpty()
                    && bean.jobOrganization.isEmpty()) {
                holder.description.setText("");
            }

            // Each non-empty field adds a line joined by a newline. For example, title "Engineer",
            // no organization, phone "555" and no email give "Engineer\n555" with 2 lines.
            String content = "";

            int numberOfLines = 0;

            if (!CBUtil.isEmpty(bean.jobTitle)) {
                content += bean.jobTitle;
                numberOfLines++;
            }

            if (!CBUtil.isEmpty(bean.jobOrganization)) {
                if (!content.isEmpty()) {
                    content += "\n";
                }
                content += bean.jobOrganization;
                numberOfLines++;
            }

            if (!CBUtil.isEmpty(bean.phone)) {
                if (!content.isEmpty()) {
                    content += "\n";
                }
                content += bean.phone;
                numberOfLines++;
            }

            if (!CBUtil.isEmpty(bean.email)) {
                if (!content.isEmpty()) {
                    content += "\n";
                }
                content += bean.email;
                numberOfLines++;
            }

            // Line count matches the fields present and is 0 when there are none.
            holder.description.setLines(numberOfLines);
            holder.description.setSingleLine(false);

            // With no name, the description text becomes the title and the description is cleared.
            if ((bean.firstName.isEmpty() && bean.lastName.isEmpty())) {
                if (!CBUtil.isEmpty(content)) {

                    // The most-recent sort uses one font. Otherwise contact sort order 0 makes the
                    // text bold and any other value makes it light.
                    holder.title.setText(selectedFilter == 0 ? CBFont.getMuseo500Font(content) :
                            CBPreferences.getContactSortOrder() == 0
                                    ? CBFont.getMuseo700Font(content) : CBFont.getMuseo300Font
                                    (content));
                } else {
                    holder.title.setText("");
                }
                holder.description.setText("");

            } else if (bean.firstName.isEmpty() || bean.lastName.isEmpty()) {
                holder.title.setText(selectedFilter == 0 ? CBFont.getMuseo500Font(bean
                        .firstName+bean.lastName) :
                        CBPreferences.getContactSortOrder() == 0
                                        ? CBFont.getMuseo700Font(bean.firstName+bean.lastName) :
                                        CBFont.getMuseo300Font(bean.firstName+bean.lastName));
                holder.description.setText(content);
            } else {
                // The most-recent sort uses the medium font for both names. Otherwise contact sort
                // order 0 bolds the first name, 1 bolds the last name, and any other value leaves
                // both light.
                holder.title.setText(TextUtils.concat(selectedFilter == 0 ? CBFont.getMuseo500Font
                        (bean
                                .firstName) : CBPreferences.getContactSortOrder() == 0
                        ? CBFont.getMuseo700Font(bean
                        .firstName) : CBFont.getMuseo300Font(bean.firstName),
                        " ",
                        selectedFilter == 0 ? CBFont.getMuseo500Font(bean
                                .lastName) : CBPreferences.getContactSortOrder() == 1 ?
                                CBFont.getMuseo700Font(bean.lastName) : CBFont.getMuseo300Font(bean.lastName)));

                holder.description.setText(content);
            }

            if (holder.description.getText().length() == 0) {
                // With no description, the title is moved down 10 dp; rows with a description
                // reset it to 0, since views are recycled.
                holder.title.setTranslationY(CBUtil.convertDpToPixels(10, SigCapListActivity.this));
            } else {
                holder.title.setTranslationY(0);
            }

            // Restored on every bind because recycled views keep the last row's checkbox state.
            holder.checkBox.setChecked(mCheckedState.get(bean.position)); //set the checked
            // state
            holder.checkBox.setTag(bean); // set the view's tag to bean in order to
            // extract the data when user check/uncheck it through above mentioned
            // OnClickListener
            view.findViewById(R.id.line).setVisibility(bean.position == 0 ? View.INVISIBLE :
                    View.VISIBLE);
            // Runs for every bound row. With nothing checked the subtitle is "N contact" plus "s"
            // when N > 1, for example "1 contact". Otherwise it reads checked of total, for
            // example "2 of 7 selected".
            if(actionBar != null) {
                actionBar.setTitle(CBFont.forActionBar(R.string.cs_list_activity_title));
                actionBar.setSubtitle(getCheckedItemCount() == 0 ? CBFont.forActionBarSubtitle
                        (mCursor.getCount() + " " + "contact" +
                                (mCursor.getCount() > 1 ? "s" : "")) : CBFont
                        .forActionBarSubtitle(
                                getCheckedItemCount() + " " + "of" + " " +
                                        mCursor.getCount() + " " + "selected"));
            }
        }
    }
}
