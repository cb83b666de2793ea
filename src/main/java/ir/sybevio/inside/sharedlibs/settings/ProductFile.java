/*
 * Realm-persisted record pairing a file name, which is the primary key so each name is stored only
 * once, with an integer version number.
 */
package ir.sybevio.inside.sharedlibs.settings;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ProductFile extends RealmObject {

    @PrimaryKey
    private String filename;
    private int version;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
