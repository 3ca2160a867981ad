/*
 * Runs three account flows: verify, register and password email. Each outcome is reported to a
 * HomeActivityListener as a string map. Every entry point stores credentials in
 * AmazingPictureSettings, registers the shared receiver for WebTask.ACTION_LOGIN_USER on the given
 * context and executes one WebTask command; the command's broadcast comes back through onReceive
 * to onFinishWebCommand. A successful verification keeps the receiver, adds three more actions to
 * it and opens ThumbnailActivity, and later broadcasts on those actions send a response or
 * unregister. The context from the latest entry point is used for every later unregister and
 * launch.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.android.amazingpicturesandroidlibrary.models.AmazingPicturesItem;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.android.amazingpicturesandroidlibrary.prefs.VersionCallBacks;
import com.android.amazingpicturesandroidlibrary.service.ThumbnailsService;
import com.android.amazingpicturesandroidlibrary.web.WebTask;

import java.util.ArrayList;
import java.util.HashMap;

public class SetUp {
	private static final String TAG = "SetUp";
	/**
	 * Receives every outcome map, so it must be non-null before any broadcast arrives.
	 */
	public HomeActivityListener listener;
	/**
	 * Static, so the next entry-point call on any instance replaces a task started by another
	 * instance.
	 */
	private static WebTask sWebTask = null;
	public String username;
	public String password;
	public String authtoken;
	private AmazingPictureSettings mSettings = null;
	private boolean mThumbsFinished = false;
    private ArrayList<AmazingPicturesItem> mList = null;
	/**
	 * Context from the most recent entry point. The receiver is registered on it and later
	 * unregistered from it, so both must use the same context.
	 */
	private Context activityContext;
	public static final String VERIFY_CREDENTIALS = "verify.credentials";
	public static final String GO_BACK = "go.back";
	public static final String LOG_OUT = "log.out";

	/**
	 * Logs the version text once per instance.
	 */
	public SetUp(HomeActivityListener listener) {
		this.listener = listener;
		Log.d("Version Check", VersionCallBacks.getVersionText());
	}
	public void getThumbnails(String username, String password, String authtoken, Context context){

		this.username = username;
		this.password = password;
		this.authtoken = authtoken;
		this.activityContext = context;
		sWebTask = new WebTask(context);
		mSettings = new AmazingPictureSettings(context);
		IntentFilter filter = new IntentFilter(WebTask.ACTION_LOGIN_USER);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
		// saveUserInfo writes through mSettings, so it must come after mSettings is created.
		saveUserInfo();

		// sWebTask was just replaced by a new, unexecuted task, so its status is PENDING and the
		// command is executed. A WebTask can be executed only once, which is why a fresh one is
		// built here.
		if (sWebTask.getStatus() != AsyncTask.Status.RUNNING) {
			sWebTask = new WebTask(context);
			sWebTask.execute(WebTask.Commands.VerifyAccount);

		}



	}
	/**
	 * Same sequence as getThumbnails, but it issues RegisterAccount.
	 */
	public void doRegister(String username, String password, String authtoken, Context context){
		this.username = username;
		this.password = password;
		this.authtoken = authtoken;
		this.activityContext = context;
		IntentFilter filter = new IntentFilter(WebTask.ACTION_LOGIN_USER);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
		sWebTask = new WebTask(context);
		mSettings = new AmazingPictureSettings(context);
		saveUserInfo();

		if (sWebTask.getStatus() != AsyncTask.Status.RUNNING) {
			sWebTask = new WebTask(context);
			sWebTask.execute(WebTask.Commands.RegisterAccount);

		}
	}
	/**
	 * Takes no password, so saveUserInfo stores whatever this.password already holds from an
	 * earlier call on this instance, or null on a fresh instance.
	 */
	public void sendPassword(String username,String authtoken, Context context){
		Log.d(TAG, "sendPassword() called with: username = [" + username + "], authtoken = [***], context = [" + context + "]");

		this.username = username;
		this.authtoken = authtoken;
		this.activityContext = context;
		mSettings = new AmazingPictureSettings(context);
		sWebTask = new WebTask(context);
		saveUserInfo();

		IntentFilter filter = new IntentFilter(WebTask.ACTION_LOGIN_USER);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
		if (sWebTask.getStatus() != AsyncTask.Status.RUNNING) {
			sWebTask = new WebTask(context);
			sWebTask.execute(WebTask.Commands.SendEmailPassword);

		}
	}
	/**
	 * Writes the three fields, then sets the UCV pair from the values just stored, so both pairs
	 * hold the same email and password before saveSettings persists them.
	 */
	private void saveUserInfo(){
		Log.d(TAG, "saveUserInfo() called with: " + "");

		mSettings.setCVEmail(username);
		mSettings.setCVPassword(password);
		mSettings.setAuthToken(authtoken);
		mSettings.setUCVEmail(mSettings.getCVEmail());
		mSettings.setUCVPassword(mSettings.getCVPassword());
		mSettings.saveSettings();
	}
	/**
	 * Removes every action the receiver was registered for, since all registrations share one
	 * receiver object. Android throws IllegalArgumentException if the receiver is not registered
	 * on activityContext at that point.
	 */
	public void exitModule(){
		Log.d(TAG, "exitModule() called with: " + "");
		activityContext.unregisterReceiver(receiver);
	}
	/**
	 * Puts the message under the single key "response", unlike the "success"/"error" maps, and
	 * then stops listening.
	 */
	public void sendResponse( String message){
		Log.d(TAG, "sendResponse() called with: message = [" + message + "]");
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("response", message);
		listener.connectionResponse(map);
		activityContext.unregisterReceiver(receiver);

	}

	/**
	 * Marks thumbnails as finished only when the error code is NONE.
	 */
	private void onFinishThumbnails(ThumbnailsService.ErrorCodes errorCode) {
		Log.d(TAG, "onFinishThumbnails() called with: errorCode = [" + errorCode + "]");
		if (errorCode == ThumbnailsService.ErrorCodes.NONE) {
			mThumbsFinished = true;
		}
	}
	/**
	 * Registering the same receiver with three filters adds all three actions to it.
	 * FLAG_ACTIVITY_NEW_TASK is required because activityContext need not be an Activity.
	 */
	private void doThumbsActivity() {
		Log.d(TAG, "doThumbsActivity() called with: " + "");

		IntentFilter filter = new IntentFilter(VERIFY_CREDENTIALS);
		activityContext.registerReceiver(receiver, filter);
		IntentFilter filter2 =  new IntentFilter(GO_BACK);
		activityContext.registerReceiver(receiver, filter2);
		IntentFilter filter3 =  new IntentFilter(LOG_OUT);
		activityContext.registerReceiver(receiver, filter3);

		Intent intent = new Intent(activityContext, ThumbnailActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activityContext.startActivity(intent);


	}
	/**
	 * Dispatches on the action. One receiver object serves every filter this class registers.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
			if (intent.getAction().equals(WebTask.ACTION_LOGIN_USER)) {
				WebTask.ErrorCodes errorCode = WebTask.ErrorCodes.NONE;
				WebTask.Results results = WebTask.Results.NONE;
				WebTask.Commands command = WebTask.Commands.NONE;
				if (intent.hasExtra(WebTask.EXTRA_ERROR_CODE)) {
					// valueOf needs the extra to be an exact constant name, otherwise it throws
					// IllegalArgumentException. Absent extras leave the NONE defaults.
					errorCode = WebTask.ErrorCodes.valueOf(intent.getStringExtra(WebTask.EXTRA_ERROR_CODE));
				}
				// Get the results returned from the connector
				if (intent.hasExtra(WebTask.EXTRA_RESULT)) {
					results = WebTask.Results.valueOf(intent.getStringExtra(WebTask.EXTRA_RESULT));

				}
				if (intent.hasExtra(WebTask.EXTRA_COMMAND)) {
					command = WebTask.Commands.valueOf(intent.getStringExtra(WebTask.EXTRA_COMMAND));
				}
				// A missing command extra leaves command as NONE, which onFinishWebCommand does
				// not act on, so the receiver stays registered.
				onFinishWebCommand(errorCode, results, command);
			}
			else if (intent.getAction().equals(ThumbnailsService.ACTION_SEND_ALBUM)) {
				ThumbnailsService.ErrorCodes errorCode = ThumbnailsService.ErrorCodes.NONE;

				if (intent.hasExtra(ThumbnailsService.EXTRA_ERROR_CODE)) {
					errorCode = ThumbnailsService.ErrorCodes.valueOf(intent.getStringExtra(ThumbnailsService.EXTRA_ERROR_CODE));
				}
				if (intent.hasExtra(ThumbnailsService.EXTRA_AMAZING_ITEM_LIST)) {
					Log.i(TAG, "onReceive: not used");

				}


				// The album list extra is only logged; only the error code is passed on.
				onFinishThumbnails(errorCode);
			}
			else if(intent.getAction().equals(VERIFY_CREDENTIALS)) {
				sendResponse("verify credentials");
			}
			else if (intent.getAction().equals(GO_BACK)) {
				// GO_BACK only unregisters and sends nothing to the listener.
				exitModule();
			}
			else if (intent.getAction().equals(LOG_OUT)) {
				sendResponse("log out");
			}
		}

	};
    /**
     * Turns each command's result into a listener map with "success" and "error" keys. For
     * VerifyAccount, success opens the album and keeps the receiver registered. NOT_SUCCESSFUL
     * with INCORRECT_EMAIL or INCORRECT_PASSWORD reports "invalid credentials". Any other outcome
     * reports "server error" and unregisters.
     */
    private void onFinishWebCommand(WebTask.ErrorCodes errorCode, WebTask.Results results, WebTask.Commands command) {
		Log.d(TAG, "onFinishWebCommand() called with: errorCode = [" + errorCode + "], results = [" + results + "], command = [" + command + "]");
		if (command == WebTask.Commands.VerifyAccount) {
			// Command->VerifyAccount
			if (results == WebTask.Results.SUCCESSFUL) {
				doThumbsActivity();
			} else if (results == WebTask.Results.NOT_SUCCESSFUL
					&& (errorCode == WebTask.ErrorCodes.INCORRECT_EMAIL || errorCode == WebTask.ErrorCodes.INCORRECT_PASSWORD)) {
				// Not Successful - Incorrect Email or Incorrect Password

				HashMap<String, String> map=new HashMap<String, String>();
				map.put("success", "false");
				map.put("error", "invalid credentials");
				listener.connectionResponse(map);
				activityContext.unregisterReceiver(receiver);

			} else {
				// server error (not successful for any other reason)
				Log.wtf("onFinish", "server error");
				HashMap<String, String> map=new HashMap<String, String>();
				map.put("success", "false");
				map.put("error", "server error");
				listener.connectionResponse(map);
				activityContext.unregisterReceiver(receiver);
			}
		} else if (command == WebTask.Commands.RegisterAccount) {
			// Command->RegisterAccount
			if (results == WebTask.Results.SUCCESSFUL) {
				// A SUCCESSFUL result that carries EMAIL_EXISTS_ALREADY is still reported as a
				// failure: success "false", error "email exists".
				if (errorCode == WebTask.ErrorCodes.EMAIL_EXISTS_ALREADY) {
					// Email already exists
					HashMap<String, String> map=new HashMap<String, String>();
					map.put("success", "false");
					map.put("error", "email exists");
					listener.connectionResponse(map);

				} else {
					// Email was not already in use, registered successfully
					HashMap<String, String> map=new HashMap<String, String>();
					map.put("success", "true");
					// A successful map maps "error" to null, which HashMap allows.
					map.put("error", null);
					listener.connectionResponse(map);

				}
			} else {
				if (errorCode == WebTask.ErrorCodes.EMAIL_EXISTS_ALREADY) {
					// Error-Email exists
					HashMap<String, String> map=new HashMap<String, String>();
					map.put("success", "false");
					map.put("error", "email exists");
					listener.connectionResponse(map);

				} else {
					// Error-server error
					HashMap<String, String> map=new HashMap<String, String>();
					map.put("success", "false");
					map.put("error", "server error");
					listener.connectionResponse(map);
				}
			}
			// Every RegisterAccount outcome ends with the receiver unregistered.
			activityContext.unregisterReceiver(receiver);

		} else if (command == WebTask.Commands.SendEmailPassword) {
			// Command->SendEmailPassword
			if (results == WebTask.Results.SUCCESSFUL) {

				HashMap<String, String> map=new HashMap<String, String>();
				map.put("success", "true");
				map.put("error", null);
				listener.connectionResponse(map);

			} else {

				// Any non-SUCCESSFUL result is reported as "server error", whatever the error
				// code.
				HashMap<String, String> map=new HashMap<String, String>();
				map.put("success", "false");
				map.put("error", "server error");
				listener.connectionResponse(map);

			}
			activityContext.unregisterReceiver(receiver);

		}

	}

}
