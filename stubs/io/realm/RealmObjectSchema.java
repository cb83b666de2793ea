// Stand-in for Realm's io.realm.RealmObjectSchema: the stored fields of one model class and the
// type of each, as a store's table must hold them.
package io.realm;

import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns a model class's listed fields, by reflection, into type strings, annotations appended,
 * that tables are checked against.
 */
public class RealmObjectSchema {

    private static final List<Class<?>> VALUE_TYPES = Arrays.<Class<?>>asList(String.class, int.class, Integer.class,
            long.class, Long.class, boolean.class, Boolean.class, double.class, Double.class);

    private final String className;
    private final List<String> fieldNames;
    private final List<String> fieldTypes = new ArrayList<String>();
    private final List<Field> fields = new ArrayList<Field>();

    RealmObjectSchema(String className, Class<? extends RealmModel> clazz, List<String> fieldNames) {
        this.className = className;
        this.fieldNames = fieldNames;
        for (String name : fieldNames) {
            Field field;
            try {
                field = clazz.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getName(), e);
            }
            field.setAccessible(true);
            String type;
            if (field.getType() == RealmList.class) {
                Class<?> element = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                type = "RealmList<" + Realm.tableName(element) + ">";
            } else if (VALUE_TYPES.contains(field.getType())) {
                type = field.getType().getName();
            } else {
                // Unlike Realm, which also stores float, short, byte, Date, byte[] and object link
                // fields, this stub throws for them.
                throw new IllegalArgumentException("Field '" + name + "' of " + clazz.getName() + " has an unsupported type");
            }
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                type += " @PrimaryKey";
            }
            if (field.isAnnotationPresent(Index.class)) {
                type += " @Index";
            }
            fieldTypes.add(type);
            fields.add(field);
        }
    }

    public String getClassName() {
        return className;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public List<String> getFieldTypes() {
        return fieldTypes;
    }

    public List<Field> getFields() {
        return fields;
    }
}
