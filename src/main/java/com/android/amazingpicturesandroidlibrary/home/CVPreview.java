/*
 * Draws a camera preview on this SurfaceView for a Camera opened elsewhere. The holder callbacks
 * start the preview when the surface appears and restart it when the surface changes, each time
 * first turning the display to match the screen. stopCamera and stopJustCamera release the camera
 * and set mCamera to null, which makes later starts do nothing until SwitchCamera hands in another
 * one.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview. The camera is opened by the activity and handed in; the preview
 * starts once the surface exists and follows the activity's rotation.
 */
@SuppressWarnings("deprecation")
public class CVPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CVPreview";
    public Camera mCamera;
    private final Activity mActivity;
    private int mCameraId;

    public CVPreview(Context context, Activity activity, Camera camera, int cameraId) {
        super(context);
        mActivity = activity;
        mCamera = camera;
        mCameraId = cameraId;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated() called");
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged() called with: width = [" + width + "], height = [" + height + "]");
        // After a release mCamera is null and a surface change does nothing.
        if (mCamera == null) return;
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            // not started yet
        }
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed() called");
    }

    /**
     * Stops the preview and releases the camera; this view no longer follows its surface.
     */
    public void stopCamera() {
        Log.d(TAG, "stopCamera() called");
        // After this the holder no longer calls this view, so later surface changes leave it
        // alone.
        getHolder().removeCallback(this);
        stopJustCamera();
    }

    /**
     * Stops the preview and releases the camera but keeps the view, for SwitchCamera.
     */
    public void stopJustCamera() {
        Log.d(TAG, "stopJustCamera() called");
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * This does not release the camera it replaces; stopJustCamera is the call that does.
     */
    public void SwitchCamera(Camera camera, int cameraId) {
        Log.d(TAG, "SwitchCamera() called with: cameraId = [" + cameraId + "]");
        mCamera = camera;
        mCameraId = cameraId;
        startPreview();
    }

    private void startPreview() {
        if (mCamera == null) return;
        try {
            setDisplayOrientation();
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startPreview: ", e);
        }
    }

    private void setDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int degrees = 0;
        // Screen rotation constants become degrees; ROTATION_0 keeps 0.
        switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // the front camera's preview is mirrored
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Example: a back sensor at 90 with the screen at 0 gives 90; with ROTATION_270 it
            // gives (90 - 270 + 360) % 360 = 180.
            result = (info.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(result);
    }
}
