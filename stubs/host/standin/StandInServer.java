// Stand-in for the app's outside services: the web service, the picture host, the border picture host (HTTPS),
// the FTP server and the help / pick-up web pages (the full-image help on HTTPS port 443). State lives in memory;
// answers are computed from it.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class StandInServer {

    public static final int HTTP_PORT = 8765;
    public static final int PICTURE_PORT = 80;
    public static final int HTTPS_PORT = 8766;
    public static final int HELP_PORT = 443;
    public static final int FTP_PORT = 8721;
    public static final String FTP_PASSIVE_PORTS = "8722-8730";
    public static final String FTP_SERVER = "localhost:" + FTP_PORT;
    public static final String BASE = "http://localhost:" + HTTP_PORT;
    public static final String PICTURE_HOST = "http://portal.example";
    public static final String BORDER_HOST = "https://localhost:" + HTTPS_PORT;
    public static final String HELP_HOST = "https://www.snapgallery.example";

    public static final String EMAIL = "ann@example.com";
    public static final String PASSWORD = "secret1";
    public static final String PHOTO_BARCODE_ONE = "AP-PHOTOS-0001";
    public static final String PHOTO_BARCODE_TWO = "AP-PHOTOS-0002";
    public static final String BORDER_CODE = "CVBORDER123";
    public static final String BORDER_SCAN = "http://portal.example/border?code=" + BORDER_CODE;

    /** Under Robolectric each sandbox loads its own copy of this class; a thread of this name marks the running one. */
    private static final String KEEPER = "standin-server";
    private static StandInServer sServer;
    private static Thread sKeeper;

    public static class Photo {
        public final String id;
        public final boolean isDownload;
        public final boolean isShare;
        public final int rgb;
        public final String takenDate;

        Photo(String id, boolean isDownload, boolean isShare, int rgb, String takenDate) {
            this.id = id;
            this.isDownload = isDownload;
            this.isShare = isShare;
            this.rgb = rgb;
            this.takenDate = takenDate;
        }

        public String thumbSize() { return "/photos/" + id + "/thumb.jpg"; }
        public String webSize() { return "/photos/" + id + "/web.jpg"; }
        public String downloadLink() { return PICTURE_HOST + "/photos/" + id + "/full.jpg"; }
        public String shareLink() { return PICTURE_HOST + "/share?photo=" + id; }
    }

    public static class Border {
        public final int id;
        public final String guid;
        public final String code;
        public final String price;
        public final String timeLimit;
        public final int rgb;

        Border(int id, String code, String price, String timeLimit, int rgb) {
            this.id = id;
            this.guid = UUID.nameUUIDFromBytes(("border" + id).getBytes()).toString();
            this.code = code;
            this.price = price;
            this.timeLimit = timeLimit;
            this.rgb = rgb;
        }

        public String vurl() { return BORDER_HOST + "/borders/" + id + "/v.png"; }
        public String hurl() { return BORDER_HOST + "/borders/" + id + "/h.png"; }
        public String pickUrl() { return BASE + "/pickup/" + code; }
    }

    public static class Upload {
        public final String email;
        public final String unmergedName;
        public final String mergedName;
        public final String borderId;
        public final String md5Unmerged;
        public final String md5Merged;
        public final String ftpLogin;
        public final String ftpPassword;
        public final File home;

        Upload(String email, String[] p, String ftpLogin, String ftpPassword, File home) {
            this.email = email;
            this.unmergedName = p[4];
            this.mergedName = p[5];
            this.borderId = p[6];
            this.md5Unmerged = p[7];
            this.md5Merged = p[8];
            this.ftpLogin = ftpLogin;
            this.ftpPassword = ftpPassword;
            this.home = home;
        }
    }

    final Map<String, String> accounts = new LinkedHashMap<>();
    final Map<String, List<String>> albums = new LinkedHashMap<>();
    final Map<String, Photo> photos = new LinkedHashMap<>();
    final Map<String, List<String>> barcodes = new LinkedHashMap<>();
    final Map<Integer, Border> borders = new LinkedHashMap<>();
    final List<Upload> uploads = new ArrayList<>();
    final List<String> purchases = new ArrayList<>();
    final List<String> shareReports = new ArrayList<>();
    /** The help site's pages by their Redirect.aspx topic (t): title and body. */
    final Map<String, String[]> helpPages = new LinkedHashMap<>();

    private final File mFtpRoot = new File(System.getProperty("standin.ftp.root", "target/ftp"));
    private UserManager mFtpUsers;
    private FtpServer mFtp;
    private final List<StandInHttp> mHttp = new ArrayList<>();
    private boolean mRunning;

    private StandInServer() {
        addAccount(EMAIL, PASSWORD);
        addPhoto("101", true, true);
        addPhoto("102", true, false);
        addPhoto("103", false, true);
        addPhoto("104", true, true);
        addPhoto("105", false, false);
        addPhoto("106", true, true);
        addToAlbum(EMAIL, "101");
        addToAlbum(EMAIL, "102");
        addToAlbum(EMAIL, "103");
        addBarcode(PHOTO_BARCODE_ONE, "104");
        addBarcode(PHOTO_BARCODE_TWO, "105", "106");
        addBorder(BORDER_CODE, 501, "4.99", "30");
        addBorder(BORDER_CODE, 502, "6.50", "45");
        helpPages.put("selectedhelp", new String[] {"Photo help",
                "<p>Pinch to zoom, swipe to the next photo.</p><p>Save and Share show for photos that allow them; "
                        + "Scan adds a photo barcode or opens the borders of a border barcode.</p>"});
    }

    public static synchronized StandInServer start() {
        if (sServer == null) {
            sServer = new StandInServer();
        }
        if (!sServer.mRunning) {
            for (Thread other : Thread.getAllStackTraces().keySet()) {
                if (other.getName().equals(KEEPER)) {
                    other.interrupt();
                    try {
                        other.join(10000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            sServer.open();
            sKeeper = new Thread(StandInServer::keep, KEEPER);
            sKeeper.setDaemon(true);
            sKeeper.start();
        }
        return sServer;
    }

    public static synchronized void stop() {
        if (sKeeper != null) {
            sKeeper.interrupt();
            sKeeper = null;
        }
        if (sServer != null && sServer.mRunning) {
            sServer.close();
        }
    }

    /** Lives while this copy runs; a start() from another copy interrupts it to free the ports. */
    private static void keep() {
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            synchronized (StandInServer.class) {
                if (sKeeper == Thread.currentThread()) {
                    sKeeper = null;
                    stop();
                }
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in server on " + BASE + ", " + PICTURE_HOST + ", " + BORDER_HOST + ", " + HELP_HOST + ", ftp " + FTP_SERVER);
        Thread.currentThread().join();
    }

    private void open() {
        try {
            String host = InetAddress.getByName("localhost").getHostAddress();
            for (int port : new int[] {HTTP_PORT, PICTURE_PORT, HTTPS_PORT, HELP_PORT}) {
                StandInHttp http = new StandInHttp(this, host, port);
                if (port == HTTPS_PORT || port == HELP_PORT) {
                    http.makeSecure(sslContext().getServerSocketFactory(), null);
                }
                http.start(StandInHttp.SOCKET_READ_TIMEOUT, true);
                mHttp.add(http);
            }

            PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
            users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
            mFtpUsers = users.createUserManager();
            for (Upload upload : uploads) {
                addFtpUser(upload);
            }
            DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
            data.setPassivePorts(FTP_PASSIVE_PORTS);
            data.setPassiveAddress(host);
            ListenerFactory listener = new ListenerFactory();
            listener.setServerAddress(host);
            listener.setPort(FTP_PORT);
            listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
            FtpServerFactory ftp = new FtpServerFactory();
            ftp.addListener("default", listener.createListener());
            ftp.setUserManager(mFtpUsers);
            // the app never logs out of its FTP sessions: allow any number of logins at once, not the default 10
            ConnectionConfigFactory connections = new ConnectionConfigFactory();
            connections.setMaxLogins(0);
            ftp.setConnectionConfig(connections.createConnectionConfig());
            FtpServer server = ftp.createServer();
            server.start();
            mFtp = server;
            mRunning = true;
        } catch (Exception e) {
            close();
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    private void close() {
        for (StandInHttp http : mHttp) {
            http.stop();
        }
        mHttp.clear();
        if (mFtp != null) {
            mFtp.stop();
            mFtp = null;
        }
        mRunning = false;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/localhost.jks"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void addFtpUser(Upload upload) throws Exception {
        upload.home.mkdirs();
        BaseUser user = new BaseUser();
        user.setName(upload.ftpLogin);
        user.setPassword(upload.ftpPassword);
        user.setHomeDirectory(upload.home.getAbsolutePath());
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
        mFtpUsers.save(user);
    }

    /** Records an upload request and gives it a fresh FTP user with its own home folder. */
    synchronized Upload newUpload(String email, String[] parts) throws Exception {
        String login = "upload" + (uploads.size() + 1);
        Upload upload = new Upload(email, parts, login, UUID.randomUUID().toString().substring(0, 8),
                new File(mFtpRoot, login + "-" + System.nanoTime()));
        addFtpUser(upload);
        uploads.add(upload);
        return upload;
    }

    synchronized boolean knows(String email, String password) {
        return email != null && password != null && password.equals(accounts.get(email));
    }

    // Set-up for tests

    public synchronized void addAccount(String email, String password) {
        accounts.put(email, password);
        albums.computeIfAbsent(email, e -> new ArrayList<>());
    }

    public synchronized void addPhoto(String photoId, boolean isDownload, boolean isShare) {
        int[] colours = {0xD03030, 0x30A040, 0x3050D0, 0xE09020, 0x9040B0, 0x20A0A0};
        int rgb = colours[photos.size() % colours.length];
        String taken = String.format("2017-06-%02d 10:%02d:00", 1 + photos.size() % 28, photos.size() % 60);
        photos.put(photoId, new Photo(photoId, isDownload, isShare, rgb, taken));
    }

    public synchronized void addToAlbum(String email, String photoId) {
        List<String> album = albums.computeIfAbsent(email, e -> new ArrayList<>());
        if (!album.contains(photoId)) {
            album.add(photoId);
        }
    }

    public synchronized void addBarcode(String code, String... photoIds) {
        barcodes.put(code, new ArrayList<>(Arrays.asList(photoIds)));
    }

    public synchronized void addBorder(String code, int overlayId, String price, String timeLimit) {
        int[] colours = {0x202080, 0x802020, 0x206020};
        borders.put(overlayId, new Border(overlayId, code, price, timeLimit, colours[borders.size() % colours.length]));
    }

    // Reading for tests

    public synchronized String passwordOf(String email) {
        return accounts.get(email);
    }

    public synchronized List<String> album(String email) {
        return new ArrayList<>(albums.getOrDefault(email, new ArrayList<>()));
    }

    public synchronized Photo photo(String photoId) {
        return photos.get(photoId);
    }

    public synchronized List<Border> borders(String code) {
        List<Border> list = new ArrayList<>();
        for (Border border : borders.values()) {
            if (border.code.equals(code)) {
                list.add(border);
            }
        }
        return list;
    }

    /** Merged file names of the purchases, in arrival order (both purchase forms). */
    public synchronized List<String> purchases() {
        return new ArrayList<>(purchases);
    }

    /** Share reports as the decrypted command: ImageShared|photoId|1|shareId|appName|MobileApp. */
    public synchronized List<String> shareReports() {
        return new ArrayList<>(shareReports);
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /** The file of that name received over FTP by any upload user (the latest upload first), or null. */
    public synchronized File ftpFile(String name) {
        for (int i = uploads.size() - 1; i >= 0; i--) {
            File file = new File(uploads.get(i).home, name);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }
}
