/*
 * Shows three checkbox preferences for the default bubble and lets the user pick one of them at a
 * time. onCreate reads the stored order (0, 1 or 2), checks the matching box, records the choice
 * as an analytics super property and keeps its lower-cased label in oldChecked. Each box's change
 * listener accepts only a check: it unchecks the other two boxes, stores its own index and updates
 * oldChecked. An uncheck is rejected, so the chosen box stays checked.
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
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

public class SettingsDefaultBubbleFragment extends PreferenceFragment {

    /**
     * Lower-cased label of the current choice, set in onCreate and again by each listener when its
     * box is checked.
     */
    private String oldChecked;

    /**
     * Uses a custom layout and pads the preference list by 16 dp on the left and right, converted
     * to pixels for the screen density, with footer dividers turned off.
     */
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        if (view != null) {
            ListView lv = (ListView) view.findViewById(android.R.id.list);
            lv.setPadding(CBUtil.convertDpToPixels(
                    (float) 16, getActivity()), 0, CBUtil.convertDpToPixels((float) 16, getActivity()), 0);
            lv.setFooterDividersEnabled(false);
        }
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be inflated before the findPreference calls below, which would
        // otherwise find nothing to return.
        addPreferencesFromResource(R.xml.default_bubble_preference);

        // DEFAULT BUBBLE
		Preference defaultBubbleHeading = findPreference("default_bubble_heading");
        defaultBubbleHeading.setTitle(CBFont.getMuseo700Font(R.string.default_bubble_heading));

        final CheckBoxPreference chkMyContacts = (CheckBoxPreference) findPreference("my_contacts");
        chkMyContacts.setTitle(CBFont.getMuseo300Font(R.string.my_contacts));

        final CheckBoxPreference chkEmailCaptures = (CheckBoxPreference) findPreference("esc");
        chkEmailCaptures.setTitle(CBFont.getMuseo300Font(R.string.email_signatures));

        final CheckBoxPreference chkUpdates = (CheckBoxPreference) findPreference("updates");
        chkUpdates.setTitle(CBFont.getMuseo300Font(R.string.updates));


        // Order 0 maps to My Contacts, 1 to email signatures and 2 to updates, the same numbers
        // the listeners save. Any other value leaves the boxes as the XML set them and sets no
        // analytics property.
        if (CBPreferences.getDefaultBubbleOrder() == 0) {
            chkMyContacts.setChecked(true);
            chkEmailCaptures.setChecked(false);
            chkUpdates.setChecked(false);
            oldChecked = getString(R.string.my_contacts).toLowerCase();
            CBAnalytics.getInstance().setSuperProperties("default bubble", "My Contacts");
        }
        else if (CBPreferences.getDefaultBubbleOrder() == 1) {
            chkMyContacts.setChecked(false);
            chkEmailCaptures.setChecked(true);
            chkUpdates.setChecked(false);
            oldChecked = getString(R.string.email_signatures).toLowerCase();
            CBAnalytics.getInstance().setSuperProperties("default bubble", "Email Captures");
        }
        else if (CBPreferences.getDefaultBubbleOrder() == 2) {
            chkMyContacts.setChecked(false);
            chkEmailCaptures.setChecked(false);
            chkUpdates.setChecked(true);
            oldChecked = getString(R.string.updates).toLowerCase();
            CBAnalytics.getInstance().setSuperProperties("default bubble", "Updates");
        }
        chkMyContacts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference pref, Object newVal) {
                // Parsing the string form of newVal gives the requested checked state.
                boolean isChecked = Boolean.parseBoolean(newVal.toString());
                if (isChecked) {
                    // Both the default value and the current checked state of the other two boxes
                    // are set to false, so only this box remains checked.
                    chkEmailCaptures.setDefaultValue(!isChecked);
                    chkEmailCaptures.setChecked(!isChecked);
                    chkUpdates.setDefaultValue(!isChecked);
                    chkUpdates.setChecked(!isChecked);
                    CBPreferences.saveDefaultBubbleOrder(0);
                    oldChecked = getString(R.string.my_contacts).toLowerCase();
                    return true;
                }
                // Returning false rejects the uncheck, so tapping the checked box leaves it
                // checked and the stored order unchanged.
                return false;
            }

        });

        chkEmailCaptures.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference pref, Object newVal) {
                boolean isChecked = Boolean.parseBoolean(newVal.toString());
                if (isChecked) {
                    chkMyContacts.setDefaultValue(!isChecked);
                    chkMyContacts.setChecked(!isChecked);
                    chkUpdates.setDefaultValue(!isChecked);
                    chkUpdates.setChecked(!isChecked);
                    // Index 1 is the value onCreate reads back as the email-signature choice.
                    CBPreferences.saveDefaultBubbleOrder(1);
                    oldChecked = getString(R.string.email_signatures).toLowerCase();
                    return true;
                }
                return false;
            }

        });

        chkUpdates.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object newVal) {
                boolean isChecked = Boolean.parseBoolean(newVal.toString());
                if (isChecked) {
                    chkMyContacts.setDefaultValue(!isChecked);
                    chkMyContacts.setChecked(!isChecked);
                    chkEmailCaptures.setDefaultValue(!isChecked);
                    chkEmailCaptures.setChecked(!isChecked);
                    // Index 2 is the value onCreate reads back as the updates choice.
                    CBPreferences.saveDefaultBubbleOrder(2);
                    oldChecked = getString(R.string.updates).toLowerCase();
                    return true;
                }
                // As with the other boxes, an attempt to uncheck updates is refused and nothing is
                // saved.
                return false;
            }
        });

    }

}
