// Stand-in for Realm's io.realm.internal.ColumnInfo: how the fields of a model class map onto the
// columns of its table in an open store.
package io.realm.internal;

import io.realm.RealmObjectSchema;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmMigrationNeededException;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.List;

public class ColumnInfo {

    public final Table table;
    /**
     * The field of each table column; null for a column the class does not have.
     */
    public final Field[] fields;
    /**
     * The element class of each RealmList column; null for other columns.
     */
    public final Class<?>[] listTypes;
    /**
     * The column of the @PrimaryKey field, or -1.
     */
    public final int primaryKey;

    private ColumnInfo(Table table, Field[] fields, Class<?>[] listTypes, int primaryKey) {
        this.table = table;
        this.fields = fields;
        this.listTypes = listTypes;
        this.primaryKey = primaryKey;
    }

    /**
     * Checks that the store's table has the columns of the schema, with the same types, and no
     * others unless allowExtraColumns. Throws RealmMigrationNeededException otherwise.
     */
    public static ColumnInfo validate(SharedRealm sharedRealm, RealmObjectSchema schema, boolean allowExtraColumns) {
        String path = sharedRealm.file.getPath();
        Table table = sharedRealm.getTable(schema.getClassName());
        if (table == null) {
            throw new RealmMigrationNeededException(path, "Class '" + schema.getClassName() + "' is missing from the Realm file");
        }
        List<String> names = schema.getFieldNames();
        if (!allowExtraColumns && table.columnNames.size() != names.size()) {
            throw new RealmMigrationNeededException(path, "Class '" + table.name + "' has another field count in the Realm file");
        }
        Field[] fields = new Field[table.columnNames.size()];
        Class<?>[] listTypes = new Class<?>[fields.length];
        int primaryKey = -1;
        for (int i = 0; i < names.size(); i++) {
            int column = table.columnNames.indexOf(names.get(i));
            if (column < 0 || !table.columnTypes.get(column).equals(schema.getFieldTypes().get(i))) {
                throw new RealmMigrationNeededException(path, "Field '" + names.get(i) + "' of class '" + table.name
                        + "' is missing or has another type in the Realm file");
            }
            Field field = schema.getFields().get(i);
            fields[column] = field;
            if (field.getGenericType() instanceof ParameterizedType) {
                listTypes[column] = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            }
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                primaryKey = column;
            }
        }
        return new ColumnInfo(table, fields, listTypes, primaryKey);
    }

    public int getColumnIndex(String fieldName) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null && fields[i].getName().equals(fieldName)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in class '" + table.name + "'");
    }
}
