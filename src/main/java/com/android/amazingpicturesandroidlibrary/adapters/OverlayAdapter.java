/*
 * Shows a grid of overlays as square image cells, each holding a downsampled bitmap read from the
 * overlay's cached file for the orientation fixed at construction. getView either reuses a
 * recycled cell or builds and sizes a new one, then binds a bitmap from decodeFile. decodeFile
 * picks the horizontal or vertical cache path and reads the file twice: once for its bounds only,
 * and once to decode at a power-of-two sample size that keeps both sides at least 70 pixels.
 */
package com.android.amazingpicturesandroidlibrary.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.amazingpicturesandroidlibrary.models.MobileOverlay;
import com.android.amazingpicturesandroidlibrary.models.Orientation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class OverlayAdapter extends BaseAdapter {

    private static final String TAG = "OverlayAdapter";
    private static final float PADDING_IN_DP = 5;
    private ArrayList<MobileOverlay> mList = null;
    private final int mPaddingInPixels;
    private Context mContext = null;
    private Orientation mOrientation = null;

    public OverlayAdapter(Context c, ArrayList<MobileOverlay> list, Orientation orientation) {
        Log.d(TAG, "OverlayAdapter() called with: " + "c = [" + c + "], list = [" + list + "], orientation = [" + orientation + "]");
        this.mContext = c;
        this.mList = list;
        // Converts 5 dp to pixels, rounding to nearest: at density 2.0 this is 5*2+0.5 = 10.5,
        // which truncates to 10; at 1.5 it is 8.
        this.mPaddingInPixels = (int) (PADDING_IN_DP * mContext.getResources().getDisplayMetrics().density + 0.5f);
        this.mOrientation = orientation;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getView() called with: " + "position = [" + position + "], convertView = [" + convertView + "], parent = [" + parent + "]");
        ImageView imageView;
        // Only new cells are sized and padded here; a recycled cell keeps the settings it got when
        // first built.
        if (convertView == null) {

            imageView = new ImageView(mContext);
            int gridWidth = mContext.getResources().getDisplayMetrics().widthPixels;
            int gridHeight = mContext.getResources().getDisplayMetrics().heightPixels;
            int shortSide = gridWidth < gridHeight ? gridWidth : gridHeight;
            // Cell side is half the shorter screen side less 30 px: a 1080x1920 screen gives
            // 540-30 = 510 px square cells.
            int gridColumnWidth = (shortSide / 2) - 30;
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(gridColumnWidth, gridColumnWidth);
            layoutParams.width = gridColumnWidth;
            layoutParams.height = gridColumnWidth;
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(mPaddingInPixels, mPaddingInPixels, mPaddingInPixels, mPaddingInPixels);
        } else {
            imageView = (ImageView) convertView;
        }

        MobileOverlay item = mList.get(position);
        Log.d(TAG, "getView: Vurl = " + item.getVurl() + "\n Hurl = " + item.getHCacheLocation());
        // decodeFile returns null when the file can't be read, which leaves the cell empty.
        imageView.setImageBitmap(decodeFile(item));
        return imageView;
    }

    private Bitmap decodeFile(MobileOverlay overlay) {
        File file;
        // Any orientation other than HORIZONTAL, null included, uses the vertical cache path.
        if (mOrientation == Orientation.HORIZONTAL)
            file = new File(overlay.getHCacheLocation());
        else
            file = new File(overlay.getVCacheLocation());

        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Bounds-only decoding allocates no pixels and fills only outWidth and outHeight.
            o.inJustDecodeBounds = true;
            try (FileInputStream stream = new FileInputStream(file)) {
                BitmapFactory.decodeStream(stream, null, o);
            }
            //The new size we want to scale to
            int REQUIRED_SIZE = 70;

            //Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                // Halves until the next halving would drop a side under 70. For 1000x600: 500x300
                // (scale 2), 250x150 (4), 125x75 (8); then 62 < 70 stops it, so scale is 8. If the
                // bounds could not be read, outWidth is -1, which stops the loop at once with
                // scale 1.
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // A fresh stream is opened because the first one was consumed by the bounds pass.
            try (FileInputStream stream = new FileInputStream(file)) {
                return BitmapFactory.decodeStream(stream, null, o2);
            }
        } catch (IOException e) {
            // A missing or unreadable file ends here, and the method returns null.
            Log.e(TAG, e.getLocalizedMessage());
        }
        return null;
    }
}
