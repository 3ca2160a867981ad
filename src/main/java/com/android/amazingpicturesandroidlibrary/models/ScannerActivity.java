/*
 * Logs in with credentials taken from the launching intent or from saved state, then scans a
 * barcode and hands it to the matching screen. doLogin stores the credentials in settings and
 * starts a VerifyAccount WebTask. The result comes back as a broadcast, which the receiver turns
 * into enums for onFinishWebCommand. On success the zxing scanner opens, and onActivityResult
 * sends the scan either to BordersActivity or to AddBarcodeActivity. The receiver is registered
 * only between onResume and onPause, so a result broadcast sent while the activity is paused is
 * not received.
 */
package com.android.amazingpicturesandroidlibrary.models;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.amazingpicturesandroidlibrary.AnalyticsApplication;
import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.home.AddBarcodeActivity;
import com.android.amazingpicturesandroidlibrary.home.BordersActivity;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.android.amazingpicturesandroidlibrary.service.ServiceMetadata;
import com.android.amazingpicturesandroidlibrary.service.ThumbnailsService;
import com.android.amazingpicturesandroidlibrary.web.WebTask;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.zxing.integration.android.IntentIntegrator;

@SuppressWarnings( { "ConstantConditions", "ResultOfMethodCallIgnored" } )
public class ScannerActivity extends AppCompatActivity
{
	private static final String TAG = "ScannerActivity";

	// Static, so one task is shared across instances. onCreate creates it when it is null, which
	// lets doLogin call getStatus on it without a null check.
	private static WebTask sWebTask;

	private AmazingPictureSettings mSettings = null;

