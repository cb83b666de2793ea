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

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String calculateMD5(String text) {
        if (text == null) return null;
        MessageDigest digest = newDigest();
        if (digest == null) return null;
        return toHex(digest.digest(text.getBytes(Charset.forName("UTF-8"))));
    }

    public static String calculateMD5(File file) {
        if (file == null) return null;
        MessageDigest digest = newDigest();
        if (digest == null) return null;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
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
            e.printStackTrace();
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] & 0xF0) >>> 4];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
    }
}
