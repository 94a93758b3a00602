/*
 * Shows one dashboard pager page with the number of suggested duplicate contacts as a large figure
 * and the number of auto-merged contacts in the subtitle, and reports both counts to analytics
 * each time it refreshes. The button on this page is the way into the duplicates screen. update()
 * redraws the page and is called from three places: onCreateView once the views are bound,
 * onResume, and the local receiver for "broadcast_fetch_complete". That receiver is registered in
 * onActivityCreated and unregistered in onDestroy. update() relies on the view fields, so it must
 * not run before onCreateView has assigned them.
 */
package com.fenratix.circleback.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenratix.circleback.CBApplication;
import com.fenratix.circleback.DashboardActivity;
import com.fenratix.circleback.DuplicatesActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardDupsFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the pager position and onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "index";

    /**
     * Pager position of this page, compared with the pager's current item on each tap; stays 0 if
     * the fragment has no arguments.
     */
    private int _index;

    private TextView _subtitle;
    private TextView _count;
    private Button _button;

    private ImageView _imageSmall;
    private ImageView _imageBig;

    /**
     * Passes the index through the arguments Bundle rather than a constructor, so the value
     * survives when the framework re-creates the fragment through the empty constructor.
     */
    public static DashboardDupsFragment newInstance(int index) {
        DashboardDupsFragment fragment = new DashboardDupsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, index);
        fragment.setArguments(args);
        return fragment;
    }
    public DashboardDupsFragment() {
    } // Required empty public constructor

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            _index = getArguments().getInt(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dashboard_dups, container, false);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setTypeface(CBFont.TYPEFACE.museoSans500());

        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        subtitle.setTypeface(CBFont.TYPEFACE.museoSans500());
        _subtitle = subtitle;

        TextView count = (TextView) view.findViewById(R.id.count);
        count.setTypeface(CBFont.TYPEFACE.museoSans100());
        _count = count;

        _imageSmall = (ImageView) view.findViewById(R.id.image_icon);

        _button = (Button) view.findViewById(R.id.dashboard_button);
        _button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DashboardActivity activity = (DashboardActivity) getActivity();
                // A tap opens the duplicates screen only when this page is already the current
                // one; on a neighbouring page the tap just scrolls the pager (smoothly, because of
                // true) to this page.
                if (activity.pager.getCurrentItem() == _index) {
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("type", "duplicates");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CBAnalytics.getInstance().addMixpanelWithParam("Dashboard tap", properties);

                    Intent intent = new Intent(getActivity(), DuplicatesActivity.class);
                    DashboardDupsFragment.this.startActivity(intent);
                } else {
                    DashboardActivity activity1 = (DashboardActivity) getActivity();
                    activity1.pager.setCurrentItem(_index, true);
                }
            }
        });

        _imageBig = (ImageView) view.findViewById(R.id.imageBig);

        // The first fill happens here because every view field that update() writes has just been
        // looked up.
        update();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered for the fragment's whole life, so counts also refresh while another pager
        // page is in front.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("broadcast_fetch_complete"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on return, for example after the duplicates screen opened by the button is
        // closed.
        update();
    }


    // Refreshes the counts whenever a "broadcast_fetch_complete" Intent is broadcast.
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("broadcast_fetch_complete")) {
                DashboardDupsFragment.this.update();
            }
        }
    };

    /**
     * Reads the counts, pushes them to analytics as identity params, user properties and super
     * properties, then switches the page between a review state and an empty state.
     */
    private void update() {
        try {
            // This list size is the large number on the page; the auto-merged count only appears
            // inside the subtitle text.
            int dupsContactCount = CBDataManager.INSTANCE.getDuplicates().size();
            int automergedContactCount = CBData.getInstance().getAutoMergedContactCount();
            final String manualDupeCount = String.valueOf(dupsContactCount);
            CBAnalytics.getInstance().addIdentityParams("AppCount - Dupes", manualDupeCount);
            final String automergedCount = String.valueOf(CBData.getInstance().getAutoMergedContactCount());
            CBAnalytics.getInstance().addIdentityParams("AppCount - AutoMerged Dupes", automergedCount);
            CBAnalytics.getInstance().updateUserProperty("dupes - suggested", manualDupeCount);
            CBAnalytics.getInstance().updateUserProperty("dupes - automerged", automergedCount);
            // A second auto-merged figure comes from the cursor's row count and is sent only as
            // the "dupes-automerged" super property; a null cursor counts as 0, and the cursor is
            // closed straight after counting.
            Cursor cursor = CBData.getInstance().getAutoMergedContacts();
            int autoMergedContacts = 0;
            if (cursor != null) {
                autoMergedContacts = cursor.getCount();
                cursor.close();
            }
            CBAnalytics.getInstance().setSuperProperties("dupes-automerged", String.valueOf(autoMergedContacts));
            int suggested = CBDataManager.INSTANCE.getDuplicates().size();
            CBAnalytics.getInstance().setSuperProperties("dupes-suggested", String.valueOf(suggested));

            // Either count being positive selects the review state, so 0 suggested and 4
            // auto-merged shows a large "0" with 4 in the subtitle.
            if (dupsContactCount > 0 || automergedContactCount > 0) {
                // Sizing is based on the digit count: "999" has 3 characters and gets 88dip in the
                // thin face, while "1000" has 4 and drops to 65dip in a heavier face so it fits.
                if (manualDupeCount.length() > 3) {
                    _count.setTypeface(CBFont.TYPEFACE.museoSans300());
                    _count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 65f);
                } else {
                    _count.setTypeface(CBFont.TYPEFACE.museoSans100());
                    _count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 88f);
                }
                _count.setText(manualDupeCount);

                String text1 = CBApplication.context().getResources().getString(R.string.dashboard_dups_review_1);
                String text2 = CBApplication.context().getResources().getString(R.string.dashboard_dups_review_2);
                // The auto-merged count goes between the two resource strings, giving text1 + "4"
                // + text2.
                _subtitle.setText(text1 + automergedCount + text2);
                _button.setBackgroundResource(R.drawable.drawable_circle_button_blue);
                // Clears the checkmark graphic that the empty state may have set earlier.
                _imageBig.setImageDrawable(null);
                _imageSmall.setVisibility(ImageView.VISIBLE);
            } else {
                // Empty state: no number, a "none" message, an outlined button, the big checkmark,
                // and the small icon hidden but still taking up its space.
                _count.setText("");
                _subtitle.setText(CBApplication.context().getResources().getString(R.string.dashboard_dups_none));
                _button.setBackgroundResource(R.drawable.drawable_circle_button_blue_stroke);
                _imageBig.setImageResource(R.drawable.graphic_dashcheck_blue);
                _imageSmall.setVisibility(ImageView.INVISIBLE);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
