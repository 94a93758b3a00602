/*
 * Fills a white region bounded by a downward quadratic curve and outlines that curve in gray, all
 * scaled to the canvas size. The curve runs from the left edge to the right edge at y = 5, with
 * its control point at the bottom centre. The alpha and color filter are ignored, and the drawable
 * reports itself as translucent.
 */
package com.fenratix.circleback.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class CBArcDivider
extends Drawable {

@Override
public void draw(final Canvas canvas) {
	// A new paint and path are created on every draw; the paint is then changed to stroke for the
	// outline.
	Paint paint = new Paint() {{
		setStyle(Style.FILL);
		setColor(Color.WHITE);
		setStrokeWidth(5);
		setAntiAlias(true);
	}};

	Path path = new Path();
	path.moveTo(0, 5);
	// The control point is at the bottom middle, so the lowest point of the curve is at (5 + 2h +
	// 5) / 4; a height of 40 puts it at 22.5. The width / 2 division is integer division.
	path.quadTo(canvas.getWidth() / 2, canvas.getHeight(), canvas.getWidth(), 5);
	// Closing the path joins the two ends along y = 5, so the fill covers the area between that
	// line and the curve.
	path.close();

	canvas.drawPath(path, paint);

	paint.setStyle(Paint.Style.STROKE);
	paint.setColor(Color.parseColor("#b1b1b1"));
	// rewind clears the path for reuse, and the outline is left open so that no gray line is drawn
	// across the top.
	path.rewind();
	path.moveTo(0, 5);
	path.quadTo(canvas.getWidth() / 2, canvas.getHeight(), canvas.getWidth(), 5);

	canvas.drawPath(path, paint);
}

@Override
public void setAlpha(int alpha) {}

@Override
public void setColorFilter(ColorFilter colorFilter) {}

@Override
public int getOpacity() {return PixelFormat.TRANSLUCENT;}
}
