/*
 * Plays a staggered entrance for the analysis result counts. onCreateView shrinks or hides every
 * animated view and fills the circles from static counters on CBNabAnalyzeTask. appear() must be
 * called after the view exists: it reloads those counters, picks the closing text by whether any
 * updates were found, and posts the animation steps on a Handler. onDestroy clears the pending
 * steps and cancels the running animators.
 */
package com.fenratix.circleback.fragment;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.fenratix.circleback.R;
import com.fenratix.circleback.nab.CBNabAnalyzeTask;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.widgets.CBAnalyzeResultBigCircle;
import com.fenratix.circleback.widgets.CBAnalyzeResultSmallCircle;

public class AnalyzeResultsFragment extends Fragment {

	private CBAnalyzeResultBigCircle mBigCircle;
	private CBAnalyzeResultSmallCircle mSmallCircleMissing;
	private CBAnalyzeResultSmallCircle mSmallCircleDups;
	private View mViewEmpty;
	private TextView mTextUncovered;
	private TextView mTextCreate;
	/**
	 * The drop, in pixels, that the create text slides up from as it fades in.
	 */
	private int mCreateTextOffset;
	private final Handler mHandler = new Handler();
	private ValueAnimator mAnimatorBigCircle;
	private ValueAnimator mAnimatorCreate;
	private ValueAnimator mAnimatorSmallCircles;
	private ValueAnimator mAnimatorUncovered;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_analyze_results,
				container, false);

		mTextCreate = (TextView) rootView.findViewById(R.id.analysis_create_text);
		mTextCreate.setTypeface(CBFont.TYPEFACE.museoSans300());
		// Every animated view starts at zero alpha or zero scale, so appear() can grow it from
		// nothing.
		mTextCreate.setAlpha(0.0f);
		// Converts 50 dp to pixels for the current screen; at density 2.0 that gives 100.
		final int v = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50f, getResources()
						.getDisplayMetrics());
		mCreateTextOffset = v;
		mTextCreate.setTranslationY(v);

		mTextUncovered = (TextView) rootView.findViewById(R.id.analysis_uncovered_text);
		mTextUncovered.setTypeface(CBFont.TYPEFACE.museoSans500());
		mTextUncovered.setScaleX(0.0f);
		mTextUncovered.setScaleY(0.0f);

		mBigCircle = (CBAnalyzeResultBigCircle) rootView
				.findViewById(R.id.analysis_updates);
		mBigCircle.setScaleX(0.0f);
		mBigCircle.setScaleY(0.0f);
		// Counts are read here and again in appear(), so values stored after this view was built,
		// such as the server update count, are still shown.
		mBigCircle.setUpdateCount(CBNabAnalyzeTask.updatesFromServer);

		mSmallCircleMissing = (CBAnalyzeResultSmallCircle) rootView
				.findViewById(R.id.analysis_missing);
		mSmallCircleMissing.setScaleX(0.0f);
		mSmallCircleMissing.setScaleY(0.0f);
		mSmallCircleMissing.setUpdateCount(CBNabAnalyzeTask.missingPhoneEmail,
				"Missing");

		mSmallCircleDups = (CBAnalyzeResultSmallCircle) rootView
				.findViewById(R.id.analysis_duplicates);
		mSmallCircleDups.setScaleX(0.0f);
		mSmallCircleDups.setScaleY(0.0f);
		mSmallCircleDups.setUpdateCount(CBNabAnalyzeTask.duplicateContacts,
				"Duplicates");

		mViewEmpty = rootView.findViewById(R.id.analysis_empty);
		mViewEmpty.setVisibility(View.INVISIBLE);

		return rootView;
	}

	/**
	 * Timeline from the call: big circle at 50 ms, both small circles at 300 ms, uncovered text at
	 * 450 ms, create text at 800 ms, empty view at 1600 ms.
	 */
	public void appear() {
		// Bouncy circle
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAnimatorBigCircle = ValueAnimator.ofFloat(0.0f, 1.0f);
				// OvershootInterpolator lets the scale pass 1 briefly before it settles, which
				// gives the bounce.
				mAnimatorBigCircle.setInterpolator(new OvershootInterpolator());
				mAnimatorBigCircle.setDuration(400L);
				mAnimatorBigCircle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						final float value = (Float) animator.getAnimatedValue();
						mBigCircle.setScaleX(value);
						mBigCircle.setScaleY(value);
					}
				});
				mAnimatorBigCircle.start();
			}
		}, 50);

		// Bouncy 2 circles
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// One animator scales both small circles, so they stay in step.
				mAnimatorSmallCircles = ValueAnimator.ofFloat(0.0f, 1.0f);
				mAnimatorSmallCircles.setInterpolator(new OvershootInterpolator());
				mAnimatorSmallCircles.setDuration(400L);
				mAnimatorSmallCircles
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animator) {
								final float value = (Float) animator.getAnimatedValue();
								mSmallCircleMissing.setScaleX(value);
								mSmallCircleMissing.setScaleY(value);
								mSmallCircleDups.setScaleX(value);
								mSmallCircleDups.setScaleY(value);
							}
						});
				mAnimatorSmallCircles.start();
			}
		}, 300);

		// "uncovered"
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAnimatorUncovered = ValueAnimator.ofFloat(0.0f, 1.0f);
				mAnimatorUncovered.setDuration(400L);
				mAnimatorUncovered.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						final float value = (Float) animator.getAnimatedValue();
						mTextUncovered.setScaleX(value);
						mTextUncovered.setScaleY(value);
					}
				});
				mAnimatorUncovered.start();
			}
		}, 450);

		// "Create"
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAnimatorCreate = ValueAnimator.ofFloat(0.0f, 1.0f);
				mAnimatorCreate.setDuration(200L);
				mAnimatorCreate.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						final float value = (Float) animator.getAnimatedValue();
						mTextCreate.setAlpha(value);
						// The offset shrinks as alpha rises. With a 100 px offset, value 0.25
						// gives alpha 0.25 and 75 px down, and value 1 leaves the text in place.
						mTextCreate.setTranslationY(mCreateTextOffset
								* (1.0f - value));
					}
				});
				mAnimatorCreate.start();
			}
		}, 800);

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mViewEmpty.setVisibility(View.VISIBLE);
			}
		}, 1600);

		// These refreshed counts and the text chosen below take effect at once, well before the
		// circles and text animate in.
		mBigCircle.setUpdateCount(CBNabAnalyzeTask.updatesFromServer);
		mSmallCircleMissing.setUpdateCount(CBNabAnalyzeTask.missingPhoneEmail,
				"Missing");
		mSmallCircleDups.setUpdateCount(CBNabAnalyzeTask.duplicateContacts,
				"Duplicates");

		// if no results, text is too big. so make it smaller:
		if (CBNabAnalyzeTask.updatesFromServer > 0) {
			mTextCreate.setText(getResources().getString(
					R.string.analysis_create));
			mTextCreate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
		} else {
			mTextCreate.setText(getResources().getString(
					R.string.analysis_create_noresults));
			mTextCreate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Removing pending steps first keeps a later timer from starting an animator after the
		// cancels below.
		mHandler.removeCallbacksAndMessages(null);

		if (mAnimatorBigCircle != null)
			mAnimatorBigCircle.cancel();

		if (mAnimatorCreate != null)
			mAnimatorCreate.cancel();

		if (mAnimatorUncovered != null)
			mAnimatorUncovered.cancel();

		if (mAnimatorSmallCircles != null)
			mAnimatorSmallCircles.cancel();
	}

}
