/*
 * Draws a small centred ring of 38 dp radius with a 24 dp number on the centre line and a 12 dp
 * label below it. setUpdateCount replaces both values and triggers one redraw. The ring's bounds
 * are built on the first draw and kept from then on.
 */
package com.fenratix.circleback.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.fenratix.circleback.R;
import com.fenratix.circleback.util.CBFont;

public class CBAnalyzeResultSmallCircle
extends View {
private RectF mRect;
private final float mRadius;
private final Paint mPaint;
private final Paint mFont;
/**
 * The count is shown as a number; nothing stops it from being zero or negative.
 */
private int mCount;
private String mTypeString;


public CBAnalyzeResultSmallCircle(final Context context, AttributeSet attrs) {
	super(context, attrs);
	mRect = null;
	// The radius is fixed in dp, so the ring keeps the same size whatever the view's dimensions
	// are.
	mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38, getResources().getDisplayMetrics());
	mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	mPaint.setStyle(Paint.Style.STROKE);
	mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
	mPaint.setColor(context.getResources().getColor(R.color.colorPrimary));
	mFont = new Paint(Paint.ANTI_ALIAS_FLAG);
	mFont.setColor(context.getResources().getColor(R.color.colorBlack));
	mFont.setTextAlign(Paint.Align.CENTER);
	// The typeface is set once here, because onDraw only changes the text size between the two
	// strings.
	mFont.setTypeface(CBFont.TYPEFACE.museoSans300());
	mCount = 0;
	// The label starts empty, so a draw before the first setUpdateCount shows "0" with nothing
	// under it.
	mTypeString = "";
}

@Override
protected void onDraw(final Canvas canvas) {
	super.onDraw(canvas);

	final int centerX = (int) (canvas.getWidth() * 0.5f);
	final int centerY = (int) (canvas.getHeight() * 0.5f);

	// The bounds come from the first canvas size and are not recomputed if the view is resized.
	if (null == mRect) {
		mRect = new RectF(centerX - mRadius,
		                  centerY - mRadius,
		                  centerX + mRadius,
		                  centerY + mRadius);
	}
	canvas.drawArc(mRect, 0.0f, 360.0f, true, mPaint);
	mFont.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
	// The number's baseline sits on the centre, so the digits appear above the middle, and the
	// label's baseline sits 17 dp lower.
	canvas.drawText(Integer.toString(mCount),
	                centerX,
	                centerY,
	                mFont);
	mFont.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, getResources().getDisplayMetrics()));
	canvas.drawText(mTypeString,
	                centerX,
	                centerY + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, getResources().getDisplayMetrics()),
	                mFont);
}

public void setUpdateCount(final int count,
                           final String typeString) {
	// Both values are replaced together, and a single invalidate redraws them.
	mCount = count;
	mTypeString = typeString;
	invalidate();
}
}
