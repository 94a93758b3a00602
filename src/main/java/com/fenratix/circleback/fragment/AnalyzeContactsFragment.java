/*
 * Runs the contact scan behind an analysis screen and then plays an exit animation. readContacts
 * starts a CBNabAnalyzeTask when the activity is created. The task's progress updates fill a ring
 * and show each contact's photo or initials and name, and getUpdatesFromServer posts its result to
 * the server. Both server reply paths call startExitTransition, which fills the ring and collapses
 * the views on staggered timers, then hides the root view and notifies the host activity through
 * AnalyzeCompleteListener. The activity must implement that interface, and onDestroy clears the
 * timers, the task and the animators.
 */
package com.fenratix.circleback.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.CBApplication;
import com.fenratix.circleback.R;
import com.fenratix.circleback.bean.CBMatchesWithUpdatesBean;
import com.fenratix.circleback.nab.CBNabAnalyzeTask;
import com.fenratix.circleback.request.CBNabuRequests;
import com.fenratix.circleback.util.CBCircleTransform;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;
import com.fenratix.circleback.widgets.CBAnalyzeProgress;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyzeContactsFragment extends Fragment {

	/**
	 * Implemented by the host activity and called when the last exit animation ends, so the
	 * activity can move on.
	 */
	public interface AnalyzeCompleteListener {
		public void onAnalyzeComplete();
	}

	private ImageView mImageAtom;
	private CBAnalyzeProgress mProgress;
	private ImageView mImagePhoto;
	private TextView mTextName;
	private TextView mTextInitials;
	private TextView mTextPreparing;
	private TextView mTextTypical;
	/**
	 * Last ring fraction set by the scan, from 0 up to 0.97; startExitTransition animates on from
	 * this value so the ring does not jump back.
	 */
	private float _progress;
	/**
	 * Bound to the thread that creates the fragment, so the delayed exit steps run there;
	 * onDestroy drops any that are still pending.
	 */
	private final Handler mHandler = new Handler();
	private ValueAnimator mAnimatorTypical;
	private ValueAnimator mAnimatorAtom;
	private ValueAnimator mAnimatorPreparing;
	private ValueAnimator mAnimatorProgress;

	private AnalyzeCompleteListener mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_analyze_contacts,
				container, false);

		mTextTypical = (TextView) rootView
				.findViewById(R.id.analyze_text_typical);
		mTextTypical.setTypeface(CBFont.TYPEFACE.museoSans500());

		mTextPreparing = (TextView) rootView
				.findViewById(R.id.analyze_text_preparing);
		mTextPreparing.setTypeface(CBFont.TYPEFACE.museoSans300());

		mImageAtom = (ImageView) rootView.findViewById(R.id.analyze_image_atom);
		mProgress = (CBAnalyzeProgress) rootView
				.findViewById(R.id.analyze_image_progress);

		mTextName = (TextView) rootView.findViewById(R.id.analyze_contact_name);
		mTextName.setTypeface(CBFont.TYPEFACE.museoSans300());
		mTextInitials = (TextView) rootView
				.findViewById(R.id.analyze_contact_initials);
		mTextInitials.setTypeface(CBFont.TYPEFACE.museoSans300());
		mImagePhoto = (ImageView) rootView.findViewById(R.id.analyze_photo);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The scan starts here rather than in onCreateView, so the views it updates already exist
		// and getActivity() is available.
		readContacts();
	}

	/**
	 * Timeline from the call: the ring fills to 1 over 100 ms, the ring shrinks at 150 ms, the
	 * atom at 350 ms, the typical text at 500 ms and the preparing text at 700 ms, so the whole
	 * exit ends near 1000 ms.
	 */
	private void startExitTransition() {
		// Cancelling first stops an older fill, so two animators never set the ring at once.
		if (mAnimatorProgress != null)
			mAnimatorProgress.cancel();
		mAnimatorProgress = ValueAnimator.ofFloat(_progress, 1.0f);
		mAnimatorProgress.setDuration(100L);
		mAnimatorProgress
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						final float value = (Float) animator.getAnimatedValue();
						mProgress.setProgress(value);
					}
				});
		mAnimatorProgress.start();

		// Shrink progress ring
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAnimatorProgress = ValueAnimator.ofFloat(1.0f, 0.0f);
				mAnimatorProgress
						.setInterpolator(new AnticipateInterpolator());
				mAnimatorProgress.setDuration(400L);
				mAnimatorProgress
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(
									ValueAnimator animator) {
								final float value = (Float) animator
										.getAnimatedValue();
								// Progress stays pinned at 1 while the scale falls;
								// AnticipateInterpolator makes the ring swell slightly before it
								// shrinks to 0.
								mProgress.setProgress(1.0f);
								mProgress.setScaleX(value);
								mProgress.setScaleY(value);
							}
						});
				mAnimatorProgress.start();
			}
		}, 150);

		// Collapse Atom
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAnimatorAtom = ValueAnimator.ofFloat(1.0f, 0.0f);
				mAnimatorAtom.setDuration(400L);
				mAnimatorAtom
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animator) {
								final float value = (Float) animator
										.getAnimatedValue();
								mImageAtom.setScaleX(value);
								mImageAtom.setScaleY(value);
							}
						});
				mAnimatorAtom.start();
			}
		}, 350);

		// Collapse Typical Exchange
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAnimatorTypical = ValueAnimator.ofFloat(1.0f, 0.0f);
				mAnimatorTypical.setDuration(400L);
				mAnimatorTypical
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animator) {
								final float value = (Float) animator
										.getAnimatedValue();
								mTextTypical.setScaleX(value);
								mTextTypical.setScaleY(value);
							}
						});
				mAnimatorTypical.start();
			}
		}, 500);

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAnimatorPreparing = ValueAnimator.ofFloat(1.0f, 0.0f);
				mAnimatorPreparing.setDuration(300L);
				mAnimatorPreparing
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animator) {
								final float value = (Float) animator
										.getAnimatedValue();
								mTextPreparing.setScaleX(value);
								mTextPreparing.setScaleY(value);
							}
						});

				// Only the end of this last, 700 ms step matters: it hides the whole fragment view
				// and hands control back to the activity.
				mAnimatorPreparing.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// getView() is null once the view has been destroyed, and the visibility
						// change is skipped then.
						View view = getView();
						if (view != null)
							view.setVisibility(View.INVISIBLE);

						mListener.onAnalyzeComplete();
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				});

				mAnimatorPreparing.start();
			}
		}, 700);
	}

	/**
	 * Held so onDestroy can cancel a scan that is still running, and set back to null once the
	 * scan delivers its result.
	 */
	CBNabAnalyzeTask nabAnalyzeTask;

	private void readContacts() {
		nabAnalyzeTask = new CBNabAnalyzeTask(CBApplication.context()) {

			@Override
			protected void onProgressUpdate(Long... values) {
				// The scan alone fills at most 97% of the ring. For example, 40 of 200 contacts
				// gives 40 * 0.97 / 200 = 0.194.
				_progress = numContacts * 0.97f / totalContacts;
				mProgress.setProgress(_progress);

				// The atom is hidden while contact details show in its place, and onPostExecute
				// shows it again.
				mImageAtom.setVisibility(View.INVISIBLE);

				// A positive photo id is used to load the contact's display photo; otherwise the
				// plain circle with initials is shown.
				if (progressUpdatePhotoId > 0) {
					try {
						Bitmap bitmap = MediaStore.Images.Media
								.getBitmap(
										getActivity().getContentResolver(),
										ContentUris
												.withAppendedId(
														ContactsContract.DisplayPhoto.CONTENT_URI,
														progressUpdatePhotoId));

						// Scales the photo to a square of 90 dp * 0.8 = 72 dp on each side before
						// cutting it to a circle.
						bitmap = (new CBCircleTransform())
								.transform(Bitmap.createScaledBitmap(bitmap,
										CBUtil.convertDpToPixels(90F * 0.8F,
												getActivity()), CBUtil
												.convertDpToPixels(90F * 0.8F,
														getActivity()), false));

						mImagePhoto.setImageBitmap(bitmap);
						mTextInitials.setText("");
					} catch (Exception e) {
						mImagePhoto.setImageResource(R.drawable.drawable_circle);
						mTextInitials.setText(progressUpdateInitials);
					}
				} else {
					mImagePhoto.setImageResource(R.drawable.drawable_circle);
					mTextInitials.setText(progressUpdateInitials);
				}

				mTextName.setText(progressUpdateName);
			}

			@Override
			protected void onPostExecute(JSONArray suggestions) {
				// Cleared first, so onDestroy will not cancel a task that has already finished.
				nabAnalyzeTask = null;
				mImageAtom.setVisibility(View.VISIBLE);
				mImagePhoto.setVisibility(View.INVISIBLE);
				mTextName.setVisibility(View.INVISIBLE);
				mTextInitials.setVisibility(View.INVISIBLE);

				// Hands the suggestions to the server step; the exit animation starts only from
				// its reply.
				getUpdatesFromServer(suggestions);
			}
		};
		nabAnalyzeTask.execute((Void[]) null);
	}

	private void getUpdatesFromServer(JSONArray nabbers) {

		// The body is {"items": suggestions}. If put throws, the error is logged and the request
		// is still sent without items.
		JSONObject jsonbody = new JSONObject();

		try {
			jsonbody.put("items", nabbers);
		} catch (Exception e) {
			Log.d("log.circleback", e.toString());
		}

		CBNabuRequests.postSuggestionsReport(jsonbody,
				new Response.Listener<CBMatchesWithUpdatesBean>() {
					@Override
					public void onResponse(CBMatchesWithUpdatesBean bean) {
						if (bean != null) {
							// Stores the count in the task's static field, where
							// AnalyzeResultsFragment reads it.
							CBNabAnalyzeTask.updatesFromServer = bean.matchesWithUpdates
									.size();

							mProgress.setProgress(1.0f);
							startExitTransition();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError errorResponse) {
						// A failed request still runs the exit, so the screen moves on; the stored
						// update count is left as it was.
						startExitTransition();
					}
				});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Make sure that container activity implement the callback interface
		try {
			// Casting here fails at attach time, not later when onAnalyzeComplete is called.
			mListener = (AnalyzeCompleteListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement AnalyzeCompleteListener");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pending posts are removed first, so no delayed step can create and start a new animator
		// after the cancels below.
		mHandler.removeCallbacksAndMessages(null);

		if (nabAnalyzeTask != null)
			nabAnalyzeTask.cancel(true);

		if (mAnimatorAtom != null)
			mAnimatorAtom.cancel();

		if (mAnimatorPreparing != null)
			mAnimatorPreparing.cancel();

		if (mAnimatorProgress != null)
			mAnimatorProgress.cancel();

		if (mAnimatorTypical != null)
			mAnimatorTypical.cancel();
	}
}
