/*
 * Takes a merged filename from each intent, reports it to the upload web service, and reads a
 * true/false result from the XML reply. onHandleIntent calls sendUploadFileUpdate, which builds
 * the request URL from stored settings and the filename, parses the reply and fills mSuccess and
 * mErrorCode. A true result cancels any pending retry alarm. Any other result, including a network
 * or parse exception, replaces that alarm with one that sends a RetryUploadReceiver broadcast 30
 * seconds later carrying the same filename.
 */
package com.android.amazingpicturesandroidlibrary.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.amazingpicturesandroidlibrary.CVEncrypt;
import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.android.amazingpicturesandroidlibrary.receivers.RetryUploadReceiver;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reports an uploaded picture to the upload web service and schedules
 * a retry when the report does not succeed.
 */
public class UploadUpdateService extends IntentService {
    private static final String TAG = "UploadUpdateService";
    private static final String SUCCESS = "Success";
    private static final String ERROR_CODE = "ErrorCode";
    /**
     * Kept on the instance, so an intent without the filename extra reuses the value left by an
     * earlier intent on this instance. An empty value means nothing is sent.
     */
    private String mMergedFilename = "";
    /**
     * Set from the reply but not reset at the start of a call, so it can still hold a code from an
     * earlier reply.
     */
    private String mErrorCode = "";
    private String mSuccess = "";

    public UploadUpdateService() {
        super(TAG);
        Log.wtf("UploadImageService", "here");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if ( intent.hasExtra(ServiceMetadata.EXTRA_MERGED_FILENAME) ) {
            mMergedFilename = intent.getStringExtra(ServiceMetadata.EXTRA_MERGED_FILENAME);
        }

        //If we're given an empty mergefilename, skip trying to upload
        if ( !mMergedFilename.equals("") ) {

            if ( sendUploadFileUpdate() ) {
                // Success so cancel any retry's that are scheduled
                cancelRetry();
            } else {
                // Error so create a retry pending intent to re-execute this service in 30 seconds
                createRetry();
            }

        }
        
    }

    /**
     * Returns true only when a direct child of the reply's root is named Success (any letter case)
     * and its first child's value parses as true. Any exception thrown on the way leaves the
     * result false.
     */
    private Boolean sendUploadFileUpdate() {
        //process encryption, then send
        AmazingPictureSettings prefs = new AmazingPictureSettings(getApplicationContext());
        // The auth token both keys the CVEncrypt instance and is appended unchanged as the last
        // URL segment.
        CVEncrypt encrypt = new CVEncrypt(prefs.getAuthToken());
        Boolean ret = false;
        this.mSuccess = "";

        try {
            // Email, password and filename each go through encryptAsBase64 before becoming path
            // segments. They are appended as returned, with no further URL encoding here.
            String email = encrypt.encryptAsBase64(prefs.getUCVEmail().getBytes());
            String password = encrypt.encryptAsBase64(prefs.getUCVPassword().getBytes());
            String filename = encrypt.encryptAsBase64(mMergedFilename.getBytes());
          
            // Resulting shape: <base url>email/password/AP%20Android/purchase/filename/token.
            String url = getResources().getString(R.string.cv_upload_request_webservice_url) +
                    email + "/" + password + "/" + "AP%20Android/purchase/" + filename + "/" + prefs.getAuthToken();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // A failed connection surfaces here as the RuntimeException thrown by getInputStream,
            // which the catch below turns into a false result.
            Document doc = db.parse(getInputStream(url));
            // Opens a second connection to the same URL only to log the reply text; the document
            // parsed above came from the first connection.
            Log.d(TAG, getInputString(url));
            NodeList nodeList = doc.getDocumentElement().getChildNodes();

            // Only direct children of the root are checked, and a later matching element
            // overwrites an earlier one. A matching element with no children is recorded as
            // "none".
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                String localName = node.getNodeName();
                if ( localName.equalsIgnoreCase(ERROR_CODE) ) {
                    if (node.getChildNodes().getLength() > 0) {
                        this.mErrorCode = node.getFirstChild().getNodeValue();
                    } else {
                        this.mErrorCode = "none";
                    }
                } else if ( localName.equalsIgnoreCase(SUCCESS) ) {
                    if ( node.getChildNodes().getLength() > 0 ) {
                        this.mSuccess = node.getFirstChild().getNodeValue();
                    } else {
                        this.mSuccess = "none";
                    }
                }
            }

            //Only a "true" success value counts as a successful update
            ret = !mSuccess.equals("none") && Boolean.parseBoolean(mSuccess);

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        return ret;
    }

    //A retry will be scheduled 30 seconds from now.
    private void createRetry() {
        Log.wtf("createRetry", "here");

        //Get the current time plus 30 seconds.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.SECOND, 30);

        //Get the alarm manager
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        //Create the intent.
        Intent alarmIntent = new Intent(RetryUploadReceiver.ACTION_RETRY_UPDATE_UPLOAD);
        //Passes in the objects that needs to be uploaded.
        alarmIntent.putExtra(RetryUploadReceiver.EXTRA_MERGED_FILENAME, mMergedFilename);
        // FLAG_CANCEL_CURRENT replaces any existing pending broadcast with this request code and
        // action. As a result, at most one retry, carrying the newest filename, is pending at a
        // time.
        PendingIntent pending = PendingIntent.getBroadcast(this, ServiceMetadata.UPDATE_UPLOAD_ALARM_ID, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        //Sets off the alarm with the pendingintent set
        alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pending);

    }

    //Cancels a scheduled retry.
    private void cancelRetry() {
        Log.wtf("cancelretry", "here");
        // Uses the same action and request code as createRetry. PendingIntent matching ignores
        // extras, so this refers to the alarm's pending intent and cancel removes it.
        PendingIntent intent = PendingIntent.getBroadcast(this, ServiceMetadata.UPDATE_UPLOAD_ALARM_ID,
                new Intent(RetryUploadReceiver.ACTION_RETRY_UPDATE_UPLOAD), 0);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(intent);
    }

    /**
     * Turns IOException into an unchecked exception, so callers see connection failures only
     * through their general exception handling.
     */
    private InputStream getInputStream( String url ) {
        try {
            URL usingURL = new URL(url);
            URLConnection usingConnection = (URLConnection)FirebasePerfUrlConnection.instrument(usingURL.openConnection());
            return usingConnection.getInputStream();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins the reply lines with no separators between them. On IOException it returns whatever
     * was read before the failure, possibly an empty string.
     */
    private String getInputString( String url ) {
        StringBuilder buffer = new StringBuilder();

        try {
            URL usingURL = new URL(url);
            HttpURLConnection usingConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(usingURL.openConnection());

            InputStream in = usingConnection.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buffer.toString();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
