/*
 * Round-trips text through EncImp's keyed and network ciphers and compares its helpers with
 * digests that hex computes here. The checks cover key derivation from a salt, SHA-512 prefixes,
 * and MD5 tokens built from the UTC year and day.
 */
package ir.sybevio.inside.sharedlibs.connect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Encryption with a key and for the net, keys from salts, tokens. */
@RunWith(RobolectricTestRunner.class)
public class EncImpTest {

    private static String hex(String algorithm, byte[] data, int chars) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(data);
        // BigInteger(1, ...) keeps the digest positive, the format pads to two hex digits per
        // byte, and substring keeps the first chars characters.
        return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest)).substring(0, chars);
    }

    @Test
    public void roundTripsWithAKeyAndForTheNetButNotWithAnotherKey() {
        byte[] key = EncImp.getKeyFromSalt(new byte[]{1, 4, 5, 9, 14, 23, 37, 60, 97, 1, 98, 99, 1, 100, 101, 3});
        String text = "Hello, dictionary \u0633\u0644\u0627\u0645";
        String code = EncImp.encrypt(text, key);
        // Ciphertext is lowercase hex in whole groups of 32 characters, that is, 16-byte blocks.
        assertTrue(code.matches("([0-9a-f]{32})+"));
        assertEquals(text, EncImp.decrypt(code, key));
        // Decryption also accepts uppercase hex.
        assertEquals(text, EncImp.decrypt(code.toUpperCase(), key));
        byte[] other = key.clone();
        // Changing a single key byte must change both the decrypted text and the ciphertext.
        other[3]++;
        assertNotEquals(text, EncImp.decrypt(code, other));
        assertNotEquals(code, EncImp.encrypt(text, other));

        String net = EncImp.encryptNet(text);
        assertTrue(net.matches("([0-9a-f]{32})+"));
        // For the same text, the network form is more than twice as long as the keyed form.
        assertTrue(net.length() > 2 * code.length());
        assertEquals(text, EncImp.decryptNet(net));
        // Input that is not hex gives null rather than an exception.
        assertEquals(null, EncImp.decryptNet("not hex"));
    }

    @Test
    public void saltsKeysDigestsAndTokens() throws Exception {
        assertArrayEquals("024".getBytes(), EncImp.getKeyFromSalt(new byte[]{0, 2, 6}));
        // Passing 0 as the second argument gives a different key from the one-argument form for
        // the same salt.
        assertArrayEquals(new byte[]{1, 3, 5}, EncImp.getKeyFromSalt(new byte[]{0, 2, 6}, 0));

        byte[] text = "text".getBytes();
        // With ENC1_LEN, createEnc equals the first 64 hex characters of SHA-512 of its input.
        assertEquals(hex("SHA-512", text, 64), new String(EncImp.createEnc(text, EncImp.ENC1_LEN)));
        byte[] ones = new byte[13];
        Arrays.fill(ones, (byte) 1);
        // get1 of 13 zero bytes equals the first 16 hex characters of SHA-512 over 13 bytes of
        // value 1.
        assertEquals(hex("SHA-512", ones, 16), new String(EncImp.get1(new byte[13])));

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The UTC year followed by the unpadded day of the year, with no separator.
        String day = "" + c.get(Calendar.YEAR) + c.get(Calendar.DAY_OF_YEAR);
        assertEquals(hex("MD5", (day + "pid").getBytes(), 32), EncImp.getToken("pid"));
        // A null id gives the same token as the no-argument form, which is the MD5 of the day
        // alone.
        assertEquals(EncImp.getToken(), EncImp.getToken(null));
        assertEquals(hex("MD5", day.getBytes(), 32), EncImp.getToken());

        char[] secret = "k\u00e9y".toCharArray();
        // é becomes two bytes in UTF-8, and the source char array is overwritten afterwards.
        assertArrayEquals("k\u00e9y".getBytes("UTF-8"), EncImp.charToBytesWithClearOrig(secret));
        assertFalse(new String(secret).contains("k"));
    }
}
