// Stand-in for com.google.android.gms.vision.text.TextBlock of Google's play-services-vision (Play
// services are not on this machine): a paragraph of recognised lines (see TextRecognizer).

package com.google.android.gms.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class TextBlock implements Text {
    private final List<Line> mLines = new ArrayList<>();
    private final Rect mBounds = new Rect();

    TextBlock() {
    }

    void add(Line line) {
        if (mLines.isEmpty()) {
            mBounds.set(line.getBoundingBox());
        } else {
            mBounds.union(line.getBoundingBox());
        }
        mLines.add(line);
    }

    boolean isEmpty() {
        return mLines.isEmpty();
    }

    /** The lines, joined by "\n". */
    @Override
    public String getValue() {
        StringBuilder value = new StringBuilder();
        for (Line line : mLines) {
            if (value.length() > 0) {
                value.append('\n');
            }
            value.append(line.getValue());
        }
        return value.toString();
    }

    @Override
    public Rect getBoundingBox() {
        return new Rect(mBounds);
    }

    @Override
    public Point[] getCornerPoints() {
        return corners(mBounds);
    }

    /** The lines, top to bottom. */
    @Override
    public List<? extends Text> getComponents() {
        return mLines;
    }

    static Point[] corners(Rect r) {
        return new Point[] {
                new Point(r.left, r.top), new Point(r.right, r.top),
                new Point(r.right, r.bottom), new Point(r.left, r.bottom)};
    }
}
