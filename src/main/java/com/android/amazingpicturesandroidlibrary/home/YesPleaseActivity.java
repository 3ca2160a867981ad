/*
 * Shows a web page in a full-screen activity with no title bar, loading the pick-up address handed
 * in by the launching intent. When the user continues, it passes the merged URL, border-scan
 * value, border list and selected index on to the next screen. onCreate copies the intent extras
 * into fields through filterIntent before the page loads, and a progress dialog covers the load.
 * While the activity is resumed, a broadcast receiver handles border-removal messages. Each
 * message deletes an overlay's cached files and drops the overlay from the list that doNext later
 * forwards.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.models.MobileOverlay;
import com.android.amazingpicturesandroidlibrary.receivers.BorderReceiver;
import com.android.amazingpicturesandroidlibrary.service.ServiceMetadata;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.File;
import java.util.ArrayList;

public class YesPleaseActivity extends Activity {

    private static final String TAG = "YesPleaseActivity";
    private WebView mWebView = null;
    /**
     * Stays empty unless the launching intent supplies EXTRA_PICK_UP_URL; it is the address
     * onCreate loads into the WebView.
     */
    private String mPickUpUrl = "";
    private String mMergedUrl ="";
    private String mBorderScan = "";
    private Integer mSelectedIndex = 0;
    /**
     * Stays null when the intent has no list extra; onRemoveBorder checks for null before touching
     * it, while doNext passes it on as it is.
     */
    private ArrayList<MobileOverlay> mList = null;
    private ProgressDialog progressBar;
    private FirebaseAnalytics mFirebaseAnalytics;

    // Intent Constants
    public static final String EXTRA_PICK_UP_URL = "com.android.amazingpicturesandroidlibrary.Home.YesPleaseActivity.extra.PICK_UP_URL";
    public static final String EXTRA_MERGED_URL = "com.android.amazingpicturesandroidlibrary.Home.YesPleaseActivity.extra.MERGED_URL";
    public static String EXTRA_BORDER_SCAN = "com.android.amazingpicturesandroidlibrary.Home.YesPleaseActivity.extra.BORDER_SCAN";
    public static final String EXTRA_BORDERS_LIST = "com.android.amazingpicturesandroidlibrary.Home.YesPleaseActivity.extra.BORDERS_LIST";
    public static final String EXTRA_SELECTED_INDEX = "com.android.amazingpicturesandroidlibrary.Home.YesPleaseActivity.extra.SELECTED_INDEX";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records the onCreate moment for Firebase Performance's app-start trace before the
        // superclass call runs.
        AppStartTrace.setLauncherActivityOnCreateTime("com.android.amazingpicturesandroidlibrary.home.YesPleaseActivity");
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after content has
        // been set throws an exception.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_yes_please);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mWebView = (WebView) findViewById(R.id.web_pickUp);
        // Has to run before the loadUrl call at the end of this method, because it is what fills
        // mPickUpUrl.
        filterIntent(getIntent());

        mWebView.getSettings();
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);

        // The dialog stays up until onPageFinished or onDestroy dismisses it.
        progressBar = ProgressDialog.show(this, "Loading...", "");

        mWebView.setWebViewClient(new WebViewClient() {

            // Loading the URL here and returning true keeps every link the user follows inside
            // this WebView instead of handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                Log.i(TAG, "Processing webview url click...");
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {

                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
                // Runs after each finished page, so the transparent background and software layer
                // are applied again on every navigation.
                mWebView.setBackgroundColor(Color.TRANSPARENT);
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // The error is reported to the user as a short toast with the WebView's description
            // appended to the message.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Log.e(TAG, "Error: " + description);

                Toast.makeText(YesPleaseActivity.this, getString(R.string.message_oh_no) + description, Toast.LENGTH_SHORT).show();
            }
        });

        mWebView.loadUrl(mPickUpUrl);
    }

    @Override
    public void onResume(){
        AppStartTrace.setLauncherActivityOnResumeTime("com.android.amazingpicturesandroidlibrary.home.YesPleaseActivity");
        super.onResume();
        // Paired with the unregister in onPause, so the receiver is attached only while the
        // activity is in the foreground, and each resume's registration is balanced by that
        // removal.
        registerReceiver();
    }

    @Override
    public void onPause(){
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy(){
        // Dismissing here keeps the dialog's window from outliving the activity if it is destroyed
        // before any page finishes.
        if (progressBar.isShowing()) {
            progressBar.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Registers the same receiver object under two filters, so either action reaches one
     * onReceive.
     */
    private void registerReceiver(){
        IntentFilter filter = new IntentFilter(BorderReceiver.ACTION_REMOVE_BORDER);
        IntentFilter sendInfoFilter = new IntentFilter(ServiceMetadata.ACTION_SEND_INFO);
        // not exported: only this app may send them, since a removal deletes the files it names
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(receiver, sendInfoFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
            registerReceiver(receiver, sendInfoFilter);
        }
    }

    /*
     * Create BroadcastReceiver to receive data.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Does not check which of the two actions arrived; it acts only when the intent
            // carries an extra under the ACTION_UPDATE_DATA key.
            if (intent.hasExtra(BorderReceiver.ACTION_UPDATE_DATA)){

                MobileOverlay overlay = null;

                if (intent.hasExtra(BorderReceiver.EXTRA_MOBILE_OVERLAY)) {

                    overlay = intent.getParcelableExtra(BorderReceiver.EXTRA_MOBILE_OVERLAY);
                }
                // Called even when no overlay extra is present; onRemoveBorder then returns at
                // once on the null.
                onRemoveBorder(overlay);
            }
        }
    };

    /**
     * Deletes the overlay's two cached files, then removes it from mList and warns when the list
     * is empty; the files are deleted even when the overlay is not in the list.
     */
    private void onRemoveBorder(MobileOverlay overlay){

        if (overlay == null) {
            return;
        }

        Toast.makeText(YesPleaseActivity.this, overlay.getPrice() + " is being removed", Toast.LENGTH_LONG).show();


        File file = new File(overlay.getHCacheLocation());

        if(file.exists()){
            file.delete();
        }

        File vFile = new File(overlay.getVCacheLocation());

        if(vFile.exists()){
            vFile.delete();
        }

        // contains and remove go through MobileOverlay's equals, so whether a parcelled copy
        // matches a list entry depends on how that class defines equality.
        if (mList != null && mList.contains(overlay)){
            Toast.makeText(YesPleaseActivity.this, overlay.getPrice() + getString(R.string.message_being_removed), Toast.LENGTH_LONG).show();
            mList.remove(overlay);
        }

        // Also fires when mList was already empty and nothing was removed; a null list shows
        // nothing.
        if (mList != null && mList.size() < 1){
            Toast.makeText(getApplicationContext(), R.string.message_time_view_border, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Each field keeps its initial value when its extra is missing; for the index, both the
     * field's initial value and getIntExtra's default are 0.
     */
    private void filterIntent(Intent intent){

        if (intent.hasExtra(EXTRA_PICK_UP_URL)) {
            mPickUpUrl = intent.getStringExtra(EXTRA_PICK_UP_URL);
        }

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
     * The View argument is not read; the signature fits a click handler. The selected index goes
     * under this class's own key rather than a PhotoUploadedActivity constant.
     */
    public void doNext(View view){

        Intent intent = new Intent(YesPleaseActivity.this, PhotoUploadedActivity.class);
        intent.putExtra(PhotoUploadedActivity.EXTRA_BORDER_SCAN, mBorderScan);
        intent.putExtra(PhotoUploadedActivity.EXTRA_MERGED_URL, mMergedUrl);
        intent.putParcelableArrayListExtra(PhotoUploadedActivity.EXTRA_BORDERS_LIST, mList);
        intent.putExtra(EXTRA_SELECTED_INDEX, mSelectedIndex);

        startActivity(intent);
    }


    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.android.amazingpicturesandroidlibrary.home.YesPleaseActivity");
        super.onStart();
    }
}
