/*
 * Forwards Realm's schema, instance-creation, copy, insert and JSON calls for three settings model
 * classes to static methods of their generated proxy classes, passing realm, row, JSON and cache
 * arguments through unchanged. Methods that take a Class check it with checkClass before matching.
 * Methods that take an object work out the model class from the instance instead and skip
 * checkClass. The only shared state is the fixed MODEL_CLASSES set, and newInstance fills and
 * clears the context returned by BaseRealm.objectContext.get() around proxy construction.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;
import io.realm.internal.SharedRealm;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes every schema and object call for ProductFile, RealmOptionItem and ProductModel to the
 * matching generated proxy class. Each method repeats the same three-branch dispatch. A model
 * class added to MODEL_CLASSES must also get a branch in every method, or calls for it reach
 * getMissingProxyClassException.
 */
@io.realm.annotations.RealmModule
class SettingsModuleMediator extends RealmProxyMediator {

    /**
     * Built once when the class loads. The unmodifiable wrapper makes add or remove through
     * getModelClasses throw UnsupportedOperationException, so callers cannot change which classes
     * the mediator reports.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>();
        modelClasses.add(ir.sybevio.inside.sharedlibs.settings.ProductFile.class);
        modelClasses.add(ir.sybevio.inside.sharedlibs.settings.RealmOptionItem.class);
        modelClasses.add(ir.sybevio.inside.sharedlibs.settings.ProductModel.class);
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public Table createTable(Class<? extends RealmModel> clazz, SharedRealm sharedRealm) {
        // checkClass runs before the dispatch. The else branch throws for any class other than the
        // three listed.
        checkClass(clazz);

        if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductFile.class)) {
            return io.realm.ProductFileRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.RealmOptionItem.class)) {
            return io.realm.RealmOptionItemRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductModel.class)) {
            return io.realm.ProductModelRealmProxy.initTable(sharedRealm);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Each proxy adds its own schema entry to the given realmSchema, and the result for the
     * matched class is returned as the proxy produced it.
     */
    @Override
    public RealmObjectSchema createRealmObjectSchema(Class<? extends RealmModel> clazz, RealmSchema realmSchema) {
        checkClass(clazz);

        if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductFile.class)) {
            return io.realm.ProductFileRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.RealmOptionItem.class)) {
            return io.realm.RealmOptionItemRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductModel.class)) {
            return io.realm.ProductModelRealmProxy.createRealmObjectSchema(realmSchema);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * allowExtraColumns is forwarded untouched, so the proxy's validateTable decides whether extra
     * columns in an existing table are tolerated; its ColumnInfo is returned as is.
     */
    @Override
    public ColumnInfo validateTable(Class<? extends RealmModel> clazz, SharedRealm sharedRealm, boolean allowExtraColumns) {
        checkClass(clazz);

        if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductFile.class)) {
            return io.realm.ProductFileRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.RealmOptionItem.class)) {
            return io.realm.RealmOptionItemRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductModel.class)) {
            return io.realm.ProductModelRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * The field list comes straight from the proxy; nothing is computed or cached here, so every
     * call asks the proxy again.
     */
    @Override
    public List<String> getFieldNames(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductFile.class)) {
            return io.realm.ProductFileRealmProxy.getFieldNames();
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.RealmOptionItem.class)) {
            return io.realm.RealmOptionItemRealmProxy.getFieldNames();
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductModel.class)) {
            return io.realm.ProductModelRealmProxy.getFieldNames();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * The table name is likewise taken from the proxy on each call rather than stored in this
     * class.
     */
    @Override
    public String getTableName(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductFile.class)) {
            return io.realm.ProductFileRealmProxy.getTableName();
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.RealmOptionItem.class)) {
            return io.realm.RealmOptionItemRealmProxy.getTableName();
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductModel.class)) {
            return io.realm.ProductModelRealmProxy.getTableName();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // The context is filled before checkClass and the proxy constructor run. The finally
            // block clears it even when checkClass or the else branch throws, so values from this
            // call never remain in the context afterwards.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);

            if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductFile.class)) {
                // clazz.cast only narrows the static type to E; the new proxy object itself is
                // what is returned.
                return clazz.cast(new io.realm.ProductFileRealmProxy());
            } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.RealmOptionItem.class)) {
                return clazz.cast(new io.realm.RealmOptionItemRealmProxy());
            } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductModel.class)) {
                return clazz.cast(new io.realm.ProductModelRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Clearing happens after the proxy has been constructed, so the proxy is built while
            // the context still holds this call's values.
            objectContext.clear();
        }
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * The model class comes from the instance. A ProductFileRealmProxy object yields its
     * superclass ProductFile, and a plain new ProductFile() yields ProductFile directly, so
     * managed and unmanaged objects take the same branch. There is no checkClass call: an object
     * of any other class falls to the else branch. The update flag and the cache map go to the
     * proxy unchanged.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductFile.class)) {
            return clazz.cast(io.realm.ProductFileRealmProxy.copyOrUpdate(realm, (ir.sybevio.inside.sharedlibs.settings.ProductFile) obj, update, cache));
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.RealmOptionItem.class)) {
            return clazz.cast(io.realm.RealmOptionItemRealmProxy.copyOrUpdate(realm, (ir.sybevio.inside.sharedlibs.settings.RealmOptionItem) obj, update, cache));
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductModel.class)) {
            return clazz.cast(io.realm.ProductModelRealmProxy.copyOrUpdate(realm, (ir.sybevio.inside.sharedlibs.settings.ProductModel) obj, update, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Uses the same class resolution as copyOrUpdate. The caller owns cache and this method only
     * hands it on, so one map can span several insert calls.
     */
    @Override
    public void insert(Realm realm, RealmModel object, java.util.Map<RealmModel,Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductFile.class)) {
            io.realm.ProductFileRealmProxy.insert(realm, (ir.sybevio.inside.sharedlibs.settings.ProductFile) object, cache);
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.RealmOptionItem.class)) {
            io.realm.RealmOptionItemRealmProxy.insert(realm, (ir.sybevio.inside.sharedlibs.settings.RealmOptionItem) object, cache);
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductModel.class)) {
            io.realm.ProductModelRealmProxy.insert(realm, (ir.sybevio.inside.sharedlibs.settings.ProductModel) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * An empty collection does nothing and throws nothing. Otherwise only the first element
     * decides the class. It is inserted alone, and the iterator, already past it, goes to the same
     * proxy's iterator overload with every remaining element. For [a, b, c] of ProductFile, a goes
     * to insert(realm, a, cache) and b and c go to insert(realm, iterator, cache). The later
     * elements are routed by the first element's class, not their own.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        // One iterator serves both dispatch stages, so each element is visited once across them; a
        // fresh objects.iterator() in the second stage would deliver the first element again.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // One cache, sized to the collection, is shared by the single-object call and the iterator
        // call.
        java.util.Map<RealmModel, Long> cache = new java.util.HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductFile.class)) {
                io.realm.ProductFileRealmProxy.insert(realm, (ir.sybevio.inside.sharedlibs.settings.ProductFile) object, cache);
            } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.RealmOptionItem.class)) {
                io.realm.RealmOptionItemRealmProxy.insert(realm, (ir.sybevio.inside.sharedlibs.settings.RealmOptionItem) object, cache);
            } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductModel.class)) {
                io.realm.ProductModelRealmProxy.insert(realm, (ir.sybevio.inside.sharedlibs.settings.ProductModel) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // A one-element collection stops here; the iterator overload runs only when elements
            // remain.
            if (iterator.hasNext()) {
                // re-use clazz

                if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductFile.class)) {
                    // Receives the iterator already positioned on the second element.
                    io.realm.ProductFileRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.RealmOptionItem.class)) {
                    io.realm.RealmOptionItemRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductModel.class)) {
                    io.realm.ProductModelRealmProxy.insert(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, java.util.Map<RealmModel,Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductFile.class)) {
            io.realm.ProductFileRealmProxy.insertOrUpdate(realm, (ir.sybevio.inside.sharedlibs.settings.ProductFile) obj, cache);
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.RealmOptionItem.class)) {
            io.realm.RealmOptionItemRealmProxy.insertOrUpdate(realm, (ir.sybevio.inside.sharedlibs.settings.RealmOptionItem) obj, cache);
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductModel.class)) {
            io.realm.ProductModelRealmProxy.insertOrUpdate(realm, (ir.sybevio.inside.sharedlibs.settings.ProductModel) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Mirrors the collection insert above. Empty input does nothing, the first element picks the
     * proxy and is written alone, and the advanced iterator carries the rest with one shared
     * cache.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        java.util.Map<RealmModel, Long> cache = new java.util.HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductFile.class)) {
                io.realm.ProductFileRealmProxy.insertOrUpdate(realm, (ir.sybevio.inside.sharedlibs.settings.ProductFile) object, cache);
            } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.RealmOptionItem.class)) {
                io.realm.RealmOptionItemRealmProxy.insertOrUpdate(realm, (ir.sybevio.inside.sharedlibs.settings.RealmOptionItem) object, cache);
            } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductModel.class)) {
                io.realm.ProductModelRealmProxy.insertOrUpdate(realm, (ir.sybevio.inside.sharedlibs.settings.ProductModel) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            if (iterator.hasNext()) {

                if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductFile.class)) {
                    io.realm.ProductFileRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.RealmOptionItem.class)) {
                    io.realm.RealmOptionItemRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductModel.class)) {
                    io.realm.ProductModelRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * update is forwarded to the proxy, and any JSONException from the proxy propagates to the
     * caller unchanged.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        checkClass(clazz);

        if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductFile.class)) {
            return clazz.cast(io.realm.ProductFileRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.RealmOptionItem.class)) {
            return clazz.cast(io.realm.RealmOptionItemRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductModel.class)) {
            return clazz.cast(io.realm.ProductModelRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Unlike the JSONObject variant there is no update flag; the reader is handed to the proxy and
     * any IOException propagates.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        checkClass(clazz);

        if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductFile.class)) {
            return clazz.cast(io.realm.ProductFileRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.RealmOptionItem.class)) {
            return clazz.cast(io.realm.RealmOptionItemRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductModel.class)) {
            return clazz.cast(io.realm.ProductModelRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * The superclass is always taken, with no instanceof check, so realmObject is expected to be a
     * proxy instance. A plain ProductFile object would resolve to ProductFile's own superclass
     * rather than to ProductFile.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, java.util.Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductFile.class)) {
            return clazz.cast(io.realm.ProductFileRealmProxy.createDetachedCopy((ir.sybevio.inside.sharedlibs.settings.ProductFile) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.RealmOptionItem.class)) {
            return clazz.cast(io.realm.RealmOptionItemRealmProxy.createDetachedCopy((ir.sybevio.inside.sharedlibs.settings.RealmOptionItem) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ir.sybevio.inside.sharedlibs.settings.ProductModel.class)) {
            return clazz.cast(io.realm.ProductModelRealmProxy.createDetachedCopy((ir.sybevio.inside.sharedlibs.settings.ProductModel) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Reports a constant true; nothing in this class changes it.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
