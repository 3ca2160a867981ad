/*
 * Shows the saved album as a swipeable full-screen pager, with save, share, help and barcode-scan
 * actions in the toolbar. onCreate rebuilds the item list from settings and opens the pager at the
 * index passed in the intent. mSelectedIndex and the "N of M" title follow page changes, and each
 * change invalidates the menu so onCreateOptionsMenu re-reads the current item's downloadable and
 * shareable flags. A scan goes through a camera-permission check and a ZXing scan; its result
 * either opens the borders screen or asks ThumbnailsService to add the barcode, whose broadcast
 * reply closes the progress dialog. Choosing a share target fires a background GET that reports
 * the share to a web service.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.amazingpicturesandroidlibrary.CVEncrypt;
import com.android.amazingpicturesandroidlibrary.DigitalDownload;
import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.animations.ZoomOutPageTransformer;
import com.android.amazingpicturesandroidlibrary.models.APItem;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.android.amazingpicturesandroidlibrary.service.ServiceMetadata;
import com.android.amazingpicturesandroidlibrary.service.ThumbnailsService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FullImageActivity extends AppCompatActivity {

    // Extra identifiers
    public static final String EXTRA_ID = "com.android.amazingpicturesandroidlibrary.Home.extra.ID";

    /**
     * Only the presence of this key matters; onCreate never reads its value and loads the list
     * from the album stored in settings.
     */
    public static final String EXTRA_AMAZING_ITEM_LIST =
            "com.android.amazingpicturesandroidlibrary.Home.extra.AMAZING_ITEM_LIST";

    private static final String EXTRA_LIST =
            "com.android.amazingpicturesandroidlibrary.android.home.extra.LIST";

    public static final int SCAN_REQUEST_CODE = 12;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to recognise
     * the camera request.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 10;

    private static final String TAG = "FullImageActivity";
    private ShareActionProvider mShareActionProvider;
    /**
     * Regenerated in each onCreate; being static, a newer instance of this activity replaces the
     * value an older one would use.
     */
    private static String photoId = "";
    /**
     * Handles only ThumbnailsService album broadcasts that carry an "add barcode" extra; any value
     * other than "true" (case ignored) counts as failure, and both outcomes close the dialog
     * opened in onActivityResult.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ThumbnailsService.ACTION_SEND_ALBUM)) {
                if (intent.hasExtra("add barcode")) {
                    String strStatus = intent.getStringExtra("add barcode");
                    if(!strStatus.equalsIgnoreCase("true"))
                    {
                        Toast.makeText(FullImageActivity.this, "There was a problem adding the barcode. Try again later.", Toast.LENGTH_LONG).show();
                        safeProgressCancel();
                    }
                    else{
                        Toast.makeText(FullImageActivity.this, "Barcode has been added to your account.", Toast.LENGTH_LONG).show();
                        safeProgressCancel();
                    }
                }
            }
        }
    };

    //region Private Properties
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    /**
     * Holds "N of M", recomputed by updateTitle and pushed to the action bar each time
     * onCreateOptionsMenu runs.
     */
    private String mTbFullImageTitle = null;

    public ArrayList<APItem> mList = null;

    /**
     * Zero-based position of the page shown; stays -1 when the intent carries no EXTRA_ID and no
     * page has been selected yet.
     */
    private Integer mSelectedIndex = -1;

    private int mCurrentApiVersion = 0;

    /**
     * Holds the application context, not the activity; the share listener and
     * onRequestPermissionsResult read settings through it.
     */
    private static Context sContext;
    private static AmazingPictureSettings sPrefs;

    /**
     * Created on every scan result and closed through safeProgressCancel.
     */
    private ProgressDialog mDialog = null;

    private FirebaseAnalytics mFirebaseAnalytics;


    //endregion

    //region Lifecycle Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.android.amazingpicturesandroidlibrary.home.FullImageActivity");

        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        setContentView(R.layout.activity_fullimage);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        sContext = this.getApplicationContext();
        sPrefs = new AmazingPictureSettings(sContext);

        mList = new ArrayList<APItem>();
        Bundle extras = getIntent().getExtras();
        // Example of the stored album: a JSON array of strings, each string itself a JSON array
        // such as ["link","true","false","P1","share","date","thumb","web"].
        if (extras.containsKey(EXTRA_AMAZING_ITEM_LIST)) {

            Gson gson = new Gson();
            // Each element is parsed a second time below, since the outer array holds JSON-encoded
            // strings rather than nested arrays.
            ArrayList<String> values = gson.fromJson(sPrefs.getAlbum(), ArrayList.class);

            for (int i = 0; i < values.size(); i++) {
                // Fields are read by fixed position from 0 to 7, so an entry with fewer than eight
                // values throws; parseBoolean yields false for anything but "true" ignoring case.
                ArrayList<String> value = gson.fromJson(values.get(i), ArrayList.class);

                APItem item = new APItem();
                item.setmDownloadLink(value.get(0));
                item.setmDownloadable(Boolean.parseBoolean(value.get(1)));
                item.setmShareable(Boolean.parseBoolean(value.get(2)));
                item.setmPhotoID(value.get(3));
                item.setmShareLink(value.get(4));
                item.setmTakenDate(value.get(5));
                item.setmThumbSize(value.get(6));
                item.setmWebSize(value.get(7));


                mList.add(item);

            }
        }

        // EXTRA_ID carries the starting position as an int, not an item identifier.
        if (extras.containsKey(EXTRA_ID)) {
            mSelectedIndex = extras.getInt(EXTRA_ID);
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setOffscreenPageLimit(0);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        mCurrentApiVersion = android.os.Build.VERSION.SDK_INT;
        // Page transformers rely on property animation from Honeycomb on; older devices swipe
        // without the zoom effect.
        if (mCurrentApiVersion >= Build.VERSION_CODES.HONEYCOMB) {
            mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        }

        // Set before updateTitle, so the first title reflects it: index 2 with 5 items gives "3 of
        // 5".
        if (mSelectedIndex != -1) {
            mPager.setCurrentItem(mSelectedIndex);
        }

        updateTitle();

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                Log.d(TAG, "onPageSelected() called with: position = [" + i + "]");
                // invalidateOptionsMenu makes onCreateOptionsMenu run again, refreshing the title
                // and the save and share visibility for the new item.
                mSelectedIndex = i;
                updateTitle();
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // The same value goes into the share link's shareid parameter and into the share record
        // sent by RequestTask.
        photoId = UUID.randomUUID().toString();
        // registered until destroy, so an add-barcode answer that comes while stopped still ends the wait
        registerReceiver();




    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu() called with: menu = [" + menu + "]");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.full_image, menu);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(mTbFullImageTitle);

        }
        // One specific auth token gets a different action bar colour taken from resources; every
        // other token keeps the theme's colour.
        if (sPrefs.getAuthToken().equalsIgnoreCase("YOUR_PARTNER_AUTH_TOKEN")) {
            if (ab != null) {
                ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cedarFair_primary)));
            }
        }
        // Read from mSelectedIndex, so the menu matches the page last chosen in onPageSelected or
        // the start index.
        APItem currentItem = mList.get(mSelectedIndex);

        // The provider is attached to the share item and read back; the read-back instance is the
        // one configured below.
        mShareActionProvider = new ShareActionProvider(this);
        MenuItem item = menu.findItem(R.id.action_share);
        MenuItemCompat.setActionProvider(item, mShareActionProvider);
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

        // Save is visible only for downloadable items, share only for shareable ones.
        if (currentItem.getmDownloadable() == false) {
            MenuItem menuItem = menu.findItem(R.id.action_save);
            menuItem.setVisible(false);

        } else {
            MenuItem menuItem = menu.findItem(R.id.action_save);
            menuItem.setVisible(true);
        }

        if(currentItem.getmShareable() == false){
            MenuItem menuItem = menu.findItem(R.id.action_share);
            menuItem.setVisible(false);
        } else {
            MenuItem menuItem = menu.findItem(R.id.action_share);
            menuItem.setVisible(true);
            // The share intent is rebuilt each time the menu is recreated, so it always carries
            // the current item's link.
            mShareActionProvider.setShareIntent(createShareIntent());

            mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                    // The chosen app's label is looked up through PackageManager; when the package
                    // cannot be found the label becomes "???".
                    String packageName = intent.getComponent().getPackageName();
                    PackageManager pm = sContext.getPackageManager();
                    ApplicationInfo ai = null;
                    try {
                        ai = pm.getApplicationInfo( packageName, 0);
                    } catch (PackageManager.NameNotFoundException ex) {
                        ai = null;
                    }
                    final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "???");

                    APItem currentItem = mList.get(mSelectedIndex);
                    // Email, password and the share record are each encrypted by CVEncrypt built
                    // from the auth token and encoded as Base64.
                    CVEncrypt encrypt = new CVEncrypt(sPrefs.getAuthToken());
                    String encryptedEmail = encrypt.encryptAsBase64(sPrefs.getCVEmail().getBytes());
                    String encryptedPassword = encrypt.encryptAsBase64(sPrefs.getCVPassword().getBytes());
                    // Type marker between pipes: 2 when the download link ends in .mp4, 1
                    // otherwise; e.g. photo P9, an image, shared to an app labelled Mail gives
                    // "ImageShared|P9|1|<photoId>|Mail|MobileApp".
                    String secType = "";
                    if(currentItem.getmDownloadLink().endsWith(".mp4")){
                        secType = "|2|";
                    } else {
                        secType = "|1|";
                    }
                    final String enc = "ImageShared|" + currentItem.getmPhotoID() + secType + photoId + "|" + applicationName + "|MobileApp";
                    final String encryptedShare = encrypt.encryptAsBase64(enc.getBytes());
                    // Path segments, slash-separated after the base URL resource: encrypted email,
                    // encrypted password, a fixed client label, the encrypted record, then the raw
                    // auth token.
                    String url = sContext.getResources().getString(R.string.cv_webservice_url) + encryptedEmail + "/" + encryptedPassword + "/AP%20Android/" + encryptedShare + "/" + sPrefs.getAuthToken();
                    RequestTask r = new RequestTask();
                    r.execute(url);
                    return true;
                }
            });

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState() called with: outState = [" + outState + "]");
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.android.amazingpicturesandroidlibrary.home.FullImageActivity");
        super.onResume();
        updateTitle();
        Log.d(TAG, "onResume() called");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop() called");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver stays active through stop and
        // resume until here.
        unregisterReceiver(receiver);
    }

    //endregion
    private void registerReceiver (){
        registerReceiver(receiver,
                new IntentFilter(ThumbnailsService.ACTION_SEND_ALBUM));
        Log.d(TAG, "registerReceiver() called");
    }
    //region Override Methods
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], intent = [" + intent + "]");
        // Shown before the result is known; the cancel and border paths close it right away, while
        // the add-barcode path leaves it for the receiver to close.
        mDialog = getProgressDialog(this);


        // Its return value is discarded; the code below reads the SCAN_RESULT extras from the
        // intent directly.
        IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");
            String format = intent.getStringExtra("SCAN_RESULT_FORMAT");

            // Any content containing "CVBORDER" in any case, such as "cvborder-12", goes to the
            // borders screen; everything else is treated as an album barcode.
            if (contents.toUpperCase().contains("CVBORDER"))
            { // These are border insert codes
                callBordersActivity(contents);
            }
            else
            { // Barcode scanned for album
                callAddBarCode(contents);
            }

        } else {
            safeProgressCancel();
            Toast.makeText(this, R.string.message_error_scanning, Toast.LENGTH_LONG).show();
        }
    }

    //endregion

    private void callBordersActivity(String contents) {
        Log.d(TAG, "callBordersActivity() called with: borderScan = [" + contents + "]");
        // Closed at once, because no server reply is awaited on this path.
        safeProgressCancel();

        Intent borders = new Intent(this, BordersActivity.class);
        borders.putExtra(BordersActivity.EXTRA_BORDER_SCAN, contents);
        startActivity(borders);
    }

    private void callAddBarCode(String barcode) {
        Log.d(TAG, "callAddBarCode() called with: barcode = [" + barcode + "]");
        // The service picks its add-barcode action from the command extra and answers with an
        // ACTION_SEND_ALBUM broadcast that the receiver handles.
        Intent bars = new Intent(this, ThumbnailsService.class);
        // Start the service...
        bars.putExtra(ServiceMetadata.EXTRA_COMMAND,
                ServiceMetadata.EXTRA_ADD_BARCODE);
        bars.putExtra(ServiceMetadata.EXTRA_BARCODE, barcode);
        startService(bars);
    }

    private void safeProgressCancel() {
        Log.d(TAG, "safeProgressCancel() called");
        // The guard lets this run when no dialog was ever created or it is already dismissed.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
        }
    }

    /**
     * Returns the dialog created and shown by ProgressDialog.show, with an empty title and the
     * connecting-to-server message.
     */
    private ProgressDialog getProgressDialog(Context context) {
        Log.d(TAG, "getProgressDialog() called with: context = [" + context + "]");
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        String message = context.getString(R.string.action_connecting_to_server);
        dialog.setIndeterminate(true);
        return ProgressDialog.show(context, "", message);
    }


    //region Private Classes

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem also runs for neighbouring pages, so the index is taken from the pager's
            // current item instead of position.
            mSelectedIndex = mPager.getCurrentItem();

            updateTitle();


            return FullImageFragment.NewInstanceOf(mList.get(position));
        }

        @Override
        public int getCount() {
            // An empty album yields a pager with no pages.
            return mList.size();
        }

        @Override
        public Parcelable saveState() {
            return super.saveState();
        }
    }
    //endregion

    //region Supporting Methods
    private void updateTitle() {
        Log.d(TAG, "updateTitle() called");
        // Example: mSelectedIndex 0 with 8 items gives "1 of 8"; with -1 it reads "0 of 8".
        mTbFullImageTitle = String.valueOf(mSelectedIndex + 1) +
                " of " +
                String.valueOf(mList.size());

    }

    public void doFullHelp(MenuItem item) {
        Log.d(TAG, "doFullHelp() called with: item = [" + item + "]");
        // The redirect carries the auth token plus fixed topic and platform parameters;
        // HelpActivity receives it as EXTRA_HELP_URL.
        String helpAddress = "https://www.snapgallery.example/Redirect.aspx?a=" + sPrefs.getAuthToken() + "&t=selectedhelp&o=Android";

        Intent help = new Intent(this, HelpActivity.class);
        help.putExtra(HelpActivity.EXTRA_HELP_URL, helpAddress);

        startActivity(help);
    }

    public void doSave(MenuItem item) {
        Log.d(TAG, "doSave() called with: item = [" + item + "]");
        APItem currentItem = mList.get(mSelectedIndex);
        File myFile;
        String dirName;

        // The subfolder under public Pictures depends on the auth token: two specific tokens map
        // to their own folders, any other token to the default folder.
        if (sPrefs.getAuthToken().equalsIgnoreCase("YOUR_PARTNER_AUTH_TOKEN")) {
            dirName = "/FunPix/";

        } else if (sPrefs.getAuthToken().equalsIgnoreCase("swpe")) {
            dirName = "/PhotoKey/";

        } else {
            dirName = "/AmazingPictures/";

        }

        // Example: photo id P7, a link ending in .mp4 and a default token give
        // Pictures/AmazingPictures/P7.mp4; any other link gets .jpg.
        if(currentItem.getmDownloadLink().endsWith(".mp4")) {
            myFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + dirName + currentItem.getmPhotoID() + ".mp4");
        } else {
            myFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + dirName + currentItem.getmPhotoID() + ".jpg");
        }
        // An existing file with the same name only triggers a toast; no download starts.
        if (myFile.exists()) {
            android.widget.Toast.makeText(getApplicationContext(), R.string.message_file_exists, android.widget.Toast.LENGTH_SHORT).show();
        } else {
            // DigitalDownload receives the download link and the photo id, in that order.
            DigitalDownload download = new DigitalDownload(this);
            download.execute(currentItem.getmDownloadLink(), currentItem.getmPhotoID());
        }


    }

    /**
     * Sends one GET on a background thread and yields the body as a string for status 200, or null
     * on any other status or I/O error.
     */
    class RequestTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            Log.d(TAG, "doInBackground() called with: uri = [" + uri + "]");
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = null;
            try {
                // Only the first URL passed to execute is used.
                response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    // ByteArrayOutputStream.toString decodes the body with the platform default
                    // charset.
                    responseString = out.toString();
                    out.close();
                } else {
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    // The entity content is closed before throwing; the catch below leaves
                    // responseString null.
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (IOException e) {

            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "onPostExecute() called with: result = [" + result + "]");
            super.onPostExecute(result);
        }
    }

    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    private Intent createShareIntent() {
        Log.d(TAG, "createShareIntent() called");

        APItem currentItem = mList.get(mSelectedIndex);
        // A share link L becomes "L&shareid=<photoId>", the same id reported in the share record.
        String shareURL = currentItem.getmShareLink() + "&shareid=" + photoId;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
        updateTitle();
        return shareIntent;
    }

    public void doScan(MenuItem item){

            // The permission dialog appears only when the camera is not granted and settings hold
            // no earlier grant; otherwise the scan starts directly.
            if ((ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) && (!sPrefs.getCameraPermission())) {

                askPermission();

            } else {

                scan();

            }
    }

    public void askPermission (){

        ActivityCompat.requestPermissions(FullImageActivity.this, new String[]{
                Manifest.permission.CAMERA},
                MY_PERMISSIONS_REQUEST_CAMERA
    );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Settings are rebuilt from the static application context before the outcome is stored.
        sPrefs = new AmazingPictureSettings(sContext);
        // If request is cancelled, the result arrays are empty.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Only a grant for the camera request code starts the scan; anything else stores false, so
        // the next doScan asks again unless the system already reports the permission.
        if ((requestCode == MY_PERMISSIONS_REQUEST_CAMERA && granted)) {

            // permission was granted
            sPrefs.setCameraPermission(true);
            scan();

        } else {

            sPrefs.setCameraPermission(false);

        }
    }

    public void scan(){

        // The scanner's result comes back through onActivityResult.
        new IntentIntegrator(this).initiateScan();
    }

    //Disable the Hardware Menu Button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming KEYCODE_MENU keeps the hardware menu key from opening the options menu; every
        // other key gets default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.android.amazingpicturesandroidlibrary.home.FullImageActivity");
        super.onStart();
    }
    //endregion

}
