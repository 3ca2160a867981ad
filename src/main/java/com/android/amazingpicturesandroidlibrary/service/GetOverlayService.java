/*
 * Fetches the overlay list for a scanned barcode from a web service, stores each overlay's
 * vertical and horizontal images as PNG files in the app cache directory, and broadcasts the
 * result. onHandleIntent accepts only the get-overlay command with a barcode extra. getOverlays
 * then builds a request URL from stored settings, parses the XML reply with DOM, wraps each child
 * of the Overlays element in a MobileOverlay, and calls cacheBitmap twice per item. mErrorCode is
 * shared state: getOverlays resets it, and the parse step and cacheBitmap overwrite it on failure.
 * sendResponse broadcasts the error code with mList as the final step. IntentService handles
 * intents one at a time on a single worker thread, so these fields carry over between requests.
 */
package com.android.amazingpicturesandroidlibrary.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.amazingpicturesandroidlibrary.CVEncrypt;
import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.models.MobileOverlay;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static com.android.amazingpicturesandroidlibrary.service.ServiceMetadata.ACTION_SEND_OVERLAY;
import static com.android.amazingpicturesandroidlibrary.service.ServiceMetadata.EXTRA_COMMAND;
import static com.android.amazingpicturesandroidlibrary.service.ServiceMetadata.EXTRA_GET_OVERLAY;
import static com.android.amazingpicturesandroidlibrary.service.ServiceMetadata.EXTRA_OVERLAY_BARCODE;
import static com.android.amazingpicturesandroidlibrary.service.ServiceMetadata.EXTRA_OVERLAY_ERROR_CODE;
import static com.android.amazingpicturesandroidlibrary.service.ServiceMetadata.EXTRA_OVERLAY_OBJECT;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class GetOverlayService extends IntentService {
    private static final String TAG = "GetOverlayService";
    private static final String KEY_ERROR_CODE = "ErrorCode";
    /**
     * Replaced by the intent's barcode extra, then cut down to the text after its last '='.
     */
    private String mBarCode = "";
    private Intent mIntent = null;
    /**
     * The last failure wins: a later error overwrites an earlier one, and NONE remains only if no
     * step failed.
     */
    private ErrorCodes mErrorCode = ErrorCodes.NONE;
    /**
     * Set on both paths through getOverlays before sendResponse, which calls toString and size on
     * it.
     */
    private ArrayList<MobileOverlay> mList = null;
    private AmazingPictureSettings mSettings = null;

    public GetOverlayService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without the command, with another command, or without a barcode are ignored and
        // produce no broadcast.
        if (intent.hasExtra(EXTRA_COMMAND)) {
            if (intent.getStringExtra(EXTRA_COMMAND).equals(EXTRA_GET_OVERLAY)) {
                if (intent.hasExtra(EXTRA_OVERLAY_BARCODE)) {
                    mBarCode = intent.getStringExtra(EXTRA_OVERLAY_BARCODE);
                    getOverlays();
                }
            }
        }

    }

    private void getOverlays() {
        Log.d(TAG, "getOverlays() called with: " + "");
        mSettings = new AmazingPictureSettings(getApplicationContext());
        // Reset so that an error left over from the previous intent is not reported again.
        mErrorCode = ErrorCodes.NONE;

        // The stored auth token is passed to CVEncrypt and is also appended as the last URL
        // segment.
        CVEncrypt encrypter = new CVEncrypt(mSettings.getAuthToken());

        // For example "scan?code=ABC123" becomes "ABC123"; with no '=', lastIndexOf gives -1, so
        // +1 is 0 and the whole string is kept.
        mBarCode = mBarCode.substring(mBarCode.lastIndexOf("=") + 1);

        String encryptedEmail = encrypter.encryptAsBase64(mSettings.getUCVEmail().getBytes());
        String encryptedPassword = encrypter.encryptAsBase64(mSettings.getUCVPassword().getBytes());

        String encryptedURL = getResources().getString(R.string.cv_overlay_webservice_url);

        encryptedURL += encryptedEmail + "/" + encryptedPassword + "/AP%20Android/GetMobileOverlay|" + mBarCode + "/" + mSettings.getAuthToken();

        Element rootElement = null;
        Node errorCode = null;
        Node overlay = null;
        NodeList list = null;
        Document doc = null;
        try {
            // getInputStream rethrows IOException unchecked, so connection failures and XML parse
            // errors both land in this catch.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getInputStream(encryptedURL));
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
            mErrorCode = ErrorCodes.ERROR_CREATING_DOCUMENT;
            // An empty list lets sendResponse log and broadcast, so receivers get
            // ERROR_CREATING_DOCUMENT with zero overlays.
            mList = new ArrayList<>();
            sendResponse();
            return;
        }

        if (doc != null) {
            rootElement = doc.getDocumentElement();
        }

        if (rootElement != null) {
            // Only the first ErrorCode element is read; if none exists, item(0) is null and no
            // server error is set.
            errorCode = rootElement.getElementsByTagName(KEY_ERROR_CODE).item(0);
        }
        // Text "0" means success; any other text, such as "5", sets SERVER_ERROR, but parsing
        // continues, so any overlays present are still returned with the error.
        if (errorCode != null && !errorCode.getTextContent().equals("0")) {
            mErrorCode = ErrorCodes.SERVER_ERROR;
        }

        if (rootElement != null) {
            // Without an Overlays element the list stays null and an empty list is broadcast.
            overlay = rootElement.getElementsByTagName("Overlays").item(0);
        }
        if (overlay != null) {
            // getChildNodes returns every child node of any type, and each one is passed to
            // MobileOverlay.
            list = overlay.getChildNodes();
        }

        mList = new ArrayList<>();

        if (list != null) {
            for (int i = 0; i < list.getLength(); i++) {
                MobileOverlay mobileOverlay = new MobileOverlay(list.item(i));
                // A failed download returns "" and sets mErrorCode, but the loop goes on. With
                // three overlays and one bad vertical URL, all three are added, one with an empty
                // vertical location.
                String vLocation = cacheBitmap(mobileOverlay, true);
                String hLocation = cacheBitmap(mobileOverlay, false);
                mobileOverlay.setVCacheLocation(vLocation);
                mobileOverlay.setHCacheLocation(hLocation);
                Log.d(TAG, "getOverlays: mobileOverlay location = " + mobileOverlay.getHCacheLocation() + " - " + mobileOverlay.getVCacheLocation());
                mList.add(mobileOverlay);
            }
        }

        // Each accepted request broadcasts exactly once, either here or in the parse catch.
        sendResponse();
    }

    /**
     * The connection is instrumented through Firebase Performance, and the returned stream is read
     * directly by the DOM parser.
     */
    private InputStream getInputStream(String encryptedURL) {
        Log.d(TAG, "getInputStream() called");
        try {

            URL url = new URL(encryptedURL);
            URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            return urlConnection.getInputStream();

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the ACTION_SEND_OVERLAY broadcast and sends it through the application context to any
     * receiver registered for that action.
     */
    private void sendResponse() {
        Log.d(TAG, "sendResponse() called with: " + "");
        Log.d(TAG, "sendResponse: mList = " + mList.toString());
        Log.d(TAG, "sendResponse: mErrorCode = " + mErrorCode);
        mIntent = new Intent(ACTION_SEND_OVERLAY);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(EXTRA_OVERLAY_OBJECT, mList);
        // The enum's default toString gives the constant name, such as "SERVER_ERROR", which
        // receivers can map back with valueOf.
        bundle.putString(EXTRA_OVERLAY_ERROR_CODE, mErrorCode.toString());
        mIntent.putExtras(bundle);
        Log.i(TAG, "Sending overlay list with " + String.valueOf(mList.size()) + " elements.");
        getApplicationContext().sendBroadcast(mIntent);
    }

    /**
     * Returns the cached file's absolute path, or "" on a URL, download, open or compress failure.
     * A vertical overlay with guid "1a2b" becomes "vertical1a2b.png", and the same guid overwrites
     * the earlier file.
     */
    private String cacheBitmap(MobileOverlay item, Boolean vertical) {
        Log.d(TAG, "cacheBitmap() called with: " + "item = [" + item + "], vertical = [" + vertical + "]");

        final String cachePath = getApplicationContext().getCacheDir().getPath();
        String fileName;
        if (vertical) {
            fileName = "vertical" + item.getOverlayGuid() + ".png";
        } else {
            fileName = "horizontal" + item.getOverlayGuid() + ".png";
        }
        File file = new File(cachePath, fileName);
        // Creates the cache directory if needed; when it already exists this does nothing.
        file.getParentFile().mkdirs();
        Bitmap returnBitmap;
        URL url = null;
        try {
            if (vertical) {
                url = new URL(item.getVurl());
            } else {
                url = new URL(item.getHurl());
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "cacheBitmap: ", e);
            mErrorCode = ErrorCodes.MALFORMED_URL;
            return "";
        }
        try {
            // The cast requires the image URL to open an HTTPS connection.
            HttpsURLConnection connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            // Reads time out after 10 seconds.
            connection.setReadTimeout(10000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            returnBitmap = BitmapFactory.decodeStream(input);
            input.close();
            // decodeStream gives null for data it cannot decode; throwing here routes that case
            // into the IO_EXCEPTION handling.
            if (returnBitmap == null) {
                throw new IOException("The overlay picture could not be decoded: " + url);
            }
            Log.d(TAG, "cacheBitmap:" + returnBitmap.describeContents() + " returnBitmap.getHeight = " + returnBitmap.getHeight());
            Log.d(TAG, "cacheBitmap: " + returnBitmap.describeContents() + "  returnBitmap.getWidth = " + returnBitmap.getWidth());
        } catch (IOException e) {
            Log.e(TAG, "cacheBitmap: ", e);
            mErrorCode = ErrorCodes.IO_EXCEPTION;
            return "";
        }
        FileOutputStream fileOutputStream;
        try {
            // Opening fails with FileNotFoundException when the file cannot be created in the
            // cache directory.
            fileOutputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "cacheBitmap: ", e);
            mErrorCode = ErrorCodes.FILE_NOT_FOUND;
            return "";
        }
        try {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            returnBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            Log.d(TAG, "cacheBitmap:" + returnBitmap.describeContents() + " returnBitmap.getHeight = " + returnBitmap.getHeight());
            Log.d(TAG, "cacheBitmap: " + returnBitmap.describeContents() + "  returnBitmap.getWidth = " + returnBitmap.getWidth());
        } catch (Exception e) {
            Log.e(TAG, "cacheBitmap: ", e);
            return "";
        }
        try {
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "cacheBitmap: ", e);
        }

        return file.getAbsolutePath();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    /**
     * The chosen constant's name is broadcast as a string under EXTRA_OVERLAY_ERROR_CODE.
     */
    public enum ErrorCodes {
        NONE, MALFORMED_URL, IO_EXCEPTION, FILE_NOT_FOUND, FILE_NOT_CREATED, ERROR_CREATING_DOCUMENT, SERVER_ERROR
    }
}
