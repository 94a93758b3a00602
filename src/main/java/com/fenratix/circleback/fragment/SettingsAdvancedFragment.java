/*
 * Builds the advanced settings screen from an XML preference resource. It has three groups, for
 * HTTP, sync and backup requests, each with an entry that opens its log activity and a switch
 * whose new value is written through CBPreferences. An app info group shows the version code and
 * the environment label. It uses the same custom layout and list padding as the About screen.
 */
package com.fenratix.circleback.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenratix.circleback.R;
import com.fenratix.circleback.SettingsBackupLogActivity;
import com.fenratix.circleback.SettingsLogActivity;
import com.fenratix.circleback.SettingsSyncLogActivity;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

public class SettingsAdvancedFragment extends PreferenceFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // fragment_settings must contain a ListView with android.R.id.list, which the padding step
        // below looks up.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        if (view != null) {
            ListView list = (ListView) view.findViewById(android.R.id.list);
            // Adds 16dp, converted to pixels, on the left and right only.
            list.setPadding(CBUtil.convertDpToPixels(16f, getActivity()), 0, CBUtil.convertDpToPixels(16f, getActivity()), 0);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initialize, which looks up every key from this resource.
        addPreferencesFromResource(R.xml.advanced_preference);

        initialize();
    }

    private void initialize() {
        findPreference("advanced").setTitle(CBFont.getMuseo700Font(R.string.http_requests));
        findPreference("advanced_sync").setTitle(CBFont.getMuseo700Font(R.string.sync_requests));
        findPreference("advanced_backup").setTitle(CBFont.getMuseo700Font(R.string.backup_requests));

        Preference findPreference = findPreference("logs");
        findPreference.setTitle(CBFont.getMuseo300Font(R.string.view_http_logs));
        findPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), SettingsLogActivity.class));
                return true;
            }
        });

        // The cast requires loghttprequest to be declared as a SwitchPreference in
        // advanced_preference, or it throws ClassCastException.
        SwitchPreference switchPreference = (SwitchPreference) findPreference("loghttprequest");
        switchPreference.setTitle(CBFont.getMuseo300Font(R.string.log_http_req));
        switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object flag) {
                // For a switch the new value arrives as a Boolean, so toString then parseBoolean
                // gives the same true or false. Returning true accepts the change, so the switch
                // also keeps its own new state.
                CBPreferences.saveLogHttpRequest(Boolean.parseBoolean(flag.toString()));
                return true;
            }
        });

        findPreference = findPreference("synclogs");
        findPreference.setTitle(CBFont.getMuseo300Font(R.string.view_sync_logs));
        findPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), SettingsSyncLogActivity.class));
                return true;
            }
        });

        // Same pattern as the HTTP switch, writing the sync logging flag.
        switchPreference = (SwitchPreference) findPreference("logsyncrequest");
        switchPreference.setTitle(CBFont.getMuseo300Font(R.string.log_sync_req));
        switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object flag) {
                CBPreferences.saveLogSyncRequest(Boolean.parseBoolean(flag.toString()));
                return true;
            }
        });

        findPreference = findPreference("backuplogs");
        findPreference.setTitle(CBFont.getMuseo300Font(R.string.view_backup_logs));
        findPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), SettingsBackupLogActivity.class));
                return true;
            }
        });

        // Same pattern again, for the backup logging flag.
        switchPreference = (SwitchPreference) findPreference("logbackuprequest");
        switchPreference.setTitle(CBFont.getMuseo300Font(R.string.log_backup_req));
        switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object flag) {
                CBPreferences.saveLogBackupRequest(Boolean.parseBoolean(flag.toString()));
                return true;
            }
        });

        findPreference("appInfo").setTitle(CBFont.getMuseo700Font(R.string.app_info));
        // Shows the version_code label followed by the number from CBUtil.getVersionCode.
        findPreference("version_code").setTitle(CBFont.getMuseo300Font(getString(R.string.version_code) + " " + CBUtil.getVersionCode()));

        // The environment label is fixed text appended to the string resource, not read from any
        // setting.
        findPreference("environment").setTitle(CBFont.getMuseo300Font(getString(R.string.environment) + " Prod"));
    }

}
