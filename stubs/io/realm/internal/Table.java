// Stand-in for Realm's io.realm.internal.Table: the stored objects of one model class, with the
// name and type of each column.
package io.realm.internal;

import java.util.ArrayList;
import java.util.List;

public class Table {

    public final String name;
    public final List<String> columnNames;
    public final List<String> columnTypes;
    public final List<Row> rows = new ArrayList<Row>();

    Table(String name, List<String> columnNames, List<String> columnTypes) {
        this.name = name;
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
    }

    public Row addRow() {
        Row row = new Row(this);
        rows.add(row);
        return row;
    }

    public void remove(Row row) {
        row.deleted = true;
        rows.remove(row);
    }
}
