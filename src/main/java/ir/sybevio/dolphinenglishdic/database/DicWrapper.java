/*
 * Runs the dictionary's Realm queries on DicItem rows and gets the Realm from DatabaseWrapper on
 * each call. Lookups by word ignore case, lookups by ID match exactly, and list queries return
 * RealmResults sorted by word. When DatabaseWrapper yields no Realm, the query methods return
 * null, some after logging a warning, and isWordExist returns false.
 */
package ir.sybevio.dolphinenglishdic.database;

import android.util.Log;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import ir.sybevio.dolphinenglishdic.DatabaseWrapper;
import ir.sybevio.dolphinenglishdic.database.models.DicItem;

public class DicWrapper {

    private DatabaseWrapper database;
    /**
     * Kept only so close() can reach the Realm of the latest getByWord call; each call replaces
     * it.
     */
    private Realm wordRealm;

    public DicWrapper(DatabaseWrapper database) {
        this.database = database;
    }

    /**
     * Closes the Realm that the last getByWord opened; items it returned are no longer valid. The
     * other queries fetch a Realm from DatabaseWrapper on each call and do not close it.
     */
    public void close() {
        if (wordRealm != null)
            wordRealm.close();
    }

    /**
     * Returns every row whose word equals the argument, ignoring case, or null with a warning when
     * no Realm is available.
     */
    public RealmResults<DicItem> getListByWord(String word) {
        Realm realm;
        RealmResults<DicItem> results;
        if ((realm = database.getDatabaseRealm()) != null) {
            results = realm.where(DicItem.class).equalTo("word", word, Case.INSENSITIVE).findAll();
        } else {
            Log.w("DicWrapper", "Can't create realm");
            results = null;
        }
        return results;
    }

    public DicItem getByWord(String word) {
        DicItem item;
        if ((wordRealm = database.getDatabaseRealm()) != null) {
            item = wordRealm.where(DicItem.class).equalTo("word", word, Case.INSENSITIVE).findFirst();
        } else {
            Log.w("DicWrapper", "Can't create realm");
            item = null;
        }
        return item;
    }

    public DicItem getByID(int ID) {
        Realm realm;
        DicItem item;
        if ((realm = database.getDatabaseRealm()) != null) {
            item = realm.where(DicItem.class).equalTo("ID", ID).findFirst();
        } else {
            Log.w("DicWrapper", "Can't create realm");
            item = null;
        }
        return item;
    }

    public RealmResults<DicItem> getAll() {
        Realm realm;
        if ((realm = database.getDatabaseRealm()) != null) {
            // Lists only words that start with lowercase "a", in ascending order. This beginsWith
            // has no Case argument, so it uses Realm's default case-sensitive match.
            return realm.where(DicItem.class).beginsWith("word", "a").findAllSorted("word", Sort.ASCENDING);
        } else {
            return null;
        }
    }

    /**
     * inline chooses substring matching over prefix matching, and both ignore case: for "ap",
     * inline finds "map" and "apple", while prefix matching finds only "apple".
     */
    public RealmResults<DicItem> getSearched(String criteria, boolean inline) {
        Realm realm;
        if ((realm = database.getDatabaseRealm()) != null) {
            return (
                    (inline) ?
                            realm.where(DicItem.class).contains("word", criteria, Case.INSENSITIVE).findAllSorted("word", Sort.ASCENDING) :
                            realm.where(DicItem.class).beginsWith("word", criteria, Case.INSENSITIVE).findAllSorted("word", Sort.ASCENDING)
                    );
        } else {
            return null;
        }
    }

    public Realm getRealm(){
        return database.getDatabaseRealm();
    }

    public boolean isWordExist(String word) {
        boolean result = false;
        // A null Realm from getRealm makes the chained call throw NullPointerException, which is
        // caught so the method returns false.
        try {
            result = (getRealm().where(DicItem.class).equalTo("word", word,Case.INSENSITIVE).findFirst()) != null;
        } catch (NullPointerException e) {
        }
        return result;
    }

    public boolean isWordExist(Integer wordId) {
        boolean result = false;
        try {
            result = (getRealm().where(DicItem.class).equalTo("ID", wordId).findFirst()) != null;
        } catch (NullPointerException e) {
        }
        return result;
    }

}
