package com.fenratix.circleback;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.util.CBPreferences;

/**
 * The launcher: routes to the contacts-permission screen, onboarding, first-run setup or the
 * dashboard, then finishes.
 */
public class CircleBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Class<? extends Activity> next;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            next = ContactsAccessActivity.class;
        } else if (!CBAccountManager.isLogin()) {
            next = OnboardingActivity.class;
        } else if (!CBPreferences.isWelcomeComplete()) {
            next = WelcomeActivity.class;
        } else {
            next = DashboardActivity.class;
        }
        startActivity(new Intent(this, next));
        finish();
    }
}
