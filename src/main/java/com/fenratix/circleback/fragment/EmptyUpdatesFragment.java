package com.fenratix.circleback.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenratix.circleback.R;

/**
 * The updates carousel's trailing page while more updates remain to be loaded; its page in the
 * PageController strip loads them.
 */
public class EmptyUpdatesFragment extends Fragment {

    public static Fragment newInstance() {
        return new EmptyUpdatesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.show_more);
        return text;
    }
}
