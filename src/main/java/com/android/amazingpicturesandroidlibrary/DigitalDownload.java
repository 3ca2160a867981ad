/*
 * Downloads one photo or video on a background thread into the public Pictures folder, in a
 * subfolder picked from the stored auth token, then shows a toast with the outcome. doInBackground
 * streams the link's bytes into the file and deletes the file on any I/O error. onPostExecute
 * turns the returned flag into the saved or failed message.
 */
package com.android.amazingpicturesandroidlibrary;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Saves a photo or video to Pictures/<partner folder>/<photo id>.jpg or .mp4, the file that
 * FullImageActivity.doSave checks, and tells the user whether it worked.
 * Parameters: the download link, the photo id.
 */
public class DigitalDownload extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "DigitalDownload";
    private final Context mContext;

    public DigitalDownload(Context context) {
        // The application context is kept, not the caller, so the toast in onPostExecute still has
        // a context after the screen that started the task has gone.
        this.mContext = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String link = params[0];
        String authToken = new AmazingPictureSettings(mContext).getAuthToken();
        // The same folders as doSave.
        String dirName;
        // Case is ignored, so "SWPE" also picks /PhotoKey/; any token matching neither literal
        // gets /AmazingPictures/.
        if (authToken.equalsIgnoreCase("YOUR_PARTNER_AUTH_TOKEN")) {
            dirName = "/FunPix/";
        } else if (authToken.equalsIgnoreCase("swpe")) {
            dirName = "/PhotoKey/";
        } else {
            dirName = "/AmazingPictures/";
        }
        // Only a link whose text ends in ".mp4" is saved as video; every other link, including one
        // with a query after .mp4, gets .jpg. Example: photo id 42 with a link ending in .mp4
        // gives Pictures/<folder>/42.mp4.
        String extension = link.endsWith(".mp4") ? ".mp4" : ".jpg";
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + dirName + params[1] + extension);
        // If the folder cannot be made, opening the FileOutputStream below throws and the task
        // reports failure.
        file.getParentFile().mkdirs();

        try {
            // The connection is passed through Firebase Performance's instrument call so the
            // download is measured; the reading below is the same either way.
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(link).openConnection());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read returns -1 at end of stream, writing only the
                // bytes each read filled.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "doInBackground: ", e);
            // A partial file would make doSave report that the file already exists.
            file.delete();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        Toast.makeText(mContext, saved ? R.string.message_download_saved : R.string.message_download_failed,
                Toast.LENGTH_SHORT).show();
    }
}
