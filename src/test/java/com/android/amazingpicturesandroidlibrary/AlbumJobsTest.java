/*
 * Exercises the album screens under Robolectric. Each test stores a login through Jobs, builds
 * ThumbnailActivity, FullImageActivity or AddBarcodeActivity, runs the next started service with
 * Jobs.runNextService and polls with Jobs.waitFor until the views, toasts, broadcasts or server
 * state show the expected result. Photos and accounts come from StandInServer, either its built-in
 * account (seedLogin) or accounts and albums a test adds. The private helpers chain together:
 * openPhoto drives the grid to start FullImageActivity, menu waits for its options menu, and
 * installScanner plus scanned act as the external scanner app. Because of that, the scan tests
 * call installScanner before any scan menu action.
 */
package com.android.amazingpicturesandroidlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.android.amazingpicturesandroidlibrary.home.AddBarcodeActivity;
import com.android.amazingpicturesandroidlibrary.home.BordersActivity;
import com.android.amazingpicturesandroidlibrary.home.FullImageActivity;
import com.android.amazingpicturesandroidlibrary.home.SetUp;
import com.android.amazingpicturesandroidlibrary.home.ThumbnailActivity;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Runs on Robolectric, so lifecycles, menus, toasts, started activities and broadcasts are driven
 * and read through shadowOf rather than a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {

    /**
     * Token given to Jobs.storeLogin with most logins; the save test stores "swpe" instead and
     * expects the PhotoKey folder.
     */
    private static final String TOKEN = "apx";
    /**
     * Package of the scanner app that installScanner registers and that scanned checks each scan
     * intent is addressed to.
     */
    private static final String SCANNER = "com.google.zxing.client.android";
    /**
     * Toast text the camera-permission scan test waits for once the scanned barcode has been
     * added.
     */
    private static final String ADDED = "Barcode has been added to your account.";

    /**
     * Loads the album, then checks that a refresh with the server stopped keeps the grid, the
     * stored album and the session. It also checks that cells do not overlap, that thumbnails are
     * cached as tn plus id, and that a tap starts FullImageActivity on the tapped position.
     */
    @Test
    public void albumShowsThumbnailsAndOpensThePhoto() {
        seedLogin(TOKEN);
        ActivityController<ThumbnailActivity> shown = Robolectric.buildActivity(ThumbnailActivity.class).setup();
        ThumbnailActivity album = shown.get();
        // Robolectric records started services without running them, so the album fetch is run by
        // hand and the grid is then polled for its result.
        Jobs.runNextService();
        GridView grid = album.findViewById(R.id.thumbnail_grid);
        // Three cells is the album of the built-in account; openPhoto callers and the menu tests
        // rely on the same count.
        Jobs.waitFor("the grid", () -> grid.getChildCount() == 3);

        // a refresh while the server cannot be reached leaves the album as it was
        String stored = new AmazingPictureSettings(Jobs.app()).getAlbum();
        // The album JSON saved before the refresh is kept in stored so the failed reload below can
        // be shown to leave it unchanged.
        StandInServer.stop();
        try {
            shown.pause().resume();
            Jobs.runNextService();
        } finally {
            // Jobs.server() runs in finally so the later steps get a reachable server again even
            // if the refresh throws.
            Jobs.server();
        }
        Jobs.waitFor("the grid", () -> grid.getChildCount() == 3);
        // A lost connection must not count as refused credentials: the screen stays open and no
        // VERIFY_CREDENTIALS is sent, unlike the refused login in the next test.
        assertFalse(album.isFinishing());
        assertFalse(broadcasts().contains(SetUp.VERIFY_CREDENTIALS));
        assertEquals(stored, new AmazingPictureSettings(Jobs.app()).getAlbum());
        for (int i = 1; i < 3; i++) {
            // Each cell's right edge must not pass the next cell's left edge; with three cells
            // this checks pairs 0-1 and 1-2.
            assertTrue("cell " + i + " overlaps its neighbour", grid.getChildAt(i - 1).getRight() <= grid.getChildAt(i).getLeft());
        }
        assertTrue(new File(Jobs.app().getCacheDir(), "tn102").isFile());
        assertEquals(160, bitmapOf((ImageView) grid.getChildAt(1)).getWidth());
        // Clicks position 2 with id 2; the started intent must carry that position as EXTRA_ID.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent open = shadowOf(album).getNextStartedActivity();
        assertEquals(FullImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra(FullImageActivity.EXTRA_ID, -1));
    }

    /**
     * A refused password finishes the album and broadcasts VERIFY_CREDENTIALS, back broadcasts
     * GO_BACK, and log out broadcasts LOG_OUT, clears the stored credentials and album, and
     * finishes.
     */
    @Test
    public void albumRefusedBackAndLogOutTellSetUp() {
        Jobs.server();
        // A password the server does not accept, so the album fetch is refused.
        Jobs.storeLogin("nobody@example.com", "wrong", TOKEN);
        ThumbnailActivity refused = Robolectric.buildActivity(ThumbnailActivity.class).setup().get();
        Jobs.runNextService();
        assertTrue(refused.isFinishing());
        assertTrue(broadcasts().contains(SetUp.VERIFY_CREDENTIALS));

        seedLogin(TOKEN);
        ThumbnailActivity back = Robolectric.buildActivity(ThumbnailActivity.class).setup().get();
        back.onBackPressed();
        assertTrue(broadcasts().contains(SetUp.GO_BACK));

        ThumbnailActivity out = Robolectric.buildActivity(ThumbnailActivity.class).setup().get();
        Jobs.runNextService();
        // The album must be non-empty before logging out, or the empty-string check below would
        // pass without proving log out cleared it.
        assertFalse(new AmazingPictureSettings(Jobs.app()).getAlbum().isEmpty());
        // Checked before the click so the LOG_OUT found afterwards comes from the menu item and
        // not from an earlier step.
        assertFalse(broadcasts().contains(SetUp.LOG_OUT));
        shadowOf(out).clickMenuItem(R.id.action_log_out);
        assertTrue(broadcasts().contains(SetUp.LOG_OUT));
        AmazingPictureSettings stored = new AmazingPictureSettings(Jobs.app());
        // The five stored values joined together equal "" only if each one is empty.
        assertEquals("", stored.getUCVEmail() + stored.getUCVPassword() + stored.getCVEmail() + stored.getCVPassword()
                + stored.getAlbum());
        assertTrue(out.isFinishing());
    }

    /**
     * Opens position 1 of 3, checks its web-size picture is downloaded to ws102 and shown 640 wide
     * without the watermark, then swipes to position 2 and checks that page.
     */
    @Test
    public void fullImageShowsWebPicturesAndSwipes() throws Exception {
        seedLogin(TOKEN);
        // A 10 by 10 PNG is written as ws103 before the screen opens; the page for position 2
        // later shows a 10-pixel-wide bitmap, so that cached file is what gets shown.
        Bitmap small = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(Jobs.app().getCacheDir(), "ws103"))) {
            small.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FullImageActivity full = openPhoto(1, 3);
        ViewSwitcher page = loadedPage(full, 1);
        assertEquals(640, bitmapOf(page.findViewById(R.id.switchimageview)).getWidth());
        assertTrue(new File(Jobs.app().getCacheDir(), "ws102").isFile());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.switchwatermark).getVisibility());
        // The title is position plus one over the count: position 1 of 3 gives "2 of 3".
        assertEquals("2 of 3", full.getActionBar().getTitle());

        swipe(full);
        assertEquals(2, ((ViewPager) full.findViewById(R.id.pager)).getCurrentItem());
        Jobs.waitFor("the title", () -> "3 of 3".equals(full.getActionBar().getTitle()));
        // page still refers to the page swiped away from; off-centre it is scaled to 0.85, while
        // the newly current page below is at full scale 1.
        assertEquals(0.85f, page.getScaleX(), 0.01f);
        page = loadedPage(full, 2);
        assertEquals(1f, page.getScaleX(), 0.01f);
        assertEquals(10, bitmapOf(page.findViewById(R.id.switchimageview)).getWidth());
        assertEquals(View.VISIBLE, page.findViewById(R.id.switchwatermark).getVisibility());
    }

    /**
     * A photo whose takenDate is empty must still be listed: an album of that one photo shows one
     * cell.
     */
    @Test
    public void albumTakesAPhotoWithNoTakenDate() throws Exception {
        StandInServer server = Jobs.server();
        String email = "album-undated-" + System.nanoTime() + "@example.com";
        server.addAccount(email, "pw7");
        server.addPhoto("107", true, true);
        // a photo without a taken date: its TakenDate element comes empty
        Field taken = StandInServer.Photo.class.getField("takenDate");
        taken.setAccessible(true);
        taken.set(server.photo("107"), "");
        server.addToAlbum(email, "107");
        Jobs.storeLogin(email, "pw7", TOKEN);
        ThumbnailActivity album = Robolectric.buildActivity(ThumbnailActivity.class).setup().get();
        Jobs.runNextService();
        GridView grid = album.findViewById(R.id.thumbnail_grid);
        // The test passes only if the undated photo reaches the grid; otherwise the wait never
        // sees one cell.
        Jobs.waitFor("the grid", () -> grid.getChildCount() == 1);
    }

    /**
     * An album entry whose web-size path leads to a page on the picture host rather than a picture
     * must still finish loading, and nothing may be cached as ws109.
     */
    @Test
    public void fullImageShowsAnEmptyPageForDataThatIsNotAPicture() {
        seedLogin(TOKEN);
        // the picture host answers this photo's web size with a page, not a picture
        AmazingPictureSettings settings = new AmazingPictureSettings(Jobs.app());
        Gson gson = new Gson();
        // The stored album is a JSON list whose entries are themselves JSON strings of a ten-field
        // list; the id 109 is the fourth field and two fields hold the /help path.
        settings.setAlbum(gson.toJson(Collections.singletonList(gson.toJson(Arrays.asList(
                "none", "true", "true", "109", "none", "", "/help", "/help", StandInServer.PICTURE_HOST, "")))));
        settings.saveSettings();
        Intent open = new Intent(Jobs.app(), FullImageActivity.class)
                .putExtra(FullImageActivity.EXTRA_AMAZING_ITEM_LIST, "").putExtra(FullImageActivity.EXTRA_ID, 0);
        // loadedPage returns only once the page switches to its second child, which must happen
        // even though no picture came back.
        loadedPage(Robolectric.buildActivity(FullImageActivity.class, open).setup().get(), 0);
        assertFalse(new File(Jobs.app().getCacheDir(), "ws109").exists());
    }

    /**
     * Position 1 allows saving but not sharing and position 2 the reverse, so each menu item shows
     * only when the photo's rights allow it.
     */
    @Test
    public void menuShowsSaveAndShareOnlyByThePhotosRights() {
        seedLogin(TOKEN);
        Menu menu = menu(openPhoto(1, 3));
        assertTrue(menu.findItem(R.id.action_save).isVisible());
        assertFalse(menu.findItem(R.id.action_share).isVisible());
        menu = menu(openPhoto(2, 3));
        assertFalse(menu.findItem(R.id.action_save).isVisible());
        assertTrue(menu.findItem(R.id.action_share).isVisible());
    }

    @Test
    public void saveDownloadsIntoTheTokensFolderOnce() {
        // Token "swpe" is stored here and the saved file is expected under Pictures/PhotoKey, so
        // the target folder depends on the stored token.
        seedLogin("swpe");
        FullImageActivity full = openPhoto(0, 3);
        menu(full).performIdentifierAction(R.id.action_save, 0);
        Jobs.waitFor("the saved toast", () -> "The picture was saved.".equals(ShadowToast.getTextOfLatestToast()));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoKey/101.jpg");
        // Position 0 is photo 101; the file saved must decode to a picture 1024 pixels wide.
        assertEquals(1024, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        // A second save of the same photo finds the file present and answers with a toast instead
        // of writing again.
        menu(full).performIdentifierAction(R.id.action_save, 0);
        assertEquals("The file already exists.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheLinkAndReportsTheTarget() {
        StandInServer server = seedLogin(TOKEN);
        // A mail app with a Compose activity is installed and resolved for text/plain ACTION_SEND,
        // so the share submenu has exactly one target.
        PackageManager pm = Jobs.app().getPackageManager();
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        mail.applicationInfo.nonLocalizedLabel = "Mail";
        shadowOf(pm).installPackage(mail);
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = mail.packageName;
        target.activityInfo.name = "com.example.mail.Compose";
        target.activityInfo.applicationInfo = mail.applicationInfo;
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);

        FullImageActivity full = openPhoto(0, 3);
        Menu menu = menu(full);
        menu.performIdentifierAction(R.id.action_share, 0);
        // Picks the submenu item with id 0; the mail app is the only ACTION_SEND target
        // registered.
        menu.findItem(R.id.action_share).getSubMenu().performIdentifierAction(0, 0);
        Intent sent = shadowOf(full).getNextStartedActivity();
        assertEquals("com.example.mail.Compose", sent.getComponent().getClassName());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the photo's share link, then &shareid= and an id made at share time;
        // that id is cut out to build the expected report.
        String prefix = server.photo("101").shareLink() + "&shareid=";
        assertTrue(text, text.startsWith(prefix));
        // Fields joined by |: the event name, photo 101, 1, the share id, the target's label Mail
        // and MobileApp.
        String report = "ImageShared|101|1|" + text.substring(prefix.length()) + "|Mail|MobileApp";
        // The report reaches the server in the background, so its list is polled rather than
        // checked once.
        Jobs.waitFor("the share report", () -> server.shareReports().contains(report));
    }

    /**
     * Without the camera permission, scanning first asks for it; once it is granted, the scanned
     * code is added to the account's album.
     */
    @Test
    public void scanAsksForTheCameraThenAddsTheBarcode() throws Exception {
        installScanner();
        StandInServer server = Jobs.server();
        String email = "album-scan-" + System.nanoTime() + "@example.com";
        server.addAccount(email, "pw5");
        // The new account holds only photo 101, so openPhoto expects one cell; after the scan the
        // server's album must also hold 104.
        server.addToAlbum(email, "101");
        Jobs.storeLogin(email, "pw5", TOKEN);
        FullImageActivity full = openPhoto(0, 1);
        menu(full).performIdentifierAction(R.id.action_scan, 0);
        // Robolectric records the permission request and starts the system permission activity,
        // which the next assertion checks.
        ShadowActivity.PermissionsRequest asked = shadowOf(full).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(full).getNextStartedActivityForResult().intent.getAction());

        // The grant is recorded and the result delivered by hand, since Robolectric does not
        // answer permission requests itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        full.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // scanned answers the scanner started after the grant; the add itself runs in the service
        // started next.
        scanned(full, StandInServer.PHOTO_BARCODE_ONE);
        Jobs.runNextService();
        Jobs.waitFor("the added toast", () -> ADDED.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.album(email).contains("104"));
    }

    @Test
    public void scanOpensBordersAndToastsUnknownAndCancelledScans() throws Exception {
        installScanner();
        seedLogin(TOKEN);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FullImageActivity full = openPhoto(0, 3);
        menu(full).performIdentifierAction(R.id.action_scan, 0);
        // With the camera already granted no request is recorded and the scanner starts directly.
        assertNull(shadowOf(full).getLastRequestedPermission());
        // BORDER_SCAN is not added to the album; it starts BordersActivity with the scanned text
        // as an extra.
        scanned(full, StandInServer.BORDER_SCAN);
        Intent borders = shadowOf(full).getNextStartedActivity();
        assertEquals(BordersActivity.class.getName(), borders.getComponent().getClassName());
        assertEquals(StandInServer.BORDER_SCAN, borders.getStringExtra("com.android.amazingpicturesandroidlibrary.Home.extra.BORDER_SCAN"));

        menu(full).performIdentifierAction(R.id.action_scan, 0);
        // An unknown code goes through the add service and is refused by the server, giving the
        // try-again toast.
        scanned(full, "NO-SUCH-CODE");
        Jobs.runNextService();
        Jobs.waitFor("the refused toast", () -> "There was a problem adding the barcode. Try again later."
                .equals(ShadowToast.getTextOfLatestToast()));

        menu(full).performIdentifierAction(R.id.action_scan, 0);
        // Cancelling the scanner is answered at once with a toast; no service is run for it.
        shadowOf(full).receiveResult(shadowOf(full).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Scanning failed or was cancelled.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A scan answer that arrives while the full-image screen is stopped must not leave a dialog
     * showing when the screen comes back.
     */
    @Test
    public void scanAnswerEndsTheWaitAfterLeavingTheFullImage() throws Exception {
        installScanner();
        seedLogin(TOKEN);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The album is loaded first so the stored album exists; the full-image screen is then
        // opened straight from an intent on position 0.
        Robolectric.buildActivity(ThumbnailActivity.class).setup();
        Jobs.runNextService();
        Intent photo = new Intent(Jobs.app(), FullImageActivity.class)
                .putExtra(FullImageActivity.EXTRA_AMAZING_ITEM_LIST, "").putExtra(FullImageActivity.EXTRA_ID, 0);
        ActivityController<FullImageActivity> full = Robolectric.buildActivity(FullImageActivity.class, photo).setup();
        menu(full.get()).performIdentifierAction(R.id.action_scan, 0);
        scanned(full.get(), "NO-SUCH-CODE");
        // Stopped before the add service runs, so its answer comes back while the screen is not
        // visible.
        full.pause().stop();
        Jobs.runNextService();
        full.restart().resume();
        // getLatestDialog returns the most recently shown dialog, which after restart and resume
        // must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The barcode extra must survive a recreate and being left and returned to, and the activity
     * must still finish once the add answers.
     */
    @Test
    public void addBarcodeActivityKeepsItsBarcodeAndWaitsWhenTurnedOrLeft() {
        seedLogin(TOKEN);
        Intent intent = new Intent(Jobs.app(), AddBarcodeActivity.class)
                .putExtra("com.android.amazingpicturesandroidlibrary.extra.BARCODE", "NO-SUCH-CODE");
        // recreate() rebuilds the activity as on a configuration change, and the calls after it
        // leave, return and leave again.
        ActivityController<AddBarcodeActivity> add = Robolectric.buildActivity(AddBarcodeActivity.class, intent).setup().recreate();
        add.pause().stop().restart().resume().pause().stop();
        // The first service run's intent is not checked; the second returned intent must still
        // carry the barcode from the first extra.
        Jobs.runNextService();
        assertEquals("NO-SUCH-CODE", Jobs.runNextService().getStringExtra("com.android.amazingpicturesandroidlibrary.extra.BARCODE"));
        // The activity finishes when the answer arrives even though it is stopped at that point.
        Jobs.waitFor("the result", add.get()::isFinishing);
    }

    @Test
    public void addBarcodeActivityAddsThePhotosAndCloses() {
        StandInServer server = Jobs.server();
        String email = "album-add-" + System.nanoTime() + "@example.com";
        server.addAccount(email, "pw6");
        Jobs.storeLogin(email, "pw6", TOKEN);
        // PHOTO_BARCODE_TWO adds photos 105 and 106: both must appear in the stored album and 106
        // in the server's album for the account.
        AddBarcodeActivity add = addBarcode(StandInServer.PHOTO_BARCODE_TWO);
        assertEquals("The barcode was added to your album.", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        String album = new AmazingPictureSettings(Jobs.app()).getAlbum();
        // The album is passed as the message so a failure shows what was actually stored.
        assertTrue(album, album.contains("105") && album.contains("106"));
        assertTrue(server.album(email).contains("106"));
    }

    @Test
    public void addBarcodeActivitySaysAnUnknownBarcodeWasNotAdded() {
        seedLogin(TOKEN);
        AddBarcodeActivity add = addBarcode("NO-SUCH-CODE");
        assertEquals("The barcode could not be added.", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());

        // nor is one added while the server cannot be reached, and the screen is not left waiting
        StandInServer.stop();
        // With the server stopped the add must fail the same way as an unknown code, and
        // addBarcode's wait for isFinishing proves the screen is not left waiting.
        try {
            // Reset so the assertion cannot pass on the toast left from the first add.
            ShadowToast.reset();
            addBarcode(StandInServer.PHOTO_BARCODE_ONE);
            assertEquals("The barcode could not be added.", ShadowToast.getTextOfLatestToast());
        } finally {
            Jobs.server();
        }
    }

    /**
     * Gets the server from Jobs and stores its built-in account's login with the given token; the
     * server is returned so tests can read its state.
     */
    private static StandInServer seedLogin(String token) {
        StandInServer server = Jobs.server();
        Jobs.storeLogin(StandInServer.EMAIL, StandInServer.PASSWORD, token);
        return server;
    }

    /**
     * Actions of each broadcast the application has sent, in order; tests only check whether an
     * action is present.
     */
    private static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static Bitmap bitmapOf(ImageView view) {
        // Fails with ClassCastException if the view holds a drawable that is not a BitmapDrawable,
        // and NullPointerException if it holds none.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static Menu menu(Activity activity) {
        // The options menu is created after setup, so it is polled until the shadow reports one.
        Jobs.waitFor("the menu", () -> shadowOf(activity).getOptionsMenu() != null);
        return shadowOf(activity).getOptionsMenu();
    }

    /** Opens the album, taps the photo and brings up the full-image screen it starts, as the system would. */
    private static FullImageActivity openPhoto(int position, int count) {
        ActivityController<ThumbnailActivity> album = Robolectric.buildActivity(ThumbnailActivity.class).setup();
        Jobs.runNextService();
        GridView grid = album.get().findViewById(R.id.thumbnail_grid);
        // count must equal the album's size, or the wait never succeeds.
        Jobs.waitFor("the grid", () -> grid.getChildCount() == count);
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent intent = shadowOf(album.get()).getNextStartedActivity();
        // The album is paused before the full-image screen is set up and stopped after it, in the
        // order the system uses when one activity starts another.
        album.pause();
        FullImageActivity full = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
        album.stop();
        return full;
    }

    /**
     * Finds the pager child whose left edge is position times the pager width, where ViewPager
     * lays out that page, and waits until that ViewSwitcher shows child 1.
     */
    private static ViewSwitcher loadedPage(FullImageActivity full, int position) {
        ViewPager pager = full.findViewById(R.id.pager);
        // One-element array so the lambda can hand the found view back out.
        ViewSwitcher[] found = new ViewSwitcher[1];
        Jobs.waitFor("page " + position, () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                // While the width is 0 every page would satisfy position times width, so matching
                // waits until the pager is laid out.
                if (pager.getWidth() > 0 && child.getLeft() == position * pager.getWidth()) {
                    found[0] = (ViewSwitcher) child;
                }
            }
            return found[0] != null && found[0].getDisplayedChild() == 1;
        });
        return found[0];
    }

    /**
     * Drags from 80% to 20% of the width along the middle over 100 ms, far enough to the left that
     * ViewPager moves one page forward.
     */
    private static void swipe(FullImageActivity full) {
        View pager = full.findViewById(R.id.pager);
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float w = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.8f, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.5f, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.2f, y, 0));
    }

    /** The device's barcode scanner app, as the package manager knows it. */
    private static void installScanner() throws Exception {
        ComponentName scanner = new ComponentName(SCANNER, SCANNER + ".CaptureActivity");
        IntentFilter filter = new IntentFilter(SCANNER + ".SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers CaptureActivity with a SCAN filter in the DEFAULT category, so an intent for
        // that action resolves to the scanner package.
        shadowOf(Jobs.app().getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(Jobs.app().getPackageManager()).addIntentFilterForActivity(scanner, filter);
    }

    /** The scanner the app opened hands back the code. */
    private static void scanned(FullImageActivity full, String code) {
        // Takes the latest started-for-result intent, which must be addressed to the scanner, and
        // answers it with RESULT_OK and the code under SCAN_RESULT.
        ShadowActivity.IntentForResult scan = shadowOf(full).getNextStartedActivityForResult();
        assertEquals(SCANNER, scan.intent.getPackage());
        shadowOf(full).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    /** Starts AddBarcodeActivity as ScannerActivity does and runs the service it starts. */
    private static AddBarcodeActivity addBarcode(String code) {
        Intent intent = new Intent(Jobs.app(), AddBarcodeActivity.class)
                .putExtra("com.android.amazingpicturesandroidlibrary.extra.BARCODE", code);
        AddBarcodeActivity add = Robolectric.buildActivity(AddBarcodeActivity.class, intent).setup().get();
        // The service is run by hand, then the activity is polled until it finishes, so callers
        // can read its toast straight away.
        Jobs.runNextService();
        Jobs.waitFor("the result", add::isFinishing);
        return add;
    }
}
