/*
 * Wraps an android.hardware.Camera, setting its focus when constructed and its flash on request.
 * The public constructor takes a camera that is already open, turns on auto focus when the camera
 * supports it, and writes the parameters back. toggleFlash first asks isCameraFlashAvailable, then
 * maps a small integer to a flash-mode constant and writes it to the camera. The private
 * constructor opens camera 0 itself and applies the flash mode stored in CBPreferences.
 */
package com.fenratix.circleback.util;

import android.hardware.Camera;

import java.util.List;

public class CBCaptureUtils {
    /**
     * The camera every method reads and writes; it stays null only if Camera.open returned null in
     * initCamera.
     */
    private Camera mCamera;


    /**
     * Builds the wrapper without a camera argument; initCamera opens and configures camera 0.
     */
    private CBCaptureUtils() {
        initCamera();
    }

    public CBCaptureUtils(Camera cam) {
        mCamera = cam;
        Camera.Parameters params = cam.getParameters();
        List<String> modes = params.getSupportedFocusModes();
        // Auto focus is set only if the camera lists it, but the parameters are written back in
        // either case.
        if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            // set the focus mode
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        mCamera.setParameters(params);
    }

    public void releaseCamera() {
        // The reference stays in mCamera after release.
        if (mCamera != null) {
            mCamera.release();        // release the camera for other applications
        }
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void toggleFlash(int mode) {
        // A camera without FLASH_MODE_AUTO support returns here, so its flash is left untouched.
        if (!isCameraFlashAvailable()) {
            return;
        }
        String flashMode = null;
        // Mode 0 maps to auto, 1 to on and 2 to off.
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
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(flashMode);
        try {
            mCamera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isCameraFlashAvailable() {
        boolean res = false;
        try {
            if (mCamera != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                List<String> flashModes;
                flashModes = parameters.getSupportedFlashModes();

                if (flashModes != null) {
                    // Flash counts as available only when the supported list contains auto mode. A
                    // null list, a null camera or an exception from getParameters all give false.
                    res = flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    private void initCamera() {
        releaseCamera();
        // Any camera already held is released first, and then camera 0 is opened.
        mCamera = Camera.open(0);
        if (mCamera != null) {
            toggleFlash(CBPreferences.getManualFlashMode());
        }
    }


}
