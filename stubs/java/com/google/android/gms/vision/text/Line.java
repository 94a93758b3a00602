// Stand-in for com.google.android.gms.vision.text.Line of Google's play-services-vision (Play
// services are not on this machine): one recognised line of text (see TextRecognizer).

package com.google.android.gms.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.Collections;
import java.util.List;

public class Line implements Text {
    private final String mValue;
    private final Rect mBounds;

    Line(String value, Rect bounds) {
        mValue = value;
        mBounds = bounds;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public Rect getBoundingBox() {
        return mBounds;
    }

    @Override
    public Point[] getCornerPoints() {
        return TextBlock.corners(mBounds);
    }

    /** Words are not kept apart here: a line has no components. */
    @Override
    public List<? extends Text> getComponents() {
        return Collections.emptyList();
    }
}
