package ir.sybevio.inside.sharedlibs.resources.filepack;

import android.support.annotation.Nullable;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.connect.EncImp;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a pack: a ".pack" file holding the contents of many files back to back, plus a ".pdb"
 * Realm header that maps each filename to its start offset and length in that file.
 */
public class FilePack {
    public static final boolean FORCE_USING_INTERNAL_FOR_PDB = true;
    public static final String PACK_CONTENT_EXTENSION = ".pack";
    public static final String PACK_HEADER_EXTENSION = ".pdb";
    // 64-character key for the encrypted Realm header file
    static final byte[] PACK_ENCRYPTION = EncImp.charToBytesWithClearOrig(
            "PLACEHOLDER_PACK_ENCRYPTION_KEY_PLACEHOLDER_PACK_ENCRYPTION_KEY_".toCharArray());
    private String packName;
    private File header;
    private File pack;

    public FilePack(String path, String packName) throws FileNotFoundException {
        this.packName = packName;
        // The header and the content are looked up through different AppBase helpers. Both must
        // exist or the constructor throws, so a constructed FilePack always has both files.
        header = AppBase.getExistingFileOnStorage($.join(path, packName + PACK_HEADER_EXTENSION), AppBase.STORAGE_INTERNAL);
        pack = AppBase.getExistingFile(path, packName + PACK_CONTENT_EXTENSION);
        if (header == null || pack == null || !header.exists() || !pack.exists()) {
            throw new FileNotFoundException("pack not found at " + path + " / " + packName);
        }

    }

    @Nullable
    private Realm getRealm() {
        Realm tempRealm;
        try {
            RealmConfiguration config = new RealmConfiguration.Builder().directory(header.getParentFile()).name(header.getName())
                    .encryptionKey(PACK_ENCRYPTION).modules(new FilePackModules()).build();
            tempRealm = Realm.getInstance(config);
        } catch (Exception e) {
            e.printStackTrace();
            tempRealm = null;
        }
        return tempRealm;
    }

    /**
     * Returns null when the header can't be opened or the filename isn't listed. The descriptor
     * comes from a freshly opened stream at position 0, so the reader must skip to the offset
     * itself, as PackedFileInputStream does. The caller closes it once read or handed over.
     */
    public PackFileDescriptor getFile(String filename) throws IOException {
        PackFileDescriptor res = null;
        final Realm tempRealm = getRealm();
        if (tempRealm != null) {
            final FilePackItem result = tempRealm.where(FilePackItem.class).equalTo("filename", filename).findFirst();
            if (result != null) {
                final FileInputStream content =new FileInputStream(pack);
                res = new PackFileDescriptor(content.getFD(), result.getStart(), result.getLength());
                res.content = content;
            }
            tempRealm.close();
        }
        return res;

    }

    /**
     * The returned stream is already skipped to the entry's start and ends after its length. Null
     * means there is no header or no such entry.
     */
    public PackedFileInputStream getFilePackedStream(String filename) throws IOException {
        PackedFileInputStream res = null;
        final Realm tempRealm = getRealm();
        if (tempRealm != null) {
            final FilePackItem result = tempRealm.where(FilePackItem.class).equalTo("filename", filename).findFirst();
            if (result != null) {
                res = new PackedFileInputStream(pack, result.getStart(), result.getLength());
            }
            tempRealm.close();
        }
        return res;

    }

    public List<String> getFilesList() {
        Realm tempRealm = getRealm();
        RealmResults<FilePackItem> items = tempRealm == null ? null : tempRealm.where(FilePackItem.class).findAll();
        ArrayList<String> result = null;
        if (items != null) {
            result = new ArrayList<>();
            for (FilePackItem item : items) {
                result.add(item.getFilename());
            }
            tempRealm.close();
        }
        return result;

    }

    public void close() {

    }

    /**
     * Offset and length locate one entry inside the pack file that the descriptor refers to.
     */
    public class PackFileDescriptor {
        private FileDescriptor fileDescriptor;
        // the stream that owns fileDescriptor: it stays open while this object is in use
        private FileInputStream content;
        private long offset;
        private long length;

        public PackFileDescriptor(FileDescriptor fileDescriptor, long offset, long length) {
            this.fileDescriptor = fileDescriptor;
            this.offset = offset;
            this.length = length;
        }

        public FileDescriptor getFileDescriptor() {
            return fileDescriptor;
        }

        public long getOffset() {
            return offset;
        }

        public long getLength() {
            return length;
        }

        /**
         * Closes the pack file behind the descriptor. A MediaPlayer given the descriptor keeps its
         * own copy, so it may be closed as soon as setDataSource returns.
         */
        public void close() throws IOException {
            content.close();
        }
    }
}
