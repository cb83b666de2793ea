/*
 * Opens Realm databases for one chosen dictionary. One is the encrypted dictionary file under the
 * app's files directory. The other is a separate notes Realm, built without an encryption key and
 * named notes_ plus the same file name. The static filenames map ties each Dictionaries constant
 * to its file. The notes Realm is opened lazily, held in notesRealm, reopened after it has been
 * closed, and released by closeNotesRealm.
 */
package ir.sybevio.dolphinenglishdic;

import android.content.Context;
import android.support.annotation.NonNull;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import ir.sybevio.dolphinenglishdic.database.SecClass;
import ir.sybevio.dolphinenglishdic.database.models.DicModules;
import ir.sybevio.dolphinenglishdic.database.models.DicVersion;
import ir.sybevio.dolphinenglishdic.database.models.NoteModules;

import java.io.File;
import java.util.HashMap;

public class DatabaseWrapper {
    private static final String TAG = "DatabaseWrapper";
    private static final HashMap<Dictionaries, String> filenames = new HashMap<>();
    private static final String DIC_EN_DB = "oxford.db";
    private static final String DIC_FA_DB = "database.db";
    private static final String NOTE_PREFIX = "notes_";
    private static final String NOTES_EN = NOTE_PREFIX + DIC_EN_DB;
    private static final String NOTES_FA = NOTE_PREFIX + DIC_FA_DB;

    static {
        filenames.put(Dictionaries.ENGLISH_OXFORD, DIC_EN_DB);
        filenames.put(Dictionaries.PERSIAN_F, DIC_FA_DB);
    }

    public enum Dictionaries {
        ENGLISH_OXFORD("ENGLISH_OXFORD"),
        PERSIAN_F("PERSIAN_F");

        /**
         * Matches case-insensitively against each constant's value: "english_oxford" gives
         * ENGLISH_OXFORD, and null or an unknown string gives null.
         */
        static public Dictionaries fromString(String text) {
            if (text != null) {
                for (Dictionaries b : Dictionaries.values()) {
                    if (text.equalsIgnoreCase(b.value)) {
                        return b;
                    }
                }
            }
            return null;
        }

        String value;

        Dictionaries(String s) {
            value = s;
        }

        public String getValue() {
            return value;
        }
    }

    Context context;
    Dictionaries dictionary;
    private boolean fileExist;
    private HashMap<Dictionaries, RealmConfiguration> configs;
    private Realm notesRealm;

    public DatabaseWrapper(@NonNull Context context, @NonNull Dictionaries dictionary) {
        this.context = context;
        this.dictionary = dictionary;
        configs = new HashMap<>();
        // fileExist is read only here. isDatabaseFileExist keeps reporting this value even if the
        // file later appears or disappears, while getDatabaseRealm checks the file again on every
        // call.
        fileExist = getFile().exists();
        notesRealm = null;
    }

    private File getFile() {
        return new File(context.getFilesDir(), filenames.get(dictionary));
    }

    public boolean isDatabaseFileExist() {
        return fileExist;
    }

    public Realm getDatabaseRealm() {
        File file = getFile();
        // A missing or zero-length file returns null before any configuration is built or any
        // Realm is opened.
        if (!file.exists() || file.length() <= 0)
            return null;

        // The configuration, including the derived encryption key, is built once per dictionary
        // and reused from configs on later calls.
        if (!configs.containsKey(dictionary))
            configs.put(dictionary, new RealmConfiguration.Builder()
                    .name(filenames.get(dictionary))
                    .encryptionKey(SecClass.getKey(DicVersion.dbSalt, DicVersion.KEY_LEN, DicVersion.KEY_ADD))
                    .modules(new DicModules())
                    .schemaVersion(DicVersion.VERSION)
                    .build());
        try {
            return Realm.getInstance(configs.get(dictionary));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Realm getNotesRealm() {
        if (notesRealm == null || notesRealm.isClosed()) {
            String name = null;
            if (dictionary == Dictionaries.ENGLISH_OXFORD)
                name = NOTES_EN;
            else if (dictionary == Dictionaries.PERSIAN_F)
                name = NOTES_FA;
            if (name != null) {
                RealmConfiguration realmConfiguration = new RealmConfiguration
                        .Builder()
                        .name(name)
                        .modules(new NoteModules())
                        .deleteRealmIfMigrationNeeded()
                        .build();

                notesRealm = Realm.getInstance(realmConfiguration);
            }
        }
        return notesRealm;
    }

    public void closeNotesRealm() {
        if (notesRealm != null) {
            try {
                notesRealm.close();
            } catch (Exception ignored) {
            }
            // The reference is cleared even if close throws, so the next getNotesRealm call opens
            // a fresh instance.
            notesRealm = null;
        }
    }


    /**
     * Adds one separator only when neither side supplies one: "a" and "b" give "a/b" on Android,
     * while "a/" and "b" give "a/b" by plain concatenation.
     */
    private static String join(String a, String b) {
        String s = "";
        boolean aEndsWithSeparator = a.length() > 0 && a.charAt(a.length() - 1) == File.separatorChar;
        boolean bStartsWithSeparator = b.length() > 0 && b.charAt(0) == File.separatorChar;
        if (!aEndsWithSeparator && !bStartsWithSeparator)
            s = a + File.separatorChar + b;
        else
            s = a + b;
        return s;
    }
}
