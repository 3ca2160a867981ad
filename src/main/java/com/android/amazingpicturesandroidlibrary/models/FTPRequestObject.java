package com.android.amazingpicturesandroidlibrary.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Class FTPRequestObject is a class to create a new FTP upload
 * request. Implements the Parcelable interface so we can send an object
 * through Intent.
 */
public class FTPRequestObject implements Parcelable {

    // local vars
    private String mMergedFileName = "";
    private String mMergedUrl = "";
    private String mUnmergedFileName = "";
    private String mUnmergedUrl = "";
    private Integer mBorderId = 0;
    private String mEmail = "";
    private String mPassword = "";


    /**
     * Instantiates a new FTP request object.
     *
     * @param mergedFileName the merged file name
     * @param mergedURL      the merged url
     * @param fileName       the regular file name
     * @param photoURL       the regular photo url
     * @param borderId       the border id
     * @param email          the email
     * @param password       the password
     */
    public FTPRequestObject(String mergedFileName, String mergedURL, String fileName,
                            String photoURL, Integer borderId, String email, String password) {

        super();

        mMergedFileName = mergedFileName;
        mMergedUrl = mergedURL;

        mUnmergedFileName = fileName;
        mUnmergedUrl = photoURL;

        mBorderId = borderId;
        mEmail = email;
        mPassword = password;

    }

    /**
     * Constructor to pass through a Parcel
     *
     * @param p
     */
    public FTPRequestObject(Parcel p) {
        // Used by CREATOR. The Parcel must have been written by writeToParcel, or the fields
        // shift.
        readFromParcel(p);
    }

    /**
     * Reads the fields from the Parcel.
     *
     * @param p
     */
    private void readFromParcel(Parcel p) {
        // copy the values from the parcel into the member variables
        mMergedFileName = p.readString();
        // Each read must match the matching write in order. Reordering either side misassigns
        // every later field.
        mMergedUrl = p.readString();
        mUnmergedFileName = p.readString();
        mUnmergedUrl = p.readString();

        // Read as a primitive int, so the value always comes back non-null.
        mBorderId = p.readInt();

        mEmail = p.readString();
        mPassword = p.readString();
    }

    /**
     * Writes the fields into the Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // write the file names and urls
        dest.writeString(mMergedFileName);
        dest.writeString(mMergedUrl);
        dest.writeString(mUnmergedFileName);
        dest.writeString(mUnmergedUrl);

        // write the border id
        dest.writeInt(mBorderId);

        // write the credentials
        dest.writeString(mEmail);
        dest.writeString(mPassword);
    }

    /**
     * Describe contents.
     *
     * @return the int
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Getter
     *
     * @return mMergedFileName
     */
    public String getMergedFileName() {
        return mMergedFileName;
    }

    /**
     * Setter
     *
     * @param mergedFileName
     */
    public void setMergedFileName(String mergedFileName) {
        this.mMergedFileName = mergedFileName;
    }

    /**
     * Getter
     *
     * @return mMergedUrl
     */
    public String getMergedUrl() {
        return mMergedUrl;
    }

    /**
     * Setter
     *
     * @param mergedUrl
     */
    public void setMergedUrl(String mergedUrl) {
        this.mMergedUrl = mergedUrl;
    }

    /**
     * Getter
     *
     * @return mUnmergedFileName
     */
    public String getUnmergedFileName() {
        return mUnmergedFileName;
    }

    /**
     * Setter
     *
     * @param unmergedFileName
     */
    public void setUnmergedFileName(String unmergedFileName) {
        this.mUnmergedFileName = unmergedFileName;
    }

    /**
     * Getter
     *
     * @return mUnmergedUrl
     */
    public String getUnmergedUrl() {
        return mUnmergedUrl;
    }

    /**
     * Setter
     *
     * @param unmergedUrl
     */
    public void setUnmergedUrl(String unmergedUrl) {
        this.mUnmergedUrl = unmergedUrl;
    }

    /**
     * Getter
     *
     * @return mBorderId
     */
    public Integer getBorderId() {
        return mBorderId;
    }

    /**
     * Setter
     *
     * @param borderId
     */
    public void setBorderId(Integer borderId) {
        this.mBorderId = borderId;
    }

    /**
     * Getter
     *
     * @return mEmail
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * Getter
     *
     * @return mPassword
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * Parcel creator.
     */
    public static final Parcelable.Creator<FTPRequestObject> CREATOR = new Parcelable.Creator<FTPRequestObject>() {
        public FTPRequestObject createFromParcel(Parcel pc) {
            return new FTPRequestObject(pc);
        }

        // Returns an array of nulls of the requested size for the framework to fill.
        public FTPRequestObject[] newArray(int size) {
            return new FTPRequestObject[size];
        }
    };
}
