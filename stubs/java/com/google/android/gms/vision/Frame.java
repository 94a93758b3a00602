// Stand-in for com.google.android.gms.vision.Frame of Google's play-services-vision (on-device text
// recognition needs Play services, which this machine has not): the image handed to a detector.

package com.google.android.gms.vision;

import android.graphics.Bitmap;

/**
 * An image to run a detector on; here always a bitmap.
 */
public class Frame {
    private Bitmap mBitmap;

    private Frame() {
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            mFrame.mBitmap = bitmap;
            return this;
        }

        public Frame build() {
            if (mFrame.mBitmap == null) {
                throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
            }
            return mFrame;
        }
    }
}
