/*
 * Shows onboarding progress while contacts are pulled from the server page by page or, when the
 * server reports none, parsed from the device and uploaded, then routes the user on once setup
 * finishes. onCreate registers a local receiver, resumes an expired session if needed, and starts
 * fetchDataFromServer, whose response callback requests each next page until the last one. The
 * last page, an empty device parse, or a finished upload leads to onTaskCompleted, which fades in
 * the done mark and a second later broadcasts "broadcast_fetch_complete" back to this activity's
 * own receiver. The receiver records completion and then either posts a notification, opens the
 * ESC card list or the dashboard, or starts polling a network's import job until it completes or
 * retries run out. Static counters carry upload progress between the parse and upload callbacks,
 * and onResume uses the saved completion flag to leave once the user comes back through the
 * notification.
 */
package com.fenratix.circleback;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.bean.CBExternalPrincipal;
import com.fenratix.circleback.bean.CBLoginBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBGetContactsBean;
import com.fenratix.circleback.contactListing.groups.creation.GroupManager;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.core.CBContactsManager;
import com.fenratix.circleback.core.CBExternalPrincipalsManager;
import com.fenratix.circleback.core.CBSigCapManager;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.data.ContactUploader;
import com.fenratix.circleback.nabUpload.CBNabTaskGenerator;
import com.fenratix.circleback.nabUpload.ParseContactListener;
import com.fenratix.circleback.request.CBAccountRequests;
import com.fenratix.circleback.request.CBContactsRequests;
import com.fenratix.circleback.sync.CBSyncUtils;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.facebook.appevents.AppEventsLogger;

import java.util.Calendar;
import java.util.List;

public class WelcomeActivity extends CBActivity implements ParseContactListener {

    /**
     * Used as errorCount++ > MAX_RETRY, a post-increment test: counts 0 through 5 keep retrying
     * and the seventh failing round (count 6) gives up.
     */
    private final int MAX_RETRY = 5;

    private TextView progressTxt;

    /**
     * Delay in milliseconds between attempts of getConnectedNetworks.
     */
    private static final int POLL_INTERVAL = 2000;
    /**
     * Set true at the start of every fetched callback and cleared only on the path that leaves the
     * screen, so it decides whether another poll is scheduled.
     */
    private boolean isFetchNeeded = false;
    /**
     * Read from the launch intent with default 0; 0 means go straight to the dashboard on
     * completion, any other value is the network passed to getNetworkPrincipal.
     */
    private int contextType;

    private View doneImage;

    private ProgressBar progressCircle;

    /**
     * These counters are static, so they outlive this activity instance; totalContact stays -1 and
     * contactsToUpload stays -1 until the first server response or parse result sets them.
     */
    private static int totalContact = -1;
    private static int contactsUploaded = 0;
    private static int contactsToUpload = -1;

    /**
     * Shared by the fetched and error callbacks of the network poll, so both kinds of failed
     * rounds count toward MAX_RETRY.
     */
    private int errorCount = 0;

    // optEsc defines whether welcome started from opt in/out screens.
    private boolean optEsc;

