/*
 * Callback interface that receives a connection response as string key-value pairs.
 */
package com.android.amazingpicturesandroidlibrary.home;

import java.util.HashMap;

public interface HomeActivityListener {
    void connectionResponse(HashMap<String, String> response);
}
