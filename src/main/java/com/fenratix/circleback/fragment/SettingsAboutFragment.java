/*
 * Builds the About screen from an XML preference resource. Each entry gets a styled title, and
 * clickable entries open a web page, the what's-new dialog or the terms and privacy screen. A
 * hidden entry counts quick taps; the tenth enables advanced settings in stored preferences, sets
 * the host's result to OK and raises a flag. The flag is saved in instance state so a recreated
 * fragment sets the OK result again. When the fragment is destroyed for good with the flag raised,
 * the host activity finishes.
 */
package com.fenratix.circleback.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.fenratix.circleback.R;
import com.fenratix.circleback.TermsAndPrivacyPolicyActivity;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.fenratix.circleback.widgets.CBWhatsNewDialog;

public class SettingsAboutFragment extends PreferenceFragment {

    /**
     * Number of taps on the hidden entry in the current burst.
     */
    private int count = 0;
    /**
     * Time of the previous hidden-entry tap in milliseconds, or -1 before any tap.
     */
    private long mLastTimeStamp = -1;
    /**
     * Raised once advanced settings are enabled. It drives the activity result here and in
     * onCreate, and the finishing in onDestroy.
     */
    private boolean isSettingsUpdated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        if (view != null) {
            // A custom layout for a PreferenceFragment must hold a ListView with
            // android.R.id.list, which this lookup relies on.
            ListView list = (ListView) view.findViewById(android.R.id.list);
            // Adds 16dp, converted to pixels, on the left and right only; top and bottom padding
            // are zero.
            list.setPadding(CBUtil.convertDpToPixels(16f, getActivity()), 0, CBUtil.convertDpToPixels(16f, getActivity()), 0);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result set before a configuration change would otherwise be lost with the old
        // activity, so it is set again on the new one.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isSettingsUpdated")) {
            isSettingsUpdated = true;
            getActivity().setResult(Activity.RESULT_OK);
        }
        // Must run before initialize, because every findPreference key below comes from this
        // resource.
        addPreferencesFromResource(R.xml.about_preference);

        initialize();
    }

    private void initialize() {
        // The title is the uppercased app_version label followed by the version from CBUtil, in
        // the 700 weight.
        findPreference("appVersion").setTitle(CBFont.getMuseo700Font(getString(R.string.app_version).toUpperCase()+ " "+ CBUtil.getVersion()));
        findPreference("hidden").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Ten taps, each within a second of the previous one, enable the advanced settings
                count = mLastTimeStamp != -1 && (System.currentTimeMillis() - mLastTimeStamp >= 1000L) ? 1 : count + 1;
                // The stored time is what the next tap is compared with. For example, taps at 0,
                // 400 and 1600 ms give counts 1, 2 and then 1 again, because the last gap is 1200
                // ms.
                mLastTimeStamp = count == 0 ? -1 : System.currentTimeMillis();

                // Only an exact count of 10 triggers this. Further quick taps reach 11, 12 and so
                // on without repeating it, while a fresh burst reaching 10 repeats it.
                if (count == 10) {
                    isSettingsUpdated = true;
                    getActivity().setResult(Activity.RESULT_OK);
                    CBPreferences.saveAdvanceSettingsEnabled(true);
                    Toast.makeText(getActivity(), getString(R.string.advanced_settings_enabled), Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        // One local variable is reused for each entry below; each lookup assumes its key exists in
        // about_preference.
        Preference findPreference = findPreference("app_status");
        findPreference.setTitle(CBFont.getMuseo300Font(R.string.see_whats_new));
        findPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                CBWhatsNewDialog.show(getActivity());
                return true;
            }
        });

        findPreference("checkusout").setTitle(CBFont.getMuseo700Font(R.string.check_us_out));

        findPreference = findPreference("facebook");
        findPreference.setIcon(R.drawable.about_facebook);
        findPreference.setTitle(CBFont.getMuseo300Font(R.string.facebook));
        findPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each social entry passes its fixed address to redirectToUrl, which falls back to
                // a toast if nothing can open it.
                redirectToUrl("https://www.facebook.com/examplecompany");
                return true;
            }
        });

        findPreference = findPreference("twitter");
        findPreference.setTitle(CBFont.getMuseo300Font(R.string.twitter));
        findPreference.setIcon(R.drawable.about_twitter);
        findPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                redirectToUrl("https://www.twitter.com/examplecompany");
                return true;
            }
        });

        findPreference = findPreference("linkedin");
        findPreference.setTitle(CBFont.getMuseo300Font(R.string.linkedin));
        findPreference.setIcon(R.drawable.about_linkedin);
        findPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                redirectToUrl("https://www.linkedin.com/company/examplecompany");
                return true;
            }
        });

        findPreference = findPreference("google");
        findPreference.setTitle(CBFont.getMuseo300Font(R.string.google));
        findPreference.setIcon(R.drawable.about_google);
        findPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                redirectToUrl("https://plus.google.com/+ExampleCompany/about");
                return true;
            }
        });

        findPreference = findPreference("circleback");
        findPreference.setTitle(CBFont.getMuseo300Font(R.string.circleback));
        findPreference.setIcon(R.drawable.about_cb);
        findPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                redirectToUrl("https://www.company.example");
                return true;
            }
        });

        // Section headers use the 700 weight and the entries under them the 300 weight.
        findPreference("legal").setTitle(CBFont.getMuseo700Font(R.string.legal));

        findPreference = findPreference("legal_policy");
        findPreference.setTitle(CBFont.getMuseo300Font(R.string.legal_privacy));
        findPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                redirectToTermsAndConditions();
                return true;
            }
        });
    }

    private void redirectToUrl(String url) {
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // resolveActivity checks that some app can handle the link first, because startActivity
        // would throw if none could.
        if (browser.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(browser);
        } else {
            Toast.makeText(getActivity(), CBFont.getMuseo300Font(R.string.no_activity_found), Toast.LENGTH_SHORT).show();
        }
    }

    private void redirectToTermsAndConditions() {
        Intent intent = new Intent(getActivity(), TermsAndPrivacyPolicyActivity.class);
        // The extra's key and value both come from string resources, so the receiving activity
        // must read it with the same key string.
        intent.putExtra(getString(R.string.action), getString(R.string.policy));
        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the flag after recreation.
        outState.putBoolean("isSettingsUpdated", isSettingsUpdated);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only after advanced settings were enabled here, and not for a configuration change: the
        // host holds RESULT_OK, so its caller can react, and is finished.
        if (isSettingsUpdated && !getActivity().isChangingConfigurations()) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }
}
