/*
 * Declares an IntentService whose worker thread is named "SaveImageService". It publishes extra
 * keys for a merged and an unmerged photo plus a finished-saving action name for callers and
 * receivers to share. onBind returns null, so binding gives clients no interface.
 */
package com.android.amazingpicturesandroidlibrary.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

public class SaveImagesService extends IntentService {
    public static final String EXTRA_MERGED_PHOTO = "com.android.amazingpicturesandroidlibrary.Service.SaveBorderPhotoTask.extra.MERGED_PHOTO";
    public static final String EXTRA_UNMERGED_PHOTO = "com.android.amazingpicturesandroidlibrary.Service.SaveBorderPhotoTask.extra.UNMERGED_PHOTO";

    public static final String ACTION_FINISHED_SAVING_PHOTOS = "com.android.amazingpicturesandroidlibrary.Service.SaveBorderPhotoTask.action.FINISHED_SAVING_PHOTOS";

    private static final String TAG = "SaveImageService";

    public SaveImagesService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
