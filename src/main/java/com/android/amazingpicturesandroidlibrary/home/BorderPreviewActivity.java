/*
 * Shows a preview of the merged picture with its price, and on creation writes an XML upload
 * description beside the merged image and starts UploadImageService with the same file data and
 * encrypted credentials. Intent extras are read once in onCreate into fields that the upload, the
 * preview and both buttons share. A broadcast receiver, registered while the activity is resumed,
 * takes the pick-up URL from the service and deletes the camera image when the upload finishes.
 * "Yes" fires a background purchase request and moves on with the pick-up URL; "No" returns to
 * photo selection with the borders list and selected index.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.amazingpicturesandroidlibrary.CVEncrypt;
import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.models.FTPRequestObject;
import com.android.amazingpicturesandroidlibrary.models.MobileOverlay;
import com.android.amazingpicturesandroidlibrary.models.Orientation;
import com.android.amazingpicturesandroidlibrary.service.ServiceMetadata;
import com.android.amazingpicturesandroidlibrary.service.UploadImageService;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public class BorderPreviewActivity extends Activity {


    private static final String TAG = "BordersPreviewActivity";

    /**
     * Keys under which the launching screen passes its values; each is read in filterIntent, and a
     * missing key leaves the matching field at its default.
     */
    public static final String EXTRA_PRICE = "com.android.amazingpicturesandroidlibrary.Home.BorderPreviewActivity.extra.PRICE";
    public static final String EXTRA_MERGED_URL = "com.android.amazingpicturesandroidlibrary.Home.BorderPreviewActivityextra.extra.MERGED_URL";
    public static final String EXTRA_UNMERGED_URL = "com.android.amazingpicturesandroidlibrary.Home.BorderPreviewActivity.extra.CAMERA_URL";
    public static final String EXTRA_UNMERGED_FILENAME = "com.android.amazingpicturesandroidlibrary.Home.BorderPreviewActivity.extra.UNMERGED_FILENAME";
    public static final String EXTRA_MERGED_FILENAME = "com.android.amazingpicturesandroidlibrary.Home.BorderPreviewActivity.extra.MERGED_FILENAME";
    public static final String EXTRA_BORDER_ID = "com.android.amazingpicturesandroidlibrary.Home.BorderPreviewActivity.extra.BORDER_ID";
    public static final String EXTRA_SELECTED_INDEX = "com.android.amazingpicturesandroidlibrary.Home.BorderPreviewActivity.extra..BORDERS";
    public static final String EXTRA_BORDERS_LIST = "com.android.amazingpicturesandroidlibrary.Home.BorderPreviewActivity.extra.BORDERS_LIST";
    public static final String EXTRA_BORDER_SCAN = "com.android.amazingpicturesandroidlibrary.Home.BorderPreviewActivity.extra.BORDER_SCAN";
    public static final String EXTRA_ORIENTATION = "com.android.amazingpicturesandroidlibrary.Home.BorderPreviewActivity.extra.ORIENTATION";
    public static final String EXTRA_PICKUP_URL = "com.android.amazingpicturesandroidlibrary.Home.BorderPreviewActivityextra.extra.PICKUP_URL";
    /**
     * Empty until the launch intent or an ACTION_SEND_INFO broadcast fills it; doYes refuses to
     * continue while it is empty.
     */
    private String mPickUrl = "";
    private String mPrice = "";
    private String mMergedUrl = "";
    private String mCameraUrl = "";
    private Orientation mOrientation = null;
    private String mUnmergedFilename = "";
    /**
     * Zero means no border was passed, which makes callUploadService skip the upload.
     */
    private Integer mBorderId = 0;
    private Integer mSelectedIndex = 0;
    private String mMergedFilename = "";
    /**
     * Passed through unchanged to whichever activity follows, so the border choice survives the
     * round trip.
     */
    private ArrayList<MobileOverlay> mList = null;
    private String mBorderScan = "";
    private ImageView mImagePreview = null;
    private TextView mTxtPrice = null;
    public AmazingPictureSettings mSettings;

    //firebase
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Handles the two actions registered in onResume; the checks are independent, so an intent
     * matching either one is handled.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(ServiceMetadata.ACTION_SEND_INFO)){
                if (intent.hasExtra(ServiceMetadata.EXTRA_PICK_URL)){
                    mPickUrl = intent.getStringExtra(ServiceMetadata.EXTRA_PICK_URL);
                }
            }
            if (intent.getAction().equals(ServiceMetadata.ACTION_FINISHED_UPLOAD)){
                onFinishUpload();
            }
        }
    };

    /**
     * on create
     */
    @Override
    public void  onCreate(Bundle savedInstanceState) {
        // Records a start-time mark for Firebase Performance before the usual creation work.
        AppStartTrace.setLauncherActivityOnCreateTime("com.android.amazingpicturesandroidlibrary.home.BorderPreviewActivity");
        Log.wtf("BorderPreviewActivity","here");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_border_preview);

        //firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Views and settings must exist before setMainView and callUploadService use them.
        mImagePreview = findViewById(R.id.image_preview);
        mTxtPrice = findViewById(R.id.txt_price);
        mSettings = new AmazingPictureSettings(getApplicationContext());
        // Extras are read first because the upload and the preview both depend on the fields it
        // fills.
        filterIntent(getIntent());
        callUploadService();
        setMainView();

    }

    /**
     * onPause
     */
    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * onStop
     */
    @Override
    public void onStop(){
        Log.wtf("onStop","Receiver stopped!");
        super.onStop();
        // Removes the receiver registered in onResume, so broadcasts arriving while stopped are
        // not handled here.
        unregisterReceiver(receiver);
    }

    /**
     * onResume
     */
    @Override
    public void onResume(){
        AppStartTrace.setLauncherActivityOnResumeTime("com.android.amazingpicturesandroidlibrary.home.BorderPreviewActivity");
        super.onResume();
        // not exported: only the app's upload service may delete the camera image or set the pick-up url
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter(ServiceMetadata.ACTION_FINISHED_UPLOAD), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(receiver, new IntentFilter(ServiceMetadata.ACTION_SEND_INFO), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33 the exported flag does not exist, so the two-argument overload is
            // used.
            registerReceiver(receiver, new IntentFilter(ServiceMetadata.ACTION_FINISHED_UPLOAD));
            registerReceiver(receiver, new IntentFilter(ServiceMetadata.ACTION_SEND_INFO));
        }
    }

    /**
     * Extracts the arguments from the intent.
     * @param intent
     */
    private void filterIntent(Intent intent){
        // Every extra only replaces its field's default when present; absent ones stay "", 0 or
        // null.
        if(intent.hasExtra(EXTRA_PRICE)){
            mPrice = intent.getStringExtra(EXTRA_PRICE);
        }
        if(intent.hasExtra(EXTRA_MERGED_URL)){
            mMergedUrl = intent.getStringExtra(EXTRA_MERGED_URL);
        }
        if(intent.hasExtra(EXTRA_UNMERGED_URL)){
            mCameraUrl = intent.getStringExtra(EXTRA_UNMERGED_URL);
        }
        if(intent.hasExtra(EXTRA_MERGED_FILENAME)){
            mMergedFilename = intent.getStringExtra(EXTRA_MERGED_FILENAME);
        }
        if(intent.hasExtra(EXTRA_UNMERGED_FILENAME)){
            mUnmergedFilename = intent.getStringExtra(EXTRA_UNMERGED_FILENAME);
        }
        if(intent.hasExtra(EXTRA_BORDER_ID)){
            mBorderId = intent.getIntExtra(EXTRA_BORDER_ID, 0);
        }
        if(intent.hasExtra(EXTRA_SELECTED_INDEX)){
            mSelectedIndex = intent.getIntExtra(EXTRA_SELECTED_INDEX, 0);
        }
        if(intent.hasExtra(EXTRA_BORDERS_LIST)){
            mList = intent.getParcelableArrayListExtra(EXTRA_BORDERS_LIST);
        }
        if(intent.hasExtra(EXTRA_BORDER_SCAN)){
            mBorderScan = intent.getStringExtra(EXTRA_BORDER_SCAN);
        }
        if(intent.hasExtra(EXTRA_ORIENTATION)){
            // Orientation is read through the enum's own helper rather than a plain extra getter.
            mOrientation = Orientation.detachFrom(intent);
        }
        if(intent.hasExtra(EXTRA_PICKUP_URL)){
            mPickUrl = intent.getStringExtra(EXTRA_PICKUP_URL);
        }
    }


    /**
     * Sets the activities main view.
     */
    @SuppressLint("SetTextI18n")
    private void setMainView(){

        // this token shows the price in Korean currency
        if(mSettings.getAuthToken().equals("AUTH_TOKEN_PLACEHOLDER")){
            NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("ko", "KR"));
            // mPrice must be numeric here: the empty default or any non-number makes parseDouble
            // throw. For example "1500" becomes 1500.0 and is formatted with that locale's
            // currency symbol and grouping.
            mTxtPrice.setText(format.format(Double.parseDouble(mPrice)));
            mTxtPrice.setTextSize(12);
        } else {
            // Other tokens show the raw string after a dollar sign, so "12.50" displays as $12.50
            // without reformatting.
            mTxtPrice.setText("$" + mPrice);
        }

        // mMergedUrl holds a local file path, not a web URL; a read or decode failure leaves
        // bitmap null and the preview empty.
        File file = new File(mMergedUrl);
        Bitmap bitmap = null;
        try (FileInputStream in = new FileInputStream(file)) {
            bitmap = BitmapFactory.decodeStream(in, null, null);
        } catch (IOException e) {
            Log.e(TAG,e.getLocalizedMessage());
        }

        if(bitmap != null){

            // Only HORIZONTAL rotates; a null or other orientation shows the image as stored. A
            // 400x300 bitmap rotated by 90 becomes 300x400.
            if(mOrientation == Orientation.HORIZONTAL){
                bitmap = rotate(bitmap, 90);
            }

            mImagePreview.setImageBitmap(bitmap);
        }
    }

    /**
     * callUploadService
     * Writes the upload description file for the merged and unmerged images and starts the upload.
     */
    private void callUploadService(){
        // Each missing value logs and returns early, so neither the XML file is written nor the
        // service started unless all five are set.
        if(mBorderId == 0){
            Log.e(TAG, "No BorderId for Upload");

            return;
        }
        if(mMergedFilename.equals("")){
            Log.e(TAG,"No Merged FileName for upload");

            return;
        }
        if(mUnmergedFilename.equals("")){
            Log.e(TAG,"No Unmerged FileName for upload");

            return;
        }
        if(mCameraUrl.equals("")){
            Log.e(TAG,"No camera url for upload");

            return;
        }
        if(mMergedUrl.equals("")){
            Log.e(TAG,"No merged url for upload");

            return;
        }
        // The XML description is written before the service starts, so it already exists when the
        // upload begins.
        WriteOutXMLFTPFile(mMergedFilename, mMergedUrl, mUnmergedFilename, mCameraUrl, mBorderId);
        CVEncrypt encrypt = new CVEncrypt(mSettings.getAuthToken());
        Intent uploadIntent = new Intent(this, UploadImageService.class);
        // The service receives the same fields as the XML, with email and password encrypted under
        // the auth token and Base64-encoded.
        uploadIntent.putExtra(ServiceMetadata.EXTRA_FTP_REQUEST_OBJECT, new FTPRequestObject(mMergedFilename, mMergedUrl,
                mUnmergedFilename, mCameraUrl, mBorderId,
                encrypt.encryptAsBase64(mSettings.getUCVEmail().getBytes()),
                encrypt.encryptAsBase64(mSettings.getUCVPassword().getBytes())));
        startService(uploadIntent);
    }


    /**
     * @param mergedFilename   Filename of merged image
     * @param mergedUrl Location of merged image on SD card
     * @param unmergedFilename Filename of camera image
     * @param cameraUrl    Location of camera image on SD card
     * @param borderId     ID of border for uploading
     */
    private void WriteOutXMLFTPFile(String mergedFilename,
                                            String mergedUrl, String unmergedFilename,
                                            String cameraUrl, int borderId){

        // The path comes from the field, not the mergedUrl parameter; the only call passes the
        // same value. replaceAll changes every "jpg", so "/sdcard/pic.jpg" becomes
        // "/sdcard/pic.xml", and a "jpg" inside a folder name is changed too.
        String fileUrl = this.mMergedUrl.replaceAll("jpg","xml");
        CVEncrypt encrypt = new CVEncrypt(mSettings.getAuthToken());

        File file = new File(fileUrl);
        try (FileOutputStream fileos = new FileOutputStream(file)) {
            XmlSerializer serializer = Xml.newSerializer();
            // The document is built in memory and written to the file in one write once it is
            // complete.
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "FTPData");

            //filename
            serializer.startTag(null, "MergedFilename");
            serializer.text(mergedFilename);
            serializer.endTag(null, "MergedFilename");

            //url
            serializer.startTag(null, "MergedUrl");
            serializer.text(mergedUrl);
            serializer.endTag(null, "MergedUrl");

            //filename
            serializer.startTag(null, "UnmergedFilename");
            serializer.text(unmergedFilename);
            serializer.endTag(null, "UnmergedFilename");

            //url
            serializer.startTag(null, "CameraUrl");
            serializer.text(cameraUrl);
            serializer.endTag(null, "CameraUrl");

            //border id
            serializer.startTag(null, "BorderId");
            serializer.text(String.valueOf(borderId));
            serializer.endTag(null, "BorderId");

            //encrypted email
            serializer.startTag(null, "Email");
            serializer.text(encrypt.encryptAsBase64(
                    mSettings.getUCVEmail().getBytes()));
            serializer.endTag(null, "Email");

            //encrypted password
            serializer.startTag(null, "Password");
            serializer.text(encrypt.encryptAsBase64(
                    mSettings.getUCVPassword().getBytes()));
            serializer.endTag(null, "Password");

            //last uploaded
            serializer.startTag(null, "LastUploaded");
            // Every new description starts with LastUploaded 0 and Uploaded false.
            serializer.text("0");
            serializer.endTag(null, "LastUploaded");


            //Uploaded
            serializer.startTag(null, "Uploaded");
            serializer.text("false");
            serializer.endTag(null, "Uploaded");

            serializer.endTag(null, "FTPData");
            serializer.endDocument();

            serializer.flush();
            fileos.write(writer.toString().getBytes());
        } catch (IllegalArgumentException | IOException | IllegalStateException e){
            Log.e(TAG, "WriteOutXMLFTPFile: ",e);
            FirebaseCrash.logcat(Log.ERROR, TAG, "NPE caught " + e.getMessage());
            FirebaseCrash.report(e);
        }

    }

    /**
     * Rotates Bitmap
     * @param source
     * @param angle
     * @return
     */
    public Bitmap rotate(Bitmap source, int angle) {
        // An angle of 0 or a null source returns the input unchanged.
        if (angle != 0 && source != null) {
            Matrix matrix = new Matrix();
            // Rotating around the centre keeps the image in place; createBitmap then sizes the
            // result to the rotated bounds, with filtering on.
            matrix.setRotate(angle, source.getWidth() / 2.0f, source.getHeight() / 2.0f);
            Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            // createBitmap may return the same instance, which must not be recycled because it is
            // the returned bitmap.
            if (source != rotated) {
                source.recycle();
                source = rotated;
            }
        }

       return source;
    }


    /**
     * onFinishedUpload
     * Finished Uploading deletes the camera image
     */
    private void onFinishUpload(){
        // Runs when the service reports the upload finished; only the camera image is removed, the
        // merged image stays for the next screens.
        if(!mCameraUrl.equals("")) {
            File file = new File(mCameraUrl);
            if (file.exists()) {
                file.delete();
            }
        }
    }


    /**
     * OnSummitPurchase Button
     * @param view
     */
    public void doYes(View view){
        // The pick-up URL acts as the signal that the service has reported back; until then a
        // toast asks the user to wait.
        if(!mPickUrl.equals("")){
            SummitPurchaseTask task = new SummitPurchaseTask();
            // execute does not block, so the purchase request runs in the background while the
            // next screen opens.
            task.execute();



            Intent gotoYesPlease = new Intent(this, YesPleaseActivity.class);
            gotoYesPlease.putExtra(YesPleaseActivity.EXTRA_PICK_UP_URL, mPickUrl);
            gotoYesPlease.putExtra(YesPleaseActivity.EXTRA_MERGED_URL, mMergedUrl);
            gotoYesPlease.putExtra(YesPleaseActivity.EXTRA_BORDER_SCAN, mBorderScan);

            gotoYesPlease.putParcelableArrayListExtra(YesPleaseActivity.EXTRA_BORDERS_LIST, mList);
            startActivity(gotoYesPlease);
            // Finishing removes this preview from the back stack once the user has committed.
            finish();
        } else {
            Toast.makeText(getApplicationContext(),R.string.message_please_wait, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * OnSelectAnother
     *
     * @param view
     */
    public void doNo(View view){

        // Sends the current selection back so the user can choose another border for the same
        // merged picture.
        Intent intent = new Intent(this, PhotoUploadedActivity.class);

        intent.putExtra(PhotoUploadedActivity.EXTRA_BORDER_SCAN, mBorderScan);
        intent.putExtra(PhotoUploadedActivity.EXTRA_BORDERS_LIST, mList);
        intent.putExtra(PhotoUploadedActivity.EXTRA_SELECTED_INDEX, mSelectedIndex);
        intent.putExtra(PhotoUploadedActivity.EXTRA_MERGED_URL, mMergedUrl);

        startActivity(intent);

        finish();

    }


    /**
     * SummitPurchaseTask
     * Sends the purchase request to the web service.
     */
    public class SummitPurchaseTask extends AsyncTask<Void, Void, Void>{


        @Override
        protected Void doInBackground(Void... voids) {


                // The result is ignored; the task exists only to keep the network call off the
                // main thread.
                summitPurchase();

            return null;
        }

        @NonNull
        private Boolean summitPurchase(){

            // Credentials are encrypted under the auth token, the same way as for the upload
            // service.
            CVEncrypt encrypt = new CVEncrypt(mSettings.getAuthToken());
            String email = encrypt.encryptAsBase64(
                    mSettings.getUCVEmail().getBytes());
            String password = encrypt.encryptAsBase64(
                    mSettings.getUCVPassword().getBytes());

            // The request is a GET whose path carries, in order: encrypted email, encrypted
            // password, "android", "purchase", the merged filename and the auth token, each after
            // the configured base URL.
            String url = getResources().getString(R.string.cv_upload_request_webservice_url) +
                    email + "/" + password + "/" + "android" + "/" +
                    "purchase"  +
                    "/" + mMergedFilename  + "/" +
                    mSettings.getAuthToken();

            // Opening the stream is what sends the request; the returned stream is not read. On
            // any exception the call logs, reports and calls itself again, so it only returns
            // after an attempt succeeds.
            try {
                getInputStream(url);

            } catch (Exception e){
                Log.e(TAG,e.getLocalizedMessage());
                FirebaseCrash.logcat(Log.ERROR, TAG, "NPE caught " + e.getMessage());
                FirebaseCrash.report(e);
                //try again
                summitPurchase();
            }
            return true;
        }

        private InputStream getInputStream(String path){
            try {
               // The connection is wrapped by Firebase Performance so the request is measured;
               // getInputStream is what actually connects.
               URL url = new URL(path);
               URLConnection urlConnection = url.openConnection();
               urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(urlConnection);
               return urlConnection.getInputStream();
            } catch (IOException e){
                FirebaseCrash.logcat(Log.ERROR, TAG, "NPE caught " + e.getMessage());
                FirebaseCrash.report(e);
               // Wrapping the IOException lets summitPurchase's general catch see the failure and
               // trigger its retry.
               throw new RuntimeException(e);
            }
        }

    }

    /**
     * onBackPressed
     */
    @Override
    public void onBackPressed(){
        // Closes this screen directly, without starting any other activity.
        finish();
    }

    /**
     * onStart
     */
    @Override
    protected void onStart(){
        // Records the start-time mark for Firebase Performance alongside the ones set in onCreate
        // and onResume.
        AppStartTrace.setLauncherActivityOnStartTime("com.android.amazingpicturesandroidlibrary.home.BorderPreviewActivity");
        super.onStart();
    }
}
