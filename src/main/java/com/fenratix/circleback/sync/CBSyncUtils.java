package com.fenratix.circleback.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.fenratix.circleback.CBApplication;
import com.fenratix.circleback.core.CBAccountManager;

/**
 * Starts the address book sync that CBSyncAdapter performs.
 */
public final class CBSyncUtils {

    private CBSyncUtils() {
    }

    /**
     * Asks the system to run the sync adapter now for every CircleBack account ("com.fenratix")
     * on the contacts authority. The request is manual and expedited, so it runs even when
     * automatic sync is off. Without a CircleBack account, which exists only while sync is set up,
     * nothing is requested. Repeated requests before the sync starts are merged by the system.
     */
    public static void requestSync() {
        Context context = CBApplication.context();
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(CBAccountManager.ACCOUNT_TYPE);
        if (accounts == null || accounts.length == 0) {
            Log.d("log.circleback", "No sync account, sync not requested");
            return;
        }

        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        for (Account account : accounts) {
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
        }
    }
}
