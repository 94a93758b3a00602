package com.fenratix.circleback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.fenratix.circleback.bean.CBTokenBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.util.CBPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() {
        TestApp.reset();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void startWithNoAccountShowsOnboarding() {
        Activity screen = StartApp.launch();
        assertTrue(StartApp.describe(screen), screen instanceof OnboardingActivity);
    }

    @Test
    public void launcherRoutesByPermissionLoginAndWelcome() {
        assertEquals(ContactsAccessActivity.class.getName(), next());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals(OnboardingActivity.class.getName(), next());

        CBTokenBean token = new CBTokenBean();
        token.value = "t";
        CBAccountManager.loginSuccess(token, "jane@example.com", "secret1");
        assertEquals(WelcomeActivity.class.getName(), next());

        CBPreferences.saveWelcomeComplete(true);
        assertEquals(DashboardActivity.class.getName(), next());
    }

    private static String next() {
        Activity launcher = Robolectric.buildActivity(CircleBackActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        Intent started = shadowOf(launcher).getNextStartedActivity();
        return started.getComponent().getClassName();
    }
}
