/*
 * Hashes a string or a file's contents with MD5 and renders the 16-byte digest through
 * MCrypt.bytesToHex, which gives 32 lower-case hex characters. Each call gets its own
 * MessageDigest from newDigest, so calls share no state and may run on any thread.
 */
package ir.sybevio.inside.sharedlibs.connect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex characters. Both forms return null when the digest cannot be
 * computed (a missing or unreadable file, a null argument).
 */
public class MD5 {

    public static String calculateMD5(String text) {
        if (text == null) return null;
        // The text is encoded as UTF-8 explicitly, so the hash does not depend on the platform's
        // default charset.
        return MCrypt.bytesToHex(newDigest().digest(text.getBytes(Charset.forName("UTF-8"))));
    }

    public static String calculateMD5(File file) {
        if (file == null) return null;
        MessageDigest digest = newDigest();
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // The file is fed to one digest in blocks of up to 8192 bytes until read returns -1. A
            // 20000-byte file goes in as 8192, 8192 and 3616.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return MCrypt.bytesToHex(digest.digest());
        } catch (IOException e) {
            // A missing or unreadable file ends here, since FileNotFoundException is an
            // IOException, and the result is null.
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed on success and on failure. A failing close is only printed and
            // does not change the value already returned.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android platform provides MD5.
            throw new IllegalStateException(e);
        }
    }
}
