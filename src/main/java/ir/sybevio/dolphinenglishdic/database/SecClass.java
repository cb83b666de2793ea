/*
 * Derives a fixed-length byte key from seed bytes. getKey hashes the seed with MD5, then stretches
 * or cuts the 16-byte digest to the requested size, then mixes each byte with the byte before it.
 * The helpers are static and hold no state.
 */
package ir.sybevio.dolphinenglishdic.database;

import android.support.annotation.NonNull;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class SecClass {

    @NonNull
    public static byte[] splashKey(@NonNull byte[] inKey, int addon) {
        byte[] key = new byte[inKey.length];
        // Each output byte is the input byte XORed with the previous input byte plus one (1 for
        // the first byte), plus addon, cut to 8 bits. The previous byte is read from inKey, not
        // from the output. With inKey {5, 9} and addon 2: 5^1=4 gives 6, and 9^(5+1)=15 gives 17.
        for (int i = 0; i < inKey.length; i++) {
            char c;
            if (i == 0) {
                c = (char)(inKey[i] ^ 1);
            }else {
                c = (char)(inKey[i] ^ (inKey[i-1]+1) );
            }
            key[i] = (byte) (c + addon);
        }
        return key;
    }

    public static byte[] hashKey(@NonNull byte[] data) {
        MessageDigest digest;
        try {
            // Returns null when the platform has no MD5, and getKey then returns that null.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(SecClass.class.getSimpleName(), "Exception while getting digest", e);
            return null;
        }

        try {
            digest.update(data);
            return digest.digest();
        } catch (Exception e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        }
    }

    public static byte[] getFixedSize(@NonNull byte[] key,int size) {
        // A key that already has the requested length is returned as the same array.
        if (key.length != size) {
            if (key.length > size) {
                key = Arrays.copyOf(key, size);
            }else {
                // repeat the key until the requested size is filled
                byte[] result = new byte[size];
                int destPos = 0;
                int length;
                // Copies whole repeats of the key, then a final partial one: a 16-byte key with
                // size 40 copies 16, then 16, then 8 bytes.
                while (destPos < size) {
                    length = Math.min(key.length,size - destPos);
                    System.arraycopy(key, 0, result, destPos, length);
                    destPos += key.length;
                }
                key = result;
            }
        }
        return key;
    }

    @NonNull
    public static byte[] getKey(byte[] init,int size,int addon) {
        byte[] key = hashKey(init);
        if (key==null){
            return null;
        }else {
            key = getFixedSize(key,size);
            key = SecClass.splashKey(key, addon);
        }
        return key;
    }
}
