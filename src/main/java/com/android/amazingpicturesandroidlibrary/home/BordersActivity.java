/*
 * Lists the borders for a scanned border code in a grid and starts the camera screen with the one
 * tapped. The list comes from the BORDERS extra or, when that is missing, from a GetOverlayService
 * request whose answer arrives as an ACTION_SEND_OVERLAY broadcast; both paths end in showBorders.
 * mList is the list the grid shows and the one callCamera indexes and passes on, so a tapped
 * position matches the adapter's item.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.adapters.OverlayAdapter;
import com.android.amazingpicturesandroidlibrary.models.MobileOverlay;
import com.android.amazingpicturesandroidlibrary.models.Orientation;
import com.android.amazingpicturesandroidlibrary.service.GetOverlayService;
import com.android.amazingpicturesandroidlibrary.service.ServiceMetadata;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.ArrayList;

/**
 * The borders of a scanned border code. Without a BORDERS list it asks GetOverlayService for them;
 * a tap opens the camera with the chosen border.
 */
public class BordersActivity extends Activity {

    public static final String EXTRA_BORDER_SCAN = "com.android.amazingpicturesandroidlibrary.Home.extra.BORDER_SCAN";
    public static final String EXTRA_BORDERS = "com.android.amazingpicturesandroidlibrary.Home.extra.BORDERS";
    /**
     * Stays empty unless the BORDER_SCAN extra is given; it is both the barcode sent to the
     * service and the value handed on to the camera screen.
     */
    private String mBorderScan = "";
    private ArrayList<MobileOverlay> mList = null;
    private Orientation mOrientation = null;
    private GridView mGrid = null;
    private ProgressDialog mProgressDialog = null;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ServiceMetadata.ACTION_SEND_OVERLAY)) {
                // The dialog only exists when the list had to be fetched, so a list given in the
                // intent leaves nothing to cancel.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.cancel();
                }
                String errorCode = intent.getStringExtra(ServiceMetadata.EXTRA_OVERLAY_ERROR_CODE);
                mList = intent.getParcelableArrayListExtra(ServiceMetadata.EXTRA_OVERLAY_OBJECT);
                // A missing error code counts as success; any code other than NONE drops the list
                // that came with it, so the screen shows the no-borders view.
                if (errorCode != null && !errorCode.equals(GetOverlayService.ErrorCodes.NONE.toString())) {
                    mList = null;
                }
                showBorders();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.android.amazingpicturesandroidlibrary.home.BordersActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borders);

        // Read once at creation; the same value goes to the adapter and to the camera screen.
        mOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Orientation.HORIZONTAL : Orientation.VERTICAL;

        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_BORDER_SCAN)) {
            mBorderScan = intent.getStringExtra(EXTRA_BORDER_SCAN);
        }
        if (intent.hasExtra(EXTRA_BORDERS)) {
            mList = intent.getParcelableArrayListExtra(EXTRA_BORDERS);
        }

        mGrid = (GridView) findViewById(R.id.borders_grid);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                callCamera(position);
            }
        });

        // The receiver lives as long as the screen, so an answer that comes while it is covered is kept.
        registerReceiver(receiver, new IntentFilter(ServiceMetadata.ACTION_SEND_OVERLAY));
        // A list given in the intent, even an empty one, skips the server; only a missing extra
        // starts a request.
        if (mList != null) {
            showBorders();
        } else {
            mProgressDialog = ProgressDialog.show(this, "", getString(R.string.action_connecting_to_server));
            Intent service = new Intent(this, GetOverlayService.class);
            service.putExtra(ServiceMetadata.EXTRA_COMMAND, ServiceMetadata.EXTRA_GET_OVERLAY);
            service.putExtra(ServiceMetadata.EXTRA_OVERLAY_BARCODE, mBorderScan);
            startService(service);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver stops once the screen is gone.
        unregisterReceiver(receiver);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
    }

    private void showBorders() {
        // Null and empty lists both show the none view and give the grid an empty adapter.
        boolean none = mList == null || mList.isEmpty();
        findViewById(R.id.borders_none).setVisibility(none ? View.VISIBLE : View.GONE);
        mGrid.setAdapter(new OverlayAdapter(this, none ? new ArrayList<MobileOverlay>() : mList, mOrientation));
    }

    private void callCamera(int position) {
        Intent intent = new Intent(this, CameraActivity2.class);
        // The chosen border, the whole list and its index all go along, so the camera screen has
        // the full set as well as the one chosen.
        intent.putExtra(CameraActivity2.EXTRA_OVERLAY, mList.get(position));
        intent.putExtra(CameraActivity2.EXTRA_BORDER_SCAN, mBorderScan);
        intent.putParcelableArrayListExtra(CameraActivity2.EXTRA_BORDER_LIST, mList);
        intent.putExtra(CameraActivity2.EXTRA_SELECTED_INDEX, position);
        // CameraActivity2 reads the orientation back with Orientation.valueOf
        intent.putExtra(CameraActivity2.EXTRA_ORIENTATION, mOrientation.toString());
        startActivity(intent);
        // CameraActivity2 opens a new borders screen when it is left
        finish();
    }
}
