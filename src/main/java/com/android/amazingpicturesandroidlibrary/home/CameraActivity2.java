/*
 * Shows a full-screen camera preview with a chosen overlay border drawn over it, takes a picture,
 * and passes that picture to CombineImageService to be merged with the border. onResume builds the
 * layout, picks the overlay image for the current orientation and calls InitializePreview.
 * InitializePreview's pre-draw listener measures where the fitted border image sits and stores
 * that camera rectangle in shared fields. The capture button triggers jpegCallback, which locks
 * the screen orientation, saves the rotated picture, records the expected file paths and starts
 * the service with the overlay, paths and rectangle. The broadcast receiver, registered from
 * onResume to onPause, checks the reply against those paths and then either opens
 * BorderPreviewActivity or unlocks the screen and restarts the preview.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.models.MobileOverlay;
import com.android.amazingpicturesandroidlibrary.models.Orientation;
import com.android.amazingpicturesandroidlibrary.service.CombineImageService;
import com.android.amazingpicturesandroidlibrary.service.ServiceMetadata;
import com.android.amazingpicturesandroidlibrary.utils.FileUtilities;
import com.android.amazingpicturesandroidlibrary.utils.Utils;
import com.android.amazingpicturesandroidlibrary.widgets.AspectRatioImageView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Leaving the screen always ends this activity, because onStop calls finish, so each visit starts
 * from the launching intent or from saved state.
 */
@SuppressWarnings("deprecation")
public class CameraActivity2 extends Activity {

    private static final String TAG = "CameraActivity2";
    public static final String EXTRA_OVERLAY = "com.android.amazingpicturesandroidlibrary.Home.cameractivity2.extra.OVERLAY";
    public static final String EXTRA_BORDER_SCAN = "com.android.amazingpicturesandroidlibrary.Home.cameractivity2.extra.BORDER_SCAN";
    public static final String EXTRA_BORDER_LIST = "com.android.amazingpicturesandroidlibrary.Home.cameractivity2.extra.BORDER_LIST";
    public static final String EXTRA_SELECTED_INDEX = "com.android.amazingpicturesandroidlibrary.Home.cameractivity2.extra.SELECTED_INDEX";
    public static final String EXTRA_ORIENTATION = "com.android.amazingpicturesandroidlibrary.Home.cameractivity2.extra.ORIENTATION";
    private CVPreview mPreview;
    /**
     * Static, so the rear or front choice outlives this instance and applies the next time the
     * activity opens in the same process. Only "REAR" and "FRONT" are ever assigned.
     */
    private static String mCamera = "REAR";
    private FirebaseAnalytics mFirebaseAnalytics;
    private String mCameraURL = "";
    private String mCombinedURL = "";
    private Orientation mOrientation = null;
    private FrameLayout mFrame = null;

    private AspectRatioImageView mBorder2 = null;
    private ImageView mBorder = null;
    private ImageView mBlankOne = null;
    private ImageView mBlankTwo = null;
    private MobileOverlay mOverlay = null;
    private String mBorderUrl = "";
    private String mBorderScan = "";
    private ArrayList<MobileOverlay> mList = null;
    private Integer mSelectedIndex = 0;
    private String mMergedFilename = "";
    private String mUnmergedFilename = "";
    private Integer mBorderId = 0;
    /**
     * Index of the camera last tried by openRearCamera or openFrontCamera. It is written before
     * Camera.open runs, so a failed open still leaves that index here unless a later camera opens.
     */
    private int mCameraId = 0;
    /**
     * Time of the last accepted capture tap, from SystemClock.elapsedRealtime, used to drop taps
     * that come less than a second apart.
     */
    private long mLastClickTime = 0;
    /**
     * The camera area inside the border view and the view's full size, in pixels, written by the
     * pre-draw listeners. They stay -1 until a layout pass has run, and are sent to the service
     * with each picture.
     */
    private int mCameraX=-1, mCameraY=-1, mCameraH=-1, mCameraW=-1, mControlH=-1, mControlW=-1;
    private Context mContext = null;
    private Bitmap mBitmap = null;
    /**
     * Paths of the picture most recently sent to the service. The receiver accepts a successful
     * reply only when both of its paths equal these.
     */
    private String mPendingCameraUrl = null;
    private String mPendingCombinedUrl = null;

