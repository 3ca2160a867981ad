// Stand-in for Firebase Crash Reporting (an outside service): writes to the device log instead.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void logcat(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void report(Throwable t) {
        Log.e(TAG, "reported", t);
    }
}
