/*
 * Opens an encrypted local Realm database named settings and reads, writes and deletes name/value
 * option records in it. Each public accessor opens its own instance through getRealm2, runs one
 * query or one write transaction, and closes that instance before returning, so no Realm stays
 * open between calls. The encryption key is computed once in the static initializer from the salt
 * array and reused by every configuration. A null context makes every accessor do nothing, and the
 * readers then return the supplied default.
 */
package ir.sybevio.inside.sharedlibs.settings;

import android.content.Context;
import android.support.annotation.Nullable;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class SettingsRealm {

    /**
     * Realm requires a 64-byte encryption key, so both the salt and the derived byte array use
     * this length.
     */
    public static final int KEY_LENGTH = 64;

    private static final String TAG = "SETTINGS_";
    private static final char[] settingsKeySalt = new char[KEY_LENGTH];
    private static final String settingsDBName = "settings";
    private static final long settingsVersion = 1L;

    private static Realm settingsRealmInstance = null;

    private final static byte bytes[] = new byte[KEY_LENGTH];

    // Derives the realm encryption key from the salt
    static {
        // Each output char is the salt char XORed with the previous salt char plus one, or with a
        // fixed one at the first position, then shifted by 47 and narrowed to a byte, so the key
        // depends only on the salt contents.
        for (int i = 0; i < KEY_LENGTH; i++) {
            char c;
            if (i == 0)
                c = (char) (settingsKeySalt[i] ^ ((char) 1));
            else {
                c = (char) (settingsKeySalt[i] ^ (((char) (settingsKeySalt[i - 1] + (char) 1))));
            }
            bytes[i] = (byte) (c + 47);
        }
    }

    @Nullable
    public static Realm getRealm2(Context context) {
        // Callers treat null as no database and fall back to their defaults.
        if (context == null)
            return null;

        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .name(settingsDBName)
                .encryptionKey(bytes)
                .modules(new SettingsModule())
                .deleteRealmIfMigrationNeeded()
                .schemaVersion(settingsVersion)
                .build();

        // Each call returns a separately counted instance that the caller must close.
        return Realm.getInstance(realmConfiguration);
    }

    public static String getOption(Context context, String key, String defaultValue, boolean setIfFirst) {
        Realm settingsRealm = getRealm2(context);
        if (settingsRealm != null) {
            final RealmOptionItem option = settingsRealm.where(RealmOptionItem.class).equalTo(
                    "name", key).findFirst();

            // For example, with the key absent and setIfFirst true, the default is written here
            // and also returned below; with setIfFirst false nothing is stored.
            if (option == null) {
                if (setIfFirst) {
                    settingsRealm.beginTransaction();
                    RealmOptionItem newOption = new RealmOptionItem();
                    newOption.setName(key);
                    newOption.setValue(defaultValue);
                    settingsRealm.copyToRealmOrUpdate(newOption);
                    settingsRealm.commitTransaction();
                }
                settingsRealm.close();
            } else {
                // The value is copied out before close because a managed object can no longer be
                // read once its Realm is closed.
                String value = option.getValue();
                settingsRealm.close();
                return value;
            }
        }
        return defaultValue;
    }

    public static Boolean getOptionBoolean(Context context, String key, Boolean defaultValue, boolean setIfFirst) {
        Realm settingsRealm = getRealm2(context);
        if (settingsRealm == null)
            return defaultValue;
        final RealmOptionItem option = settingsRealm.where(RealmOptionItem.class).equalTo(
                "name", key).findFirst();

        if (option == null) {
            // A null default is never stored, and it is returned as null.
            if (setIfFirst && defaultValue != null) {
                settingsRealm.beginTransaction();

                RealmOptionItem newOption = new RealmOptionItem();
                newOption.setName(key);
                newOption.setValue(defaultValue ? "true" : "false");
                settingsRealm.copyToRealmOrUpdate(newOption);

                settingsRealm.commitTransaction();
            }
            settingsRealm.close();
        } else {
            final String value = option.getValue();
            // Only the exact text "true" reads as true, while "TRUE" or "1" give false.
            final boolean trueValue = "true".equals(value);
            settingsRealm.close();
            return trueValue;
        }

        return defaultValue;
    }

    public static void removeOption(Context context, String key) {
        Realm settingsRealm = getRealm2(context);
        if (settingsRealm != null) {
            settingsRealm.beginTransaction();

            // Deletes every row with this name; when nothing matches, the database stays unchanged
            // and the transaction still commits.
            settingsRealm.where(RealmOptionItem.class)
                    .equalTo("name", key)
                    .findAll()
                    .deleteAllFromRealm();

            settingsRealm.commitTransaction();
            settingsRealm.close();
        }
    }

    public static void setOption(Context context, String key, String value) {
        Realm settingsRealm = getRealm2(context);
        if (settingsRealm != null) {
            RealmOptionItem newOption = new RealmOptionItem();
            newOption.setName(key);
            newOption.setValue(value);

            settingsRealm.beginTransaction();
            // Inserts a new row or overwrites the stored row that has the same primary key.
            settingsRealm.copyToRealmOrUpdate(newOption);
            settingsRealm.commitTransaction();
            settingsRealm.close();
        }
    }
}
