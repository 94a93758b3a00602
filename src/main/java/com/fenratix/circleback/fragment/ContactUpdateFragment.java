package com.fenratix.circleback.fragment;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenratix.circleback.R;
import com.fenratix.circleback.bean.CBCardContactBean;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBSuggestionData;

/**
 * One contact's pending updates as the updates card (CBCardContactBean), for the legacy updates
 * carousel and SIQUpdateDetailActivity. A contact without a pending suggestion shows the "no
 * updates" header instead.
 */
public class ContactUpdateFragment extends Fragment {

    private static final String ARG_CONTACT_KEY = "contactKey";
    private static final String ARG_HIDE_MENU = "HIDE_MENU";

    /** hideMenu goes with the arguments; the card itself has no menu (the hosts read it for theirs). */
    public static ContactUpdateFragment newInstance(String contactKey, boolean hideMenu) {
        ContactUpdateFragment fragment = new ContactUpdateFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CONTACT_KEY, contactKey);
        args.putBoolean(ARG_HIDE_MENU, hideMenu);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CBCardContactBean card = readCard(getArguments().getString(ARG_CONTACT_KEY));
        if (card == null) {
            TextView none = new TextView(getActivity());
            none.setGravity(Gravity.CENTER);
            none.setText(R.string.siq_excellent);
            return none;
        }
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(CBCardContactBean.getCardForContact(getActivity(), card, 0));
        return scroll;
    }

    /** The card's data from the contact's row and suggestion; null when either is missing. */
    private static CBCardContactBean readCard(String cbId) {
        CBCardContactBean card = new CBCardContactBean();
        card.suggestion = CBSuggestionData.getSuggestion(cbId);
        Cursor cursor = CBData.getInstance().getContactForSIQ(cbId);
        try {
            if (card.suggestion == null || !cursor.moveToFirst()) {
                return null;
            }
            String first = cursor.getString(cursor.getColumnIndex("firstName"));
            String last = cursor.getString(cursor.getColumnIndex("lastName"));
            first = first == null ? "" : first;
            last = last == null ? "" : last;
            card.name = (first + " " + last).trim();
            card.initials = (first.isEmpty() ? "" : first.substring(0, 1).toUpperCase())
                    + (last.isEmpty() ? "" : last.substring(0, 1).toUpperCase());
            card.cb_id = cbId;
            card.organization = cursor.getString(cursor.getColumnIndex("organization"));
            card.title = cursor.getString(cursor.getColumnIndex("title"));
            card.badgeCount = cursor.getInt(cursor.getColumnIndex("suggestionCount"));
            return card;
        } finally {
            cursor.close();
        }
    }
}
