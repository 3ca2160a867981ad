/*
 * Wraps a single FTPClient for uploads. ftpConnect must succeed before ftpUpload, since it logs in
 * and sets binary type and passive mode. Both return false on failure and log the cause instead of
 * throwing.
 */
package com.android.amazingpicturesandroidlibrary.utils;

import android.content.Context;
import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One FTP session: connect and log in once, then store files in binary, passive mode.
 */
public class FTPUploadUtil {

    private static final String TAG = "FTPUploadUtil";
    private final FTPClient mFTPClient = new FTPClient();

    public boolean ftpConnect(String host, String username, String password, int port) {
        Log.d(TAG, "ftpConnect() called with: host = [" + host + "], port = [" + port + "]");
        try {
            mFTPClient.connect(host, port);
            // A connect that is not a positive completion, or a refused login, disconnects and
            // returns false.
            if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())
                    && mFTPClient.login(username, password)) {
                mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                mFTPClient.enterLocalPassiveMode();
                return true;
            }
            mFTPClient.disconnect();
        } catch (IOException e) {
            Log.e(TAG, "ftpConnect: ", e);
        }
        return false;
    }

    public boolean ftpUpload(String srcFilePath, String desFileName, Context context) {
        Log.d(TAG, "ftpUpload() called with: srcFilePath = [" + srcFilePath + "], desFileName = [" + desFileName + "]");
        try (InputStream in = new FileInputStream(srcFilePath)) {
            // The file goes under desFileName relative to the server's current folder; the input
            // stream is closed by the try either way.
            return mFTPClient.storeFile(desFileName, in);
        } catch (IOException e) {
            Log.e(TAG, "ftpUpload: ", e);
            return false;
        }
    }
}
