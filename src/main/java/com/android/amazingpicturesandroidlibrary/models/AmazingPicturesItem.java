/*
 * Builds one picture record either from an XML element, by scanning its children for known tag
 * names, or from ten explicit values, and exposes the fields through getters and setters. The XML
 * constructor also creates a settings object from the context and sets a fixed prefix URL.
 * getPreURL replaces that URL with a different fixed address on every read. The record is
 * Serializable, and a private helper turns timestamp text into a Date.
 */
package com.android.amazingpicturesandroidlibrary.models;

import android.content.Context;

import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AmazingPicturesItem implements Serializable {

    private static final String TAG = "AmazingPicturesItem";
    private String mDownloadLink = "";
    private Boolean mDownloadable = false;
    private Boolean mShareable = false;
    private String mPhotoID = "";
    private String mShareLink = "";
    private String mTakenDate = null;
    private String mThumbSize = "";
    private String mWebSize = "";
    private String mPreURL;

    private String mCaheLocation = "";

    /**
     * Assigned only by the XML constructor; the other two constructors leave it null.
     */
    private AmazingPictureSettings mSettings;

    public AmazingPicturesItem() {}

    /**
     * Constructor
     * @param context
     * @param node
     */
    public AmazingPicturesItem(Context context, Node node){

        mSettings = new AmazingPictureSettings(context);

        //set pre_url
        mPreURL = "http://img.gallery.example";

        // go through the detail to find the info
        NodeList details = node.getChildNodes();
        // Fields whose tag never appears keep their initial values, and the cache location stays
        // empty on this path.
        int i = 0;
        while (i < details.getLength())
        {
            Node detailNode = details.item(i);
            String name = detailNode.getNodeName();
            // Names are matched ignoring case, so DOWNLOADLINK and DownloadLink are treated alike.
            // Children with no matching name, including whitespace text nodes, are skipped. A tag
            // that repeats overwrites the earlier value.
            if(name.equalsIgnoreCase("DownloadLink")){

                // Reads only the first child's value; an element with no children gets the literal
                // "none", while a first child that is itself an element yields null under DOM
                // rules.
                if(detailNode.getChildNodes().getLength() > 0)
                {
                    mDownloadLink = detailNode.getFirstChild().getNodeValue();
                }
                else
                {
                    mDownloadLink = "none";
                }
            }
            else if(name.equalsIgnoreCase("IsDownload"))
            {
                // parseBoolean gives true only for "true" in any letter case, so "TRUE" becomes
                // true while "yes" or "1" become false.
                Boolean downloadable = Boolean.parseBoolean(detailNode.getTextContent());
                if (downloadable != null)
                {
                    mDownloadable = downloadable;
                }
                else
                {
                    mDownloadable = false;
                }
            }
            else if(name.equalsIgnoreCase("IsShare"))
            {
                Boolean shareable = Boolean.parseBoolean(detailNode.getTextContent());
                if (shareable != null)
                {
                    mShareable = shareable;
                }
                else
                {
                    mShareable = false;
                }
            }
            else if(name.equalsIgnoreCase("PhotoID"))
            {
                // getTextContent joins the text of all descendants, unlike DownloadLink and
                // ShareLink, which read only the first child.
                mPhotoID = detailNode.getTextContent();
            }
            else if(name.equalsIgnoreCase("ShareLink"))
            {
                if(detailNode.getChildNodes().getLength() > 0)
                {
                    mShareLink = detailNode.getFirstChild().getNodeValue();
                }
                else
                {
                    mShareLink = "none";
                }
            }
            else if(name.equalsIgnoreCase("TakenDate"))
            {

                mTakenDate = detailNode.getTextContent();
            }
            else if(name.equalsIgnoreCase("ThumbSize"))
            {
                mThumbSize = detailNode.getTextContent();
            }
            else if(name.equalsIgnoreCase("WebSize"))
            {
                mWebSize = detailNode.getTextContent();
            }
            i++;
        }
    }

    /**
     * Stores the arguments unchanged; passing null for downloadable or shareable makes
     * getDownloadable or getShareable throw NullPointerException when the Boolean is unboxed.
     */
    public AmazingPicturesItem(String downloadLink, Boolean downloadable, Boolean shareable, String photoID, String shareLink, String takenDate, String thumbSize, String webSize, String preURL, String cacheLocation) {

        mDownloadLink = downloadLink;
        mDownloadable = downloadable;
        mShareable = shareable;
        mPhotoID = photoID;
        mShareLink = shareLink;
        mTakenDate = takenDate;

        mThumbSize = thumbSize;
        mWebSize = webSize;
        mPreURL = preURL;
        mCaheLocation = cacheLocation;
    }

    /**
     * Convert string to Date
     * @param dateString
     * @return the parsed date, or null if it cannot be parsed
     */
    private Date convertToDate(String dateString) {
        // Parsing uses the default locale and time zone. Text that does not match the pattern from
        // its start returns null instead of throwing, and characters after a match are ignored.
        Date date = null;
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        try {
            date = format.parse(dateString);
        } catch (ParseException e) {
            date = null;
        }
        return date;
    }

    public String getDownloadLink() {
        return mDownloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        mDownloadLink = downloadLink;
    }

    public boolean getDownloadable() {
        return mDownloadable;
    }

    public void setDownloadable(boolean downloadable) {
        mDownloadable = downloadable;
    }

    public boolean getShareable() {
        return mShareable;
    }

    public void setShareable(boolean shareable) {
        mShareable = shareable;
    }

    public String getPhotoID() {
        return mPhotoID;
    }

    public void setPhotoID(String photoID) {
        mPhotoID = photoID;
    }

    public String getShareLink() {
        return mShareLink;
    }

    public void setShareLink(String shareLink) {
        mShareLink = shareLink;
    }

    public String getTakenDate() {
        return mTakenDate;
    }

    public void setTakenDate(String takenDate) {
        mTakenDate = takenDate;
    }

    public String getThumbSize() {
        return mThumbSize;
    }

    public void setThumbSize(String thumbSize) {
        mThumbSize = thumbSize;
    }

    public String getWebSize() {
        return mWebSize;
    }

    public void setWebSize(String webSize) {
        mWebSize = webSize;
    }

    public String getPreURL() {
        // Overwrites the field on each call, so a value given by the constructors or by setPreURL
        // is never returned.
        mPreURL = "http://portal.example";

        return mPreURL;
    }

    public void setPreURL(String preURL) {
        mPreURL = preURL;
    }

    public String getCacheLocation() {
        return mCaheLocation;
    }

    public void setCacheLocation(String cacheLocation) {
        mCaheLocation = cacheLocation;
    }

}
