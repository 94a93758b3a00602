/*
 * A View that draws a circular progress indicator in one of three styles chosen by type: a ring
 * with a sweep and centred text, a pie wedge, or a circle filled from the bottom.
 * setmSubCurProgress stores the value and redraws. onSizeChanged makes CircleAttribute recompute
 * the ovals, and onDraw reads the shared paints and geometry from that object. onMeasure sizes
 * both sides from the width spec.
 */
package com.fenratix.circleback.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CBCircleProgress extends View {

    /**
     * Values for setType. Any other value makes onDraw draw nothing.
     */
    public static final int ARC = 0;
    public static final int SECTOR = 1;
    public static final int ROUND = 2;


    /**
     * Used only as the divisor for the sweep angle; the ROUND fill and the text use the raw
     * progress value against 100.
     */
    private int mMaxProgress = 100;
    private int mSubCurProgress;

    private CircleAttribute mCircleAttribute;
    private int type = ARC;

    public CBCircleProgress(Context context) {
        this(context, null);
    }

    public CBCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultParam();
    }

    private void defaultParam() {
        mCircleAttribute = new CircleAttribute();
        mMaxProgress = 100;
        mSubCurProgress = 0;
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // For example, progress 25 of 100 gives a 90° sweep that starts at mDrawPos (-90, the
        // top).
        float relDrawPos = CBCircleProgress.this.mSubCurProgress * 360.0f / mMaxProgress;

        Rect rect = new Rect();
        String show = mSubCurProgress+"%";
        mCircleAttribute.mTextPaint.getTextBounds(show, 0, show.length(), rect);
        // Half of the text's height is added to the centre Y, so the text baseline sits low enough
        // for the glyphs to look vertically centred.
        int offset = rect.bottom-rect.top;

        switch (type){
            case ARC:
                //底
                canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360,
                        mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mBottomPaint);
                //副圈
                canvas.drawArc(mCircleAttribute.mRoundOval, mCircleAttribute.mDrawPos, relDrawPos,
                        mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mSubPaint);
                //主圈
                canvas.drawArc(mCircleAttribute.inRoundOval, 0, 360,
                        mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mMainPaints);
                canvas.drawText(mSubCurProgress+"%",
                        mCircleAttribute.mRoundOval.centerX(),
                        mCircleAttribute.mRoundOval.centerY() + offset / 2, mCircleAttribute.mTextPaint);
                break;

            case SECTOR:
                // The text paint starts with zero alpha, and this branch sets it transparent
                // again, so the percent text stays invisible unless the paint color is changed
                // elsewhere.
                mCircleAttribute.mTextPaint.setColor(Color.TRANSPARENT);
                //底
                canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360,
                        mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mBottomPaint);
                //副圈
                canvas.drawArc(mCircleAttribute.mRoundOval, mCircleAttribute.mDrawPos, relDrawPos,
                        mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mSubPaint);

                canvas.drawText(mSubCurProgress+"%", mCircleAttribute.mRoundOval.centerX(),
                        mCircleAttribute.mRoundOval.centerY() + offset / 2, mCircleAttribute.mTextPaint);

                break;

            case ROUND:
                // Top edge of the fill. For example, an oval spanning 0 to 200 at progress 30
                // gives 200 - 60 = 140, so only the bottom 30% is painted.
                float offset_h = mCircleAttribute.mRoundOval.bottom-
                        mCircleAttribute.mRoundOval.height()*mSubCurProgress/100.0f;

                mCircleAttribute.mTextPaint.setColor(Color.TRANSPARENT);
                //底
                canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360,
                        mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mBottomPaint);
                //副圈
                canvas.save();
                RectF rect_clip = new RectF();
                rect_clip.set(mCircleAttribute.mRoundOval.left, offset_h, mCircleAttribute.mRoundOval.right,
                        mCircleAttribute.mRoundOval.bottom);
                // The surrounding save and restore limit the clip to the fill, so the text drawn
                // afterwards is not cut off.
                canvas.clipRect(rect_clip);
                canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360, true, mCircleAttribute.mSubPaint);
                canvas.restore();
                canvas.drawText(mSubCurProgress+"%", mCircleAttribute.mRoundOval.centerX(),
                        mCircleAttribute.mRoundOval.centerY() + offset / 2, mCircleAttribute.mTextPaint);

                break;

            default:
                break;
        }
    }

    /**
     * Redraws at once, but the value is not clamped to the range 0 to mMaxProgress.
     */
    public void setmSubCurProgress(int mSubCurProgress) {
        this.mSubCurProgress = mSubCurProgress;
        this.invalidate();
    }


    /**
     * Does not invalidate, so the new style appears on the next draw.
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize still applies each spec's mode, so an exact height spec overrides the
        // width-based size.
        final int minSize = MeasureSpec.getSize(widthMeasureSpec);
        final int size = MeasureSpec.getSize(heightMeasureSpec);
        // The width is used for both dimensions, so the view stays square
        setMeasuredDimension(
                resolveSize(minSize, widthMeasureSpec),
                resolveSize(minSize, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The ovals depend on the view's size and padding, so they are recomputed here before the
        // first draw at the new size.
        mCircleAttribute.autoFix(w, h);
    }

    /**
     * An inner class rather than a static one, so autoFix can read the enclosing view's padding.
     */
    class CircleAttribute{
        public Paint mMainPaints;
        public int mDrawPos = -90;
        public int mSubPaintColor = Color.parseColor("#20000000");
        public int mBottomPaintColor = Color.parseColor("#bababa");
        public int mMainPaintColor = Color.TRANSPARENT;
        public Paint mBottomPaint;
        /**
         * With a width of 0, the half-width insets in autoFix add nothing.
         */
        public int mPaintWidth = 0;
        public Paint mSubPaint;
        /**
         * Passed to drawArc as useCenter, so the arcs are drawn as filled wedges rather than open
         * strokes.
         */
        public boolean mBRoundPaintsFill = true;
        public RectF mRoundOval = new RectF();
        public RectF inRoundOval = new RectF();
        /**
         * Inset of inRoundOval from the view edges; that oval ignores padding.
         */
        public int mSidePaintInterval = 8;
        public Paint mTextPaint;
        public int mTextPaintColor = Color.parseColor("#00000000");
        public int mTextSize = 22;

        public CircleAttribute(){
            mMainPaints = new Paint();
            mMainPaints.setAntiAlias(true);
            mMainPaints.setStyle(Paint.Style.FILL);
            mMainPaints.setStrokeWidth(mPaintWidth);
            mMainPaints.setColor(mMainPaintColor);

            mSubPaint = new Paint();
            mSubPaint.setAntiAlias(true);
            mSubPaint.setStyle(Paint.Style.FILL);
            mSubPaint.setStrokeWidth(mPaintWidth);
            mSubPaint.setColor(mSubPaintColor);

            mBottomPaint = new Paint();
            mBottomPaint.setAntiAlias(true);
            mBottomPaint.setStyle(Paint.Style.STROKE);
            mBottomPaint.setStrokeWidth(2.0f);
            mBottomPaint.setColor(mBottomPaintColor);

            mTextPaint = new Paint();
            mTextPaint.setAntiAlias(true);
            mTextPaint.setColor(mTextPaintColor);
            mTextPaint.setTextSize(mTextSize);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * For example, w = h = 200 with padding 10 gives inRoundOval from 8 to 192 and mRoundOval
         * from 10 to 190.
         */
        public void autoFix(int w, int h){
            inRoundOval.set(mPaintWidth/2+mSidePaintInterval,
                    mPaintWidth/2+mSidePaintInterval,
                    w-mPaintWidth/2-mSidePaintInterval,
                    h-mPaintWidth/2-mSidePaintInterval
            );

            int pLeft = getPaddingLeft();
            int pRight = getPaddingRight();
            int pTop = getPaddingTop();
            int pBottom = getPaddingBottom();
            mRoundOval.set(pLeft+mPaintWidth / 2, pTop+mPaintWidth / 2,
                    w-pRight-mPaintWidth / 2, h-pBottom-mPaintWidth / 2);
        }
    }


}
