/*
 * Keeps one inexact daily alarm pointed at this receiver. resetAlarm either cancels that alarm or
 * schedules it, depending on the sync preference. When the alarm fires, onReceive does nothing
 * further unless a user is logged in.
 */
package com.fenratix.circleback.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenratix.circleback.core.CBAccountManager;

import java.util.Calendar;
import java.util.Random;

public class CBAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // An alarm that fires while no user is logged in returns here and does no other work.
        if (!CBAccountManager.isLogin()) {
            return;
        }
        CBPreferences.isSyncEnabled();

    }

    /**
     * Cancels the daily alarm when sync is enabled, otherwise schedules it for a random time early next day.
     */
    public static void resetAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        // Android 12 (API 31) and later require every PendingIntent to declare its mutability, so
        // FLAG_MUTABLE is added only on those versions.
        if (Build.VERSION.SDK_INT >= 31) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }
        // Request code 0 and the same explicit intent give back the same PendingIntent on every
        // call. That is what lets cancel match the scheduled alarm, and it makes a new schedule
        // replace the old alarm instead of adding a second one.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, CBAlarmReceiver.class), flag);
        if (CBPreferences.isSyncEnabled()) {
            alarmManager.cancel(pIntent);
            pIntent.cancel();
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // Seconds carry over from the current time, the hour is random in 0 to 4 and the
            // minute in 0 to 59. Example: at 15:30:12 with draws 3 and 17, the first trigger is
            // 03:17:12 on the next day.
            cal.set(Calendar.HOUR_OF_DAY, new Random().nextInt(5));
            cal.set(Calendar.MINUTE, new Random().nextInt(60));
            cal.add(Calendar.HOUR, 24);
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);
        }
    }
}
