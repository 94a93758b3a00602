/*
 * Shows an email-notification settings screen whose state lives on a server as a frequency in
 * days: 0 means off, 1 daily and 7 weekly. onCreate starts a fetch, and its callback sets the
 * switch and two checkboxes from the returned frequency. Each user change sends a new frequency
 * through putSIQNotificationConfig. When that succeeds it fetches again, so the screen is redrawn
 * from the server's answer rather than from the local click. One progress dialog field is shared
 * by the fetch and the update and is cleared when a request ends.
 */
package com.fenratix.circleback.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.R;
import com.fenratix.circleback.bean.CBSIQNotificationBean;
import com.fenratix.circleback.request.CBAccountRequests;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;

public class SettingsNotificationPreferencesFragment extends PreferenceFragment {

    /**
     * Frequency last returned by the server; it starts at 7 and is replaced only in the fetch
     * callback.
     */
    private int current_days = 7;
    private SwitchPreference email_notification = null;
    private CheckBoxPreference daily_preference = null;
    private CheckBoxPreference weekly_preference = null;
    /**
     * Progress dialog shared by fetch and update; null means none is tracked, which is what lets
     * getSIQNotificationConfig reuse the dialog an update left showing.
     */
    private ProgressDialog pDialog = null;

    /*
         * (non-Javadoc)
         * 
         * @see
         * android.app.Fragment#onCreateView(android.view.LayoutInflater,
         * android.view.ViewGroup, android.os.Bundle)
         */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container,
                false);

        if (view != null) {

            ListView list_view = (ListView) view
                    .findViewById(android.R.id.list);

            // Adds 16dp of horizontal padding on both sides of the preference list, converted to
            // pixels for this device.
            list_view.setPadding(CBUtil.convertDpToPixels(16.0F,
                    getActivity()), 0, CBUtil.convertDpToPixels(16.0F,
                    getActivity()), 0);

            list_view.setFooterDividersEnabled(false);
        }


        return view;
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The request starts before the preferences below exist; its callback uses the fields
        // assigned later in this method.
        getSIQNotificationConfig();

        addPreferencesFromResource(R.xml.notification_preference);

        Preference notification_preferences = findPreference("notification_preferences");
        notification_preferences.setTitle(CBFont.getMuseo700Font(R.string.contact_update_notification));


        Preference notification_preferences_time = findPreference("notification_preferences_time");
        notification_preferences_time.setTitle(CBFont.getMuseo700Font(R.string.send_these_notifications));

        Preference pre_txt_below_notification = findPreference("txt_below_notification");
        pre_txt_below_notification.setSummary(CBFont.getMuseo500Font(R.string.txt_below_notifiaction_settings));

        email_notification = (SwitchPreference) findPreference("email_notification");
        email_notification.setTitle(CBFont.getMuseo300Font(R.string.email_notifications));

        daily_preference = (CheckBoxPreference) findPreference("notification_daily");
        daily_preference.setTitle(CBFont.getMuseo300Font(R.string.daily));

        weekly_preference = (CheckBoxPreference) findPreference("notification_weekly");
        weekly_preference.setTitle(CBFont.getMuseo300Font(R.string.weekly));

        email_notification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference arg0, Object arg1) {

                // newValue is the switch's proposed state: on sends 7 (weekly), off sends 0.
                // Returning true lets the switch flip now; the refetch then sets the final state.
                boolean bl_select = Boolean.parseBoolean(arg1.toString());

                if (bl_select) {
                    putSIQNotificationConfig(7);
                } else
                    putSIQNotificationConfig(0);

                return true;
            }
        });


        daily_preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The click listener runs after the checkbox has toggled, so isChecked is the new
                // state: checking daily sends 1, and unchecking it sends 7, falling back to
                // weekly.
                boolean bl_select = daily_preference.isChecked();

                if (bl_select) {
                    putSIQNotificationConfig(1);
                } else
                    putSIQNotificationConfig(7);

                return true;
            }
        });

        weekly_preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Mirror of the daily rule: checking weekly sends 7, and unchecking it sends 1.
                boolean bl_select = weekly_preference.isChecked();

                if (bl_select) {
                    putSIQNotificationConfig(7);
                } else
                    putSIQNotificationConfig(1);

                return true;
            }
        });
    }

    private void getSIQNotificationConfig() {
        if (pDialog == null) {
            // The dialog is indeterminate and cannot be cancelled, so the screen stays blocked
            // until a callback dismisses it.
            pDialog = ProgressDialog.show(getActivity(), "", "Loading...", false, false);
        }
        CBAccountRequests.getSIQNotificationConfig(new Response.Listener<CBSIQNotificationBean>() {

            @Override
            public void onResponse(CBSIQNotificationBean result) {
                // Dismisses only while the fragment still has an activity; pDialog is cleared
                // either way so the next request can show a fresh dialog.
                if (pDialog != null && pDialog.isShowing() && getActivity() != null) {
                    pDialog.dismiss();
                }
                pDialog = null;
                if (result != null) {
                    current_days = result.notificationFrequencyInDays;

                    // Each case sets the checked and default values of all three widgets. 0 clears
                    // both checkboxes and disables them, 1 checks daily only, and 7 checks weekly
                    // only. Any other value leaves the widgets unchanged.
                    switch (current_days) {
                        case 0:
                            email_notification.setChecked(false);
                            email_notification.setDefaultValue(false);
                            weekly_preference.setDefaultValue(false);
                            weekly_preference.setChecked(false);
                            daily_preference.setDefaultValue(false);
                            daily_preference.setChecked(false);
                            daily_preference.setEnabled(false);
                            weekly_preference.setEnabled(false);

                            break;
                        case 1:
                            daily_preference.setEnabled(true);
                            weekly_preference.setEnabled(true);

                            email_notification.setChecked(true);
                            email_notification.setDefaultValue(true);
                            daily_preference.setDefaultValue(true);
                            daily_preference.setChecked(true);
                            weekly_preference.setDefaultValue(false);
                            weekly_preference.setChecked(false);
                            break;
                        case 7:
                            daily_preference.setEnabled(true);
                            weekly_preference.setEnabled(true);

                            email_notification.setChecked(true);
                            email_notification.setDefaultValue(true);
                            daily_preference.setDefaultValue(false);
                            daily_preference.setChecked(false);
                            weekly_preference.setDefaultValue(true);
                            weekly_preference.setChecked(true);
                            break;

                        default:
                            break;
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (pDialog != null && pDialog.isShowing() && getActivity() != null) {
                    pDialog.dismiss();
                }
                // On a failed fetch the widgets keep whatever state they already had.
                pDialog = null;
            }
        });
    }

    private void putSIQNotificationConfig(int notification_frequency) {
        // Shows a dialog even if pDialog is already set, replacing the reference.
        pDialog = ProgressDialog.show(getActivity(), "", "Loading...", false, false);
        CBAccountRequests.putSIQNotificationConfig(notification_frequency, new Response.Listener<CBSIQNotificationBean>() {

            @Override
            public void onResponse(CBSIQNotificationBean result) {
                // Ignores the returned bean and refetches. The dialog stays up, so
                // getSIQNotificationConfig reuses it instead of opening a second one.
                getSIQNotificationConfig();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // No refetch happens after a failed update, so the preferences keep the state the
                // user's change gave them. pDialog is nulled only if it was still showing.
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                    pDialog = null;
                }

            }
        });
    }
}
