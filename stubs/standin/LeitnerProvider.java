// Stand-in for the Leitner flash-card app's content provider (authority ir.sybevio.leitner).
// Registered only by the runs that need it (Robolectric.setupContentProvider), never by the
// manifest. decks/list answers the decks added with addDeck (columns id, title); an insert at
// "new" stores a card (front, back, deckid, keycode) in an existing deck and answers
// content://ir.sybevio.leitner/card/<id>; opening that uri for writing writes the card's sound file.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeitnerProvider extends ContentProvider {

    public static final String AUTHORITY = "ir.sybevio.leitner";
    private static final int DECKS = 1, NEW_CARD = 2, CARD = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "decks/list", DECKS);
        MATCHER.addURI(AUTHORITY, "new", NEW_CARD);
        MATCHER.addURI(AUTHORITY, "card/#", CARD);
    }

    private final List<String[]> decks = new ArrayList<>();
    private final Map<Long, ContentValues> cards = new HashMap<>();
    private long lastId = 0;

    @Override
    public boolean onCreate() {
        return true;
    }

    public synchronized void addDeck(String id, String title) {
        decks.add(new String[]{id, title});
    }

    /** The stored card (front, back, deckid, keycode), or null. */
    public synchronized ContentValues getCard(long id) {
        return cards.containsKey(id) ? new ContentValues(cards.get(id)) : null;
    }

    /** Where the card's sound is (or would be) written. */
    public File getSoundFile(long id) {
        return new File(new File(getContext().getFilesDir(), "leitner"), "card_" + id + ".sound");
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        if (MATCHER.match(uri) != DECKS) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"id", "title"});
        for (String[] deck : decks) {
            cursor.addRow(deck);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != NEW_CARD || values == null) {
            return null;
        }
        String deckId = values.getAsString("deckid");
        boolean deckFound = false;
        for (String[] deck : decks) {
            deckFound |= deck[0].equals(deckId);
        }
        if (!deckFound) {
            return null;
        }
        ContentValues card = new ContentValues();
        card.put("front", values.getAsString("front"));
        card.put("back", values.getAsString("back"));
        card.put("deckid", deckId);
        card.put("keycode", values.getAsByteArray("keycode"));
        cards.put(++lastId, card);
        return Uri.parse("content://" + AUTHORITY + "/card/" + lastId);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = MATCHER.match(uri) == CARD ? Long.parseLong(uri.getLastPathSegment()) : -1;
        synchronized (this) {
            if (!cards.containsKey(id)) {
                throw new FileNotFoundException(uri.toString());
            }
        }
        File file = getSoundFile(id);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == CARD ? "vnd.android.cursor.item/vnd." + AUTHORITY + ".card" : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
