/*
 * Fetches the user's album as XML from a web service, downloads each listed thumbnail into the app
 * cache, saves the album into settings as JSON and announces the result by broadcast.
 * onHandleIntent picks a command string, and getThumbnails builds the request URL from encoded
 * credentials and that command. getThumbnails then parses the reply and fills mList through
 * cacheBitmap, and sendAlbum serializes mList, stores it and broadcasts ACTION_SEND_ALBUM.
 * mCommand, addBarcode, mErrorCode and mList carry state between these steps, and mList keeps its
 * contents across intents on the same instance, so a failure reply resends the earlier album, or
 * an empty one on a fresh instance.
 */
package com.android.amazingpicturesandroidlibrary.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;

import com.android.amazingpicturesandroidlibrary.CVEncrypt;
import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.models.AmazingPicturesItem;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ThumbnailsService extends IntentService {

	/**
	 * Sent in EXTRA_ERROR_CODE by its enum name. cacheBitmap sets the download codes and
	 * getThumbnails sets FAILURE; a later item that succeeds does not reset an error set by an
	 * earlier one.
	 */
	public enum ErrorCodes {
		NONE,
		MALFORMED_URL,
		IO_EXCEPTION,
		FILE_NOT_FOUND,
		FILE_NOT_CREATED,
		BITMAP_NOT_COMPRESSED,
		FAILURE
	}

	private static final String TAG = "ThumbnailService";

	public static final String ACTION_SEND_ALBUM = "com.android.amazingpicturesandroidlibrary.action.SEND_ALBUM";
	public static final String EXTRA_AMAZING_ITEM_LIST = "com.android.amazingpicturesandroidlibrary.extra.AMAZING_ITEM_LIST";
	public static final String EXTRA_ERROR_CODE = "com.android.amazingpicturesandroidlibrary.extra.ERROR_CODE";
	public static final String EXTRA_AMAZING_PHOTO_ITEM = "com.android.amazingpicturesandroidlibrary.extra.AMAZING_PHOTO_ITEM";

	private AmazingPictureSettings mSettings;
	private Intent mIntent = null;
	/**
	 * Plain text, either "GetAlbum" or "AddBarcode|" followed by the barcode; getThumbnails
	 * encodes it into the request URL.
	 */
	private String mCommand = "";
	private ErrorCodes mErrorCode = ErrorCodes.NONE;
	/**
	 * When set, a failed request is still broadcast and the reply carries the "add barcode" extra;
	 * sendAlbum clears it.
	 */
	private boolean addBarcode = false;

	private ArrayList<AmazingPicturesItem> mList = new ArrayList<>();

	public ThumbnailsService() {
		super(TAG);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent() called with: intent = [" + intent + "]");
		// An intent without a command extra, or with a command matching neither constant, does
		// nothing.
		if (intent.hasExtra(ServiceMetadata.EXTRA_COMMAND)) {
			if (intent.getStringExtra(ServiceMetadata.EXTRA_COMMAND).equals(ServiceMetadata.GET_THUMBNAILS)) {
				mCommand = "GetAlbum";
				getThumbnails();
			} else if (intent.getStringExtra(ServiceMetadata.EXTRA_COMMAND).equals(ServiceMetadata.EXTRA_ADD_BARCODE)) {
				String barcode = "";
				// A missing barcode extra gives the command "AddBarcode|" with nothing after the
				// bar.
				if (intent.hasExtra(ServiceMetadata.EXTRA_BARCODE)) {
					barcode = intent.getStringExtra(ServiceMetadata.EXTRA_BARCODE);
				}
				addBarcode = true;
				mCommand = "AddBarcode|" + barcode;
				getThumbnails();
			}
		}
	}


	private void getThumbnails() {
		Log.d(TAG, "getThumbnails() called with: ");
		// Settings are reloaded on each request, so the credentials and token read below are the
		// current ones.
		mSettings = new AmazingPictureSettings(getApplicationContext());
		mErrorCode = ErrorCodes.NONE;
		Document doc = null;
		// Email, password and command are each encoded with a CVEncrypt built from the auth token,
		// while the token itself goes on the URL unencoded as the last path segment.
		CVEncrypt cvEncrypt = new CVEncrypt(mSettings.getAuthToken());
		String encryptedCVEmail = cvEncrypt.encryptAsBase64(mSettings.getUCVEmail().getBytes());
		String encryptedCVPassword = cvEncrypt.encryptAsBase64(mSettings.getUCVPassword().getBytes());
		String encryptedCommand = cvEncrypt.encryptAsBase64(mCommand.getBytes());

		// The path order after the base URL resource is
		// email/password/"AP%20Android"/command/token, where %20 is an already escaped space.
		String urlString = ""
				+ getResources().getString(R.string.cv_webservice_url) + encryptedCVEmail + "/"
				+ encryptedCVPassword + "/AP%20Android/" + encryptedCommand
				+ "/" + mSettings.getAuthToken();

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			// getInputStream rethrows I/O failures unchecked, so network errors reach this catch
			// along with parse errors.
			doc = db.parse(getInputStream(urlString));
			Log.i(TAG, "getThumbnails: document = " + doc);
		} catch (Exception e) {
			Log.e(TAG, "getThumbnails: ", e);
			// An album refresh that cannot reach the server keeps the stored album; an added barcode is answered.
			if (addBarcode) {
				mErrorCode = ErrorCodes.FAILURE;
				sendAlbum();
			}
		}

		// doc is still null here only after the catch above, which has already done any sending
		// for that case.
		if (doc != null) {
			Element root = doc.getDocumentElement();
			// Success is judged by the first Success element's first child text: only "true",
			// ignoring case, counts, and a reply without a Success element also counts as failure.
			NodeList temp = root.getElementsByTagName("Success");
			Node nod = temp.item(0);
			if (nod != null) {
				if (!Boolean.parseBoolean(nod.getFirstChild().getNodeValue())) {
					mErrorCode = ErrorCodes.FAILURE;
					sendAlbum();
				} else {

					// Each child node of the first Album element, of any node type, is handed to
					// the AmazingPicturesItem constructor in document order.
					temp = root.getElementsByTagName("Album");
					nod = temp.item(0);
					temp = nod.getChildNodes();
					// A new list means a successful reply fully replaces the previous album rather
					// than adding to it.
					mList = new ArrayList<>();
					for (int i = 0; i < temp.getLength(); i++) {
						AmazingPicturesItem p = new AmazingPicturesItem(getApplicationContext(), temp.item(i));
						// cacheBitmap returns "" when the thumbnail could not be stored, and the
						// item is still added with that empty location.
						p.setCacheLocation(cacheBitmap(p));
						mList.add(p);
					}
					Log.i(TAG, "getThumbnails: mList.size = " + mList.size());
					sendAlbum();
				}
			} else {
				mErrorCode = ErrorCodes.FAILURE;
				sendAlbum();
			}
		}
	}

	/**
	 * Downloads one thumbnail, decodes it and writes it as PNG to the cache file "tn" plus the
	 * photo ID, returning its absolute path; for example, photo ID 42 gives cacheDir/tn42,
	 * overwritten on each refresh. Each failing step sets its own error code and returns "" at
	 * once.
	 */
	private String cacheBitmap(AmazingPicturesItem item) {
		Log.d(TAG, "cacheBitmap() called with: item = [" + item + "]");
		String mImagePath = getApplicationContext().getCacheDir().getPath();
		File mImageFile = new File(mImagePath, "tn" + item.getPhotoID());
		URLConnection connection = null;
		URL mUrl;
		Bitmap mImageBitmap;
		InputStream input;

		try {
			// The URL is plain concatenation of the pre-URL and the thumb size, with no separator
			// added.
			mUrl = new URL(item.getPreURL() + item.getThumbSize());
		} catch (MalformedURLException e) {
			Log.e(TAG, e.getLocalizedMessage());
			mErrorCode = ErrorCodes.MALFORMED_URL;
			return "";
		}

		try {
			connection = (URLConnection) FirebasePerfUrlConnection.instrument(mUrl.openConnection());
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
			mErrorCode = ErrorCodes.IO_EXCEPTION;
			return "";
		}

		try {
			input = connection.getInputStream();
			// Data that is not a decodable image yields null here, and the compress call below
			// then throws and is reported as BITMAP_NOT_COMPRESSED.
			mImageBitmap = BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
			mErrorCode = ErrorCodes.IO_EXCEPTION;
			return "";
		}

		FileOutputStream out;

		try {
			out = new FileOutputStream(mImageFile);
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getLocalizedMessage());
			mErrorCode = ErrorCodes.FILE_NOT_FOUND;
			return "";
		}

		try {
			// PNG is lossless, so the quality argument 100 does not change the output.
			mImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
			mErrorCode = ErrorCodes.BITMAP_NOT_COMPRESSED;
			return "";
		}

		// A failure while closing is ignored, and the path is still returned.
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			//Ignore it, no worries
		}
		return mImageFile.getAbsolutePath();
	}

	/**
	 * Reads the whole response body of the URL into one string; readLine strips line breaks, so
	 * the lines are joined with nothing between them.
	 */
	private String getInputString(String encryptedURL) {
		Log.d(TAG, "getInputString() called");
		URL url = null;
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		try {
			url = new URL(encryptedURL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (url!=null) {
			try {
				connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (connection!=null) {
			try {
				inputStream = connection.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		BufferedReader reader  = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Opens the URL through Firebase Performance instrumentation and returns the raw response
	 * stream for the caller to read. MalformedURLException is a subclass of IOException, so both
	 * bad URLs and connection errors come out as RuntimeException.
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

	/**
	 * Each item becomes a JSON array of ten strings in a fixed order, from download link to cache
	 * location, and the outer array holds those arrays as JSON strings. The result is doubly
	 * encoded, as in ["[\"link\",\"true\",...]"], so readers must decode twice and index by
	 * position. That JSON replaces the stored album, while the broadcast carries only the size, an
	 * empty item-list extra and the error code.
	 */
	private void sendAlbum() {
		Log.d(TAG, "sendAlbum() called with: ");
		mIntent = new Intent(ACTION_SEND_ALBUM);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ArrayList<String> albumItems = new ArrayList<>();
		Gson gson = new Gson();
		mIntent.putExtra("size",mList.size());
		if (mList.size() > 0) {
			for (int i=0;i< mList.size();i++) {
				ArrayList<String> itemValues = new ArrayList<>();
				itemValues.add(mList.get(i).getDownloadLink());
				itemValues.add(mList.get(i).getDownloadable() + "");
				itemValues.add(mList.get(i).getShareable() + "");
				itemValues.add(mList.get(i).getPhotoID());
				itemValues.add(mList.get(i).getShareLink());
				itemValues.add(mList.get(i).getTakenDate());
				itemValues.add(mList.get(i).getThumbSize());
				itemValues.add(mList.get(i).getWebSize());
				itemValues.add(mList.get(i).getPreURL());
				itemValues.add(mList.get(i).getCacheLocation());
				albumItems.add(gson.toJson(itemValues,ArrayList.class));
			}
		}
		String json = gson.toJson(albumItems);
		mSettings.setAlbum(json);
		mSettings.saveSettings();
		mIntent.putExtra(EXTRA_AMAZING_ITEM_LIST,"");
		// Only FAILURE reports "false", so a thumbnail download error during a barcode request
		// still reports "true".
		if (addBarcode) {
			if (mErrorCode == ErrorCodes.FAILURE) {
				mIntent.putExtra("add barcode", "false");
			} else {
				mIntent.putExtra("add barcode", "true");
			}
			addBarcode = false;
		}
		mIntent.putExtra(EXTRA_ERROR_CODE, mErrorCode.toString());
		getApplicationContext().sendBroadcast(mIntent);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy() called with: ");
		super.onDestroy();
	}


	/**
	 * Returning null gives binders nothing, so work arrives only through started intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind() called with: intent = [" + intent + "]");
		return null;
	}
}
