/*
 * Shows a preview of a merged photo, then sends the user either to the borders screen or back to
 * the thumbnail album. onCreate copies intent extras into fields and loads the preview image from
 * a file next to the merged URL; doNewPhoto later uses those fields to choose the route. While the
 * screen is resumed, an inner receiver handles border-removal broadcasts. It deletes the removed
 * overlay's cached files and drops the overlay from the list that is handed to the borders screen.
 * The receiver is registered in onResume and unregistered in onPause, so removals are applied only
 * while the screen is in the foreground.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.models.MobileOverlay;
import com.android.amazingpicturesandroidlibrary.receivers.BorderReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PhotoUploadedActivity extends Activity {
    private static final String TAG = "PhotoUploadedActivity";
    private ImageView mMergedThumbnail = null;
    /**
     * Path of the merged image. Only its directory part is used, to find the preview file. It
     * stays empty until an extra supplies it.
     */
    private String mMergedUrl = "";
    private String mBorderScan = "";
    /**
     * Overlays handed on to the borders screen. It stays null when the intent carries no borders
     * list, and then doNewPhoto falls back to the album.
     */
    private ArrayList<MobileOverlay> mList = null;
    /**
     * Position in mList that doNewPhoto checks. It defaults to 0.
     */
    private Integer mSelectedIndex =0;
    public static String EXTRA_BORDERS_LIST = "com.android.amazingpicturesandroidlibrary.Home.PhotoUploadedActivity.extra.BORDERS_LIST";
    public static String EXTRA_SELECTED_INDEX = "com.android.amazingpicturesandroidlibrary.Home.PhotoUploadedActivity.extra.SELECTED_INDEX";
    public static final String EXTRA_MERGED_URL  = "com.android.amazingpicturesandroidlibrary.Home.PhotoUploadedActivity.extra.MERGED_URL";
    public static String EXTRA_BORDER_SCAN = "com.android.amazingpicturesandroidlibrary.Home.PhotoUploadedActivity.extra.BORDER_SCAN";
    private boolean calledScan = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    @Override
    public void onCreate (Bundle savedInstanceBundle) {

        AppStartTrace.setLauncherActivityOnCreateTime("com.android.amazingpicturesandroidlibrary.home.PhotoUploadedActivity");
        super.onCreate(savedInstanceBundle);
        Bundle extras = getIntent().getExtras();
        calledScan = extras.getBoolean("calledScan");

        // The layout must be set before findViewById, otherwise mMergedThumbnail would be null.
        setContentView(R.layout.activity_uploading);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mMergedThumbnail = (ImageView) findViewById(R.id.merged_thumbnail);
        Intent intent = getIntent();
        // Extras must be copied into fields before setImage runs, because setImage builds its path
        // from mMergedUrl.
        filterIntent(intent);
        setImage();

    }
    private void setImage() {

        // Keeps everything up to and including the last slash and appends the preview name, so
        // "/data/x/merged.jpg" becomes "/data/x/preview.cv". With no slash, lastIndexOf gives -1,
        // the substring is empty and the result is just "preview.cv".
        String mergedPreview =  mMergedUrl.substring(0, mMergedUrl.lastIndexOf('/')+1) + "preview.cv";
        File file = new File(mergedPreview);
        Bitmap previewBmp = null;
        try (InputStream in = new FileInputStream(file)) {

            previewBmp = BitmapFactory.decodeStream(in, null, null);
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        // A failed read or decode leaves previewBmp null, and setImageBitmap(null) clears the
        // view.
        mMergedThumbnail.setImageBitmap(previewBmp);

    }
    @Override
    public void onResume(){
        AppStartTrace.setLauncherActivityOnResumeTime("com.android.amazingpicturesandroidlibrary.home.PhotoUploadedActivity");

        super.onResume();
        // Paired with the unregister in onPause: each resume adds the registration that the next
        // pause removes.
        registerReceiver();
    }

    @Override
    public void onPause(){
        super.onPause();
        unregisterReceiver(receiver);
    }
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(BorderReceiver.ACTION_REMOVE_BORDER);
        // not exported: only this app may send it, since a removal deletes the files it names
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            this.registerReceiver(receiver, filter);
    }
    /**
     * Handles only intents that carry the ACTION_UPDATE_DATA extra. The parcelled overlay extra,
     * when present, is the item to remove.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(BorderReceiver.ACTION_UPDATE_DATA)) {
                Integer borderId = 0;
                MobileOverlay overlay = null;
                if (intent.hasExtra(BorderReceiver.EXTRA_REMOVED_ID)) {
                    borderId = intent.getIntExtra(BorderReceiver.EXTRA_BORDER_ID, -1);
                }
                if (intent.hasExtra(BorderReceiver.EXTRA_MOBILE_OVERLAY))
                    overlay = intent.getParcelableExtra(BorderReceiver.EXTRA_MOBILE_OVERLAY);
                onRemoveBorder(overlay);
            }
        }

    };
    /**
     * Deletes the overlay's two cache files, then removes it from mList. contains and remove match
     * by MobileOverlay.equals, so the parcelled copy matches a list entry only if equals treats
     * the two as equal.
     */
    private void onRemoveBorder(MobileOverlay overlay) {
        File hFile = new File (overlay.getHCacheLocation());
        if (hFile.exists())
            hFile.delete();
        File vFile = new File (overlay.getVCacheLocation());

        if (vFile.exists())
            vFile.delete();
        if (null != mList) {
            if (mList.contains(overlay))
            {
                String string = overlay.getPrice() + getString(R.string.message_being_removed);
                Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
                mList.remove(overlay);

            }
        }
        // Runs when the removal just emptied the list, and shows the longer message. A null list
        // skips it.
        if (null != mList && mList.size() < 1)
        {
            Toast.makeText(getApplicationContext(), R.string.message_time_view_border, Toast.LENGTH_LONG).show();

        }

    }
    /**
     * Goes to the borders screen only when mList has a non-null entry at mSelectedIndex. For
     * example, with three overlays, index 2 leads to callBorders and index 3 falls through to
     * callThumbs.
     */
    public void doNewPhoto(View view) {
        if (null != mList && mList.size() > mSelectedIndex) {
            MobileOverlay overlay = mList.get(mSelectedIndex);
            if (null != overlay)
                callBorders();
            else
                callThumbs();
        }
        else
            callThumbs();
    }
    private void callBorders(){
        Intent intent = new Intent(this, BordersActivity.class);
        // The list, including any removals the receiver applied, is handed on together with the
        // scan string.
        intent.putParcelableArrayListExtra(BordersActivity.EXTRA_BORDERS,mList);
        intent.putExtra(BordersActivity.EXTRA_BORDER_SCAN,mBorderScan);
        // finish only marks this activity for closing, so the startActivity on the next line still
        // launches from it.
        finish();
        startActivity(intent);

    }
    private void callThumbs() {
        Toast.makeText(getApplicationContext(), R.string.message_time_limit_border, Toast.LENGTH_LONG).show();

        finish();
        startNewMainActivity(this, ThumbnailActivity.class);
    }
    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance of the target in its
     * task, and FLAG_ACTIVITY_NEW_TASK lets the target start in its own task.
     */
    void startNewMainActivity(Activity activity, Class<? extends Activity> activityClass){
        Intent intent = new Intent(activity, activityClass );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

        activity.startActivity(intent);
    }
    /**
     * Each field keeps its default when its extra is absent.
     */
    private void filterIntent(Intent intent) {
        if (intent.hasExtra(EXTRA_MERGED_URL)) {
            mMergedUrl = intent.getStringExtra(EXTRA_MERGED_URL);
        }
        if (intent.hasExtra(EXTRA_BORDER_SCAN)) {
            mBorderScan = intent.getStringExtra(EXTRA_BORDER_SCAN);
        }
        if (intent.hasExtra(EXTRA_BORDERS_LIST)) {
            mList = intent.getParcelableArrayListExtra(EXTRA_BORDERS_LIST);
        }
        if (intent.hasExtra(EXTRA_SELECTED_INDEX)) {
            mSelectedIndex = intent.getIntExtra(EXTRA_SELECTED_INDEX, 0);

        }

    }
    /**
     * Returns source unchanged for 0 degrees or a null source. Otherwise it rotates about the
     * centre and recycles source when a new bitmap was created, so callers must not use the old
     * bitmap afterwards.
     */
    public Bitmap rotate(Bitmap source, int degree)
    {
        Matrix matrix = new Matrix();
        if (degree == 0 || source == null) {
            return source;
        }

        matrix.setRotate(degree, source.getWidth() / 2f, source.getHeight() / 2f);
        Bitmap out = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (out != source) {
            source.recycle();
            return out;
        }
        return source;
    }


    /**
     * Decodes in two passes. The first reads only the bounds, and the second decodes with a sample
     * size taken from the larger of the height and width ratios to 120. For example, 480x360 gives
     * scaleW 4 and scaleH 3, so inSampleSize is 4 and the result is about 120x90. When both ratios
     * are at most 1, the default sample size of 1 is kept.
     */
    private Bitmap decodeScaledBitmap(File file) {
        final int REQUIRED_HEIGHT = 120;
        final int REQUIRED_WIDTH = 120;
        Bitmap result = null;
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, the decoder only fills outWidth and outHeight and
            // returns null, so no pixels are allocated.
            result = BitmapFactory.decodeStream(new FileInputStream(file), null, o);

            int scaleH = (int) Math.ceil(o.outHeight / REQUIRED_HEIGHT);
            int scaleW = (int) Math.ceil(o.outWidth / REQUIRED_WIDTH);
            o.inJustDecodeBounds = false;

            if (scaleH > 1 || scaleW > 1) {
                if (scaleH > scaleW) {
                    o.inSampleSize = scaleH;
                }
                else {
                    o.inSampleSize = scaleW;
                }
            }

            result =  BitmapFactory.decodeStream(new FileInputStream(file), null, o);

        } catch (FileNotFoundException e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "NPE caught " + e.getMessage() );
            FirebaseCrash.report(e);
            Log.e(TAG, e.getLocalizedMessage());
        }
        return result;
    }
    /**
     * Unlike callThumbs, this starts the album before finishing and shows no message.
     */
    public void doMyAlbum(View view) {
        startNewMainActivity(this, ThumbnailActivity.class);
        finish();
    }
    @Override protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.android.amazingpicturesandroidlibrary.home.PhotoUploadedActivity");
        super.onStart();
    }


}
