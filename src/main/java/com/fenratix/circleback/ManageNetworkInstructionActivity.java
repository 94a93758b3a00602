package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;

import com.fenratix.circleback.bean.CBExternalPrincipal;
import com.fenratix.circleback.fragment.ManageNetworkInstructionsFaceBook;
import com.fenratix.circleback.fragment.ManageNetworkInstructionsLinkedIn;
import com.fenratix.circleback.util.CBFont;

import java.util.ArrayList;

/**
 * Activity in which network instruction details are displayed.
 * This Activity will attach the manage network instructions fragments depending upon the network type selected.
 *
 */
public class ManageNetworkInstructionActivity extends CBActivity {

    /**
     * Member variables for network details.
     */
    private static final String TAG="current_frag";
    private final ArrayList<CBExternalPrincipal> principals = new ArrayList<CBExternalPrincipal>();

    // index for Facebook and linked in
    public static final int FACEBOOK = 1;
    public static final int LINKEDIN = 2;

    /**
     * Load stored data, setup views.
     *
     * @param savedInstanceState saved instance state in bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // retrieve passed value from intent
        int tposition =( getIntent().getIntExtra("index", 1));

        // setup the title for ActionBar
        ActionBar mActionBar = getActionBar();

        if (mActionBar != null) {
            // Any index other than FACEBOOK is titled as LinkedIn.
            String tempTitle=getString((tposition== FACEBOOK)?R.string.facebook:R.string.linkedin);
            mActionBar.setTitle(CBFont.forActionBar("Network: " + tempTitle));
            // To set the home Btn disabled from action bar
            mActionBar.setHomeButtonEnabled(false);
            // To disable up navigation
            mActionBar.setDisplayHomeAsUpEnabled(false);
        }

        // An index other than 1 or 2 adds no fragment, so the container stays empty even though
        // the title reads LinkedIn.
        if(savedInstanceState == null && tposition == FACEBOOK){
            Fragment mFragmentFaceBook=new ManageNetworkInstructionsFaceBook();
            getFragmentManager().beginTransaction().add(R.id.container,mFragmentFaceBook, TAG).commit();
        }else if(savedInstanceState == null && tposition == LINKEDIN){
            Fragment mFragmentLinkedIn=new ManageNetworkInstructionsLinkedIn();
            getFragmentManager().beginTransaction().add(R.id.container,mFragmentLinkedIn, TAG).commit();
        }
    }
}
