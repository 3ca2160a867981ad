/*
 * Holds the intent action names, extra keys and an alarm id that services and their callers use to
 * exchange requests and results, so both sides should refer to these constants instead of
 * repeating the strings. Every field is a compile-time constant, so a changed value reaches other
 * classes only after they are recompiled.
 */
package com.android.amazingpicturesandroidlibrary.service;

public class ServiceMetadata {
    public static final int UPDATE_UPLOAD_ALARM_ID = 12;

    /**
     * GetOverlayService compares the value under this key with EXTRA_GET_OVERLAY, so that constant
     * serves as a command value, not as a key.
     */
    public static final String EXTRA_COMMAND = "com.android.amazingpicturesandroidlibrary.Service.extra.COMMAND";
    public static final String EXTRA_OVERLAY_ERROR_CODE = "com.android.amazingpicturesandroidlibrary.Service.extra.OVERLAY_ERROR_CODE";
    public static final String EXTRA_GET_OVERLAY = "com.android.amazingpicturesandroidlibrary.Service.extra.GET_OVERLAY";
    /**
     * GetOverlayService reads the barcode from this key and keeps only the text after the last
     * '=', so a full scanned URL can be passed unchanged.
     */
    public static final String EXTRA_OVERLAY_BARCODE = "com.android.amazingpicturesandroidlibrary.extra.OVERLAY_BARCODE";
    /**
     * The overlay list is broadcast under this key as a parcelable ArrayList, paired with the
     * ErrorCodes name under EXTRA_OVERLAY_ERROR_CODE.
     */
    public static final String EXTRA_OVERLAY_OBJECT = "com.android.amazingpicturesandroidlibrary.Service.extra.OVERLAY_OBJECT";

    public static final String EXTRA_FTP_REQUEST_OBJECT = "com.android.amazingpicturesandroidlibrary.Service.extra.FTP_REQUEST_OBJECT";
    public static final String EXTRA_PICK_URL = "com.android.amazingpicturesandroidlibrary.Service.extra.PICK_URL";
    public static final String EXTRA_ORIENTATION = "com.android.amazingpicturesandroidlibrary.Service.extra.ORIENTATION";
    public static final String EXTRA_BORDER_URL = "com.android.amazingpicturesandroidlibrary.Service.extra.BORDER_URL";
    public static final String EXTRA_MERGED_FILENAME = "com.android.amazingpicturesandroidlibrary.Service.extra.MERGED_FILENAME";
    public static final String EXTRA_UNMERGED_FILENAME = "com.android.amazingpicturesandroidlibrary.Service.extra.UNMERGED_FILENAME";
    public static final String UPLOAD_IMAGES = "com.android.amazingpicturesandroidlibrary.Service.UPLOAD_IMAGES";

    public static final String EXTRA_RETRY_UPLOAD = "com.android.amazingpicturesandroidlibrary.Service.extra.RETRY_UPLOAD";
    public static final String EXTRA_UPLOAD_SERVICE_RESULT = "com.android.amazingpicturesandroidlibrary.Service.extra.UPLOAD_SERVICE_RESULT";

    public static final String ACTION_SEND_INFO = "com.android.amazingpicturesandroidlibrary.Service.action.SEND_INFO";
    public static final String ACTION_FINISHED_UPLOAD = "com.android.amazingpicturesandroidlibrary.Service.action.FINISHED_UPLOAD";
    /**
     * Action of the overlay result broadcast; a receiver must register for this action to get the
     * list and error code.
     */
    public static final String ACTION_SEND_OVERLAY = "com.android.amazingpicturesandroidlibrary.Service.action.SEND_OVERLAY";
    public static final String GET_THUMBNAILS = "com.android.amazingpicturesandroidlibrary.Service.extra.GET_THUBNAILS";
    public static final String EXTRA_BARCODE = "com.android.amazingpicturesandroidlibrary.extra.BARCODE";
    public static final String EXTRA_ADD_BARCODE = "com.android.amazingpicturesandroidlibrary.Service.extra.ADD_BARCODE";
    public static final String EXTRA_CAMERA_URL = "com.android.amazingpicturesandroidlibrary.Service.extra.CAMERA_URL";

    public static final String EXTRA_COMBINED_URL = "com.android.amazingpicturesandroidlibrary.Service.extra.COMBINED_URL";
    public static final String EXTRA_BORDER_ID = "com.android.amazingpicturesandroidlibrary.Service.extra.BORDER_ID";
    public static final String EXTRA_COMBINED_RESULT = "com.android.amazingpicturesandroidlibrary.Service.extra.COMBINED_RESULT";
    public static final String ACTION_FINISH_COMBINED_IMAGES = "com.android.amazingpicturesandroidlibrary.Service.action.FINISH_COMBINED_IMAGES";

}