	public String username = "";
	public String password = "";
	public String   authtoken           = "";
	// For the login action, each extra is turned into its enum with valueOf. A missing extra
	// leaves NONE, and a name that is not a constant throws IllegalArgumentException. The album
	// branch only logs and stores the code in a local variable.
	BroadcastReceiver receiver          = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			if ( intent.getAction().equals( WebTask.ACTION_LOGIN_USER ) )
			{
				WebTask.ErrorCodes errorCode = WebTask.ErrorCodes.NONE;
				WebTask.Results result = WebTask.Results.NONE;
				WebTask.Commands command = WebTask.Commands.NONE;

				if ( intent.hasExtra( WebTask.EXTRA_ERROR_CODE ) )
				{
					errorCode = WebTask.ErrorCodes.valueOf( intent.getStringExtra( WebTask.EXTRA_ERROR_CODE ) );
				}

				if ( intent.hasExtra( WebTask.EXTRA_RESULT ) )
				{
					result = WebTask.Results.valueOf( intent.getStringExtra( WebTask.EXTRA_RESULT ) );
				}

				if ( intent.hasExtra( WebTask.EXTRA_COMMAND ) )
				{
					command = WebTask.Commands.valueOf( intent.getStringExtra( WebTask.EXTRA_COMMAND ) );
				}

				onFinishWebCommand( errorCode, result, command );
			}
			else if ( intent.getAction().equals( ThumbnailsService.ACTION_SEND_ALBUM ) )
			{
				ThumbnailsService.ErrorCodes errorCode = ThumbnailsService.ErrorCodes.NONE;

				if ( intent.hasExtra( ThumbnailsService.EXTRA_ERROR_CODE ) )
				{
					Log.wtf( "Error", "Error while trying to log in" );
					errorCode = ThumbnailsService.ErrorCodes.valueOf( intent.getStringExtra( ThumbnailsService.EXTRA_ERROR_CODE ) );
				}
			}
		}
	};
	// Set once the scanner or a follow-up screen is launched; onResume then backs out of this
	// activity.
	public  boolean opened      = false;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// Reports this activity's start timings to the Firebase Performance app start trace;
		// onResume and onStart do the same.
		AppStartTrace.setLauncherActivityOnCreateTime( "com.android.amazingpicturesandroidlibrary.models.ScannerActivity" );
		super.onCreate( savedInstanceState );
		if ( sWebTask == null )
		{
			sWebTask = new WebTask( getApplicationContext() );
		}
		AnalyticsApplication application = (AnalyticsApplication)this.getApplication();

		mSettings = new AmazingPictureSettings( this );
		
		// If there's no data stored, we're initializing the app and will use the passed values			
		if ( savedInstanceState == null )
		{
			Bundle extras = getIntent().getExtras();
			// Without extras the fields stay empty and no login is started.
			if ( extras == null )
			{
				username = "";
				password = "";
				authtoken = "";
			}
			else
			{
				username = extras.getString( "username" );
				password = extras.getString( "password" );
				authtoken = extras.getString( "authtoken" );
				doLogin();
			}
		}
		// If there is data stored, we use that 
		else	
		{
			// getSerializable can read these back because onSaveInstanceState stores Strings,
			// which are Serializable.
			username = (String)savedInstanceState.getSerializable("username");
			password = (String)savedInstanceState.getSerializable("password");
			authtoken = (String)savedInstanceState.getSerializable("authtoken");
			doLogin();
		}
	}

	// Saves the three values so that onCreate's restore branch can log in again after recreation.
	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		outState.putString( "username", username );
		outState.putString( "password", password );
		outState.putString( "authtoken", authtoken );
	}

	public void doLogin()
	{
		validateInput();

		mSettings.setCVEmail( username );
		mSettings.setCVPassword( password );
		mSettings.setAuthToken( authtoken );
		// The U-prefixed settings are copied from the values just stored above.
		mSettings.setUCVEmail( mSettings.getCVEmail() );
		mSettings.setUCVPassword( mSettings.getCVPassword() );
		mSettings.saveSettings();

		// An AsyncTask instance can execute only once, so a fresh task is created here. While one
		// is running, no second verification starts, and the running task's broadcast is awaited
		// instead.
		if ( sWebTask.getStatus() != AsyncTask.Status.RUNNING )
		{
			sWebTask = new WebTask( getApplicationContext() );
			sWebTask.execute( WebTask.Commands.VerifyAccount );
		}
	}
	
	// Checks the username first and the password only when the username is non-empty. At most one
	// dialog appears; if both are empty, only "email required" is shown.
	private void validateInput()
	{
		String errorMessage = null;
		
		if ( username != null )
		{
				errorMessage = username;
		}
		if ( errorMessage == null || errorMessage.isEmpty() )
		{
			AlertDialog.Builder Alert = new AlertDialog.Builder( this );
			Alert.setTitle( R.string.message_login_error );
			Alert.setMessage( R.string.message_email_required );
			Alert.create();
			Alert.setPositiveButton( R.string.action_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					
				}			
			} );
			Alert.show();
		}		
		else
		{
			errorMessage = password;
			if ( errorMessage == null || errorMessage.isEmpty() )
			{
				AlertDialog.Builder Alert = new AlertDialog.Builder( this );
				Alert.setTitle( R.string.message_login_error );
				Alert.setMessage( R.string.message_password_required );
				Alert.setPositiveButton( R.string.action_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						
					}			
				} );
				Alert.create();
				Alert.show();
			}
		}
	}

	// Handles only VerifyAccount. SUCCESSFUL opens the scanner. NOT_SUCCESSFUL ends the activity
	// with RESULT_OK and a "response" extra, which is the only way a caller can tell the two
	// failures apart. Any other result, such as NONE, does nothing.
	private void onFinishWebCommand( WebTask.ErrorCodes errCode, WebTask.Results result, WebTask.Commands command )
	{
		if ( command == WebTask.Commands.VerifyAccount )
		{
			if ( result == WebTask.Results.SUCCESSFUL )
			{
				openScanner();

			}
			else if ( result == WebTask.Results.NOT_SUCCESSFUL )
			{
				if ( errCode == WebTask.ErrorCodes.INCORRECT_EMAIL || errCode == WebTask.ErrorCodes.INCORRECT_PASSWORD )
				{
					Intent extra = new Intent();
					extra.putExtra( "response", "invalid credentials" );
					setResult( RESULT_OK, extra );
					finish();
				}
				else
				{
					// any other failure is reported as a server error
					Intent extra = new Intent();
					extra.putExtra( "response", "server error" );
					setResult( RESULT_OK, extra );
					finish();
				}
			}
		}
	}


	@Override
	public void onResume()
	{
		AppStartTrace.setLauncherActivityOnResumeTime( "com.android.amazingpicturesandroidlibrary.models.ScannerActivity" );
		super.onResume();
		// From API 33 a runtime receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED accepts only broadcasts from this app.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
		{
			this.registerReceiver( receiver, new IntentFilter( WebTask.ACTION_LOGIN_USER ), Context.RECEIVER_NOT_EXPORTED );
		}
		else
		{
			this.registerReceiver( receiver, new IntentFilter( WebTask.ACTION_LOGIN_USER ) );
		}
		// After the scanner or a next screen has been opened, coming back here closes this
		// activity.
		if ( opened )
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Registered in onResume, so unregistered in onPause.
		this.unregisterReceiver( this.receiver );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public void openScanner()
	{
		// initiateScan starts the scan activity for a result, which arrives in onActivityResult.
		IntentIntegrator integrator = new IntentIntegrator( this );
		integrator.initiateScan();
		opened = true;
	}

	private void callBordersActivity( String barcode )
	{
		// Set before starting the screen so that returning here closes this activity.
		opened = true;
		Intent intent = new Intent( this, BordersActivity.class );
		intent.putExtra( BordersActivity.EXTRA_BORDER_SCAN, barcode );
		intent.putExtra( "calledScan", true );
		startActivity( intent );

	}

	private void callAddBarCode( String barcode )
	{
		opened = true;
		Intent intent = new Intent( this, AddBarcodeActivity.class );
		intent.putExtra( ServiceMetadata.EXTRA_BARCODE, barcode );
		startActivity( intent );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent intent )
	{
		// The parsed result is not used; the scan text is read directly from the "SCAN_RESULT"
		// extra.
		IntentIntegrator.parseActivityResult( requestCode, resultCode, intent );

		if ( resultCode == RESULT_OK )
		{
			String scanContent = intent.getStringExtra( "SCAN_RESULT" );
			intent.getStringExtra( "SCAN_RESULT_FORMAT" );
			// The match ignores case: "cvBorder-7" goes to BordersActivity, and "12345" goes to
			// AddBarcodeActivity.
			if ( scanContent.toUpperCase().contains( "CVBORDER" ) )
			{
				callBordersActivity( scanContent );
			}
			else
			{
				callAddBarCode( scanContent );
			}
		}
	}

	@Override
	protected void onStart()
	{
		AppStartTrace.setLauncherActivityOnStartTime( "com.android.amazingpicturesandroidlibrary.models.ScannerActivity" );
		super.onStart();
	}
}
