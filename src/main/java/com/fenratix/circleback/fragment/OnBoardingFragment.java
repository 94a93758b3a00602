/*
 * Shows one page of a five-page onboarding sequence, using the platform android.app.Fragment. One
 * layout holds all five sections, ob_1 to ob_5, and the index argument decides which section is
 * visible. onActivityCreated shows the section and, for a page whose reveal has already run, sets
 * its final "checked" state at once. setUserVisibleHint schedules a one-time delayed reveal of 500
 * ms the first time pages 1 to 4 become visible; page 0 schedules its own 1000 ms reveal in
 * onActivityCreated. The initialLaunch flags are plain instance fields and are not saved, so a new
 * instance runs its reveal again.
 */
package com.fenratix.circleback.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenratix.circleback.R;
import com.fenratix.circleback.util.CBFont;

public class OnBoardingFragment extends Fragment {

    /**
     * Bundle key for the page index, 0 to 4.
     */
    private static final String ARG_PARAM1 = "index";

    /**
     * One flag per page, true until that page's delayed reveal has been scheduled. Only the flag
     * matching this fragment's index is ever read.
     */
    private boolean initialLaunchPage1 = true, initialLaunchPage2 = true, initialLaunchPage3 = true, initialLaunchPage4 = true, initialLaunchPage5 = true;

    public OnBoardingFragment(){}

