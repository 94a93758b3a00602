/*
 * Shows one step of a multi-screen walkthrough. Each instance inflates the layout passed in its
 * arguments, picks the step's background image from the shared static counter, and wires up its
 * skip, next and card buttons. Next or card builds a new instance carrying the following layout
 * and swaps it into the container with a fade. That new instance's onCreate then advances the
 * counter, so the step that onCreateView shows depends on how many instances have been created.
 * The counter goes into the saved instance state and comes back on recreation. Skip, or next on
 * step 11, finishes the host activity.
 */
package com.fenratix.circleback.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.fenratix.circleback.R;
import com.fenratix.circleback.util.CBFont;

public class SIQEducationalFragment extends Fragment {

    /**
     * Argument key for the layout resource to inflate. The next and card handlers also use it to
     * hand the following screen its layout.
     */
    private static final String ARG_PARAM1 = "layout";
    public static final String TAG ="current_frag" ;
    /**
     * Static, so every instance shares it and it keeps its value for the life of the process. This
     * class only increments it in onCreate, or restores it there after a recreation, so the first
     * fragment created sees 2.
     */
    public static int screenIndex = 1;
    private static final String STATE_SCREEN_INDEX = "screen_index";
    /**
     * Layout resource read from the arguments in onCreate. It stays 0 if no arguments were set.
     */
    private int layout;

    public SIQEducationalFragment() {
    }

    /**
     * Keeps the layout in the arguments Bundle rather than a field, so the system can rebuild the
     * fragment with the same layout.
     */
    public static SIQEducationalFragment newInstance(int layout) {
        SIQEducationalFragment fragment = new SIQEducationalFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, layout);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // onCreate runs before onCreateView, so the layout is known by the time the view is
            // inflated.
            layout = getArguments().getInt(ARG_PARAM1);
        }
        // Each newly created fragment advances the shared step by one; a recreated one restores
        // the step it was showing. Steps 2 to 11 are the ones handled below.
        if (savedInstanceState == null) {
            screenIndex++;
        } else {
            screenIndex = savedInstanceState.getInt(STATE_SCREEN_INDEX, screenIndex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SCREEN_INDEX, screenIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(layout,container,false);
        // Unlike the next and card buttons this lookup is not null-checked, so every layout passed
        // in must contain a skip button.
        Button btnSkip=(Button)view.findViewById(R.id.skip);
        btnSkip.setTypeface(CBFont.TYPEFACE.museoSans300());
        btnSkip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // Step n shows background eduupdates(n-1); for example, step 5 shows eduupdates4. Any
        // other value leaves the layout's own background in place.
        switch (screenIndex) {
            case 2:
                view.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduupdates1);
                break;
            case 3:
                view.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduupdates2);
                break;
            case 4:
                view.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduupdates3);
                break;
            case 5:
                view.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduupdates4);
                break;
            case 6:
                view.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduupdates5);
                break;
            case 7:
                view.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduupdates6);
                break;
            case 8:
                view.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduupdates7);
                break;
            case 9:
                view.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduupdates8);
                break;
            case 10:
                view.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduupdates9);
                break;
            case 11:
                view.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduupdates10);
                break;
        }
        // Only some layouts have a next button, hence the null checks here and in the delayed
        // runnable.
        final Button buttonNext = (Button)view.findViewById(R.id.helpNext);
        if(buttonNext!=null) {
            buttonNext.setTypeface(CBFont.TYPEFACE.museoSans300());
            buttonNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // Reads the counter before the new instance increments it. At step 2, for
                    // example, the next screen inflates fragment_help_siq2 and is then shown as
                    // step 3.
                    switch (screenIndex) {
                        case 2:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_siq2);
                            break;
                        case 4:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_siq4);
                            break;
                        case 6:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_siq6);
                            break;
                        case 8:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_siq8);
                            break;
                        case 10:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_siq10);
                            break;
                        case 11:
                            getActivity().finish();
                            break;
                    }
                    // On step 11 the activity has already been asked to finish, so no further
                    // screen is pushed.
                    if (screenIndex != 11) {
                        SIQEducationalFragment fragment = new SIQEducationalFragment();
                        fragment.setArguments(bundle);
                        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                        // The four animators are enter, exit, pop-enter and pop-exit, all using
                        // the same half-second fades.
                        transaction.setCustomAnimations(R.animator.fade_in_500, R.animator.fade_out_500, R.animator.fade_in_500, R.animator.fade_out_500);
                        // No addToBackStack call is made, so the replaced step is not recorded for
                        // back navigation.
                        transaction.replace(R.id.container, fragment);
                        transaction.commit();
                    }
                }
            });
        }


        // The card button covers odd steps 3, 5, 7 and 9. At step 3, for example, it loads
        // fragment_help_siq3, which is then shown as step 4.
        ImageButton buttonCard = (ImageButton)view.findViewById(R.id.helpCard);
        if(buttonCard!=null) {
            buttonCard.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    switch (screenIndex) {
                        case 3:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_siq3);
                            break;
                        case 5:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_siq5);
                            break;
                        case 7:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_siq7);
                            break;
                        case 9:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_siq9);
                            break;
                    }
                    SIQEducationalFragment fragment = new SIQEducationalFragment();
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.animator.fade_in_500, R.animator.fade_out_500, R.animator.fade_in_500, R.animator.fade_out_500);
                    transaction.replace(R.id.container, fragment);
                    transaction.commit();
                }
            });
        }
        if(screenIndex==4) {
            // Swap to the second image of this step and reveal the next button after a second
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduupdates3b);
                    if (buttonNext != null)
                        buttonNext.setVisibility(View.VISIBLE);
                }
            }, 1000);
        }
        return view;
    }

}
