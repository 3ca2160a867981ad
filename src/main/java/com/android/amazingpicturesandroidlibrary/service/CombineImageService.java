/*
 * Combines a border image and a camera photo into one JPEG on the IntentService worker thread, one
 * intent at a time. onHandleIntent copies paths, orientation and camera/control geometry from the
 * extras into fields. processImages decodes both files with subsampling, and combineImages crops
 * the photo to the control's shape, trims its inset and draws the border over it at 1200x1800 or
 * 1800x1200. sendResult then broadcasts the outcome. The border is decoded before the photo, so
 * the side it fixes in mUseHeightRatio also drives the photo's subsampling.
 */
package com.android.amazingpicturesandroidlibrary.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.IBinder;
import android.util.Log;

import com.android.amazingpicturesandroidlibrary.models.MobileOverlay;
import com.android.amazingpicturesandroidlibrary.models.Orientation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CombineImageService extends IntentService {
	private static final String TAG = "CombineImageService";

	private String mBorderUrl = "";
	private String mCameraUrl = "";
	private Orientation mOrientation = null;
	private String mCombinedUrl = "";
	/**
	 * -1 means no side chosen yet; 1 means subsample by the height ratio, 2 by the width ratio,
	 * set by the first decode that needs to shrink.
	 */
	private Integer mUseHeightRatio = -1;
	private Boolean mSuccess = false;

	/**
	 * Camera inset and on-screen control size from the extras, -1 when never supplied;
	 * combineImages scales them into pixels of the decoded photo.
	 */
	private int mCameraX = -1, mCameraY = -1, mCameraH = -1, mCameraW = -1,
			mControlW = -1, mControlH = -1;

	public CombineImageService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Reset so that a success and the side choice from the previous intent do not carry over;
		// the other fields keep earlier values when an extra is missing.
		mSuccess = false;
		mUseHeightRatio = -1;

		if (intent.hasExtra(ServiceMetadata.EXTRA_OVERLAY_OBJECT)) {
			MobileOverlay overlay = intent
					.getParcelableExtra(ServiceMetadata.EXTRA_OVERLAY_OBJECT);

			// The overlay is only logged; its urls and cache paths do not feed the combining.
			Log.v(TAG,overlay.getHurl()); // horizontal url
			Log.v(TAG,overlay.getVurl()); // vertical url
			Log.v(TAG,overlay.getHCacheLocation());  // cache file of horizontal url
			Log.v(TAG,overlay.getVCacheLocation());  // cache file of vertical url
		}

		if (intent.hasExtra(ServiceMetadata.EXTRA_BORDER_URL)) {
			mBorderUrl = intent
					.getStringExtra(ServiceMetadata.EXTRA_BORDER_URL);

			 Log.d(TAG, mBorderUrl);
		}

		if (intent.hasExtra(ServiceMetadata.EXTRA_CAMERA_URL)) {
			mCameraUrl = intent.getStringExtra(ServiceMetadata.EXTRA_CAMERA_URL);

			 Log.d(TAG, mCameraUrl);
		}

		if (intent.hasExtra(ServiceMetadata.EXTRA_COMBINED_URL)) {
			mCombinedUrl = intent.getStringExtra(ServiceMetadata.EXTRA_COMBINED_URL);

			 Log.d(TAG, mCombinedUrl);
		}

		if (intent.hasExtra(ServiceMetadata.EXTRA_ORIENTATION)) {
				// valueOf needs the extra to match an Orientation constant name exactly, or it
				// throws IllegalArgumentException.
				mOrientation =Orientation.valueOf(intent.getStringExtra(ServiceMetadata.EXTRA_ORIENTATION));

			 Log.d(TAG, mOrientation.toString());
		}

		// These geometry extras use literal keys, so senders must use the same strings.
		if (intent.hasExtra("CAMERA_H")) {
			mCameraH = intent.getIntExtra("CAMERA_H", -1);
		}
		if (intent.hasExtra("CAMERA_W")) {
			mCameraW = intent.getIntExtra("CAMERA_W", -1);
		}
		if (intent.hasExtra("CAMERA_X")) {
			mCameraX = intent.getIntExtra("CAMERA_X", -1);
		}
		if (intent.hasExtra("CAMERA_Y")) {
			mCameraY = intent.getIntExtra("CAMERA_Y", -1);
		}
		if (intent.hasExtra("CONTROL_H")) {
			mControlH = intent.getIntExtra("CONTROL_H", -1);
		}
		if (intent.hasExtra("CONTROL_W")) {
			mControlW = intent.getIntExtra("CONTROL_W", -1);
		}

		System.gc();

		processImages();

		sendResult();
	}

	private void processImages() {
		try {

			Bitmap borderBm = null;
			Bitmap cameraBm = null;

			// An empty path leaves that bitmap null; combineImages then throws on it and the catch
			// below leaves mSuccess false.
			if (!mBorderUrl.equals("")) {
				File file = new File(mBorderUrl);

				if (mOrientation == Orientation.VERTICAL) {
					borderBm = decodeVerticalScaledBitmap(file);
				} else {
					borderBm = decodeHorizontalScaledBitmap(file);
				}

				System.gc();
			}
			if (!mCameraUrl.equals("")) {
				File file = new File(mCameraUrl);

				if (mOrientation == Orientation.VERTICAL) {
					cameraBm = decodeVerticalScaledBitmap(file);
				} else {
					cameraBm = decodeHorizontalScaledBitmap(file);
				}

				System.gc();
			}

			Bitmap finalBm = null;

			// Success means only that combineImages returned a bitmap, which it does after both
			// JPEG files were written.
			if (!mCombinedUrl.equals(""))
				finalBm = this.combineImages(borderBm, cameraBm, mCombinedUrl);

			if (finalBm != null) {
				mSuccess = true;
			}

		} catch (Exception e) {

			Log.e(TAG, e.getLocalizedMessage());

		}
	}

	public Bitmap combineImages(Bitmap border, Bitmap camera, String fileURL) {

		Bitmap returnBm = null;
		int returnWidth = 1200;
		int returnHeight = 1800;

		System.gc();

		// The border's shape sets the output: wider than tall gives 1800x1200, otherwise, square
		// included, 1200x1800.
		int width = border.getWidth();
		int height = border.getHeight();
		if (width > height) {
			returnWidth = 1800;
			returnHeight = 1200;
		}

		Log.d(TAG, "File: " + fileURL);

		Resources res = getResources();

		Drawable[] layers = new Drawable[2];

		// Example: a 1000x1000 photo with a control 300 wide and 400 high gives heightRatio 2.5
		// and widthRatio 3.33, so the height ratio is used and the crop is 750x1000; startX
		// becomes (1000-750)/2 = 125 and startY 0, centring the crop.
		double bitMapHeight = camera.getHeight();
		double bitMapWidth = camera.getWidth();
		double heightRatio = bitMapHeight / mControlH;
		double widthRatio = bitMapWidth / mControlW;
		double cropHeight = 0.0;
		double cropWidth = 0.0;
		double startX = 0.0;
		double startY = 0.0;
		double cameraXRatio = 0;
		double cameraYRatio = 0;

		// crop with the smaller ratio so the area stays inside the camera image
		if (widthRatio > heightRatio) {
			cropHeight = mControlH * heightRatio;
			cropWidth = mControlW * heightRatio;
		} else {
			cropHeight = mControlH * widthRatio;
			cropWidth = mControlW * widthRatio;
		}

		startX = bitMapWidth - cropWidth;
		startY = bitMapHeight - cropHeight;

		if (startX != 0)
			startX = startX / 2;
		if (startY != 0)
			startY = startY / 2;

		Bitmap croppedCamera = Bitmap.createBitmap(camera, (int) startX,
				(int) startY, (int) cropWidth, (int) cropHeight);

		// Rescales the inset from control units to crop pixels; mCameraX 30 with control width 300
		// and crop width 750 gives 75. Values of 0 or below, the -1 default included, leave no
		// inset, and the fields are overwritten with the pixel values.
		if (mCameraX > 0)
			cameraXRatio = (double) mCameraX * croppedCamera
					.getWidth() / mControlW;
		if (mCameraY > 0)
			cameraYRatio = (double) mCameraY * croppedCamera
					.getHeight() / mControlH;

		mCameraX = (int) cameraXRatio;
		mCameraY = (int) cameraYRatio;

		// Trims the inset from both sides, so the 750-wide example becomes 600; an inset of half
		// the size or more gives a non-positive size and createBitmap throws.
		Bitmap cameraArea = Bitmap.createBitmap(croppedCamera, mCameraX,
				mCameraY, croppedCamera.getWidth() - mCameraX * 2,
				croppedCamera.getHeight() - mCameraY * 2);

		// Layer 0 is drawn first, so the border sits on top of the photo; setBounds stretches both
		// to the full output size whatever their own sizes.
		layers[0] = new BitmapDrawable(res, cameraArea);
		layers[1] = new BitmapDrawable(res, border);

		LayerDrawable finalPhoto = new LayerDrawable(layers);
		returnBm = Bitmap.createBitmap(returnWidth, returnHeight,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(returnBm);

		finalPhoto.setBounds(0, 0, returnWidth, returnHeight);
		finalPhoto.draw(canvas);

		try {

			FileOutputStream os = new FileOutputStream(fileURL);
			returnBm.compress(Bitmap.CompressFormat.JPEG, 80, os);

			// The preview goes in the same folder as fileURL under the fixed name preview.cv; with
			// no slash, lastIndexOf gives -1 and the bare name is used.
			int slashIndex = fileURL.lastIndexOf('/');
			String previewName = fileURL.substring(0, slashIndex + 1);
			previewName = previewName + "preview.cv";

			FileOutputStream prev = new FileOutputStream(previewName);

			returnBm.compress(Bitmap.CompressFormat.JPEG, 80, prev);
			os.close();
			prev.close();

		    // Only the intermediate crop is recycled.
		    if (croppedCamera != null)
				croppedCamera.recycle();

		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());

			// A write failure returns null, which leaves mSuccess false in processImages.
			returnBm = null;
		}

		return returnBm;
	}


	/**
	 * Two passes over the file: the first reads only the bounds, and the second decodes with
	 * inSampleSize against a target of 1200 wide by 1800 high. Example: 3024x4032 gives both
	 * ratios 3; equal ratios choose width, so mUseHeightRatio becomes 2 and the decoder shrinks by
	 * 3 or by the power of two below it. If both ratios are 1 or less, nothing is subsampled and
	 * no side is fixed.
	 */
	private Bitmap decodeVerticalScaledBitmap(File file) {
		Bitmap bm = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileInputStream stream = new FileInputStream(file);
			BitmapFactory.decodeStream(stream, null, options);
			stream.close();

			int heightRatio = (int) Math.ceil(options.outHeight / (float) 1800);
			int widthRatio = (int) Math.ceil(options.outWidth / (float) 1200);

			if (mUseHeightRatio == -1) {
				// If either ratio is greater than 1,
				// one of the sides of the image is larger than the target
				if (heightRatio > 1 || widthRatio > 1) {
					if (heightRatio > widthRatio) {
						options.inSampleSize = heightRatio;
						mUseHeightRatio = 1; // set to height
					} else {
						options.inSampleSize = widthRatio;
						mUseHeightRatio = 2; // set to width
					}
				}
			} else {
				// A side fixed by an earlier decode is reused even when this image's ratio on that
				// side is 1, so the border and the photo follow the same side.
				if (mUseHeightRatio == 1) // use height
					options.inSampleSize = heightRatio;
				else
					// use width
					options.inSampleSize = widthRatio;
			}

			// Decode it for real
			options.inJustDecodeBounds = false;
			stream = new FileInputStream(file);
			bm = BitmapFactory.decodeStream(stream, null,
					options);
			stream.close();
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
		return bm;
	}

	/**
	 * Same two-pass decode as the vertical one, with targets swapped to 1800 wide by 1200 high and
	 * sharing mUseHeightRatio.
	 */
	private Bitmap decodeHorizontalScaledBitmap(File file) {
		Bitmap bm = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileInputStream stream = new FileInputStream(file);
			BitmapFactory.decodeStream(stream, null, options);
			stream.close();

			int heightRatio = (int) Math.ceil(options.outHeight / (float) 1200);
			int widthRatio = (int) Math.ceil(options.outWidth / (float) 1800);

			if (mUseHeightRatio == -1) {
				// If either ratio is greater than 1,
				// one of the sides of the image is larger than the target
				if (heightRatio > 1 || widthRatio > 1) {
					if (heightRatio > widthRatio) {
						options.inSampleSize = heightRatio;
						mUseHeightRatio = 1; // set to height
					} else {
						options.inSampleSize = widthRatio;
						mUseHeightRatio = 2; // set to width
					}
				}
			} else {
				if (mUseHeightRatio == 1) // use height
					options.inSampleSize = heightRatio;
				else
					// use width
					options.inSampleSize = widthRatio;
			}

			// Decode it for real
			options.inJustDecodeBounds = false;
			stream = new FileInputStream(file);
			bm = BitmapFactory.decodeStream(stream, null,
					options);
			stream.close();
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
		return bm;
	}

	/**
	 * Rotates about the bitmap's centre with filtering; an angle of 0 or a null input returns the
	 * input as is. When a new bitmap is made the input is recycled, so callers must keep only the
	 * returned one.
	 */
	public Bitmap rotate(Bitmap in, int angle) {
		if (angle != 0 && in != null) {
			Matrix mat = new Matrix();
			mat.setRotate(angle, in.getWidth() / 2.0F, in.getHeight() / 2.0F);

			try {
				Bitmap scaledBitmap = Bitmap.createBitmap(in, 0, 0,
						in.getWidth(), in.getHeight(), mat, true);
				if (in != scaledBitmap) {
					in.recycle();
					in = scaledBitmap;
				}
			} catch (OutOfMemoryError ex) {
				throw ex;
			}
		}

		return in;
	}

	/**
	 * Sent after every intent, success or not, carrying the output and camera paths with the
	 * success flag.
	 */
	private void sendResult() {

		Intent outgoing = new Intent(
				ServiceMetadata.ACTION_FINISH_COMBINED_IMAGES);

		outgoing.putExtra(ServiceMetadata.EXTRA_COMBINED_URL, mCombinedUrl);

		outgoing.putExtra(ServiceMetadata.EXTRA_CAMERA_URL, mCameraUrl);

		outgoing.putExtra(ServiceMetadata.EXTRA_COMBINED_RESULT, mSuccess);

		getApplicationContext().sendBroadcast(outgoing);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
