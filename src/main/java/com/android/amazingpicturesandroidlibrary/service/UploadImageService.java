/*
 * Uploads a merged photo and its unmerged camera original over FTP, after asking a web service for
 * FTP credentials, and sets an alarm to retry when that fails. onHandleIntent takes the
 * FTPRequestObject from the intent, and getFTPInfo requests and parses the XML reply, broadcasts
 * the pick-up URL, then connects and uploads both files. On success the XML record beside the
 * merged image is rewritten as uploaded, and any pending retry alarm is cancelled. The request
 * object, the retry flag and the parsed FTP values are fields, so they persist across intents
 * handled by the same instance.
 */
package com.android.amazingpicturesandroidlibrary.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.util.Xml;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.models.FTPRequestObject;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.android.amazingpicturesandroidlibrary.receivers.RetryUploadReceiver;
import com.android.amazingpicturesandroidlibrary.utils.FTPUploadUtil;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class UploadImageService extends IntentService {

	private static final String TAG = "UploadImageService";

	private AmazingPictureSettings mSettings;
	/**
	 * Set only by an intent that carries the request extra; an intent with only the retry extra
	 * keeps the previous object.
	 */
	private FTPRequestObject mRequestObject = null;
	/**
	 * These are filled from the reply's top-level elements: an element that is present but empty
	 * becomes "none", and an absent one keeps its earlier value.
	 */
	private String mErrorCode = "";
	private String mFTPLogin = "";
	private String mFTPPassword = "";
	private String mFTPServer = "";
	private String mPickUrl = "";
	/**
	 * Suppresses the pick-up URL broadcast and makes the rescheduled alarm carry retry count 1;
	 * only an intent carrying the retry extra and no request object changes it.
	 */
	private boolean mIsRetry = false;

	public UploadImageService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent() called with: intent = [" + intent + "]");
		filterIntent(intent);
		if (mRequestObject == null) {//Nothing to upload
			return;
		}
		// getFTPInfo returns false for a missing token, a failed request or any failed FTP step.
		// It returns true when the reply had no usable server, even though nothing was uploaded.
		if (!getFTPInfo()) {//Start retry process
			createRetry();
		} else {
			//Delete the xml file here
			File file = new File(mRequestObject.getMergedUrl().replace("jpg", "xml"));
			if (file.exists()) {
				if (!file.delete()) {
					Log.e(TAG,"Error Deleting xml File From Device");
				}
				WriteOutXMLFTPFile();//Re-write the xml file
			}
			// Runs whether or not a record existed, so any successful pass clears the pending
			// retry.
			cancelRetry();
		}
	}

	/**
	 * Writes the request object as an FTPData document, with LastUploaded set to the current epoch
	 * milliseconds and Uploaded fixed to "true". The document is built in memory and written in
	 * one go, but the file is created first, so an exception during serialization leaves it empty.
	 * Errors are only logged.
	 */
	private void WriteOutXMLFTPFile() {
		Log.d(TAG, "WriteOutXMLFTPFile() called with: ");
		String xmlFilepath = mRequestObject.getMergedUrl().replaceAll("jpg", "xml");
		File XmlFile;
		FileOutputStream OutFile;
		try {
			XmlFile = new File(xmlFilepath);
			if (XmlFile.exists()) {
				if (!XmlFile.delete()) {
					Log.e("", "Error Deleting xml File From Device");
				}
			}
			OutFile = new FileOutputStream(XmlFile);
			XmlSerializer xmlSerializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", true);//encoding information
			xmlSerializer.startTag(null, "FTPData");

			xmlSerializer.startTag(null, "MergedFilename");
			xmlSerializer.text(mRequestObject.getMergedFileName());
			xmlSerializer.endTag(null, "MergedFilename");

			xmlSerializer.startTag(null, "MergedUrl");
			xmlSerializer.text(mRequestObject.getMergedUrl());
			xmlSerializer.endTag(null, "MergedUrl");

			xmlSerializer.startTag(null, "UnmergedFilename");
			xmlSerializer.text(mRequestObject.getUnmergedFileName());
			xmlSerializer.endTag(null, "UnmergedFilename");

			xmlSerializer.startTag(null, "CameraUrl");
			xmlSerializer.text(mRequestObject.getUnmergedUrl());
			xmlSerializer.endTag(null, "CameraUrl");

			xmlSerializer.startTag(null, "BorderId");
			xmlSerializer.text(String.valueOf(mRequestObject.getBorderId()));
			xmlSerializer.endTag(null, "BorderId");

			xmlSerializer.startTag(null, "Email");
			xmlSerializer.text(mRequestObject.getEmail());
			xmlSerializer.endTag(null, "Email");

			xmlSerializer.startTag(null, "Password");
			xmlSerializer.text(mRequestObject.getPassword());
			xmlSerializer.endTag(null, "Password");

			xmlSerializer.startTag(null, "LastUploaded");
			xmlSerializer.text(String.valueOf(System.currentTimeMillis()));
			xmlSerializer.endTag(null, "LastUploaded");

			xmlSerializer.startTag(null, "Uploaded");
			xmlSerializer.text("true");
			xmlSerializer.endTag(null, "Uploaded");


			xmlSerializer.endTag(null, "FTPData");
			xmlSerializer.endDocument();
			xmlSerializer.flush();
			//write to file
			OutFile.write(writer.toString().getBytes());
			Log.d(TAG, "WriteOutXMLFTPFile: xmlSerializer = " + xmlSerializer.toString());
			//finish writing xml
			OutFile.close();
		} catch (IllegalArgumentException | IllegalStateException | IOException e) {
			Log.e(TAG, "WriteOutXMLFTPFile: ", e);
		}
	}

	//A retry will be scheduled 30 seconds from now, as UploadUpdateService does for its own.
	private void createRetry() {
		// Sets one RTC_WAKEUP alarm that broadcasts ACTION_RETRY_UPLOAD with the request object
		// and a retry count of 0, or 1 when this run was itself a retry. Request code 11 with
		// FLAG_CANCEL_CURRENT replaces any earlier pending retry.
		Log.d(TAG, "createRetry() called with: ");
		Calendar time = Calendar.getInstance();
		time.add(Calendar.SECOND, 30);
		Intent alarmIntent = new Intent(RetryUploadReceiver.ACTION_RETRY_UPLOAD);
		alarmIntent.putExtra(RetryUploadReceiver.EXTRA_FTP_OBJECT, mRequestObject);
		alarmIntent.putExtra(RetryUploadReceiver.EXTRA_RETRY_COUNT, mIsRetry ? 1 : 0);
		PendingIntent pending = PendingIntent.getBroadcast(this, 11, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pending);
	}

	/**
	 * Extras take no part in PendingIntent matching, so the same request code and action find the
	 * intent from createRetry and cancel its alarm.
	 */
	private void cancelRetry() {
		Log.d(TAG, "cancelRetry() called with: ");
		PendingIntent pending = PendingIntent.getBroadcast(this, 11, new Intent(RetryUploadReceiver.ACTION_RETRY_UPLOAD), 0);
		((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pending);
	}

	private void filterIntent(Intent intent) {
		Log.d(TAG, "filterIntent() called with: intent = [" + intent + "]");
		if (intent.hasExtra(ServiceMetadata.EXTRA_FTP_REQUEST_OBJECT)) {
			mRequestObject =intent.getParcelableExtra(ServiceMetadata.EXTRA_FTP_REQUEST_OBJECT);
		} else if (intent.hasExtra(ServiceMetadata.EXTRA_RETRY_UPLOAD)) {
			mIsRetry = intent.getBooleanExtra(ServiceMetadata.EXTRA_RETRY_UPLOAD, false);
		}
	}


	/**
	 * Builds the request URL from the email, the password, both file names, the border ID, the MD5
	 * hex of each local file and the auth token, then reads the reply into the FTP fields. The
	 * server value is split on ':' as host:port, so "host:21" connects to port 21. The merged file
	 * is uploaded before the unmerged one, and only after both succeed is the local original
	 * deleted and ACTION_FINISHED_UPLOAD broadcast with true.
	 */
	private Boolean getFTPInfo() {
		Log.d(TAG, "getFTPInfo() called with: ");
		mSettings = new AmazingPictureSettings(getApplicationContext());
		// With no token no request is made, and the caller schedules a retry.
		if (mSettings.getAuthToken().isEmpty()) {
			return false;
		}
		// Email and password go into the path as stored, and an unreadable file gives an empty MD5
		// segment.
		String urlString = "" +
				getResources().getString(R.string.cv_upload_request_webservice_url) +
				mRequestObject.getEmail() + "/" + mRequestObject.getPassword() +
				"/android/upload/" + mRequestObject.getUnmergedFileName() + "/" + mRequestObject.getMergedFileName() + "/" +
				mRequestObject.getBorderId() + "/" + getMD5Checksum(mRequestObject.getUnmergedUrl()) + "/" +
				getMD5Checksum(mRequestObject.getMergedUrl()) + "/" +
				mSettings.getAuthToken();
		Log.wtf("Unmerged URL: ", mRequestObject.getUnmergedUrl());
		Log.wtf("Merged URL: ", mRequestObject.getMergedUrl());
		Document doc = null;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			// I/O failures arrive here as RuntimeException from getInputStream, so they also
			// return false.
			doc = db.parse(getInputStream(urlString));
		} catch (Exception e) {
			Log.e(TAG, "getFTPInfo: ", e);
			return false;
		}
		Element root = doc.getDocumentElement();

		NodeList childNodes = root.getChildNodes();
		// Only direct children of the root are examined, with names matched ignoring case. Each
		// value is that element's first child node's value, which is null when that child is not
		// text.
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node myNode = childNodes.item(i);
			String nodeName = myNode.getNodeName();
			if (nodeName.equalsIgnoreCase("ErrorCode")) {
				if (myNode.getChildNodes().getLength() > 0) {
					mErrorCode = myNode.getFirstChild().getNodeValue();
				} else {
					mErrorCode = "none";
				}
			} else if (nodeName.equalsIgnoreCase("FTPLogin")) {
				if (myNode.getChildNodes().getLength() > 0) {
					mFTPLogin = myNode.getFirstChild().getNodeValue();
				} else {
					mFTPLogin = "none";
				}
			} else if (nodeName.equalsIgnoreCase("FTPPass")) {
				if (myNode.getChildNodes().getLength() > 0) {
					mFTPPassword = myNode.getFirstChild().getNodeValue();
				} else {
					mFTPPassword = "none";
				}
			} else if (nodeName.equalsIgnoreCase("FTPServer")) {
				if (myNode.getChildNodes().getLength() > 0) {
					mFTPServer = myNode.getFirstChild().getNodeValue();
				} else {
					mFTPServer = "none";
				}
			} else if (nodeName.equalsIgnoreCase("PickUpURL")) {
				if (myNode.getChildNodes().getLength() > 0) {
					mPickUrl = myNode.getFirstChild().getNodeValue();
				} else {
					mPickUrl = "none";
				}
			}
		}

		// The pick-up URL is broadcast before any upload, even when the reply had no PickUpURL
		// element; in that case it is the earlier value or "".
		if (!mIsRetry) {
			sendInfo();
		}

		// An empty or "none" server skips the FTP work entirely, and the method still returns
		// true.
		if (mFTPServer.length() > 0 && !mFTPServer.equals("none")) {
			String[] hostAndPort = mFTPServer.split(":");
			String host = hostAndPort[0];
			String port = hostAndPort[1];

			FTPUploadUtil ftp = new FTPUploadUtil();


			if (ftp.ftpConnect(host, mFTPLogin, mFTPPassword, Integer.parseInt(port))
					) {
				Log.wtf(TAG, "Connected to the port - " + "Yes");
				if (ftp.ftpUpload(mRequestObject.getMergedUrl(), mRequestObject.getMergedFileName(), getApplicationContext())) {
					if (ftp.ftpUpload(mRequestObject.getUnmergedUrl(), mRequestObject.getUnmergedFileName(), getApplicationContext())) {
						// Only the unmerged original is removed, and the merged file stays on the
						// device; the result of delete is not checked.
						if (!mRequestObject.getUnmergedUrl().equals("")) {
							File unmergedFile = new File(mRequestObject.getUnmergedUrl());
							if (unmergedFile.exists()) {
								unmergedFile.delete();
							}
						}
						Intent finished = new Intent(ServiceMetadata.ACTION_FINISHED_UPLOAD);
						finished.putExtra(ServiceMetadata.EXTRA_UPLOAD_SERVICE_RESULT, true);
						getApplicationContext().sendBroadcast(finished);
					} else {
						Log.d(TAG, "getFTPInfo: Failed");
						return false;
					}
				} else {
					Log.d(TAG, "getFTPInfo: Failed");
					return false;
				}
			} else {
				Log.d(TAG, "getFTPInfo: Failed");
				return false;
			}
		}

		return true;
	}

	/**
	 * Broadcasts ACTION_SEND_INFO with the last parsed pick-up URL, which starts as "" and is
	 * "none" when the reply's element was empty.
	 */
	private void sendInfo() {
		Log.d(TAG, "sendInfo() called with: ");
		Intent intent = new Intent(ServiceMetadata.ACTION_SEND_INFO);
		intent.putExtra(ServiceMetadata.EXTRA_PICK_URL, mPickUrl);
		getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Same as ThumbnailsService.getInputStream: it returns the instrumented response stream and
	 * rethrows any IOException, including a malformed URL, as RuntimeException.
	 */
	private InputStream getInputStream(String encryptedURL) {
		Log.d(TAG, "getInputStream() called");
		URL url = null;
		URLConnection urlConnection = null;
		try {
			url = new URL(encryptedURL);
			urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			return urlConnection.getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind() called with: intent = [" + intent + "]");
		return null;
	}

	/**
	 * @param fileName Name of the file for which the MD5 hash needs to be calculated.
	 * @return Returns the byte array that contains the MD5 hash.
	 * @throws Exception General Exceptions.
	 */
	private static byte[] createChecksum(String fileName) throws Exception {
		// Feeds the file through MD5 in 1024-byte blocks until read returns -1, skipping
		// zero-length reads; an empty file gives the digest of empty input.
		Log.d(TAG, "createChecksum() called with: filename = [" + fileName + "]");
		InputStream fis = new FileInputStream(fileName);

		byte[] buffer = new byte[1024];
		MessageDigest complete = MessageDigest.getInstance("MD5");
		int numRead;

		do {
			numRead = fis.read(buffer);
			if (numRead > 0) {
				complete.update(buffer, 0, numRead);
			}
		} while (numRead != -1);

		fis.close();
		return complete.digest();
	}

	/**
	 * Turns each byte into two lowercase hex digits by adding 0x100 and dropping the leading '1'.
	 * For example, 0x0a becomes 0x10a, then "10a", then "0a", and -1 masks to 255, giving "1ff"
	 * and then "ff", so 16 bytes give 32 characters. Any exception, such as a missing file,
	 * returns "".
	 */
	private static String getMD5Checksum(String fileName) {
		Log.d(TAG, "getMD5Checksum() called with: filename = [" + fileName + "]");
		byte[] b;
		String result = "";

		try {
			b = createChecksum(fileName);
			for (byte aB : b) {
				result += Integer.toString((aB & 0xff) + 0x100, 16).substring(1);
			}
		} catch (Exception e) {
			//Ignore, nothing that can be done.
		}
		return result;
	}
}
