/*
 * A HashMap from String to String with a static factory and a chainable add, so a map can be built
 * in one expression: PropertiesList.create().add("color", "red").add("size", "L") yields two
 * entries.
 */
package ir.sybevio.inside.sharedlibs.widgets;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PropertiesList extends HashMap<String, String> implements Cloneable, Serializable {

    // allow constructors

    public PropertiesList() {
        super();
    }

    public PropertiesList(int capacity) {
        super(capacity);
    }

    public PropertiesList(Map<? extends String, ? extends String> map) {
        super(map);
    }

    public PropertiesList(int capacity, float loadFactor) {
        super(capacity, loadFactor);
    }

    // a null key removes nothing

    @Override
    public String remove(Object key) {
        return key != null ? super.remove(key) : null;
    }

    // new methods

    public static PropertiesList create() {
        return new PropertiesList();
    }

    /**
     * Returns this rather than the old value that put returns; a duplicate key overwrites the
     * earlier value.
     */
    public PropertiesList add(String key, String value) {
        put(key, value);
        return this;
    }
}
