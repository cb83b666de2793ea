/*
 * Builds a pack from strings and whole files. prepare truncates the .pack content file and
 * recreates the encrypted .pdb header in the given directory, and each next call appends one
 * entry's bytes and commits a FilePackItem row at the running offset. close then closes both.
 * prepare must run before next, since next writes to the output stream and Realm that prepare
 * opens.
 */
package ir.sybevio.inside.sharedlibs.resources.filepack;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import ir.sybevio.inside.sharedlibs.$;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FilePacker {

    private static final int BUFFER_SIZE = 16384;

    /**
     * Running offset where the next entry begins, equal to the bytes written so far; after a
     * 100-byte and a 50-byte entry it is 150.
     */
    long start;
    private String name;
    private File path;
    private Realm realm;
    private String lastFileName;
    private long lastStart;
    private long lastLength;
    private FileOutputStream outputStream;

    public FilePacker(File path, String name) {
        this.name = name;
        this.path = path;

    }

    public void prepare() {

        try {
            outputStream = new FileOutputStream($.join(path.getAbsolutePath(), name + FilePack.PACK_CONTENT_EXTENSION));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        File realmFile = new File($.join(path.getAbsolutePath(), name + FilePack.PACK_HEADER_EXTENSION));
        // The old header is deleted so rows from an earlier pack can't survive and collide with
        // new filenames on the primary key.
        if (realmFile.exists()) realmFile.delete();
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder().directory(path).name(name + FilePack.PACK_HEADER_EXTENSION)
                .encryptionKey(FilePack.PACK_ENCRYPTION).modules(new FilePackModules()).build();
        realm = Realm.getInstance(realmConfiguration);
        start = 0;

    }

    public boolean next(String output, String fileName) throws IOException {
        boolean hasNext = true;
        // The bytes use the platform default charset, and their count, not the string's char
        // count, is what gets recorded.
        byte[] bytes = output.getBytes();
        outputStream.write(bytes);
        // addDB reads start before it advances, so the row stores where this entry begins.
        addDB(fileName, bytes.length);
        start += bytes.length;
        // Both next overloads return true in every case.
        return hasNext;

    }

    public boolean next(File file, String fileName) throws IOException {
        boolean hasNext = true;

        InputStream in = new FileInputStream(file);

        byte[] buf = new byte[BUFFER_SIZE];
        int len;
        int read = 0;

        try {
            while ((len = in.read(buf)) != -1) {
                read += len;
                outputStream.write(buf, 0, len);
            }
        } finally {
            in.close();
        }
        // A read failure throws before this line, leaving partial bytes in the pack, no row, and
        // start unchanged.
        addDB(fileName, read);
        start += read;


        return hasNext;
    }

    /**
     * Each entry commits in its own transaction. A repeated filename conflicts with the primary
     * key, so copyToRealm throws; the transaction is then dropped, and start still moves past the
     * entry's bytes, which are already in the pack.
     */
    private void addDB(String fileName, long length) {
        realm.beginTransaction();
        FilePackItem filePackItem = new FilePackItem();
        filePackItem.setFilename(fileName);
        filePackItem.setStart(start);
        filePackItem.setLength(length);
        // These are set before the insert, so getLast also reports an entry whose insert failed.
        lastFileName = fileName;
        lastStart = start;
        lastLength = length;
        try {
            realm.copyToRealm(filePackItem);
        } catch (RuntimeException e) {
            realm.cancelTransaction();
            start += length;
            throw e;
        }
        realm.commitTransaction();
    }

    public void close() {
        realm.close();
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With fileName "a.txt", start 150 and length 20 this gives "a.txt (150 , 20 )".
     */
    public String getLast() {
        return lastFileName + " (" + lastStart + " , " + lastLength + " )";
    }

}
