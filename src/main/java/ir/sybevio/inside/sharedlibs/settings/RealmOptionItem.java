/*
 * A Realm-stored pair of strings, unique by name as its primary key; only the name can be set and
 * only the value read back.
 */
package ir.sybevio.inside.sharedlibs.settings;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmOptionItem extends RealmObject {

    @PrimaryKey
    private String name;
    private String value;

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
