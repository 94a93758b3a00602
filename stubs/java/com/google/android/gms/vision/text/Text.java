// Stand-in for com.google.android.gms.vision.text.Text of Google's play-services-vision (Play
// services are not on this machine): a piece of recognised text with where it lies in the image.

package com.google.android.gms.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public interface Text {
    /** The recognised text. */
    String getValue();

    /** Where the text lies in the image. */
    Rect getBoundingBox();

    /** The four corners of the text, clockwise from top-left. */
    Point[] getCornerPoints();

    /** The smaller pieces it is made of (lines of a block). */
    List<? extends Text> getComponents();
}
