// Stand-in for the class Realm's annotation processor generates for RealmOptionItem: the managed subclass
// that SettingsModuleMediator builds, and the schema, copy, JSON and detached-copy calls the
// mediator routes to it, done through the io.realm stand-in's store.
package io.realm;

import android.util.JsonReader;

import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.SharedRealm;
import io.realm.internal.Table;

import ir.sybevio.inside.sharedlibs.settings.RealmOptionItem;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RealmOptionItemRealmProxy extends RealmOptionItem implements RealmObjectProxy {

    private static final List<String> FIELD_NAMES = Collections.unmodifiableList(Arrays.asList("name", "value"));

    /**
     * RealmObject's constructor takes the realm and row from BaseRealm.objectContext.
     */
    public RealmOptionItemRealmProxy() {
    }

    public static Table initTable(SharedRealm sharedRealm) {
        return sharedRealm.createTable(createRealmObjectSchema(new RealmSchema()));
    }

    public static RealmObjectSchema createRealmObjectSchema(RealmSchema realmSchema) {
        return realmSchema.create(getTableName(), RealmOptionItem.class, FIELD_NAMES);
    }

    public static ColumnInfo validateTable(SharedRealm sharedRealm, boolean allowExtraColumns) {
        return ColumnInfo.validate(sharedRealm, createRealmObjectSchema(new RealmSchema()), allowExtraColumns);
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    public static String getTableName() {
        return "class_RealmOptionItem";
    }

    /**
     * Unlike the generated Realm proxy, the cache map is ignored here and in the insert calls, so
     * an object met twice is not looked up in it.
     */
    public static RealmOptionItem copyOrUpdate(Realm realm, RealmOptionItem object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        return realm.copyObject(object, update);
    }

    public static void insert(Realm realm, RealmOptionItem object, Map<RealmModel, Long> cache) {
        realm.copyObject(object, false);
    }

    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        ProxyHelper.insertAll(realm, objects, false);
    }

    public static void insertOrUpdate(Realm realm, RealmOptionItem object, Map<RealmModel, Long> cache) {
        realm.copyObject(object, true);
    }

    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        ProxyHelper.insertAll(realm, objects, true);
    }

    public static RealmOptionItem createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) throws JSONException {
        return ProxyHelper.createFromJson(realm, RealmOptionItem.class, json, update);
    }

    public static RealmOptionItem createUsingJsonStream(Realm realm, JsonReader reader) throws IOException {
        return ProxyHelper.createFromJsonStream(realm, RealmOptionItem.class, reader);
    }

    public static RealmOptionItem createDetachedCopy(RealmOptionItem realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        return ProxyHelper.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }
}
