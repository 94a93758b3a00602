/*
 * Shows a two-checkbox sort-order setting for the contact list and keeps the boxes mutually
 * exclusive. A checked first-name-first box is saved through CBPreferences as 0, and a checked
 * last-name-first box as 1. Each box's change listener sets the other box to the opposite state
 * before saving.
 */
package com.fenratix.circleback.fragment;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenratix.circleback.R;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

public class SettingsSortOrderFragment extends PreferenceFragment {
    
    /* (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        if (view != null) {

            ListView list_view = (ListView) view.findViewById(android.R.id.list);

            // Adds 16dp of left and right padding to the list, converted to pixels for this
            // device.
            list_view.setPadding(CBUtil.convertDpToPixels(16.0F, getActivity()), 0, CBUtil.convertDpToPixels(16.0F, getActivity()), 0);

            list_view.setFooterDividersEnabled(false);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        
        addPreferencesFromResource(R.xml.sort_order_preference);

        Preference pre_all_contacts_sort = findPreference("all_contacts_sort");
        pre_all_contacts_sort.setTitle(CBFont.getMuseo700Font(R.string.all_contacts_list));

        final CheckBoxPreference chkAscending = (CheckBoxPreference) findPreference("sort_a_z");
        chkAscending.setTitle(CBFont.getMuseo300Font(R.string.first_name_last_name));

        final CheckBoxPreference chkDescending = (CheckBoxPreference) findPreference("sort_z_a");
        chkDescending.setTitle(CBFont.getMuseo300Font(R.string.last_name_first_name));


        chkAscending.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                boolean bl_select = Boolean.parseBoolean(newValue.toString());

                // Checking sort_a_z unchecks sort_z_a and saves 0; unchecking it checks sort_z_a
                // and saves 1. Calling setChecked directly does not fire the other box's change
                // listener, so the two listeners do not loop.
                chkDescending.setDefaultValue(!bl_select);
                chkDescending.setChecked(!bl_select);

                CBPreferences.saveContactSortOrder(bl_select ? 0 : 1);
                return true;
            }
        });


        chkDescending.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                boolean bl_select = Boolean.parseBoolean(newValue.toString());

                // Mirror rule: checking sort_z_a unchecks sort_a_z and saves 1, and unchecking it
                // saves 0.
                chkAscending.setDefaultValue(!bl_select);
                chkAscending.setChecked(!bl_select);

                CBPreferences.saveContactSortOrder(bl_select ? 1 : 0);
                return true;
            }
        });
    }

}
