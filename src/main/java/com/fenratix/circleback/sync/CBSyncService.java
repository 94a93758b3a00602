/*
 * Gives the sync framework the binder of one CBSyncAdapter per process. The adapter is created
 * once, under a lock, in the first onCreate and shared by every later instance of the service.
 * onBind relies on onCreate having run first, which Android ensures.
 */
package com.fenratix.circleback.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class CBSyncService extends Service {

    private static final String TAG = "CBSyncService";
    private static final Object sSyncAdapterLock = new Object();
    private static CBSyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new CBSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
