/*
 * Robolectric tests that drive the border workflow one screen at a time: the borders grid loaded
 * for a scan, the camera screen that captures and starts the combine service, the preview that
 * starts the upload and records a purchase, the pick-up page and the uploaded-photo page. Later
 * tests build their starting intent by replaying earlier steps through the helpers: borders() runs
 * GetOverlayService, cameraIntent() taps a grid cell and capture() taps the shutter and runs the
 * combine service. Services never run on their own here. A test takes the next started service
 * from the application shadow, runs it with Jobs.runNextService, then reads the activity the
 * screen started next. setUp seeds one account, a stored login, a rear camera 0 and a front camera
 * 1.
 */
package com.android.amazingpicturesandroidlibrary;

import static com.android.amazingpicturesandroidlibrary.Jobs.app;
import static com.android.amazingpicturesandroidlibrary.Jobs.runNextService;
import static com.android.amazingpicturesandroidlibrary.Jobs.server;
import static com.android.amazingpicturesandroidlibrary.home.BorderPreviewActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.amazingpicturesandroidlibrary.home.BorderPreviewActivity;
import com.android.amazingpicturesandroidlibrary.home.BordersActivity;
import com.android.amazingpicturesandroidlibrary.home.CVPreview;
import com.android.amazingpicturesandroidlibrary.home.CameraActivity2;
import com.android.amazingpicturesandroidlibrary.home.PhotoUploadedActivity;
import com.android.amazingpicturesandroidlibrary.home.ThumbnailActivity;
import com.android.amazingpicturesandroidlibrary.home.YesPleaseActivity;
import com.android.amazingpicturesandroidlibrary.models.FTPRequestObject;
import com.android.amazingpicturesandroidlibrary.models.MobileOverlay;
import com.android.amazingpicturesandroidlibrary.models.Orientation;
import com.android.amazingpicturesandroidlibrary.receivers.BorderReceiver;
import com.android.amazingpicturesandroidlibrary.service.CombineImageService;
import com.android.amazingpicturesandroidlibrary.service.GetOverlayService;
import com.android.amazingpicturesandroidlibrary.service.ServiceMetadata;
import com.android.amazingpicturesandroidlibrary.service.UploadImageService;
import com.android.amazingpicturesandroidlibrary.utils.FileUtilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceCamera;
import standin.StandInServer;

