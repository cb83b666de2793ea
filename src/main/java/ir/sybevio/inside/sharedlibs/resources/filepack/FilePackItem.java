/*
 * Stores one pack entry as a Realm row. The filename is the primary key, so a header holds each
 * name at most once, and start and length give the entry's byte offset and byte count in the
 * matching .pack file.
 */
package ir.sybevio.inside.sharedlibs.resources.filepack;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class FilePackItem extends RealmObject {
    @PrimaryKey()
    private String filename;
    /**
     * Offset from the very start of the .pack file, equal to the total bytes written before this
     * entry.
     */
    private long start;
    private long length;
    private String meta;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }
}
