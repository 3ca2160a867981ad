package com.android.amazingpicturesandroidlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** What the job tests share: the stand-in server, the system's part in running services, and waiting. */
public final class Jobs {

    private Jobs() {
    }

    public static StandInServer server() {
        return StandInServer.start();
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a login as a successful VerifyAccount leaves it. */
    public static AmazingPictureSettings storeLogin(String email, String password, String authToken) {
        AmazingPictureSettings settings = new AmazingPictureSettings(app());
        settings.setCVEmail(email);
        settings.setCVPassword(password);
        settings.setUCVEmail(email);
        settings.setUCVPassword(password);
        settings.setAuthToken(authToken);
        settings.saveSettings();
        return settings;
    }

    /** Idles the main looper (broadcasts, onPostExecute) until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The 20 s deadline uses wall-clock time, because the awaited work runs on real threads.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling comes before each check so that broadcasts and onPostExecute posted since the
            // last pass are handled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // A short sleep lets background threads move on between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Plays the system's part: runs the next service the app started, and returns its intent. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Intent runNextService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            throw new AssertionError("no service was started");
        }
        try {
            Class cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // An IntentService handles the intent at once on this thread, so the service's
                // work is done when this returns.
                IntentService service = (IntentService) Robolectric.buildIntentService(cls, intent).create().handleIntent().get();
                // the system stops a service that calls stopSelf() at once, and the starts queued behind this one are lost
                if (shadowOf(service).isStoppedBySelf()) {
                    throw new AssertionError(cls.getSimpleName() + " stopped itself while starts may be queued");
                }
            } else {
                // A plain service gets one start with flags 0 and start id 1.
                Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Idling delivers the broadcasts the service sent, so the caller sees their effects.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }
}
