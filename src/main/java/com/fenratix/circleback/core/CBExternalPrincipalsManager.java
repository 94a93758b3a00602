/*
 * Keeps one shared, lazily built manager that maps network codes to external principals and
 * decides whether a listener can be answered at once or needs a server request.
 * fetchExternalSources either calls the listener directly or starts a request whose reply is
 * handed to SigCapManager.INSTANCE before fetched() runs, so listeners learn only that data is
 * ready, not what it is. getProgress turns a status string into a percentage. sendNetworkStats
 * reports to analytics, for each network code it knows, whether the map holds a principal for it.
 * Network codes are plain ints used both as map keys and as arguments to
 * CBSigCapUtils.accountName.
 */
package com.fenratix.circleback.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.bean.CBExternalPrincipal;
import com.fenratix.circleback.bean.CBExternalPrincipalBean;
import com.fenratix.circleback.request.CBContactsRequests;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBSigCapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class CBExternalPrincipalsManager {

    /**
     * Created on the first getInstance call and reused after that; every caller of getInstance
     * shares its map.
     */
    public static CBExternalPrincipalsManager instance;

    /**
     * Callback for fetchExternalSources: fetched() runs after a cache hit or a successful reply,
     * and error() runs after a failed request that is not a 401.
     */
    public interface ResponseListener {
        void fetched();
        void error();
    }

    // Add new networks here
    public static final int NETWORK_GMAIL = 10;
    /**
     * These codes are the keys of mPrincipals and of the analytics checks below, so each value
     * must stay distinct, or two networks would share one map entry.
     */
    public static final int NETWORK_TWITTER = 40;
    public static final int NETWORK_YAHOO = 50;
    public static final int NETWORK_OUTLOOK = 190;
    public static final int NETWORK_EMAILSCAN = 200;
    public static final int NETWORK_EXCHANGE = 260;
    public static final int NETWORK_EMAILSCAN_EXCHANGE = 280;
    public static final int NETWORK_MICROSOFT = 320;
    public static final int NETWORK_EMAILSCAN_MICROSOFT = 330;

    public static final int NETWORK_NEW = 1000;

    /**
     * Groups of network codes; sendNetworkStats walks GMAIL, EXCHANGE and MICROSOFT and reports
     * each code in them under a key built from its account name. SCAN and SCAN_CONTEXT are
     * LinkedHashMaps, so iterating them follows insertion order.
     */
    public static ArrayList<Integer> GMAIL = new ArrayList<>();
    public static ArrayList<Integer> EMAILSCAN = new ArrayList<>();
    public static LinkedHashMap<Integer, Integer> SCAN = new LinkedHashMap<>();
    public static LinkedHashMap<Integer, String> SCAN_CONTEXT = new LinkedHashMap<>();
    public static ArrayList<Integer> EXCHANGE = new ArrayList<>();
    public static ArrayList<Integer> EMAILSCANEXCHANGE = new ArrayList<>();
    public static ArrayList<Integer> MICROSOFT = new ArrayList<>();
    public static ArrayList<Integer> EMAILSCANMICROSOFT = new ArrayList<>();

    public static final int STATUS_NEED_LOGIN = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_REAUTH = 2;
    public static final int STATUS_REMOVE = 3;

    /**
     * Principals keyed by network code, holding one entry per code, so a later put for the same
     * code replaces the earlier one. Whether it is empty decides if fetchExternalSources goes to
     * the server.
     */
    private final HashMap<Integer, CBExternalPrincipal> mPrincipals;

    public CBExternalPrincipalsManager() {
        mPrincipals = new HashMap<Integer, CBExternalPrincipal>();
    }

    public static CBExternalPrincipalsManager getInstance() {
        if (instance == null) {
            instance = new CBExternalPrincipalsManager();
        }
        return instance;
    }

    /**
     * Example: "Merging" returns 40. Matching is exact and case-sensitive, so "merging" or any
     * unknown status returns 0, and a null status throws NullPointerException from the string
     * switch.
     */
    public static int getProgress(String status) {
        // Maps a flashback status to a progress percentage
        switch (status) {
            case "Starting":
                return 10;
            case "Retrieving":
                return 20;
            case "Merging":
                return 40;
            case "Saving":
                return 50;
            case "PostProcessing":
                return 70;
            case "Complete":
                return 100;
            default:
                return 0;
        }
    }

    /**
     * Only read here, by sendNetworkStats, which sends it as the reauth count; it stays 0 until
     * something assigns it.
     */
    public int totalReAuthCount = 0;

    /**
     * Returns the cached principals when any are held and forceRefresh is false; an empty map
     * always goes to the server. On error, a 401 ends without calling the listener, so a caller
     * can wait forever; an error with no networkResponse (no HTTP reply at all) calls error().
     */
    public void fetchExternalSources(final boolean forceRefresh, final ResponseListener listener) {
        if (mPrincipals != null && !mPrincipals.isEmpty() && !forceRefresh) {
            listener.fetched();
        } else {
            // The reply's list goes to SigCapManager.INSTANCE.savePrincipals; this method itself
            // does not write mPrincipals.
            CBContactsRequests.getExternalPrincipals(new Response.Listener<CBExternalPrincipalBean>() {
                @Override
                public void onResponse(CBExternalPrincipalBean response) {
                    List<CBExternalPrincipal> principals = response.externalPrincipals;
                    // Saving comes before fetched(), so a listener that reads saved principals in
                    // its callback sees the new list.
                    SigCapManager.INSTANCE.savePrincipals(principals);
                    listener.fetched();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        // Example: a 500 reply calls error(), while a 401 returns with no callback
                        // at all.
                        if (statusCode != 401) {
                            listener.error();
                        }
                    } else {
                        listener.error();
                    }
                }
            });
        }
    }

    /**
     * Returns null when no principal is held for that code, as HashMap.get does.
     */
    public CBExternalPrincipal getNetworkPrincipal(int network) {
        return mPrincipals.get(network);
    }

    /**
     * Returns a fresh list of the map's values in HashMap iteration order, which is not sorted by
     * network code. Adding to or removing from the list leaves the map unchanged.
     */
    public List<CBExternalPrincipal> getPrincipalList() {
        return new ArrayList<>(mPrincipals.values());
    }

    /**
     * Sets identity params on the shared CBAnalytics instance: first the connected and reauth
     * counts as strings, then "Yes" or "No" per network. Outlook, Twitter and Yahoo use fixed
     * keys, while listed codes get keys from CBSigCapUtils.accountName.
     */
    private void sendNetworkStats() {
        // Example: three principals held sends "3"; the count is of map entries, one per network
        // code.
        CBAnalytics.getInstance().addIdentityParams("AppCount - Connected Networks", mPrincipals.size() + "");

        CBAnalytics.getInstance().addIdentityParams("AppCount - Reauth Networks", totalReAuthCount + "");

        for (int c : GMAIL) {
            if (mPrincipals.containsKey(c)) {
                CBAnalytics.getInstance().addIdentityParams("Network " + CBSigCapUtils.accountName(c) + " Connected", "Yes");
            } else {
                CBAnalytics.getInstance().addIdentityParams("Network " + CBSigCapUtils.accountName(c) + " Connected", "No");
            }
        }

        if (mPrincipals.containsKey(NETWORK_OUTLOOK)) {
            CBAnalytics.getInstance().addIdentityParams("Network Outlook Connected", "Yes");
        } else {
            CBAnalytics.getInstance().addIdentityParams("Network Outlook Connected", "No");
        }

        if (mPrincipals.containsKey(NETWORK_TWITTER)) {
            CBAnalytics.getInstance().addIdentityParams("Network Twitter Connected", "Yes");
        } else {
            CBAnalytics.getInstance().addIdentityParams("Network Twitter Connected", "No");
        }

        if (mPrincipals.containsKey(NETWORK_YAHOO)) {
            CBAnalytics.getInstance().addIdentityParams("Network Yahoo Connected", "Yes");
        } else {
            CBAnalytics.getInstance().addIdentityParams("Network Yahoo Connected", "No");
        }

        for (int c : EXCHANGE) {
            if (mPrincipals.containsKey(c)) {
                CBAnalytics.getInstance().addIdentityParams("Network " + CBSigCapUtils.accountName(c) + " Connected", "Yes");
            } else {
                CBAnalytics.getInstance().addIdentityParams("Network " + CBSigCapUtils.accountName(c) + " Connected", "No");
            }
        }

        for (int c : MICROSOFT) {
            if (mPrincipals.containsKey(c)) {
                CBAnalytics.getInstance().addIdentityParams("Network " + CBSigCapUtils.accountName(c) + " Connected", "Yes");
            } else {
                CBAnalytics.getInstance().addIdentityParams("Network " + CBSigCapUtils.accountName(c) + " Connected", "No");
            }
        }
    }
}
