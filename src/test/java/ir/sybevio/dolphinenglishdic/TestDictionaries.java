/*
 * Builds the Realm files the app reads as its dictionaries. write opens an encrypted Realm under
 * the file name for an index, copies the given entries in one transaction and closes it. It then
 * calls pad, which sets the file length to the expected size and stores the per-file verified
 * flag. item builds the unmanaged entries that write copies.
 */
package ir.sybevio.dolphinenglishdic;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import ir.sybevio.dolphinenglishdic.database.SecClass;
import ir.sybevio.dolphinenglishdic.database.models.DicExample;
import ir.sybevio.dolphinenglishdic.database.models.DicItem;
import ir.sybevio.dolphinenglishdic.database.models.DicMeaningItem;
import ir.sybevio.dolphinenglishdic.database.models.DicModules;
import ir.sybevio.dolphinenglishdic.database.models.DicString;
import ir.sybevio.dolphinenglishdic.database.models.DicVersion;

/**
 * Test data: small dictionaries written with the app's own model classes and DatabaseWrapper's
 * configuration, padded to the Current.SIZES length and flagged in the "files" preferences as
 * DownloadProductService leaves a verified file.
 */
public class TestDictionaries {

    /** Writes Current.FILES[index] (0 = oxford.db, 1 = database.db) holding the given entries. */
    public static File write(Context context, int index, DicItem... items) throws Exception {
        String name = Current.FILES[index];
        // Realm.init must come before getInstance. The key is derived from DicVersion constants by
        // SecClass.getKey, and the schema is limited to DicModules at DicVersion.VERSION.
        Realm.init(context);
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder()
                .name(name)
                .encryptionKey(SecClass.getKey(DicVersion.dbSalt, DicVersion.KEY_LEN, DicVersion.KEY_ADD))
                .modules(new DicModules())
                .schemaVersion(DicVersion.VERSION)
                .build());
        // Realm allows copyToRealm only inside a write transaction.
        realm.beginTransaction();
        for (DicItem item : items)
            realm.copyToRealm(item);
        realm.commitTransaction();
        // The Realm is closed before pad resizes the file.
        realm.close();
        return pad(context, index);
    }

    /** Pads the file to its Current.SIZES length and flags it as verified. */
    public static File pad(Context context, int index) throws Exception {
        File file = new File(context.getFilesDir(), Current.FILES[index]);
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // setLength shortens or extends the file to exactly Current.SIZES[index]; the contents of
        // any extended part are unspecified.
        raf.setLength(Current.SIZES[index]);
        raf.close();
        // commit() writes synchronously, so a launch right after already sees the flag.
        context.getSharedPreferences("files", Context.MODE_PRIVATE).edit()
                .putBoolean(Current.FILES[index], true).commit();
        return file;
    }

    /** An entry; meanings are given as "meaning" or "meaning|example|example...". */
    public static DicItem item(int id, String word, String meta, String voiceAm, String voiceBr, String... meanings) {
        DicItem item = new DicItem();
        item.setID(id);
        item.setWord(word);
        item.setMeta(meta);
        item.setPhonetic_am("/" + word + "/");
        item.setPhonetic_br("/" + word + "/");
        item.setVoice_am(voiceAm);
        item.setVoice_br(voiceBr);
        RealmList<DicMeaningItem> list = new RealmList<DicMeaningItem>();
        for (String m : meanings) {
            // split takes a regex, hence the escaped bar. "on the subject of|apple trees are about
            // here" gives the meaning "on the subject of" and one example. Voice strings are not
            // split here and are stored as given.
            String[] parts = m.split("\\|");
            DicMeaningItem meaning = new DicMeaningItem();
            meaning.setMeaning(parts[0]);
            meaning.setMeta(meta);
            RealmList<DicExample> examples = new RealmList<DicExample>();
            for (int i = 1; i < parts.length; i++) {
                DicExample example = new DicExample();
                example.setExample(parts[i]);
                examples.add(example);
            }
            meaning.setExamples(examples);
            meaning.setRelated(new RealmList<DicString>());
            list.add(meaning);
        }
        item.setMeanings(list);
        item.setRelated(new RealmList<DicString>());
        return item;
    }
}
