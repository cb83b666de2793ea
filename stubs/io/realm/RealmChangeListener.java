// Stand-in for Realm's io.realm.RealmChangeListener: told after a commit that changed the object
// it was added to.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}
