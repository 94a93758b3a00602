/*
 * Shows captured contacts as a vertical stack of cards and lets the user open one card into an
 * animated detail view, or long-press to select several, then save or ignore the selected
 * captures. A cursor from fetchRecordsFromDB drives the screen: contactsDatasetChanged rebuilds
 * one card per row and resets mCheckedState, so index i of the cursor, cards and mCheckedState
 * always name the same row. Save and ignore collect the syncStagingId of each checked row into a
 * SignatureIdsBean, hand it to CBCrudManager, and on success or offline refetch through
 * fetchRecords, with saves possibly passing through a rate prompt first. A title-bar dropdown
 * picks whose captures are listed; the choice is stored in CBPreferences and read back by
 * fetchRecordsFromDB. A local broadcast triggers a refetch when a fetch reports changes.
 */
package com.fenratix.circleback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenratix.circleback.bean.CBExternalPrincipal;
import com.fenratix.circleback.bean.CBSocialProfileBean;
import com.fenratix.circleback.bean.CSContactListBean;
import com.fenratix.circleback.bean.contact.CBAddressBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBContactJobBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBImBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.bean.contact.CBUrlBean;
import com.fenratix.circleback.bean.signatures.SignatureIdsBean;
import com.fenratix.circleback.core.CBContactsManager;
import com.fenratix.circleback.core.CBExternalPrincipalsManager;
import com.fenratix.circleback.core.CBSigCapManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.data.offlinehelper.OnNetworkActions;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the card list, the detail overlay, the long-press selection bar and the account
 * dropdown. Its flags isDetailVisible, longPressMode and isAnimating decide which of these reacts
 * to taps, long presses and the back key.
 */
public class ESCCardsActivity extends CBActivity {
    /**
     * Request code for the add-account and reauthorization screens; onActivityResult only reacts
     * to it on RESULT_OK, by calling checkRateAlert(null), which ends in saveData refreshing the
     * connected accounts.
     */
    private static final int REQUESTCODE = 100;
    /**
     * Request code for the manage-accounts screen; onActivityResult refreshes the connected
     * accounts on any result code, not only RESULT_OK.
     */
    private static final int REQUESTCODE_MANAGE_NETWORK = 101;
    /**
     * One list card per cursor row, in cursor order; closeCardQuick indexes it by a card's
     * position to open the next card, so it must be rebuilt together with the cursor.
     */
    public ArrayList<View> cards = new ArrayList<>();
    /**
     * Filled by addContactCard, keyed by the card's cursor position.
     */
    Map<Integer, View> cardMap = new HashMap<>();
    View btnProblem;
    /**
     * True from the moment openCard starts showing a detail card until a close animation ends;
     * while true, taps on list cards and long presses are ignored and the back key closes the
     * detail.
     */
    boolean isDetailVisible;
    /**
     * While true, onKeyDown swallows every key, so the back key cannot start a second transition
     * in the middle of an open or close animation.
     */
    boolean isAnimating;
    /**
     * Tells the save and ignore error handlers where the request came from: only a detail-view
     * request (false) has its checked flags cleared on failure, because the detail buttons checked
     * a single row just for that request.
     */
    boolean isSaveFromLongPress;
    /**
     * The card shown in the detail overlay. It is a fresh inflation of the tapped row, not the
     * list card itself, and its tag is a CardHolder whose position points back into the cursor.
     * Null when no detail card is shown.
     */
    View openedCard;
    /**
     * Pixel distance between the tapped list card and the top of the detail area; used as the
     * starting top margin when opening and as the end margin when sliding the card back on close.
     */
    int openedCardOffset;
    /**
     * Top of the window's visible frame, refreshed on every layout of the detail screen; openCard
     * subtracts it to turn a card's on-screen position into a margin inside the content.
     */
    int statusbarHeight;
    LinearLayout detailsScrollContent;
    View detailsContainer;
    View screen;
    View btnSave;
    View btnIgnore;
    View detailsNav;
    View bottomNav;
    View longPressBottomNav;
    View longPressButtonSave;
    View longPressButtonIgnore;
    /**
     * True while the list is in multi-select mode: taps toggle checkboxes instead of opening
     * cards, and the long-press bottom bar is shown.
     */
    boolean longPressMode;
    LinearLayout scrollContent;
    /**
     * Second card in the detail view that holds personal (non-work) items; set to null when the
     * opened contact has none, so the close paths skip removing it.
     */
    View personalCard;
    /**
     * Status bar colours blended by blendColors as the detail screen fades in and out; listColor
     * is reassigned during those animations.
     */
    int screenColor;
    int listColor;
    private ProgressDialog pDialog = null;
    /**
     * Rows of captured signatures for the selected account or for all accounts. Row positions
     * index mCheckedState and cards; replaced by fetchRecordsFromDB, which closes the previous
     * cursor, and closed in onDestroy.
     */
    private Cursor mCursor = null;
    private View sigCapLoading;
    private View sigCapNone;
    private View sigCapProcessing;
    private ProgressBar flashbackProgress;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView detailsSubtitleTextView;
    /**
     * Set to the activity in onCreate and handed out by getInstance; it keeps pointing at the most
     * recently created instance.
     */
    private static ESCCardsActivity escCardsActivity;
    /**
     * One selection flag per cursor row; recreated all false by contactsDatasetChanged, so its
     * size matches mCursor.getCount() after every fetch.
     */
    private List<Boolean> mCheckedState;
    private TextView selectDeselect;
    /**
     * oAuthUserId of each principal, sent as an analytics super property in
     * setConnectedSignatureCapture.
     */
    List<String> emailCapturesAccountList = new ArrayList<>();
    /**
     * Lower-cased item types containing these substrings are routed onto the main card in the
     * detail view rather than onto the personal card: work for emails, phones, urls and ims, fax
     * for phones, website for urls.
     */
    private static final String WORK = "work";
    private static final String FAX = "fax";
    private static final String WEBSITE = "website";
    /**
     * Set in setConnectedSignatureCapture from CBSigCapData.hasAccountStatus(2); when true and the
     * list is not in long-press mode, updateSubtitle shows a reauthorization notice instead of the
     * contact count.
     */
    private boolean hasReauth = false;
    /**
     * Animator for showing or hiding the account dropdown; replaced on every open and close.
     */
    private ValueAnimator animator;
    /**
     * Title text for the current account selection, restored when leaving long-press mode, where
     * the title is temporarily replaced by the "N Selected" count.
     */
    String nonSelectedTitle;

