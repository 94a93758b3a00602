/*
 * Coordinates the follow-up work after a contact fetch and announces when it ends.
 * fetchContactsCompleted starts two image fetches and then two counted tasks, suggestions and
 * external sources. Each counted task calls concurrentRequestComplete once, whether it succeeds or
 * fails, and when the count reaches totalRequests a local "broadcast_fetch_complete" broadcast is
 * sent. A one-permit semaphore, exposed through lock and unlock, lets one caller at a time hold a
 * lock.
 */
package com.fenratix.circleback.core;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.CBApplication;
import com.fenratix.circleback.bean.CBSuggestionsBean;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.data.CBSuggestionData;
import com.fenratix.circleback.request.CBContactsRequests;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class CBContactsManager {
    private static final int MAX_RETRY = 1;

    /**
     * Holds MAX_RETRY permits, that is one. lock uses tryAcquire, so it returns false at once
     * instead of waiting when the permit is taken. unlock should follow only a true lock, because
     * release adds a permit even when none was taken, after which two callers could hold the lock.
     */
    private final static Semaphore _lock = new Semaphore(MAX_RETRY);

    public static int contactsAdded = 0;
    public static boolean wereContactsMerged;
    public static int suggestionsCount;
    public static int contactsWithUpdates;

    private static int numRequests;
    private static int totalRequests;

    public static boolean lock() {
        return _lock.tryAcquire();
    }

    public static void unlock() {
        _lock.release();
    }

    public static void fetchContactsCompleted() {
        // Fetch contact images
        CBContactsRequests.getImages("BusinessCard", null, null);
        CBContactsRequests.getImages("ProfileImage", null, null);
        // The image requests are not counted. The counter is reset before the two counted tasks
        // start, so neither completion is wiped out. For example, suggestions finishing first
        // gives 1 of 2, and external sources then give 2 and the broadcast.
        totalRequests = 2;
        numRequests = 0;

        // Fetch merge suggestions
        fetchSuggestions();
        fetchExternalPrincipals();
    }

    private static void fetchUpdatesComplete() {
        Intent intent = new Intent("broadcast_fetch_complete");
        LocalBroadcastManager.getInstance(CBApplication.context()).sendBroadcast(intent);
    }

    private static void fetchExternalPrincipals() {
        CBExternalPrincipalsManager.getInstance()
                .fetchExternalSources(true, new CBExternalPrincipalsManager.ResponseListener() {
                    @Override
                    public void fetched() {
                        concurrentRequestComplete();
                    }

                    @Override
                    public void error() {
                        concurrentRequestComplete();
                    }
                });
    }

    /**
     * When online, it first replays locally pending ignore and save actions, then downloads new
     * suggestions. When offline, it only counts contacts for SIQ cards into contactsWithUpdates
     * and completes at once.
     */
    public static void fetchSuggestions() {
        if (CBUtil.isNetworkAvailable()) {
            List<String> ignoreSuggestions = CBDataManager.INSTANCE.getIgnoreSuggestionIds();
            List<String> saveSuggestions = CBDataManager.INSTANCE.getSaveSuggestionIds();
            if (ignoreSuggestions != null) {
                for (int i = 0; i < ignoreSuggestions.size(); i++) {
                    CBContactsRequests.ignoreSuggestion(ignoreSuggestions.get(i),
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    // Any single success clears the whole stored list of pending
                                    // ids. Failures are ignored, so the ids stay stored for the
                                    // next run only if no request for that list succeeds.
                                    CBPreferences.setIgnoreSuggestionIds("");
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            });
                }
            }
            if (saveSuggestions != null) {
                for (int i = 0; i < saveSuggestions.size(); i++) {
                    CBContactsRequests.saveSuggestion(saveSuggestions.get(i),
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    CBPreferences.setSavedSuggestionIds("");
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            });
                }
            }
            CBContactsRequests.getSuggestions(new Response.Listener<CBSuggestionsBean>() {
                @Override
                public void onResponse(final CBSuggestionsBean response) {
                    // Suggestions are stored on a separate thread, and the completion is counted
                    // only after they are saved, so a broadcast triggered here comes after the
                    // save.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CBSuggestionData.putSuggestions(response);
                            concurrentRequestComplete();
                        }
                    }).start();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("log.circleback", error.getClass().getName() + "Error getting suggestions: " + error.toString());
                    concurrentRequestComplete();
                }
            });
        } else {
            contactsWithUpdates = CBData.getInstance().getContactsForSIQCards().getCount();
            concurrentRequestComplete();
        }
    }

    /**
     * Synchronized because completions arrive both from the storage thread and from request
     * callbacks. Because the test is >=, a later standalone fetchSuggestions call, made when the
     * count is already at the total, sends the broadcast again.
     */
    private static synchronized void concurrentRequestComplete() {
        numRequests++;

        if (numRequests >= totalRequests) {
            fetchUpdatesComplete();
        }
    }
}
