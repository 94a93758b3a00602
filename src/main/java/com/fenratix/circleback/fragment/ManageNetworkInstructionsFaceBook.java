/*
 * Inflates a fixed instructions layout and sets typefaces on its text: the message and the bottom
 * text use the museoSans500 typeface, and the four step labels use museoSans700. It holds no state
 * and reads no arguments.
 */
package com.fenratix.circleback.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenratix.circleback.R;
import com.fenratix.circleback.util.CBFont;

public class ManageNetworkInstructionsFaceBook extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_instructions_facebook, null);

        // Each lookup relies on the id existing in this layout, because findViewById returns null
        // otherwise; the ids here must match the layout file.
        TextView msgTextView = (TextView) view.findViewById(R.id.msg);
        msgTextView.setTypeface(CBFont.TYPEFACE.museoSans500());

        TextView txtFirst = (TextView) view.findViewById(R.id.txtFirst);
        txtFirst.setTypeface(CBFont.TYPEFACE.museoSans700());

        TextView txtSecond = (TextView) view.findViewById(R.id.txtSecond);
        txtSecond.setTypeface(CBFont.TYPEFACE.museoSans700());

        TextView txtThird = (TextView) view.findViewById(R.id.txtThird);
        txtThird.setTypeface(CBFont.TYPEFACE.museoSans700());

        TextView txtFourth = (TextView) view.findViewById(R.id.txtFourth);
        txtFourth.setTypeface(CBFont.TYPEFACE.museoSans700());

        TextView txtBottom = (TextView) view.findViewById(R.id.txtBottom);
        txtBottom.setTypeface(CBFont.TYPEFACE.museoSans500());

        return view;
    }
}
