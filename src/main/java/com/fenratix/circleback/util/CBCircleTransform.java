package com.fenratix.circleback.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the centre square of a bitmap and masks it to a circle; the
 * corners become transparent. It can also be called directly on a decoded bitmap.
 */
public class CBCircleTransform implements Transformation {

    /**
     * Returns a new bitmap; as Picasso requires, the source is recycled when it is not returned.
     */
    @Override
    public Bitmap transform(Bitmap source) {
        // Direct callers pass the result of BitmapFactory.decodeFile, which is null for a missing
        // or undecodable file; there is nothing to crop then.
        if (source == null) {
            return null;
        }
        final int size = Math.min(source.getWidth(), source.getHeight());

        // Offsets of the centred square. For example, 200x100 gives a 100x100 square from x=50.
        final int x = (source.getWidth() - size) / 2;
        final int y = (source.getHeight() - size) / 2;

        final Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        if (squared != source) {
            source.recycle();
        }

        // ARGB_8888 whatever the source format, so the corners outside the circle stay transparent.
        final Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(result);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        final float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        squared.recycle();
        return result;
    }

    /**
     * Picasso caches transformed images under this key, so it must differ from other
     * transformations' keys.
     */
    @Override
    public String key() {
        return "circle";
    }
}
