/*
 * Loads a fixed set of login, token, permission-flag, thumbnail-flag and album values from one
 * private SharedPreferences file when constructed. The values are held in fields that the getters
 * and setters read and change in memory only, and saveSettings writes every one of them back under
 * the same keys. A setter change is not stored until saveSettings runs, and an instance built
 * earlier keeps its own snapshot without seeing it.
 */
package com.android.amazingpicturesandroidlibrary.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AmazingPictureSettings {

	private static String TAG = "Settings";
	
	private Context myContext;
	
	private String mCVEmail="";
	private String mCVPassword="";
	private String mUCVEmail="";
	private String mUCVPassword="";
	private Boolean mThumbsLoaded = false;
	private String authToken="";
	private String albumJson = "";

	/**
	 * Boxed flags with no initializer; the constructor assigns them from storage, defaulting to
	 * false when a key is absent.
	 */
	private Boolean externalPermission;
	private Boolean cameraPermission;
	private Boolean readPermission;

	/**
	 * File name and keys shared by the constructor and saveSettings; renaming a key makes the
	 * value stored under the old name unreachable, since reads then fall back to their defaults.
	 */
	protected static final String PREFS_NAME = "cvAPAndroidPrefrences";
	protected static final String PREF_CV_EMAIL = "cvemail";
	protected static final String PREF_CV_PASSWORD = "cvpassword";
	protected static final String PREF_UCV_EMAIL = "ucvemail";
	protected static final String PREF_UCV_PASSWORD = "ucvpassword";
	protected static final String PREF_THUMBNAILS_LOADED = "pref_thubnails_loaded";
	protected static final String PREF_AUTH_TOKEN = "authtoken";
	protected static final String PREF_EXTERNAL_PERMISSION = "externalPermission";
	protected static final String PREF_CAMERA_PERMISSION = "cameraPermission";
	protected static final String PREF_READ_PERMISSION = "readPermission";
	protected static final String PREF_ALBUM = "album";


	
	/**
	 * Reads each key with an empty-string or false default, so a first run yields empty
	 * credentials and all flags false. Any exception is logged, and construction finishes with
	 * only the fields assigned before the failure taken from storage.
	 */
	public AmazingPictureSettings(Context pContext) {
		
		myContext = pContext;

		try
		{
			// get app shared preferences
			SharedPreferences settings = myContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	
			// restore preferences
			mCVEmail = settings.getString(PREF_CV_EMAIL, "");
			mCVPassword = settings.getString(PREF_CV_PASSWORD, "");
			mUCVEmail = settings.getString(PREF_UCV_EMAIL, "");
			mUCVPassword = settings.getString(PREF_UCV_PASSWORD, "");
			mThumbsLoaded = settings.getBoolean(PREF_THUMBNAILS_LOADED, false);
			authToken = settings.getString(PREF_AUTH_TOKEN, "");
			
			cameraPermission = settings.getBoolean(PREF_CAMERA_PERMISSION, false);
			externalPermission = settings.getBoolean(PREF_EXTERNAL_PERMISSION, false);
			readPermission = settings.getBoolean(PREF_READ_PERMISSION, false);
			albumJson  = settings.getString(PREF_ALBUM, "");

		}catch(Exception ex)
		{
			Log.e(TAG, ex.getLocalizedMessage());
		}
	}
	
	/**
	 * Puts every field, unchanged ones included, into one editor and commits them together; commit
	 * writes synchronously, so the calling thread waits for the write.
	 */
	public void saveSettings()
	{
		SharedPreferences settings = myContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();

        editor.putString(PREF_CV_EMAIL, mCVEmail);
        editor.putString(PREF_CV_PASSWORD, mCVPassword);

        editor.putString(PREF_UCV_EMAIL, mUCVEmail);
        editor.putString(PREF_UCV_PASSWORD, mUCVPassword);
        
        editor.putBoolean(PREF_THUMBNAILS_LOADED, mThumbsLoaded);
        
        editor.putString(PREF_AUTH_TOKEN, authToken);
        
        editor.putBoolean(PREF_CAMERA_PERMISSION, cameraPermission);
        editor.putBoolean(PREF_EXTERNAL_PERMISSION, externalPermission);
        editor.putBoolean(PREF_READ_PERMISSION, readPermission);
        editor.putString(PREF_ALBUM, albumJson);

		// Commit the edits!
		editor.commit();
	}

    /**
     * Album data is kept as one string under the album key; its content is left to callers.
     */
    public String getAlbum()
    {
        return albumJson;
    }
    public void setAlbum(String val)
    {
        albumJson= val;
    }

    public Boolean getCameraPermission()
    {
        return cameraPermission;
    }
    public void setCameraPermission(Boolean val)
    {
        cameraPermission= val;
    }

    public Boolean getExternalPermission()
    {
        return externalPermission;
    }
    public void setExternalPermission(Boolean val)
    {
        externalPermission= val;
    }

    public Boolean getReadPermission()
    {
        return readPermission;
    }
    public void setReadPermission(Boolean val)
    {
        readPermission= val;
    }


    public String getCVEmail()
    {
        return mCVEmail;
    }
    public void setCVEmail(String val)
    {
        mCVEmail= val;
    }

    public String getCVPassword()
    {
        return mCVPassword;
    }
    public void setCVPassword(String val)
    {
        mCVPassword= val;
    }

    public String getUCVEmail()
    {
        return mUCVEmail;
    }
    public void setUCVEmail(String val)
    {
        mUCVEmail= val;
    }

    public String getUCVPassword()
    {
        return mUCVPassword;
    }
    public void setUCVPassword(String val)
    {
        mUCVPassword= val;
    }

    public Boolean getThumbnailsLoaded()
    {
        return mThumbsLoaded;
    }
    /**
     * Sets the flag that getThumbnailsLoaded returns; it is stored under the thumbnails key on the
     * next saveSettings.
     */
    public void setThubnailsLoaded(Boolean val)
    {
        mThumbsLoaded= val;
    }

    /**
     * The token is held in memory and persisted with the other fields; the constructor yields an
     * empty string when none was stored.
     */
    public void setAuthToken(String val)
    {
    	authToken= val;
    }
    
    public String getAuthToken()
    {
    	return authToken;
    }
}
