// Stand-in for Realm's io.realm.RealmSchema: makes the schema of a model class.
package io.realm;

import java.util.List;

public class RealmSchema {

    public RealmObjectSchema create(String className, Class<? extends RealmModel> clazz, List<String> fieldNames) {
        return new RealmObjectSchema(className, clazz, fieldNames);
    }
}
