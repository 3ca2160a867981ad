/*
 * Loads the address given in the HELP_URL extra into a WebView and keeps link navigation inside
 * the screen.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.amazingpicturesandroidlibrary.R;
import com.google.firebase.perf.metrics.AppStartTrace;

/**
 * Shows the help page given in the HELP_URL extra.
 */
public class HelpActivity extends Activity {

    public static final String EXTRA_HELP_URL = "com.android.amazingpicturesandroidlibrary.Home.extra.HELP_URL";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.android.amazingpicturesandroidlibrary.home.HelpActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        WebView webView = (WebView) findViewById(R.id.help_webview);
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The page is loaded once for each creation of the screen.
        webView.loadUrl(getIntent().getStringExtra(EXTRA_HELP_URL));
    }
}
