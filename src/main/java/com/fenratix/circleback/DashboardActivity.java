package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenratix.circleback.contactListing.groups.creation.GroupManager;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.fragment.DashboardAllContactsFragment;
import com.fenratix.circleback.fragment.DashboardDupsFragment;
import com.fenratix.circleback.fragment.DashboardMissingFragment;
import com.fenratix.circleback.fragment.DashboardSigCapFragment;
import com.fenratix.circleback.fragment.DashboardUpdatesFragment;
import com.fenratix.circleback.fragment.PersonalInformationFragment;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.widgets.CBWhatsNewDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in home screen. A pager of five "bubbles" (my contacts, email captures, updates,
 * duplicates, missing information) opens on the bubble chosen in the default-bubble setting. The
 * user's own card (PersonalInformationFragment) slides up from the bottom, and the overflow menu
 * leads to Settings, whose logout result is carried out here.
 */
public class DashboardActivity extends CBActivity {

    /**
     * Page positions. The first three equal the values CBPreferences.saveDefaultBubbleOrder stores
     * (0 My Contacts, 1 Email Captures, 2 Updates), so the stored order is the starting page.
     */
    public static final int PAGE_MY_CONTACTS = 0;
    public static final int PAGE_EMAIL_CAPTURES = 1;
    public static final int PAGE_UPDATES = 2;
    public static final int PAGE_DUPLICATES = 3;
    public static final int PAGE_MISSING = 4;
    private static final int PAGE_COUNT = 5;

    private static final int REQUEST_SETTINGS = 1;
    private static final int MENU_SETTINGS = 1;
    private static final String TAG_PERSONAL_INFORMATION = "personal_information";

    /**
     * The bubble pager. The page fragments read getCurrentItem() to decide whether a tap opens
     * their screen or only scrolls to them, and call setCurrentItem(index, true) for the latter.
     */
    public ViewPager pager;

    /**
     * Set when the screen goes to the background, so the counts are redrawn when it comes back.
     */
    private boolean pagesStale = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(CBFont.forActionBar(R.string.app_name));
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new DashboardPagerAdapter(getFragmentManager()));
        // All five pages stay alive, so each one keeps listening for fetch broadcasts.
        pager.setOffscreenPageLimit(PAGE_COUNT - 1);

        if (savedInstanceState == null) {
            pager.setCurrentItem(getDefaultPage(), false);

            // The groups of the account: uploads groups made offline, brings the server's groups,
            // their contacts and the shared contacts, and makes the default groups on first use.
            GroupManager.INSTANCE.fetchGroups(null);

            // Contacts added, edited or deleted offline go to the server.
            CBCrudManager.INSTANCE.syncContactsToServer();

            // The user's own card, in the overlay container above the pager. A restored activity
            // gets it back from the fragment manager.
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PersonalInformationFragment(), TAG_PERSONAL_INFORMATION)
                    .commit();

            // Shown once per install; the close button is hidden on the dashboard.
            if (CBPreferences.getWhatsNew()) {
                CBPreferences.saveWhatsNew();
                CBWhatsNewDialog.show(this);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The card's view exists only once the fragment has reached the activity-created state.
        // updateUi() only appends rows, so it runs once per view; the fragment rebuilds itself
        // after MyContactActivity returns.
        PersonalInformationFragment personalInformation = (PersonalInformationFragment)
                getFragmentManager().findFragmentByTag(TAG_PERSONAL_INFORMATION);
        if (personalInformation != null && personalInformation.getView() != null) {
            personalInformation.updateUi();
            personalInformation.appear();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pagesStale) {
            pagesStale = false;
            updateUI();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        pagesStale = true;
    }

    /**
     * Redraws the counts of the bubbles. The pages read their counts when their views are built,
     * so the adapter hands out fresh page fragments for them (see getItemPosition). The
     * email-captures page is kept: it redraws itself before calling this method when its accounts
     * have been fetched, and a new instance would start another fetch.
     */
    public void updateUI() {
        if (pager == null) {
            return;
        }
        // Posted, so the pages are never swapped while the fragment manager is dispatching a
        // lifecycle call or a network callback is still running on a page.
        pager.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed() && pager.getAdapter() != null) {
                    pager.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, CBFont.getMuseo500Font(R.string.settings))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            JSONObject params = new JSONObject();
            try {
                params.put("type", "settings");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CBAnalytics.getInstance().addMixpanelWithParam("Dashboard tap", params);

            // Settings reports a logout through its result (isLogout), see onActivityResult.
            startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK
                && data != null && data.getBooleanExtra("isLogout", false)) {
            // SettingsFragment only asks for the logout; the session and local data are cleared
            // here, and the app restarts at onboarding in a fresh task.
            CBAccountManager.doLogout(true);
            Intent intent = new Intent(this, OnboardingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The page of the stored default bubble. Values outside the pager fall back to Updates, the
     * preference's own default.
     */
    private int getDefaultPage() {
        int order = CBPreferences.getDefaultBubbleOrder();
        if (order < 0 || order >= PAGE_COUNT) {
            return PAGE_UPDATES;
        }
        return order;
    }

    private static class DashboardPagerAdapter extends FragmentStatePagerAdapter {

        DashboardPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its own position, which it compares with the pager's current item.
            switch (position) {
                case PAGE_MY_CONTACTS:
                    return DashboardAllContactsFragment.newInstance(position);
                case PAGE_EMAIL_CAPTURES:
                    return DashboardSigCapFragment.newInstance(position);
                case PAGE_UPDATES:
                    return DashboardUpdatesFragment.newInstance(position);
                case PAGE_DUPLICATES:
                    return DashboardDupsFragment.newInstance(position);
                default:
                    return DashboardMissingFragment.newInstance(position);
            }
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        /**
         * On notifyDataSetChanged every page except email captures is destroyed and built again
         * from getItem, which redraws its counts.
         */
        @Override
        public int getItemPosition(Object object) {
            if (object instanceof DashboardSigCapFragment) {
                return POSITION_UNCHANGED;
            }
            return POSITION_NONE;
        }
    }
}