    /**
     * The index goes in the arguments Bundle rather than a field, because the framework restores
     * arguments when it recreates the fragment. Indexes outside 0 to 4 change no visibility.
     */
    public static OnBoardingFragment newInstance(int index) {
        OnBoardingFragment fragment = new OnBoardingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // All six texts get the font whatever the page, because every section lives in the same
        // layout.
        View fragView = inflater.inflate(R.layout.fragment_onboarding, container, false);

        ((TextView) fragView.findViewById(R.id.msg_siq_updates)).setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView) fragView.findViewById(R.id.msg_email_signatures)).setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView) fragView.findViewById(R.id.msg_suggested_duplicates)).setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView) fragView.findViewById(R.id.msg_scan)).setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView) fragView.findViewById(R.id.msg_cb_intro_one)).setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView) fragView.findViewById(R.id.msg_cb_intro_two)).setTypeface(CBFont.TYPEFACE.museoSans500());

        return fragView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            int index = getArguments().getInt(ARG_PARAM1);
            // The fragment's root view. When it is null, no page setup happens.
            final View view = getView();
            if (view != null) {
                switch (index) {
                    case 0: {
                        view.findViewById(R.id.ob_1).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.ob_2).setVisibility(View.GONE);
                        view.findViewById(R.id.ob_3).setVisibility(View.GONE);
                        view.findViewById(R.id.ob_4).setVisibility(View.GONE);
                        view.findViewById(R.id.ob_5).setVisibility(View.GONE);

                        // Page 0 starts its reveal here because setUserVisibleHint has no case for
                        // index 0. The first time, the image switches after one second; later
                        // calls switch it immediately.
                        if (initialLaunchPage1) {
                            initialLaunchPage1 = false;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((ImageView) view.findViewById(R.id.graphic_email_signatures)).setImageResource(R.drawable.graphic_paul_checked);
                                }
                            }, 1000);
                        } else {
                            ((ImageView) view.findViewById(R.id.graphic_email_signatures)).setImageResource(R.drawable.graphic_paul_checked);
                        }
                        break;
                    }
                    case 1: {
                        view.findViewById(R.id.ob_1).setVisibility(View.GONE);
                        view.findViewById(R.id.ob_2).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.ob_3).setVisibility(View.GONE);
                        view.findViewById(R.id.ob_4).setVisibility(View.GONE);
                        view.findViewById(R.id.ob_5).setVisibility(View.GONE);
                        // If the reveal already ran for this instance, the checked image is set
                        // directly. Otherwise it stays unchecked until setUserVisibleHint animates
                        // it.
                        if (!initialLaunchPage2) {
                            ((ImageView) view.findViewById(R.id.graphic_siq_updates)).setImageResource(R.drawable.graphic_sherlock_checked);
                        }

                        break;
                    }
                    case 2: {
                        view.findViewById(R.id.ob_1).setVisibility(View.GONE);
                        view.findViewById(R.id.ob_2).setVisibility(View.GONE);
                        view.findViewById(R.id.ob_3).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.ob_4).setVisibility(View.GONE);
                        view.findViewById(R.id.ob_5).setVisibility(View.GONE);
                        if (!initialLaunchPage3) {
                            ((ImageView) view.findViewById(R.id.graphic_suggested_duplicates)).setImageResource(R.drawable.graphic_dups_checked);
                        }

                        break;
                    }
                    case 3: {
                        view.findViewById(R.id.ob_1).setVisibility(View.GONE);
                        view.findViewById(R.id.ob_2).setVisibility(View.GONE);
                        view.findViewById(R.id.ob_3).setVisibility(View.GONE);
                        view.findViewById(R.id.ob_4).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.ob_5).setVisibility(View.GONE);
                        if(!initialLaunchPage4) {
                            ((ImageView) view.findViewById(R.id.graphic_scan)).setImageResource(R.drawable.graphic_scan_checked);
                        }
                        break;
                    }
                    case 4: {
                        view.findViewById(R.id.ob_1).setVisibility(View.GONE);
                        view.findViewById(R.id.ob_2).setVisibility(View.GONE);
                        view.findViewById(R.id.ob_3).setVisibility(View.GONE);
                        view.findViewById(R.id.ob_4).setVisibility(View.GONE);
                        view.findViewById(R.id.ob_5).setVisibility(View.VISIBLE);
                        if(!initialLaunchPage5) {
                            // Page 4 reveals by showing the second intro text instead of changing
                            // an image.
                            view.findViewById(R.id.msg_cb_intro_two).setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
                // The host can set the visibility hint before the view exists, when
                // setUserVisibleHint does nothing. Calling it again now that the view is ready
                // lets the page already on screen start its reveal.
                if (getUserVisibleHint()) {
                    setUserVisibleHint(true);
                }
            }
        }
    }

    /**
     * Runs on every visibility change, but acts only when the page becomes visible and its view
     * exists. Each flag is cleared before posting, so each page's reveal is scheduled at most once
     * per instance. A page that becomes visible again after that gets no new reveal.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        final View view = getView();
        if (view != null) {
            if (isVisibleToUser) {
                // There is no case 0; page 0's reveal is handled in onActivityCreated.
                switch (getArguments().getInt(ARG_PARAM1)) {
                    case 1:
                        if (initialLaunchPage2) {
                            initialLaunchPage2 = false;
                            // A Handler built without a Looper posts to the calling thread's
                            // Looper. The Runnable holds the captured view and updates it after
                            // 500 ms.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((ImageView) view.findViewById(R.id.graphic_siq_updates)).setImageResource(R.drawable.graphic_sherlock_checked);
                                }
                            }, 500);
                        }
                        break;
                    case 2:
                        if (initialLaunchPage3) {
                            initialLaunchPage3 = false;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((ImageView) view.findViewById(R.id.graphic_suggested_duplicates)).setImageResource(R.drawable.graphic_dups_checked);
                                }
                            }, 500);
                        }
                        break;
                    case 3:
                        if (initialLaunchPage4) {
                            initialLaunchPage4 = false;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((ImageView) view.findViewById(R.id.graphic_scan)).setImageResource(R.drawable.graphic_scan_checked);
                                }
                            }, 500);
                        }
                        break;
                    case 4:
                        if (initialLaunchPage5) {
                            initialLaunchPage5 = false;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    view.findViewById(R.id.msg_cb_intro_two).setVisibility(View.VISIBLE);
                                }
                            }, 500);
                        }
                        break;
                }
            }
        }
    }
}
