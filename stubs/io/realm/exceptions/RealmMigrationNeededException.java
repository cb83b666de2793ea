// Stand-in for Realm's io.realm.exceptions.RealmMigrationNeededException: the Realm file holds
// another schema or schema version than the configuration asks for.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {

    public RealmMigrationNeededException(String canonicalRealmPath, String detailMessage) {
        super(detailMessage + " (" + canonicalRealmPath + ")");
    }
}
