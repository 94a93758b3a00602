/*
 * Draws a result badge: a white filled disk behind a green ring, both centred in the view. A
 * positive update count shows as a large number with an "Updates" caption. A zero or negative
 * count shows an atom image with a two-line processing message instead. setUpdateCount stores the
 * count and invalidates, and onDraw branches on it. One text paint is reconfigured before each
 * text block, because the blocks use different typefaces and sizes.
 */
package com.fenratix.circleback.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.fenratix.circleback.R;
import com.fenratix.circleback.util.CBFont;

public class CBAnalyzeResultBigCircle
        extends View {
    private RectF mRect;
    private RectF mBgRect;
    private final float mRadius;
    private final float mBgRadius;
    private final Paint mPaint;
    private final Paint mBgPaint;
    private final Paint mFont;
    private final Bitmap mAtomBitmap;
    private int mUpdateCount;


    public CBAnalyzeResultBigCircle(final Context context, AttributeSet attrs) {
        super(context, attrs);
        mRect = null;
        mBgRect = null;
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, getResources().getDisplayMetrics());
        // The backing disk is 8 dp wider than the ring (123 dp against 115 dp), which leaves a
        // white margin around the stroke.
        mBgRadius = mRadius + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.5f, getResources().getDisplayMetrics()));
        mPaint.setColor(context.getResources().getColor(R.color.colorGreen));
        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBgPaint.setStyle(Paint.Style.FILL);
        mBgPaint.setColor(context.getResources().getColor(R.color.colorWhite));
        mFont = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFont.setColor(context.getResources().getColor(R.color.colorBlack));
        mFont.setTextAlign(Paint.Align.CENTER);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled false, the bitmap is decoded at its stored pixel size with no density
        // scaling.
        options.inScaled = false;
        mAtomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.graphic_greenatom, options);
        mUpdateCount = 0;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // The centre is truncated to a whole pixel; for example, a width of 301 gives 150.
        final int centerX = (int)(canvas.getWidth() * 0.5f);
        final int centerY = (int)(canvas.getHeight() * 0.5f);

        // Both squares are built once from the first canvas size, using the truncated centre.
        if (null == mRect) {
            mRect = new RectF(centerX - mRadius,
                              centerY - mRadius,
                              centerX + mRadius,
                              centerY + mRadius);
        }

        if (null == mBgRect) {
            mBgRect = new RectF(centerX - mBgRadius,
                                centerY - mBgRadius,
                                centerX + mBgRadius,
                                centerY + mBgRadius);
        }

        // The white disk is drawn first so that the green ring is painted on top of it.
        canvas.drawArc(mBgRect, 0.0f, 360.0f, true, mBgPaint);
        canvas.drawArc(mRect, 0.0f, 360.0f, true, mPaint);

        // Only positive counts show a number; zero or any negative value falls through to the
        // image branch.
        if (0 < mUpdateCount) {
            mFont.setTypeface(CBFont.TYPEFACE.museoSans100());
            mFont.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 95, getResources().getDisplayMetrics()));
            // drawText places text by its baseline, so this puts the baseline of the 95 dp digits
            // 17 dp below the centre.
            canvas.drawText(Integer.toString(mUpdateCount),
                            centerX,
                            centerY + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, getResources().getDisplayMetrics()),
                            mFont);
        }
        else {
            // The image is centred horizontally, and its bottom edge sits on the centre line
            // because y is centerY minus the image height.
            canvas.drawBitmap(mAtomBitmap,
                              centerX - 0.5f * mAtomBitmap.getWidth(),
                              centerY - 1.0f * mAtomBitmap.getHeight(),
                              null);
        }

        // The typeface and size must be reset here, because the count branch may have left the
        // paint at 95 dp.
        mFont.setTypeface(CBFont.TYPEFACE.museoSans300());
        mFont.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        if (0 < mUpdateCount) {
            canvas.drawText("Updates",
                            centerX,
                            centerY + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52.0f, getResources().getDisplayMetrics()),
                            mFont);
        }
        else {
            // The two message lines have baselines 52 dp and 72 dp below the centre, so they are
            // 20 dp apart.
            canvas.drawText("We're still processing",
                            centerX,
                            centerY + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52.0f, getResources().getDisplayMetrics()),
                            mFont);
            canvas.drawText("your updates...",
                            centerX,
                            centerY + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72.0f, getResources().getDisplayMetrics()),
                            mFont);
        }
    }

    /**
     * The count is not checked; any value is stored and decides the branch on the next draw.
     */
    public void setUpdateCount(final int count) {
        mUpdateCount = count;
        invalidate();
    }
}
