// Stand-in for the class Realm's annotation processor generates for ProductFile: the managed subclass
// that SettingsModuleMediator builds, and the schema, copy, JSON and detached-copy calls the
// mediator routes to it, done through the io.realm stand-in's store.
package io.realm;

import android.util.JsonReader;

import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.SharedRealm;
import io.realm.internal.Table;

import ir.sybevio.inside.sharedlibs.settings.ProductFile;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductFileRealmProxy extends ProductFile implements RealmObjectProxy {

    private static final List<String> FIELD_NAMES = Collections.unmodifiableList(Arrays.asList("filename", "version"));

    /**
     * RealmObject's constructor takes the realm and row from BaseRealm.objectContext.
     */
    public ProductFileRealmProxy() {
    }

    public static Table initTable(SharedRealm sharedRealm) {
        return sharedRealm.createTable(createRealmObjectSchema(new RealmSchema()));
    }

    public static RealmObjectSchema createRealmObjectSchema(RealmSchema realmSchema) {
        return realmSchema.create(getTableName(), ProductFile.class, FIELD_NAMES);
    }

    public static ColumnInfo validateTable(SharedRealm sharedRealm, boolean allowExtraColumns) {
        return ColumnInfo.validate(sharedRealm, createRealmObjectSchema(new RealmSchema()), allowExtraColumns);
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    public static String getTableName() {
        return "class_ProductFile";
    }

    /**
     * The cache map is ignored here, unlike Realm's generated proxy, which uses it so that an
     * object reached more than once during one copy is stored only once.
     */
    public static ProductFile copyOrUpdate(Realm realm, ProductFile object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        return realm.copyObject(object, update);
    }

    /**
     * Ignores the cache and builds a managed object, unlike Realm's insert, which writes rows
     * without creating managed objects.
     */
    public static void insert(Realm realm, ProductFile object, Map<RealmModel, Long> cache) {
        realm.copyObject(object, false);
    }

    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        ProxyHelper.insertAll(realm, objects, false);
    }

    public static void insertOrUpdate(Realm realm, ProductFile object, Map<RealmModel, Long> cache) {
        realm.copyObject(object, true);
    }

    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        ProxyHelper.insertAll(realm, objects, true);
    }

    public static ProductFile createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) throws JSONException {
        return ProxyHelper.createFromJson(realm, ProductFile.class, json, update);
    }

    public static ProductFile createUsingJsonStream(Realm realm, JsonReader reader) throws IOException {
        return ProxyHelper.createFromJsonStream(realm, ProductFile.class, reader);
    }

    public static ProductFile createDetachedCopy(ProductFile realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        return ProxyHelper.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }
}
