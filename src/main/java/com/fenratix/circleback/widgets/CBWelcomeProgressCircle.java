/*
 * Draws a white progress circle of fixed 22dp radius centred in the canvas: an outline plus a
 * filled wedge growing clockwise from the top; setProgress stores the fraction and triggers a
 * redraw.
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

public class CBWelcomeProgressCircle extends View {
    private float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());

    private RectF bounds = null;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public CBWelcomeProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        paint.setColor(context.getResources().getColor(R.color.colorWhite));
        progress = 0.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int cx = (int)(canvas.getWidth() * 0.5f);
        final int cy = (int)(canvas.getHeight() * 0.5f);

        // Bounds are computed only on the first draw, so a later size change keeps the circle at
        // the old centre.
        if(bounds == null) bounds = new RectF(cx-radius, cy-radius, cx+radius, cy+radius);

        // draw outline
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(bounds, 0, 360, true, paint);

        // draw completion
        paint.setStyle(Paint.Style.FILL);
        // Starting at -90 degrees puts the start at the top; progress 0.25 sweeps 90 degrees, a
        // quarter wedge, and 1.0 fills the circle.
        canvas.drawArc(bounds, -90, progress * 360.f, true, paint);
    }

    public void setProgress(float p) {
        progress = p;
        invalidate();
    }
}
