// Stand-in for Realm's io.realm.internal.RealmObjectProxy: implemented by the generated managed
// subclasses of model classes.
package io.realm.internal;

public interface RealmObjectProxy {

    /**
     * An unmanaged copy made by createDetachedCopy and the smallest depth it was made at.
     */
    class CacheData<E> {
        public final int minDepth;
        public final E object;

        public CacheData(int minDepth, E object) {
            this.minDepth = minDepth;
            this.object = object;
        }
    }
}
