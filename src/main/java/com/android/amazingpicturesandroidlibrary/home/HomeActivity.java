/*
 * Runs the login and registration screen: the user types an email and password, switches between
 * login and register mode, and presses Go. The input is checked against a pattern, written to
 * AmazingPictureSettings, and a WebTask command is started. The answer comes back as a broadcast
 * to receiver, which reads the enum extras and passes them to onFinishWebCommand. That method
 * closes the progress dialog and either opens ThumbnailActivity or shows an error dialog. A static
 * sWebTask outlives a recreated activity, and a non-null mProgDialog marks that this screen is
 * waiting for an answer. onResume jumps straight to the thumbnails when stored credentials exist,
 * unless the skip-validation extra is set.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.android.amazingpicturesandroidlibrary.service.ThumbnailsService;
import com.android.amazingpicturesandroidlibrary.service.XMLCheckService;
import com.android.amazingpicturesandroidlibrary.web.WebTask;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The receiver is registered in onCreate and unregistered in onDestroy, so it is live for the
 * whole lifetime of the activity and not only while the activity is visible.
 */
public class HomeActivity extends AppCompatActivity {

    private static final String TAG = "HomeActivity";
    /**
     * Store for the CV and UCV email/password pairs and the auth token; callHelp replaces it with
     * a new instance built on the application context.
     */
    private AmazingPictureSettings mSettings = null;
    private EditText mEditTextPassword = null;
    private EditText mEditConfirmTextPassword = null;
    private EditText mEditTextEmail = null;
    /**
     * mPassword and mEmail are only written to and restored from the saved instance state bundle;
     * the fields on screen are filled from mSettings instead.
     */
    private String mPassword = "";
    private String mEmail = "";
    /**
     * Working copies of the typed email and password, read by validateInput, saveUserInfo and
     * sendEmailPassword; failure paths reset both to "" before saving.
     */
    public String username = "";
    public String password = "";
    /**
     * Comes from the "authtoken" intent extra on a fresh launch, or from the saved bundle on
     * recreation, and is copied into mSettings in onCreate.
     */
    public String authToken = "";
    /**
     * Three-letter ISO 639-2 language code of the default locale, for example "kor" or "eng";
     * "kor" selects the alternate login and register backgrounds.
     */
    private String language;
    /**
     * Non-null only from the start of a request until its answer is handled; onFinishWebCommand
     * treats null as "not waiting" and ignores the broadcast.
     */
    private ProgressDialog mProgDialog = null;
    /**
     * Set only when ThumbnailsService reports ErrorCodes.NONE; it is kept across recreation
     * through the saved bundle.
     */
    private boolean mThumbsFinished = false;
    /**
     * When true, onResume only fills the fields from stored credentials and never jumps to the
     * thumbnails on its own.
     */
    private boolean mSkipValidation = false;
    /**
     * Becomes true once ThumbnailActivity has been started, so coming back to this screen fills
     * the fields instead of opening the thumbnails again.
     */
    private boolean opened = false;
    /**
     * login and register are kept opposite by changeImageView, and pressedGo reads them to pick
     * the action.
     */
    private boolean login;
    private boolean register;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Static, so XMLCheckService is started once per process rather than on every creation of this
     * activity.
     */
    private static boolean bChecker = false;
    /**
     * Static so that a recreated activity (for example after rotation) still sees a request that
     * is running; an AsyncTask runs only once, so each command builds a new WebTask.
     */
    private static WebTask sWebTask;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reports the launcher activity's onCreate time to Firebase Performance; onStart and
        // onResume report their own phases in the same way.
        AppStartTrace.setLauncherActivityOnCreateTime(HomeActivity.class.getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());

