/*
 * Hosts a ContactUpdateFragment for the update named by the index extra and records whether the
 * screen is in the foreground. returnToCaller finishes with RESULT_OK, first reopening
 * ContactDetailActivity for the matching contact when that activity launched this one and no
 * suggestion was selected.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;

import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.fragment.ContactUpdateFragment;
import com.fenratix.circleback.util.AppResources;

/**
 * This activity displays a contact update and it inflates the ContactUpdateFragment.
 */


public class SIQUpdateDetailActivity extends CBActivity{


    /**
     * True between onResume and onPause; it starts true.
     */
    public boolean resumed = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_siq_update_details);
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setTitle(AppResources.getString(R.string.contact_update));
            ab.setHomeButtonEnabled(false);
            ab.setDisplayHomeAsUpEnabled(false);
        }

        // Only on first creation, since the fragment manager restores the added fragment itself
        // after recreation.
        if (savedInstanceState == null) {
            ContactUpdateFragment frag = ContactUpdateFragment.newInstance(getIntent().getStringExtra("index"),getIntent().getBooleanExtra("HIDE_MENU",false));
            getFragmentManager().beginTransaction().add(R.id.container, frag, "current_frag").commit();
        }
    }


    @Override
    public void onResume(){
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause(){
        super.onPause();
        resumed = false;
    }

    public void returnToCaller(boolean setResultSuggestionSelected) {
        if (getCallingActivity() != null
                && getCallingActivity().getClassName().equals("com.fenratix.circleback.ContactDetailActivity")
                && !setResultSuggestionSelected){ // reopen ContactDetailActivity for this contact
            int suggestionCId = CBData.getInstance().getContactLocalID(getIntent().getStringExtra("index"));
            // A negative local id means no matching contact, so no detail screen is opened.
            if (suggestionCId > -1){

                Intent i = new Intent(this, ContactDetailActivity.class);
                i.putExtra("CONTACT_ID",suggestionCId);
                // Passes the same HIDE_MENU value on to the reopened detail screen.
                i.putExtra("HIDE_MENU",getIntent().getBooleanExtra("HIDE_MENU",false)); // keep the hide menu flag
                startActivity(i);
            }
        }

        setResult(RESULT_OK);
        finish();

    }
}
