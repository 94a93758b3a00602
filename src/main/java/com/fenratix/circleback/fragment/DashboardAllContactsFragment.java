/*
 * Dashboard page that shows how many contacts CBData.getMyContacts("") holds, with the font size
 * and weight chosen by how many digits the count has. The count is set when the view is created,
 * and again whenever the local broadcast "broadcast_fetch_complete" arrives. The receiver is
 * registered in onActivityCreated and unregistered in onDestroy. Its button scrolls the host
 * DashboardActivity's pager to this page, or opens MyContactsActivity if the page is already
 * showing. Each refresh also sends both contact counts as analytics super properties.
 */
package com.fenratix.circleback.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenratix.circleback.DashboardActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.contactListing.MyContactsActivity;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardAllContactsFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the page's pager position.
     */
    private static final String ARG_PARAM1 = "index";
    private TextView _count;

    /**
     * This page's position in the host pager; it stays 0 when the fragment has no arguments.
     */
    private int _index;

    /**
     * Put the index in the arguments, not a field, so it survives when the framework recreates the
     * fragment through the empty constructor.
     */
    public static DashboardAllContactsFragment newInstance(int index) {
        DashboardAllContactsFragment fragment = new DashboardAllContactsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public DashboardAllContactsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            _index = getArguments().getInt(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dashboard_all_contacts, container, false);

        CBFont.findTextViewMuseo500(rootView, R.id.title);
        CBFont.findTextViewMuseo500(rootView, R.id.subtitle);
        _count = CBFont.findTextViewMuseo100(rootView, R.id.count);
        setCount();

        Button gotoMyContacts = (Button) rootView.findViewById(R.id.dashboard_button);
        gotoMyContacts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The host must be a DashboardActivity. A first tap on a page that is off screen
                // only scrolls to it; a tap while it is current logs an analytics event and opens
                // MyContactsActivity.
                if (((DashboardActivity) getActivity()).pager.getCurrentItem() == _index) {
                    JSONObject newState = new JSONObject();
                    try {
                        newState.put("type", "contacts");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CBAnalytics.getInstance().addMixpanelWithParam("Dashboard tap", newState);
                    startActivity(new Intent(getActivity(), MyContactsActivity.class));
                } else {
                    ((DashboardActivity) getActivity()).pager.setCurrentItem(_index, true);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Register mMessageReceiver to receive messages.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("broadcast_fetch_complete"));
    }

    // handler for received Intents for the "broadcast_fetch_complete" event
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("broadcast_fetch_complete")) {
                setCount();
            }
        }
    };

    /**
     * A null result from getMyContacts counts as 0. Counts of four or more digits use the lighter
     * 65dp style, and shorter ones the 88dp style; for example 999 shows at 88dp and 1234 at 65dp.
     */
    private void setCount() {
        String text = String.valueOf(CBData.getInstance().getMyContacts("") != null ?
                CBData.getInstance().getMyContacts("").getCount() : 0);
        if (text.length() > 3) {
            _count.setTypeface(CBFont.TYPEFACE.museoSans300());
            _count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 65);
        } else {
            _count.setTypeface(CBFont.TYPEFACE.museoSans100());
            _count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 88);
        }
        _count.setText(text);
        // Two super properties are recorded: the size of searchContacts("") as all contacts, and
        // the displayed count as my contacts.
        CBAnalytics.getInstance().setSuperProperties("contacts - all contacts", String.valueOf(CBData.getInstance().searchContacts("").getCount()));
        CBAnalytics.getInstance().setSuperProperties("contacts - my contacts", text);
    }

    @Override
    public void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }
}
