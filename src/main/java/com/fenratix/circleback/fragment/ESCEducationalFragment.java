/*
 * Shows one step of a fixed educational walkthrough, where each step is a new instance of this
 * fragment that replaces the previous one in the activity's container. Progress lives in the
 * static screenIndex, which every instance shares. onCreate seeds it from the arguments and adds
 * one, and onCreateView picks the background for that step. The next or card button then passes
 * the current value on, so the following instance continues from it. Skip, or next on step 7,
 * finishes the hosting activity.
 */
package com.fenratix.circleback.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenratix.circleback.R;
import com.fenratix.circleback.util.CBFont;

public class ESCEducationalFragment extends Fragment {

    public static final String TAG = "current_frag";
    /**
     * Argument key for the layout resource inflated in onCreateView; the click handlers reuse it
     * when building the next step's arguments.
     */
    private static final String ARG_PARAM1 = "layout";
    /**
     * Argument key for the step the previous instance had reached; newInstance omits it, so a
     * walkthrough started there begins from the default of 1.
     */
    private static final String ARG_INDEX = "screen_index";

    private int layout;

    /**
     * Static, so its value outlives any single instance, and the click handlers read it at click
     * time rather than keeping a per-fragment copy.
     */
    public static int screenIndex =1;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param type type of layout shown
     * @return A new instance of fragment ESCEducationalFragment.
     */
    public static ESCEducationalFragment newInstance(int type) {
        ESCEducationalFragment fragment = new ESCEducationalFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, type);

        fragment.setArguments(args);
        return fragment;
    }

    public ESCEducationalFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            layout = getArguments().getInt(ARG_PARAM1);
            // A missing index falls back to 1; when there are no arguments at all, the value left
            // by the previous instance is kept.
            screenIndex = getArguments().getInt(ARG_INDEX, 1);
        }
        // Always runs, so a fresh start from newInstance reaches 2 (1 + 1) and shows the first
        // background, while an instance handed 3 moves to 4.
        screenIndex++;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(layout, container, false);



        // Steps 2 to 7 map in order to backgrounds eduesc1 to eduesc6; any other value leaves the
        // layout's own background.
        switch (screenIndex) {
            case 2:
                v.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduesc1);
                break;
            case 3:
                v.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduesc2);
                break;
            case 4:
                v.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduesc3);
                break;
            case 5:
                v.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduesc4);
                break;
            case 6:
                v.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduesc5);
                break;
            case 7:
                v.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduesc6);
                break;
            default:
                break;
        }



        // Looked up without a null check, so every layout used here must contain the skip button.
        Button cancel = (Button) v.findViewById(R.id.skip);
        cancel.setTypeface(CBFont.TYPEFACE.museoSans300());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        Button next = (Button) v.findViewById(R.id.helpNext);
        if(next != null){
            next.setTypeface(CBFont.TYPEFACE.museoSans300());
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // Sends the current step, not the next one; the new instance's onCreate does
                    // the increment.
                    bundle.putInt(ARG_INDEX, screenIndex);
                    // Only steps 2 to 4 choose the next layout here, and step 7 ends the
                    // walkthrough instead.
                    switch (ESCEducationalFragment.screenIndex){
                        case 2:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_esc2);
                            break;
                        case 3:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_esc3);
                            break;
                        case 4:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_esc4);
                            break;
                        case 7:
                            getActivity().finish();
                            break;


                    }
                    // On step 7 the activity is already finishing from the switch above, so no
                    // replacement is started.
                    if(screenIndex != 7) {
                        ESCEducationalFragment fragment = new ESCEducationalFragment();
                        fragment.setArguments(bundle);
                        FragmentManager fragmentManager = getActivity().getFragmentManager();
                        final FragmentTransaction ft = fragmentManager.beginTransaction();
                        // The same fade pair is given for enter/exit and for pop enter/exit, so
                        // either direction looks alike.
                        ft.setCustomAnimations(R.animator.fade_in_500, R.animator.fade_out_500, R.animator.fade_in_500, R.animator.fade_out_500);
                        // Replace keeps only one step in the container at a time, and nothing is
                        // added to the back stack.
                        ft.replace(R.id.container, fragment);
                        ft.commit();
                    }
                }
            });
        }
        ImageButton card = (ImageButton) v.findViewById(R.id.helpCard);
        if (card != null) {
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle bundle = new Bundle();
                    // Steps 5 and 6 advance through this card button instead of next, choosing
                    // layouts esc5 and esc6.
                    bundle.putInt(ARG_INDEX, screenIndex);
                    switch (ESCEducationalFragment.screenIndex){

                        case 5:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_esc5);
                            break;
                        case 6:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_esc6);
                            break;

                    }
                    ESCEducationalFragment fragment = new ESCEducationalFragment();
                    fragment.setArguments(bundle);
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    final FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.setCustomAnimations(R.animator.fade_in_500, R.animator.fade_out_500, R.animator.fade_in_500, R.animator.fade_out_500);
                    ft.replace(R.id.container, fragment);
                    ft.commit();
                }
            });
        }

        // Optional view; only layouts that include it get the italic typeface.
        TextView remember = (TextView) v.findViewById(R.id.escRemember);
        if(remember != null){
            remember.setTypeface(CBFont.TYPEFACE.museoSans300Italic());
        }

        return v;
    }


}
