/*
 * Asks ThumbnailsService to add a barcode and closes once the service broadcasts
 * ACTION_SEND_ALBUM. onCreate registers the receiver, shows a connecting dialog, and reads the
 * barcode from saved state or the launch extras. It then starts the service with the add-barcode
 * command. The receiver toasts the outcome when the reply carries the "add barcode" extra, and
 * finishes the activity on every broadcast it receives. onStop cancels the dialog, and onDestroy
 * unregisters the receiver.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.service.ServiceMetadata;
import com.android.amazingpicturesandroidlibrary.service.ThumbnailsService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;

public class AddBarcodeActivity extends AppCompatActivity {

    private static final String TAG = AddBarcodeActivity.class.getSimpleName();
    private FirebaseAnalytics mFirebaseAnalytics;
    private ProgressDialog mProgressDialog = null;
    /**
     * Starts empty and is restored through onSaveInstanceState when the activity is recreated.
     */
    public String barcode = "";

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ThumbnailsService.ACTION_SEND_ALBUM)) {
                // Only "true", in any letter case, counts as added; any other value shows the
                // not-added message, and a reply without the extra shows nothing.
                if(intent.hasExtra("add barcode")){
                    if (intent.getStringExtra("add barcode").equalsIgnoreCase("true")){
                        Toast.makeText(AddBarcodeActivity.this, R.string.message_barcode_added, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(AddBarcodeActivity.this, R.string.message_barcode_not_added, Toast.LENGTH_LONG).show();
                    }
                }
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.android.amazingpicturesandroidlibrary.home.AddBarcodeActivity");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_barcode);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(ThumbnailsService.ACTION_SEND_ALBUM);
        // Registered before the service is started, so a quick reply is not missed.
        registerReceiver(receiver, intentFilter);

        mProgressDialog = getProgressDialog(this);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                barcode= "";
            } else {
                // If the extras lack the barcode key, getString gives null and null is sent to the
                // service.
                barcode = extras.getString(ServiceMetadata.EXTRA_BARCODE);
            }
        } else {
            // The command below is sent on every onCreate, so a recreated activity asks the
            // service again with this restored barcode.
            barcode = (String) savedInstanceState.getSerializable(ServiceMetadata.EXTRA_BARCODE);
        }

        Intent intent = new Intent(this, ThumbnailsService.class);
        intent.putExtra(ServiceMetadata.EXTRA_COMMAND,
                ServiceMetadata.EXTRA_ADD_BARCODE);
        intent.putExtra(ServiceMetadata.EXTRA_BARCODE, barcode);

        startService(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(ServiceMetadata.EXTRA_BARCODE, barcode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.android.amazingpicturesandroidlibrary.home.AddBarcodeActivity");

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancelled on stop so the dialog is not left showing after the screen is no longer
        // visible.
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registered once in onCreate, so it stays until here and a result that comes while the
        // activity is stopped still closes it.
        unregisterReceiver(receiver);
    }

    /**
     * The returned dialog is the one ProgressDialog.show creates and already displays, with an
     * empty title and the connecting message.
     */
    private ProgressDialog getProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        String message = context.getString(R.string.action_connecting_to_server);
        progressDialog.setIndeterminate(true);
        return ProgressDialog.show(context, "", message);
    }

    @Override
    protected void onStart() {
        // Records the start time for Firebase Performance's app-start trace under this activity's
        // name, before the superclass call, as in onCreate and onResume.
        AppStartTrace.setLauncherActivityOnStartTime("com.android.amazingpicturesandroidlibrary.home.AddBarcodeActivity");

        super.onStart();
    }
}
