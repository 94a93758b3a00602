/*
 * Draws a circular progress ring in the middle of the view, with a highlighted arc that sweeps
 * clockwise from the top in proportion to a progress fraction. setProgress stores the fraction and
 * requests a redraw, and onDraw reads it. The bounding square is built on the first draw and
 * reused after that. The full ring under the arc is gray until progress equals exactly one, when
 * it switches to the primary color.
 */
package com.fenratix.circleback.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.fenratix.circleback.R;

public class CBAnalyzeProgress
        extends View {
    private final Path mPath;
    private RectF mRect;
    private float mProgress;
    private final float mRadius;
    private final Paint mPaint;


    public CBAnalyzeProgress(final Context context, AttributeSet attrs) {
        super(context, attrs);
        mPath = new Path();
        mRect = null;
        mProgress = 0;
        // The radius is fixed at 115 dp converted to pixels, so the ring does not grow or shrink
        // with the view's size.
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, getResources().getDisplayMetrics());
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.5f, getResources().getDisplayMetrics()));
        mPaint.setColor(context.getResources().getColor(R.color.colorPrimary));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The bounds are computed once from the first canvas size, so a later resize keeps the old
        // square.
        if (null == mRect) {
            mRect = new RectF(canvas.getWidth() * 0.5f - mRadius,
                              canvas.getHeight() * 0.5f - mRadius,
                              canvas.getWidth() * 0.5f + mRadius,
                              canvas.getHeight() * 0.5f + mRadius);
        }
        // This is an exact float comparison, so only 1.0 turns the base ring primary; 0.999 leaves
        // it gray.
        if (1 == mProgress) {
            mPaint.setColor(getResources().getColor(R.color.colorPrimary));
        }
        else {
            mPaint.setColor(getResources().getColor(R.color.colorAnalyzeProgressGray));
        }
        canvas.drawArc(mRect, 0.0f, 360.0f, true, mPaint);
        mPaint.setColor(getResources().getColor(R.color.colorPrimary));
        // The sweep is 360 times progress, starting at -90 degrees (12 o'clock); for example, 0.25
        // sweeps 90 degrees and ends at 3 o'clock.
        mPath.arcTo(mRect, -90.0f, 360.0f * mProgress, true);
        canvas.drawPath(mPath, mPaint);
        // The path is cleared so the next draw does not add its arc onto this one.
        mPath.reset();
    }

    /**
     * The value is not clamped, so anything outside 0 to 1 passes straight into the sweep angle.
     */
    public void setProgress(final float progress) {
        mProgress = progress;
        invalidate();
    }
}