    /**
     * Counts true entries with a linear scan; for flags [true, false, true] it returns 2. Relies
     * on mCheckedState having been created by contactsDatasetChanged.
     */
    private int getCheckedItemCount() {
        int count = 0;
        for (Boolean item : mCheckedState) {
            if (item) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sets every flag for the current cursor rows to one value, then refreshes the subtitle and
     * enables the long-press save and ignore buttons only when at least one row is checked.
     * Checkbox images on the cards are not changed here. fetchRecordsFromDB calls it with false to
     * start each new list unselected.
     */
    private void selectDeselectOption(boolean shouldSelect) {
        int itemsCount = mCursor.getCount();
        for (int i = 0; i < itemsCount; i++) {
            mCheckedState.set(i, shouldSelect);
        }
        updateSubtitle();
        longPressButtonIgnore.setEnabled(getCheckedItemCount() != 0);
        longPressButtonSave.setEnabled(getCheckedItemCount() != 0);
    }

    public static ESCCardsActivity getInstance() {
        return escCardsActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, and the static instance is
        // recorded right away so getInstance can return this activity.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esc_cards);
        escCardsActivity = this;
        // The educational screen is started on top of this one until the preference says it was
        // seen; this activity still finishes its own setup underneath.
        if (!CBPreferences.isEscHelpSeen()) {
            startActivity(new Intent(this, ESCEducationalActivity.class));
        }
        scrollContent = (LinearLayout) findViewById(R.id.scroll_content);
        detailsScrollContent = (LinearLayout) findViewById(R.id.esc_details_scroll_content);
        detailsContainer = findViewById(R.id.esc_card_details_container);
        screen = findViewById(R.id.esc_details_screen);
        detailsNav = findViewById(R.id.esc_details_nav);
        bottomNav = findViewById(R.id.esc_bottom_nav);
        longPressBottomNav = findViewById(R.id.esc_long_press_bottom_nav);
        longPressButtonSave = findViewById(R.id.button_lp_save);
        longPressButtonIgnore = findViewById(R.id.button_lp_ignore);
        TextView textView = (TextView) findViewById(R.id.esc_details_title);
        textView.setTypeface(CBFont.TYPEFACE.museoSans500());
        TextView emptyMessage = (TextView) findViewById(R.id.centertext);
        emptyMessage.setTypeface(CBFont.TYPEFACE.museoSans300());
        TextView sigCapProcessingText = (TextView) findViewById(R.id.sigCapProcessingText);
        sigCapProcessingText.setTypeface(CBFont.TYPEFACE.museoSans100());
        btnProblem = findViewById(R.id.esc_problem_button);
        ((TextView) btnProblem).setTypeface(CBFont.TYPEFACE.museoSans100());
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
        // The status bar height is only known once the window is laid out, so it is read on each
        // layout change rather than once here.
        screen.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Rect rectgle = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rectgle);
                statusbarHeight = rectgle.top;
            }
        });
        listColor = getResources().getColor(R.color.colorCardsLayoutBackgroundTop);
        screenColor = getResources().getColor(R.color.colorCardScreenBackground);
        // Binds the title views and builds the account selection; it runs before the empty-state
        // views below are found, and setupCursor at the end needs those views through
        // screenHandling.
        setConnectedSignatureCapture();
        sigCapLoading = findViewById(R.id.sigCapLoading);
        sigCapNone = findViewById(R.id.sigCapNone);
        sigCapProcessing = findViewById(R.id.sigCapProcessing);
        selectDeselect = (TextView) findViewById(R.id.select_deselect);
        selectDeselect.setTypeface(CBFont.TYPEFACE.museoSans500());
        selectDeselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles selection for the whole list: if fewer than all rows are checked every
                // row gets checked, otherwise all are cleared. With 2 of 5 checked, a tap checks
                // all 5; with 5 of 5, a tap clears them.
                selectDeselectOption(getCheckedItemCount() < mCursor.getCount());
            }
        });

        btnIgnore = findViewById(R.id.button_reject);
        btnIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openedCard is null when no detail card is open, for example after a close
                // animation has ended, so there is no row to act on.
                if (openedCard == null) {
                    Toast.makeText(ESCCardsActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject jo = new JSONObject();
                try {
                    jo.put("type", "ignore");
                    jo.put("view","detail");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Records which detail button was tapped before the request is sent; the outcome
                // is logged separately in the network callback.
                CBAnalytics.getInstance().addMixpanelWithParam("sigcapture detail tap",jo);
                CardHolder holder = (CardHolder) openedCard.getTag();
                if (holder == null) {
                    return;
                }
                // Checks only the opened card's row; ignoreCaptures sends every checked row, so
                // this relies on the other flags being false, which holds because long-press
                // selection cannot start while a card is open.
                mCheckedState.set(holder.position, true);
                isSaveFromLongPress = false;
                ignoreCaptures();
            }
        });
        longPressButtonIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In multi-select mode the request covers whatever rows the user checked, and a
                // failed request keeps those selections.
                isSaveFromLongPress = true;
                ignoreCaptures();
            }
        });
        btnSave = findViewById(R.id.button_accept);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (openedCard == null) {
                    Toast.makeText(ESCCardsActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject jo = new JSONObject();
                try {
                    jo.put("type", "save");
                    jo.put("view","detail");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CBAnalytics.getInstance().addMixpanelWithParam("sigcapture detail tap",jo);
                CardHolder holder = (CardHolder) openedCard.getTag();
                if (holder == null) {
                    return;
                }
                // Same single-row selection as the detail ignore button; saveCaptures then sends
                // just this row's staging id.
                mCheckedState.set(holder.position, true);
                isSaveFromLongPress = false;
                saveCaptures();
            }
        });
        longPressButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSaveFromLongPress = true;
                // Sends every row checked in the list; because isSaveFromLongPress is true, an
                // error leaves the selection in place for a retry.
                saveCaptures();
            }
        });
        btnProblem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an opened card or its holder there is no contact id to report, so a
                // generic error toast is shown instead.
                if (openedCard == null || openedCard.getTag() == null) {
                    Toast.makeText(ESCCardsActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                CardHolder holder = (CardHolder) openedCard.getTag();
                JSONObject jo = new JSONObject();
                try {
                    jo.put("type", "incorrect contact");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CBAnalytics.getInstance().addMixpanelWithParam("sigcapture detail tap",jo);
                Intent i = new Intent(ESCCardsActivity.this, ESCProblemActivity.class);
                // Moves the shared cursor to the opened card's row to read its _id; the problem
                // screen's result comes back under request code 1001.
                mCursor.moveToPosition(holder.position);
                i.putExtra("CONTACT_ID", mCursor.getInt(mCursor.getColumnIndex("_id")));
                startActivityForResult(i, 1001);
            }
        });
        // Registered for the activity's lifetime and unregistered in onDestroy; the receiver
        // refetches only when the broadcast says data changed.
        IntentFilter filter = new IntentFilter("broadcast_cs_fetch_complete");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver,
                filter);
        // When opened from the welcome flow the list is fetched right away; setupCursor then skips
        // its own fetch because mCursor is already set.
        if (getIntent().getBooleanExtra("fromWelcome", false)) {
            fetchRecordsFromDB(0);
        }
        setupCursor();
    }

    /**
     * Slides the dropdown up and fades the dim layer over 200 ms. For value v going 1 to 0, the
     * menu's translation is v*h - h, so with a menu height h of 300 px it moves 0, -150, -300. At
     * the end the filter view is made INVISIBLE, which is what the title click checks to decide
     * whether to open or close.
     */
    private void hideActionbarMenu() {
        final View sigCapFilterView = findViewById(R.id.actionbarFilter);
        final View menu = sigCapFilterView.findViewById(R.id.actionbarMenu);
        final View sunscreen = sigCapFilterView.findViewById(R.id.actionbar_sunscreen);
        animator = ValueAnimator.ofFloat(1, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sunscreen.setAlpha((float) animation.getAnimatedValue());
                menu.setTranslationY((float) animation.getAnimatedValue() * menu.getMeasuredHeight() - menu.getMeasuredHeight());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                sigCapFilterView.setVisibility(View.INVISIBLE);
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Reacts only when the fetch reports changes; long-press mode is left without animation first
     * because the refetch rebuilds every card and clears the selection flags.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("hasChanged", false)) {
                if(longPressMode){
                    exitLongPress(false);
                }
                fetchRecordsFromDB(0);
            }
        }
    };

    /**
     * Keeps at most one progress dialog: showing while one exists does nothing, and hiding is
     * skipped while the activity is finishing, leaving pDialog set.
     */
    private void showDialog(boolean show) {
        if (show && pDialog == null) {
            pDialog = ProgressDialog.show(ESCCardsActivity.this, "", CBFont.getMuseo300Font(R.string.loading));
        } else if (!show && pDialog != null && pDialog.isShowing()) {
            if (!isFinishing()) {
                pDialog.dismiss();
                pDialog = null;
            }
        }
    }

    /**
     * Picks the subtitle by priority: reauthorization notice (outside long-press mode), then blank
     * for no rows, then singular, then plural. With 3 rows it shows "3 Contacts" in the bar and "3
     * Remaining" in the detail header.
     */
    private void updateSubtitle() {
        CharSequence titleString = "";
        if (hasReauth && !longPressMode) {
            titleString = "Reauthorization Needed";
        } else if (mCursor.getCount() == 0) {
            titleString = "";
        } else if (mCursor.getCount() == 1) {
            titleString = CBFont.forActionBarSubtitle("1 Contact");
        } else {
            titleString = mCursor.getCount() + " Contacts";
            titleString = CBFont.forActionBarSubtitle(titleString.toString());
        }
        subtitleTextView.setText(titleString);
        String detailsTitleString = "";
        if(mCursor.getCount() == 0) {
            detailsTitleString = "";
        } else {
            detailsTitleString = mCursor.getCount() + " Remaining";
        }
        detailsSubtitleTextView.setText(detailsTitleString);
    }

    /**
     * The cursor is closed and cleared before unregistering, so no later code on this instance can
     * read a closed cursor by mistake through mCursor.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (mCursor != null && !mCursor.isClosed())
            mCursor.close();
        mCursor = null;
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }

    /**
     * Binds the title views, reports account counts to analytics, chooses the title text and
     * selected principal id, saves both, and installs the title click handler that builds the
     * account dropdown. It runs from onCreate and again after getConnectedNetworks reloads the
     * accounts.
     */
    private void setConnectedSignatureCapture() {
        titleTextView = (TextView) findViewById(R.id.custom_title_text);
        titleTextView.setTypeface(CBFont.TYPEFACE.museoSans500());
        subtitleTextView = (TextView) findViewById(R.id.custom_subtitle_text);
        detailsSubtitleTextView = (TextView) findViewById(R.id.esc_details_subtitle);
        subtitleTextView.setTypeface(CBFont.TYPEFACE.museoSans300());
        detailsSubtitleTextView.setTypeface(CBFont.TYPEFACE.museoSans300());
        CharSequence subText = CBFont.forActionBarSubtitle(getString(R.string.reauthorize_account));
        subtitleTextView.setText(subText);

        flashbackProgress = (ProgressBar) findViewById(R.id.actionbarProgress);
        flashbackProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
        String signatureCaptureMessage = "";

        // The stored selection is either the all-captures label string or one principal's
        // externalPrincipalId.
        String signatureCapturePrincipalId = CBPreferences.getSigCapSelectedPrincipalId();
        hasReauth = CBSigCapData.getInstance().hasAccountStatus(2);
        // With no principals there is nothing to list, so the activity is closed; finish only
        // schedules the close, so the rest of this method and of onCreate still run.
        if (CBSigCapData.getInstance().getPrincipals().isEmpty()) {
            finish();
        } else {
            emailCapturesAccountList = new ArrayList<String>();
            int Gmail = 0;
            int eexchange = 0;
            int msgraph = 0;
            // Tallies principals by contextType with case-insensitive matches on two known type
            // strings; any other type lands in the third count.
            for (int i = 0; i < CBSigCapData.getInstance().getPrincipals().size(); i++) {
                emailCapturesAccountList.add(CBSigCapData.getInstance().getPrincipals().get(i).oAuthUserId);
                if (CBSigCapData.getInstance().getPrincipals().get(i).contextType.equalsIgnoreCase("EmailScanGmail")) {
                    Gmail++;
                } else if (CBSigCapData.getInstance().getPrincipals().get(i).contextType.equalsIgnoreCase("EmailScanExchange")) {
                    eexchange++;
                } else {
                    msgraph++;
                }
            }
            CBAnalytics.getInstance().setSuperProperties("email capture - gmail", String.valueOf(Gmail));
            CBAnalytics.getInstance().setSuperProperties("email capture - exchange", String.valueOf(eexchange));
            CBAnalytics.getInstance().setSuperProperties("email capture - msgraph", String.valueOf(msgraph));
            CBAnalytics.getInstance().setSuperProperties("email capture accounts", emailCapturesAccountList);
        }
        // With several principals the title is either the all-captures label or the oAuthUserId of
        // the principal whose id matches the stored one; if none matches, the title stays empty.
        // With exactly one principal it is selected regardless of the stored value.
        if (CBSigCapData.getInstance().getPrincipals().size() > 1) {
            if (signatureCapturePrincipalId.equalsIgnoreCase(getResources().getString(R.string.all_captured_signatures))) {
                signatureCaptureMessage = getString(R.string.all_captured_signatures);
            } else {
                for (int i = 0; i < CBSigCapData.getInstance().getPrincipals().size(); i++) {
                    if (signatureCapturePrincipalId.equalsIgnoreCase(CBSigCapData.getInstance().getPrincipals().get(i).externalPrincipalId)) {
                        // Matching is case-insensitive, so the stored id is replaced by the
                        // principal's own spelling before it is saved below.
                        signatureCapturePrincipalId = CBSigCapData.getInstance().getPrincipals().get(i).externalPrincipalId;
                        signatureCaptureMessage = CBSigCapData.getInstance().getPrincipals().get(i).oAuthUserId;
                    }
                }
            }
        } else if (CBSigCapData.getInstance().getPrincipals().size() == 1) {
            CBExternalPrincipal principal = CBSigCapData.getInstance().getPrincipals().get(0);
            signatureCapturePrincipalId = principal.externalPrincipalId;
            signatureCaptureMessage = principal.oAuthUserId;
        }
        nonSelectedTitle = signatureCaptureMessage;
        titleTextView.setText(signatureCaptureMessage);
        // Both values are written back so fetchRecordsFromDB and the dropdown rows read the same
        // selection.
        CBPreferences.saveSigCapSelectedEmail(signatureCaptureMessage);
        CBPreferences.saveSigCapSelectedPrincipalId(signatureCapturePrincipalId);
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow flips to collapse for an opening menu and back to expand if the menu
                // turns out to be open and is being closed.
                titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowcollapse, 0);
                final View sigCapFilterView = findViewById(R.id.actionbarFilter);
                if (sigCapFilterView.getVisibility() == View.VISIBLE) {
                    titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowexpand, 0);
                    hideActionbarMenu();
                } else {
                    // Counts rows inflated so far; inflate with a root appends the new row to
                    // contentContainer, so getChildAt(index[0]) returns the row just added.
                    final int[] index = {0};
                    ViewGroup contentContainer = (ViewGroup) findViewById(R.id.action_bar_filter_scroll_content);
                    contentContainer.removeAllViews();
                    LinearLayout.LayoutParams paramss = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    String description = null;
                    // The all-captures row is offered only when more than one account exists, and
                    // its count is the total contact count.
                    if (CBSigCapData.getInstance().getAccountCount() > 1) {
                        vi.inflate(R.layout.row_sig_cap_select_email, contentContainer);
                        ViewGroup tempView = ((ViewGroup) contentContainer.getChildAt(index[0]));
                        description = String.valueOf(CBSigCapData.getInstance().getContactCount());
                        View viewTotalContacts = tempView.findViewById(R.id.totalContactsLayout);
                        // Widens the count column for counts of three or more digits: weight is
                        // length plus 6, so "123" gives weight 9.
                        if (description.length() > 2) {
                            paramss = (LinearLayout.LayoutParams) viewTotalContacts.getLayoutParams();
                            paramss.weight = description.length() + 6;
                            viewTotalContacts.setLayoutParams(paramss);
                        }
                        TextView totalContacts = (TextView) tempView.findViewById(R.id.totalContacts);
                        totalContacts.setTypeface(CBFont.TYPEFACE.museoSans700());
                        totalContacts.setText(description);

                        TextView orgName = (TextView) tempView.findViewById(R.id.connectAuthUser);
                        orgName.setTypeface(CBFont.TYPEFACE.museoSans700());
                        orgName.setTypeface(CBPreferences.getSigCapSelectedEmail().equals(getString(R.string.all_captured_signatures))
                                ? CBFont.TYPEFACE.museoSans700() : CBFont.TYPEFACE.museoSans500());
                        orgName.setText(R.string.all_captured_signatures);
                        ((ImageView) tempView.findViewById(R.id.selected)).setVisibility(CBPreferences.getSigCapSelectedEmail().equals(getString(R.string.all_captured_signatures)) ? View.VISIBLE : View.INVISIBLE);
                        // Choosing all captures saves the all-captures label as both the selected
                        // email and the selected principal id, which makes fetchRecordsFromDB
                        // query every account.
                        tempView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideActionbarMenu();
                                nonSelectedTitle = getString(R.string.all_captured_signatures);
                                titleTextView.setText(nonSelectedTitle);
                                titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowexpand, 0);
                                CBPreferences.saveSigCapSelectedEmail(getString(R.string.all_captured_signatures));
                                CBPreferences.saveSigCapSelectedPrincipalId(getString(R.string.all_captured_signatures));
                                fetchRecordsFromDB(0);
                            }
                        });
                        index[0]++;
                    }
                    List<CBExternalPrincipal> principals = CBSigCapData.getInstance().getPrincipals();
                    if (principals != null && !principals.isEmpty()) {
                        for (final CBExternalPrincipal principal : principals) {
                            // Accounts marked for deletion get no row.
                            if (!principal.hasPendingDelete) {
                                vi.inflate(R.layout.row_sig_cap_select_email, contentContainer);
                                ViewGroup tempView = ((ViewGroup) contentContainer.getChildAt(index[0]));
                                tempView.setTag(principal.externalPrincipalId);
                                description = String.valueOf(principal.totalContacts);
                                View viewTotalContacts = tempView.findViewById(R.id.totalContactsLayout);
                                // The weight is changed only when exactly one account is
                                // connected, and the params are applied only for counts of three
                                // or more digits.
                                if (CBSigCapData.getInstance().getConnectedAccountCount() == 1) {
                                    paramss = (LinearLayout.LayoutParams) viewTotalContacts.getLayoutParams();
                                    paramss.weight = description.length() + 6;
                                }
                                if (description.length() > 2) {
                                    viewTotalContacts.setLayoutParams(paramss);
                                }
                                TextView totalContacts = (TextView) tempView.findViewById(R.id.totalContacts);
                                totalContacts.setTypeface(CBFont.TYPEFACE.museoSans700());
                                ProgressBar accountProgress = (ProgressBar) tempView.findViewById(R.id.accountProgress);
                                accountProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorTiffanyBlue), PorterDuff.Mode.SRC_IN);
                                // While this account's context has no contacts yet and a flashback
                                // is running for it, a spinner replaces the count.
                                if (CBSigCapData.getInstance().getContactCountBasedOnContext(principal.contextType) == 0 && CBSigCapData.getInstance().hasFlashbackBasedOnContext(principal.externalPrincipalId)) {
                                    totalContacts.setVisibility(View.INVISIBLE);
                                    accountProgress.setVisibility(View.VISIBLE);
                                } else {
                                    totalContacts.setText(description);
                                }
                                // Accounts needing reauthorization hide both count and spinner and
                                // show the reauth marker and its description instead.
                                if ("JobFailed_NeedsReoauth".equals(principal.jobStatus)) {
                                    totalContacts.setVisibility(View.INVISIBLE);
                                    accountProgress.setVisibility(View.INVISIBLE);
                                    tempView.findViewById(R.id.accountReAuth).setVisibility(View.VISIBLE);
                                    tempView.findViewById(R.id.connectAuthUserDesc).setVisibility(View.VISIBLE);
                                }
                                if (null != principal.oAuthUserId) {
                                    TextView orgName = (TextView) tempView.findViewById(R.id.connectAuthUser);
                                    orgName.setTypeface(CBPreferences.getSigCapSelectedEmail().equals(principal.oAuthUserId) ? CBFont.TYPEFACE.museoSans700() : CBFont.TYPEFACE.museoSans500());
                                    orgName.setText(principal.oAuthUserId);
                                    ((TextView) tempView.findViewById(R.id.connectAuthUserDesc)).setTypeface(CBFont.TYPEFACE.museoSans300Italic());
                                    ((ImageView) tempView.findViewById(R.id.selected)).setVisibility(CBPreferences.getSigCapSelectedEmail().equals(principal.oAuthUserId) ? View.VISIBLE : View.INVISIBLE);
                                    tempView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            hideActionbarMenu();
                                            titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowexpand, 0);
                                            // Tapping an account that needs reauthorization opens
                                            // the account detail screen in reauth mode instead of
                                            // switching to it; the static optionType is set before
                                            // the launch.
                                            if ("JobFailed_NeedsReoauth".equals(principal.jobStatus)) {
                                                SigCapAccountEmailActivity.optionType = "reauth";
                                                Intent intent = new Intent(ESCCardsActivity.this, ManageNetworkDetailActivity.class);
                                                intent.putExtra("contextType", principal.contextType);
                                                intent.putExtra("email", principal.oAuthUserId);
                                                intent.putExtra("principalId", principal.externalPrincipalId);
                                                intent.putExtra("accessToken", principal.jobStatus);
                                                startActivityForResult(intent, REQUESTCODE);
                                            } else {
                                                // Switching accounts stores the new principal id and
                                                // email, then refetches the list for it.
                                                nonSelectedTitle = principal.oAuthUserId;
                                                titleTextView.setText(nonSelectedTitle);
                                                CBPreferences.saveSigCapSelectedPrincipalId(principal.externalPrincipalId);
                                                CBPreferences.saveSigCapSelectedEmail(principal.oAuthUserId);
                                                fetchRecordsFromDB(0);
                                            }
                                        }
                                    });
                                }
                                index[0]++;
                            }
                        }
                        // Hides the separator under the last row; getChildAt returns null for an
                        // index out of range, including -1 when no rows were added, hence the null
                        // check.
                        ViewGroup tempView = ((ViewGroup) contentContainer.getChildAt(index[0] - 1));
                        if (tempView != null) {
                            tempView.findViewById(R.id.separator).setVisibility(View.GONE);
                        }
                    }
                    final View sunscreen = sigCapFilterView.findViewById(R.id.actionbar_sunscreen);
                    final View menu = sigCapFilterView.findViewById(R.id.actionbarMenu);
                    TextView optionConnectAdditionalEmail = (TextView) findViewById(R.id.optionConnectAdditionalEmailText);
                    optionConnectAdditionalEmail.setTypeface(CBFont.TYPEFACE.museoSans500());
                    //hide the menu first before animating it
                    menu.setTranslationY(menu.getMeasuredHeight() * -1);
                    menu.setAlpha(0);
                    sigCapFilterView.setVisibility(View.VISIBLE);
                    // Mirror of hideActionbarMenu: value 0 to 1 over 200 ms moves the menu from -h
                    // down to 0 while the dim layer and the menu fade in.
                    animator = ValueAnimator.ofFloat(0, 1);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            sunscreen.setAlpha((float) animation.getAnimatedValue());
                            menu.setTranslationY((float) animation.getAnimatedValue() * menu.getMeasuredHeight() - menu.getMeasuredHeight());
                            menu.setAlpha(animation.getAnimatedFraction());
                        }
                    });
                    animator.setDuration(200);
                    animator.start();
                    // Tapping the dimmed area outside the menu closes it.
                    sunscreen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowexpand, 0);
                            hideActionbarMenu();
                        }
                    });
                    View connectAccountLayout = findViewById(R.id.connectAccountLayout);
                    // description holds the count text of the last row built, so the
                    // connect-account row is resized only when that count has three or more
                    // digits.
                    if (description != null && description.length() > 2) {
                        connectAccountLayout.setLayoutParams(paramss);
                    }
                    findViewById(R.id.optionConnectAdditionalEmail).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideActionbarMenu();
                            titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowexpand, 0);
                            Intent intent = new Intent(ESCCardsActivity.this, SigCapAccountEmailActivity.class);
                            intent.putExtra(getString(R.string.action), "add_esc");
                            startActivityForResult(intent, REQUESTCODE);
                        }
                    });
                    findViewById(R.id.optionManageConnectedEmail).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideActionbarMenu();
                            titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowexpand, 0);
                            Intent intent = new Intent(ESCCardsActivity.this, ManageNetworkActivity.class);
                            // Any return from the manage screen reloads the accounts through
                            // REQUESTCODE_MANAGE_NETWORK.
                            startActivityForResult(intent, REQUESTCODE_MANAGE_NETWORK);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A reported problem changed the data, so the list is refetched first and closeCardQuick
        // then opens the card now at the same position.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            fetchRecordsFromDB(0);
            closeCardQuick();
        } else if (requestCode == REQUESTCODE_MANAGE_NETWORK) {
            // Reloads accounts and restarts the flashback, then refetches and rebuilds the title
            // and dropdown.
            getConnectedNetworks(true);
        } else if(requestCode == REQUESTCODE && resultCode == RESULT_OK) {
            // After adding or reauthorizing an account the null bean sends checkRateAlert down the
            // account-refresh path of saveData, possibly via the rate prompt.
            checkRateAlert(null);
        }
    }

    /**
     * Disables the detail buttons and shows progress, then collects the syncStagingId of every
     * checked row in cursor order. Flags [false, true, true] send the ids of rows 1 and 2. Moving
     * the cursor is safe here because the id is read right after each move.
     */
    private void saveCaptures() {
        disableOpenedCardButtons();
        showDialog(true);
        int count = mCursor.getCount();
        final SignatureIdsBean signatureIdsBean = new SignatureIdsBean();
        for (int i = 0; i < count; i++) {
            if (mCheckedState.get(i)) {
                mCursor.moveToPosition(i);
                int columnIndex = mCursor.getColumnIndex("syncStagingId");
                String syncStagingId = mCursor.getString(columnIndex);
                signatureIdsBean.signatureIds.add(syncStagingId);
            }
        }
        saveCapturedContacts(signatureIdsBean);
    }

    /**
     * Called when a request fails and once a detail card's content is built, so the detail actions
     * only run on a fully shown card.
     */
    private void enableOpenedCardButtons() {
        btnSave.setEnabled(true);
        btnIgnore.setEnabled(true);
        btnProblem.setEnabled(true);
    }

    private void disableOpenedCardButtons() {
        btnSave.setEnabled(false);
        btnIgnore.setEnabled(false);
        btnProblem.setEnabled(false);
    }

    /**
     * On online success an analytics event tagged list or detail (by longPressMode) is sent;
     * online and offline both continue to checkRateAlert with the same bean. On error the dialog
     * is hidden, a toast shown, detail-view flags cleared and the detail buttons re-enabled.
     */
    private void saveCapturedContacts(final SignatureIdsBean signatureIdsBean) {
        CBCrudManager.INSTANCE.saveSignature(signatureIdsBean, new OnNetworkActions() {

            @Override
            public void online(CBContactBean contactBean) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("type", "save");
                    if(longPressMode){
                        jo.put("view", "list");
                    }else{
                        jo.put("view","detail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CBAnalytics.getInstance().addMixpanelWithParam("sigcapture action",jo);
                checkRateAlert(signatureIdsBean);
            }

            @Override
            public void offline() {
                checkRateAlert(signatureIdsBean);
            }

            @Override
            public void onError(String error) {
                showDialog(false);
                Toast.makeText(ESCCardsActivity.this, CBFont.getMuseo300Font(R.string.network_server_error), Toast.LENGTH_SHORT).show();
                if (!isSaveFromLongPress) {
                    for (int i = 0; i < mCheckedState.size(); i++) {
                        mCheckedState.set(i, false);
                    }
                }
                enableOpenedCardButtons();
            }
        });
    }

    /**
     * Shows the rate prompt when it is still enabled and its snooze end time is either unset (0)
     * or already past; otherwise goes straight to saveData. After a "no thanks" three days ahead,
     * the prompt is skipped until that time.
     */
    private void checkRateAlert(SignatureIdsBean signatureIdsBean) {
        if (CBPreferences.getShowRateDialog()) {
            if ((CBPreferences.getRateVisibleEndTime() == 0) ||
                    ((CBPreferences.getRateVisibleEndTime() > 0) && (CBPreferences.getRateVisibleEndTime() < System.currentTimeMillis()))) {
                showRateAlert(signatureIdsBean);
            } else {
                saveData(signatureIdsBean);
            }
        } else {
            saveData(signatureIdsBean);
        }
    }

    /**
     * The dialog cannot be cancelled, so one of its two buttons always runs saveData and the
     * interrupted refresh continues either way.
     */
    private void showRateAlert(final SignatureIdsBean signatureIdsBean) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.enjoying_app);
        alert.setMessage(R.string.tap_on_rate_message);
        alert.setPositiveButton(getResources().getString(R.string.rate), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //hide the dialog set the flag
                CBPreferences.setShowRateDialog(false);
                dialog.dismiss();
                saveData(signatureIdsBean);
                redirectToRate();
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // 24 * 60 * 60 * 1000 * 3 = 259,200,000 ms, three days, which fits in int before
                // being added to the long current time.
                long after3days = System.currentTimeMillis() + (24 * 60 * 60 * 1000) * 3;
                CBPreferences.setRateVisibleTime(after3days);
                dialog.dismiss();
                saveData(signatureIdsBean);
            }
        });
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * A non-null bean comes from a save and refreshes the list with a count toast. A null bean
     * comes after adding or reauthorizing an account: with no connected account the accounts are
     * reloaded and the welcome screen replaces this one, otherwise accounts and list are reloaded.
     */
    private void saveData(SignatureIdsBean signatureIdsBean) {
        if (signatureIdsBean != null) {
            fetchRecords("Save", signatureIdsBean.signatureIds.size());
        } else {
            if (CBSigCapData.getInstance().getConnectedAccountCount() == 0) {
                getConnectedNetworks(false);
                Intent intent = new Intent(this, SigCapWelcomeActivity.class);
                startActivity(intent);
                finish();
            } else {
                getConnectedNetworks(true);
            }
        }
    }

    /**
     * Opens the store page only if some installed activity can handle the link, otherwise shows a
     * toast.
     */
    private void redirectToRate() {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(CBConfig.APP_STORE_URL));
        if (rateIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(rateIntent);
        } else {
            Toast.makeText(ESCCardsActivity.this, CBFont.getMuseo300Font(R.string.no_activity_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fades the detail overlay and blends the status bar back over 350 ms, then removes the opened
     * card and opens the card now at the same position. If the opened card was position 4 and the
     * refetched list has 4 rows, the target is clamped to 3; with an empty list it is -1 and
     * nothing opens. Callers refetch first so cards matches the new list.
     */
    private void closeCardQuick() {
        ValueAnimator closeAnimation = ValueAnimator.ofFloat(1, 0);
        closeAnimation.setDuration(350);
        closeAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) (animation.getAnimatedValue());
                detailsNav.setAlpha(alpha);
                bottomNav.setAlpha(alpha);
                detailsScrollContent.setAlpha(alpha);
                screen.setAlpha(alpha);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // The status bar fades to the screen colour while rows remain and to the
                    // list's top colour once the list is empty.
                    listColor = (mCursor.getCount() > 0) ? getResources().getColor(R.color.colorCardScreenBackground) :
                            getResources().getColor(R.color.colorCardsLayoutBackgroundTop);
                    int statusbarColor = blendColors(listColor, screenColor, alpha);
                    getWindow().setStatusBarColor(statusbarColor);
                }
            }
        });
        closeAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (personalCard != null) {
                        detailsScrollContent.removeView(personalCard);
                    }
                    // The holder must be read before openedCard is cleared, since its position
                    // selects the next card to open.
                    CardHolder holder = (CardHolder) openedCard.getTag();
                    detailsScrollContent.removeView(openedCard);
                    openedCard = null;
                    isDetailVisible = false;
                    detailsContainer.setVisibility(View.INVISIBLE);
                    detailsScrollContent.setAlpha(1);
                    isAnimating = false;
                    if (holder != null) {
                        int targetPosition = holder.position;
                        if (targetPosition >= mCursor.getCount()) {
                            targetPosition = mCursor.getCount() - 1;
                        }
                        // openCard is called only after isDetailVisible and openedCard are reset
                        // above, because it returns early while either is set.
                        if (targetPosition >= 0) {
                            View card = cards.get(targetPosition);
                            openCard(card);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        closeAnimation.start();
        // isAnimating is set after start so back presses are swallowed until the animation ends or
        // is cancelled.
        isAnimating = true;
    }

    /**
     * Hides progress, refetches (which also clears all flags), shows a count toast, closes any
     * open detail card quickly and leaves long-press mode without animation. The format argument
     * is "s" for counts above 1 and a space otherwise, so 3 saved rows read as plural and 1 as
     * singular.
     */
    private void fetchRecords(String operation, int count) {
        showDialog(false);
        fetchRecordsFromDB(0);
        Toast.makeText(this, count + " " + CBFont.getMuseo300Font(String.format(getString(operation.equalsIgnoreCase("Save") ? R.string.saved_contacts : R.string.ignored_contacts), count > 1 ? "s" : " ")), Toast.LENGTH_SHORT).show();
        if (isDetailVisible) {
            closeCardQuick();
        }
        if (longPressMode) {
            longPressMode = false;
            longPressBottomNav.setAlpha(0);
            longPressBottomNav.setVisibility(View.INVISIBLE);
            // Restores the account title and makes it clickable again so the dropdown can be
            // opened once more.
            titleTextView.setText(nonSelectedTitle);
            titleTextView.setClickable(true);
            titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowexpand, 0);
            updateSubtitle();
        }
    }

    /**
     * Same row collection as saveCaptures, sent to the ignore request instead.
     */
    private void ignoreCaptures() {
        disableOpenedCardButtons();
        showDialog(true);
        int count = mCursor.getCount();
        final SignatureIdsBean signatureIdsBean = new SignatureIdsBean();
        for (int i = 0; i < count; i++) {
            if (mCheckedState.get(i)) {
                mCursor.moveToPosition(i);
                int columnIndex = mCursor.getColumnIndex("syncStagingId");
                String syncStagingId = mCursor.getString(columnIndex);
                signatureIdsBean.signatureIds.add(syncStagingId);
            }
        }
        ignoreCapturedContacts(signatureIdsBean);
    }

    /**
     * Unlike saves, ignores skip the rate prompt: online and offline results both go straight to
     * fetchRecords with the number of ids sent.
     */
    private void ignoreCapturedContacts(final SignatureIdsBean signatureIdsBean) {
        CBCrudManager.INSTANCE.ignoreSignatures(signatureIdsBean, new OnNetworkActions() {

            @Override
            public void online(CBContactBean contactBean) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("type", "ignore");
                    if(longPressMode){
                        jo.put("view", "list");
                    }else{
                        jo.put("view","detail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CBAnalytics.getInstance().addMixpanelWithParam("sigcapture action",jo);
                showDialog(false);
                fetchRecords("Ignored", signatureIdsBean.signatureIds.size());
            }

            @Override
            public void offline() {
                showDialog(false);
                fetchRecords("Ignored", signatureIdsBean.signatureIds.size());
            }

            @Override
            public void onError(String error) {
                showDialog(false);
                Toast.makeText(ESCCardsActivity.this, CBFont.getMuseo300Font(R.string.network_server_error), Toast.LENGTH_LONG).show();
                if (!isSaveFromLongPress) {
                    for (int i = 0; i < mCheckedState.size(); i++) {
                        mCheckedState.set(i, false);
                    }
                }
                enableOpenedCardButtons();
            }
        });
    }

    /**
     * Fetches only when no cursor exists yet, then syncs the long-press buttons, select-all
     * clickability and subtitle, and starts polling for a running flashback.
     */
    private void setupCursor() {
        if (mCursor == null) {
            fetchRecordsFromDB(0);
        }
        longPressButtonSave.setEnabled(getCheckedItemCount() != 0);
        longPressButtonIgnore.setEnabled(getCheckedItemCount() != 0);
        selectDeselect.setClickable(mCursor.getCount() != 0);
        updateSubtitle();
        blinkProcessing();
    }

    /**
     * Queries all captures when the stored selection equals the all-captures label, otherwise the
     * stored principal's captures. Every call in this class passes 0 as skipCount. The old cursor
     * is closed only after its replacement exists and only if it is a different object, then the
     * cards, flags and empty-state panels are rebuilt in that order, since each step reads the new
     * cursor.
     */
    private void fetchRecordsFromDB(int skipCount) {
        Cursor oldCursor = mCursor;
        if (CBPreferences.getSigCapSelectedPrincipalId().equalsIgnoreCase(getResources().getString(R.string.all_captured_signatures))) {
            mCursor = CBSigCapData.getInstance().getAllSignatures(skipCount);
        } else {
            mCursor = CBSigCapData.getInstance().getSignatureList(skipCount, CBPreferences.getSigCapSelectedPrincipalId());
        }
        if (oldCursor != null && oldCursor != mCursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
        contactsDatasetChanged();
        selectDeselectOption(false);
        screenHandling();
    }

    /**
     * While a flashback runs, shows the title spinner and re-checks every 750 ms on the main
     * thread's handler; once the flashback ends no further check is posted, and hiding the spinner
     * is left to screenHandling.
     */
    private void blinkProcessing() {
        if (CBSigCapManager.isFlashback()) {
            flashbackProgress.setVisibility(View.VISIBLE);
            final Runnable updater = new Runnable() {
                public void run() {
                    blinkProcessing();
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(updater, 750);
        }
    }

    /**
     * Chooses one of three states: rows present hides all panels; no rows but a flashback running
     * for the selected principal shows the processing panel; otherwise the none panel shows text
     * and a button that depend on account count, capture count and pending updates.
     */
    private void screenHandling() {
        if (mCursor.getCount() != 0 || CBSigCapData.getInstance().hasFlashbackBasedOnContext(CBPreferences.getSigCapSelectedPrincipalId())) {
            if (mCursor.getCount() == 0) {
                sigCapNone.setVisibility(View.GONE);
                sigCapLoading.setVisibility(View.GONE);
                sigCapProcessing.setVisibility(View.VISIBLE);
                // With captures in any account the processing panel says more accounts are being
                // captured; with none at all it offers a button that closes this screen.
                if(CBSigCapData.getInstance().getContactCount() >=1) {
                    TextView sigCapProcessingText = (TextView) findViewById(R.id.sigCapProcessingText);
                    sigCapProcessingText.setText(getString(R.string.cs_busy_capturing_more_accounts));
                } else {
                    Button dashboardButton = (Button) findViewById(R.id.sigCapProceessingDashboardButton);
                    dashboardButton.setTypeface(CBFont.TYPEFACE.museoSans300());
                    findViewById(R.id.sigCapProceessingDashboardButton).setVisibility(View.VISIBLE);
                    findViewById(R.id.sigCapProceessingDashboardButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
            } else {
                sigCapProcessing.setVisibility(View.GONE);
                flashbackProgress.setVisibility(View.GONE);
                sigCapNone.setVisibility(View.GONE);
                selectDeselect.setClickable(mCursor.getCount() != 0);
                sigCapLoading.setVisibility(View.GONE);
            }
        } else {
            sigCapNone.setVisibility(View.VISIBLE);
            sigCapLoading.setVisibility(View.GONE);
            sigCapProcessing.setVisibility(View.GONE);
            flashbackProgress.setVisibility(View.GONE);
            TextView siqcapNoneTextOne = (TextView) findViewById(R.id.sigCapNoneTextOne);
            siqcapNoneTextOne.setTypeface(CBFont.TYPEFACE.museoSans100());
            TextView siqcapNoneTextTwo = (TextView) findViewById(R.id.sigCapNoneTextTwo);
            siqcapNoneTextTwo.setTypeface(CBFont.TYPEFACE.museoSans100());
            Button siqcapNoneDashboardButton = (Button) findViewById(R.id.sigCapDashboardButton);
            siqcapNoneDashboardButton.setTypeface(CBFont.TYPEFACE.museoSans300());
            Button siqcapNoneViewAllButton = (Button) findViewById(R.id.sigCapViewAllButton);
            siqcapNoneViewAllButton.setTypeface(CBFont.TYPEFACE.museoSans300());
            Resources res = getResources();

            // With several connected accounts and captures elsewhere, the user is pointed to the
            // all-captures view; without captures, to pending contact updates if any exist, or
            // back to the dashboard.
            if (CBSigCapData.getInstance().getConnectedAccountCount() > 1) {
                if (CBSigCapData.getInstance().getContactCount() > 0) {
                    TextView noneTextOne = (TextView) findViewById(R.id.sigCapNoneTextOne);
                    noneTextOne.setText(res.getString(R.string.sig_cap_none_found_check_other));

                    TextView noneTextTwo = (TextView) findViewById(R.id.sigCapNoneTextTwo);
                    noneTextTwo.setText(R.string.sig_cap_check_other_account);

                    findViewById(R.id.sigCapDashboardButton).setVisibility(View.INVISIBLE);
                    findViewById(R.id.sigCapViewAllButton).setVisibility(View.VISIBLE);
                    findViewById(R.id.sigCapViewAllButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //hide the menu first
                            hideActionbarMenu();
                            nonSelectedTitle = getString(R.string.all_captured_signatures);
                            titleTextView.setText(nonSelectedTitle);
                            titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowexpand, 0);
                            CBPreferences.saveSigCapSelectedEmail(getString(R.string.all_captured_signatures));
                            CBPreferences.saveSigCapSelectedPrincipalId(getString(R.string.all_captured_signatures));
                            fetchRecordsFromDB(0);
                        }
                    });
                } else {
                    // A positive update count from the contacts manager switches the button to
                    // open the updates screen and puts the count into the second line.
                    if (CBContactsManager.contactsWithUpdates > 0) {
                        TextView noneTextOne = (TextView) findViewById(R.id.sigCapNoneTextOne);
                        noneTextOne.setText(res.getString(R.string.sig_cap_none_found_one));

                        TextView noneTextTwo = (TextView) findViewById(R.id.sigCapNoneTextTwo);
                        noneTextTwo.setText(String.format(getString(R.string.sig_cap_updates_available), CBContactsManager.contactsWithUpdates));
                        Button sigCapDashboardButton = (Button) findViewById(R.id.sigCapDashboardButton);
                        sigCapDashboardButton.setText(R.string.siq_review_updates_button);
                        findViewById(R.id.sigCapDashboardButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                JSONObject jo = new JSONObject();
                                try {
                                    jo.put("type", "updates");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                CBAnalytics.getInstance().addMixpanelWithParam("Dashboard tap",jo);
                                Intent intent = new Intent(ESCCardsActivity.this, SIQUpdatesCardsActivity.class);
                                startActivity(intent);
                            }
                        });
                    } else {
                        TextView noneTextOne = (TextView) findViewById(R.id.sigCapNoneTextOne);
                        noneTextOne.setText(res.getString(R.string.sig_cap_none_found_one));

                        TextView noneTextTwo = (TextView) findViewById(R.id.sigCapNoneTextTwo);
                        noneTextTwo.setText(R.string.sig_cap_none_found_two);

                        Button sigCapDashboardButton = (Button) findViewById(R.id.sigCapDashboardButton);
                        sigCapDashboardButton.setText(R.string.siq_dashboard_button);
                        findViewById(R.id.sigCapDashboardButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                    }
                }
            } else {
                // With one connected account or fewer, the button offers adding another account
                // through the add-account flow.
                TextView noneTextOne = (TextView) findViewById(R.id.sigCapNoneTextOne);
                noneTextOne.setText(res.getString(R.string.sig_cap_none_found_one));

                TextView noneTextTwo = (TextView) findViewById(R.id.sigCapNoneTextTwo);
                noneTextTwo.setText(R.string.sig_cap_use_another_account);

                Button siqcapDashboardButton = (Button) findViewById(R.id.sigCapDashboardButton);
                siqcapDashboardButton.setText(R.string.sig_cap_add_another_account);
                findViewById(R.id.sigCapDashboardButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ESCCardsActivity.this, SigCapAccountEmailActivity.class);
                        intent.putExtra(getString(R.string.action), "add_esc");
                        startActivityForResult(intent, REQUESTCODE);
                    }
                });
            }
        }
        // Restarts the flashback check so a flashback that began after the last check is picked
        // up.
        blinkProcessing();
    }

    /**
     * Reloads the external sources, then starts a flashback on success whatever the flag. With the
     * flag set it also refetches the list and rebuilds the title and dropdown from the new
     * accounts. Errors are ignored.
     */
    private void getConnectedNetworks(final boolean isFlashBack) {
        CBExternalPrincipalsManager.getInstance().fetchExternalSources(true, new CBExternalPrincipalsManager.ResponseListener() {
            @Override
            public void fetched() {
                CBSigCapManager.startFlashback();
                if (isFlashBack) {
                    fetchRecordsFromDB(0);
                    setConnectedSignatureCapture();
                    updateSubtitle();
                }
            }

            @Override
            public void error() {

            }
        });
    }

    /**
     * Rebuilds the list from the current cursor: clears views and cards, then for each row appends
     * a card and a false flag, keeping cards, mCheckedState and the cursor aligned by index.
     */
    private void contactsDatasetChanged() {
        scrollContent.removeAllViews();
        cards.clear();
        mCheckedState = new ArrayList<Boolean>();
        for (int i = 0; i < mCursor.getCount(); i++) {
            View card = getCardForItem(i);
            addContactCard(card, i);
            mCheckedState.add(false);
        }
    }

    /**
     * Inflates a card for one cursor row and fills its CardHolder. Name parts and _id come from
     * the row; the full captured contact comes from CBSigCapData, and the already-saved contact
     * from CBData by the same contact id. A missing saved contact marks the card as new, with a
     * dog ear and the new-contact background.
     */
    private View getCardForItem(int position) {
        View card = View.inflate(this, R.layout.card_esc, null);
        final CardHolder holder = new CardHolder();
        holder.updateCount = (TextView) card.findViewById(R.id.update_count);
        holder.name = (TextView) card.findViewById(R.id.name);
        holder.jobLabel = (TextView) card.findViewById(R.id.job_label);
        holder.jobTitle = (TextView) card.findViewById(R.id.job_title);
        holder.cardContent = (LinearLayout) card.findViewById(R.id.card_content);
        holder.cardJobContent = (LinearLayout) card.findViewById(R.id.esc_card_job_content);
        holder.cardMainContent = (LinearLayout) card.findViewById(R.id.main_card_content);
        holder.jobCompany = (TextView) card.findViewById(R.id.job_company);
        holder.emailLabel = (TextView) card.findViewById(R.id.email_label);
        holder.emailValue = (TextView) card.findViewById(R.id.email_value);
        holder.checkBox = (ImageView) card.findViewById(R.id.checkbox);
        holder.dogEar = (ImageView) card.findViewById(R.id.dog_ear);
        holder.backgroundContainer = (RelativeLayout) card.findViewById(R.id.esc_card_background_container);
        holder.backgroundContainer.setBackgroundResource(R.drawable.card_background_nodogear);

        holder.updateCount.setTypeface(CBFont.TYPEFACE.museoSans300());
        holder.name.setTypeface(CBFont.TYPEFACE.museoSans700());
        holder.jobLabel.setTypeface(CBFont.TYPEFACE.museoSans300());
        holder.jobTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
        holder.jobCompany.setTypeface(CBFont.TYPEFACE.museoSans500());
        holder.emailLabel.setTypeface(CBFont.TYPEFACE.museoSans300());
        holder.emailValue.setTypeface(CBFont.TYPEFACE.museoSans500());
        holder.position = position;

        CSContactListBean bean = new CSContactListBean();
        // Moves the shared cursor to this row; callers that read the cursor afterwards must move
        // it again.
        mCursor.moveToPosition(position);
        int columnIndex = mCursor.getColumnIndex("firstName");
        bean.firstName = mCursor.getString(columnIndex);
        columnIndex = mCursor.getColumnIndex("lastName");
        bean.lastName = mCursor.getString(columnIndex);
        columnIndex = mCursor.getColumnIndex("_id");
        bean.contactId = mCursor.getInt(columnIndex);
        CBContactBean contactBean = CBSigCapData.getContact(bean.contactId);
        holder.contactBean = contactBean;
        // Job fields fall back to empty text when there are no jobs or no primary job index.
        int primaryJobIndex = CBUtil.getPrimaryJobIndex(contactBean.jobs);
        bean.jobTitle = (contactBean.jobs == null || primaryJobIndex < 0 || contactBean.jobs.size() <= 0 ? "" : contactBean.jobs.get(primaryJobIndex).title);
        bean.jobOrganization = (contactBean.jobs == null || primaryJobIndex < 0 || contactBean.jobs.size() <= 0 ? "" : contactBean.jobs.get(primaryJobIndex).organization);
        bean.email = (contactBean.emails == null || contactBean.emails.size() <= 0 ? "" : contactBean.emails.get(0).value);
        bean.phone = (contactBean.phones == null || contactBean.phones.size() <= 0 ? "" : contactBean.phones.get(0).value);

        // Null here means the capture is a new contact; non-null means it updates an existing one,
        // which turns on the change highlighting.
        holder.existingContactBean = CBData.getContact(contactBean.contactId);
        bean.position = position;
        holder.updateCount.setText(holder.existingContactBean == null ? R.string.new_contact : R.string.updated_info);
        holder.dogEar.setVisibility(holder.existingContactBean == null ? View.VISIBLE : View.GONE);
        if (null == holder.existingContactBean) {
            holder.backgroundContainer.setBackgroundResource(R.drawable.card_background);
        }

        bean.firstName = (bean.firstName != null ? bean.firstName.trim() : "");
        bean.lastName = (bean.lastName != null ? bean.lastName.trim() : "");
        bean.jobTitle = (bean.jobTitle != null ? bean.jobTitle.trim() : "");
        bean.jobOrganization = (bean.jobOrganization != null ? bean.jobOrganization.trim() : "");
        bean.email = (bean.email != null ? bean.email.trim() : "");
        bean.phone = (bean.phone != null ? bean.phone.trim() : "");
        // Name rule: both parts empty shows the email (or nothing), both present shows "First
        // Last", one present shows just that one. First "Ann" with an empty last name shows "Ann".
        if (bean.firstName.isEmpty() && bean.lastName.isEmpty()) {
            if (!CBUtil.isEmpty(bean.email)) {
                holder.name.setText(bean.email);
            } else {
                holder.name.setText("");
            }
        } else if (!bean.firstName.isEmpty() && !bean.lastName.isEmpty()) {
            holder.name.setText(bean.firstName + " " + bean.lastName);
        } else {
            holder.name.setText((bean.firstName != null ? bean.firstName : "") + (bean.lastName != null ? bean.lastName : ""));
        }

        holder.jobCompany.setText(bean.jobOrganization);
        holder.jobTitle.setText(bean.jobTitle);

        // For an existing contact the primary job is highlighted unless some existing job has the
        // same title and organization joined together; new contacts never get job highlighting.
        boolean jobHighlight = false;
        if (holder.existingContactBean != null) {
            jobHighlight = true;
            if (!(holder.existingContactBean.jobs == null || holder.existingContactBean.jobs.size() == 0)) {
                for (CBContactJobBean job : holder.existingContactBean.jobs) {
                    if (job != null && (job.title + job.organization).equals(bean.jobTitle + bean.jobOrganization)) {
                        jobHighlight = false;
                        break;
                    }
                }
            }
        }
        if (jobHighlight) {
            holder.jobCompany.setBackgroundResource(R.drawable.esc_highlight);
            holder.jobTitle.setBackgroundResource(R.drawable.esc_highlight);
        }

        // Cards without an email drop both email views so no empty row is shown.
        if (bean.email.isEmpty()) {
            ((LinearLayout) card.findViewById(R.id.main_card_content)).removeView(holder.emailLabel);
            ((LinearLayout) card.findViewById(R.id.main_card_content)).removeView(holder.emailValue);
        }else{
            holder.emailValue.setText(bean.email);
        }

        // Empty job views are removed and their holder fields nulled, so the later label choice
        // and detail code see them as absent.
        if (holder.jobCompany.getText().toString().trim().isEmpty()) {
            ((LinearLayout) card.findViewById(R.id.main_card_content)).removeView(holder.jobCompany);
            holder.jobCompany = null;
        }
        if (holder.jobTitle.getText().toString().trim().isEmpty()) {
            ((LinearLayout) card.findViewById(R.id.main_card_content)).removeView(holder.jobTitle);
            holder.jobTitle = null;
        }

        // The job label is removed when both fields are gone and changed to a title-only or
        // company-only label when one remains; with both present it keeps the layout's text.
        if (holder.jobCompany == null && holder.jobTitle == null) {
            ((LinearLayout) card.findViewById(R.id.main_card_content)).removeView(holder.jobLabel);
        } else if (holder.jobCompany == null && holder.jobTitle != null) {
            holder.jobLabel.setText(getResources().getString(R.string.title_only));
        } else if (holder.jobCompany != null && holder.jobTitle == null) {
            holder.jobLabel.setText(getResources().getString(R.string.comp_only));
        }

        // The holder travels as the view's tag; openCard, the buttons and the long-press handler
        // all read it from there.
        card.setTag(holder);
        return card;
    }

    /**
     * Does nothing while a detail card is shown or set. In long-press mode it only toggles the
     * row's checkbox and updates the "N Selected" title and the bar buttons. Otherwise it places a
     * fresh copy of the card at the tapped card's screen position and animates it up into the
     * detail view.
     */
    private void openCard(View card) {
        final CardHolder holder = (CardHolder) card.getTag();
        if (holder == null) {
            return;
        }
        if (isDetailVisible) {
            return;
        }
        if (openedCard != null) {
            return;
        }
        if (longPressMode) {
            if (mCheckedState.get(holder.position)) {
                mCheckedState.set(holder.position, false);
                holder.checkBox.setImageResource(R.drawable.ic_action_unchecked);
            } else {
                mCheckedState.set(holder.position, true);
                holder.checkBox.setImageResource(R.drawable.ic_action_checkedblue);
            }
            int selectedSize = getCheckedItemCount();
            titleTextView.setText(selectedSize + " Selected");
            // With no rows left checked, the bar buttons are disabled so an empty request cannot
            // be sent.
            if (selectedSize == 0) {
                longPressButtonIgnore.setEnabled(false);
                longPressButtonSave.setEnabled(false);
            } else {
                longPressButtonIgnore.setEnabled(true);
                longPressButtonSave.setEnabled(true);
            }
            return;
        }
        // The transition is removed so adding the opened card does not animate on its own; one is
        // set again just before the personal card is added.
        detailsScrollContent.removeAllViews();
        detailsScrollContent.setLayoutTransition(null);
        detailsContainer.setVisibility(View.VISIBLE);
        isDetailVisible = true;
        openedCard = getCardForItem(holder.position);
        openedCard.setClickable(false);
        // The start margin puts the copy where the tapped card was: with the card at y = 900, a
        // status bar of 60 and a nav offset of 120, the copy starts at margin 720 and animates to
        // 0.
        int offsetTotal = getResources().getDimensionPixelOffset(R.dimen.card_offset_nav);
        int[] cardLocation = {0, 0};
        card.getLocationOnScreen(cardLocation);
        openedCardOffset = cardLocation[1] - statusbarHeight - offsetTotal;
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.setMargins(0, openedCardOffset, 0, 0);
        detailsScrollContent.addView(openedCard, cardParams);
        // Opening runs in two steps: this 200 ms fade of the dark screen, whose end starts the 300
        // ms slide of the card up to the top.
        ValueAnimator screenAnimation = ValueAnimator.ofFloat(0, 1);
        screenAnimation.setDuration(200);
        screenAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float time = animation.getAnimatedFraction();
                screen.setAlpha(time);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    listColor = (mCursor.getCount() > 0) ? getResources().getColor(R.color.colorCardScreenBackground) :
                            getResources().getColor(R.color.colorCardsLayoutBackgroundTop);
                    int statusbarColor = blendColors(listColor, screenColor, time);
                    getWindow().setStatusBarColor(statusbarColor);
                }
            }
        });
        // These are the params given to addView above, so changing topMargin and requesting layout
        // moves the card.
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) openedCard.getLayoutParams();
        final ValueAnimator offsetAnimation = ValueAnimator.ofInt(openedCardOffset, 0);
        offsetAnimation.setDuration(300);
        offsetAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.topMargin = (Integer) animation.getAnimatedValue();
                if (openedCard != null) {
                    openedCard.requestLayout();
                }
                float alpha = animation.getAnimatedFraction();
                detailsNav.setAlpha(alpha);
                bottomNav.setAlpha(alpha);
            }
        });
        screenAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                offsetAnimation.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        offsetAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            // After the slide ends the detail content is built: non-primary jobs are added to the
            // card, work-typed items go onto the main card and other items onto a separate
            // personal card. For an existing contact each item is highlighted unless the saved
            // contact has an equal one.
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    isAnimating = false;
                    final CardHolder holder = (CardHolder) openedCard.getTag();
                    final CBContactBean contactBean = holder.contactBean;
                    int primaryJobIndex = CBUtil.getPrimaryJobIndex(contactBean.jobs);
                    // Extra jobs are listed only when there is more than one; each entry is title
                    // and organization on separate lines, and entries with neither are skipped.
                    if ((contactBean.jobs != null) && (contactBean.jobs.size() > 1)) {
                        int index = 0;
                        for (CBContactJobBean job : contactBean.jobs) {
                            if (index != primaryJobIndex && job != null) {
                                String jobInfo = "";
                                if (job.title != null && !job.title.isEmpty()) {
                                    jobInfo += job.title.trim();
                                }
                                if ((job.organization != null) && !job.organization.isEmpty()) {
                                    if (!jobInfo.isEmpty()) {
                                        jobInfo += "\n";
                                    }
                                    jobInfo += job.organization.trim();
                                }
                                if (!jobInfo.isEmpty()) {
                                    View jobCard = View.inflate(ESCCardsActivity.this, R.layout.row_esc_card, null);
                                    TextView title = (TextView) jobCard.findViewById(R.id.title);
                                    title.setTypeface(CBFont.TYPEFACE.museoSans500());
                                    title.setText(jobInfo);
                                    TextView label = (TextView) jobCard.findViewById(R.id.label);
                                    label.setTypeface(CBFont.TYPEFACE.museoSans300());
                                    label.setText(R.string.comp_and_job);
                                    holder.cardJobContent.addView(jobCard);
                                }
                            }
                            index++;
                        }
                    }
                    personalCard = View.inflate(ESCCardsActivity.this, R.layout.card_siq_personal, null);
                    TextView personalInfo = (TextView) personalCard.findViewById(R.id.personal_info);
                    personalInfo.setTypeface(CBFont.TYPEFACE.museoSans500());
                    TextView personalInfoSub = (TextView) personalCard.findViewById(R.id.personal_info_sub);
                    personalInfoSub.setTypeface(CBFont.TYPEFACE.museoSans300Italic());
                    LinearLayout contentContainer = (LinearLayout) personalCard.findViewById(R.id.main_card_content);
                    boolean hasContent = false;
                    if (contactBean.emails != null) {
                        for (CBEmailBean email : contactBean.emails) {
                            // The email already shown on the card is skipped by a case-insensitive
                            // match so it is not listed twice.
                            if (email.value != null && !email.value.trim().isEmpty()
                                    && !email.value.equalsIgnoreCase(holder.emailValue.getText().toString())) {
                                    boolean emailHighlight = false;
                                if (holder.existingContactBean != null) {
                                    emailHighlight = true;
                                    if (!(holder.existingContactBean.emails == null || holder.existingContactBean.emails.size() == 0)) {                                        for (CBEmailBean existing : holder.existingContactBean.emails) {
                                            // A saved email matches when the value is equal and
                                            // the types are equal, where a null new type matches a
                                            // null or empty saved type.
                                            if (existing != null && email.value.equals(existing.value) && (((email.type != null && email.type.equals(existing.type)) || (email.type == null && (existing.type == null || existing.type.isEmpty()))))) {
                                                emailHighlight = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                                View emailRow = View.inflate(ESCCardsActivity.this, R.layout.row_siq_card, null);
                                TextView emailTitle = (TextView) emailRow.findViewById(R.id.title);
                                emailTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
                                emailTitle.setText(email.value);
                                if (emailHighlight) {
                                    emailTitle.setBackgroundResource(R.drawable.esc_highlight);
                                }
                                TextView emailLabel = (TextView) emailRow.findViewById(R.id.label);
                                emailLabel.setTypeface(CBFont.TYPEFACE.museoSans300());
                                emailLabel.setText(email.type != null ? email.type.toLowerCase() : "");
                                // Work-typed emails join the main card; all others, including
                                // untyped ones, go onto the personal card and mark it as having
                                // content.
                                if (email.type != null && email.type.toLowerCase().contains(WORK)) {
                                    holder.cardContent.addView(emailRow);
                                } else {
                                    contentContainer.addView(emailRow);
                                    hasContent = true;
                                }
                            }
                        }
                    }
                    if (contactBean.phones != null) {
                        for (CBPhoneBean phone : contactBean.phones) {
                            if (phone.value != null && !phone.value.trim().isEmpty()) {
                                View phoneCard = View.inflate(ESCCardsActivity.this, R.layout.row_siq_card, null);
                                TextView phoneTitle = (TextView) phoneCard.findViewById(R.id.title);
                                phoneTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
                                // The number is formatted for display only; the highlight
                                // comparison below uses the raw value.
                                String phoneNumber = CBUtil.format(phone.value);
                                phoneTitle.setText(phoneNumber);
                                boolean phoneHighlight = false;
                                if (holder.existingContactBean != null) {
                                    phoneHighlight = true;
                                    if (!(holder.existingContactBean.phones == null || holder.existingContactBean.phones.size() == 0)) {                                        for (CBPhoneBean existing : holder.existingContactBean.phones) {
                                            if (existing != null && phone.value.equals(existing.value) && (((phone.type != null && phone.type.equals(existing.type)) || (phone.type == null && (existing.type == null || existing.type.isEmpty()))))) {
                                                phoneHighlight = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (phoneHighlight) {
                                    phoneTitle.setBackgroundResource(R.drawable.esc_highlight);
                                }
                                TextView phoneLabel = (TextView) phoneCard.findViewById(R.id.label);
                                phoneLabel.setTypeface(CBFont.TYPEFACE.museoSans300());
                                phoneLabel.setText(phone.type != null ? phone.type.toLowerCase() : "");
                                // Work and fax numbers join the main card; other numbers go onto
                                // the personal card.
                                if (phone.type != null && (phone.type.toLowerCase().contains(WORK) || phone.type.toLowerCase().contains(FAX))) {
                                    holder.cardContent.addView(phoneCard);
                                } else {
                                    contentContainer.addView(phoneCard);
                                    hasContent = true;
                                }
                            }
                        }
                    }
                    if (contactBean.urls != null) {
                        for (CBUrlBean url : contactBean.urls) {
                            if (url.value != null && !url.value.trim().isEmpty()) {
                                View urlCard = View.inflate(ESCCardsActivity.this, R.layout.row_siq_card, null);
                                TextView urlTitle = (TextView) urlCard.findViewById(R.id.title);
                                urlTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
                                String urlValue = url.value;
                                urlTitle.setText(urlValue);
                                boolean urlHighlight = false;
                                if (holder.existingContactBean != null) {
                                    urlHighlight = true;
                                    if (!(holder.existingContactBean.urls == null || holder.existingContactBean.urls.size() == 0)) {                                        for (CBUrlBean existing : holder.existingContactBean.urls) {
                                            if (existing != null && url.value.equals(existing.value) && (((url.type != null && url.type.equals(existing.type)) || (url.type == null && (existing.type == null || existing.type.isEmpty()))))) {
                                                urlHighlight = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (urlHighlight) {
                                    urlTitle.setBackgroundResource(R.drawable.esc_highlight);
                                }
                                TextView urlLabel = (TextView) urlCard.findViewById(R.id.label);
                                urlLabel.setTypeface(CBFont.TYPEFACE.museoSans300());
                                urlLabel.setText(url.type != null ? url.type.toLowerCase() : "");
                                // Work and website urls join the main card; other urls go onto the
                                // personal card.
                                if (url.type != null && (url.type.toLowerCase().contains(WORK) || url.type.toLowerCase().contains(WEBSITE))) {
                                    holder.cardContent.addView(urlCard);
                                } else {
                                    contentContainer.addView(urlCard);
                                    hasContent = true;
                                }
                            }
                        }
                    }
                    // Each address is shown as up to four lines: address1, address2, "City, State
                    // Postal", country. City "Springfield", state "IL" and postal "62701" give
                    // "Springfield, IL 62701". Addresses always go onto the main card and never
                    // mark the personal card as having content.
                    if (contactBean.addresses != null) {
                        for (CBAddressBean address : contactBean.addresses) {
                            if (address != null) {
                                View addressCard = View.inflate(ESCCardsActivity.this, R.layout.row_esc_card, null);
                                String searchString = "";
                                if (address.address1 != null && !address.address1.isEmpty()) {
                                    searchString += address.address1;
                                }
                                if (address.address2 != null && !address.address2.isEmpty()) {
                                    if (!searchString.isEmpty()) {
                                        searchString += "\n";
                                    }
                                    searchString += address.address2;
                                }
                                String cityRegionPostal = "";
                                if (!CBUtil.isEmpty(address.city)) {
                                    cityRegionPostal += address.city;
                                }

                                if ((!CBUtil.isEmpty(address.stateOrProvince) || !CBUtil.isEmpty(address.postalCode))
                                        && !CBUtil.isEmpty(address.city)) {
                                    cityRegionPostal += ", ";
                                }
                                if (!CBUtil.isEmpty(address.stateOrProvince)) {
                                    cityRegionPostal += address.stateOrProvince + " ";
                                }
                                if (!CBUtil.isEmpty(address.postalCode)) {
                                    cityRegionPostal += address.postalCode;
                                }
                                if (!cityRegionPostal.isEmpty()) {
                                    if (!searchString.isEmpty()) {
                                        searchString += "\n";
                                    }
                                    searchString += cityRegionPostal;
                                }

                                if (address.countryName != null && !address.countryName.isEmpty()) {
                                    if (!searchString.isEmpty()) {
                                        searchString += "\n";
                                    }
                                    searchString += address.countryName;
                                }


                                TextView addressTitle = (TextView) addressCard.findViewById(R.id.title);
                                addressTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
                                addressTitle.setText(searchString);

                                boolean addressHighlight = false;
                                if (holder.existingContactBean != null) {
                                    addressHighlight = true;
                                    // Saved addresses are rendered with the same rules and
                                    // compared to the new address as whole strings, so any line
                                    // that differs keeps the highlight.
                                    if (!(holder.existingContactBean.addresses == null || holder.existingContactBean.addresses.size() == 0)) {                                        for (CBAddressBean existing : holder.existingContactBean.addresses) {
                                            if (existing != null) {
                                                String existingString = "";
                                                if (existing.address1 != null && !existing.address1.isEmpty()) {
                                                    existingString += existing.address1;
                                                }
                                                if (existing.address2 != null && !existing.address2.isEmpty()) {
                                                    if (!existingString.isEmpty()) {
                                                        existingString += "\n";
                                                    }
                                                    existingString += existing.address2;
                                                }
                                                String existingRegionPostal = "";
                                                if (!CBUtil.isEmpty(existing.city)) {
                                                    existingRegionPostal += existing.city;
                                                }
                                                if ((!CBUtil.isEmpty(existing.stateOrProvince) || !CBUtil.isEmpty(existing.postalCode))
                                                        && !CBUtil.isEmpty(existing.city)) {
                                                    existingRegionPostal += ", ";
                                                }
                                                if (!CBUtil.isEmpty(existing.stateOrProvince)) {
                                                    existingRegionPostal += existing.stateOrProvince + " ";
                                                }
                                                if (!CBUtil.isEmpty(existing.postalCode)) {
                                                    existingRegionPostal += existing.postalCode;
                                                }
                                                if (!existingRegionPostal.isEmpty()) {
                                                    if (!existingString.isEmpty()) {
                                                        existingString += "\n";
                                                    }
                                                    existingString += existingRegionPostal;
                                                }
                                                if (existing.countryName != null && !existing.countryName.isEmpty()) {
                                                    if (!existingString.isEmpty()) {
                                                        existingString += "\n";
                                                    }
                                                    existingString += existing.countryName;
                                                }
                                                if (existingString.equals(searchString)) {
                                                    addressHighlight = false;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (addressHighlight) {
                                    addressTitle.setBackgroundResource(R.drawable.esc_highlight);
                                }

                                TextView addressLabel = (TextView) addressCard.findViewById(R.id.label);
                                addressLabel.setTypeface(CBFont.TYPEFACE.museoSans300());
                                addressLabel.setText(getString(R.string.address_caps).toLowerCase());


                                holder.cardContent.addView(addressCard);
                            }
                        }
                    }

                    if (contactBean.ims != null) {
                        for (CBImBean im : contactBean.ims) {
                            if (im.value != null && !im.value.isEmpty()) {
                                View imCard = View.inflate(ESCCardsActivity.this, R.layout.row_siq_card, null);
                                TextView imTitle = (TextView) imCard.findViewById(R.id.title);
                                imTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
                                imTitle.setText(im.value);

                                boolean imHighlight = false;
                                if (holder.existingContactBean != null) {
                                    imHighlight = true;
                                    if (!(holder.existingContactBean.ims == null || holder.existingContactBean.ims.size() == 0)) {                                        for (CBImBean existing : holder.existingContactBean.ims) {
                                            if (existing != null && im.value.equals(existing.value) && (((im.type != null && im.type.equals(existing.type)) || (im.type == null && (existing.type == null || existing.type.isEmpty()))))) {
                                                imHighlight = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (imHighlight) {
                                    imTitle.setBackgroundResource(R.drawable.esc_highlight);
                                }
                                TextView imLabel = (TextView) imCard.findViewById(R.id.label);
                                imLabel.setTypeface(CBFont.TYPEFACE.museoSans300());
                                imLabel.setText(im.type != null ? im.type.toLowerCase() : "");
                                // Work-typed ims join the main card; others go onto the personal
                                // card.
                                if (im.type != null && im.type.toLowerCase().contains(WORK)) {
                                    holder.cardContent.addView(imCard);
                                } else {
                                    contentContainer.addView(imCard);
                                    hasContent = true;
                                }
                            }
                        }
                    }

                    // Social profiles always go onto the personal card; a saved profile matches
                    // only when both url and profile type are equal.
                    if (contactBean.socialProfiles != null && contactBean.socialProfiles.size() > 0) {
                        for (CBSocialProfileBean socialProfile : contactBean.socialProfiles) {
                            if (socialProfile != null) {
                                if (socialProfile.url != null && !socialProfile.url.isEmpty()) {
                                    View siteCard = View.inflate(ESCCardsActivity.this, R.layout.row_siq_card, null);
                                    TextView siteTitle = (TextView) siteCard.findViewById(R.id.title);
                                    siteTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
                                    siteTitle.setText(socialProfile.url);

                                    boolean urlHighlight = false;
                                    if (holder.existingContactBean != null) {
                                        urlHighlight = true;
                                        if (!(holder.existingContactBean.socialProfiles == null || holder.existingContactBean.socialProfiles.size() == 0)) {                                            for (CBSocialProfileBean existing : holder.existingContactBean.socialProfiles) {
                                                if (existing != null && socialProfile.url.equals(existing.url) && socialProfile.profileType.equals(existing.profileType)) {
                                                    urlHighlight = false;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (urlHighlight) {
                                        siteTitle.setBackgroundResource(R.drawable.esc_highlight);
                                    }

                                    TextView siteLabel = (TextView) siteCard.findViewById(R.id.label);
                                    siteLabel.setTypeface(CBFont.TYPEFACE.museoSans300());
                                    siteLabel.setText(socialProfile.profileType.toLowerCase());
                                    contentContainer.addView(siteCard);
                                    hasContent = true;
                                }
                            }
                        }
                    }


                    // A birthday is shown only when day and month are both positive. The Date
                    // constructor takes year minus 1900 and a zero-based month, and the text shows
                    // just month and day in US English: month 3, day 7 becomes "March 7".
                    if (contactBean.profile != null && contactBean.profile.birthDay > 0 && contactBean.profile.birthMonth > 0) {
                        View birthdayCard = View.inflate(ESCCardsActivity.this, R.layout.row_siq_card, null);
                        TextView birthdayTitle = (TextView) birthdayCard.findViewById(R.id.title);
                        birthdayTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
                        Date dateObj = new Date(contactBean.profile.birthYear - 1900, contactBean.profile.birthMonth - 1, contactBean.profile.birthDay);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d", Locale.US);
                        String dateString = dateFormat.format(dateObj);
                        birthdayTitle.setText(dateString);

                        // For an existing contact the birthday is highlighted when the saved
                        // contact has no profile or differs in day, month or year, even though the
                        // year is not displayed.
                        boolean birthdayHighlight = (holder.existingContactBean != null && (
                                holder.existingContactBean.profile == null
                                        || holder.existingContactBean.profile.birthDay != contactBean.profile.birthDay
                                        || holder.existingContactBean.profile.birthMonth != contactBean.profile.birthMonth
                                        || holder.existingContactBean.profile.birthYear != contactBean.profile.birthYear
                        ));
                        if (birthdayHighlight) {
                            birthdayTitle.setBackgroundResource(R.drawable.esc_highlight);
                        }

                        TextView birthdayLabel = (TextView) birthdayCard.findViewById(R.id.label);
                        birthdayLabel.setTypeface(CBFont.TYPEFACE.museoSans300());
                        birthdayLabel.setText(R.string.birthday_lower);
                        contentContainer.addView(birthdayCard);
                        hasContent = true;
                    }

                    // The layout transition makes the personal card animate in; without content it
                    // is dropped and set to null so the close paths skip it.
                    if (hasContent) {
                        detailsScrollContent.setLayoutTransition(new LayoutTransition());
                        detailsScrollContent.addView(personalCard);
                    } else {
                        personalCard = null;
                    }

                    // The detail buttons are enabled only here, once the content is built.
                    enableOpenedCardButtons();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        isAnimating = true;
        screenAnimation.start();
    }

    /**
     * Appends the card to the list and the bookkeeping collections, then wires a tap to openCard
     * and a long press to entering multi-select mode.
     */
    private void addContactCard(View card, int position) {
        scrollContent.addView(card);
        cards.add(card);
        cardMap.put(position, card);

        final View fCard = card;
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCard(fCard);
            }
        });
        card.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press does nothing while a detail card is shown or open, or when
                // multi-select mode is already on.
                if (isDetailVisible) {
                    return false;
                }
                if (openedCard != null) {
                    return false;
                }
                if (longPressMode) {
                    return false;
                }

                final CardHolder holder = (CardHolder) v.getTag();
                if (holder == null) {
                    return false;
                }

                // Checks the pressed row, shows unchecked boxes on every card and then marks the
                // pressed one; the title becomes "1 Selected" and stops opening the dropdown.
                mCheckedState.set(holder.position, true);
                longPressMode = true;
                for (View card : cards) {
                    CardHolder cardHolder = (CardHolder) card.getTag();
                    if (cardHolder != null) {
                        cardHolder.checkBox.setVisibility(View.VISIBLE);
                        cardHolder.checkBox.setImageResource(R.drawable.ic_action_unchecked);
                    }
                }
                holder.checkBox.setImageResource(R.drawable.ic_action_checkedblue);
                titleTextView.setText("1 Selected");
                titleTextView.setClickable(false);
                titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                updateSubtitle();
                // The bar starts 114 dp below its place and slides up over 200 ms while fading in:
                // for a height of 300 px and value 0.25, it sits 75 px low.
                final int bottomNavHeight = CBUtil.convertDpToPixels(114, ESCCardsActivity.this);
                longPressBottomNav.setTranslationY(bottomNavHeight);
                longPressBottomNav.setVisibility(View.VISIBLE);
                longPressButtonIgnore.setEnabled(true);
                longPressButtonSave.setEnabled(true);
                final ValueAnimator bottomNavAnimator = ValueAnimator.ofFloat(1, 0);
                bottomNavAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        longPressBottomNav.setTranslationY(bottomNavHeight * (float) animation.getAnimatedValue());
                        longPressBottomNav.setAlpha(animation.getAnimatedFraction());
                    }
                });
                bottomNavAnimator.setDuration(200);
                bottomNavAnimator.start();
                return true;
            }
        });
    }

    /**
     * First strips the extra job and item rows from the opened card and removes the personal card,
     * then starts the slide-back animation after a 500 ms delay. The early return leaves the back
     * key doing nothing if no detail card exists.
     */
    private void closeCard() {
        if (!isDetailVisible || openedCard == null) {
            return;
        }
        final CardHolder holder = (CardHolder) openedCard.getTag();
        holder.cardMainContent.removeView(holder.cardJobContent);
        holder.cardMainContent.removeView(holder.cardContent);
        if (personalCard != null) {
            detailsScrollContent.removeView(personalCard);
        }
        personalCard = null;

        Runnable updater = new Runnable() {
            @Override
            public void run() {
                animateCloseCard();
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(updater, 500);
    }

    /**
     * The removed flag lets this run once per opened card, so a second delayed call finds it set
     * and returns. The card slides back to openedCardOffset over 200 ms while the navs fade, then
     * the screen fades over 200 ms and finally the card is removed and the overlay hidden.
     */
    private void animateCloseCard() {
        if (openedCard == null) {
            return;
        }
        CardHolder holder = (CardHolder) openedCard.getTag();
        if (holder == null) {
            return;
        }
        if (holder.removed) {
            return;
        }
        holder.removed = true;
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) openedCard.getLayoutParams();
        ValueAnimator closeCardAnimation = ValueAnimator.ofInt(0, openedCardOffset);
        closeCardAnimation.setDuration(200);
        closeCardAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.topMargin = (Integer) animation.getAnimatedValue();
                openedCard.requestLayout();

                float alpha = 1 - animation.getAnimatedFraction();
                detailsNav.setAlpha(alpha);
                bottomNav.setAlpha(alpha);
            }
        });
        final ValueAnimator fadeAnimator = ValueAnimator.ofFloat(1, 0);
        fadeAnimator.setDuration(200);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) (animation.getAnimatedValue());
                screen.setAlpha(alpha);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Here the status bar always fades toward the list's top colour, unlike the
                    // other two animations, which pick it by row count.
                    listColor = getResources().getColor(R.color.colorCardsLayoutBackgroundTop);
                    int statusbarColor = blendColors(listColor, screenColor, alpha);
                    getWindow().setStatusBarColor(statusbarColor);
                }
            }
        });
        closeCardAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                fadeAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        fadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                detailsScrollContent.removeView(openedCard);
                openedCard = null;
                isDetailVisible = false;
                detailsContainer.setVisibility(View.INVISIBLE);
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        closeCardAnimation.start();
        isAnimating = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While an animation runs every key is consumed, so the back key cannot leave the activity
        // mid-transition.
        if (isAnimating) return true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open detail card, then leaves multi-select mode, and only
            // otherwise falls through to the default behaviour.
            if(isDetailVisible){
                closeCard();
                return true;
            }
            if(longPressMode){
                exitLongPress(true);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides every checkbox, clears every flag, restores the account title and its dropdown arrow,
     * then moves the bar below the screen by its measured height, animated over 200 ms or at once.
     */
    private void exitLongPress(boolean animate){
        longPressMode = false;
        for (View card : cards) {
            CardHolder cardHolder = (CardHolder) card.getTag();
            if (cardHolder != null) {
                cardHolder.checkBox.setVisibility(View.GONE);
            }
        }
        for (int i = 0; i < mCheckedState.size(); i++) {
            mCheckedState.set(i, false);
        }
        titleTextView.setText(nonSelectedTitle);
        titleTextView.setClickable(true);
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowexpand, 0);
        updateSubtitle();
        final int bottomNavHeight = longPressBottomNav.getMeasuredHeight();
        if(animate){
            longPressBottomNav.setTranslationY(bottomNavHeight);
            final ValueAnimator bottomNavAnimator = ValueAnimator.ofFloat(0, 1);
            bottomNavAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    longPressBottomNav.setTranslationY(bottomNavHeight * (float) animation.getAnimatedValue());
                    longPressBottomNav.setAlpha(1 - animation.getAnimatedFraction());
                }
            });
            bottomNavAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    longPressBottomNav.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            bottomNavAnimator.setDuration(200);
            bottomNavAnimator.start();
        }else{
            longPressBottomNav.setTranslationY(bottomNavHeight);
            longPressBottomNav.setAlpha(0);
            longPressBottomNav.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Linear blend per channel, with ratio 0 giving listColor and 1 giving screenColor; alpha is
     * not blended and the result is opaque. Red 200 and 100 at ratio 0.25 give 200*0.75 + 100*0.25
     * = 175, and fractions are truncated by the int cast.
     */
    private int blendColors(int listColor, int screenColor, float ratio) {
        float inverseRatio = 1 - ratio;
        float r = (Color.red(listColor) * inverseRatio) + (Color.red(screenColor) * ratio);
        float g = (Color.green(listColor) * inverseRatio) + (Color.green(screenColor) * ratio);
        float b = (Color.blue(listColor) * inverseRatio) + (Color.blue(screenColor) * ratio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Returns true when at least one principal is non-null and has a non-empty oAuthUserId.
     */
    private boolean isConnectedAccountAvailable() {
        int connectedAccountCount = 0;
        for (int i = 0; i < CBSigCapData.getInstance().getPrincipals().size(); i++) {
            CBExternalPrincipal bean = CBSigCapData.getInstance().getPrincipals().get(i);
            if (bean != null && !CBUtil.isEmpty(bean.oAuthUserId))
                connectedAccountCount++;
        }
        if (connectedAccountCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Per-card data kept as the card view's tag: position is the cursor row, contactBean the
     * captured contact, existingContactBean the saved contact or null for a new one. jobCompany
     * and jobTitle are null once removed from the layout.
     */
    private static class CardHolder {
        /**
         * Set when a close animation starts for this card, so repeated close requests do nothing.
         */
        boolean removed;
        int position;
        private TextView updateCount;
        private TextView name;
        private TextView jobLabel;
        private TextView jobCompany;
        private TextView jobTitle;
        LinearLayout cardJobContent;
        LinearLayout cardMainContent;
        LinearLayout cardContent;
        private TextView emailLabel;
        private TextView emailValue;
        private ImageView checkBox;
        private ImageView dogEar;
        CBContactBean contactBean;
        CBContactBean existingContactBean;
        private RelativeLayout backgroundContainer;
    }
}
