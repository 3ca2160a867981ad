/*
 * Scans the app's internal storage for XML files, each describing one picture upload, and restarts
 * at most one upload per scan. Every start command runs LookForXMLs on a new thread. For each .xml
 * file, ReadXMLFile loads the saved values into instance fields, checkFTPStatus asks the web
 * service about files marked uploaded, and the returned code decides whether to delete the local
 * files, wait, or resend. Resending rewrites the XML through WriteOutXMLFTPFile with a fresh
 * LastUploaded time and starts UploadImageService with an FTPRequestObject built from those same
 * fields. All threads of one service instance share these fields and the per-file attempt counts.
 */
package com.android.amazingpicturesandroidlibrary.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.util.Xml;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.models.FTPRequestObject;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.android.amazingpicturesandroidlibrary.utils.FileUtilities;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Scans internal storage for pending upload XML files, checks their upload
 * status with the server and restarts uploads that need to be sent again.
 */
public class XMLCheckService extends Service {
    private static final String TAG = "XMLCheckService";

    // Identifies whether the entire image has been successfully uploaded
    private Boolean mFileUploaded = false;

    /**
     * This and the fields below hold the values ReadXMLFile loaded for the file currently being
     * scanned, and are overwritten for each file. checkFTPStatus, WriteOutXMLFTPFile and the
     * FTPRequestObject read them back.
     */
    private String mMergedUrl = "";
    private String mMergedFilename;

    private String mCameraUrl = "";
    private String mUnmergedFilename = "";

    private String mEmail = "";
    private String mPassword = "";

    private Integer mBorderId = 0;

    /**
     * Epoch milliseconds of the last recorded upload. It is 0 when the file has none, so the
     * five-minute wait never delays such a file.
     */
    private long mLastUploaded = 0L;

    private FTPRequestObject reqObj = null;


    //used for the auth token of the verify request
    private AmazingPictureSettings mPrefs;

