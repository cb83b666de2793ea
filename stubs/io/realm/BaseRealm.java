// Stand-in for Realm's io.realm.BaseRealm: the state every Realm instance has (the shared store of
// its file, open or closed) and the per-thread object context that a managed
// object's constructor reads its realm and row from.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.Row;
import io.realm.internal.SharedRealm;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

abstract class BaseRealm {

    static final ThreadLocal<RealmObjectContext> objectContext = new ThreadLocal<RealmObjectContext>() {
        @Override
        protected RealmObjectContext initialValue() {
            return new RealmObjectContext();
        }
    };

    final SharedRealm sharedRealm;
    private boolean closed;

    BaseRealm(SharedRealm sharedRealm) {
        this.sharedRealm = sharedRealm;
        synchronized (sharedRealm) {
            sharedRealm.instances.add(new WeakReference<Object>(this));
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Objects of a closed instance are no longer valid.
     */
    public void close() {
        closed = true;
        synchronized (sharedRealm) {
            for (Iterator<WeakReference<Object>> it = sharedRealm.instances.iterator(); it.hasNext(); ) {
                Object instance = it.next().get();
                if (instance == null || instance == this) {
                    it.remove();
                }
            }
        }
    }

    static final class RealmObjectContext {
        BaseRealm realm;
        Row row;

        /**
         * Whether field defaults are kept (a new object) or the fields are loaded from the row is
         * decided by the Realm that builds the object, so only the realm and row are kept here.
         */
        public void set(BaseRealm realm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
            this.realm = realm;
            this.row = row;
        }

        public void clear() {
            realm = null;
            row = null;
        }
    }
}
