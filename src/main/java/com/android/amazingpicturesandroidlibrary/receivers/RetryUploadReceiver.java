/*
 * Turns two retry broadcasts into service starts. A retry-upload broadcast restarts
 * UploadImageService with the FTP request object from the intent and the retry flag set. A
 * retry-update broadcast restarts UploadUpdateService with the merged file name. Extras are copied
 * into fields first and the helper methods read those fields, so each field must be filled before
 * its helper runs.
 */
package com.android.amazingpicturesandroidlibrary.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.amazingpicturesandroidlibrary.models.FTPRequestObject;
import com.android.amazingpicturesandroidlibrary.service.ServiceMetadata;
import com.android.amazingpicturesandroidlibrary.service.UploadImageService;
import com.android.amazingpicturesandroidlibrary.service.UploadUpdateService;

public class RetryUploadReceiver extends BroadcastReceiver {

	private static final String TAG = "RetryUploadReceiver";
	
	public final static String ACTION_RETRY_UPLOAD = "com.android.amazingpicturesandroidlibrary.Receivers.action.RETRY_UPLOAD";
	public final static String EXTRA_FTP_OBJECT = "com.android.amazingpicturesandroidlibrary.Receivers.extra.FTP_OBJECT";
	public final static String EXTRA_RETRY_COUNT = "com.android.amazingpicturesandroidlibrary.Receivers.extra.RETRY_COUNT";

	public final static String ACTION_RETRY_UPDATE_UPLOAD= "com.android.amazingpicturesandroidlibrary.Receivers.action.RETRY_UPDATE_UPLOAD";
	public final static String EXTRA_MERGED_FILENAME= "com.android.amazingpicturesandroidlibrary.Receivers.extra.MERGED_FILENAME";
	
	private Context mContext = null;
	/**
	 * The fields outlive one call if the same receiver instance gets several broadcasts, so an
	 * absent extra leaves the earlier value in place.
	 */
	private Integer mRetryCount = 0;
	private FTPRequestObject mRequestObject = null;
	private String mMergedFilename = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.wtf(TAG, "here");		
		
		mContext = context;

		// Compares against the action string; the two branches exclude each other and any other
		// action does nothing.
		if (intent.getAction().equals(ACTION_RETRY_UPLOAD)) { 
			if (intent.hasExtra(EXTRA_FTP_OBJECT)) 
			{
				mRequestObject = intent.getParcelableExtra(EXTRA_FTP_OBJECT);
			}
	
			if (intent.hasExtra(EXTRA_RETRY_COUNT))
			{
	        	// The count defaults to 0 and is only logged here; it is not added to the service
	        	// intent.
	        	mRetryCount =intent.getIntExtra(EXTRA_RETRY_COUNT, 0);
			}
	
	        Log.d(TAG, "Retry Count " + mRetryCount.toString());
			
	        callService();
	        
		}else  if (intent.getAction().equals(ACTION_RETRY_UPDATE_UPLOAD)) { 
        
			// Without the file name no service is started.
			if (intent.hasExtra(EXTRA_MERGED_FILENAME)) {
				mMergedFilename = intent.getStringExtra(EXTRA_MERGED_FILENAME);
			
				callUpdateUploadService();
			}
		}
		
	}
		
    private void callUpdateUploadService() {
		Intent serviceIntent= new Intent(mContext,UploadUpdateService.class);
		serviceIntent.putExtra(ServiceMetadata.EXTRA_MERGED_FILENAME, mMergedFilename);
		mContext.startService(serviceIntent);
    }	
	
    private void callService() {
    	Log.wtf("callService", "here");

    	Intent serviceIntent= new Intent(mContext,UploadImageService.class);
		serviceIntent.putExtra(ServiceMetadata.EXTRA_FTP_REQUEST_OBJECT, mRequestObject);
		// Marks this start as a retry, alongside the request object read above.
		serviceIntent.putExtra(ServiceMetadata.EXTRA_RETRY_UPLOAD, true);
		mContext.startService(serviceIntent);
	}
	
}
