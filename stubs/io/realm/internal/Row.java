// Stand-in for Realm's io.realm.internal.Row: one stored object of a table, a value per column
// (a List of Rows for a RealmList column).
package io.realm.internal;

public class Row {

    public final Table table;
    public final Object[] values;
    public boolean deleted;

    Row(Table table) {
        this.table = table;
        this.values = new Object[table.columnNames.size()];
    }
}
