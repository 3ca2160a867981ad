package com.android.amazingpicturesandroidlibrary;

import android.app.Application;

/**
 * The manifest's application class. ScannerActivity only casts getApplication() to it.
 */
public class AnalyticsApplication extends Application {
}
