/*
 * Robolectric tests that drive the picture upload, the purchase report and the pending-file check
 * services against StandInServer. They check the bytes the server received, the XML file kept
 * beside each merged picture, the broadcasts sent and any retry alarm scheduled. Each test
 * registers a fresh random account in setUp. The request helper builds an FTPRequestObject whose
 * files really exist on disk, and writeXml fakes the saved upload state. pass runs the check
 * service once, waits for its worker thread and collects the upload intents it started. Services
 * run only when a test pulls them with runNextService, which returns the started intent so its
 * class can be asserted.
 */
package com.android.amazingpicturesandroidlibrary;

import static com.android.amazingpicturesandroidlibrary.Jobs.app;
import static com.android.amazingpicturesandroidlibrary.Jobs.runNextService;
import static com.android.amazingpicturesandroidlibrary.Jobs.server;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.amazingpicturesandroidlibrary.home.BorderPreviewActivity;
import com.android.amazingpicturesandroidlibrary.home.HomeActivity;
import com.android.amazingpicturesandroidlibrary.models.FTPRequestObject;
import com.android.amazingpicturesandroidlibrary.receivers.RetryUploadReceiver;
import com.android.amazingpicturesandroidlibrary.service.ServiceMetadata;
import com.android.amazingpicturesandroidlibrary.service.UploadImageService;
import com.android.amazingpicturesandroidlibrary.service.UploadUpdateService;
import com.android.amazingpicturesandroidlibrary.service.XMLCheckService;
import com.android.amazingpicturesandroidlibrary.utils.FileUtilities;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

    private static final String PASSWORD = "pw-upload";
    private static final String TOKEN = "token-upload";
    private static final long SIX_MINUTES = 360000;
    private String mEmail;

    @Before
    public void setUp() {
        // A random address keeps each test's account apart on the shared server, so uploads and
        // purchases left by earlier tests cannot satisfy these assertions.
        mEmail = "upload-" + UUID.randomUUID() + "@example.com";
        server().addAccount(mEmail, PASSWORD);
        // The token stored here is the same one request() passes to CVEncrypt for the email and
        // password it puts in each request.
        Jobs.storeLogin(mEmail, PASSWORD, TOKEN);
    }

    @Test
    public void uploadFromThePreview() throws Exception {
        FTPRequestObject r = request(true);
        Intent preview = new Intent(app(), BorderPreviewActivity.class)
                .putExtra(BorderPreviewActivity.EXTRA_MERGED_URL, r.getMergedUrl())
                .putExtra(BorderPreviewActivity.EXTRA_UNMERGED_URL, r.getUnmergedUrl())
                .putExtra(BorderPreviewActivity.EXTRA_MERGED_FILENAME, r.getMergedFileName())
                .putExtra(BorderPreviewActivity.EXTRA_UNMERGED_FILENAME, r.getUnmergedFileName())
                .putExtra(BorderPreviewActivity.EXTRA_BORDER_ID, 501)
                .putExtra(BorderPreviewActivity.EXTRA_PRICE, "4.99");
        Robolectric.buildActivity(BorderPreviewActivity.class, preview).setup();
        byte[] camera = Files.readAllBytes(new File(r.getUnmergedUrl()).toPath());
        // Setting up the preview starts the upload service, and running it here makes the upload
        // happen synchronously before the assertions.
        assertEquals(UploadImageService.class.getName(), runNextService().getComponent().getClassName());

        assertSent(r, camera);
        assertTrue(read(xml(r)).contains("<Uploaded>true</Uploaded>"));
        assertFalse(new File(r.getUnmergedUrl()).exists());
        assertTrue(new File(r.getMergedUrl()).exists());
        Intent info = broadcast(ServiceMetadata.ACTION_SEND_INFO);
        assertEquals(StandInServer.BASE + "/pickup/" + r.getMergedFileName(), info.getStringExtra(ServiceMetadata.EXTRA_PICK_URL));
        assertTrue(broadcast(ServiceMetadata.ACTION_FINISHED_UPLOAD).getBooleanExtra(ServiceMetadata.EXTRA_UPLOAD_SERVICE_RESULT, false));
        // A successful upload leaves no alarm, so a retry is scheduled only on failure.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void uploadWithoutTokenOrWithAFailedFileIsRetriedByTheAlarm() throws Exception {
        FTPRequestObject r = request(true);
        // With an empty token the upload sends nothing and schedules a retry alarm more than 25
        // seconds ahead.
        Jobs.storeLogin(mEmail, PASSWORD, "");
        upload(r);
        assertNull(server().ftpFile(r.getMergedFileName()));
        ShadowAlarmManager.ScheduledAlarm retry = alarms().peekNextScheduledAlarm();
        assertTrue(retry.triggerAtTime > System.currentTimeMillis() + 25000);

        Jobs.storeLogin(mEmail, PASSWORD, TOKEN);
        byte[] camera = Files.readAllBytes(new File(r.getUnmergedUrl()).toPath());
        // Sending the alarm's pending intent delivers its broadcast, and idling the main looper
        // lets the receiver handle it and start the upload service again with the retry flag set.
        retry.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restarted = runNextService();
        assertEquals(UploadImageService.class.getName(), restarted.getComponent().getClassName());
        assertTrue(restarted.getBooleanExtra(ServiceMetadata.EXTRA_RETRY_UPLOAD, false));
        assertSent(r, camera);
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // Without a camera file this upload fails, and the alarm it schedules must carry the retry
        // action and the same request, matched by merged file name.
        FTPRequestObject failed = request(false);
        upload(failed);
        Intent alarm = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(RetryUploadReceiver.ACTION_RETRY_UPLOAD, alarm.getAction());
        assertEquals(failed.getMergedFileName(), ((FTPRequestObject) alarm.getParcelableExtra(RetryUploadReceiver.EXTRA_FTP_OBJECT)).getMergedFileName());
    }

    @Test
    public void purchaseReport() {
        String merged = UUID.randomUUID() + ".jpg";
        app().startService(new Intent(app(), UploadUpdateService.class).putExtra(ServiceMetadata.EXTRA_MERGED_FILENAME, merged));
        runNextService();
        assertTrue(server().purchases().contains(merged));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void failedPurchaseReportIsRetriedByTheAlarmUntilItSucceeds() throws Exception {
        String merged = UUID.randomUUID() + ".jpg";
        // A wrong password makes the purchase report fail, so the test can check its retry alarm.
        Jobs.storeLogin(mEmail, "wrong", TOKEN);
        app().startService(new Intent(app(), UploadUpdateService.class).putExtra(ServiceMetadata.EXTRA_MERGED_FILENAME, merged));
        runNextService();
        assertFalse(server().purchases().contains(merged));
        ShadowAlarmManager.ScheduledAlarm retry = alarms().peekNextScheduledAlarm();
        assertTrue(retry.triggerAtTime > System.currentTimeMillis() + 25000);

        Jobs.storeLogin(mEmail, PASSWORD, TOKEN);
        retry.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restarted = runNextService();
        assertEquals(UploadUpdateService.class.getName(), restarted.getComponent().getClassName());
        assertTrue(server().purchases().contains(merged));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void pendingUploadFromHome() throws Exception {
        // HomeActivity keeps bChecker in a static field, which outlives earlier tests, so it is
        // reset to false by reflection to give every run the same starting value.
        Field checker = HomeActivity.class.getDeclaredField("bChecker");
        checker.setAccessible(true);
        checker.set(null, false);
        FTPRequestObject r = request(true);
        // The XML says the file was never uploaded, and lastUploaded 0 dates it long ago, so the
        // check treats it as pending.
        writeXml(r, 0, false);
        byte[] camera = Files.readAllBytes(new File(r.getUnmergedUrl()).toPath());
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(XMLCheckService.class.getName(), runNextService().getComponent().getClassName());
        // The check works on its own thread, so the upload intent appears only after a while, and
        // the test polls for it before running it.
        Jobs.waitFor("the upload", () -> shadowOf((Application) app()).peekNextStartedService() != null);
        runNextService();
        assertSent(r, camera);
        assertTrue(read(xml(r)).contains("<Uploaded>true</Uploaded>"));
        assertFalse(new File(r.getUnmergedUrl()).exists());

        // A second check on the now-uploaded file must delete both the merged picture and its XML,
        // again in the background, hence the wait.
        app().startService(new Intent(app(), XMLCheckService.class));
        runNextService();
        Jobs.waitFor("the check", () -> !new File(r.getMergedUrl()).exists() && !xml(r).exists());
    }

    @Test
    public void pendingCheckSendsOneFilePerPassByTheServersAnswer() throws Exception {
        // One service instance serves every pass, as a running service would.
        ServiceController<XMLCheckService> check = Robolectric.buildService(XMLCheckService.class).create();
        FTPRequestObject unknown = request(true);
        FTPRequestObject changed = request(true);
        // This file is uploaded and its server copy is then overwritten, so the server's copy no
        // longer matches the local file.
        upload(changed);
        Files.write(server().ftpFile(changed.getMergedFileName()).toPath(), "changed".getBytes());
        FTPRequestObject waiting = request(false);
        upload(waiting);
        FTPRequestObject waitingLong = request(false);
        upload(waitingLong);
        // The waiting file has a current timestamp, while waitingLong is six minutes older. Only
        // the older one, with unknown and changed, may be resent.
        long now = System.currentTimeMillis();
        writeXml(unknown, now, true);
        writeXml(changed, now, true);
        writeXml(waiting, now, true);
        writeXml(waitingLong, now - SIX_MINUTES, true);

        List<String> sent = new ArrayList<>();
        // Each pass sends exactly one file. The order is not asserted, so the three names are
        // compared as a set, and a fourth pass must find nothing left.
        for (int pass = 0; pass < 3; pass++) {
            List<String> one = pass(check);
            assertEquals(1, one.size());
            sent.addAll(one);
        }
        assertEquals(new HashSet<>(Arrays.asList(unknown.getMergedFileName(), changed.getMergedFileName(),
                waitingLong.getMergedFileName())), new HashSet<>(sent));
        assertTrue(pass(check).isEmpty());

        // Not-uploaded files also wait by timestamp. The one dated six minutes back is sent, and
        // the one dated now is held.
        FTPRequestObject notUploaded = request(true);
        writeXml(notUploaded, now - SIX_MINUTES, false);
        FTPRequestObject notUploadedNow = request(true);
        writeXml(notUploadedNow, now, false);
        assertEquals(Arrays.asList(notUploaded.getMergedFileName()), pass(check));
        assertTrue(pass(check).isEmpty());
    }

    @Test
    public void pendingCheckWithoutAnswerAndPurchaseReportWhileTheServerIsDown() throws Exception {
        ServiceController<XMLCheckService> check = Robolectric.buildService(XMLCheckService.class).create();
        FTPRequestObject recent = request(true);
        FTPRequestObject old = request(true);
        writeXml(recent, System.currentTimeMillis(), true);
        writeXml(old, System.currentTimeMillis() - SIX_MINUTES, true);
        // With the server stopped, the check gets no answer, yet the six-minute-old file is still
        // sent and the recent one is not. The purchase report schedules its own retry action.
        StandInServer.stop();
        try {
            assertEquals(Arrays.asList(old.getMergedFileName()), pass(check));
            assertTrue(pass(check).isEmpty());
            app().startService(new Intent(app(), UploadUpdateService.class).putExtra(ServiceMetadata.EXTRA_MERGED_FILENAME, "down.jpg"));
            runNextService();
            assertEquals(RetryUploadReceiver.ACTION_RETRY_UPDATE_UPLOAD,
                    shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        } finally {
            server();
        }
    }

    @Test
    public void pendingCheckTriesAFileAtMostTenTimes() throws Exception {
        // The XML is rewritten before every pass, so the file is always eligible, yet only 10 of
        // the 12 passes send it. The limit therefore counts tries across passes.
        ServiceController<XMLCheckService> check = Robolectric.buildService(XMLCheckService.class).create();
        FTPRequestObject r = request(true);
        int sent = 0;
        for (int pass = 0; pass < 12; pass++) {
            writeXml(r, 0, false);
            sent += pass(check).size();
        }
        assertEquals(10, sent);
    }

    @Test
    public void pendingCheckPassesOverAFileCutShort() throws Exception {
        ServiceController<XMLCheckService> check = Robolectric.buildService(XMLCheckService.class).create();
        FTPRequestObject r = request(true);
        writeXml(r, 0, false);
        String whole = read(xml(r));
        // The file is cut three characters into the root tag, so it ends in "<FT" and cannot be
        // parsed. The pass must still finish and send nothing.
        write(xml(r), whole.substring(0, whole.indexOf("<FTPData>") + 3));
        assertTrue(pass(check).isEmpty());
    }

    @Test
    public void uploadRetryWithoutARequestSendsNothing() {
        // A retry with no request object must neither send anything nor schedule another alarm.
        app().startService(new Intent(app(), UploadImageService.class).putExtra(ServiceMetadata.EXTRA_RETRY_UPLOAD, true));
        runNextService();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /** A merged picture in internal storage and (when asked) a camera picture in Pictures, as the camera leaves them. */
    private FTPRequestObject request(boolean withCamera) throws Exception {
        String merged = UUID.randomUUID() + ".jpg";
        String unmerged = UUID.randomUUID() + ".jpg";
        File mergedFile = new File(FileUtilities.getInternalStorageDire(app()), merged);
        File cameraFile = new File(FileUtilities.getPicturesStorageDir(), unmerged);
        // The contents include the file name, so every picture's bytes differ and assertSent
        // cannot match the wrong file.
        write(mergedFile, "merged " + merged);
        if (withCamera) {
            write(cameraFile, "camera " + unmerged);
        }
        CVEncrypt encrypt = new CVEncrypt(TOKEN);
        return new FTPRequestObject(merged, mergedFile.getPath(), unmerged, cameraFile.getPath(), 501,
                encrypt.encryptAsBase64(mEmail.getBytes()), encrypt.encryptAsBase64(PASSWORD.getBytes()));
    }

    private static void upload(FTPRequestObject r) {
        // Starts the upload and runs it at once, so it has finished when this returns.
        app().startService(new Intent(app(), UploadImageService.class).putExtra(ServiceMetadata.EXTRA_FTP_REQUEST_OBJECT, r));
        runNextService();
    }

    /** The upload XML in the shape BorderPreviewActivity and the services write it. */
    private static void writeXml(FTPRequestObject r, long lastUploaded, boolean uploaded) throws Exception {
        write(xml(r), "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><FTPData>"
                + "<MergedFilename>" + r.getMergedFileName() + "</MergedFilename><MergedUrl>" + r.getMergedUrl()
                + "</MergedUrl><UnmergedFilename>" + r.getUnmergedFileName() + "</UnmergedFilename><CameraUrl>"
                + r.getUnmergedUrl() + "</CameraUrl><BorderId>" + r.getBorderId() + "</BorderId><Email>" + r.getEmail()
                + "</Email><Password>" + r.getPassword() + "</Password><LastUploaded>" + lastUploaded
                + "</LastUploaded><Uploaded>" + uploaded + "</Uploaded></FTPData>");
    }

    /** Runs one pass of the check on the same service, waits for its thread and gives the merged names it sent. */
    private static List<String> pass(ServiceController<XMLCheckService> check) throws Exception {
        // The arguments are the start flags 0 and start id 1.
        check.startCommand(0, 1);
        // The check's worker is a thread class nested in XMLCheckService. Each one is joined for
        // up to 20 seconds and must have ended, so the intents read below are complete.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == XMLCheckService.class) {
                thread.join(20000);
                assertFalse("the check did not finish", thread.isAlive());
            }
        }
        List<String> sent = new ArrayList<>();
        Intent intent;
        // This drains every started service, so the next pass begins with an empty queue. Each
        // intent is expected to carry an FTPRequestObject.
        while ((intent = shadowOf((Application) app()).getNextStartedService()) != null) {
            FTPRequestObject r = intent.getParcelableExtra(ServiceMetadata.EXTRA_FTP_REQUEST_OBJECT);
            sent.add(r.getMergedFileName());
        }
        return sent;
    }

    private static void assertSent(FTPRequestObject r, byte[] camera) throws Exception {
        // The merged file stays on disk after upload, so it is compared directly. The camera file
        // is deleted, so its bytes come from the copy read before the upload.
        assertArrayEquals(Files.readAllBytes(new File(r.getMergedUrl()).toPath()),
                Files.readAllBytes(server().ftpFile(r.getMergedFileName()).toPath()));
        assertArrayEquals(camera, Files.readAllBytes(server().ftpFile(r.getUnmergedFileName()).toPath()));
    }

    private static Intent broadcast(String action) {
        // Returns the first broadcast with the action, in the order they were sent.
        for (Intent intent : shadowOf((Application) app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static File xml(FTPRequestObject r) {
        // Every "jpg" in the path is replaced, so a path such as .../abc.jpg maps to .../abc.xml
        // beside the picture.
        return new File(r.getMergedUrl().replace("jpg", "xml"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static void write(File file, String text) throws Exception {
        // The parent directories are created first, since internal storage and Pictures may not
        // exist yet in a fresh Robolectric environment.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }
}
