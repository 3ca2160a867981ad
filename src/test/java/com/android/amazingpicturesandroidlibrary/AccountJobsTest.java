/*
 * Robolectric tests that drive the account screens end to end: home login and registration, the
 * album, the help pages, the scanner and the SetUp host calls. Each test calls server() first
 * where web calls are made, builds real activities through Robolectric, and checks started
 * activities and services, dialogs, toasts and the stored AmazingPictureSettings. Answers from the
 * server come later, so every check of their effect polls a condition with waitFor instead of
 * reading at once. The helpers at the end fill the login form, find views by their text and pop
 * started intents from the shadow application.
 */
package com.android.amazingpicturesandroidlibrary;

import static com.android.amazingpicturesandroidlibrary.Jobs.app;
import static com.android.amazingpicturesandroidlibrary.Jobs.server;
import static com.android.amazingpicturesandroidlibrary.Jobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.amazingpicturesandroidlibrary.home.AddBarcodeActivity;
import com.android.amazingpicturesandroidlibrary.home.BordersActivity;
import com.android.amazingpicturesandroidlibrary.home.FullImageActivity;
import com.android.amazingpicturesandroidlibrary.home.HelpActivity;
import com.android.amazingpicturesandroidlibrary.home.HomeActivity;
import com.android.amazingpicturesandroidlibrary.home.SetUp;
import com.android.amazingpicturesandroidlibrary.home.ThumbnailActivity;
import com.android.amazingpicturesandroidlibrary.models.ScannerActivity;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.android.amazingpicturesandroidlibrary.service.XMLCheckService;
import com.android.amazingpicturesandroidlibrary.web.WebTask;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static final String EMAIL = StandInServer.EMAIL;
    private static final String PASSWORD = StandInServer.PASSWORD;

    @Test
    public void logInOpensAlbum() {
        server();
        HomeActivity home = home();
        go(home, EMAIL, PASSWORD);
        assertStarted(ThumbnailActivity.class);
        // A successful login is stored as the U email, the value ThumbnailActivity passes on to
        // the scanner.
        assertEquals(EMAIL, new AmazingPictureSettings(app()).getUCVEmail());
    }

    @Test
    public void logInAnswerReachesTheScreenAfterTurningPausingOrLeaving() {
        server();
        // The token in the starting intent is the one the settings must hold once the login
        // completes, which shows the screen kept its extras across recreate.
        Intent start = new Intent(app(), HomeActivity.class).putExtra("authtoken", "token-turn");
        // setup().recreate() rebuilds the screen as a rotation would, before any login is sent.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, start).setup().recreate();
        go(home.get(), EMAIL, "wrong");
        // Pausing and resuming while the wrong-password answer is pending must still let its
        // dialog appear.
        home.pause().resume();
        waitDialog(R.string.message_credentials_dont_exist);
        go(home.get(), EMAIL, PASSWORD);
        // The correct login is sent and the screen paused and stopped; its answer must still close
        // the progress dialog and store the token.
        home.pause().stop();
        waitFor("the login answer", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("token-turn", new AmazingPictureSettings(app()).getAuthToken());
    }

    @Test
    public void logInErrorsShowTheirDialogs() {
        server();
        HomeActivity home = home();
        // An address that is not an email is refused before any request: the dialog is there
        // without waiting and no email is stored.
        go(home, "not-an-email", PASSWORD);
        assertEquals(app().getString(R.string.message_invalid_email_info), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("", new AmazingPictureSettings(app()).getCVEmail());

        go(home, "nobody@example.com", PASSWORD);
        waitDialog(R.string.message_email_doesnt_exist);

        // With the server stopped a login shows the server error dialog; finally starts it again
        // so later tests have a server.
        StandInServer.stop();
        try {
            go(home, EMAIL, PASSWORD);
            waitDialog(R.string.message_server_error_info);
        } finally {
            StandInServer.start();
        }
        // None of the three failures may open another screen.
        assertNull(sys().getNextStartedActivity());
    }

    @Test
    public void wrongPasswordDialogSendsPassword() {
        server();
        HomeActivity home = home();
        go(home, EMAIL, "wrong");
        AlertDialog dialog = waitDialog(R.string.message_credentials_dont_exist);
        // The negative button of the wrong-password dialog is the send-password action, answered
        // by a toast.
        assertEquals(app().getString(R.string.sendPassword), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("password sent toast",
                () -> app().getString(R.string.message_password_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(sys().getNextStartedActivity());
    }

    @Test
    public void registerNewEmailOpensAlbum() {
        server();
        // nanoTime makes the address new on each run, so the registration cannot meet an account
        // made earlier.
        String email = "acct-new-" + System.nanoTime() + "@example.com";
        HomeActivity home = home();
        home.findViewById(R.id.register).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.confirmPasswordTextField).getVisibility());
        ((EditText) home.findViewById(R.id.confirmPasswordTextField)).setText("pass123");
        go(home, email, "pass123");
        // A new email first brings a dialog titled with the terms message; its positive button
        // shows the terms view.
        assertEquals(app().getString(R.string.message_terms), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        showTerms(home);
        withText(home.findViewById(R.id.termsAndConditionsView), R.string.action_agree).performClick();
        assertStarted(ThumbnailActivity.class);
        // The server now holds the password typed at registration.
        assertEquals("pass123", server().passwordOf(email));
    }

    @Test
    public void registerErrors() {
        server();
        HomeActivity home = home();
        home.findViewById(R.id.register).performClick();
        ((EditText) home.findViewById(R.id.confirmPasswordTextField)).setText("other");
        go(home, "acct-differ@example.com", "pass123");
        // Passwords that differ stop at a toast before any dialog.
        assertEquals(app().getString(R.string.message_passwords_dont_match), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((EditText) home.findViewById(R.id.confirmPasswordTextField)).setText("pass123");
        go(home, EMAIL, "pass123");
        showTerms(home);
        withText(home.findViewById(R.id.termsAndConditionsView), R.string.action_agree).performClick();
        // Registering an email that already exists, with another password, shows the
        // incorrect-password dialog and leaves the server's password as it was.
        waitDialog(R.string.message_password_incorrect);
        assertEquals(PASSWORD, server().passwordOf(EMAIL));

        go(home, "acct-disagree@example.com", "pass123");
        showTerms(home);
        // Disagreeing hides the terms, shows the must-accept toast and makes no account.
        withText(home.findViewById(R.id.termsAndConditionsView), R.string.action_disagree).performClick();
        assertEquals(app().getString(R.string.message_must_accept), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.termsAndConditionsView).getVisibility());
        assertNull(server().passwordOf("acct-disagree@example.com"));
        assertNull(sys().getNextStartedActivity());
    }

    @Test
    public void helpOpensHelpPage() throws Exception {
        HomeActivity home = home();
        withText(home.getWindow().getDecorView(), R.string.action_help).performClick();
        // The login screen's help opens the login help address from resources.
        assertEquals(app().getString(R.string.cv_loginhelp_url), helpPageAddress());

        // the full-image screen's help, from the help site the stand-in answers for
        server();
        // With a stored login ThumbnailActivity starts its album request, run here by
        // Jobs.runNextService, so the full-image screen has an album to open.
        Jobs.storeLogin(EMAIL, PASSWORD, "token-acct");
        // Clearing started services first leaves the album request as the next one to run.
        sys().clearStartedServices();
        Robolectric.buildActivity(ThumbnailActivity.class).setup();
        Jobs.runNextService();
        Intent photo = new Intent(app(), FullImageActivity.class)
                .putExtra(FullImageActivity.EXTRA_AMAZING_ITEM_LIST, "").putExtra(FullImageActivity.EXTRA_ID, 0);
        FullImageActivity full = Robolectric.buildActivity(FullImageActivity.class, photo).setup().get();
        // The options menu exists only once the screen has built it, so the test waits for it
        // before pressing help.
        waitFor("the menu", () -> shadowOf(full).getOptionsMenu() != null);
        shadowOf(full).getOptionsMenu().performIdentifierAction(R.id.action_help, 0);
        String address = helpPageAddress();
        // The full-image help goes to a redirect address carrying the auth token; the page it
        // leads to is then fetched to check its heading.
        assertTrue(address, address.startsWith("https://www.snapgallery.example/Redirect.aspx?a=token-acct&t=selectedhelp"));
        try (InputStream in = new URL(address).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Photo help</h1>"));
        }
    }

    @Test
    public void storedLoginOpensAlbumOnResume() {
        // With a login already stored the home screen goes straight to the album on resume.
        Jobs.storeLogin(EMAIL, PASSWORD, "token-acct");
        home();
        assertStarted(ThumbnailActivity.class);
    }

    @Test
    public void homeStartsXmlCheckServiceOncePerProcess() throws Exception {
        // bChecker is static and is reset through reflection, so the first home() here starts the
        // check service whatever earlier tests did.
        Field checker = HomeActivity.class.getDeclaredField("bChecker");
        checker.setAccessible(true);
        checker.setBoolean(null, false);
        home();
        home();
        List<Intent> started = sys().getAllStartedServices();
        // Two home screens in one process start XMLCheckService once, and nothing else is started.
        assertEquals(1, started.size());
        assertEquals(XMLCheckService.class.getName(), started.get(0).getComponent().getClassName());
    }

    @Test
    public void setUpOpensAlbumAndRelaysItsBroadcasts() {
        List<HashMap<String, String>> answers = new ArrayList<>();
        ActivityController<ThumbnailActivity> album = hostOpensAlbum(EMAIL, PASSWORD, answers);
        // Logging out from the album must reach the host as a "log out" answer and clear the
        // stored email.
        shadowOf(album.get()).clickMenuItem(R.id.action_log_out);
        waitFor("log out answer", () -> answers.size() == 1);
        assertEquals("log out", answers.get(0).get("response"));
        assertEquals("", new AmazingPictureSettings(app()).getUCVEmail());
        album.pause().stop().destroy();

        album = hostOpensAlbum(EMAIL, PASSWORD, answers);
        // Back from the album ends the module: the LOG_OUT receiver is gone and the host gets no
        // new answer.
        album.get().onBackPressed();
        waitFor("module exit", () -> sys().getReceiversForIntent(new Intent(SetUp.LOG_OUT)).isEmpty());
        assertEquals(1, answers.size());
        album.pause().stop().destroy();

        String email = "acct-relay-" + System.nanoTime() + "@example.com";
        server().addAccount(email, "first1");
        sys().clearStartedServices();
        album = hostOpensAlbum(email, "first1", answers);
        // Changing the password on the server after the album opened makes the next album request
        // fail, which must reach the host as "verify credentials" and close the album.
        server().addAccount(email, "changed1");
        Jobs.runNextService();
        waitFor("verify credentials answer", () -> answers.size() == 2);
        assertEquals("verify credentials", answers.get(1).get("response"));
        assertTrue(album.get().isFinishing());
    }

    @Test
    public void setUpAnswersRegisterPasswordAndBadCredentials() {
        server();
        String email = "acct-host-" + System.nanoTime() + "@example.com";
        // Each SetUp call answers through its callback with a map whose success and error values
        // are strings.
        assertEquals("true", hostAnswer(s -> s.doRegister(email, "pass123", "token-acct", app())).get("success"));
        assertEquals("pass123", server().passwordOf(email));
        assertEquals("email exists", hostAnswer(s -> s.doRegister(EMAIL, "other", "token-acct", app())).get("error"));
        assertEquals("true", hostAnswer(s -> s.sendPassword(EMAIL, "token-acct", app())).get("success"));
        HashMap<String, String> bad = hostAnswer(s -> s.getThumbnails(EMAIL, "wrong", "token-acct", app()));
        assertEquals("false", bad.get("success"));
        assertEquals("invalid credentials", bad.get("error"));
        // A stopped server must answer success "false" with "server error" rather than throw.
        StandInServer.stop();
        try {
            HashMap<String, String> down = hostAnswer(s -> s.getThumbnails(EMAIL, PASSWORD, "token-acct", app()));
            assertEquals("false", down.get("success"));
            assertEquals("server error", down.get("error"));
        } finally {
            StandInServer.start();
        }
        assertNull(sys().getNextStartedActivity());
        // After all these calls no login receiver is left registered and no screen was opened.
        assertTrue(sys().getReceiversForIntent(new Intent(WebTask.ACTION_LOGIN_USER)).isEmpty());
    }

    @Test
    public void scannerVerifiesThenOpensBordersOrAddBarcode() {
        server();
        // An activity answering the SCAN action with the default category is added to the package
        // manager, so ScannerActivity finds somewhere to send its scan request.
        ComponentName scannerApp = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(scannerApp);
        IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(scannerApp, scan);

        // A border code leads to BordersActivity carrying the code; a photo barcode leads to
        // AddBarcodeActivity carrying it.
        Intent borders = scanned(StandInServer.BORDER_SCAN);
        assertEquals(BordersActivity.class.getName(), borders.getComponent().getClassName());
        assertEquals(StandInServer.BORDER_SCAN, borders.getStringExtra("com.android.amazingpicturesandroidlibrary.Home.extra.BORDER_SCAN"));
        Intent add = scanned(StandInServer.PHOTO_BARCODE_ONE);
        assertEquals(AddBarcodeActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(StandInServer.PHOTO_BARCODE_ONE, add.getStringExtra("com.android.amazingpicturesandroidlibrary.extra.BARCODE"));

        // recreated, as after a rotation, it logs in again with the same credentials
        ActivityController<ScannerActivity> scanner = scanner(EMAIL, PASSWORD);
        waitFor("scanner app to open", () -> sys().peekNextStartedActivity() != null);
        sys().getNextStartedActivity();
        scanner.recreate();
        assertEquals(EMAIL, new AmazingPictureSettings(app()).getCVEmail());
        waitFor("scanner app to open again", () -> sys().peekNextStartedActivity() != null);
    }

    @Test
    public void scannerWithBadCredentialsAnswersInvalidCredentials() {
        server();
        // With a wrong password the scanner finishes with RESULT_OK and an "invalid credentials"
        // response and opens nothing.
        ScannerActivity scanner = scanner(EMAIL, "wrong").get();
        waitFor("scanner to finish", scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("invalid credentials", shadowOf(scanner).getResultIntent().getStringExtra("response"));
        assertNull(sys().getNextStartedActivity());
    }

    private interface HostCall {
        void call(SetUp setUp);
    }

    /**
     * Runs one SetUp call with a list as its callback and returns the first answer once one has
     * arrived.
     */
    private static HashMap<String, String> hostAnswer(HostCall call) {
        List<HashMap<String, String>> answers = new ArrayList<>();
        call.call(new SetUp(answers::add));
        waitFor("host answer", () -> !answers.isEmpty());
        return answers.get(0);
    }

    private static ActivityController<ThumbnailActivity> hostOpensAlbum(String email, String password,
            List<HashMap<String, String>> answers) {
        server();
        new SetUp(answers::add).getThumbnails(email, password, "token-acct", app());
        // SetUp itself starts ThumbnailActivity; the intent it started is then built into a
        // running screen.
        return Robolectric.buildActivity(ThumbnailActivity.class, assertStarted(ThumbnailActivity.class)).setup();
    }

    /** Brings up the help screen the app started and gives the address its page loads. */
    private static String helpPageAddress() {
        Activity page = Robolectric.buildActivity(HelpActivity.class, assertStarted(HelpActivity.class)).setup().get();
        WebView web = page.findViewById(R.id.help_webview);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static ActivityController<ScannerActivity> scanner(String email, String password) {
        Intent start = new Intent(app(), ScannerActivity.class)
                .putExtra("username", email).putExtra("password", password).putExtra("authtoken", "token-acct");
        return Robolectric.buildActivity(ScannerActivity.class, start).setup();
    }

    /**
     * Runs the scanner until it sends the SCAN intent, checks that intent, feeds back a QR result
     * holding the code, and returns what the scanner starts next.
     */
    private static Intent scanned(String code) {
        ActivityController<ScannerActivity> scanner = scanner(EMAIL, PASSWORD);
        waitFor("scanner app to open", () -> sys().peekNextStartedActivity() != null);
        Intent scan = sys().getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        assertEquals("com.google.zxing.client.android", scan.getPackage());
        shadowOf(scanner.get()).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        scanner.pause().stop();
        return sys().getNextStartedActivity();
    }

    private static ShadowApplication sys() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Fills email and password and presses GO, so the same screen can be reused between attempts.
     */
    private static void go(HomeActivity home, String email, String password) {
        ((EditText) home.findViewById(R.id.emailTextField)).setText(email);
        ((EditText) home.findViewById(R.id.passwordTextField)).setText(password);
        home.findViewById(R.id.buttonGO).performClick();
    }

    private static void showTerms(HomeActivity home) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("terms view", () -> home.findViewById(R.id.termsAndConditionsView).getVisibility() == View.VISIBLE);
    }

    /**
     * Waits for the next started activity, pops it and checks its class, so each call uses up
     * exactly one start.
     */
    private static Intent assertStarted(Class<? extends Activity> cls) {
        waitFor(cls.getSimpleName() + " to open", () -> sys().peekNextStartedActivity() != null);
        Intent intent = sys().getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String message(AlertDialog dialog) {
        // Gives null for no dialog or no message, so waitDialog can poll before any dialog exists.
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static AlertDialog waitDialog(int messageId) {
        String expected = app().getString(messageId);
        waitFor("dialog " + expected, () -> expected.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the string
     * resource; null when none matches.
     */
    private static View withText(View view, int textId) {
        if (view instanceof TextView && app().getString(textId).contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), textId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
