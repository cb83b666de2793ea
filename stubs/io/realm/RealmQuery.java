// Stand-in for Realm's io.realm.RealmQuery: conditions on the stored objects of one class (all of
// them, or those of a RealmList), each narrowing the rows kept, then the first, all or all sorted.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Each condition replaces the kept rows with those matching it; the find calls then build objects
 * from what is left.
 */
public class RealmQuery<E extends RealmModel> {

    private static final int EQUAL = 0, BEGINS = 1, CONTAINS = 2;

    private final Realm realm;
    private final Class<E> clazz;
    private final ColumnInfo info;
    private List<Row> rows;

    RealmQuery(Realm realm, Class<E> clazz, ColumnInfo info, List<Row> rows) {
        this.realm = realm;
        this.clazz = clazz;
        this.info = info;
        this.rows = rows;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return filter(fieldName, value, Case.SENSITIVE, EQUAL);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return filter(fieldName, value, casing, EQUAL);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return filter(fieldName, value, Case.SENSITIVE, EQUAL);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return filter(fieldName, value, Case.SENSITIVE, BEGINS);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return filter(fieldName, value, casing, BEGINS);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return filter(fieldName, value, casing, CONTAINS);
    }

    private RealmQuery<E> filter(String fieldName, Object wanted, Case casing, int how) {
        int column = info.getColumnIndex(fieldName);
        List<Row> kept = new ArrayList<Row>();
        for (Row row : rows) {
            if (matches(row.values[column], wanted, casing, how)) {
                kept.add(row);
            }
        }
        rows = kept;
        return this;
    }

    private static boolean matches(Object value, Object wanted, Case casing, int how) {
        if (value == null || wanted == null) {
            return how == EQUAL && value == wanted;
        }
        // Unlike Realm, which throws on a field type mismatch, a number never matches a string
        // field here, and string conditions test a number field's text, so 123 begins with "12".
        if (wanted instanceof Number) {
            return value instanceof Number && ((Number) value).longValue() == ((Number) wanted).longValue();
        }
        String text = value.toString();
        String part = (String) wanted;
        if (casing == Case.INSENSITIVE) {
            text = text.toLowerCase(Locale.ROOT);
            part = part.toLowerCase(Locale.ROOT);
        }
        return how == EQUAL ? text.equals(part) : how == BEGINS ? text.startsWith(part) : text.contains(part);
    }

    /**
     * Null when nothing matches.
     */
    public E findFirst() {
        return rows.isEmpty() ? null : realm.get(clazz, rows.get(0));
    }

    public RealmResults<E> findAll() {
        // Unlike Realm's live results, these rows stay fixed after later commits.
        return new RealmResults<E>(realm, clazz, rows);
    }

    /**
     * Ascending: nulls first, strings ignoring case first (then by case); equal values keep their
     * stored order.
     */
    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        final int column = info.getColumnIndex(fieldName);
        Comparator<Row> order = new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                return compareValues(a.values[column], b.values[column]);
            }
        };
        List<Row> sorted = new ArrayList<Row>(rows);
        Collections.sort(sorted, order);
        return new RealmResults<E>(realm, clazz, sorted);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String) {
            int order = String.CASE_INSENSITIVE_ORDER.compare((String) a, (String) b);
            return order != 0 ? order : ((String) a).compareTo((String) b);
        }
        return ((Comparable) a).compareTo(b);
    }
}
