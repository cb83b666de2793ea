// Stand-in for Realm's io.realm.RealmObject: the base of the model classes. An object built by a
// Realm (through BaseRealm.objectContext) is managed: it belongs to that Realm instance and one
// stored row, its field changes are saved at the next commit of that instance, and its change
// listeners are told after a commit that changed it. Objects made with new are unmanaged.
package io.realm;

import io.realm.internal.Row;

import java.util.ArrayList;
import java.util.List;

public abstract class RealmObject implements RealmModel {

    BaseRealm realm;
    Row row;
    private List<RealmChangeListener<?>> listeners;

    public RealmObject() {
        BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        realm = context.realm;
        row = context.row;
    }

    /**
     * An unmanaged object is always valid; a managed one until it is deleted or its Realm is closed.
     */
    public final boolean isValid() {
        return row == null || (!realm.isClosed() && !row.deleted);
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (listeners == null) {
            listeners = new ArrayList<RealmChangeListener<?>>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final <E extends RealmModel> void removeChangeListener(RealmChangeListener<E> listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void notifyChangeListeners() {
        if (listeners != null) {
            for (RealmChangeListener listener : new ArrayList<RealmChangeListener<?>>(listeners)) {
                listener.onChange(this);
            }
        }
    }
}
