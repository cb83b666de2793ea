// Stand-in for the class Realm's annotation processor generates for ProductModel: the managed subclass
// that SettingsModuleMediator builds, and the schema, copy, JSON and detached-copy calls the
// mediator routes to it, done through the io.realm stand-in's store.
package io.realm;

import android.util.JsonReader;

import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.SharedRealm;
import io.realm.internal.Table;

import ir.sybevio.inside.sharedlibs.settings.ProductModel;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductModelRealmProxy extends ProductModel implements RealmObjectProxy {

    private static final List<String> FIELD_NAMES = Collections.unmodifiableList(Arrays.asList("pid", "version", "key", "files", "meta"));

    /**
     * RealmObject's constructor takes the realm and row from BaseRealm.objectContext.
     */
    public ProductModelRealmProxy() {
    }

    public static Table initTable(SharedRealm sharedRealm) {
        return sharedRealm.createTable(createRealmObjectSchema(new RealmSchema()));
    }

    public static RealmObjectSchema createRealmObjectSchema(RealmSchema realmSchema) {
        return realmSchema.create(getTableName(), ProductModel.class, FIELD_NAMES);
    }

    public static ColumnInfo validateTable(SharedRealm sharedRealm, boolean allowExtraColumns) {
        return ColumnInfo.validate(sharedRealm, createRealmObjectSchema(new RealmSchema()), allowExtraColumns);
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    public static String getTableName() {
        return "class_ProductModel";
    }

    /**
     * The cache map is ignored here, unlike Realm's generated proxy, which uses it so that an
     * object reached more than once during one copy is stored only once.
     */
    public static ProductModel copyOrUpdate(Realm realm, ProductModel object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        return realm.copyObject(object, update);
    }

    /**
     * Ignores the cache and builds a managed object, unlike Realm's insert, which writes rows
     * without creating managed objects.
     */
    public static void insert(Realm realm, ProductModel object, Map<RealmModel, Long> cache) {
        realm.copyObject(object, false);
    }

    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        ProxyHelper.insertAll(realm, objects, false);
    }

    /**
     * ProductModel has no primary key, so there is nothing to update: the object is inserted.
     */
    public static void insertOrUpdate(Realm realm, ProductModel object, Map<RealmModel, Long> cache) {
        realm.copyObject(object, false);
    }

    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        ProxyHelper.insertAll(realm, objects, false);
    }

    public static ProductModel createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) throws JSONException {
        return ProxyHelper.createFromJson(realm, ProductModel.class, json, update);
    }

    public static ProductModel createUsingJsonStream(Realm realm, JsonReader reader) throws IOException {
        return ProxyHelper.createFromJsonStream(realm, ProductModel.class, reader);
    }

    public static ProductModel createDetachedCopy(ProductModel realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        return ProxyHelper.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }
}
