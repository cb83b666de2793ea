/*
 * Realm-persisted record, marked deprecated, holding an id string, a version, a key string, a list
 * of ProductFile records and a free-form meta string; it declares no primary key, so several rows
 * may share the same pid.
 */
package ir.sybevio.inside.sharedlibs.settings;

import io.realm.RealmList;
import io.realm.RealmObject;

@Deprecated
public class ProductModel extends RealmObject {

    private String pid;
    private int version;
    private String key;
    /**
     * Holds links to managed ProductFile rows, so one ProductFile can appear in the lists of
     * several products.
     */
    private RealmList<ProductFile> files;
    private String meta;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public RealmList<ProductFile> getFiles() {
        return files;
    }

    public void setFiles(RealmList<ProductFile> files) {
        this.files = files;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }
}
