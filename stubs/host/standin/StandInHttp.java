// Stand-in for the app's web service, picture host, border picture host and help / pick-up pages: one NanoHTTPD
// listener per port, all answering every path from the StandInServer's state.
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import fi.iki.elonen.NanoHTTPD;

class StandInHttp extends NanoHTTPD {

    private final StandInServer mServer;

    StandInHttp(StandInServer server, String host, int port) {
        super(host, port);
        mServer = server;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (uri.startsWith("/service/")) {
                return service(uri.substring(9).split("/", -1));
            } else if (uri.startsWith("/overlay/")) {
                return overlay(uri.substring(9).split("/", -1));
            } else if (uri.startsWith("/upload/")) {
                return upload(uri.substring(8).split("/", -1));
            } else if (uri.equals("/help") || uri.equals("/help/")) {
                return page("Login help", "<p>Sign in with the email address and password of your account.</p>"
                        + "<p>Forgot the password? Tap \"Send password\" and it is mailed to you.</p>");
            } else if (uri.equals("/Redirect.aspx")) {
                return help(session.getParms().get("t"));
            } else if (uri.startsWith("/pickup/")) {
                return pickup(uri.substring(8));
            } else if (uri.startsWith("/photos/")) {
                return photo(uri.substring(8).split("/"));
            } else if (uri.startsWith("/borders/")) {
                return border(uri.substring(9).split("/"));
            }
            return notFound();
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    // webservice: E(email)/E(password)/AP Android/E(command)/TOKEN
    private Response service(String[] p) {
        if (p.length != 5) {
            return notFound();
        }
        String email = decrypt(p[0], p[4]);
        String password = decrypt(p[1], p[4]);
        String command = String.valueOf(decrypt(p[3], p[4]));
        synchronized (mServer) {
            boolean emailExists = email != null && mServer.accounts.containsKey(email);
            boolean known = mServer.knows(email, password);
            String exists = el("EmailExists", emailExists);
            if (command.equals("VerifyAccount")) {
                return xml(el("Success", known) + exists);
            } else if (command.equals("RegisterAccount")) {
                if (emailExists) {
                    return xml(el("Success", known) + exists);
                }
                boolean valid = email != null && email.contains("@") && password != null && !password.isEmpty();
                if (valid) {
                    mServer.addAccount(email, password);
                }
                return xml(el("Success", valid) + el("EmailExists", false));
            } else if (command.equals("SendEmailPassword")) {
                return xml(el("Success", emailExists) + exists);
            } else if (command.equals("GetAlbum") && known) {
                return xml(el("Success", true) + exists + album(email));
            } else if (command.startsWith("AddBarcode|") && known) {
                List<String> linked = mServer.barcodes.get(command.substring(11));
                if (linked == null) {
                    return xml(el("Success", false) + exists);
                }
                for (String photoId : linked) {
                    mServer.addToAlbum(email, photoId);
                }
                return xml(el("Success", true) + exists + album(email));
            } else if (command.startsWith("ImageShared|") && known) {
                mServer.shareReports.add(command);
                return xml(el("Success", true) + exists);
            }
            return xml(el("Success", false) + exists);
        }
    }

    private String album(String email) {
        StringBuilder items = new StringBuilder();
        for (String photoId : mServer.albums.get(email)) {
            StandInServer.Photo photo = mServer.photos.get(photoId);
            items.append("<Photo>")
                    .append(el("DownloadLink", photo.downloadLink()))
                    .append(el("IsDownload", photo.isDownload))
                    .append(el("IsShare", photo.isShare))
                    .append(el("PhotoID", photo.id))
                    .append(el("ShareLink", photo.shareLink()))
                    .append(el("TakenDate", photo.takenDate))
                    .append(el("ThumbSize", photo.thumbSize()))
                    .append(el("WebSize", photo.webSize()))
                    .append("</Photo>");
        }
        return "<Album>" + items + "</Album>";
    }

    // overlay: E(email)/E(password)/AP Android/GetMobileOverlay|code/TOKEN
    private Response overlay(String[] p) {
        if (p.length != 5 || !p[3].startsWith("GetMobileOverlay|")) {
            return notFound();
        }
        if (!mServer.knows(decrypt(p[0], p[4]), decrypt(p[1], p[4]))) {
            return xml(el("ErrorCode", 2));
        }
        List<StandInServer.Border> list = mServer.borders(p[3].substring(17));
        if (list.isEmpty()) {
            return xml(el("ErrorCode", 1));
        }
        StringBuilder items = new StringBuilder();
        for (StandInServer.Border border : list) {
            items.append("<Overlay>")
                    .append(el("HURL", border.hurl()))
                    .append(el("OverlayGuid", border.guid))
                    .append(el("OverlayID", border.id))
                    .append(el("Price", border.price))
                    .append(el("TimeLimit", border.timeLimit))
                    .append(el("VURL", border.vurl()))
                    .append(el("PickURL", border.pickUrl()))
                    .append("</Overlay>");
        }
        return xml(el("ErrorCode", 0) + "<Overlays>" + items + "</Overlays>");
    }

    // upload: email/password/android/upload/unmerged/merged/borderId/md5Unmerged/md5Merged/TOKEN
    //         email/password/android/verifyupload/unmerged/merged/TOKEN
    //         E(email)/E(password)/AP Android/purchase/E(merged)/TOKEN  or  E(email)/E(password)/android/purchase/merged/TOKEN
    private Response upload(String[] p) throws Exception {
        if (p.length < 6) {
            return notFound();
        }
        String token = p[p.length - 1];
        String email = decrypt(p[0], token);
        boolean known = mServer.knows(email, decrypt(p[1], token));
        if (p[3].equals("upload") && p.length == 10) {
            if (!known) {
                return xml(el("ErrorCode", 2));
            }
            StandInServer.Upload upload = mServer.newUpload(email, p);
            return xml(el("ErrorCode", 0) + el("FTPLogin", upload.ftpLogin) + el("FTPPass", upload.ftpPassword)
                    + el("FTPServer", StandInServer.FTP_SERVER)
                    + el("PickUpURL", StandInServer.BASE + "/pickup/" + upload.mergedName));
        } else if (p[3].equals("verifyupload") && p.length == 7) {
            return xml(el("UploadCheckResponse", uploadCheck(p[4], p[5])));
        } else if (p[3].equals("purchase") && p.length == 6) {
            String merged = p[2].equals("AP Android") ? decrypt(p[4], token) : p[4];
            if (!known || merged == null) {
                return xml(el("Success", false) + el("ErrorCode", 2));
            }
            synchronized (mServer) {
                mServer.purchases.add(merged);
            }
            return xml(el("Success", true) + el("ErrorCode", 0));
        }
        return notFound();
    }

    /** 0 both files arrived whole, 1 no such upload, 2 a file is still missing, 3 a file differs from its MD5. */
    private int uploadCheck(String unmerged, String merged) throws Exception {
        List<StandInServer.Upload> uploads = mServer.uploads();
        for (int i = uploads.size() - 1; i >= 0; i--) {
            StandInServer.Upload upload = uploads.get(i);
            if (upload.unmergedName.equals(unmerged) && upload.mergedName.equals(merged)) {
                int unmergedState = fileState(new File(upload.home, unmerged), upload.md5Unmerged);
                int mergedState = fileState(new File(upload.home, merged), upload.md5Merged);
                return unmergedState == 3 || mergedState == 3 ? 3 : Math.max(unmergedState, mergedState);
            }
        }
        return 1;
    }

    private static int fileState(File file, String md5) throws Exception {
        if (!file.isFile()) {
            return 2;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equalsIgnoreCase(md5) ? 0 : 3;
    }

    // help site: Redirect.aspx?a=TOKEN&t=topic&o=Android
    private Response help(String topic) {
        String[] help;
        synchronized (mServer) {
            help = topic == null ? null : mServer.helpPages.get(topic);
        }
        return help == null ? notFound() : page(help[0], help[1]);
    }

    private Response pickup(String name) {
        List<StandInServer.Border> list = mServer.borders(name);
        if (!list.isEmpty()) {
            StringBuilder rows = new StringBuilder();
            for (StandInServer.Border border : list) {
                rows.append("<li>Border ").append(border.id).append(": $").append(border.price)
                        .append(", ready within ").append(border.timeLimit).append(" minutes</li>");
            }
            return page("Pick-up " + escape(name), "<p>Prints for this event:</p><ul>" + rows + "</ul>");
        }
        for (StandInServer.Upload upload : mServer.uploads()) {
            if (upload.mergedName.equals(name)) {
                boolean received = uploadCheckQuietly(upload) == 0;
                boolean bought = mServer.purchases().contains(name);
                return page("Pick-up " + escape(name), "<p>Picture " + (received ? "received" : "not yet received")
                        + ". " + (bought ? "Your print is ordered: collect it at the counter." : "Not ordered yet.") + "</p>");
            }
        }
        return notFound();
    }

    private int uploadCheckQuietly(StandInServer.Upload upload) {
        try {
            return uploadCheck(upload.unmergedName, upload.mergedName);
        } catch (Exception e) {
            return 2;
        }
    }

    // picture host: photos/<id>/thumb.jpg | web.jpg | full.jpg
    private Response photo(String[] p) throws Exception {
        StandInServer.Photo photo = p.length == 2 ? mServer.photo(p[0]) : null;
        if (photo == null) {
            return notFound();
        }
        switch (p[1]) {
            case "thumb.jpg":
                return bytes("image/jpeg", Pictures.jpeg(photo.rgb, 160, 120));
            case "web.jpg":
                return bytes("image/jpeg", Pictures.jpeg(photo.rgb, 640, 480));
            case "full.jpg":
                return bytes("image/jpeg", Pictures.jpeg(photo.rgb, 1024, 768));
            default:
                return notFound();
        }
    }

    // border host: borders/<id>/v.png (tall) | h.png (wide)
    private Response border(String[] p) throws Exception {
        StandInServer.Border border;
        synchronized (mServer) {
            border = p.length == 2 && p[0].matches("\\d+") ? mServer.borders.get(Integer.valueOf(p[0])) : null;
        }
        if (border == null || !(p[1].equals("v.png") || p[1].equals("h.png"))) {
            return notFound();
        }
        boolean tall = p[1].equals("v.png");
        return bytes("image/png", Pictures.framePng(border.rgb, tall ? 1200 : 1800, tall ? 1800 : 1200));
    }

    /** Undoes the app's CVEncrypt: AES-128/CBC/PKCS5, key = first 16 bytes of SHA-256(token), IV in front. */
    static String decrypt(String base64, String token) {
        try {
            byte[] all = Base64.getUrlDecoder().decode(base64);
            byte[] key = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String el(String name, Object value) {
        return "<" + name + ">" + escape(String.valueOf(value)) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Response xml(String body) {
        return newFixedLengthResponse(Response.Status.OK, "text/xml",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><Response>" + body + "</Response>");
    }

    private static Response page(String title, String body) {
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML,
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                        + title + "</h1>" + body + "</body></html>");
    }

    private static Response bytes(String mime, byte[] data) {
        return newFixedLengthResponse(Response.Status.OK, mime, new ByteArrayInputStream(data), data.length);
    }

    private static Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }
}
