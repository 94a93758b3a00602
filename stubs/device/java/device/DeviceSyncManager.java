// Stand-in for the device's sync manager (the platform SyncManager). Under Robolectric,
// ContentResolver.requestSync only records the request; runRequestedSyncs() then does what the
// device would: binds each sync adapter service the manifest declares and runs one sync per
// recorded request for its accounts. Runs and tests call it after the app asked for a sync.
package device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class DeviceSyncManager {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private DeviceSyncManager() {
    }

    /**
     * Runs every sync requested since the last call, one after another on the adapter's own sync
     * thread, and waits for each to report it finished. Returns how many ran.
     */
    public static int runRequestedSyncs(Context context) {
        int runs = 0;
        Intent action = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(action, PackageManager.GET_META_DATA)) {
            String[] adapter = readAdapterXml(context, info.serviceInfo.metaData.getInt("android.content.SyncAdapter"));
            String accountType = adapter[0];
            String authority = adapter[1];
            for (Account account : AccountManager.get(context).getAccountsByType(accountType)) {
                ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority, true);
                while (status.syncRequests > 0) {
                    status.syncRequests--;
                    Bundle extras = status.syncExtras == null ? new Bundle() : status.syncExtras;
                    runSync(context, info.serviceInfo.name, account, authority, extras);
                    runs++;
                }
            }
        }
        return runs;
    }

    private static void runSync(Context context, String serviceClass, Account account, String authority, Bundle extras) {
        try {
            Intent intent = new Intent("android.content.SyncAdapter").setClassName(context, serviceClass);
            Service service = Robolectric.buildService(Class.forName(serviceClass).asSubclass(Service.class), intent)
                    .create().get();
            IBinder binder = service.onBind(intent);
            CountDownLatch finished = new CountDownLatch(1);
            // Sync adapters take starts from the system only, as the platform's SyncManager runs.
            int caller = Binder.getCallingUid();
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            try {
                ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                    @Override
                    public void sendHeartbeat() {
                    }

                    @Override
                    public void onFinished(SyncResult result) {
                        finished.countDown();
                    }
                }, authority, account, extras);
            } finally {
                ShadowBinder.setCallingUid(caller);
            }
            if (!finished.await(60, TimeUnit.SECONDS)) {
                throw new IllegalStateException("sync of " + account + " did not finish");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** accountType and contentAuthority of a sync-adapter XML resource. */
    private static String[] readAdapterXml(Context context, int resId) {
        try (XmlResourceParser xml = context.getResources().getXml(resId)) {
            int event;
            while ((event = xml.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "sync-adapter".equals(xml.getName())) {
                    return new String[]{xml.getAttributeValue(ANDROID_NS, "accountType"),
                            xml.getAttributeValue(ANDROID_NS, "contentAuthority")};
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no sync-adapter element in resource " + resId);
    }
}
