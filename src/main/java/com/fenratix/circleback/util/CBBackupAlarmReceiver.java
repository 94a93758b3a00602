/*
 * Schedules a repeating alarm for this receiver and runs a contact backup each time it fires.
 * onReceive needs a logged-in user and the contacts read permission. It then runs
 * CBBackupManager's backup on a new thread and saves the finished backup through CBDataManager,
 * with the current user's email attached.
 */
package com.fenratix.circleback.util;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.core.CBBackupManager;
import com.fenratix.circleback.data.CBDataManager;

import java.util.Calendar;
import java.util.Random;

/**
 * This alarm receiver runs a contact backup when its scheduled alarm fires.
 */

public class CBBackupAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!CBAccountManager.isLogin())
            return;

        // If READ_CONTACTS has not been granted, the alarm does nothing.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // onReceive runs on the main thread, so the backup is handed to a thread of its own.
            new Thread(new Runnable() {
                public void run() {

                    CBBackupManager.getInstance().backup(new CBBackupManager.BackupListener() {
                        @Override
                        public void onComplete(CBBackup.Backup backup) {
                            // The email is stamped onto the result before saving, which ties each
                            // saved backup to the user logged in when the backup completed.
                            backup.userEmail = CBPreferences.getLoginUser();
                            CBDataManager.INSTANCE.saveBackup(backup);
                        }

                        @Override
                        public void onFailed() {

                        }
                    }, true);

                }
            }).start();
        }
    }

    public static void resetAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 31) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }
        // The same PendingIntent comes back on every call, so the new alarm replaces any earlier
        // one for this receiver.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, CBBackupAlarmReceiver.class), flag);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // The hour is random in 0 to 4 and the minute in 0 to 59, with the seconds carried over
        // from now, before the time is moved one day ahead.
        cal.set(Calendar.HOUR_OF_DAY, new Random().nextInt(5));
        cal.set(Calendar.MINUTE, new Random().nextInt(60));
        cal.add(Calendar.HOUR, 24);
        // Calendar numbers Sunday 1 through Saturday 7, so adding 7 minus the day moves forward to
        // Saturday. A Wednesday (4) gets 3 days added, and a Saturday stays where it is.
        cal.add(Calendar.DAY_OF_WEEK, 7 - cal.get(Calendar.DAY_OF_WEEK));
        // Only the first trigger is placed on that Saturday; INTERVAL_DAY makes later triggers
        // about one day apart.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);
    }
}
