/*
 * Adds a flashcard to the separate Leitner app through its content provider. insert sends the
 * front text, back text, deck id and a keycode to the "new" URI, then writes an optional sound
 * stream to the card URI the provider returns. It reports success only when that URI ends in a
 * numeric id greater than zero.
 */
package ir.sybevio.dolphinenglishdic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import ir.sybevio.inside.sharedlibs.connect.EncImp;
import ir.sybevio.inside.sharedlibs.resources.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LeitnerConnection {
    public static final String PROVIDER_NAME = "ir.sybevio.leitner";
    public static final String URL = "content://" + PROVIDER_NAME + "/";
    public static final String PATH_CARD = "card",
            PATH_CARD_INSERT = "new",
            PATH_DECKS_QUERY = "decks/list";
    public static final Uri NEW_CARD_URI = Uri.parse(URL + PATH_CARD_INSERT);
    /**
     * Keys the provider reads from the inserted ContentValues; renaming any of them breaks the
     * insert on the provider side.
     */
    private static final String INSERT_INPUT_FRONT = "front";
    private static final String INSERT_INPUT_BACK = "back";
    private static final String INSERT_INPUT_DECK_ID = "deckid";
    private static final String INSERT_INPUT_KEYCODE = "keycode";

    /**
     * Precondition: the caller hands over the sound stream, which this method closes on every path
     * except a null resolver.
     */
    public static boolean insert(ContentResolver cr, String deckId,
                                 String front,
                                 String back,
                                 InputStream sound) {
        //input fields
        ContentValues cv;
        cv = new ContentValues();
        // A null resolver returns false before anything is sent, and sound is left open for the
        // caller.
        if (cr == null) return false;
        cv.put(INSERT_INPUT_FRONT, front);
        cv.put(INSERT_INPUT_BACK, back);
        //hint=eg.: leitner deck id
        cv.put(INSERT_INPUT_DECK_ID, deckId);
        //keycode
        byte[] kgen = EncImp.getKeyFromSalt(EncImp.getToken().getBytes(), 50);
        cv.put(INSERT_INPUT_KEYCODE, kgen);
        //perform insert
        Uri cardUri = cr.insert(NEW_CARD_URI, cv);
        if (cardUri != null) {
            try {
                //extract id
                long id = Long.parseLong(cardUri.getLastPathSegment());
                //copy sound stream into row
                if (sound != null) {
                    OutputStream output = null;
                    try {
                        // The card URI is opened for writing to store the sound with the card; a
                        // failed copy is only printed and does not change the result.
                        output = cr.openOutputStream(cardUri);
                        Log.d(LeitnerConnection.class.getClass().getSimpleName(), "stream copied");
                        FileUtils.copyStreams(sound, output, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (output != null) {
                                output.flush();
                                output.close();
                            }
                            sound.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // An id of 0 or less counts as failure, even though the provider returned a URI.
                return id > 0;
            } catch (NumberFormatException e) {
                // not a numeric row id
            }
        }
        // Reached only without a usable URI or id, so the copy path never consumed sound.
        if (sound != null) {
            try {
                sound.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
