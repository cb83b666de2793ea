// Stand-in for Realm's io.realm.internal.SharedRealm: the store of one Realm file, shared by every
// open Realm instance of that file in the process. The file is the store: it is read when first
// opened (or when it changed on disk since) and written whole at each commit. Format: the magic
// bytes, the body length, then the schema version, each table's name, columns and row count, and
// every row's values. Bytes after the body are ignored; the file is never shortened.
package io.realm.internal;

import io.realm.RealmObjectSchema;
import io.realm.exceptions.RealmFileException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SharedRealm {

    private static final byte[] MAGIC = "RLMSTORE".getBytes(StandardCharsets.US_ASCII);
    private static final int HEADER_LENGTH = MAGIC.length + 8;
    private static final byte NULL = 0, STRING = 1, INTEGER = 2, LONG = 3, BOOLEAN = 4, DOUBLE = 5, LIST = 6;

    private static final Map<String, SharedRealm> stores = new HashMap<String, SharedRealm>();

    public final File file;
    /**
     * -1 until the store has been written with a schema.
     */
    public long schemaVersion = -1;
    public final Map<String, Table> tables = new LinkedHashMap<String, Table>();
    /**
     * The open Realm instances of this store, told about each commit.
     */
    public final List<WeakReference<Object>> instances = new ArrayList<WeakReference<Object>>();
    private long stampLength;
    private long stampTime;

    private SharedRealm(File file) {
        this.file = file;
    }

    /**
     * The store of the file: the one already open unless the file changed on disk since it was read
     * or written here. Throws RealmFileException when the file is not a store of this format.
     */
    public static synchronized SharedRealm getInstance(File file) {
        SharedRealm store = stores.get(file.getAbsolutePath());
        if (store == null || file.length() != store.stampLength || file.lastModified() != store.stampTime) {
            store = new SharedRealm(file);
            store.read();
            stores.put(file.getAbsolutePath(), store);
        }
        return store;
    }

    /**
     * Unlike Realm.deleteRealm, which throws IllegalStateException while an instance of the file
     * is still open, this drops the store from the map and deletes the file whatever instances it
     * has; its result is ignored.
     */
    public static synchronized void delete(File file) {
        stores.remove(file.getAbsolutePath());
        // noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /**
     * An existing table is returned as it stands even when the schema's fields differ from its
     * columns, whereas Realm asks for a migration (RealmMigrationNeededException) when a model's
     * fields no longer match the file.
     */
    public Table createTable(RealmObjectSchema schema) {
        Table table = tables.get(schema.getClassName());
        if (table == null) {
            table = new Table(schema.getClassName(), schema.getFieldNames(), schema.getFieldTypes());
            tables.put(table.name, table);
        }
        return table;
    }

    public Table getTable(String name) {
        return tables.get(name);
    }

    private void read() {
        stampLength = file.length();
        stampTime = file.lastModified();
        if (stampLength == 0) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readBody()));
            schemaVersion = in.readLong();
            Table[] all = new Table[in.readInt()];
            for (int t = 0; t < all.length; t++) {
                String name = in.readUTF();
                int columns = in.readInt();
                List<String> names = new ArrayList<String>();
                List<String> types = new ArrayList<String>();
                for (int c = 0; c < columns; c++) {
                    names.add(in.readUTF());
                    types.add(in.readUTF());
                }
                all[t] = new Table(name, names, types);
                for (int r = in.readInt(); r > 0; r--) {
                    all[t].addRow();
                }
                tables.put(name, all[t]);
            }
            for (Table table : all) {
                for (Row row : table.rows) {
                    for (int c = 0; c < row.values.length; c++) {
                        row.values[c] = readValue(in, all);
                    }
                }
            }
        } catch (RealmFileException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new RealmFileException("Could not read the Realm file " + file, e);
        }
    }

    /**
     * The store's own bytes: those after the header, up to the length it gives.
     */
    private byte[] readBody() throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            byte[] magic = new byte[MAGIC.length];
            in.readFully(magic);
            long bodyLength = in.readLong();
            if (!Arrays.equals(magic, MAGIC) || bodyLength < 0 || bodyLength > stampLength - HEADER_LENGTH) {
                throw new RealmFileException("Not a Realm file of this format: " + file);
            }
            byte[] body = new byte[(int) bodyLength];
            in.readFully(body);
            return body;
        } finally {
            in.close();
        }
    }

    private static Object readValue(DataInputStream in, Table[] all) throws IOException {
        byte type = in.readByte();
        switch (type) {
            case NULL:
                return null;
            case STRING:
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            case INTEGER:
                return in.readInt();
            case LONG:
                return in.readLong();
            case BOOLEAN:
                return in.readBoolean();
            case DOUBLE:
                return in.readDouble();
            case LIST:
                List<Row> list = new ArrayList<Row>();
                for (int n = in.readInt(); n > 0; n--) {
                    Table table = all[in.readInt()];
                    list.add(table.rows.get(in.readInt()));
                }
                return list;
            default:
                throw new RealmFileException("Unknown value type " + type);
        }
    }

    /**
     * Writes the whole store over the start of the file.
     */
    public synchronized void write() {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            Map<Table, Integer> tableIndex = new IdentityHashMap<Table, Integer>();
            Map<Row, Integer> rowIndex = new IdentityHashMap<Row, Integer>();
            out.writeLong(schemaVersion);
            out.writeInt(tables.size());
            for (Table table : tables.values()) {
                tableIndex.put(table, tableIndex.size());
                out.writeUTF(table.name);
                out.writeInt(table.columnNames.size());
                for (int c = 0; c < table.columnNames.size(); c++) {
                    out.writeUTF(table.columnNames.get(c));
                    out.writeUTF(table.columnTypes.get(c));
                }
                out.writeInt(table.rows.size());
                for (int r = 0; r < table.rows.size(); r++) {
                    rowIndex.put(table.rows.get(r), r);
                }
            }
            for (Table table : tables.values()) {
                for (Row row : table.rows) {
                    for (Object value : row.values) {
                        writeValue(out, value, tableIndex, rowIndex);
                    }
                }
            }
            out.flush();
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.exists()) {
                // noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                raf.write(MAGIC);
                raf.writeLong(body.size());
                raf.write(body.toByteArray());
            } finally {
                raf.close();
            }
            stampLength = file.length();
            stampTime = file.lastModified();
        } catch (IOException e) {
            throw new RealmFileException("Could not write the Realm file " + file, e);
        }
    }

    /**
     * Only null, String, Integer, Long, Boolean, Double and lists of rows are stored; every other
     * value is cast to a List. Realm itself also stores fields such as float, Date and byte[].
     */
    private static void writeValue(DataOutputStream out, Object value, Map<Table, Integer> tableIndex,
                                   Map<Row, Integer> rowIndex) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof String) {
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.writeByte(STRING);
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (value instanceof Integer) {
            out.writeByte(INTEGER);
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Double) {
            out.writeByte(DOUBLE);
            out.writeDouble((Double) value);
        } else {
            // A RealmList column; rows deleted since the list was stored are left out.
            List<Row> rows = new ArrayList<Row>();
            for (Object row : (List<?>) value) {
                if (!((Row) row).deleted) {
                    rows.add((Row) row);
                }
            }
            out.writeByte(LIST);
            out.writeInt(rows.size());
            for (Row row : rows) {
                out.writeInt(tableIndex.get(row.table));
                out.writeInt(rowIndex.get(row));
            }
        }
    }
}
