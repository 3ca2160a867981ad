/*
 * Shows the user's album as a thumbnail grid built from the album JSON kept in
 * AmazingPictureSettings. Each onResume redraws from that stored copy and then starts
 * ThumbnailsService. Its ACTION_SEND_ALBUM broadcast either redraws the grid or, on a FAILURE
 * without the "add barcode" extra, asks SetUp to verify credentials and closes the screen. The
 * receiver is registered only between onResume and onPause, and the next resume asks again. The
 * menu starts the scanner with the stored credentials or logs out by clearing them and
 * broadcasting LOG_OUT.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.adapters.ThumbnailImageAdapter;
import com.android.amazingpicturesandroidlibrary.models.AmazingPicturesItem;
import com.android.amazingpicturesandroidlibrary.models.ScannerActivity;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.android.amazingpicturesandroidlibrary.service.ServiceMetadata;
import com.android.amazingpicturesandroidlibrary.service.ThumbnailsService;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The album: shows the stored album as a grid and asks ThumbnailsService for a fresh one each
 * time it comes to the front.
 */
public class ThumbnailActivity extends Activity {

    /**
     * Reloaded by every showAlbum call; doScan and doLogOut use the last loaded copy, which
     * onResume has set before the menu can be used.
     */
    private AmazingPictureSettings mSettings = null;
    private GridView mGrid = null;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ThumbnailsService.ACTION_SEND_ALBUM)) {
                ThumbnailsService.ErrorCodes errorCode = ThumbnailsService.ErrorCodes.NONE;
                if (intent.hasExtra(ThumbnailsService.EXTRA_ERROR_CODE)) {
                    // The extra holds an ErrorCodes name; without it the answer counts as NONE.
                    errorCode = ThumbnailsService.ErrorCodes.valueOf(intent.getStringExtra(ThumbnailsService.EXTRA_ERROR_CODE));
                }
                // A barcode the server refused is not a credentials failure.
                if (errorCode == ThumbnailsService.ErrorCodes.FAILURE && !intent.hasExtra("add barcode")) {
                    sendBroadcast(new Intent(SetUp.VERIFY_CREDENTIALS));
                    finish();
                } else {
                    showAlbum();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.android.amazingpicturesandroidlibrary.home.ThumbnailActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thumbnail);

        mGrid = (GridView) findViewById(R.id.thumbnail_grid);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // FullImageActivity reads the stored album itself; the extra only has to be there.
                Intent intent = new Intent(ThumbnailActivity.this, FullImageActivity.class);
                intent.putExtra(FullImageActivity.EXTRA_AMAZING_ITEM_LIST, "");
                // The grid position is the item's index into the stored album.
                intent.putExtra(FullImageActivity.EXTRA_ID, position);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(receiver, new IntentFilter(ThumbnailsService.ACTION_SEND_ALBUM));
        // The stored album is shown at once, so the grid is filled before the service answers.
        showAlbum();

        Intent intent = new Intent(this, ThumbnailsService.class);
        intent.putExtra(ServiceMetadata.EXTRA_COMMAND, ServiceMetadata.GET_THUMBNAILS);
        startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    /**
     * Fills the grid from the album ThumbnailsService stored: a JSON list of JSON lists in the
     * order of AmazingPicturesItem's ten-value constructor.
     */
    private void showAlbum() {
        mSettings = new AmazingPictureSettings(this);
        ArrayList<AmazingPicturesItem> list = new ArrayList<>();
        Gson gson = new Gson();
        // The stored value is read as a list of strings, each one a JSON array of a single item;
        // an empty album gives null here and an empty grid.
        ArrayList<String> values = gson.fromJson(mSettings.getAlbum(), ArrayList.class);
        if (values != null) {
            for (String json : values) {
                ArrayList<String> v = gson.fromJson(json, ArrayList.class);
                // Values 1 and 2 become booleans, so any text but "true" in any case gives false;
                // the other eight go in as strings in the same order.
                list.add(new AmazingPicturesItem(v.get(0), Boolean.parseBoolean(v.get(1)), Boolean.parseBoolean(v.get(2)),
                        v.get(3), v.get(4), v.get(5), v.get(6), v.get(7), v.get(8), v.get(9)));
            }
        }
        mGrid.setAdapter(new ThumbnailImageAdapter(this, list));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.thumbnail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_scan) {
            doScan();
            return true;
        } else if (item.getItemId() == R.id.action_log_out) {
            doLogOut();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void doScan() {
        Intent intent = new Intent(this, ScannerActivity.class);
        intent.putExtra("username", mSettings.getUCVEmail());
        intent.putExtra("password", mSettings.getUCVPassword());
        intent.putExtra("authtoken", mSettings.getAuthToken());
        startActivity(intent);
    }

    private void doLogOut() {
        // Both stored email and password pairs and the album are blanked and saved before SetUp is
        // told, so a later start finds no stored login.
        mSettings.setCVEmail("");
        mSettings.setCVPassword("");
        mSettings.setUCVEmail("");
        mSettings.setUCVPassword("");
        mSettings.setAlbum("");
        mSettings.saveSettings();
        sendBroadcast(new Intent(SetUp.LOG_OUT));
        finish();
    }

    @Override
    public void onBackPressed() {
        // GO_BACK tells SetUp the user left the album before the screen closes as usual.
        sendBroadcast(new Intent(SetUp.GO_BACK));
        super.onBackPressed();
    }
}
