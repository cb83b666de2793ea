// Stand-in for Realm's io.realm.Realm (the old Java API): an object store kept in one file per
// configuration (io.realm.internal.SharedRealm reads and writes the file). The schema is the model
// classes of the configured module: a module's generated mediator (io.realm.<Module>Mediator) is
// used when it exists, else the classes of its @RealmModule. Objects that a Realm returns are
// managed: changes made to them are saved at commitTransaction, and every open instance of the
// same file sees them and tells the objects' change listeners.
package io.realm;

import android.content.Context;

import io.realm.annotations.RealmModule;
import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;
import io.realm.internal.SharedRealm;
import io.realm.internal.Table;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Realm extends BaseRealm {

    private final Map<Class<? extends RealmModel>, ColumnInfo> columnInfos = new HashMap<Class<? extends RealmModel>, ColumnInfo>();
    private final Map<Class<? extends RealmModel>, RealmProxyMediator> mediators = new HashMap<Class<? extends RealmModel>, RealmProxyMediator>();
    /**
     * The objects this instance has built, by their row.
     */
    private final Map<Row, RealmModel> objects = new IdentityHashMap<Row, RealmModel>();
    /**
     * Rows changed in the current transaction.
     */
    private Set<Row> changedRows = newRowSet();
    private boolean inTransaction;
    /**
     * Each table's rows and their values as the transaction began, for cancelTransaction.
     */
    private Map<Table, Map<Row, Object[]>> before;

    private Realm(SharedRealm sharedRealm) {
        super(sharedRealm);
    }

    public static void init(Context context) {
        // Only sets the default directory, while Realm's init also loads its native library and
        // sets a default configuration.
        RealmConfiguration.defaultDirectory = context.getFilesDir();
    }

    /**
     * Opens the configuration's file, creating it when missing. A file of another schema or schema
     * version is deleted and started anew with deleteRealmIfMigrationNeeded, else
     * RealmMigrationNeededException is thrown. A file that is not a store throws RealmFileException.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        try {
            return open(configuration);
        } catch (RealmMigrationNeededException e) {
            if (!configuration.deleteRealmIfMigrationNeeded) {
                throw e;
            }
            SharedRealm.delete(configuration.file);
            return open(configuration);
        }
    }

    private static Realm open(RealmConfiguration configuration) {
        SharedRealm sharedRealm = SharedRealm.getInstance(configuration.file);
        synchronized (sharedRealm) {
            boolean create = sharedRealm.schemaVersion < 0;
            if (!create && sharedRealm.schemaVersion != configuration.schemaVersion) {
                throw new RealmMigrationNeededException(configuration.file.getPath(), "The Realm file has schema version "
                        + sharedRealm.schemaVersion + ", the configuration " + configuration.schemaVersion);
            }
            // Each call builds a new instance, where Realm returns the instance already open for
            // the same configuration on the same thread and counts its references.
            Realm realm = new Realm(sharedRealm);
            try {
                RealmProxyMediator mediator = mediatorOf(configuration.module);
                Collection<Class<? extends RealmModel>> classes = mediator != null ? mediator.getModelClasses() : classesOf(configuration.module);
                for (Class<? extends RealmModel> clazz : classes) {
                    ColumnInfo info;
                    if (mediator != null) {
                        if (create) {
                            mediator.createTable(clazz, sharedRealm);
                        }
                        info = mediator.validateTable(clazz, sharedRealm, false);
                        realm.mediators.put(clazz, mediator);
                    } else {
                        RealmObjectSchema schema = new RealmSchema().create(tableName(clazz), clazz, fieldNames(clazz));
                        if (create) {
                            sharedRealm.createTable(schema);
                        }
                        info = ColumnInfo.validate(sharedRealm, schema, false);
                    }
                    realm.columnInfos.put(clazz, info);
                }
                if (create) {
                    sharedRealm.schemaVersion = configuration.schemaVersion;
                    sharedRealm.write();
                }
            } catch (RuntimeException e) {
                realm.close();
                throw e;
            }
            return realm;
        }
    }

    private static RealmProxyMediator mediatorOf(Object module) {
        Class<?> moduleClass = module.getClass();
        try {
            Constructor<?> constructor = Class.forName("io.realm." + moduleClass.getSimpleName() + "Mediator", true,
                    moduleClass.getClassLoader()).getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmProxyMediator) constructor.newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create the mediator of " + moduleClass.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Class<? extends RealmModel>> classesOf(Object module) {
        RealmModule annotation = module.getClass().getAnnotation(RealmModule.class);
        if (annotation == null) {
            throw new IllegalArgumentException(module.getClass().getName() + " is not a RealmModule.");
        }
        List<Class<? extends RealmModel>> classes = new ArrayList<Class<? extends RealmModel>>();
        for (Class<?> clazz : annotation.classes()) {
            classes.add((Class<? extends RealmModel>) clazz);
        }
        return classes;
    }

    static String tableName(Class<?> clazz) {
        return "class_" + clazz.getSimpleName();
    }

    private static List<String> fieldNames(Class<?> clazz) {
        List<String> names = new ArrayList<String>();
        for (Field field : persistedFields(clazz)) {
            names.add(field.getName());
        }
        return names;
    }

    static List<Field> persistedFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : clazz.getDeclaredFields()) {
            if (!field.isSynthetic() && (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return query(clazz, columnInfo(clazz).table.rows);
    }

    <E extends RealmModel> RealmQuery<E> query(Class<E> clazz, List<Row> rows) {
        checkOpen();
        if (inTransaction) {
            flush();
        }
        synchronized (sharedRealm) {
            return new RealmQuery<E>(this, clazz, columnInfo(clazz), new ArrayList<Row>(rows));
        }
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        // Only this instance is marked, so another instance of the same file can begin a
        // transaction at the same time, whereas Realm blocks beginTransaction until the other
        // write transaction ends.
        inTransaction = true;
        before = new IdentityHashMap<Table, Map<Row, Object[]>>();
        synchronized (sharedRealm) {
            for (Table table : sharedRealm.tables.values()) {
                Map<Row, Object[]> rows = new LinkedHashMap<Row, Object[]>();
                for (Row row : table.rows) {
                    rows.put(row, row.values.clone());
                }
                before.put(table, rows);
            }
        }
    }

    /**
     * Drops the changes of the transaction: every table has the rows and values it had when the
     * transaction began, and this instance's objects are loaded from them again.
     */
    public void cancelTransaction() {
        checkInTransaction();
        synchronized (sharedRealm) {
            for (Map.Entry<Table, Map<Row, Object[]>> table : before.entrySet()) {
                for (Row row : table.getKey().rows) {
                    row.deleted = true;
                }
                table.getKey().rows.clear();
                for (Map.Entry<Row, Object[]> row : table.getValue().entrySet()) {
                    System.arraycopy(row.getValue(), 0, row.getKey().values, 0, row.getValue().length);
                    row.getKey().deleted = false;
                    table.getKey().rows.add(row.getKey());
                }
            }
            inTransaction = false;
            changedRows = newRowSet();
        }
        for (Map.Entry<Row, RealmModel> entry : new ArrayList<Map.Entry<Row, RealmModel>>(objects.entrySet())) {
            if (entry.getKey().deleted) {
                objects.remove(entry.getKey());
            } else {
                load(entry.getValue(), entry.getKey(), columnInfo(modelClass(entry.getValue())));
            }
        }
    }

    /**
     * Saves the changes of this instance's objects into the file, then refreshes the objects of the
     * other open instances of the file and tells the change listeners of every changed object.
     */
    public void commitTransaction() {
        checkInTransaction();
        Set<Row> changed;
        List<Realm> instances = new ArrayList<Realm>();
        synchronized (sharedRealm) {
            flush();
            inTransaction = false;
            sharedRealm.write();
            changed = changedRows;
            changedRows = newRowSet();
            for (WeakReference<Object> instance : sharedRealm.instances) {
                if (instance.get() != null) {
                    instances.add((Realm) instance.get());
                }
            }
        }
        // Listeners run at once on the committing thread, for every open instance including those
        // of other threads, whereas Realm delivers change notifications later through each
        // thread's Looper.
        for (Realm realm : instances) {
            realm.onCommit(changed, realm != this);
        }
    }

    private void onCommit(Set<Row> changed, boolean reload) {
        for (Map.Entry<Row, RealmModel> entry : new ArrayList<Map.Entry<Row, RealmModel>>(objects.entrySet())) {
            Row row = entry.getKey();
            if (changed.contains(row) && !row.deleted) {
                if (reload) {
                    load(entry.getValue(), row, columnInfo(modelClass(entry.getValue())));
                }
                ((RealmObject) entry.getValue()).notifyChangeListeners();
            }
        }
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        return create(clazz, false, null);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return create(clazz, true, primaryKeyValue);
    }

    /**
     * Throws RealmPrimaryKeyConstraintException when an object with the same primary key is stored.
     */
    public <E extends RealmModel> E copyToRealm(E object) {
        return copy(object, false);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return copy(object, true);
    }

    private <E extends RealmModel> E copy(E object, boolean update) {
        RealmProxyMediator mediator = mediators.get(modelClass(object));
        if (mediator != null) {
            return mediator.copyOrUpdate(this, object, update, new HashMap<RealmModel, RealmObjectProxy>());
        }
        return copyObject(object, update);
    }

    private <E extends RealmModel> E create(Class<E> clazz, boolean withKey, Object key) {
        checkInTransaction();
        ColumnInfo info = columnInfo(clazz);
        if (withKey != (info.primaryKey >= 0)) {
            throw new RealmException("'" + clazz.getSimpleName() + (withKey ? "' has no primary key."
                    : "' has a primary key, use 'createObject(Class<E>, Object)' instead."));
        }
        Row row;
        synchronized (sharedRealm) {
            if (withKey) {
                key = convert(key, info.fields[info.primaryKey].getType());
                if (findRow(info, key) != null) {
                    throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + key);
                }
            }
            row = info.table.addRow();
        }
        E object = construct(clazz, row, info, true);
        objects.put(row, object);
        if (withKey) {
            setField(info.fields[info.primaryKey], object, key);
        }
        store(object, row, info);
        return object;
    }

    /**
     * Copies an unmanaged object (or one of another file) into this Realm, or with update over the
     * stored object of the same primary key. Used by copyToRealm(OrUpdate) and the generated proxies.
     */
    <E extends RealmModel> E copyObject(E object, boolean update) {
        checkInTransaction();
        Class<E> clazz = modelClass(object);
        Row own = rowHere(object);
        if (own != null) {
            return get(clazz, own);
        }
        ColumnInfo info = columnInfo(clazz);
        int key = info.primaryKey;
        E target;
        if (key < 0) {
            if (update) {
                throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz);
            }
            target = create(clazz, false, null);
        } else {
            Object value = getField(info.fields[key], object);
            Row existing = findRow(info, value);
            if (existing == null) {
                target = create(clazz, true, value);
            } else if (update) {
                target = get(clazz, existing);
            } else {
                throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + value);
            }
        }
        for (int i = 0; i < info.fields.length; i++) {
            if (info.fields[i] != null && i != key) {
                setField(info.fields[i], target, getField(info.fields[i], object));
            }
        }
        store(target, ((RealmObject) target).row, info);
        return target;
    }

    /**
     * What a managed RealmList holds for an added object: the object itself when it is stored in
     * this file, else its copy (updating by primary key when the class has one).
     */
    <E extends RealmModel> E copyToRealmIfNeeded(E object) {
        return copy(object, columnInfo(modelClass(object)).primaryKey >= 0);
    }

    private Row rowHere(RealmModel object) {
        if (object instanceof RealmObject) {
            RealmObject realmObject = (RealmObject) object;
            if (realmObject.row != null && !realmObject.row.deleted && realmObject.realm.sharedRealm == sharedRealm) {
                return realmObject.row;
            }
        }
        return null;
    }

    void delete(List<Row> rows) {
        checkInTransaction();
        synchronized (sharedRealm) {
            for (Row row : rows) {
                row.table.remove(row);
                objects.remove(row);
            }
        }
    }

    /**
     * This instance's object of the row, built and filled from the row on first use.
     */
    <E extends RealmModel> E get(Class<E> clazz, Row row) {
        RealmModel object = objects.get(row);
        if (object == null) {
            ColumnInfo info = columnInfo(clazz);
            object = construct(clazz, row, info, false);
            objects.put(row, object);
            load(object, row, info);
        }
        return clazz.cast(object);
    }

    private <E extends RealmModel> E construct(Class<E> clazz, Row row, ColumnInfo info, boolean acceptDefaultValue) {
        RealmProxyMediator mediator = mediators.get(clazz);
        if (mediator != null) {
            return mediator.newInstance(clazz, this, row, info, acceptDefaultValue, Collections.<String>emptyList());
        }
        RealmObjectContext context = objectContext.get();
        try {
            context.set(this, row, info, acceptDefaultValue, Collections.<String>emptyList());
            return instantiate(clazz);
        } finally {
            context.clear();
        }
    }

    static <E> E instantiate(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create an object of " + clazz.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void load(RealmModel object, Row row, ColumnInfo info) {
        for (int i = 0; i < info.fields.length; i++) {
            if (info.fields[i] == null) {
                continue;
            }
            Object value = row.values[i];
            if (info.listTypes[i] != null) {
                Class<RealmModel> elementClass = (Class<RealmModel>) info.listTypes[i];
                RealmList<RealmModel> list = new RealmList<RealmModel>(this, elementClass);
                if (value != null) {
                    for (Row element : (List<Row>) value) {
                        if (!element.deleted) {
                            list.items.add(get(elementClass, element));
                        }
                    }
                }
                value = list;
            }
            setField(info.fields[i], object, value);
        }
    }

    @SuppressWarnings("unchecked")
    private void store(RealmModel object, Row row, ColumnInfo info) {
        for (int i = 0; i < info.fields.length; i++) {
            if (info.fields[i] == null) {
                continue;
            }
            Object value = getField(info.fields[i], object);
            if (info.listTypes[i] != null) {
                RealmList<RealmModel> list = manage((Class<RealmModel>) info.listTypes[i], (List<RealmModel>) value);
                if (list != value) {
                    setField(info.fields[i], object, list);
                }
                List<Row> rows = new ArrayList<Row>();
                for (RealmModel element : list.items) {
                    rows.add(((RealmObject) element).row);
                }
                value = rows;
            }
            if (value == null ? row.values[i] != null : !value.equals(row.values[i])) {
                row.values[i] = value;
                changedRows.add(row);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private RealmList<RealmModel> manage(Class<RealmModel> elementClass, List<RealmModel> list) {
        if (list instanceof RealmList && ((RealmList<RealmModel>) list).realm == this) {
            return (RealmList<RealmModel>) list;
        }
        RealmList<RealmModel> managed = new RealmList<RealmModel>(this, elementClass);
        if (list != null) {
            for (RealmModel element : list) {
                managed.add(element);
            }
        }
        return managed;
    }

    /**
     * Stores the fields of every object of this instance into its row.
     */
    private void flush() {
        // Fields changed on a managed object outside a transaction are saved here too, whereas
        // Realm throws IllegalStateException when a managed object is changed outside a write
        // transaction.
        for (Map.Entry<Row, RealmModel> entry : new ArrayList<Map.Entry<Row, RealmModel>>(objects.entrySet())) {
            if (!entry.getKey().deleted) {
                store(entry.getValue(), entry.getKey(), columnInfo(modelClass(entry.getValue())));
            }
        }
    }

    private static Row findRow(ColumnInfo info, Object key) {
        for (Row row : info.table.rows) {
            Object value = row.values[info.primaryKey];
            if (value == null ? key == null : value.equals(key)) {
                return row;
            }
        }
        return null;
    }

    ColumnInfo columnInfo(Class<?> clazz) {
        ColumnInfo info = columnInfos.get(clazz);
        if (info == null) {
            throw new RealmException(clazz + " is not part of the schema for this Realm.");
        }
        return info;
    }

    @SuppressWarnings("unchecked")
    static <E extends RealmModel> Class<E> modelClass(E object) {
        return (Class<E>) (object instanceof RealmObjectProxy ? object.getClass().getSuperclass() : object.getClass());
    }

    /**
     * A number as the numeric type of a field; other values unchanged.
     */
    static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
        }
        return value;
    }

    static Object getField(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new RealmException("Could not read " + field, e);
        }
    }

    static void setField(Field field, Object object, Object value) {
        // A null for a primitive field leaves the field as it was, whereas Realm rejects null for
        // such a field with IllegalArgumentException when it comes from JSON.
        if (value == null && field.getType().isPrimitive()) {
            return;
        }
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new RealmException("Could not set " + field, e);
        }
    }

    private static Set<Row> newRowSet() {
        return Collections.newSetFromMap(new IdentityHashMap<Row, Boolean>());
    }

    private void checkOpen() {
        if (isClosed()) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
