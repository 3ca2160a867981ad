/*
 * Serializable bean with the same picture fields as APItem, without the cache path. Every accessor
 * is a plain get or set except getmPreURL, which ignores the stored value.
 */
package com.android.amazingpicturesandroidlibrary.models;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime computes one from the class's structure, and any
 * field change stops instances serialized earlier from being read back.
 */
public class AlbumItem implements Serializable {

    private static final String TAG = "AmazingPicturesItem";

    private String mDownloadLink = "";
    private Boolean mDownloadable = false;
    private Boolean mShareable = false;
    private String mPhotoID = "";
    private String mShareLink = "";
    /**
     * The taken date starts null while the other strings start empty.
     */
    private String mTakenDate = null;
    private String mThumbSize = "";
    private String mWebSize = "";
    /**
     * Starts null, but getmPreURL overwrites it with a fixed address on every call, so a value
     * passed to setmPreURL is never returned.
     */
    private String mPreURL;


    public AlbumItem() {}

    public String getmDownloadLink() {
        return mDownloadLink;
    }

    public void setmDownloadLink(String mDownloadLink) {
        this.mDownloadLink = mDownloadLink;
    }

    public Boolean getmDownloadable() {
        return mDownloadable;
    }

    public void setmDownloadable(Boolean mDownloadable) {
        this.mDownloadable = mDownloadable;
    }

    public Boolean getmShareable() {
        return mShareable;
    }

    public void setmShareable(Boolean mShareable) {
        this.mShareable = mShareable;
    }

    public String getmPhotoID() {
        return mPhotoID;
    }

    public void setmPhotoID(String mPhotoID) {
        this.mPhotoID = mPhotoID;
    }

    public String getmShareLink() {
        return mShareLink;
    }

    public void setmShareLink(String mShareLink) {
        this.mShareLink = mShareLink;
    }

    public String getmTakenDate() {
        return mTakenDate;
    }

    public void setmTakenDate(String mTakenDate) {
        this.mTakenDate = mTakenDate;
    }

    public String getmThumbSize() {
        return mThumbSize;
    }

    public void setmThumbSize(String mThumbSize) {
        this.mThumbSize = mThumbSize;
    }

    public String getmWebSize() {
        return mWebSize;
    }

    public void setmWebSize(String mWebSize) {
        this.mWebSize = mWebSize;
    }

    public String getmPreURL() {
        mPreURL = "http://portal.example";
        return mPreURL;
    }

    public void setmPreURL(String mPreURL) {
        this.mPreURL = mPreURL;
    }

    /**
     * Static, so the shared tag can be read without an instance.
     */
    public static String getTAG() {
        return TAG;
    }

}