/**
 * DeviceCamera shadows Camera, so captured pictures come from its frame, whose left and right
 * halves (FRAME_LEFT, FRAME_RIGHT) let the assertions tell how a picture was turned or mirrored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class BorderJobsTest {

    private static final String EMAIL = "border@example.com";
    private static final String PASSWORD = "pw-border";
    /**
     * Stored as the auth token in setUp, and also the key source in decrypt(), so the two must
     * stay equal for the email and password checks in borderPreviewJob.
     */
    private static final String TOKEN = "token-border";
    /**
     * Prefix for the BORDER_SCAN and BORDERS extras that BordersActivity reads. The full keys are
     * built by concatenation because the tests use them as raw strings.
     */
    private static final String HOME = "com.android.amazingpicturesandroidlibrary.Home.extra.";
    /**
     * Prefix shared by the combine service's action and extra names, such as
     * action.FINISH_COMBINED_IMAGES and extra.CAMERA_URL.
     */
    private static final String COMBINED = "com.android.amazingpicturesandroidlibrary.Service.";

    @Before
    public void setUp() {
        server().addAccount(EMAIL, PASSWORD);
        // Screens and services read the login from settings, so without it they would find no
        // email, password or token.
        Jobs.storeLogin(EMAIL, PASSWORD, TOKEN);
        // Every camera gets orientation 90 from addCamera. One test adds a third camera and
        // empties the table at its end, and this setup fills it again before each test.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @Test
    public void bordersJob() {
        BordersActivity borders = borders(StandInServer.BORDER_SCAN);
        GridView grid = borders.findViewById(R.id.borders_grid);
        // The seeded scan yields exactly two overlays, with ids 501 and 502 in grid order.
        assertEquals(2, grid.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            MobileOverlay overlay = (MobileOverlay) grid.getAdapter().getItem(i);
            assertEquals(501 + i, overlay.getId());
            // Each overlay is cached twice: the vertical copy is 1200x1800 and the horizontal copy
            // swaps the sides to 1800x1200.
            assertSize(BitmapFactory.decodeFile(overlay.getVCacheLocation()), 1200, 1800);
            assertSize(BitmapFactory.decodeFile(overlay.getHCacheLocation()), 1800, 1200);
            // decoded at the power-of-two scale that keeps 70 px: 1200 / 16
            assertEquals(75, bitmap((ImageView) grid.getChildAt(i)).getWidth());
        }
        // The "no borders" view is hidden whenever the grid has items.
        assertEquals(View.GONE, borders.findViewById(R.id.borders_none).getVisibility());

        // Clicks the second cell, so the expected overlay id below is 501 + 1.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        Intent camera = next(borders, CameraActivity2.class);
        assertEquals(502, ((MobileOverlay) camera.getParcelableExtra(CameraActivity2.EXTRA_OVERLAY)).getId());
        assertEquals(StandInServer.BORDER_SCAN, camera.getStringExtra(CameraActivity2.EXTRA_BORDER_SCAN));
        assertEquals(2, camera.getParcelableArrayListExtra(CameraActivity2.EXTRA_BORDER_LIST).size());
        assertEquals(1, camera.getIntExtra(CameraActivity2.EXTRA_SELECTED_INDEX, -1));
        // The screen is not in landscape here, so the orientation is passed as the string
        // VERTICAL. The landscape test expects HORIZONTAL instead.
        assertEquals("VERTICAL", camera.getStringExtra(CameraActivity2.EXTRA_ORIENTATION));
        // The borders screen finishes after it starts the camera.
        assertTrue(borders.isFinishing());
    }

    @Test
    public void bordersOfAnUnknownCodeShowThatThereAreNone() {
        BordersActivity borders = borders("http://portal.example/border?code=CVBORDER-UNKNOWN");
        assertEquals(0, ((GridView) borders.findViewById(R.id.borders_grid)).getAdapter().getCount());
        assertEquals(View.VISIBLE, borders.findViewById(R.id.borders_none).getVisibility());
        // the server's error is passed on
        List<Intent> sent = system().getBroadcastIntents();
        // The overlay answer is the last broadcast sent, and it carries the error code instead of
        // overlays.
        Intent answer = sent.get(sent.size() - 1);
        assertEquals(ServiceMetadata.ACTION_SEND_OVERLAY, answer.getAction());
        assertEquals(GetOverlayService.ErrorCodes.SERVER_ERROR.toString(), answer.getStringExtra(ServiceMetadata.EXTRA_OVERLAY_ERROR_CODE));
    }

    @Test
    public void cameraJob() {
        // Opens the camera on the first border, id 501, whose vertical cache is 1200x1800.
        CameraActivity2 camera = open(cameraIntent(0));
        FrameLayout frame = camera.findViewById(R.id.camera_preview2);
        CVPreview preview = (CVPreview) frame.getChildAt(0);
        // The preview sits at child 0 and the border image at child 1, so the border is drawn over
        // the camera picture.
        ImageView border = (ImageView) frame.getChildAt(1);
        assertSize(bitmap(border), 1200, 1800);
        // the system creates the preview's surface
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks while it runs does
        // not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Shadow.extract yields the DeviceCamera shadow of the camera the preview holds, which
        // exposes preview state and display orientation.
        DeviceCamera device = Shadow.extract(preview.mCamera);
        assertTrue(device.isPreviewing());
        // The display orientation is the 90 degrees that addCamera gives every camera.
        assertEquals(90, device.getDisplayOrientation());

        tapCapture(camera);
        // peek leaves the intent queued, so runNextService can still run this same service later.
        Intent combine = system().peekNextStartedService();
        assertEquals(CombineImageService.class.getName(), combine.getComponent().getClassName());
        // the border fills the screen's height; the spare width is split into bars left and right
        int spare = (int) (border.getWidth() - border.getHeight() * 1200 / 1800.0);
        assertEquals(border.getWidth(), combine.getIntExtra("CONTROL_W", -1));
        assertEquals(border.getHeight(), combine.getIntExtra("CONTROL_H", -1));
        assertEquals(border.getWidth() - spare, combine.getIntExtra("CAMERA_W", -1));
        assertEquals(border.getHeight(), combine.getIntExtra("CAMERA_H", -1));
        assertEquals(spare / 2, combine.getIntExtra("CAMERA_X", -1));
        assertEquals(0, combine.getIntExtra("CAMERA_Y", -1));
        File picture = new File(combine.getStringExtra(COMBINED + "extra.CAMERA_URL"));
        assertEquals(FileUtilities.getPicturesStorageDir(), picture.getParentFile());
        // Width and height are swapped against the raw frame: the saved picture is FRAME_HEIGHT
        // wide and FRAME_WIDTH high, so it is turned a quarter relative to the device frame.
        assertSize(BitmapFactory.decodeFile(picture.getPath()), DeviceCamera.FRAME_HEIGHT, DeviceCamera.FRAME_WIDTH);

        // Runs CombineImageService and idles the looper so its finished broadcast reaches the
        // camera, which then starts the preview.
        runNextService();
        Intent next = next(camera, BorderPreviewActivity.class);
        File merged = new File(next.getStringExtra(EXTRA_MERGED_URL));
        // The merged picture goes to the app's files directory, while the unmerged capture stays
        // in the pictures directory.
        assertEquals(app().getFilesDir(), merged.getParentFile());
        assertEquals(merged.getName(), next.getStringExtra(EXTRA_MERGED_FILENAME));
        assertEquals(picture.getPath(), next.getStringExtra(EXTRA_UNMERGED_URL));
        assertEquals(picture.getName(), next.getStringExtra(EXTRA_UNMERGED_FILENAME));
        assertEquals("4.99", next.getStringExtra(EXTRA_PRICE));
        assertEquals(501, next.getIntExtra(EXTRA_BORDER_ID, 0));
        assertEquals(2, next.getParcelableArrayListExtra(EXTRA_BORDERS_LIST).size());
        assertEquals(Orientation.VERTICAL, Orientation.detachFrom(next));
        assertEquals(server().borders(StandInServer.BORDER_CODE).get(0).pickUrl(),
                next.getStringExtra(EXTRA_PICKUP_URL));
        // Border index 0 in portrait: the merged file is 1200x1800 in the first border's frame
        // colour.
        assertMerged(merged, 1200, 1800, 0);
    }

    @Test
    public void cameraIgnoresOtherFilesAndShowsACombiningFailure() {
        CameraActivity2 camera = open(cameraIntent(0));
        tapCapture(camera);
        // Claims a successful combine of files the camera never made, to show the screen matches
        // results by its own file names.
        app().sendBroadcast(new Intent(COMBINED + "action.FINISH_COMBINED_IMAGES")
                .putExtra(COMBINED + "extra.COMBINED_RESULT", true)
                .putExtra(COMBINED + "extra.CAMERA_URL", "/elsewhere/a.jpg")
                .putExtra(COMBINED + "extra.COMBINED_URL", "/elsewhere/b.jpg"));
        // Delivers the broadcast. Because the URLs are not the camera's own, nothing is started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(camera).getNextStartedActivity());

        // the border's cached picture is gone when the service runs
        Intent combine = system().peekNextStartedService();
        // Deleting the cached border makes the combine fail. The assertion also proves the file
        // existed.
        assertTrue(new File(combine.getStringExtra(COMBINED + "extra.BORDER_URL")).delete());
        runNextService();
        // The failure only shows a toast and starts no screen.
        assertEquals(app().getString(R.string.message_error_combining), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(camera).getNextStartedActivity());
        // the user can go on: the dialog is gone and the screen turns with the device again
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, camera.getRequestedOrientation());
        // No combined file is left behind after the failure.
        assertFalse(new File(combine.getStringExtra(COMBINED + "extra.COMBINED_URL")).exists());
    }

    @Test
    public void cameraSwitchesFrontAndRearAndCancelOrBackReturnToTheBorders() {
        // a second rear camera: only the first rear camera is opened, none is left held
        addCamera(2, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Index 1 picks the second border, so the later back intents must still carry the full
        // list of two.
        Intent intent = cameraIntent(1);
        CameraActivity2 camera = open(intent);
        // Camera 2 is also rear-facing, but the first rear camera, id 0, is the one opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        CVPreview preview = (CVPreview) ((FrameLayout) camera.findViewById(R.id.camera_preview2)).getChildAt(0);
        Camera rear = preview.mCamera;
        View switchButton = camera.findViewById(R.id.button_cameraswitch);
        switchButton.performClick();
        // The rear camera is released when switching, before the front camera (id 1) is opened.
        assertTrue(((ShadowCamera) Shadow.extract(rear)).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // the front camera's picture is mirrored: the frame's right half comes out on top
        tapCapture(camera);
        // get, not peek, takes the service off the queue, so it is inspected but never run.
        Bitmap picture = BitmapFactory.decodeFile(system().getNextStartedService().getStringExtra(COMBINED + "extra.CAMERA_URL"));
        // The centre column at a quarter of the height shows FRAME_RIGHT. assertMerged expects
        // FRAME_LEFT there for the rear camera, so this shows the mirroring.
        assertColor(DeviceCamera.FRAME_RIGHT, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 4));
        // A second switch returns to rear camera 0.
        switchButton.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        click(camera, R.string.action_cancel);
        Intent back = next(camera, BordersActivity.class);
        // Cancel leads back to the borders screen for the same scan.
        assertEquals(StandInServer.BORDER_SCAN, back.getStringExtra(HOME + "BORDER_SCAN"));
        assertTrue(camera.isFinishing());
        // given the list, the borders screen shows it without asking the server
        BordersActivity borders = start(BordersActivity.class, back);
        assertNull(system().getNextStartedService());
        assertEquals(2, ((GridView) borders.findViewById(R.id.borders_grid)).getAdapter().getCount());

        CameraActivity2 again = open(intent);
        // The back key behaves like cancel and also hands back the list of two borders.
        again.onBackPressed();
        back = next(again, BordersActivity.class);
        assertEquals(2, back.getParcelableArrayListExtra(HOME + "BORDERS").size());
        // Empties the shadow's static camera table, including the extra camera 2.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void cameraComesBackAfterAPauseWithoutAStop() {
        // as under a system dialog: the preview is built again
        CameraActivity2 camera = Robolectric.buildActivity(CameraActivity2.class, cameraIntent(0)).setup().pause().resume().get();
        // The preview is rebuilt, so child 0 is a CVPreview again.
        assertTrue(((FrameLayout) camera.findViewById(R.id.camera_preview2)).getChildAt(0) instanceof CVPreview);
    }

    @Test
    public void cameraWithoutABorderHasNoPreviewToSwitchOrTakeAPictureWith() {
        // An intent with no border extras, so the camera has no border and no preview to work
        // with.
        ActivityController<CameraActivity2> controller =
                Robolectric.buildActivity(CameraActivity2.class, new Intent(app(), CameraActivity2.class)).setup();
        View switchButton = controller.get().findViewById(R.id.button_cameraswitch);
        // Two switches and a capture must not fail without a camera, and no combine service may
        // start.
        switchButton.performClick();
        switchButton.performClick();
        tapCapture(controller.get());
        assertNull(system().getNextStartedService());
        // Runs the rest of the lifecycle to show teardown also copes without a preview.
        controller.pause().stop().destroy();
    }

    @Test
    public void cameraGivesABorderOfTheScreensShapeTheWholeView() {
        // At 400x600 the screen has the border's 2:3 shape. spare = 400 - 600*1200/1800 = 0, so
        // the camera fills the whole view with no bars. Pixels equal dp here, as the 400 and 600
        // expected below show.
        RuntimeEnvironment.setQualifiers("w400dp-h600dp");
        tapCapture(open(cameraIntent(0)));
        Intent combine = system().peekNextStartedService();
        assertEquals(600, combine.getIntExtra("CONTROL_H", -1));
        assertEquals(400, combine.getIntExtra("CONTROL_W", -1));
        assertEquals(600, combine.getIntExtra("CAMERA_H", -1));
        assertEquals(400, combine.getIntExtra("CAMERA_W", -1));
        assertEquals(0, combine.getIntExtra("CAMERA_Y", -1));
    }

    @Test
    public void combineJobMergesAWideBorderInLandscape() {
        // "+land" adds landscape to the current qualifiers, so the horizontal cache is used.
        RuntimeEnvironment.setQualifiers("+land");
        // The second border (index 1) in landscape gives a 1800x1200 merge in that border's
        // colour.
        Intent next = capture(open(cameraIntent(1)));
        assertEquals(Orientation.HORIZONTAL, Orientation.detachFrom(next));
        assertMerged(new File(next.getStringExtra(EXTRA_MERGED_URL)), 1800, 1200, 1);
    }

    @Test
    public void borderPreviewJob() throws Exception {
        Intent intent = capture(open(cameraIntent(0)));
        String mergedUrl = intent.getStringExtra(EXTRA_MERGED_URL);
        String merged = intent.getStringExtra(EXTRA_MERGED_FILENAME);
        String unmerged = intent.getStringExtra(EXTRA_UNMERGED_FILENAME);
        // Starting the preview with the camera's intent writes the XML and starts the upload.
        BorderPreviewActivity preview = start(BorderPreviewActivity.class, intent);
        // With the token from setUp the price is shown in dollars with two decimals.
        assertEquals("$4.99", ((TextView) preview.findViewById(R.id.txt_price)).getText().toString());
        assertSize(bitmap((ImageView) preview.findViewById(R.id.image_preview)), 1200, 1800);

        // The XML sits beside the merged picture, with the same name and .xml in place of .jpg.
        String xml = new String(Files.readAllBytes(new File(mergedUrl.replace(".jpg", ".xml")).toPath()), StandardCharsets.UTF_8);
        // The three fields must appear in this exact order with nothing between them.
        assertTrue(xml, xml.contains("<MergedFilename>" + merged + "</MergedFilename><MergedUrl>" + mergedUrl + "</MergedUrl>"
                + "<UnmergedFilename>" + unmerged + "</UnmergedFilename>"));
        assertTrue(xml, xml.contains("<BorderId>501</BorderId>"));
        Intent upload = system().getNextStartedService();
        assertEquals(UploadImageService.class.getName(), upload.getComponent().getClassName());
        FTPRequestObject request = upload.getParcelableExtra(ServiceMetadata.EXTRA_FTP_REQUEST_OBJECT);
        assertEquals(merged, request.getMergedFileName());
        assertEquals(mergedUrl, request.getMergedUrl());
        assertEquals(unmerged, request.getUnmergedFileName());
        assertEquals(intent.getStringExtra(EXTRA_UNMERGED_URL), request.getUnmergedUrl());
        assertEquals(501, (int) request.getBorderId());
        // Email and password travel encrypted with a key derived from the stored token, so
        // decrypt() must give back the plain values.
        assertEquals(EMAIL, decrypt(request.getEmail()));
        assertEquals(PASSWORD, decrypt(request.getPassword()));

        click(preview, R.string.action_yes);
        // The purchase reaches the server asynchronously, so the test polls until the server lists
        // the merged filename.
        Jobs.waitFor("the purchase", () -> server().purchases().contains(merged));
        Intent yes = next(preview, YesPleaseActivity.class);
        // The pick-up URL and border list are carried on to the pick-up page.
        assertEquals(intent.getStringExtra(EXTRA_PICKUP_URL), yes.getStringExtra(YesPleaseActivity.EXTRA_PICK_UP_URL));
        assertEquals(mergedUrl, yes.getStringExtra(YesPleaseActivity.EXTRA_MERGED_URL));
        assertEquals(2, yes.getParcelableArrayListExtra(YesPleaseActivity.EXTRA_BORDERS_LIST).size());
    }

    @Test
    public void borderPreviewShowsWonForItsTokenAndWaitsForThePickUpUrl() {
        // A different stored token changes how the price is shown.
        Jobs.storeLogin(EMAIL, PASSWORD, "AUTH_TOKEN_PLACEHOLDER");
        // a border id without the pictures' files: nothing to upload
        BorderPreviewActivity preview = start(BorderPreviewActivity.class,
                new Intent(app(), BorderPreviewActivity.class).putExtra(EXTRA_PRICE, "4.99").putExtra(EXTRA_BORDER_ID, 501));
        // The same 4.99 is shown as the won sign followed by 5, with no decimals.
        assertEquals("\u20a95", ((TextView) preview.findViewById(R.id.txt_price)).getText().toString());
        // Without the picture files there is nothing to upload, so no service starts.
        assertNull(system().getNextStartedService());

        click(preview, R.string.action_yes);
        // With no pick-up URL known, Yes only shows a please-wait toast and stays on this screen.
        assertEquals(app().getString(R.string.message_please_wait), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(preview).getNextStartedActivity());
    }

    @Test
    public void pickUpPageJob() {
        BorderPreviewActivity preview = start(BorderPreviewActivity.class, capture(open(cameraIntent(0))));
        click(preview, R.string.action_yes);
        Intent yes = shadowOf(preview).getNextStartedActivity();
        YesPleaseActivity page = start(YesPleaseActivity.class, yes);
        WebView web = page.findViewById(R.id.web_pickUp);
        // The pick-up page loads the URL it was given into its web view.
        assertEquals(yes.getStringExtra(YesPleaseActivity.EXTRA_PICK_UP_URL), shadowOf(web).getLastLoadedUrl());

        click(page, R.string.action_next);
        Intent uploaded = next(page, PhotoUploadedActivity.class);
        assertEquals(yes.getStringExtra(YesPleaseActivity.EXTRA_MERGED_URL), uploaded.getStringExtra(PhotoUploadedActivity.EXTRA_MERGED_URL));
        // The scan and border list are kept, so the uploaded page can offer a new photo.
        assertEquals(StandInServer.BORDER_SCAN, uploaded.getStringExtra(PhotoUploadedActivity.EXTRA_BORDER_SCAN));
        assertEquals(2, uploaded.getParcelableArrayListExtra(PhotoUploadedActivity.EXTRA_BORDERS_LIST).size());
    }

    @Test
    public void photoUploadedJob() {
        BorderPreviewActivity preview = start(BorderPreviewActivity.class, capture(open(cameraIntent(0))));
        // No skips the pick-up page and goes straight to the uploaded page.
        click(preview, R.string.action_no);
        Intent intent = next(preview, PhotoUploadedActivity.class);
        PhotoUploadedActivity uploaded = start(PhotoUploadedActivity.class, intent);
        assertSize(bitmap((ImageView) uploaded.findViewById(R.id.merged_thumbnail)), 1200, 1800);

        // A new photo returns to the borders screen with the same scan and list.
        click(uploaded, R.string.action_new_photo);
        Intent borders = next(uploaded, BordersActivity.class);
        assertEquals(StandInServer.BORDER_SCAN, borders.getStringExtra(HOME + "BORDER_SCAN"));
        assertEquals(2, borders.getParcelableArrayListExtra(HOME + "BORDERS").size());

        // A fresh page from the same intent, so the removal below acts on an untouched list.
        uploaded = start(PhotoUploadedActivity.class, intent);
        // a border's time runs out while the page is open
        removeBorder(intent.<MobileOverlay>getParcelableArrayListExtra(PhotoUploadedActivity.EXTRA_BORDERS_LIST).get(0));
        // The page announces the removal in a toast.
        assertEquals("4.99 border is being removed.", ShadowToast.getTextOfLatestToast());
        click(uploaded, R.string.action_my_album);
        next(uploaded, ThumbnailActivity.class);
        // The album button opens ThumbnailActivity and finishes this page.
        assertTrue(uploaded.isFinishing());
    }

    @Test
    public void photoUploadedWithNoBorderLeftGoesToTheAlbum() {
        // An empty border list: a new photo is refused with the time-limit toast and the album
        // opens instead.
        Intent intent = new Intent(app(), PhotoUploadedActivity.class)
                .putExtra(PhotoUploadedActivity.EXTRA_MERGED_URL, new File(app().getFilesDir(), "m.jpg").getPath())
                .putParcelableArrayListExtra(PhotoUploadedActivity.EXTRA_BORDERS_LIST, new ArrayList<MobileOverlay>());
        PhotoUploadedActivity uploaded = start(PhotoUploadedActivity.class, intent);
        click(uploaded, R.string.action_new_photo);
        assertEquals(app().getString(R.string.message_time_limit_border), ShadowToast.getTextOfLatestToast());
        next(uploaded, ThumbnailActivity.class);

        // the second border was chosen, and only one is left
        ArrayList<MobileOverlay> one = new ArrayList<>();
        one.add(new MobileOverlay());
        // A selected index of 1 points past the last entry of the one-item list, and the page goes
        // to the album.
        uploaded = start(PhotoUploadedActivity.class, new Intent(intent)
                .putParcelableArrayListExtra(PhotoUploadedActivity.EXTRA_BORDERS_LIST, one).putExtra(PhotoUploadedActivity.EXTRA_SELECTED_INDEX, 1));
        click(uploaded, R.string.action_new_photo);
        next(uploaded, ThumbnailActivity.class);

        // no list given
        uploaded = start(PhotoUploadedActivity.class, new Intent(app(), PhotoUploadedActivity.class)
                .putExtra(PhotoUploadedActivity.EXTRA_MERGED_URL, intent.getStringExtra(PhotoUploadedActivity.EXTRA_MERGED_URL)));
        // A removal broadcast must not fail when the page was given no list.
        removeBorder(new MobileOverlay());
        click(uploaded, R.string.action_new_photo);
        next(uploaded, ThumbnailActivity.class);
    }

    /**
     * The application shadow records broadcasts sent and services started, which the tests read
     * back.
     */
    private static ShadowApplication system() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Sends the removal broadcast and idles the main looper, so receivers have run before the
     * caller checks the toast.
     */
    private static void removeBorder(MobileOverlay overlay) {
        app().sendBroadcast(new Intent(BorderReceiver.ACTION_REMOVE_BORDER).putExtra(BorderReceiver.ACTION_UPDATE_DATA, true)
                .putExtra(BorderReceiver.EXTRA_MOBILE_OVERLAY, overlay));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The borders screen of a scan, after the system has run the GetOverlayService it started. */
    private static BordersActivity borders(String scan) {
        Intent intent = new Intent(app(), BordersActivity.class).putExtra(HOME + "BORDER_SCAN", scan);
        BordersActivity borders = start(BordersActivity.class, intent);
        // Runs the GetOverlayService the screen started, so the grid is filled before the screen
        // is returned.
        runNextService();
        return borders;
    }

    /** What a tap on a border of the seeded scan starts. */
    private static Intent cameraIntent(int index) {
        // Each call builds a new borders screen and runs the overlay service again.
        BordersActivity borders = borders(StandInServer.BORDER_SCAN);
        GridView grid = borders.findViewById(R.id.borders_grid);
        grid.performItemClick(grid.getChildAt(index), index, grid.getItemIdAtPosition(index));
        // The intent the tap started, carrying the overlay, scan, list, index and orientation.
        return shadowOf(borders).getNextStartedActivity();
    }

    private static CameraActivity2 open(Intent intent) {
        CameraActivity2 camera = start(CameraActivity2.class, intent);
        // Runs work the activity posted to the main looper during setup, so views added afterwards
        // are present.
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    private static void tapCapture(CameraActivity2 camera) {
        // the camera ignores a tap within a second of the last one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        camera.findViewById(R.id.button_capture).performClick();
    }

    /** Takes a picture, lets the system run the combine service, and gives what the camera starts next. */
    private static Intent capture(CameraActivity2 camera) {
        tapCapture(camera);
        runNextService();
        // Returns null if the camera started no activity, for example when combining failed.
        return shadowOf(camera).getNextStartedActivity();
    }

    private static void click(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Finds views by their visible text from a string resource and clicks the first match. It
        // throws when none is found.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // Takes the next started activity off the queue. The call fails with a
        // NullPointerException when none was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Bitmap bitmap(ImageView view) {
        // Assumes the view holds a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static void assertSize(Bitmap bitmap, int width, int height) {
        // Compares "WxH" strings, so a failure message shows both sides of each size.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** The merged picture and preview.cv beside it: the border's frame on top, the camera's picture inside. */
    private static void assertMerged(File merged, int width, int height, int border) {
        // Adds full alpha to the border's rgb, because assertColor ignores alpha.
        int frame = 0xFF000000 | server().borders(StandInServer.BORDER_CODE).get(border).rgb;
        // preview.cv lies in the same directory as the merged picture and must match it.
        for (File file : new File[] {merged, new File(merged.getParentFile(), "preview.cv")}) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            assertSize(bitmap, width, height);
            // Points 30 px in from two opposite corners lie on the border's frame.
            assertColor(frame, bitmap.getPixel(30, 30));
            assertColor(frame, bitmap.getPixel(width - 30, height - 30));
            // the camera frame's left half stays left, or comes out on top of a portrait picture
            assertColor(DeviceCamera.FRAME_LEFT, bitmap.getPixel(width / 4, height / 4));
            assertColor(DeviceCamera.FRAME_RIGHT, bitmap.getPixel(width * 3 / 4, height * 3 / 4));
        }
    }

    private static void assertColor(int expected, int actual) {
        // Checks the blue, green and red bytes (shifts 0, 8, 16) and ignores alpha. For example,
        // 0xFF102030 against 0xFF0A2A30 gives differences of 0, 10 and 6, all under 12, so it
        // passes.
        for (int shift = 0; shift < 24; shift += 8) {
            int difference = Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF));
            assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), difference < 12);
        }
    }

    private static String decrypt(String base64) throws Exception {
        // The decoded bytes hold a 16-byte IV followed by the ciphertext. The key is the first 16
        // bytes of SHA-256 of TOKEN, which makes this AES-128 in CBC mode with PKCS5 padding.
        byte[] all = Base64.getUrlDecoder().decode(base64);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(TOKEN.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(all, 0, 16));
        return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }
}
