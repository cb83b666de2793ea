// Stand-in for Realm's io.realm.exceptions.RealmFileException: a Realm file that cannot be read or written (not a store of this format).
package io.realm.exceptions;

public class RealmFileException extends RuntimeException {

    public RealmFileException(String detailMessage) {
        super(detailMessage);
    }

    public RealmFileException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
