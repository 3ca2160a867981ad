/*
 * Responds to the remove-border broadcast by keeping the receiving context and the MobileOverlay
 * carried in the intent. The private helpers work from that state: removeFromCache records the
 * overlay's id and deletes its horizontal and vertical cached files, and sendUpdateBorderActivity
 * then broadcasts ACTION_UPDATE_DATA with that id. removeFromCache needs mItem set first, and the
 * broadcast needs mContext.
 */
package com.android.amazingpicturesandroidlibrary.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.amazingpicturesandroidlibrary.models.MobileOverlay;

import java.io.File;

public class BorderReceiver extends BroadcastReceiver {

	private static final String TAG = "BorderReceiver";

	public final static String ACTION_REMOVE_BORDER = "com.android.amazingpicturesandroidlibrary.action.REMOVE_BORDER";
	
	public final static String EXTRA_MOBILE_OVERLAY = "com.android.amazingpicturesandroidlibrary.extra.MOBILE_OVERLAY";

	public final static String EXTRA_GUID = "com.android.amazingpicturesandroidlibrary.extra.GUID";
	public final static String EXTRA_BORDER_ID = "com.android.amazingpicturesandroidlibrary.extra.BORDER_ID";

	public final static String EXTRA_HFILE = "com.android.amazingpicturesandroidlibrary.extra.HFILE";
	public final static String EXTRA_VFILE = "com.android.amazingpicturesandroidlibrary.extra.VFILE";

	public static String ACTION_UPDATE_DATA = "com.android.amazingpicturesandroidlibrary.action.UPDATE_DATA";
	public static String EXTRA_REMOVED_GUID = "com.android.amazingpicturesandroidlibrary.extra.REMOVED_GUID";
	public static String EXTRA_REMOVED_ID = "com.android.amazingpicturesandroidlibrary.extra.REMOVED_ID";

	
	
    private Context mContext = null;
	/**
	 * -1 means no overlay id was recorded; sendUpdateBorderActivity leaves the id extra off in
	 * that case.
	 */
	private Integer mBorderId = -1;
	private MobileOverlay mItem = null;

	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Any other action is ignored, and a missing overlay extra leaves mItem as it was.
		if (intent.getAction().equals(ACTION_REMOVE_BORDER)) { 

			mContext = context;
			
			if (intent.hasExtra(EXTRA_MOBILE_OVERLAY))
	        {
				mItem = intent.getParcelableExtra(EXTRA_MOBILE_OVERLAY);
	        }
			
		}

	}
		
	private void removeFromCache(Context pContext)
	{
    	mBorderId = mItem.getId();
    	
        // Existence is checked first so an absent cache file is skipped quietly; a failed delete
        // is logged and the vertical file is still tried.
        File file = new File( mItem.getHCacheLocation());
		if ( file.exists() ) {
		    if (!file.delete()) {
		        // Ideally... never happens.
		    	Log.e(TAG, "Error deleting " + mItem.getHCacheLocation());
		    }
		}

        file = new File( mItem.getVCacheLocation());
		if ( file.exists() ) {
		    if (!file.delete()) {
		        // Ideally... never happens.
		    	Log.e(TAG, "Error deleting " + mItem.getVCacheLocation());
		    }
		}
		
	}
	
	private void sendUpdateBorderActivity()
	{
		Intent updateIntent = new Intent(ACTION_UPDATE_DATA);
		
		if ( mBorderId!= -1)
			updateIntent.putExtra(EXTRA_REMOVED_ID, mBorderId);
		
		mContext.sendBroadcast(updateIntent);
	}
	
	
}
