/*
 * Shows one page of a help tour hosted in a ViewPager: a caller-chosen layout whose image takes a
 * given drawable as background. Its buttons either close the activity or advance the pager by one
 * page. After the first layout pass the content is scaled so the image fits inside the page. The
 * pager comes from the factory or, failing that, from the container the view is inflated into.
 */
package com.fenratix.circleback.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.fenratix.circleback.R;

public class HelpFragment extends Fragment {
    private static final String ARG_PARAM1 = "layout";
    /**
     * Argument key for the drawable set as helpImage's background; the two-argument factory leaves
     * it out, so it reads as 0, which setBackgroundResource takes as no background.
     */
    private static final String ARG_PARAM2 = "screen";

    private int layout;
    private int screen = 0;

    private ImageView helpImage;
    private View helpContainer;
    /**
     * Root of the inflated layout, kept for the layout listener; it is not the onCreateView
     * parameter of the same name.
     */
    private View container;

    /**
     * Set directly by the factories and not stored in the arguments, so an instance recreated by
     * the system starts with it null.
     */
    private ViewPager pager;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param type type of layout shown
     * @return A new instance of fragment HelpFragment.
     */
    public static HelpFragment newInstance(int type, ViewPager pager) {
        HelpFragment fragment = new HelpFragment();
        fragment.pager = pager;
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, type);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param type type of layout shown
     * @return A new instance of fragment HelpFragment.
     */
    public static Fragment newInstance(int type, ViewPager pager, int screen) {
        HelpFragment fragment = new HelpFragment();
        fragment.pager = pager;
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, type);
        args.putInt(ARG_PARAM2, screen);

        fragment.setArguments(args);
        return fragment;
    }

    public HelpFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            layout = getArguments().getInt(ARG_PARAM1);
            screen = getArguments().getInt(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(layout, container, false);
        this.container = v;
        // Falls back to the parent view when no pager was supplied, as after recreation.
        if (pager == null && container instanceof ViewPager) {
            pager = (ViewPager) container;
        }

        helpImage = (ImageView) v.findViewById(R.id.helpImage);
        // helpImage is used without a null check, so each layout must contain it.
        helpImage.setBackgroundResource(screen);

        helpContainer = v.findViewById(R.id.helpContainer);

        ImageButton dismiss = (ImageButton) v.findViewById(R.id.helpDismiss);
        if (dismiss != null) {
            dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }

        ImageButton gotIt = (ImageButton) v.findViewById(R.id.helpGotIt);
        if (gotIt != null) {
            gotIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }

        View next = v.findViewById(R.id.helpNext);
        if (next != null) {
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves one page forward with a smooth scroll.
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
            });
        }

        // Real sizes exist only after layout, so the scaling waits for the first global layout
        // pass.
        this.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (helpImage != null) {
                    float heightRatio = (float) helpImage.getHeight() / HelpFragment.this.container.getHeight();
                    float widthRatio = (float) helpImage.getWidth() / HelpFragment.this.container.getWidth();

                    float scale;
                    // Scales by the inverse of the larger ratio so the image fits both ways, e.g.
                    // a 1200x800 image in a 1000x1000 page gives ratios 0.8 and 1.2, scale 1/1.2 ≈
                    // 0.83, and the image ends up about 1000x667.
                    if (heightRatio > widthRatio) {
                        scale = 1.f / heightRatio;
                    } else {
                        scale = 1.f / widthRatio;
                    }
                    // Pivot at the top-left corner, so the scaled content stays anchored there
                    // instead of shrinking toward the centre.
                    helpContainer.setPivotX(0);
                    helpContainer.setPivotY(0);
                    helpContainer.setScaleX(scale);
                    helpContainer.setScaleY(scale);
                }
                // Removed after the first pass, so the scale is computed only once per created
                // view.
                HelpFragment.this.container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });


        return v;
    }
}
