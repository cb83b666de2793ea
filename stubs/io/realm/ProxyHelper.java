// Part of the io.realm stand-in: what the generated proxies (io.realm.*RealmProxy) do for their
// bulk insert, JSON and detached-copy calls, by reflection over the model class.
package io.realm;

import android.util.JsonReader;

import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProxyHelper {

    private ProxyHelper() {
    }

    static void insertAll(Realm realm, Iterator<? extends RealmModel> objects, boolean update) {
        while (objects.hasNext()) {
            realm.copyObject(objects.next(), update);
        }
    }

    static <E extends RealmModel> E createFromJson(Realm realm, Class<E> clazz, JSONObject json, boolean update) throws JSONException {
        // With update, fields the JSON does not name are copied over the stored values with
        // whatever a new object holds, unlike Realm, which leaves such fields of the stored object
        // unchanged.
        return realm.copyObject(fromJson(realm, clazz, json), update);
    }

    static <E extends RealmModel> E createFromJsonStream(Realm realm, Class<E> clazz, JsonReader reader) throws IOException {
        try {
            return createFromJson(realm, clazz, new JSONObject((Map<?, ?>) read(reader)), false);
        } catch (JSONException | ClassCastException e) {
            throw new IOException("Could not read a " + clazz.getSimpleName() + " from JSON", e);
        }
    }

    /**
     * An unmanaged object with the fields that the JSON object names; RealmList fields from arrays
     * of objects.
     */
    @SuppressWarnings("unchecked")
    private static <E extends RealmModel> E fromJson(Realm realm, Class<E> clazz, JSONObject json) throws JSONException {
        ColumnInfo info = realm.columnInfo(clazz);
        E object = Realm.instantiate(clazz);
        for (int i = 0; i < info.fields.length; i++) {
            Field field = info.fields[i];
            if (field == null || !json.has(field.getName())) {
                continue;
            }
            Object value = json.isNull(field.getName()) ? null : json.get(field.getName());
            if (info.listTypes[i] != null && value != null) {
                JSONArray array = (JSONArray) value;
                RealmList<RealmModel> list = new RealmList<RealmModel>();
                for (int k = 0; k < array.length(); k++) {
                    list.add(fromJson(realm, (Class<RealmModel>) info.listTypes[i], array.getJSONObject(k)));
                }
                value = list;
            }
            Realm.setField(field, object, Realm.convert(value, field.getType()));
        }
        return object;
    }

    private static Object read(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                reader.beginObject();
                while (reader.hasNext()) {
                    map.put(reader.nextName(), read(reader));
                }
                reader.endObject();
                return map;
            case BEGIN_ARRAY:
                List<Object> list = new ArrayList<Object>();
                reader.beginArray();
                while (reader.hasNext()) {
                    list.add(read(reader));
                }
                reader.endArray();
                return list;
            case NULL:
                reader.nextNull();
                return null;
            case BOOLEAN:
                return reader.nextBoolean();
            case NUMBER:
                String number = reader.nextString();
                return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
            default:
                return reader.nextString();
        }
    }

    /**
     * An unmanaged copy; RealmList fields deeper than maxDepth are left null.
     */
    @SuppressWarnings("unchecked")
    static <E extends RealmModel> E createDetachedCopy(E object, int currentDepth, int maxDepth,
                                                       Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        if (object == null || currentDepth > maxDepth) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmModel> cached = cache.get(object);
        if (cached != null && cached.minDepth <= currentDepth) {
            return (E) cached.object;
        }
        E copy = Realm.instantiate(Realm.modelClass(object));
        cache.put(object, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, copy));
        for (Field field : Realm.persistedFields(Realm.modelClass(object))) {
            Object value = Realm.getField(field, object);
            if (value instanceof RealmList) {
                RealmList<RealmModel> list = null;
                if (currentDepth < maxDepth) {
                    list = new RealmList<RealmModel>();
                    for (RealmModel element : (RealmList<RealmModel>) value) {
                        list.add(createDetachedCopy(element, currentDepth + 1, maxDepth, cache));
                    }
                }
                value = list;
            }
            // A field holding a single model object keeps the same instance instead of a copy,
            // unlike Realm's copyFromRealm, which copies linked objects too, down to maxDepth.
            Realm.setField(field, copy, value);
        }
        return copy;
    }
}