    // Our handler for received Intents. This will be called whenever an Intent
    // with the action "broadcast_fetch_complete" is broadcasted.
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is saved before anything else so that, if the app is in the background now,
            // onResume can finish this screen when the user later returns.
            if (intent.getAction().equals("broadcast_fetch_complete")) {
                CBPreferences.saveWelcomeComplete(true);
                // Backgrounded app gets a notification instead of an activity switch.
                if (!CBApplication.isForeground()) {
                    showNotifiction();
                } else {
                    // If already open app in foreground, return activity.
                    if (CBApplication.mCurrentActivity instanceof WelcomeActivity) {

                        // Send user to the esc card list if the deeplink is set and the account status matches
                        if(CBPreferences.getSigCapListDeeplink()&& CBSigCapData.getInstance().hasAccountStatus(1)) {
                            // The deeplink flag is cleared before launching so the card list opens
                            // only once.
                            CBPreferences.saveSigCapListDeeplink(false);
                            startActivity(new Intent(WelcomeActivity.this,ESCCardsActivity.class));
                            finish();

                        } else if (contextType == 0) {

                            // Launch Dashboard
                            Intent launchDashboard = new Intent(WelcomeActivity.this, DashboardActivity.class);
                            launchDashboard.putExtra(getString(R.string.onboarding_key), false);
                            startActivity(launchDashboard);
                            finish();

                        } else {
                            // Poll connected networks after a short delay
                            Handler handler = new Handler();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    getConnectedNetworks();
                                }
                            };
                            // Two-second pause before the first poll of the connected network's
                            // job status.
                            int delay = 2000; //milliseconds

                            handler.postDelayed(runnable, delay);
                        }
                    }
                }

                // fetch updates from server
                CBSigCapManager.fetchUpdatesFromServer();
                CBSyncUtils.requestSync();
            }
        }
    };

    /**
     * One-based page index for the paged contact request; incremented per page and reset to 1
     * after the last page.
     */
    private int pageCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        TextView welcomeText = (TextView) findViewById(R.id.welcome_text_walkthrough);
        welcomeText.setTypeface(CBFont.TYPEFACE.museoSans300());

        TextView welcomeTitle = (TextView) findViewById(R.id.welcome_text_welcome);
        welcomeTitle.setTypeface(CBFont.TYPEFACE.museoSans500());

        progressTxt = (TextView) findViewById(R.id.welcome_setting_up);
        progressTxt.setTypeface(CBFont.TYPEFACE.museoSans300());

        progressCircle = (ProgressBar) findViewById(R.id.welcomeProgress);
        doneImage = findViewById(R.id.welcomeDone);

        // register to receive updates from sync completion
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("broadcast_fetch_complete"));
        // Clears any completion flag left from an earlier run; without this, onResume, which runs
        // right after onCreate, could finish the screen immediately.
        CBPreferences.saveWelcomeComplete(false);

        contextType = getIntent().getIntExtra(getString(R.string.context_type_value), 0);
        // optEsc defines whether welcome started from opt in/out screens.
        optEsc = getIntent().getBooleanExtra(getString(R.string.esc_opt_value),false);
        if (CBAccountManager.tokenBean != null) {
            // A negative difference means expiresOn is already in the past, so the session is
            // resumed first and the fetch happens only after a non-null login response; a network
            // error only shows a toast and fetches nothing.
            if (CBUtil.getMilliFromDate(CBAccountManager.tokenBean.expiresOn) - CBUtil.getCurrentUTCMilli() < 0) {
                CBAccountRequests.postUsersResume(new Response.Listener<CBLoginBean>() {
                    @Override
                    public void onResponse(CBLoginBean response) {
                        if (response == null) {
                            CBAccountManager.finishLogout();
                        } else {
                            CBAccountManager.loginSuccess(response.token, null, null);
                            fetchDataFromServer();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("log.circleback", "Error while resuming session: " + error.toString());
                        CBApplication.showToast(R.string.network_server_error);
                    }
                });
            } else {
                fetchDataFromServer();
            }
        } else {
            // Without a stored token there is no session to fetch for.
            CBAccountManager.finishLogout();
        }

        // Little edge case check in case sync is enable however circle back account
        // is not there. Then we will remove this sync account.
        if (CBPreferences.isSyncEnabled() && !CBPreferences.isCBAccountCreated()) {
            CBPreferences.saveSyncEnabled(false);
            CBPreferences.saveDefaultAccountName(null);
            CBPreferences.saveDefaultAccountType(null);
            CBAccountManager.removeSyncAccount(getApplicationContext());
        }
    }

    /**
     * On API 23 and above, a missing READ_CONTACTS grant makes this return with no request and no
     * progress update.
     */
    private void fetchDataFromServer() {
        if (Build.VERSION.SDK_INT >= 23) {
            int result = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (CBAccountManager.isLogin()) {
            // Sends the current page number and the last saved server time, which is written only
            // after the final page of a complete pass.
            CBContactsRequests.getContacts(pageCount, CBPreferences.getLastContactUpdated(),
                    new Response.Listener<CBGetContactsBean>() {
                        @Override
                        public void onResponse(CBGetContactsBean response) {
                            // A totalResults of 0 (or less) skips the server path and scans device
                            // contacts instead.
                            totalContact = response.queryDetails.totalResults;
                            if (totalContact > 0) {
                                if (!response.contactList.isEmpty()) {
                                    CBDataManager.INSTANCE.loadContactsToDB(response.contactList);
                                }

                                // contactsAdded accumulates across pages, so progress grows per
                                // page: 150 of 600 contacts gives 150 * 100 / 600 = 25 percent.
                                CBContactsManager.contactsAdded += response.contactList.size();
                                if (CBContactsManager.contactsAdded > 0 && totalContact > 0) {
                                    progressCircle.setProgress(CBContactsManager.contactsAdded * 100 / totalContact);
                                    progressTxt.setText(getResources().getString(R.string.welcome_getting_contacts));
                                }

                                // With totalPages 3, pages 1 and 2 each trigger the next request
                                // from inside this callback and page 3 ends the pass, so only one
                                // request is in flight at a time.
                                if (pageCount >= response.queryDetails.totalPages) {
                                    CBPreferences.saveLastContactUpdated(response.queryDetails.currentServerTime);
                                    CBDataManager.INSTANCE.diagnoseContacts();
                                    CBNabTaskGenerator.INSTANCE.executeContacts(false);
                                    onTaskCompleted();
                                    // Reset so a later fetch starts again from page 1.
                                    pageCount = 1;
                                    // Fetch shared contacts.
                                    GroupManager.INSTANCE.fetchSharedContacts(null);
                                } else {
                                    pageCount++;
                                    fetchDataFromServer();
                                }
                            } else {
                                //Get device contacts and update to server
                                CBDataManager.INSTANCE.parseContacts(WelcomeActivity.this);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("log.circleback", "Error while fetching contacts: " + error.toString());
                            //Show message to user that we got an error setting up circleback
                            CBApplication.showToast(R.string.network_server_error);
                        }
                    });
        }
    }

    /**
     * Reached from the last server page, from an empty device parse, or when uploaded counts reach
     * the expected total.
     */
    private void onTaskCompleted() {
        // Show the done indicator
        setProgressComplete();
        // Fetch contacts completed
        CBContactsManager.fetchContactsCompleted();
        // Fetch sig cap updates
        CBSigCapManager.fetchUpdatesFromServer();
        // Update the nab uploaded time
        CBPreferences.saveLastNabUploaded(Calendar.getInstance().getTimeInMillis());
    }

    private void setProgressComplete() {
        // This class never hides doneImage again, so the fade and the completion broadcast happen
        // at most once per instance even if onTaskCompleted is reached again.
        if (doneImage.getVisibility() == View.INVISIBLE) {
            // Show the pop up for done
            doneImage.setAlpha(0);
            doneImage.setVisibility(View.VISIBLE);

            // Fades from 0 to 1 over 200 ms, pinning the progress circle at 100 on every frame.
            ValueAnimator fadeAnim = ValueAnimator.ofFloat(0, 1);
            fadeAnim.setDuration(200);
            fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float value = (Float) animation.getAnimatedValue();
                    doneImage.setAlpha(value);
                    progressCircle.setProgress(100);
                    progressTxt.setText(getResources().getString(R.string.welcome_setting_up));
                }
            });
            fadeAnim.start();

            // After one sec, send broadcast to mark as done.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Sync is complete,
                    // Send a broadcast so we can transition to the dashboard
                    Intent intent = new Intent("broadcast_fetch_complete");
                    // Sent through the application context; it reaches mMessageReceiver only while
                    // this activity is still registered.
                    LocalBroadcastManager.getInstance(CBApplication.context()).sendBroadcast(intent);
                }
            };
            int delay = 1000; //milliseconds

            handler.postDelayed(runnable, delay);
        }
    }


    /**
     * Forces a fresh fetch of external sources and re-polls every POLL_INTERVAL until the chosen
     * network's job reports Completed or MAX_RETRY is exceeded.
     */
    private void getConnectedNetworks() {
        // Force a fresh fetch of external sources
        CBExternalPrincipalsManager.getInstance().fetchExternalSources(true,new CBExternalPrincipalsManager.ResponseListener() {
            @Override
            public void fetched() {
                isFetchNeeded = true;

                // With optEsc, map the context type through the scan table
                int tempContextType = optEsc?CBExternalPrincipalsManager.SCAN.get(contextType):contextType;

                CBExternalPrincipal extP = CBExternalPrincipalsManager.getInstance().getNetworkPrincipal(tempContextType);
                // The || short-circuits, so errorCount grows only on rounds where the job is not
                // yet Completed.
                if ((extP != null && extP.jobStatus != null && extP.jobStatus.equalsIgnoreCase(
                        "Completed")) || errorCount++ > MAX_RETRY) {

                    AppEventsLogger logger = AppEventsLogger.newLogger(WelcomeActivity.this);
                    logger.logEvent("onboarding completed");

                    isFetchNeeded = false;
                    CBSyncUtils.requestSync();

                    // For esc opt in, fetch sig cap updates and start flashback
                    if(optEsc){
                       CBSigCapManager.fetchUpdatesFromServer();
                       CBSigCapManager.startFlashback();
                    }

                    Intent intent = new Intent(WelcomeActivity.this, DashboardActivity.class);
                    startActivity(intent);
                    finish();
                }

                // On the leaving path isFetchNeeded was just cleared, so no further poll is
                // scheduled after the activity finishes.
                if (isFetchNeeded) {
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            getConnectedNetworks();
                        }
                    };
                    handler.postDelayed(runnable, POLL_INTERVAL);
                }
            }

            @Override
            public void error() {
                // Failures share the same counter; giving up goes to the dashboard without the
                // event log or sync request of the success path.
                if (errorCount++ > MAX_RETRY) {
                    Intent intent = new Intent(WelcomeActivity.this, DashboardActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getConnectedNetworks();
                        }
                    }, POLL_INTERVAL);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens a confirmation dialog instead of closing the screen; returning true
        // consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button carries the yes label and is the only choice that acts;
                    // the positive one, labelled cancel, just dismisses.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        // If we are finishing.. make sure there is no contacts
                        CBPreferences.setContactIdsSet("");
                        // The stored contact id set is emptied before leaving onboarding.
                        finish();
                    }
                }
            };

            new AlertDialog.Builder(this)
                    .setMessage(CBFont.getMuseo300Font(getString(R.string.welcome_cancel_message)))
                    .setTitle(CBFont.getMuseo700Font(getString(R.string.welcome_cancel_title)))
                    .setNegativeButton(CBFont.getMuseo300Font(R.string.yes), listener)
                    .setPositiveButton(CBFont.getMuseo300Font(R.string.cancel), listener)
                    .show();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showNotifiction() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Start dashboard activity
        Intent resultIntent = new Intent(getApplicationContext(), DashboardActivity.class);
        // NEW_TASK with CLEAR_TASK makes the notification open the dashboard as the only activity
        // in a fresh task.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is added only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Setup the notification object
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setColor(getResources().getColor(R.color.colorPrimary))
                        .setContentTitle(getResources().getString(R.string.welcome_notification_title))
                        .setAutoCancel(true)
                        .setDefaults(
                                Notification.DEFAULT_SOUND |
                                        Notification.DEFAULT_VIBRATE)
                        .setContentText(getResources().getString(R.string.welcome_notification_text))
                        .setContentIntent(pendingIntent);

        // Send it
        mNotificationManager.notify(1,
                mBuilder.build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // To check against the notification scenario
        if (CBPreferences.isWelcomeComplete()) {
            // The receiver saved completion while the app was in the background; id 1 matches the
            // notification posted by showNotifiction, which is cancelled before going to the
            // dashboard.
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancel the notification
            mNotificationManager.cancel(1);

            Intent intent = new Intent(WelcomeActivity.this, DashboardActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onParseCompleted(final List<? extends CBContactBean> contacts) {
        // UI work from these callbacks is posted to the main looper rather than run on the calling
        // thread.
        Handler handler = new Handler(getMainLooper());
        // A non-empty list resets the upload counter and hands the contacts to the uploader with
        // this as listener; null or empty ends setup after 100 ms.
        if (contacts != null && !contacts.isEmpty()) {
            contactsUploaded = 0;
            ContactUploader uploader = ContactUploader.Companion.getInstance();
            uploader.getContactList().addAll(contacts);
            uploader.startUpload(this);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTaskCompleted();
                }
            }, 100);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Null counts as 0, so onUploadCompleted's contactsToUpload > 0 check never passes
                // for an empty parse.
                contactsToUpload = contacts == null ? 0 : contacts.size();
                progressCircle.setProgress(0);
                progressTxt.setText(getResources().getString(R.string.welcome_setting_up));
            }
        }, 50);
    }

    @Override
    public void onUploadCompleted(int contactUploaded) {
        // The counter is added to at once while the UI check is posted 50 ms later; with 200 to
        // upload in batches of 50 the circle reads 25, 50, 75, then 100 and completion fires.
        contactsUploaded += contactUploaded;
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (contactsToUpload > 0 && contactsUploaded > 0) {
                    progressCircle.setProgress(contactsUploaded * 100 / contactsToUpload);
                    progressTxt.setText(getResources().getString(R.string.welcome_setting_up));
                    // Completion needs an exact match, so it fires only when the uploaded batch
                    // sizes add up to the parsed count.
                    if (contactsToUpload == contactsUploaded) {
                        onTaskCompleted();
                    }
                }
            }
        }, 50);
    }

    @Override
    public void onParseProcess(int total, int count) {
        // Unlike the other callbacks, this updates the views directly without posting; 100 of 400
        // scanned gives 25 percent, and reaching the total resets the circle and switches the text
        // to the diagnose phase.
        if (total > 0 && count > 0) {
            progressCircle.setProgress(count * 100 / total);
            progressTxt.setText(getResources().getString(R.string.welcome_scanning));
            if (total == count) {
                progressCircle.setProgress(0);
                progressTxt.setText(getResources().getString(R.string.welcome_diagnose));
            }
        }
    }

    @Override
    public void onDiagnoseProcess(final int total, final int count) {
        Handler handler = new Handler(getMainLooper());
        // Posted to the main looper; reaching the total resets the circle to 0 while keeping the
        // diagnose text.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (total > 0 && count > 0) {
                    progressCircle.setProgress(count * 100 / total);
                    progressTxt.setText(getResources().getString(R.string.welcome_diagnose));
                    if (total == count) {
                        progressCircle.setProgress(0);
                        progressTxt.setText(getResources().getString(R.string.welcome_diagnose));
                    }
                }
            }
        }, 50);
    }
}
