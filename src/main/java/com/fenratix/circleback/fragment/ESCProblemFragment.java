/*
 * Shows a two-entry preference list, loaded from XML, whose entries open other activities for the
 * contact the hosting activity was started with. The view is inflated from a settings layout with
 * side padding on the list. Preferences are added in onActivityCreated, and each click forwards
 * the contact id to the target activity.
 */
package com.fenratix.circleback.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenratix.circleback.ESCNotContactActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.SigCapEditActivity;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;

public class ESCProblemFragment  extends PreferenceFragment {

    private ListView list = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        if (v != null) {
            list = (ListView) v.findViewById(android.R.id.list);
            // 16dp is converted to pixels for the current display density and applied left and
            // right only; top and bottom stay at zero.
            list.setPadding(CBUtil.convertDpToPixels(16f, getActivity()), 0, CBUtil.convertDpToPixels(16f, getActivity()), 0);
        }

        return v;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the activity exists, since initialize and both redirects rely on
        // getActivity().
        initialize();
    }

    private void initialize(){
        addPreferencesFromResource(R.xml.preference_esc_problem);

        // The keys must match those in preference_esc_problem, since findPreference returns null
        // for an unknown key and the setTitle call would then throw.
        final Preference editSig = findPreference("pref_esc_incorrect");
        editSig.setTitle(CBFont.getMuseo300Font(R.string.pref_esc_incorrect_title));
        editSig.setSummary(CBFont.getMuseo500Font(R.string.pref_esc_incorrect_sub));
        editSig.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                redirectToEdit();
                // Returning true marks the click as handled.
                return true;
            }
        });

        final Preference notContact = findPreference("pref_esc_not_contact");
        notContact.setTitle(CBFont.getMuseo300Font(R.string.pref_esc_not_a_contact_title));
        notContact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                redirectToNotContact();
                return true;
            }
        });
    }

    private void redirectToEdit(){
        Intent intent = new Intent(getActivity(), SigCapEditActivity.class);
        // Passes on the contact id from the hosting activity's intent, or -1 when that extra is
        // absent.
        intent.putExtra("CONTACT_ID", getActivity().getIntent().getIntExtra("CONTACT_ID", -1));
        // Started from the activity, not the fragment, so the result with request code 2 arrives
        // in the activity's onActivityResult.
        getActivity().startActivityForResult(intent, 2);
    }

    private void redirectToNotContact(){

        Intent intent = new Intent(getActivity(), ESCNotContactActivity.class);
        intent.putExtra("CONTACT_ID", getActivity().getIntent().getIntExtra("CONTACT_ID", -1));
        // Request code 1003 lets the activity tell this result apart from the edit result.
        getActivity().startActivityForResult(intent, 1003);

    }
}