        language = Locale.getDefault().getISO3Language();
        if (language.equals("kor")) {
            RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.login_register);
            mainLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.login_everphoto));
        } else {
            RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.login_register);
            mainLayout.setBackground(getDrawable(R.drawable.login));
        }

        // Starts in login mode with the confirm field hidden and the Login button disabled;
        // changeImageView uses the disabled button to tell which mode is active.
        findViewById(R.id.confirmPasswordTextField).setVisibility(View.GONE);
        View btnLogin = findViewById(R.id.login);
        btnLogin.setEnabled(false);

        login = true;
        register = false;
        // Both mode buttons call the same toggle; a disabled button gets no clicks, so only the
        // button of the other mode can switch.
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeImageView();
            }
        });

        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeImageView();

            }
        });

        findViewById(R.id.buttonGO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressedGo(v);
            }
        });


        // mSettings and the three text fields must be set before the code below and before
        // onResume, which reads them.
        mSettings = new AmazingPictureSettings(this);
        mEditTextPassword = (EditText) findViewById(R.id.passwordTextField);
        mEditTextEmail = (EditText) findViewById(R.id.emailTextField);
        mEditConfirmTextPassword = (EditText) findViewById(R.id.confirmPasswordTextField);

        // create the web task on first launch; if one is still running, show the progress dialog
        if (sWebTask == null) {
            sWebTask = new WebTask(getApplicationContext());
        } else {
            // getProgressDialog already shows the dialog, so a recreated screen shows the spinner
            // again at once and, through a non-null mProgDialog, accepts the answer.
            if(sWebTask.getStatus() == AsyncTask.Status.RUNNING) {
            mProgDialog = getProgressDialog(HomeActivity.this);
            }
        }
        // registered until destroy, so an answer that comes while the screen is stopped still ends its wait
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from inside this app;
            // older API levels use the overload without flags.
            registerReceiver(receiver,new IntentFilter(WebTask.ACTION_LOGIN_USER), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(receiver,new IntentFilter(ThumbnailsService.ACTION_SEND_ALBUM), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver,new IntentFilter(WebTask.ACTION_LOGIN_USER));
            registerReceiver(receiver,new IntentFilter(ThumbnailsService.ACTION_SEND_ALBUM));
        }

        // On a fresh launch the token comes from the intent extras, and getString returns null
        // when the key is absent; on recreation it is read from the saved bundle.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                authToken = "";
            } else {
                authToken = extras.getString("authtoken");
            }
        } else {
            authToken = (String) savedInstanceState.getSerializable("authtoken");
        }

        mSettings.setAuthToken(authToken);

        // Reads the skip-validation flag before the first onResume, which depends on it.
        filterIntent(getIntent());

        // Restore saved state, if applicable
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("com.android.amazingpicturesandroidlibrary.extra.EMAIL")) {
                mEmail = savedInstanceState.getString("com.android.amazingpicturesandroidlibrary.extra.EMAIL");
            }
            if (savedInstanceState.containsKey("com.android.amazingpicturesandroidlibrary.extra.PASSWORD")) {
                mPassword = savedInstanceState.getString("com.android.amazingpicturesandroidlibrary.extra.PASSWORD");
            }
            if (savedInstanceState.containsKey("com.android.amazingpicturesandroidlibrary.extra.THUMBS_FINISHED")) {
                mThumbsFinished = savedInstanceState.getBoolean("com.android.amazingpicturesandroidlibrary.extra.THUMBS_FINISHED");
            }

            // The item list key is only checked and logged here; no list is restored.
            if(savedInstanceState.containsKey("com.android.amazingpicturesandroidlibrary.extra.AMAZING_ITEM_LIST")) {
                Log.e(TAG, "onCreate: if not used");
            }
        }

        // Starting the service from the first activity created in the process sets the static
        // flag, so later creations skip it.
        if(!bChecker) {
            bChecker = true;
            startService(new Intent(this, XMLCheckService.class));
        }

    }

    /**
     * Changes mSkipValidation only when the extra is present; otherwise the earlier value, false
     * by default, stays.
     */
    private void filterIntent(Intent intent) {
        if (intent.hasExtra("com.android.amazingpicturesandroidlibrary.extra.SKIP_VALIDATION")) {
            mSkipValidation = intent.getBooleanExtra("com.android.amazingpicturesandroidlibrary.extra.SKIP_VALIDATION", false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The token is stored with putSerializable, which is why onCreate reads it back with
        // getSerializable and a String cast.
        outState.putSerializable("authtoken", authToken);
        outState.putString("com.android.amazingpicturesandroidlibrary.extra.PASSWORD", mPassword);
        outState.putString("com.android.amazingpicturesandroidlibrary.extra.EMAIL", mEmail);
        outState.putBoolean("com.android.amazingpicturesandroidlibrary.extra.THUMBS_FINISHED", mThumbsFinished);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(HomeActivity.class.getName());
        super.onStart();
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(HomeActivity.class.getName());
        super.onResume();
        // Skip set → fill the fields; skip unset and thumbnails not yet opened → maybe jump to
        // thumbnails; skip unset and already opened → fill the fields.
        if (!mSkipValidation) {
            if (!opened) {
                checkUserCredsToDownloadThumbs();
            } else {
                populateUserCreds();
            }
        } else {
            populateUserCreds();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A single unregisterReceiver removes the receiver for both filters that were registered
        // in onCreate.
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Missing extras keep the value NONE; Enum.valueOf throws IllegalArgumentException when an
     * extra holds a name the enum does not have.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(WebTask.ACTION_LOGIN_USER)) {
                WebTask.ErrorCodes error = WebTask.ErrorCodes.NONE;
                WebTask.Results result = WebTask.Results.NONE;
                WebTask.Commands command = WebTask.Commands.NONE;
                if(intent.hasExtra(WebTask.EXTRA_ERROR_CODE)) {
                    error = WebTask.ErrorCodes.valueOf(intent.getStringExtra(WebTask.EXTRA_ERROR_CODE));
                }
                if(intent.hasExtra(WebTask.EXTRA_RESULT)) {
                    result = WebTask.Results.valueOf(intent.getStringExtra(WebTask.EXTRA_RESULT));
                }
                if(intent.hasExtra(WebTask.EXTRA_COMMAND)) {
                    command = WebTask.Commands.valueOf(intent.getStringExtra(WebTask.EXTRA_COMMAND));
                }
                onFinishWebCommand(error, result, command);
            } else if(intent.getAction().equals(ThumbnailsService.ACTION_SEND_ALBUM)) {
                ThumbnailsService.ErrorCodes error = ThumbnailsService.ErrorCodes.NONE;
                if(intent.hasExtra(ThumbnailsService.EXTRA_ERROR_CODE)) {
                    error = ThumbnailsService.ErrorCodes.valueOf(intent.getStringExtra(ThumbnailsService.EXTRA_ERROR_CODE));
                }
                if(intent.hasExtra(ThumbnailsService.EXTRA_AMAZING_ITEM_LIST)) {

                }
                // Only the error code is passed on; the album list extra is checked but not read.
                onFinishThumbnails(error);
            }
        }
    };

    /**
     * The Login button being enabled means register mode is active, so the toggle switches to
     * login; otherwise, when Register is enabled, it switches to register. Example: in the
     * starting login mode (Login disabled), tapping Register shows the confirm field and the
     * register background, and disables Register.
     */
    public void changeImageView(){
        View mainLayout = findViewById(R.id.login_register);
        View btnLogin = findViewById(R.id.login);
        if(btnLogin.isEnabled()){
            if (language.equals("kor")) {
                mainLayout.setBackgroundResource(R.drawable.login_everphoto);
            } else {
                mainLayout.setBackgroundResource(R.drawable.login);
            }
            findViewById(R.id.confirmPasswordTextField).setVisibility(View.GONE);
            View btn = findViewById(R.id.login);
            btn.setEnabled(false);

            btn = findViewById(R.id.register);
            btn.setEnabled(true);
            login = true;
            register = false;
        } else {
            if(findViewById(R.id.register).isEnabled()){
                if (language.equals("kor")) {
                    mainLayout.setBackgroundResource(R.drawable.register_everphoto);
                } else {
                    mainLayout.setBackgroundResource(R.drawable.register);
                }
                findViewById(R.id.confirmPasswordTextField).setVisibility(View.VISIBLE);
                View btn = findViewById(R.id.register);
                btn.setEnabled(false);
                btn = findViewById(R.id.login);
                btn.setEnabled(true);
                register = true;
                login = false;
            }
        }
    }

    /**
     * In register mode the password and confirm fields must match exactly before any other check
     * runs; a mismatch only shows a toast.
     */
    public void pressedGo(View v) {
        if(register) {
            if(mEditTextPassword.getText().toString().equals(mEditConfirmTextPassword.getText().toString())) {
                doRegister(v);
            }
            else {
                Toast.makeText(HomeActivity.this, R.string.message_passwords_dont_match, Toast.LENGTH_SHORT).show();
            }
        }
        else if(login){
            doLogin(v);
        }

    }


    /**
     * Runs only when a stored CV email exists; the text read back from the fields is saved again,
     * so the stored pair stays as it was.
     */
    private void populateUserCreds() {
        if (!mSettings.getCVEmail().equals("")) {
            mEditTextEmail.setText(mSettings.getCVEmail());
            mEditTextPassword.setText(mSettings.getCVPassword());
            mSettings.setCVEmail(mEditTextEmail.getText().toString());
            mSettings.setCVPassword(mEditTextPassword.getText().toString());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Opens the thumbnails screen right away if credentials are already stored
     */
    private void checkUserCredsToDownloadThumbs() {
        if ((mSettings.getUCVEmail().length() > 0 && mSettings.getCVPassword().length() > 0)) {
            doThumbsActivity();
        }
    }

    /**
     * opened is set before the activity starts, so the onResume that follows the return from
     * thumbnails fills the fields instead of starting thumbnails again.
     */
    private void doThumbsActivity() {
        Intent i = new Intent(this, ThumbnailActivity.class);
        opened = true;
        startActivity(i);
    }


    /**
     * Log in the user with information provided in the EditText's. The result
     * arrives through the broadcast receiver.
     *
     * @param view The Button that was clicked.
     */
    public void doLogin(View view) {

        // Steps run in order: read the fields, hide the keyboard, validate, save the credentials,
        // then start VerifyAccount; if the server rejects them later, the stored pair is cleared.
        username = mEditTextEmail.getText().toString();
        password = mEditTextPassword.getText().toString();
        hideSoftKeyboard(this);
        if(validateInput()) {
            saveUserInfo();
            // begin login process in background
            if(sWebTask.getStatus() != AsyncTask.Status.RUNNING) {
                // Assigning mProgDialog here is what makes onFinishWebCommand accept the
                // VerifyAccount answer.
                mProgDialog = getProgressDialog(HomeActivity.this);
                mProgDialog.show();
                sWebTask = new WebTask(getApplicationContext());
                sWebTask.execute(WebTask.Commands.VerifyAccount);
            }
        }
    }

    /**
     * Attempt to register the user if entered information is valid
     */
    public void doRegister(View view) {
        username = mEditTextEmail.getText().toString();
        password = mEditTextPassword.getText().toString();

        // Valid input only opens the terms dialog; the credentials are saved and the request is
        // sent later, by agree.
        if(validateInput()) {
            final View terms = findViewById(R.id.termsAndConditionsView);
            final HomeActivity context = this;
            new AlertDialog.Builder(this).setTitle(R.string.message_terms).setMessage(R.string.message_must_accept)
                    .setPositiveButton(R.string.message_terms, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Shows the terms overlay, whose agree and disagree handlers continue
                            // or stop the registration.
                            terms.setVisibility(View.VISIBLE);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(context, R.string.message_must_accept, Toast.LENGTH_LONG).show();
                        }
                    })
                    .show();
        }
    }

    /**
     * Hides the terms overlay, saves the credentials and starts RegisterAccount, unless another
     * request is still running.
     */
    public void agree(View view) {
        findViewById(R.id.termsAndConditionsView).setVisibility(View.INVISIBLE);
        saveUserInfo();
        if(sWebTask.getStatus() != AsyncTask.Status.RUNNING) {
            mProgDialog = getProgressDialog(HomeActivity.this);
            mProgDialog.show();
            sWebTask = new WebTask(getApplicationContext());
            sWebTask.execute(WebTask.Commands.RegisterAccount);
        }
    }

    /**
     * Declining only hides the overlay; nothing is saved or sent.
     */
    public void disagree(View view) {
        findViewById(R.id.termsAndConditionsView).setVisibility(View.INVISIBLE);
        Toast.makeText(this, R.string.message_must_accept, Toast.LENGTH_LONG).show();
    }

    /**
     * Provide help if user has trouble logging in with her credentials
     */
    private void callHelp() {
        mSettings = new AmazingPictureSettings(getApplicationContext());

        String helpPage = "https://www.photoapp.example/Redirect.aspx?a=" + mSettings.getAuthToken() + "&t=loginhelp&o=Android";
        Intent intent = new Intent(this, HelpActivity.class);

        intent.putExtra(HelpActivity.EXTRA_HELP_URL, this.getResources().getString(R.string.cv_loginhelp_url));


        startActivity(intent);
    }

    /**
     * Same as callHelp, but it keeps the current mSettings.
     */
    public void doHelp(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra(HelpActivity.EXTRA_HELP_URL, this.getResources().getString(R.string.cv_loginhelp_url));

        startActivity(intent);
    }



    /**
     * Sends the current username; the dialogs that call this keep username until OK is pressed, so
     * "send password" still has the typed email.
     */
    private void sendEmailPassword(){

        if(sWebTask.getStatus() != AsyncTask.Status.RUNNING) {
            mProgDialog = getProgressDialog(HomeActivity.this);
            mProgDialog.show();
            sWebTask = new WebTask(getApplicationContext());
            sWebTask.execute(WebTask.Commands.SendEmailPassword);
        }
    }

    /**
     * Registers this activity's receiver on the given context and sends SendEmailPassword for
     * email; the WebTask built just above is never RUNNING, so the task always executes. No
     * progress dialog is set here, so when mProgDialog is null the answer is ignored.
     */
    public void sendPassword(String email, Context context){
        username = email;
        sWebTask = new WebTask(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver,new IntentFilter(WebTask.ACTION_LOGIN_USER), Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(receiver,new IntentFilter(ThumbnailsService.ACTION_SEND_ALBUM), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver,new IntentFilter(WebTask.ACTION_LOGIN_USER));
            context.registerReceiver(receiver,new IntentFilter(ThumbnailsService.ACTION_SEND_ALBUM));
        }
        if(sWebTask.getStatus() != AsyncTask.Status.RUNNING) {
            sWebTask = new WebTask(context);
            sWebTask.execute(WebTask.Commands.SendEmailPassword);
        }


    }

    /**
     * Validate the email and password entered in the EditText's with regular
     * expressions
     *
     * @return boolean true OR false, represents results of validation
     */
    private boolean validateInput() {
        boolean value = true;
        String emailCheck = username;
        String passwordCheck = password;

        // validate email
        Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+"
                + "(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher matcher = pattern.matcher(emailCheck);
        if (!matcher.matches()) {
            value = false;

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.message_invalid_email);
            builder.setMessage(R.string.message_invalid_email_info);

            builder.create();
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        } else {
            if (emailCheck == null || emailCheck.isEmpty()) {

                value = false;
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.message_login_error);
                builder.setMessage(R.string.message_email_required);
                builder.create();
                builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            } else {
                // validate password
                if (passwordCheck == null || passwordCheck.isEmpty()) {
                    value = false;

                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.message_login_error);
                    builder.setMessage(R.string.message_password_required);

                    builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create();
                    builder.show();

                }
            }
        }

        return value;
    }

    /**
     * Writes the same values to both the CV and UCV pairs and saves them; calling it with empty
     * username and password clears the stored credentials, so the next onResume does not jump to
     * thumbnails.
     */
    private void saveUserInfo() {
        mSettings.setCVEmail(username);
        mSettings.setCVPassword(password);
        mSettings.setUCVEmail(mSettings.getCVEmail());
        mSettings.setUCVPassword(mSettings.getCVPassword());
        mSettings.saveSettings();
    }

    /**
     * Only success sets the flag; an error leaves it as it was rather than resetting it.
     */
    private void onFinishThumbnails(ThumbnailsService.ErrorCodes errorCode) {
        if(errorCode == ThumbnailsService.ErrorCodes.NONE) {
            mThumbsFinished = true;
        }
    }

    /**
     * The dialog is dismissed and set to null before the answer is handled, so a second broadcast
     * arriving afterwards is ignored. The command is chosen from the broadcast extras, and any
     * command other than the three handled here ends after the dismissal.
     */
    private void onFinishWebCommand(WebTask.ErrorCodes errorCode, WebTask.Results result, WebTask.Commands command) {
        // not waiting: the answer to another screen's request (the scanner's check) while this screen is behind it
        if (mProgDialog == null) {
            return;
        }
        mProgDialog.dismiss();
        mProgDialog = null;
        // A result that is neither SUCCESSFUL nor NOT_SUCCESSFUL only closes the dialog.
        if(command == WebTask.Commands.VerifyAccount) {
            if(result == WebTask.Results.SUCCESSFUL) {
                hideSoftKeyboard(HomeActivity.this);
                saveUserInfo();
                doThumbsActivity();
            } else if(result == WebTask.Results.NOT_SUCCESSFUL){
                // The wrong-email case clears the credentials at once and again when OK is
                // pressed; the server-error case below does the same.
                if (errorCode == WebTask.ErrorCodes.INCORRECT_EMAIL) {
                    new AlertDialog.Builder(HomeActivity.this)
                            .setTitle(R.string.message_invalid_credentials)
                            .setMessage(R.string.message_email_doesnt_exist)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            username = "";
                                            password = "";
                                            saveUserInfo();
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                    username = "";
                    password = "";
                    saveUserInfo();
                } else if (errorCode == WebTask.ErrorCodes.INCORRECT_PASSWORD) {
                    new AlertDialog.Builder(HomeActivity.this)
                            .setTitle(R.string.message_invalid_credentials)
                            .setMessage(R.string.message_credentials_dont_exist)
                            .setNegativeButton(R.string.sendPassword,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            sendEmailPassword();
                                        }
                                    })
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            username = "";
                                            password = "";
                                            saveUserInfo();
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                } else {
                    new AlertDialog.Builder(HomeActivity.this)
                            .setTitle(R.string.message_server_error)
                            .setMessage(R.string.message_server_error_info)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            username = "";
                                            password = "";
                                            saveUserInfo();
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                    username = "";
                    password = "";
                    saveUserInfo();
                }
            }
        } else if(command == WebTask.Commands.RegisterAccount) {
            if(result == WebTask.Results.SUCCESSFUL) {
                // A SUCCESSFUL result that still carries EMAIL_EXISTS_ALREADY is treated as
                // "account exists" and does not go on to thumbnails.
                if(errorCode == WebTask.ErrorCodes.EMAIL_EXISTS_ALREADY) {
                    new AlertDialog.Builder(HomeActivity.this)
                            .setTitle(R.string.message_account_exists)
                            .setMessage(R.string.message_email_registered)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                } else {
                    hideSoftKeyboard(HomeActivity.this);
                    saveUserInfo();
                    doThumbsActivity();
                }
            } else if(result == WebTask.Results.NOT_SUCCESSFUL) {
                // A NOT_SUCCESSFUL result with any other error code shows nothing; the
                // server-error dialog is only for results other than the two named ones.
                if(errorCode == WebTask.ErrorCodes.EMAIL_EXISTS_ALREADY) {
                    new AlertDialog.Builder(HomeActivity.this)
                            .setTitle(R.string.message_account_exists)
                            .setMessage(R.string.message_password_incorrect)
                            .setNegativeButton(R.string.sendPassword,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            sendEmailPassword();
                                        }
                                    })
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            } else {
                new AlertDialog.Builder(HomeActivity.this)
                        .setTitle(R.string.message_server_error)
                        .setMessage(R.string.message_server_error_info)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        } else if(command == WebTask.Commands.SendEmailPassword) {
            if(result == WebTask.Results.SUCCESSFUL) {
                Toast.makeText(HomeActivity.this, R.string.message_password_sent, Toast.LENGTH_LONG).show();
            } else {
                new AlertDialog.Builder(HomeActivity.this)
                        .setTitle(R.string.message_server_error)
                        .setMessage(R.string.message_server_error_info)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
            // The credentials are cleared whether or not the password email was sent.
            username = "";
            password = "";
            saveUserInfo();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1, OK returns a "response" extra to the caller and finishes, while
        // CANCELED finishes without a result intent; other request codes are ignored.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent();
                intent.putExtra("response", "verify credentials");
                setResult(RESULT_OK, intent);
                finish();

            }
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without adding items means the options menu has no entries.
        return true;
    }

    /**
     * CLEAR_TOP, NEW_TASK and, from API 11, CLEAR_TASK together start c as the root of a fresh
     * task, so the back stack does not lead back to activity a.
     */
    void startNewMainActivity(Activity a, Class<? extends Activity> c) {
        Intent intent = new Intent(a, c);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        a.startActivity(intent);
    }

    /**
     * getCurrentFocus can return null when no view has focus; the catch absorbs the resulting
     * exception, so the keyboard is simply left open.
     */
    public void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * The dialog is shown here before it is returned and cannot be cancelled, so only
     * onFinishWebCommand closes it; callers that call show() again act on a dialog already
     * showing.
     */
    private ProgressDialog getProgressDialog(Context c) {
        ProgressDialog progressDialog = new ProgressDialog(c);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(c.getString(R.string.action_connecting_to_server));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        return progressDialog;
    }



}