    private ProgressDialog mProgressDialog = null;
    /**
     * Registered at the end of onResume and unregistered in onPause, so replies are only received
     * while the activity is in the foreground.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each extra is read only when present, so a missing one keeps its default: false for
            // the result and an empty string for each path.
            if (intent.getAction().equals(ServiceMetadata.ACTION_FINISH_COMBINED_IMAGES)) {
                Boolean result = false;
                String cameraUrl = "";
                String combinedUrl = "";
                if (intent.hasExtra(ServiceMetadata.EXTRA_COMBINED_RESULT)) {
                    result = intent.getBooleanExtra(ServiceMetadata.EXTRA_COMBINED_RESULT, false);
                }
                if (intent.hasExtra(ServiceMetadata.EXTRA_CAMERA_URL)) {
                    cameraUrl = intent.getStringExtra(ServiceMetadata.EXTRA_CAMERA_URL);
                }
                if (intent.hasExtra(ServiceMetadata.EXTRA_COMBINED_URL)) {
                    combinedUrl = intent.getStringExtra(ServiceMetadata.EXTRA_COMBINED_URL);
                }
                // Only a successful reply is checked against the pending paths; a failed reply
                // reaches onFinishCombiningImages whatever its paths are. A success with an empty
                // path never matches, because the pending values are absolute paths.
                if (result && !matchesPendingImages(cameraUrl, combinedUrl)) {
                    Log.w(TAG, "Ignoring combined images result for unknown files");
                    return;
                }
                onFinishCombiningImages(result, cameraUrl, combinedUrl);
            }
        }
    };


    /**
     * Handles data for jpeg callback.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                // The orientation is pinned before anything else, so that turning the device
                // during processing does not rebuild the layout or change mOrientation, which
                // saveImage reads and the service receives.
                lockOrientation();
                // The raw picture goes to the pictures storage directory under a fresh GUID file
                // name. mkdirs creates the directory when it is absent and does nothing when it
                // exists.
                File unmerged = FileUtilities.getPicturesStorageDir();
                String uuid = Utils.getGUID();
                File unmergedPath = new File(unmerged, uuid + ".jpg");
                mUnmergedFilename = uuid + ".jpg";
                unmergedPath.getParentFile().mkdirs();

                Log.d(TAG, "Unmerged Path : " + unmergedPath.getAbsolutePath());
                // The rotated picture is written to disk here, before the service is started, so
                // its file exists when the path is handed over.
                saveImage(data, unmergedPath.getAbsolutePath());

                String uuid2 = Utils.getGUID();
                // Only the path of the merged file is chosen here, in internal storage under a
                // second GUID; nothing in this method writes to it.
                File merged =  FileUtilities.getInternalStorageDire(getApplicationContext());
                File mergedPath = new File(merged, uuid2 + ".jpg");
                mMergedFilename = uuid2 + ".jpg";
                mergedPath.getParentFile().mkdirs();

                // Recorded so the receiver can tell this picture's reply apart from replies for
                // other files.
                mPendingCameraUrl = unmergedPath.getAbsolutePath();
                mPendingCombinedUrl = mergedPath.getAbsolutePath();

                //  call background service

                Intent intent = new Intent(mContext, CombineImageService.class);
                intent.putExtra(ServiceMetadata.EXTRA_OVERLAY_OBJECT, mOverlay);
                intent.putExtra(ServiceMetadata.EXTRA_CAMERA_URL, unmergedPath.getAbsolutePath());
                intent.putExtra(ServiceMetadata.EXTRA_BORDER_URL, mBorderUrl);
                intent.putExtra(ServiceMetadata.EXTRA_COMBINED_URL, mergedPath.getAbsolutePath());
                // mOrientation is sent as its name string. The camera rectangle and full view size
                // from the pre-draw listener are sent under plain string keys, and are still -1 if
                // no layout pass has run.
                intent.putExtra(ServiceMetadata.EXTRA_ORIENTATION, mOrientation.toString());
                intent.putExtra("CAMERA_H", mCameraH);
                intent.putExtra("CAMERA_W", mCameraW);
                intent.putExtra("CAMERA_Y", mCameraY);
                intent.putExtra("CAMERA_X", mCameraX);
                intent.putExtra("CONTROL_W", mControlW);
                intent.putExtra("CONTROL_H", mControlH);

                // The service is started before the dialog is shown. If an exception is thrown
                // earlier in the try block, the later steps, including the dialog, are skipped.
                mContext.startService(intent);
                // Dismissed in onFinishCombiningImages, or in onPause.
                mProgressDialog = ProgressDialog.show(mContext, "Loading..",
                        mContext.getString(R.string.message_processing_images));

                Log.d(TAG, "onPictureTaken - wrote bytes: " + data.length);
            } catch (Exception e) {
                // Any exception is only logged. The orientation set by lockOrientation stays
                // requested, and no reply is pending.
                Log.e(TAG, "onPictureTaken: ", e);
            }
        }
    };
    /**
     * Handles data for raw picture
     */
    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d(TAG, "onPictureTaken - raw");
        }
    };

    /**
     * Handles data for shutter state
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            Log.d(TAG, "onShutter'd");
        }
    };


    /**
     * Builds the preview stack inside mFrame. The camera preview fills the frame, and the border
     * image is added after it so it draws on top. Any earlier preview is stopped first. mFrame,
     * mOverlay and mBitmap must already be set, as onResume does before calling this.
     */
    private void InitializePreview()
    {
        Log.d(TAG, "InitializePreview() called with: ");
        if(mPreview != null)
            mPreview.stopCamera();

        // The camera's facing follows the static mCamera choice. The opened camera, which may be
        // null, and mCameraId are handed to the new preview.
        if(mCamera == "REAR")
            mPreview = new CVPreview(this,this,openRearCamera(),mCameraId);
        else
            mPreview = new CVPreview(this,this,openFrontCamera(),mCameraId);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        mPreview.setLayoutParams(params);
        mFrame.addView(mPreview);

        mBorder = (ImageView) findViewById(R.id.border);
        mBorder = new ImageView(this);
        mBorder.setLayoutParams(params);
        mBorder.setImageBitmap(mBitmap);
        // FIT_CENTER scales the border by the smaller of the two view-to-bitmap ratios, which is
        // the same fit the pre-draw listener recomputes below.
        mBorder.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mBorderId = mOverlay.getId();
        mFrame.addView(mBorder);

        mBlankOne = (ImageView) findViewById(R.id.blankone);
        mBlankTwo = (ImageView) findViewById(R.id.blanktwo);

        // Runs before the first draw, once the border view has its size, and then removes itself.
        // Returning true lets that draw go ahead.
        mBorder.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw()
                {
                    double vHeight = mBorder.getHeight();
                    double vWidth = mBorder.getWidth();
                    double bHeight = mBitmap.getHeight();
                    double bWidth = mBitmap.getWidth();
                    // fit is the smaller scale, so the scaled bitmap fills the view in one
                    // direction and the other direction holds all the slack. That slack is then
                    // split into two equal bars.
                    double scaleWidth = vWidth / bWidth;
                    double scaleHeight = vHeight / bHeight;
                    double fit = 1;
                    if (scaleWidth <= scaleHeight) fit = scaleWidth;
                    else fit = scaleHeight;

                    double buffHeight = vHeight - (fit * bHeight);
                    double buffWidth = vWidth - (fit * bWidth);
                    // The int cast truncates, so a slack below one pixel counts as zero.
                    int blockW = (int) buffWidth;
                    int blockH = (int) buffHeight;
                    int remainH = (int) vHeight;
                    int remainW = (int) vWidth;
                    mControlW = remainW;
                    mControlH = remainH;
                    int cameraX = 0, cameraY = 0;

                    // Bars run left and right here. For example, a 1920x1080 view with a 1000x1000
                    // bitmap gives fit 1.08, a slack 840 wide and 0 high, so each bar is 420 by
                    // 1080, cameraX is 420 and the camera width is 1080.
                    if (blockH == 0) {
                        remainW = remainW - blockW;
                        blockH = remainH;
                        blockW = blockW / 2;
                        cameraX = blockW;
                    }
                    // Bars run top and bottom, as in the 1080x1920 example: bars 1080 by 420,
                    // cameraY 420, and a camera height of 1080. When both slacks are 0, only the
                    // first branch runs, and the camera gets the whole view.
                    else if (blockW == 0) {
                        blockW = (int) vWidth;
                        remainH = remainH - blockH;
                        blockH = blockH / 2;
                        cameraY = blockH;
                    }

                    // Both blank views from the layout get the same bar size, since the slack was
                    // halved evenly.
                    ViewGroup.LayoutParams lp1;
                    ViewGroup.LayoutParams lp2;
                    lp1 = mBlankOne.getLayoutParams();
                    lp1.width = blockW;
                    lp1.height = blockH;
                    mBlankOne.setLayoutParams(lp1);

                    lp2 = mBlankTwo.getLayoutParams();
                    lp2.width = blockW;
                    lp2.height = blockH;
                    mBlankTwo.setLayoutParams(lp2);

                    // These fields feed the next jpegCallback. They give the camera area inside
                    // the border in border view pixels, and mControlW and mControlH hold the whole
                    // view.
                    mCameraX = cameraX;
                    mCameraY = cameraY;
                    mCameraH = remainH;
                    mCameraW = remainW;

                    mBorder.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
           });
    }

    /**
     * mCameraId is written before Camera.open, so after a failed open it holds that camera's index
     * even if null is returned.
     */
    private Camera openFrontCamera() {
        Log.d(TAG, "openFrontCamera() called with: ");
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        Camera frontCamera = null;

        // The first camera facing the front that opens is the one returned, and mCameraId holds
        // its index. Returns null when no camera faces the front or the open call fails.
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    mCameraId = camIdx;
                    frontCamera = Camera.open(camIdx);
                    break;
                } catch (RuntimeException e) {
                    // A camera that fails to open, for example one already in use, is logged, and
                    // the search moves on to the next index.
                    Log.e(TAG + "failed", e.getLocalizedMessage());
                }
            }
        }

        return frontCamera;
    }

    /**
     * Works the same way as openFrontCamera, but accepts only cameras facing the back.
     */
    private Camera openRearCamera() {
        Log.d(TAG, "openRearCamera() called with: ");
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        Camera rearCamera = null;
        // The first camera facing the back that opens is the one returned, and mCameraId holds
        // its index. Returns null when none opens.
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    mCameraId = camIdx;
                    rearCamera = Camera.open(camIdx);
                    break;
                } catch (RuntimeException e) {
                    Log.e(TAG + "failed", e.getLocalizedMessage());
                }
            }
        }

        return rearCamera;
    }

    /**
     * Copies only the extras that are present, so absent ones keep the field defaults.
     * Orientation.valueOf throws IllegalArgumentException for a name that is not one of its
     * constants.
     */
    private void filterIntent(Intent intent) {
        Log.d(TAG, "filterIntent() called with: intent = [" + intent + "]");
        if (intent.hasExtra(CameraActivity2.EXTRA_OVERLAY))
            mOverlay = intent.getParcelableExtra(CameraActivity2.EXTRA_OVERLAY);
        if (intent.hasExtra(CameraActivity2.EXTRA_BORDER_SCAN))
            mBorderScan = intent.getStringExtra(CameraActivity2.EXTRA_BORDER_SCAN);
        if (intent.hasExtra(CameraActivity2.EXTRA_BORDER_LIST))
            mList = intent.getParcelableArrayListExtra(CameraActivity2.EXTRA_BORDER_LIST);
        if (intent.hasExtra(CameraActivity2.EXTRA_SELECTED_INDEX))
            mSelectedIndex = intent.getIntExtra(CameraActivity2.EXTRA_SELECTED_INDEX, 0);
        if (intent.hasExtra(CameraActivity2.EXTRA_ORIENTATION))
            mOrientation = Orientation.valueOf(intent.getStringExtra(CameraActivity2.EXTRA_ORIENTATION));
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.android.amazingpicturesandroidlibrary.home.CameraActivity2");
        super.onStart();
    }

    /**
     * Only restores state here; the layout, camera, listeners and receiver are all set up in
     * onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.android.amazingpicturesandroidlibrary.home.CameraActivity2");

        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Intent intent = getIntent();
        // restore the saved state after recreation, otherwise read the launching intent
        if (savedInstanceState != null)  {

            // Four keys are read back here. The saved orientation is not restored, because
            // onResume recomputes it from the display.
            if (savedInstanceState.containsKey(CameraActivity2.EXTRA_OVERLAY))
                mOverlay = savedInstanceState.getParcelable(CameraActivity2.EXTRA_OVERLAY);
            if (savedInstanceState.containsKey(CameraActivity2.EXTRA_BORDER_SCAN))
                mBorderScan = savedInstanceState.getString(CameraActivity2.EXTRA_BORDER_SCAN);
            if (savedInstanceState.containsKey(CameraActivity2.EXTRA_BORDER_LIST))
                mList = savedInstanceState.getParcelableArrayList(CameraActivity2.EXTRA_BORDER_LIST);
            if (savedInstanceState.containsKey(CameraActivity2.EXTRA_SELECTED_INDEX))
                mSelectedIndex = savedInstanceState.getInt(CameraActivity2.EXTRA_SELECTED_INDEX);
        }
        else
        {
            // A first launch reads the overlay, scan value, border list, selected index and
            // orientation from the launching intent.
            filterIntent(intent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState() called with: outState = [" + outState + "]");

        outState.putParcelable(CameraActivity2.EXTRA_OVERLAY, mOverlay);
        outState.putString(CameraActivity2.EXTRA_BORDER_SCAN, mBorderScan);
        outState.putParcelableArrayList(CameraActivity2.EXTRA_BORDER_LIST, mList);
        outState.putInt(CameraActivity2.EXTRA_SELECTED_INDEX, mSelectedIndex);
        outState.putString(CameraActivity2.EXTRA_ORIENTATION, mOrientation.toString());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged() called with: newConfig = [" + newConfig + "]");
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mOrientation = Orientation.HORIZONTAL;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mOrientation = Orientation.VERTICAL;
        }
        if (mOrientation == Orientation.HORIZONTAL) {
            mBitmap = BitmapFactory.decodeFile(mOverlay.getHCacheLocation());
            mBorderUrl = mOverlay.getHCacheLocation();
        } else {
            mBitmap = BitmapFactory.decodeFile(mOverlay.getVCacheLocation());
            mBorderUrl = mOverlay.getVCacheLocation();
        }
        rotateBorder();
    }

    /**
     * Clears mFrame and rebuilds it the same way as InitializePreview, but reuses the existing
     * preview and its camera instead of opening a new one. Its pre-draw listener recomputes the
     * bars and camera rectangle for the new bitmap and view size.
     */
    public void rotateBorder() {
        Log.d(TAG, "rotateBorder() called with: ");
        mFrame.removeAllViews();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mPreview.setLayoutParams(params);
        mFrame.addView(mPreview);

        mBorder = (ImageView) findViewById(R.id.border);
        mBorder = new ImageView(this);
        mBorder.setLayoutParams(params);
        mBorder.setImageBitmap(mBitmap);
        mBorder.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mBorderId = mOverlay.getId();
        mFrame.addView(mBorder);

        mBlankOne = (ImageView) findViewById(R.id.blankone);
        mBlankTwo = (ImageView) findViewById(R.id.blanktwo);

        mBorder.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw()
                    {
                        double vHeight = mBorder.getHeight();
                        double vWidth = mBorder.getWidth();
                        double bHeight = mBitmap.getHeight();
                        double bWidth = mBitmap.getWidth();
                        double scaleWidth = vWidth / bWidth;
                        double scaleHeight = vHeight / bHeight;
                        double fit = 1;
                        if (scaleWidth <= scaleHeight) fit = scaleWidth;
                        else fit = scaleHeight;

                        double buffHeight = vHeight - (fit * bHeight);
                        double buffWidth = vWidth - (fit * bWidth);
                        int blockW = (int) buffWidth;
                        int blockH = (int) buffHeight;
                        int remainH = (int) vHeight;
                        int remainW = (int) vWidth;
                        mControlW = remainW;
                        mControlH = remainH;
                        int cameraX = 0, cameraY = 0;

                        // For example, a 1080x1920 view with a 1000x2000 bitmap gives fit 0.96, a
                        // height slack of 0 and a width slack of 120. So each bar is 60 by 1920,
                        // cameraX is 60 and the camera width is 960.
                        if (blockH == 0) {
                            remainW = remainW - blockW;
                            blockH = remainH;
                            blockW = blockW / 2;
                            cameraX = blockW;
                        }
                        else if (blockW == 0) {
                            blockW = (int) vWidth;
                            remainH = remainH - blockH;
                            blockH = blockH / 2;
                            cameraY = blockH;
                        }

                        ViewGroup.LayoutParams lp1;
                        ViewGroup.LayoutParams lp2;
                        lp1 = mBlankOne.getLayoutParams();
                        lp1.width = blockW;
                        lp1.height = blockH;
                        mBlankOne.setLayoutParams(lp1);

                        lp2 = mBlankTwo.getLayoutParams();
                        lp2.width = blockW;
                        lp2.height = blockH;
                        mBlankTwo.setLayoutParams(lp2);

                        mCameraX = cameraX;
                        mCameraY = cameraY;
                        mCameraH = remainH;
                        mCameraW = remainW;

                        mBorder.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });
    }

    /**
     * Sets mOrientation from the display rotation and size. The first test catches a display that
     * is taller than wide at rotation 0 or 180, or wider than tall at 90 or 270. For example, at
     * rotation 0 a 1080x1920 display gives VERTICAL, and at rotation 90 a 1920x1080 display gives
     * HORIZONTAL. Either way, the result matches whether the current display is taller than wide.
     */
    private void getScreenOrientation(){
        Log.d(TAG, "getScreenOrientation() called with: ");
        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // devices whose natural orientation is portrait
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                height > width ||
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    mOrientation = Orientation.VERTICAL;
                    break;
                case Surface.ROTATION_90:
                    mOrientation = Orientation.HORIZONTAL;
                    break;
                case Surface.ROTATION_180:
                    mOrientation = Orientation.VERTICAL;
                    break;
                case Surface.ROTATION_270:
                    mOrientation = Orientation.HORIZONTAL;
                    break;
                // Reached only for a rotation value other than the four Surface constants.
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to "
                            + "portrait.");
                    mOrientation = Orientation.VERTICAL;
                    break;
            }
        }
        // devices whose natural orientation is landscape
        else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    mOrientation = Orientation.HORIZONTAL;
                    break;
                case Surface.ROTATION_90:
                    mOrientation = Orientation.VERTICAL;
                    break;
                case Surface.ROTATION_180:
                    mOrientation = Orientation.HORIZONTAL;
                    break;
                case Surface.ROTATION_270:
                    mOrientation = Orientation.VERTICAL;
                    break;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to "
                            + "landscape.");
                    mOrientation = Orientation.HORIZONTAL;
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.android.amazingpicturesandroidlibrary.home.CameraActivity2");

        super.onResume();
        Log.d(TAG, "onResume() called with: ");
        // The layout is set in onResume rather than onCreate, so the views, listeners and preview
        // are rebuilt on every resume. This matches onPause, which stops the camera. The window
        // feature can only be requested before the first layout is set.
        if (!getWindow().hasFeature(Window.FEATURE_NO_TITLE))
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera_preview2);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // jpegCallback uses mContext to start the service and to show the progress dialog.
        mContext = this;
        // Recomputed from the display on every resume, which replaces any orientation read from
        // the intent.
        getScreenOrientation();

        // Without an overlay, no preview or camera is set up, and both button handlers then return
        // early.
        if (mOverlay != null) {
            if (mOrientation == Orientation.HORIZONTAL) {
                mBitmap = BitmapFactory.decodeFile(mOverlay.getHCacheLocation());
                mBorderUrl = mOverlay.getHCacheLocation();
            } else {
                mBitmap = BitmapFactory.decodeFile(mOverlay.getVCacheLocation());
                mBorderUrl = mOverlay.getVCacheLocation();
            }

            mFrame = (FrameLayout) findViewById(R.id.camera_preview2);

            InitializePreview();
        }

        // Add a listener to the Capture button
        ImageButton captureButton = (ImageButton) findViewById(R.id.button_capture);
        captureButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // For example, a second tap 400 ms after an accepted one is ignored, and
                    // mLastClickTime is not updated for it.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return;
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // without an overlay there is no preview to take a picture with
                    if (mPreview == null) return;

                    // get an image from the camera
                    mPreview.mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
                }
            }
        );

        // With fewer than two cameras the switch button is hidden. INVISIBLE keeps its space in
        // the layout, and its listener is still attached.
        int cameraCount = Camera.getNumberOfCameras();
        ImageButton switchCameraButton = (ImageButton)findViewById(R.id.button_cameraswitch);
        if(cameraCount < 2)
            switchCameraButton.setVisibility(View.INVISIBLE);
        // Add a listener to the switch button
        switchCameraButton.setOnClickListener(
            new View.OnClickListener()
            {
                public void onClick(View v) {
                    // The choice flips even when there is no preview, so it takes effect the next
                    // time InitializePreview runs.
                    if(mCamera ==  "REAR")
                        mCamera = "FRONT";
                    else
                        mCamera = "REAR";

                    if(mPreview == null)
                        return;
                    // The current camera is stopped before the other one is opened. The preview
                    // view stays in place and receives the new camera and its index.
                    mPreview.stopJustCamera();

                    if(mCamera == "REAR")
                    {
                        mPreview.SwitchCamera(openRearCamera(),mCameraId);
                    }
                    else
                    {
                        mPreview.SwitchCamera(openFrontCamera(),mCameraId);
                    }

                }
            });
        // Registered last, and paired with unregisterReceiver in onPause.
        registerReceiver(receiver, new IntentFilter(ServiceMetadata.ACTION_FINISH_COMBINED_IMAGES));
    }

    @Override
    public void onPause()
    {
        // Undoes onResume: the receiver is unregistered, the dialog is dismissed so its window is
        // not left attached to a paused activity, and the preview's camera is stopped.
        super.onPause();
        unregisterReceiver(receiver);
        if (mProgressDialog != null) mProgressDialog.dismiss();
        if (mPreview != null) mPreview.stopCamera();
    }

    @Override
    public void onDestroy() {
        // Stops the preview's camera again if a preview exists; onPause has normally done this
        // already.
        super.onDestroy();
        Log.d(TAG, "onDestroy() called with: ");
        if (mPreview != null) mPreview.stopCamera();
    }

    @Override
    public void onStop() {
        // Finishing on stop means the activity never comes back from the background. Opening
        // BorderPreviewActivity or BordersActivity also ends it this way.
        super.onStop();
        Log.d(TAG, "onStop() called with: ");
        finish();
    }

    /**
     * Both paths must equal the ones recorded in jpegCallback. Before any picture is taken the
     * pending values are null, so nothing matches.
     */
    private boolean matchesPendingImages(String cameraUrl, String combinedUrl) {
        return mPendingCameraUrl != null && mPendingCameraUrl.equals(cameraUrl)
                && mPendingCombinedUrl != null && mPendingCombinedUrl.equals(combinedUrl);
    }

    /**
     * On success, the dialog from jpegCallback is cancelled, the paths are stored, and the preview
     * screen opens; the orientation lock is left as it is. On failure the activity stays usable.
     */
    private void onFinishCombiningImages(Boolean result, String cameraUrl, String combinedUrl) {
        Log.d(TAG, "onFinishCombiningImages() called with: result = [" + result + "], cameraUrl = [" + cameraUrl
                + "], combinedUrl = [" + combinedUrl + "]");
        if (result) {
            if (mProgressDialog.isShowing()) mProgressDialog.cancel();
            mCameraURL = cameraUrl;
            mCombinedURL = combinedUrl;
            callBorderPreviewActivity();
        } else {
            // the user may try again: the dialog goes and the screen follows the device again
            if (mProgressDialog != null) mProgressDialog.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // taking the picture stopped the preview
            if (mPreview != null) mPreview.mCamera.startPreview();
            Toast.makeText(this, R.string.message_error_combining, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes both paths and both file names of this picture, along with the border id, price,
     * pickup URL, scan value, border list, selected index and orientation. The orientation is
     * added through Orientation.attachTo rather than a plain extra.
     */
    private void callBorderPreviewActivity() {
        Log.d(TAG, "callBorderPreviewActivity() called with: ");
        Intent intent = new Intent(this, BorderPreviewActivity.class);
        intent.putExtra(BorderPreviewActivity.EXTRA_UNMERGED_URL, mCameraURL);
        intent.putExtra(BorderPreviewActivity.EXTRA_MERGED_URL, mCombinedURL);
        intent.putExtra(BorderPreviewActivity.EXTRA_PRICE, mOverlay.getPrice());
        intent.putExtra(BorderPreviewActivity.EXTRA_BORDER_ID, mBorderId);
        intent.putExtra(BorderPreviewActivity.EXTRA_MERGED_FILENAME, mMergedFilename);
        intent.putExtra(BorderPreviewActivity.EXTRA_UNMERGED_FILENAME, mUnmergedFilename);
        intent.putExtra(BorderPreviewActivity.EXTRA_BORDER_SCAN, mBorderScan);
        intent.putExtra(BorderPreviewActivity.EXTRA_BORDERS_LIST, mList);
        intent.putExtra(BorderPreviewActivity.EXTRA_SELECTED_INDEX, mSelectedIndex);
        mOrientation.attachTo(intent);
        intent.putExtra(BorderPreviewActivity.EXTRA_PICKUP_URL, mOverlay.getPickUpURL());
        startActivity(intent);
    }

    /**
     * Saves the picture data as a jpeg at fileName.
     */
    private void saveImage(byte[] data, String fileName) {
        Log.d(TAG, "saveImage() called with: data = [" + data + "], fileName = [" + fileName + "]");
        // conversion from bitmap factory for rotation
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inDither=false;
        options.inPurgeable=true;
        options.inInputShareable=true;
        options.inTempStorage=new byte[32 * 1024];
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // Portrait needs a 90 degree rotation, reverse landscape 180.
        int rotate = 0;
        if (mOrientation == Orientation.VERTICAL) {
            rotate = 90;
        } else {
            rotate = getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270 ? 180 : 0;
        }

        Matrix matrix = new Matrix();
        // For the front camera, the picture is first mirrored left to right: scaling x by -1 flips
        // it about x=0, and translating by the width moves it back into range, so with a width of
        // 4000, x=0 lands at 4000. The rotation is applied after the flip.
        if(mCamera == "FRONT") {
            matrix.setScale(-1, 1);
            matrix.postTranslate(bitmap.getWidth(), 0);
        }

        matrix.postRotate(rotate);
        // createBitmap applies the matrix and sizes the result to the transformed bounds, so a 90
        // degree turn of a 4000x3000 picture gives 3000x4000. Passing true enables filtering.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // Compresses as JPEG at quality 80. Try-with-resources closes the stream even when
        // compressing or writing fails.
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            if(rotatedBitmap != null)
                rotatedBitmap.recycle();
        } catch (IOException e) {
            // A write failure is reported to crash reporting and logged. The caller is not told
            // and goes on to start the service.
            FirebaseCrash.logcat(Log.ERROR, TAG, "NPE caught " + e.getMessage());
            FirebaseCrash.report(e);
            Log.e(TAG, "saveImage: ", e);
        }
    }

    /**
     * Opens the border list with the scan value and list this activity was given, then finishes
     * this activity.
     */
    public void callBordersActivity() {
        Log.d(TAG, "callBordersActivity() called with: ");
        Intent intent = new Intent(this, BordersActivity.class);
        intent.putExtra(BordersActivity.EXTRA_BORDER_SCAN, mBorderScan);
        intent.putParcelableArrayListExtra(BordersActivity.EXTRA_BORDERS, mList);
        startActivity(intent);
        finish();
    }

    /**
     * Takes a View, which is the signature used by a layout onClick attribute, and returns to the
     * border list.
     */
    public void doCancel(View view) {
        Log.d(TAG, "doCancel() called with: view = [" + view + "]");
        callBordersActivity();
    }

    @Override
    public void onBackPressed() {
        // super already finishes the activity. callBordersActivity then starts the border list,
        // and its own finish call repeats the finish.
        super.onBackPressed();
        Log.d(TAG, "onBackPressed() called with: ");
        callBordersActivity();
    }

    @SuppressWarnings("deprecation")
    private void lockOrientation() {
        Log.d(TAG, "lockOrientation() called with: ");
        Configuration config = getResources().getConfiguration();
        switch(config.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else {
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    // Rotation 0 or 90 maps to normal landscape, and 180 or 270 to reverse
                    // landscape. For example, a phone turned to rotation 270 locks to
                    // REVERSE_LANDSCAPE.
                    if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    else
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else
                {
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    // Rotation 90 or 180 maps to reverse portrait, and 0 or 270 to normal
                    // portrait.
                    if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    else
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
        }
    }

    public Orientation getOrientation() {
        Log.d(TAG, "getOrientation() called with: ");
        return mOrientation;
    }

    public AspectRatioImageView getBorder2() {
        Log.d(TAG, "getBorder2() called with: ");
        return mBorder2;
    }

    /**
     * Returns the border view created most recently by InitializePreview or rotateBorder; it is
     * null until one of them has run.
     */
    public ImageView getBorder() {
        Log.d(TAG, "getBorder() called with: ");
        return mBorder;
    }
}
