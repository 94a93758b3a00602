package com.fenratix.circleback;

import android.app.Activity;

/**
 * Base of the app's framework-Activity screens. CBApplication keeps track of the current and
 * foreground activity; CBAccountManager sends a CBActivity back to onboarding when the session ends.
 */
public abstract class CBActivity extends Activity {
}
