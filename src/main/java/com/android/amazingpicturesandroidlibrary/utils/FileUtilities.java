package com.android.amazingpicturesandroidlibrary.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtilities {

    /**
     * The app's internal files folder: merged pictures and their upload XML files.
     */
    public static File getInternalStorageDire(Context context) {
        // Private to the app, and removed with it.
        return context.getFilesDir();
    }

    /**
     * The public Pictures folder, where camera pictures are kept.
     */
    public static File getPicturesStorageDir() {
        // The same root DigitalDownload saves into.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }
}
