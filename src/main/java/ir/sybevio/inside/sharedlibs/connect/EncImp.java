package ir.sybevio.inside.sharedlibs.connect;

import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class EncImp {

    private static final byte[] DIGITS =
            {'0', '1', '2', '3', '4', '5',
                    '6', '7', '8', '9', 'a', 'b',
                    'c', 'd', 'e', 'f'};


    private static final byte[] com_iv_1_ = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] com_key_1_ = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final int ENC1_LEN = 64;



    public static byte[] createEnc(byte[] text, int len) {
        byte[] ret = null;
        try {
            MessageDigest enc = MessageDigest.getInstance("SHA-512");
            enc.update(text);
            byte[] key = enc.digest();

            ret = new byte[len];
            // Hex-encode the digest into len characters
            for (int i = 0, idx = 0; i < len; i += 2, ++idx) {
                ret[i] = DIGITS[(key[idx] & 0xF0) >>> 4];
                ret[i + 1] = DIGITS[(key[idx] & 0x0F)];
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    public static byte[] get1(byte[] orig) {
        byte[] ret = new byte[orig.length];
        for (int i = 0; i < orig.length; ++i) {
            if (i == 0) {
                ret[i] = (byte) (orig[i] ^ 1);
            } else {
                ret[i] = (byte) (orig[i] ^ (orig[i - 1] + 1));
            }
        }
        return createEnc(ret, 16);
    }

    public static String decryptNet(String text) {
        byte[] com_iv_1 = EncImp.get1(EncImp.com_iv_1_);
        byte[] com_key_1 = EncImp.get1(EncImp.com_key_1_);

        MCrypt mcrypt = new MCrypt(com_iv_1, com_key_1);
        String ret = null;
        /* Decrypt */
        try {
            String tmp = new String(mcrypt.decrypt(text));
            ret = new String(mcrypt.decrypt(tmp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String encryptNet(String text) {
        byte[] com_iv_1 = EncImp.get1(EncImp.com_iv_1_);
        byte[] com_key_1 = EncImp.get1(EncImp.com_key_1_);

        MCrypt mcrypt = new MCrypt(com_iv_1, com_key_1);
        String ret = null;
        try {
            String tmp = MCrypt.bytesToHex(mcrypt.encrypt(text));
            ret = MCrypt.bytesToHex(mcrypt.encrypt(tmp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String decrypt(String text, byte[] key) {
        byte[] com_iv_1 = EncImp.get1(EncImp.com_iv_1_);
        MCrypt mcrypt = new MCrypt(com_iv_1, key, true);
        String ret = null;
        try {
            byte[] decrypt = mcrypt.decrypt(text);
            ret = new String(decrypt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String encrypt(String text, byte[] key) {
        byte[] com_iv_1 = EncImp.get1(EncImp.com_iv_1_);
        MCrypt mcrypt = new MCrypt(com_iv_1, key, true);
        String ret = null;
        try {
            ret = MCrypt.bytesToHex(mcrypt.encrypt(text.getBytes()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @NonNull
    public static byte[] getKeyFromSalt(byte[] orig) {
        return getKeyFromSalt(orig, 47);
    }

    @NonNull
    public static byte[] getKeyFromSalt(@NonNull byte[] orig, int xorAdd) {
        byte[] ret = new byte[orig.length];
        char c;
        for (int i = 0; i < orig.length; ++i) {
            if (i == 0) {
                c = (char) (orig[i] ^ 1);
            } else {
                c = (char) (orig[i] ^ (orig[i - 1] + 1));
            }
            ret[i] = (byte) (c + xorAdd);
        }
        return ret;
    }

    public static String getToken() {
        return getToken("");
    }

    public static String getToken(String postfix) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return MD5.calculateMD5(String.valueOf(c.get(Calendar.YEAR))
                + String.valueOf(c.get(Calendar.DAY_OF_YEAR))
                + (postfix == null ? "" : postfix));
    }

    @NonNull
    public static byte[] charToBytesWithClearOrig(char[] chars) {
        CharBuffer charBuffer = CharBuffer.wrap(chars);
        ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(charBuffer);
        byte[] bytes = Arrays.copyOfRange(byteBuffer.array(),
                byteBuffer.position(), byteBuffer.limit());
        Arrays.fill(charBuffer.array(), '\u0000');
        Arrays.fill(byteBuffer.array(), (byte) 0);
        return bytes;
    }
}
