/*
 * Loads one album photo into a ViewSwitcher in the background. doInBackground returns the copy
 * cached as a PNG under the app cache directory if one exists; otherwise it downloads from the URL
 * passed as the first execute argument, writes that PNG, and returns the bitmap. onPreExecute and
 * onPostExecute run on the main thread. The second sets the image, resets zoom, shows or hides the
 * watermark by the item's downloadable flag, and flips the switcher to its next child.
 */
package com.android.amazingpicturesandroidlibrary.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.TouchImageView;
import com.android.amazingpicturesandroidlibrary.models.AlbumItem;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ViewPagerImageDownloader extends AsyncTask<String, Void, Bitmap> {
    /**
     * Held weakly so a pending task does not keep the switcher and its screen in memory.
     */
    private final WeakReference<ViewSwitcher> viewSwitcherReference;

    private Context myContext;
    private AlbumItem myItem;

    public ViewPagerImageDownloader(ViewSwitcher switcher, Context context, AlbumItem item) {
        viewSwitcherReference = new WeakReference<>(switcher);
        this.myContext = context;
        this.myItem = item;
    }


    @Override
    protected Bitmap doInBackground(String... strings) {
        String path = myContext.getCacheDir().getPath();
        // The cache name depends only on the photo id, so every task for the same photo shares one
        // file.
        String filename = "ws" + myItem.getmPhotoID();
        File imageLocation = new File(path, filename);
        if (imageLocation.exists()) {
            return BitmapFactory.decodeFile(imageLocation.getAbsolutePath());
        } else {
            // Only the first argument is read, and only on a cache miss.
            String url = strings[0];

            try {
                // Firebase Performance wraps the connection so the request is traced; instrument
                // returns Object, hence the cast.
                URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
                InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                // Data that is not a picture decodes to null; nothing is cached then.
                if (bitmap == null) {
                    return null;
                }
                FileOutputStream out = new FileOutputStream(imageLocation);
                try {
                    // PNG is lossless, so the quality value of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }
                return bitmap;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A bad URL or any I/O failure returns null, which the view then shows as no image.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task still updates the view, but with no image.
        if (isCancelled()) {
            bitmap = null;
        }
        try {
            // If the switcher has been collected, get() returns null; the NullPointerException
            // that follows is caught below, and nothing is shown.
            if (viewSwitcherReference != null) {
                TouchImageView imageView = viewSwitcherReference.get().findViewById(R.id.switchimageview);
                imageView.setImageBitmap(bitmap);
                imageView.resetZoom();
                ImageView watermark = viewSwitcherReference.get().findViewById(R.id.switchwatermark);
                // Downloadable items hide the watermark; all others show it over the picture.
                if (myItem.getmDownloadable()) {
                    watermark.setVisibility(View.INVISIBLE);
                } else {
                    watermark.setVisibility(View.VISIBLE);
                }
                // The watermark is capped at the bitmap's size, or at 0 when there is no bitmap.
                watermark.setMaxWidth(bitmap != null ? bitmap.getWidth() : 0);
                watermark.setMaxHeight(bitmap != null ? bitmap.getHeight() : 0);

                // The switch happens only after the image and watermark are set, so the next child
                // appears already filled.
                viewSwitcherReference.get().showNext();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPreExecute() {
        // Resets zoom before loading starts, so the previous zoom does not carry over to the new
        // image.
        TouchImageView imageView = viewSwitcherReference.get().findViewById(R.id.switchimageview);
        imageView.resetZoom();
    }
}
