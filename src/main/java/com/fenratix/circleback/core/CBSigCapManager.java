/*
 * Syncs signature-capture state with the server through static methods and a single static poll
 * timer. fetchUpdatesFromServer uploads pending saved and ignored signature ids, then asks for
 * email scan operations. Each operation's mode updates a per-context flashback flag in
 * CBSigCapData. If any context is still running, a 5-second timer calls fetchUpdatesFromServer
 * again; otherwise the timer stops. When some operation has finished, signatures are downloaded
 * and inserted as contacts. Results reach the rest of the app only as local broadcasts: complete,
 * with a changed flag, or fail.
 */
package com.fenratix.circleback.core;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.CBApplication;
import com.fenratix.circleback.bean.CSEmailScanOperationsResponseBean;
import com.fenratix.circleback.bean.SignatureListsBean;
import com.fenratix.circleback.bean.signatures.SignatureIdsBean;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.request.CBSigCapRequests;
import com.fenratix.circleback.util.CBPreferences;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CBSigCapManager {

    /**
     * Extra key on the complete broadcast; it is true only after signatures were fetched and
     * inserted.
     */
    public static final String HAS_CHANGED = "hasChanged";
    /**
     * The one repeating poll timer. Null means nothing is scheduled, and startTimer relies on that
     * to avoid scheduling a second timer.
     */
    private static Timer timer;

    public static void startFlashback() {
    }

    /**
     * Each upload is sent only if its list is non-empty. The three requests start without waiting
     * on each other, so the operations reply can arrive before either upload finishes. While a
     * scan runs, the timer thread also calls this every 5 seconds.
     */
    public static void fetchUpdatesFromServer() {
        List<String> sigList = CBDataManager.INSTANCE.getSignatureIds();
        List<String> ignoreList = CBDataManager.INSTANCE.getIgnoreSignatureIds();
        if (sigList != null && !sigList.isEmpty()) {
            SignatureIdsBean sigIdsBean = new SignatureIdsBean();
            sigIdsBean.signatureIds.addAll(sigList);
            CBSigCapRequests.saveSignatures(sigIdsBean,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        // Pending ids are cleared only after the server accepts them; on error the
                        // stored ids are left as they were.
                        CBPreferences.setSavedSignaturesIds("");
                    }
                },
                new Response.ErrorListener() {

                    public void onErrorResponse(VolleyError error) {
                    }
                });
        }

        if (ignoreList != null && !ignoreList.isEmpty()) {
            SignatureIdsBean ignoreIdsBean = new SignatureIdsBean();
            ignoreIdsBean.signatureIds.addAll(ignoreList);
            CBSigCapRequests.ignoreSignatures(ignoreIdsBean,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        // Same rule as the saved ids: the ignored ids are cleared only on success.
                        CBPreferences.setIgnoreSignaturesIds("");
                    }
                },
                new Response.ErrorListener() {

                    public void onErrorResponse(VolleyError error) {
                    }
                });
        }

        getEmailScanOperations();
    }

    private static void getEmailScanOperations() {
        CBSigCapRequests.getEmailScanOperations(new Response.Listener<CSEmailScanOperationsResponseBean>() {
            @Override
            public void onResponse(CSEmailScanOperationsResponseBean response) {
                // A null reply or an empty details list returns with no broadcast and no timer
                // change, so a poll that is already running keeps going.
                if (response == null) {
                    return;
                }

                if (response.operationsDetails.size() == 0) {
                    return;
                }

                boolean isRunning = false;
                boolean isCompleted = false;

                // Each operation sets its context's flag. Any mode other than "Running" (case
                // ignored) counts as completed. Example: one Running and one finished operation
                // both start the timer and fetch signatures.
                for (CSEmailScanOperationsResponseBean.CSOperationsDetailsBean bean : response.operationsDetails) {
                    if (bean.operationMode.mode.equalsIgnoreCase("Running")) {
                        CBSigCapData.getInstance().updateFlashbackStatus(bean.contextType, true);
                    } else {
                        CBSigCapData.getInstance().updateFlashbackStatus(bean.contextType, false);
                        isCompleted = true;
                    }

                    // isRunning is read back from CBSigCapData rather than from the mode, so it
                    // follows what that store now reports for the context.
                    if (CBSigCapData.getInstance().getFlashbackStatus(bean.contextType) && !isRunning) {
                        isRunning = true;
                    }
                }

                // The timer is started or stopped on every reply, so polling lasts only while some
                // context reports running.
                if (isRunning) {
                    startTimer();
                } else {
                    stopTimer();
                }

                // A single finished operation is enough to download signatures; otherwise
                // receivers get complete with hasChanged false.
                if (isCompleted) {
                    getSignatures();
                } else {
                    fetchUpdatesComplete(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetchUpdatesFail();
            }
        });
    }

    public static boolean isFlashback() {
        return CBSigCapData.getInstance().hasFlashback();
    }

    /**
     * The early return keeps repeated replies from stacking schedules. Timer(true) makes a daemon
     * thread. The first run comes 5000 ms after scheduling and later runs follow every 5000 ms, on
     * the timer thread rather than the main thread.
     */
    private static void startTimer() {
        if (timer != null) {
            return;
        }

        final TimerTask task = new TimerTask() {

            @Override
            public void run() {
                fetchUpdatesFromServer();
            }
        };

        timer = new Timer(true);
        timer.schedule(task, 5000, 5000);
    }

    /**
     * With no timer it only sets the field to null; clearing the field lets a later startTimer
     * create a new timer.
     */
    public static void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }

        timer = null;
    }

    private static void getSignatures() {
        CBSigCapRequests.getSignatures(new Response.Listener<SignatureListsBean>() {
            @Override
            public void onResponse(SignatureListsBean response) {
                // Parse exceptions are printed and swallowed, so in that case neither a complete
                // nor a fail broadcast is sent.
                try {
                    parseContacts(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetchUpdatesFail();
            }
        });
    }

    /**
     * Contacts are inserted before the broadcast, so complete receivers can read the new rows.
     */
    private static void parseContacts(SignatureListsBean listBean) {
        CBSigCapData.getInstance().insertContacts(listBean.signatures);
        fetchUpdatesComplete(true);
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this app, and they must
     * listen for this exact action string.
     */
    private static void fetchUpdatesComplete(boolean hasChanged) {
        Intent intent = new Intent("broadcast_cs_fetch_complete");
        intent.putExtra(HAS_CHANGED, hasChanged);
        LocalBroadcastManager.getInstance(CBApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Sent when the operations or signatures request fails; a failed upload does not send it.
     */
    private static void fetchUpdatesFail() {
        Intent intent = new Intent("broadcast_cs_fetch_fail");
        LocalBroadcastManager.getInstance(CBApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }
}
