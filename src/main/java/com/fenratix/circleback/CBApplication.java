package com.fenratix.circleback;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.fenratix.circleback.util.CBAlarmReceiver;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBBackupAlarmReceiver;
import com.fenratix.circleback.util.CBPreferences;

/**
 * The application: a static handle on the app context, the activity currently shown and whether
 * the app is in the foreground; at start it counts the session, sets the alarms and analytics.
 */
public class CBApplication extends Application {

    private static CBApplication instance;

    /** The activity last resumed, null once it is destroyed. */
    public static Activity mCurrentActivity;

    private static int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startedActivities = 0;
        mCurrentActivity = null;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }
        });

        CBPreferences.saveSessionCount();
        CBAlarmReceiver.resetAlarm(this);
        CBBackupAlarmReceiver.resetAlarm(this);
        CBAnalytics.getInstance();
        // Facebook's app events (AppEventsLogger in the screens) need the SDK initialized; it
        // reads the app id and client token from the manifest's meta-data.
        FacebookSdk.sdkInitialize(this);
    }

    public static CBApplication getInstance() {
        return instance;
    }

    public static Context context() {
        return instance.getApplicationContext();
    }

    /** True while at least one of the app's activities is started (visible). */
    public static boolean isForeground() {
        return startedActivities > 0;
    }

    public static void showToast(int resId) {
        Toast.makeText(instance, resId, Toast.LENGTH_SHORT).show();
    }
}
