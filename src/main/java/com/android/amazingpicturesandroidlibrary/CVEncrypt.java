package com.android.amazingpicturesandroidlibrary;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what the app sends to its web services: AES-128/CBC/PKCS5 keyed with the first
 * 16 bytes of SHA-256(auth token), a random IV in front of the cipher text, the whole as
 * URL-safe Base64 without padding, since it travels inside URL paths.
 */
public class CVEncrypt {

    private final SecretKeySpec mKey;

    public CVEncrypt(String authToken) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((authToken == null ? "" : authToken).getBytes(StandardCharsets.UTF_8));
            // Only the first 16 of the 32 digest bytes are used, so the key is AES-128. A null
            // token is hashed as if it were empty.
            mKey = new SecretKeySpec(digest, 0, 16, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String encryptAsBase64(byte[] plain) {
        // A new random IV on every call, so the same input never encrypts the same way twice. The
        // receiver takes it from the first 16 bytes.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] body;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            body = cipher.doFinal(plain);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        // Example: 5 plain bytes pad to one 16-byte block, plus the 16-byte IV, make 32 bytes.
        // That is 43 Base64 characters without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
    }
}