    /**
     * Counts how many scans have processed each XML file, keyed by file name only. The counts last
     * as long as the service instance.
     */
    private HashMap<String, Integer> uploads = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                LookForXMLs();
            }
        };

        thread.start();

        return START_STICKY;
    }

    private void LookForXMLs() {
        File internalStorage = FileUtilities.getInternalStorageDire(getApplicationContext());
        // listFiles returns null when the directory cannot be listed, and the scan then ends
        // immediately.
        File[] xmlDir = internalStorage.listFiles();

        Integer iReturn = -1;

        if (xmlDir == null) {
            return;
        }

        //looks through all of the setups for xml stuff
        for (File file : xmlDir) {
            if( file.getName().endsWith(".xml") ) {

                String key = file.getName();
                // Attempt limit trace: the first visit stores 1, and later visits raise the count
                // to 2 through 10. Once a file's count is 10, every later scan skips it, so each
                // file is processed at most ten times per instance.
                if (uploads.containsKey(key)) {

                    Integer value = uploads.get(key);

                    //don't go through the process more than 10 times
                    if (value < 10) {
                        uploads.put(key, ++value);
                    } else {
                        continue;
                    }
                } else {
                    uploads.put(key, 1);
                }

                //reads the saved information from the xml file
                ReadXMLFile(file.getAbsolutePath());

                long current = System.currentTimeMillis();

                // A file marked uploaded is checked with the server first. A file not marked
                // uploaded goes straight to the resend rules in the else branch.
                if (mFileUploaded) {

                    //asks the server for the upload status
                    iReturn = checkFTPStatus();

                    //if value are -1, 2 or 4 and it is 5 minutes from the last upload, reset the value
                    //and resend the upload

                    switch (iReturn) {
                        // -1 is also what checkFTPStatus returns when the request or parse fails
                        // or the reply has no status element.
                        case -1:
                            // 300000 ms is five minutes. Example: last upload at 1,000,000 and now
                            // 1,400,000 gives 1,300,000 < 1,400,000, so the file is marked for
                            // resending.
                            if (mLastUploaded + 300000 < current) {
                                mFileUploaded = false;
                            }
                            break;
                        //deletes the file from phone
                        case 0:
                            // Code 0 deletes the picture and its XML. mFileUploaded stays true, so
                            // no resend follows.
                            File jpg = new File(mMergedUrl);
                            if (jpg.exists()) {
                                if (!jpg.delete())
                                    Log.e(TAG, "Error Deleting jpg File From Device");
                            }

                            // replaceAll changes every "jpg" in the path, not just the extension;
                            // for example, "/jpgs/a.jpg" becomes "/xmls/a.xml". WriteOutXMLFTPFile
                            // derives the path the same way.
                            File xml = new File(mMergedUrl.replaceAll("jpg", "xml"));
                            if (xml.exists()) {
                                if (!xml.delete())
                                    Log.e(TAG, "Error Deleting xml File From Device");
                            }
                            break;
                        //the data is not in the database for the user
                        case 1:
                            // Codes 1 and 3 mark the file for resending at once, without the
                            // five-minute wait.
                            mFileUploaded = false;
                            Log.e(TAG, "The requested filenames do not exists in the database for processing");
                            break;
                        case 2:
                            if (mLastUploaded + 300000 < current) {
                                mFileUploaded = false;
                            }
                            break;
                        //md5 failed
                        case 3:
                            mFileUploaded = false;
                            Log.e(TAG, "MD5 was bad");
                            break;
                        case 4:
                            if (mLastUploaded + 300000 < current) {
                                mFileUploaded = false;
                            }
                            break;

                    }

                    // The break ends the whole scan after one upload is started. Remaining files
                    // wait for the next start command.
                    if (!mFileUploaded && mMergedFilename != null) {
                        WriteOutXMLFTPFile();
                        Intent uploadIntent = new Intent(this, UploadImageService.class);
                        reqObj = new FTPRequestObject(mMergedFilename, mMergedUrl, 
                                                      mUnmergedFilename, mCameraUrl, 
                                                      mBorderId, mEmail, mPassword);
                        uploadIntent.putExtra(ServiceMetadata.EXTRA_FTP_REQUEST_OBJECT,
                                reqObj);
                        
                        startService(uploadIntent);
                        break;
                    }
                } else {
                    //hasn't been 5 minutes or there is no merged filename
                    if (mLastUploaded + 300000 >= current || mMergedFilename == null) {
                        continue;
                    }

                    // Rewrites the file with Uploaded false and LastUploaded set to now, which
                    // makes later scans wait another five minutes before resending this file.
                    WriteOutXMLFTPFile();
                    Intent uploadIntent = new Intent(this, UploadImageService.class);

                    reqObj = new FTPRequestObject(mMergedFilename, mMergedUrl, 
                            mUnmergedFilename, mCameraUrl, 
                            mBorderId, mEmail, mPassword);
                            uploadIntent.putExtra(ServiceMetadata.EXTRA_FTP_REQUEST_OBJECT, 
                            reqObj);
                    
                    startService(uploadIntent);
                    break;

                }
            }
        }
    }

    /**
     * Returns the integer from the first child of an UploadCheckResponse element directly under
     * the reply's root. It returns -1 when the request or parse fails, when no such element
     * exists, or when that element is empty; if several exist, the last one wins.
     */
    private int checkFTPStatus() {

        mPrefs = new AmazingPictureSettings(this);

        // Resulting shape: <base url>email/password/android/verifyupload/unmerged/merged/token,
        // using the values last read by ReadXMLFile.
        String url = getResources().getString(R.string.cv_upload_request_webservice_url) +
                mEmail + "/" + mPassword + "/android" + "/verifyupload/" + mUnmergedFilename
                + "/" + mMergedFilename + "/" + mPrefs.getAuthToken();

        Log.wtf("Verify", mUnmergedFilename + "/" + mMergedFilename);

        int ret = -1;

        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db;
            db = dbf.newDocumentBuilder();
            doc = db.parse(getInputStream(url));
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            return ret;
        }

        NodeList nodeList = doc.getDocumentElement().getChildNodes();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            String localName = node.getNodeName();
            if (localName.equalsIgnoreCase("UploadCheckResponse")) {
                if (node.getChildNodes().getLength() > 0) {
                    ret = Integer.parseInt(node.getFirstChild().getNodeValue());
                } else {
                    ret = -1;
                }
            }
        }

        return ret;
    }

    private InputStream getInputStream(String url) {
        try {
            URL usingURL = new URL(url);
            URLConnection usingConnection = (URLConnection) FirebasePerfUrlConnection.instrument(usingURL.openConnection());
            return usingConnection.getInputStream();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads one saved upload file into the instance fields. The file is read fully into a string,
     * each field element's name and text are collected into a map, and the fields are set from the
     * map afterwards.
     */
    private void ReadXMLFile(String xmlPath) {
        //first we need to read in the private data
        HashMap<String, String> hash = new HashMap<>();

        String fileContent = "";
        FileInputStream fis;
        try {
            fis = new FileInputStream(xmlPath);
            InputStreamReader isr = new InputStreamReader(fis);
            // The buffer is sized from available(), and the content comes from a single read call.
            char[] inputBuffer = new char[fis.available()];
            isr.read(inputBuffer);
            fileContent = new String(inputBuffer);
            isr.close();
            fis.close();
        } catch (IOException e) {
            Log.e(TAG, "ReadXMLFile: ", e);
        }

        XmlPullParser parser = null;
        String name;
        int event;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            parser.setInput(new StringReader(fileContent));
            event = parser.getEventType();
        } catch (XmlPullParserException e) {
            Log.e(TAG, "ReadXMLFile: ", e);
            event = XmlPullParser.START_DOCUMENT;
        }

        //loop until we've hit the end of the file
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                name = parser.getName();
                try {
                    event = parser.next();
                    name = parser.getName();
                } catch (XmlPullParserException | IOException e) {
                    Log.e(TAG, "ReadXMLFile: ", e);
                }
                String text = "";
                try {
                    text = parser.nextText();
                } catch (XmlPullParserException e) {
                    Log.e(TAG, "ReadXMLFile: ", e);
                    break;
                } catch (IOException e) {
                    Log.e(TAG, "ReadXMLFile: ", e);
                } catch (NullPointerException e) {
                    Log.e(TAG, "ReadXMLFile: ", e);
                    break;
                }

                hash.put(name, text);
                continue;
            }

            try {
                event = parser.next();
            } catch (XmlPullParserException | IOException e) {
                Log.e(TAG, "ReadXMLFile: ", e);
                break;
            }
        }

        // Keys missing from the file leave these fields null. A null mMergedFilename blocks any
        // resend in LookForXMLs.
        mMergedFilename = hash.get("MergedFilename");
        mMergedUrl = hash.get("MergedUrl");

        mUnmergedFilename = hash.get("UnmergedFilename");
        mCameraUrl = hash.get("CameraUrl");

        if (hash.get("BorderId") == null) {
            mBorderId = 0;
        } else {
            // Integer.decode also accepts forms such as "0x1A" or "-5".
            mBorderId = Integer.decode(hash.get("BorderId"));
        }

        mEmail = hash.get("Email");
        mPassword = hash.get("Password");

        if (hash.get("LastUploaded") == null) {
            mLastUploaded = 0L;
        } else {
            mLastUploaded = Long.parseLong(hash.get("LastUploaded"));
        }

        // parseBoolean(null) is false, so a file without an Uploaded element is treated as not
        // uploaded.
        mFileUploaded = Boolean.parseBoolean(hash.get("Uploaded"));

    }

    /**
     * Replaces the XML file next to the picture with the current field values. The file is deleted
     * first and recreated; the document is built in a StringWriter and written in one call. Errors
     * are logged and not passed on.
     */
    private void WriteOutXMLFTPFile() {
        String xmlPath = mMergedUrl.replaceAll("jpg", "xml");

        try {
            File xmlStorage = new File(xmlPath);
            if (xmlStorage.exists()) {
                if (!xmlStorage.delete())
                    Log.e("", "Error Deleting xml File From Device");
            }

            FileOutputStream fileWriter = new FileOutputStream(xmlStorage);

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "FTPData");    //Top level

            serializer.startTag(null, "MergedFilename");
            serializer.text(mMergedFilename);
            serializer.endTag(null, "MergedFilename");

            serializer.startTag(null, "MergedUrl");
            serializer.text(mMergedUrl);
            serializer.endTag(null, "MergedUrl");

            serializer.startTag(null, "UnmergedFilename");
            serializer.text(mUnmergedFilename);
            serializer.endTag(null, "UnmergedFilename");

            serializer.startTag(null, "CameraUrl");
            serializer.text(mCameraUrl);
            serializer.endTag(null, "CameraUrl");

            serializer.startTag(null, "BorderId");
            serializer.text(String.valueOf(mBorderId));
            serializer.endTag(null, "BorderId");

            serializer.startTag(null, "Email");
            serializer.text(mEmail);
            serializer.endTag(null, "Email");

            serializer.startTag(null, "Password");
            serializer.text(mPassword);
            serializer.endTag(null, "Password");

            serializer.startTag(null, "LastUploaded");
            // Writes the current time rather than mLastUploaded, which restarts the five-minute
            // wait from this write.
            serializer.text(String.valueOf(System.currentTimeMillis()));
            serializer.endTag(null, "LastUploaded");

            serializer.startTag(null, "Uploaded");
            serializer.text(mFileUploaded.toString());
            serializer.endTag(null, "Uploaded");

            serializer.endTag(null, "FTPData");    //Top level

            serializer.endDocument();
            serializer.flush();
            fileWriter.write(writer.toString().getBytes());
            fileWriter.close();

        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            Log.e(TAG, "WriteOutXMLFTPFile: ", e);
        }
    }
}
