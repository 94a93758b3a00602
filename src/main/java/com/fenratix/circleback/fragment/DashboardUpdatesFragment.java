/*
 * Dashboard pager card for contacts with pending updates. update() reads the static
 * CBContactsManager.contactsWithUpdates, reports it to CBAnalytics, and switches the card between
 * a count view and an all-done view. It runs when the view is created, on every resume, and
 * whenever the local "broadcast_fetch_complete" broadcast arrives; that receiver is registered in
 * onActivityCreated and removed in onDestroy. A button tap pages the dashboard to this card or,
 * when the card is already current, logs the tap and opens SIQUpdatesCardsActivity.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenratix.circleback.DashboardActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.SIQUpdatesCardsActivity;
import com.fenratix.circleback.core.CBContactsManager;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardUpdatesFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the card's pager position.
     */
    private static final String ARG_PARAM1 = "index";
    private TextView _count, _subtitle;
    private ImageView _imageBig, _imageSmall;
    private Button _button;
    private int _index;

    /**
     * Stores the index in the arguments so it survives re-creation; onCreate reads it back into
     * _index, which the button compares with the pager's current item.
     */
    public static DashboardUpdatesFragment newInstance(int index) {
        DashboardUpdatesFragment fragment = new DashboardUpdatesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs an empty public constructor to recreate the fragment; the index goes
     * through newInstance instead.
     */
    public DashboardUpdatesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, _index keeps its default of 0.
        if (getArguments() != null) {
            _index = getArguments().getInt(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard_updates, container, false);

        TextView title = view.findViewById(R.id.title);
        title.setTypeface(CBFont.TYPEFACE.museoSans500());

        _subtitle = view.findViewById(R.id.subtitle);
        _subtitle.setTypeface(CBFont.TYPEFACE.museoSans500());

        _count = view.findViewById(R.id.count);
        _count.setTypeface(CBFont.TYPEFACE.museoSans100());

        _imageSmall = view.findViewById(R.id.image_icon);

        _button = view.findViewById(R.id.dashboard_button);
        _button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host is cast to DashboardActivity. Only a tap on the card the pager already
                // shows logs the event and opens the updates list; any other tap just scrolls to
                // this card.
                if (((DashboardActivity) getActivity()).pager.getCurrentItem() == _index) {
                    JSONObject JSON_mixpanel_params = new JSONObject();
                    try {
                        JSON_mixpanel_params.put("type", "updates");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CBAnalytics.getInstance().addMixpanelWithParam("Dashboard tap", JSON_mixpanel_params);
                    startActivity(new Intent(getActivity(), SIQUpdatesCardsActivity.class));
                } else ((DashboardActivity) getActivity()).pager.setCurrentItem(_index, true);
            }
        });

        _imageBig = view.findViewById(R.id.imageBig);

        // Draws the current count before the view is returned. All views that update() writes are
        // assigned above this line.
        update();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each "broadcast_fetch_complete" broadcast reruns update() with the latest static count.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("broadcast_fetch_complete"));
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("broadcast_fetch_complete")) {
                update();
            }
        }
    };

    /**
     * Any count of zero or less falls to the all-done branch. Counts longer than three digits use
     * 65 dip in museoSans300, and shorter ones use 88 dip in museoSans100. Example: 1200 has four
     * characters and gets the smaller style.
     */
    private void update() {

        // The count goes out as a string super property here, and later as a numeric user property
        // once the views are set.
        CBAnalytics.getInstance().setSuperProperties("updates-pending", String.valueOf(CBContactsManager.contactsWithUpdates));
        if (CBContactsManager.contactsWithUpdates > 0) {
            String strCount = String.valueOf(CBContactsManager.contactsWithUpdates);
            _count.setText(strCount);
            if (strCount.length() > 3) {
                _count.setTypeface(CBFont.TYPEFACE.museoSans300());
                _count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 65.0f);
            } else {
                _count.setTypeface(CBFont.TYPEFACE.museoSans100());
                _count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 88.0f);
            }
            _subtitle.setText(R.string.dashboard_updates_review);
            _button.setBackgroundResource(R.drawable.drawable_circle_button_green);
            // Clearing the large image leaves only the number and the small icon visible.
            _imageBig.setImageBitmap(null);
            _imageSmall.setVisibility(View.VISIBLE);
        } else {
            _count.setText("");
            _subtitle.setText(R.string.dashboard_updates_none);
            _button.setBackgroundResource(R.drawable.drawable_circle_button_green_stroke);
            _imageBig.setImageResource(R.drawable.graphic_dashcheck_green);
            _imageSmall.setVisibility(View.INVISIBLE);
        }

        //Analytics - User Property - for pending updates
        CBAnalytics.getInstance().updateUserProperty("updates - pending",CBContactsManager.contactsWithUpdates);
    }
}
