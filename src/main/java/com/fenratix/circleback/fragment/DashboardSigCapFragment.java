/*
 * Dashboard pager card that shows the email-capture state. update() reads account statuses and the
 * pending contact count from CBSigCapData, reports them to CBAnalytics, and sets the count,
 * subtitle, button background and images for the first status branch that matches. Fresh data
 * arrives through CBExternalPrincipalsManager.fetchExternalSources, which is started on each
 * resume and by a five-second timer while status 3 holds, and also through the local
 * "broadcast_cs_fetch_complete" broadcast; all of these lead back to update(). A button tap either
 * pages the dashboard to this card or, when the card is already current, opens a screen chosen by
 * the same statuses. After an OK result from the detail screen, fetchContactSaverDetails polls
 * behind a progress dialog until one of its stop conditions holds.
 */
package com.fenratix.circleback.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenratix.circleback.CBApplication;
import com.fenratix.circleback.DashboardActivity;
import com.fenratix.circleback.ESCCardsActivity;
import com.fenratix.circleback.ManageNetworkDetailActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.SigCapAccountEmailActivity;
import com.fenratix.circleback.SigCapWelcomeActivity;
import com.fenratix.circleback.bean.CBExternalPrincipal;
import com.fenratix.circleback.core.CBExternalPrincipalsManager;
import com.fenratix.circleback.core.CBSigCapManager;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBSigCapUtils;
import com.fenratix.circleback.util.CBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardSigCapFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the card's pager position.
     */
    private static final String ARG_PARAM1 = "index";
    /**
     * Delay in milliseconds before a repeated fetch, used both for error retries and for the
     * polling in fetchContactSaverDetails.
     */
    private static final int POLL_INTERVAL = 2000;
    private TextView _count, _subtitle;
    private ImageView _imageBig, _imageSmall;
    private Button _button;
    private int _index;
    /**
     * Null while no poll is scheduled. startTimer only creates a timer while this is null, and
     * cancelTimer resets it so a later status 3 can start a new one.
     */
    private Timer _timer = null;
    /**
     * Set true at the start of each successful poll in fetchContactSaverDetails and cleared when a
     * stop condition matches; it is read only there, to decide whether to poll again.
     */
    private boolean isFetchNeeded = false;
    /**
     * Progress dialog shown while fetchContactSaverDetails polls; showDialog(false) dismisses it
     * and clears the reference.
     */
    private ProgressDialog pDialog = null;
    /**
     * Passed to startActivityForResult; onActivityResult looks only at resultCode and never
     * compares this value.
     */
    private static final int REQUESTCODE = 100;

    /**
     * Rebuilt on every update() with the oAuthUserId of each principal, in getPrincipals() order,
     * and then sent as a super property.
     */
    List<String> emailCapturesAccountList;

    /**
     * Stores the index in the arguments so it survives re-creation by the framework, and onCreate
     * copies it back. Example: newInstance(2) gives _index 2, and the button then compares
     * pager.getCurrentItem() with 2.
     */
    public static DashboardSigCapFragment newInstance(int index) {
        DashboardSigCapFragment fragment = new DashboardSigCapFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs an empty public constructor to recreate the fragment; the index is
     * passed through newInstance instead.
     */
    public DashboardSigCapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, _index keeps its default of 0.
        if (getArguments() != null) {
            _index = getArguments().getInt(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard_contact_saver, container, false);

        TextView title = view.findViewById(R.id.title);
        title.setTypeface(CBFont.TYPEFACE.museoSans500());

        _subtitle = view.findViewById(R.id.subtitle);
        _subtitle.setTypeface(CBFont.TYPEFACE.museoSans500());

        _count = view.findViewById(R.id.count);
        _count.setTypeface(CBFont.TYPEFACE.museoSans100());

        _imageSmall = view.findViewById(R.id.image_icon);

        _button = view.findViewById(R.id.dashboard_button);
        _button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host is cast to DashboardActivity, so the fragment only works inside that
                // activity. A tap on a card that is not current only scrolls the pager to it, with
                // animation; only a tap on the current card acts.
                if (((DashboardActivity) getActivity()).pager.getCurrentItem() == _index) {
                    setItemClicked();
                } else {
                    ((DashboardActivity) getActivity()).pager.setCurrentItem(_index, true);
                }
            }
        });

        _imageBig = view.findViewById(R.id.imageBig);

        // The card is drawn once before the first resume. Every view that update() writes must
        // already be assigned at this point.
        update();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each "broadcast_cs_fetch_complete" broadcast reruns update(); onDestroyView removes this
        // receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_broadcastReceiver, new IntentFilter("broadcast_cs_fetch_complete"));
    }

    @Override
    public void onResume() {
        super.onResume();

        //Analytics - User Property - Gmail accounts
        CBAnalytics.getInstance().addIdentityParams("AppCount - ContactSaver Gmail Accounts",String.valueOf(CBSigCapData.getInstance().getConnectedAccountCountBasedOnContext("EmailScanGmail")));

        //Analytics - User Property - Exchange accounts
        CBAnalytics.getInstance().addIdentityParams("AppCount - ContactSaver Exchange Accounts",String.valueOf(CBSigCapData.getInstance().getConnectedAccountCountBasedOnContext("EmailScanExchange")));

        //Analytics - User Property - MSOffice365 accounts
        CBAnalytics.getInstance().addIdentityParams("AppCount - ContactSaver Microsoft Accounts",String.valueOf(CBSigCapData.getInstance().getConnectedAccountCountBasedOnContext("EmailScanMicrosoftGraph")));

        // Reports the same per-context counts again, as numbers, after the string-valued identity
        // params above.
        CBAnalytics.getInstance().updateUserProperty("email capture - gmail",
                CBSigCapData.getInstance().getConnectedAccountCountBasedOnContext("EmailScanGmail"));
        CBAnalytics.getInstance().updateUserProperty("email capture - exchange",
                CBSigCapData.getInstance().getConnectedAccountCountBasedOnContext("EmailScanExchange"));
        CBAnalytics.getInstance().updateUserProperty("email capture - msgraph",
                CBSigCapData.getInstance().getConnectedAccountCountBasedOnContext("EmailScanMicrosoftGraph"));

        // The fetch runs asynchronously. The update() that follows redraws from cached data
        // straight away, and the fetched callback redraws again when new data arrives.
        fetchExternalPrincipals();

        update();
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_broadcastReceiver);
        super.onDestroyView();
    }

    /**
     * Branches are checked in the order status 1, 2, 3, then status 0 or no connected accounts, so
     * the first match wins. If no branch matches, the views keep whatever they showed before.
     */
    private void update() {

        // Only IllegalStateException is caught; its trace is printed and the rest of the redraw is
        // skipped.
        try {
            //Analytics - User Property - for email capture boolean indicator user property
            CBAnalytics.getInstance().updateUserProperty("email capture enabled", CBSigCapData.getInstance().hasAccountStatus(1));

            //Analytics - User Property - for email capture total pending
            CBAnalytics.getInstance().updateUserProperty("email capture - total pending", CBSigCapData.getInstance().getContactCount());

            // Each principal adds its oAuthUserId and increments one counter. contextType is
            // compared ignoring case, and any context other than the two named ones counts as
            // msgraph. Example: "EmailScanGmail", "emailscangmail" and "EmailScanMicrosoftGraph"
            // give gmail 2, exchange 0 and msgraph 1.
            int gmailAccountCount = 0;
            int exchangeAccountCount = 0;
            int msOfficeGraphAccountCount = 0;
            emailCapturesAccountList = new ArrayList<String>();
            for (int i = 0; i < CBSigCapData.getInstance().getPrincipals().size(); i++) {
                emailCapturesAccountList.add(((CBExternalPrincipal) CBSigCapData.getInstance().getPrincipals().get(i)).oAuthUserId);
                if (((CBExternalPrincipal) CBSigCapData.getInstance().getPrincipals().get(i)).contextType.equalsIgnoreCase("EmailScanGmail")) {
                    //Gmail
                    gmailAccountCount++;
                } else if (((CBExternalPrincipal) CBSigCapData.getInstance().getPrincipals().get(i)).contextType.equalsIgnoreCase("EmailScanExchange")) {
                    //Exchange
                    exchangeAccountCount++;
                } else {
                    //MSOffice
                    msOfficeGraphAccountCount++;
                }
            }
            // These keys match the user properties set in onResume, but here the counts come from
            // the getPrincipals() loop rather than getConnectedAccountCountBasedOnContext.
            CBAnalytics.getInstance().setSuperProperties("email capture - gmail", String.valueOf(gmailAccountCount));
            CBAnalytics.getInstance().setSuperProperties("email capture - exchange", String.valueOf(exchangeAccountCount));
            CBAnalytics.getInstance().setSuperProperties("email capture - msgraph", String.valueOf(msOfficeGraphAccountCount));
            CBAnalytics.getInstance().setSuperProperties("email capture accounts", emailCapturesAccountList);

            if (CBSigCapData.getInstance().hasAccountStatus(1)) {
                int contactCount = CBSigCapData.getInstance().getContactCount();
                // While flashback runs with zero contacts, the card shows the processing graphic
                // with no number.
                if (CBSigCapManager.isFlashback() && contactCount == 0) {
                    _count.setText("");
                    _subtitle.setText(R.string.dashboard_emsig_processing);
                    _button.setBackgroundResource(R.drawable.drawable_circle_button_teal);
                    _imageBig.setImageResource(R.drawable.graphic_csprocessing);
                    _imageSmall.setVisibility(View.INVISIBLE);
                } else if (contactCount > 0) {
                    String strCount = String.valueOf(contactCount);
                    _count.setText(strCount);
                    // Counts longer than three digits switch to a smaller, heavier style. Example:
                    // 999 stays at 88 dip in museoSans100, while 1000 has four characters and
                    // drops to 65 dip in museoSans300. Both branches reset the style, so a falling
                    // count returns to the large one.
                    if (strCount.length() > 3) {
                        _count.setTypeface(CBFont.TYPEFACE.museoSans300());
                        _count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 65.0f);
                    } else {
                        _count.setTypeface(CBFont.TYPEFACE.museoSans100());
                        _count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 88.0f);
                    }
                    // A positive count is still shown during flashback, but with the processing
                    // subtitle in place of the captures one.
                    if (CBSigCapManager.isFlashback()) {
                        _subtitle.setText(R.string.dashboard_emsig_processing);
                    } else {
                        _subtitle.setText(R.string.dashboard_emsig_captures);
                    }
                    _button.setBackgroundResource(R.drawable.drawable_circle_button_teal);
                    // Clearing the large image leaves only the number and the small icon visible.
                    _imageBig.setImageBitmap(null);
                    _imageSmall.setVisibility(View.VISIBLE);
                } else {
                    _count.setText("");
                    // This case is status 1 with no pending contacts and no flashback. The
                    // dashboard_emsig_none format string is filled with the saved-contacts count
                    // from CBPreferences.
                    String text = String.format(CBApplication.context().getResources().getString(R.string.dashboard_emsig_none), CBPreferences.getSigCapSavedContactsCount());
                    _subtitle.setText(text);
                    _button.setBackgroundResource(R.drawable.drawable_circle_button_teal_stroke);
                    _imageBig.setImageResource(R.drawable.graphic_dashcheck_teal);
                    _imageSmall.setVisibility(View.INVISIBLE);
                }
            } else if (CBSigCapData.getInstance().hasAccountStatus(2)) {
                _count.setText("");
                _subtitle.setText(R.string.dashboard_emsig_reauth);
                _button.setBackgroundResource(R.drawable.drawable_circle_button_teal);
                _imageBig.setImageResource(R.drawable.graphic_csreauth);
                _imageSmall.setVisibility(View.INVISIBLE);
            } else if (CBSigCapData.getInstance().hasAccountStatus(3)) {
                _count.setText("");
                _subtitle.setText(R.string.dashboard_emsig_removing);
                _button.setBackgroundResource(R.drawable.drawable_circle_button_teal);
                _imageBig.setImageResource(R.drawable.graphic_csreauth);
                _imageSmall.setVisibility(View.INVISIBLE);
                // Status 3 also starts polling. startTimer ignores the call while a timer exists,
                // so repeated redraws do not stack timers.
                startTimer();
            } else if (CBSigCapData.getInstance().hasAccountStatus(0)
                    || CBSigCapData.getInstance().getConnectedAccountCount() == 0) {
                _count.setText("");
                _subtitle.setText(R.string.dashboard_emsig_subtitle);
                _button.setBackgroundResource(R.drawable.drawable_circle_button_teal_stroke);
                _imageBig.setImageResource(R.drawable.graphic_csconnect);
                _imageSmall.setVisibility(View.INVISIBLE);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a "Dashboard tap" event with type "email captures", then opens a screen using the same
     * status priority as update(). A state that matches no branch opens nothing.
     */
    private void setItemClicked() {

        JSONObject JSON_mixpanel_params = new JSONObject();
        try {
            JSON_mixpanel_params.put("type", "email captures");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CBAnalytics.getInstance().addMixpanelWithParam("Dashboard tap", JSON_mixpanel_params);

        if (CBSigCapData.getInstance().hasAccountStatus(1)) {
            startActivity(new Intent(getActivity(), ESCCardsActivity.class));
        } else if (CBSigCapData.getInstance().hasAccountStatus(2)) {
            // With status 2 and more than one account, the captures list opens; with one account,
            // that account's detail screen opens for re-authorisation.
            if (CBSigCapData.getInstance().getAccountCount() > 1) {
                startActivity(new Intent(getActivity(), ESCCardsActivity.class));
            } else {
                Cursor accounts = null;
                try {
                    accounts = CBSigCapData.getInstance().getAccounts();
                    accounts.moveToFirst();
                    // The first account row's "extCtx" value is mapped to a scan-context key, and
                    // that key is mapped again to its scan key. Both are looked up as principals;
                    // if either is null, the method returns without navigating.
                    CBExternalPrincipal principal = CBExternalPrincipalsManager.getInstance().getNetworkPrincipal(CBSigCapUtils.getKeyFromValueScanContext(accounts.getString(accounts.getColumnIndex("extCtx"))));
                    CBExternalPrincipal sigCapPrincipal = CBExternalPrincipalsManager.getInstance().getNetworkPrincipal(CBSigCapUtils.getKeyFromValueScan(CBSigCapUtils.getKeyFromValueScanContext(accounts.getString(accounts.getColumnIndex("extCtx")))));
                    if (principal == null || sigCapPrincipal == null) return;
                    // Sets the static optionType to "reauth" before launching. The principal's
                    // fields travel as extras, and the "accessToken" extra carries
                    // principal.jobStatus. The result comes back in onActivityResult.
                    SigCapAccountEmailActivity.optionType = "reauth";
                    Intent intent = new Intent(getActivity(), ManageNetworkDetailActivity.class);
                    intent.putExtra("api", principal.contextType);
                    intent.putExtra("user", principal.oAuthUserId);
                    intent.putExtra("apid", principal.externalPrincipalId);
                    intent.putExtra("sigCapStatus", false);
                    intent.putExtra("sigCapApid", sigCapPrincipal.externalPrincipalId);
                    intent.putExtra("accessToken", principal.jobStatus);
                    startActivityForResult(intent, REQUESTCODE);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including the early return when a principal is missing.
                    if (accounts != null && !accounts.isClosed())
                        accounts.close();
                }
            }
        } else if (CBSigCapData.getInstance().hasAccountStatus(0)
                || CBSigCapData.getInstance().getConnectedAccountCount() == 0) {
            startActivity(new Intent(getActivity(), SigCapWelcomeActivity.class));
        }
    }

    /**
     * On success, redraws this card and, if the fragment is still attached, asks DashboardActivity
     * to refresh its own UI.
     */
    private void fetchExternalPrincipals() {
        CBExternalPrincipalsManager.getInstance().fetchExternalSources(true, new CBExternalPrincipalsManager.ResponseListener() {
            @Override
            public void fetched() {
                update();
                // getActivity() is null once the fragment is detached. update() above still runs
                // against the views it holds.
                if (getActivity() != null)
                    ((DashboardActivity) getActivity()).updateUI();
            }

            @Override
            public void error() {
                // On error the fetch is issued again after POLL_INTERVAL ms, with no retry count,
                // while a network is present and the dashboard is shown; onResume fetches again.
                if (CBUtil.isNetworkAvailable())
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (isResumed())
                                fetchExternalPrincipals();
                        }
                    }, POLL_INTERVAL);
            }
        });
    }

    private void startTimer() {
        if (_timer == null && CBSigCapData.getInstance().hasAccountStatus(3)) {
            // The Timer is a daemon. Its task first runs after 5000 ms and then every 5000 ms on
            // the timer's own thread, refetching while status 3 holds and cancelling itself once
            // it no longer does.
            _timer = new Timer(true);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (CBSigCapData.getInstance().hasAccountStatus(3)) {
                        fetchExternalPrincipals();
                    } else {
                        cancelTimer();
                    }
                }
            };
            _timer.schedule(timerTask, 5000, 5000);
        }
    }


    private void cancelTimer() {
        // Returns at once when no timer exists. Otherwise the timer is cancelled and cleared so
        // that startTimer can create a new one.
        if (_timer == null) {
            return;
        }

        _timer.cancel();
        _timer = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 equals Activity.RESULT_OK. Because requestCode is not checked, any OK result
        // delivered to this fragment starts the dialog and the polling.
        if (resultCode == -1) {
            showDialog(true);
            fetchContactSaverDetails();
        }
    }

    private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared with the same literal used when the receiver was registered.
            if (intent.getAction().equals("broadcast_cs_fetch_complete")) {
                update();
            }
        }
    };

    /**
     * After each successful fetch, the checks run in the order status 1, status 2, then no
     * connected accounts. A match closes the dialog and stops polling, and status 1 also opens the
     * captures list. Example: a result with only status 3 and one connected account matches
     * nothing, so the next fetch follows after POLL_INTERVAL.
     */
    private void fetchContactSaverDetails() {
        CBExternalPrincipalsManager.getInstance().fetchExternalSources(true, new CBExternalPrincipalsManager.ResponseListener() {
            @Override
            public void fetched() {
                // Polling ends once the fragment has left its activity.
                if (getActivity() == null) return;
                isFetchNeeded = true;
                if (CBSigCapData.getInstance().hasAccountStatus(1)) {
                    showDialog(false);
                    isFetchNeeded = false;
                    navigateToSigCapList();
                } else if (CBSigCapData.getInstance().hasAccountStatus(2)) {
                    showDialog(false);
                    isFetchNeeded = false;
                } else if (CBSigCapData.getInstance().getConnectedAccountCount() == 0) {
                    showDialog(false);
                    isFetchNeeded = false;
                }
                if (isFetchNeeded) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            fetchContactSaverDetails();
                        }
                    };
                    new Handler().postDelayed(runnable, POLL_INTERVAL);
                }
            }

            @Override
            public void error() {
                // The dialog is dismissed before the attach check so it cannot stay on screen. The
                // toast appears only if the fragment is attached, and no retry is scheduled.
                showDialog(false);
                if (getActivity() == null) return;
                Toast.makeText(getActivity(),
                        CBFont.getMuseo300Font(R.string.network_server_error),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void navigateToSigCapList() {
        // Flashback starts before the list opens, so when this card redraws later, the
        // isFlashback() branches in update() show the processing subtitle.
        CBSigCapManager.startFlashback();
        startActivity(new Intent(getActivity(), ESCCardsActivity.class));
    }

    /**
     * showDialog(true) always creates a new dialog and overwrites pDialog. showDialog(false) acts
     * only when a stored dialog is currently showing.
     */
    private void showDialog(boolean show) {
        if (show) {
            pDialog = ProgressDialog.show(getActivity(), "", CBFont.getMuseo300Font(R.string.loading));
        } else if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
            pDialog = null;
        }
    }
}
