/*
 * Shows a live preview from the back-facing camera, which the constructor opens, inside a
 * SurfaceView that resizes itself to the preview's aspect ratio. SurfaceHolder callbacks drive the
 * work. surfaceCreated attaches the camera to the surface. surfaceChanged picks preview and
 * picture sizes and may ask for a new layout size and return early. On the pass that follows, it
 * applies orientation and parameters, starts the preview and notifies the hosting Activity. The
 * Camera field is shared state: stop releases it and sets it to null, and doSurfaceChanged and the
 * flash methods check for null before using it.
 */
package com.fenratix.circleback.widgets;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenratix.circleback.util.CBFont;

import java.io.IOException;
import java.util.List;

public class CBCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * The hosting Activity must implement this interface, because the constructor casts the
     * activity to it and that cast throws ClassCastException otherwise.
     */
    public interface PreviewReadyCallback {

        void onPreviewReady();
    }

    /**
     * FitToParent scales the preview by the smaller factor so it fits inside the area. NoBlank
     * scales by the larger factor so it covers the area, and part of it may spill past the edges.
     */
    public enum LayoutMode {
        FitToParent,
        NoBlank
    }

    private final SurfaceHolder mHolder;
    protected Camera mCamera;
    protected List<Camera.Size> mPreviewSizeList;
    protected List<Camera.Size> mPictureSizeList;
    protected Camera.Size mPreviewSize;
    protected Camera.Size mPictureSize;
    /**
     * True after adjustSurfaceLayoutSize has asked for a new size and before the surfaceChanged
     * pass that follows. On that pass doSurfaceChanged skips size selection and reuses
     * mPreviewSize and mPictureSize.
     */
    protected boolean mSurfaceConfiguring;
    protected Activity mActivity;
    private final LayoutMode mLayoutMode;
    private final int mCenterPosX = -1;
    private int mCenterPosY;
    /**
     * Counts how deeply surfaceChanged is nested; the retry after a failed startPreview calls it
     * again from inside itself.
     */
    private int mSurfaceChangedCallDepth = 0;

    PreviewReadyCallback mPreviewReadyCallback = null;

    public CBCameraPreview(Activity activity, LayoutMode mode) {
        super(activity);

        mActivity = activity;
        mLayoutMode = mode;

        mSurfaceConfiguring = false;

        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mPreviewReadyCallback = (PreviewReadyCallback) activity;

        // The camera stays open until stop() runs. Camera.open throws a RuntimeException when the
        // camera cannot be opened.
        mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera.Parameters cameraParams = mCamera.getParameters();
        // Both lists are read once here. doSurfaceChanged removes a preview size from its list
        // when startPreview fails with it.
        mPreviewSizeList = cameraParams.getSupportedPreviewSizes();
        mPictureSizeList = cameraParams.getSupportedPictureSizes();
    }

    public Camera getCamera() {
        return this.mCamera;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // Any touch starts one auto-focus cycle; the parameters are read only to check which focus
        // modes are supported.
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters == null) {
            return handled;
        }

        handleFocus(parameters);

        handled = true;

        return handled;
    }

    /**
     * Focuses only when FOCUS_MODE_AUTO is supported. The callback ignores the result, and a
     * RuntimeException from autoFocus, such as when no preview is running, is printed and
     * swallowed.
     */
    public void handleFocus(Camera.Parameters mCameraParameters) {
        List<String> supportedFocusModes = mCameraParameters.getSupportedFocusModes();
        if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            try {
                mCamera.autoFocus(new Camera.AutoFocusCallback() {

                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {

                    }

                });
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // If binding fails, stop releases the camera, and doSurfaceChanged then returns at
            // once.
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            stop();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Incrementing before the call and decrementing after it means a nested retry sees a depth
        // of 2 or more, while the outer call sees 1.
        ++mSurfaceChangedCallDepth;
        doSurfaceChanged(width, height);
        --mSurfaceChangedCallDepth;
    }

    private void doSurfaceChanged(int width, int height) {
        if (mCamera == null) {
            return;
        }
        // The preview must be stopped before its size can be changed.
        mCamera.stopPreview();

        Camera.Parameters cameraParams = mCamera.getParameters();

        if (!mSurfaceConfiguring) {
            Camera.Size previewSize = determinePreviewSize(width, height);
            Camera.Size pictureSize = determinePictureSize(previewSize);
            mPreviewSize = previewSize;
            mPictureSize = pictureSize;
            // If the view's size had to change, the outermost call returns here. The layout change
            // brings another surfaceChanged with mSurfaceConfiguring true, and that pass
            // configures the camera with the stored sizes.
            mSurfaceConfiguring = adjustSurfaceLayoutSize(previewSize, width, height);
            // A nested retry has depth above 1, so it does not return and goes on to configure and
            // start the preview at once.
            if (mSurfaceConfiguring && (mSurfaceChangedCallDepth <= 1)) {
                return;
            }
        }
        configureCameraParameters(cameraParams);
        // Cleared so that the next surfaceChanged chooses sizes again.
        mSurfaceConfiguring = false;

        try {
            mCamera.startPreview();
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean b, Camera camera) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the size that failed and calls surfaceChanged again with the same
            // dimensions. Each retry removes one entry, so the recursion ends when startPreview
            // succeeds or the list is empty, and an empty list shows the toast.
            mPreviewSizeList.remove(mPreviewSize);
            mPreviewSize = null;
            if (mPreviewSizeList.size() > 0) {
                surfaceChanged(null, 0, width, height);
            } else {
                Toast.makeText(mActivity, CBFont.getMuseo300Font("Can't start preview"), Toast.LENGTH_LONG).show();
            }
        }

        // Reached after the try block whether startPreview succeeded or not.
        if (mPreviewReadyCallback != null)
            mPreviewReadyCallback.onPreviewReady();
    }

    /**
     * Picks the preview size whose width/height ratio is closest to the surface's ratio, and keeps
     * the first size on a tie. For example, a 1280x720 surface has ratio 1.778; 1920x1080 (delta
     * 0) beats 640x480 (1.333, delta 0.444). An empty list returns null.
     */
    protected Camera.Size determinePreviewSize(int width, int height) {
        float reqRatio = ((float) width) / height;
        float curRatio, deltaRatio;
        float deltaRatioMin = Float.MAX_VALUE;
        Camera.Size retSize = null;
        for (Camera.Size size : mPreviewSizeList) {
            curRatio = ((float) size.width) / size.height;
            deltaRatio = Math.abs(reqRatio - curRatio);
            if (deltaRatio < deltaRatioMin) {
                deltaRatioMin = deltaRatio;
                retSize = size;
            }
        }
        return retSize;
    }

    /**
     * Takes an exact width-and-height match first; otherwise it takes the closest ratio. For
     * example, preview 1280x720 against picture sizes 4000x3000 (1.333) and 3840x2160 (1.778)
     * gives 3840x2160. previewSize must not be null.
     */
    protected Camera.Size determinePictureSize(Camera.Size previewSize) {
        Camera.Size retSize = null;
        for (Camera.Size size : mPictureSizeList) {
            if (size.equals(previewSize)) {
                return size;
            }
        }
        float reqRatio = ((float) previewSize.width) / previewSize.height;
        float curRatio, deltaRatio;
        float deltaRatioMin = Float.MAX_VALUE;
        for (Camera.Size size : mPictureSizeList) {
            curRatio = ((float) size.width) / size.height;
            deltaRatio = Math.abs(reqRatio - curRatio);
            if (deltaRatio < deltaRatioMin) {
                deltaRatioMin = deltaRatio;
                retSize = size;
            }
        }
        return retSize;
    }

    /**
     * Scales the preview to the available area and returns true only when the view's current size
     * differs and new layout params were set. For example, a 1080x1920 area with preview 1920x1080
     * gives factW 0.5625 and factH 1.778, so FitToParent yields 1080x607 and NoBlank yields
     * 3413x1920.
     */
    protected boolean adjustSurfaceLayoutSize(Camera.Size previewSize, int availableWidth, int availableHeight) {
        float factH, factW, fact;

        factH = availableHeight / (float) previewSize.height;
        factW = availableWidth / (float) previewSize.width;

        if (mLayoutMode == LayoutMode.FitToParent) {
            // Select smaller factor, because the surface cannot be set to the size larger than display metrics.
            if (factH < factW) {
                fact = factH;
            } else {
                fact = factW;
            }
        } else {
            if (factH < factW) {
                fact = factW;
            } else {
                fact = factH;
            }
        }

        // The cast requires the parent to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();

        int layoutHeight = (int) (previewSize.height * fact);
        int layoutWidth = (int) (previewSize.width * fact);

        boolean bComputed = false;
        if (layoutWidth != this.getWidth() || layoutHeight != this.getHeight()) {
            layoutParams.height = layoutHeight;
            layoutParams.width = layoutWidth;
            this.setLayoutParams(layoutParams);
            bComputed = true;
        }
        return bComputed;
    }

    protected void configureCameraParameters(Camera.Parameters cameraParams) {
        int angle;
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        // The table equals (90 - rotation in degrees + 360) % 360. For example, ROTATION_180 gives
        // (90 - 180 + 360) % 360 = 270.
        switch (display.getRotation()) {
            case Surface.ROTATION_0: // This is display orientation
                angle = 90; // This is camera orientation
                break;
            case Surface.ROTATION_90:
                angle = 0;
                break;
            case Surface.ROTATION_180:
                angle = 270;
                break;
            case Surface.ROTATION_270:
                angle = 180;
                break;
            default:
                angle = 90;
                break;
        }

        mCamera.setDisplayOrientation(angle);

        // Requires mPreviewSize and mPictureSize to have been set by doSurfaceChanged first.
        cameraParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        cameraParams.setPictureSize(mPictureSize.width, mPictureSize.height);
        List<String> supportedFocusModes = cameraParams.getSupportedFocusModes();
        // Macro focus is selected only when the device lists it; otherwise the current focus mode
        // is kept.
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        }

        mCamera.setParameters(cameraParams);

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is opened only in the constructor, so once the surface is destroyed this view
        // has no camera.
        stop();
    }

    /**
     * Returns true only when FLASH_MODE_ON is supported. With no camera, or if reading the
     * parameters throws, it returns false.
     */
    public boolean isCameraFlashAvailable() {
        boolean flashAvailable = false;
        try {
            if (mCamera != null) {
                Camera.Parameters camParams = mCamera.getParameters();
                List<String> flashModes = camParams.getSupportedFlashModes();
                if (flashModes != null) {
                    flashAvailable = flashModes.contains(Camera.Parameters.FLASH_MODE_ON);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flashAvailable;
    }

    /**
     * Mode 0 means auto, 1 means on and 2 means off. Any other value leaves flashMode null, and
     * the contains check then fails, so nothing changes. Auto and off are also applied only on
     * devices that support FLASH_MODE_ON.
     */
    public void setFlashMode(int mode) {
        String flashMode = null;
        switch (mode) {
            case 0:
                flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                break;
            case 1:
                flashMode = Camera.Parameters.FLASH_MODE_ON;
                break;
            case 2:
                flashMode = Camera.Parameters.FLASH_MODE_OFF;
                break;
        }

        if (mCamera != null && isCameraFlashAvailable()) {
            Camera.Parameters params = mCamera.getParameters();
            List<String> mFlashModes = params.getSupportedFlashModes();
            if (mFlashModes != null && mFlashModes.contains(flashMode)) {
                params.setFlashMode(flashMode);
                try {
                    mCamera.setParameters(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public void stop() {
        if (mCamera == null)
            return;

        // Stops the preview before releasing the camera. Setting the field to null makes a second
        // call do nothing and lets the other methods detect the release.
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

}
