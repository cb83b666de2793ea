// Stand-in for Realm's io.realm.RealmSchema: the class schemas of a Realm by name.
package io.realm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmSchema {

    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<String, RealmObjectSchema>();

    public RealmObjectSchema create(String className, Class<? extends RealmModel> clazz, List<String> fieldNames) {
        RealmObjectSchema schema = classes.get(className);
        if (schema == null) {
            schema = new RealmObjectSchema(className, clazz, fieldNames);
            classes.put(className, schema);
        }
        return schema;
    }
}
