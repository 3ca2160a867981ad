/*
 * Makes a new random version 4 UUID as 36-character text.
 */
package com.android.amazingpicturesandroidlibrary.utils;

import java.util.UUID;

public class Utils {

    public static String getGUID() {
        return UUID.randomUUID().toString();
    }
}
