package com.fenratix.circleback.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.fenratix.circleback.R;

/**
 * One step marker of the sync setup: a filled disc with an outline, and a progress arc drawn over
 * the outline that grows clockwise from the top. The colours are set as colour resource ids.
 */
public class CBSyncProgressCircle extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    /**
     * Share of the circle covered by the arc, from 0 to 1.
     */
    private float progress;

    public CBSyncProgressCircle(Context context) {
        this(context, null);
    }

    public CBSyncProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);

        // The arc is a little wider than the outline so that it fully covers it.
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth * 1.5f);
        progressPaint.setStrokeCap(Paint.Cap.BUTT);

        // Until the fragment sets them, the step looks inactive.
        final int inactive = getResources().getColor(R.color.colorIsabelline);
        fillPaint.setColor(inactive);
        strokePaint.setColor(inactive);
        progressPaint.setColor(inactive);
        progress = 0.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The widest stroke is kept fully inside the view; the circle is centred in the padded
        // area, sized to its shorter side.
        final float inset = progressPaint.getStrokeWidth() * 0.5f;
        final float left = getPaddingLeft();
        final float top = getPaddingTop();
        final float width = getWidth() - getPaddingLeft() - getPaddingRight();
        final float height = getHeight() - getPaddingTop() - getPaddingBottom();
        final float radius = Math.min(width, height) * 0.5f - inset;
        if (radius <= 0) {
            return;
        }
        final float cx = left + width * 0.5f;
        final float cy = top + height * 0.5f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawCircle(cx, cy, radius, fillPaint);
        canvas.drawCircle(cx, cy, radius, strokePaint);

        // Starts at 12 o'clock (-90 degrees); 0.25 sweeps a quarter, to 3 o'clock.
        if (progress > 0) {
            canvas.drawArc(bounds, -90, progress * 360.f, false, progressPaint);
        }
    }

    /**
     * @param colorRes colour resource id of the disc.
     */
    public void setColor(int colorRes) {
        fillPaint.setColor(getResources().getColor(colorRes));
        invalidate();
    }

    /**
     * @param colorRes colour resource id of the outline.
     */
    public void setStrokeColor(int colorRes) {
        strokePaint.setColor(getResources().getColor(colorRes));
        invalidate();
    }

    /**
     * @param colorRes colour resource id of the progress arc.
     */
    public void setProgressColor(int colorRes) {
        progressPaint.setColor(getResources().getColor(colorRes));
        invalidate();
    }

    /**
     * @param p progress from 0 to 1; values outside are clamped.
     */
    public void setProgress(float p) {
        progress = Math.max(0.0f, Math.min(1.0f, p));
        invalidate();
    }
}
