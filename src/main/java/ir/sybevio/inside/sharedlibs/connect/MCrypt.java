package ir.sybevio.inside.sharedlibs.connect;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS5 padding. Cipher text travels as lower-case hex: encrypt returns the
 * raw bytes (bytesToHex turns them into text) and decrypt takes the hex text and returns the
 * plain bytes, so decrypt(bytesToHex(encrypt(x))) gives x back exactly.
 */
public class MCrypt {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final IvParameterSpec ivSpec;
    private final SecretKeySpec keySpec;
    private final Cipher cipher;

    /**
     * The iv must be 16 bytes and the key 16, 24 or 32 bytes; both are used as given.
     */
    public MCrypt(byte[] iv, byte[] key) {
        this(iv, key, false);
    }

    /**
     * With fitKey, a key of any other length is padded with zero bytes to the next AES key length
     * (16, 24 or 32), or cut at 32 bytes, so keys supplied by callers can be of any length.
     */
    public MCrypt(byte[] iv, byte[] key, boolean fitKey) {
        ivSpec = new IvParameterSpec(iv);
        keySpec = new SecretKeySpec(fitKey ? fitKey(key) : key, "AES");
        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] fitKey(byte[] key) {
        int len;
        if (key.length <= 16) {
            len = 16;
        } else if (key.length <= 24) {
            len = 24;
        } else {
            len = 32;
        }
        return key.length == len ? key : Arrays.copyOf(key, len);
    }

    public byte[] encrypt(String text) throws GeneralSecurityException {
        return encrypt(text.getBytes());
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(data);
    }

    /**
     * @param code cipher text as hex (either case; surrounding white space is ignored)
     */
    public byte[] decrypt(String code) throws GeneralSecurityException {
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(hexToBytes(code.trim()));
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = HEX[(data[i] & 0xF0) >>> 4];
            out[i * 2 + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }

    private static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("hex text of odd length");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex digit at " + (i * 2));
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
