// Stand-in for Realm's io.realm.RealmConfiguration: which file a Realm is (directory and name,
// the context's files folder after Realm.init), its module, schema version and whether a file of
// another schema is deleted. The encryption key is checked for its length only: the stand-in does
// not encrypt.
package io.realm;

import java.io.File;

/**
 * Builds a Realm file description from a Builder; unlike Realm, modules takes just one object.
 */
public class RealmConfiguration {

    private static final int KEY_LENGTH = 64;

    static File defaultDirectory;

    final File file;
    final Object module;
    final long schemaVersion;
    final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        file = new File(builder.directory, builder.fileName);
        module = builder.module;
        schemaVersion = builder.schemaVersion;
        deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        private File directory = defaultDirectory;
        private String fileName = "default.realm";
        private Object module;
        private long schemaVersion;
        private boolean deleteRealmIfMigrationNeeded;

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.fileName = filename;
            return this;
        }

        public Builder directory(File directory) {
            if (directory == null) {
                throw new IllegalArgumentException("Non-null 'dir' required.");
            }
            this.directory = directory;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            if (key == null || key.length != KEY_LENGTH) {
                throw new IllegalArgumentException("The provided key must be " + KEY_LENGTH + " bytes.");
            }
            return this;
        }

        public Builder modules(Object module) {
            this.module = module;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher.");
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        /**
         * Unlike Realm, which throws this from the Builder constructor, the stub checks only here,
         * and a prior directory call avoids it.
         */
        public RealmConfiguration build() {
            if (directory == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            return new RealmConfiguration(this);
        }
    }
}
