// Stand-in for Realm's io.realm.RealmList: a list field of a model class. Made with new it is a
// plain list; a managed object's list belongs to its Realm, copies unmanaged objects added to it
// into the Realm, and can be queried.
package io.realm;

import io.realm.internal.Row;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmList<E extends RealmModel> extends AbstractList<E> {

    final Realm realm;
    private final Class<E> clazz;
    final List<E> items = new ArrayList<E>();

    public RealmList() {
        this(null, null);
    }

    RealmList(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int location, E object) {
        items.add(location, realm != null ? realm.copyToRealmIfNeeded(object) : object);
    }

    public RealmQuery<E> where() {
        if (realm == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode");
        }
        List<Row> rows = new ArrayList<Row>();
        for (E item : items) {
            if (!((RealmObject) item).row.deleted) {
                rows.add(((RealmObject) item).row);
            }
        }
        return realm.query(clazz, rows);
    }
}
