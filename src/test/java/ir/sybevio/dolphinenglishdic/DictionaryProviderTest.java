/*
 * Robolectric tests of DictionaryProvider as another app uses it. setUp registers the provider
 * under its authority and turns the provider's static key field into the cipher key with
 * EncImp.getKeyFromSalt. With it, ask puts the encrypted word in the query path and flattens the
 * cursor into "word|language" strings. The tests cover answers from both dictionaries and their
 * order, the {notfound} and {dicerror} marker rows, Realms left open, and the paths or words that
 * give a null cursor.
 */
package ir.sybevio.dolphinenglishdic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.realm.internal.SharedRealm;
import ir.sybevio.inside.sharedlibs.connect.EncImp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Another app asks the dictionary provider for a word, encrypted under the provider's key. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryProviderTest {

    private Context context;
    private ContentResolver resolver;
    private byte[] key;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(DictionaryProvider.class, DictionaryProvider.PROVIDER_NAME);
        resolver = context.getContentResolver();
        // The field is read with get(null), which works because it is static, and it is passed to
        // getKeyFromSalt as the salt.
        Field salt = DictionaryProvider.class.getDeclaredField("key");
        salt.setAccessible(true);
        key = EncImp.getKeyFromSalt((byte[]) salt.get(null));
    }

    private List<String> ask(String word) {
        // The word, encrypted under the derived key, becomes the last path segment of the provider
        // URL.
        Cursor cursor = resolver.query(Uri.parse(DictionaryProvider.URL + "/" + EncImp.encrypt(word, key)),
                null, null, null, null);
        List<String> rows = new ArrayList<String>();
        while (cursor.moveToNext()) {
            String found = cursor.getString(cursor.getColumnIndexOrThrow("word"));
            String language = cursor.getString(cursor.getColumnIndexOrThrow("language"));
            rows.add(found + "|" + language);
            // Marker rows such as {notfound} and {dicerror} carry no real header or definition, so
            // only real rows are checked. The check needs each definition to contain "meaning of "
            // plus its language, which is how these tests write them.
            if (!found.startsWith("{")) {
                assertTrue(cursor.getString(cursor.getColumnIndexOrThrow("header")).contains(found));
                assertTrue(cursor.getString(cursor.getColumnIndexOrThrow("definition")).contains("meaning of " + language));
            }
        }
        cursor.close();
        return rows;
    }

    @Test
    public void answersFromBothDictionariesPersianFirstOrNotFoundOrDicError() throws Exception {
        // Before any dictionary file exists, the provider answers with one {dicerror} row.
        assertEquals("[{dicerror}|{dicerror}]", ask("apple").toString());

        TestDictionaries.write(context, 0,
                TestDictionaries.item(1, "apple", "noun", "a1", "b1", "meaning of ENGLISH_OXFORD"),
                TestDictionaries.item(2, "book", "noun", "a2", "b2", "meaning of ENGLISH_OXFORD"));
        TestDictionaries.write(context, 1,
                TestDictionaries.item(1, "apple", "noun", "a1", "b1", "meaning of PERSIAN_F"));
        // "Apple" still finds "apple", and the row from dictionary 1 (PERSIAN_F) comes before the
        // one from dictionary 0.
        assertEquals("[apple|PERSIAN_F, apple|ENGLISH_OXFORD]", ask("Apple").toString());
        assertEquals("[book|ENGLISH_OXFORD]", ask("book").toString());
        // A word found in neither dictionary gives one {notfound} row.
        assertEquals("[{notfound}|{notfound}]", ask("zebra").toString());

        // With dictionary 1 deleted, the answer is {dicerror} again, although dictionary 0 still
        // holds "apple".
        assertTrue(context.getFileStreamPath(Current.FILES[1]).delete());
        assertEquals("[{dicerror}|{dicerror}]", ask("apple").toString());
    }

    @Test
    public void aQueryLeavesNoDictionaryOpen() throws Exception {
        TestDictionaries.write(context, 0, TestDictionaries.item(1, "book", "noun", "a1", "b1", "meaning of ENGLISH_OXFORD"));
        TestDictionaries.write(context, 1, TestDictionaries.item(1, "apple", "noun", "a1", "b1", "meaning of PERSIAN_F"));
        assertEquals("[book|ENGLISH_OXFORD]", ask("book").toString());
        assertEquals("[{notfound}|{notfound}]", ask("zebra").toString());
        // After one hit and one miss, no weak reference that SharedRealm keeps for either file may
        // still point to a Realm instance.
        for (String name : new String[]{Current.FILES[0], Current.FILES[1]})
            for (WeakReference<Object> realm : SharedRealm.getInstance(context.getFileStreamPath(name)).instances)
                assertNull("a Realm of " + name + " is left open", realm.get());
    }

    @Test
    public void noCursorForAnEmptyOrUnreadableWordOrAnotherPath() throws Exception {
        TestDictionaries.write(context, 0, TestDictionaries.item(1, "apple", "noun", "a1", "b1", "m"));
        TestDictionaries.write(context, 1, TestDictionaries.item(1, "apple", "noun", "a1", "b1", "m"));
        String apple = EncImp.encrypt("apple", key);
        // An encrypted empty word gives no cursor at all, not a marker row.
        assertNull(resolver.query(Uri.parse(DictionaryProvider.URL + "/" + EncImp.encrypt("", key)), null, null, null, null));
        // A plain word that was not encrypted gives no cursor.
        assertNull(resolver.query(Uri.parse(DictionaryProvider.URL + "/apple"), null, null, null, null));
        // A word encrypted under a different 16-byte key gives no cursor.
        assertNull(resolver.query(Uri.parse(DictionaryProvider.URL + "/" + EncImp.encrypt("apple", new byte[16])), null, null, null, null));
        // The paths aud and word give no cursor, even with a properly encrypted word.
        assertNull(resolver.query(Uri.parse("content://" + DictionaryProvider.PROVIDER_NAME + "/aud/" + apple), null, null, null, null));
        assertNull(resolver.query(Uri.parse("content://" + DictionaryProvider.PROVIDER_NAME + "/word/" + apple), null, null, null, null));
    }
}
