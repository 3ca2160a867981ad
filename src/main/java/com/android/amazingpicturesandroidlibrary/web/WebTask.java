/*
 * Runs one web-service command on a background thread and broadcasts the outcome. doInBackground
 * stores the command, and createRequest builds a URL from encrypted stored credentials and the
 * auth token, fetches the XML reply and parses it. parseResponse maps the reply to a result and an
 * error code held in fields. onPostExecute then sends both as string extras on the login action
 * intent. The context and settings fields are static, so each new instance replaces the ones seen
 * by any task still running.
 */
package com.android.amazingpicturesandroidlibrary.web;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.android.amazingpicturesandroidlibrary.CVEncrypt;
import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebTask extends AsyncTask<WebTask.Commands, Void, Void>
{
	public enum ErrorCodes
	{
		NONE,
		EMAIL_DOES_NOT_EXIST,
		INVALID_CREDENTIALS,
		EMAIL_EXISTS_ALREADY,
		INCORRECT_PASSWORD,
		INCORRECT_EMAIL
	}
	
	public enum Commands
	{
		NONE,
		VerifyAccount,
		RegisterAccount,
		SendEmailPassword,
		GetAlbum,
		AddBarcode
	}
	
	public enum Results
	{
		NONE,
		SUCCESSFUL,
		NOT_SUCCESSFUL,
		REGISTRATION_FAILURE
	}
	
	public static String ACTION_LOGIN_USER = "com.android.amazingpicturesandroidlibrary.action.LOGIN_USER";
	
	public static String EXTRA_RESULT = "com.android.amazingpicturesandroidlibrary.extra.RESULT";
	public static String EXTRA_COMMAND = "com.android.amazingpicturesandroidlibrary.extra.COMMAND";
	public static String EXTRA_ERROR_CODE = "com.android.amazingpicturesandroidlibrary.extra.ERROR_CODE";
	
	private static final String TAG = "LoginTask";
	
	/**
	 * Static and shared by every instance; each constructor overwrites it.
	 */
	private static Context sContext;
	private Commands mCommand = Commands.NONE;
	private static AmazingPictureSettings sPrefs;
	/**
	 * sendResult fills the extras before the broadcast.
	 */
	private Intent mLoginIntent = new Intent(ACTION_LOGIN_USER);
	private Results mResult = Results.NONE;
	private ErrorCodes mErrorCode = ErrorCodes.NONE;
	
	public WebTask(Context context)
	{
		sContext = context;
		
		sPrefs = new AmazingPictureSettings(context);
	}
	
	@Override
	protected Void doInBackground(Commands... params)
	{
		// Only the first argument is used; executing with no arguments throws here.
		mCommand = params[0];
		
		createRequest();
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		
		sendResult();
	}
	
	private void createRequest()
	{
		String url = "";
		
		try
		{
			// The stored auth token keys the encryption and is also appended unencrypted as the
			// last URL segment.
			CVEncrypt encrypt = new CVEncrypt(sPrefs.getAuthToken());
			
			// Verification sends the entered credentials (CV getters). Every other command sends
			// the stored set (UCV getters), which a successful VerifyAccount copies in.
			if(mCommand == Commands.VerifyAccount)
			{
				String email = encrypt.encryptAsBase64(sPrefs.getCVEmail().getBytes());
				String password = encrypt.encryptAsBase64(sPrefs.getCVPassword().getBytes());
				String command = encrypt.encryptAsBase64(mCommand.toString().getBytes());
				
				url = (sContext.getResources().getString(R.string.cv_webservice_url)) + email + "/" + password + "/AP%20Android/" + command + "/" + sPrefs.getAuthToken();
			}
			else
			{
				String email = encrypt.encryptAsBase64(sPrefs.getUCVEmail().getBytes());
				String password = encrypt.encryptAsBase64(sPrefs.getUCVPassword().getBytes());
				String command = encrypt.encryptAsBase64(mCommand.toString().getBytes());

				url = (sContext.getResources().getString(R.string.cv_webservice_url)) + email + "/" + password + "/AP%20Android/" + command + "/" + sPrefs.getAuthToken();
			}
		}
		catch(Exception e)
		{
			// If building fails, url stays empty, so opening it below throws and that catch marks
			// the result NOT_SUCCESSFUL.
			Log.e(TAG, e.getLocalizedMessage());
		}
				
		try
		{
			DocumentBuilder builder =  DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document dom = builder.parse(getInputStream(url));
			
			parseResponse(dom);
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getLocalizedMessage());
			// Any network or parse failure, or a missing tag inside parseResponse, ends here as
			// NOT_SUCCESSFUL with error code NONE.
			mResult = Results.NOT_SUCCESSFUL;
			mErrorCode = ErrorCodes.NONE;
		}
	}
	
	private InputStream getInputStream(String url)
	{
		try
		{
			URL urlRequest = new URL(url);
			// I/O failures are rethrown unchecked so that createRequest's generic catch handles
			// them.
			return ((URLConnection) FirebasePerfUrlConnection.instrument(urlRequest.openConnection())).getInputStream();
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	private void parseResponse(Document dom)
	{
		if(mCommand == Commands.VerifyAccount)
		{
			Element root = dom.getDocumentElement();

			// Each lookup reads the text of the first element with that tag; a missing tag makes
			// item(0) null and throws into createRequest's catch. Boolean.parseBoolean is true
			// only for "true" in any case, so any other text counts as false.
			boolean success = Boolean.parseBoolean(root.getElementsByTagName("Success").item(0).getFirstChild().getNodeValue());

			if(success)
			{
				// Promotes the just-verified credentials to the stored set that later commands
				// send.
				sPrefs.setUCVEmail(sPrefs.getCVEmail());
				sPrefs.setUCVPassword(sPrefs.getCVPassword());
				sPrefs.saveSettings();
				mResult = Results.SUCCESSFUL;
				mErrorCode = ErrorCodes.NONE;
			}
			else
			{
				mResult = Results.NOT_SUCCESSFUL;

				// Example: Success=false with EmailExists=true means the account exists, giving
				// INCORRECT_PASSWORD; EmailExists=false gives INCORRECT_EMAIL.
				boolean emailExists = Boolean.parseBoolean(root.getElementsByTagName("EmailExists").item(0).getFirstChild().getNodeValue());

				if(emailExists)
				{
					mErrorCode = ErrorCodes.INCORRECT_PASSWORD;
				}
				else
				{
					mErrorCode = ErrorCodes.INCORRECT_EMAIL;
				}
			}
		}
		else if(mCommand == Commands.SendEmailPassword)
		{
			Element root = dom.getDocumentElement();

			// Only Success is read here; both outcomes leave the error code NONE.
			boolean success = Boolean.parseBoolean(root.getElementsByTagName("Success").item(0).getFirstChild().getNodeValue());

			if(success)
			{
				mResult = Results.SUCCESSFUL;
				mErrorCode = ErrorCodes.NONE;
			}
			else
			{
				mResult = Results.NOT_SUCCESSFUL;
				mErrorCode = ErrorCodes.NONE;
			}
		}
		else
		{
			// All remaining commands, including NONE, need both Success and EmailExists tags in
			// the reply.
			Element root = dom.getDocumentElement();
			
			String success = root.getElementsByTagName("Success").item(0).getFirstChild().getNodeValue();
			String emailExists = root.getElementsByTagName("EmailExists").item(0).getFirstChild().getNodeValue();
			
			// Example: Success=true and EmailExists=true gives SUCCESSFUL with
			// EMAIL_EXISTS_ALREADY; Success=false and EmailExists=true gives NOT_SUCCESSFUL with
			// the same code.
			if(Boolean.parseBoolean(success) && Boolean.parseBoolean(emailExists))
			{
				mResult = Results.SUCCESSFUL;
				mErrorCode = ErrorCodes.EMAIL_EXISTS_ALREADY;
			}
			else if(Boolean.parseBoolean(success))
			{
				mResult = Results.SUCCESSFUL;
				mErrorCode = ErrorCodes.NONE;
			}
			else
			{
				final String exists = root.getElementsByTagName("EmailExists").item(0).getFirstChild().getNodeValue();
				
				Log.wtf("Email Exists: ", exists);
				
				if(Boolean.parseBoolean(exists))
				{
					mResult = Results.NOT_SUCCESSFUL;
					mErrorCode = ErrorCodes.EMAIL_EXISTS_ALREADY;
				}
				else
				{
					mResult = Results.NOT_SUCCESSFUL;
					mErrorCode = ErrorCodes.NONE;
				}
			}
		}
	}
	
	private void sendResult()
	{
		// Runs on the main thread after doInBackground has finished. Values go out as enum names,
		// so receivers can recover them with valueOf.
		mLoginIntent.putExtra(WebTask.EXTRA_COMMAND, mCommand.toString());
		mLoginIntent.putExtra(WebTask.EXTRA_RESULT, mResult.toString());
		mLoginIntent.putExtra(WebTask.EXTRA_ERROR_CODE, mErrorCode.toString());
		sContext.sendBroadcast(mLoginIntent);
	}
}
