/*
 * Turns a zip archive under the app's files directory into a pack. prepare opens name.zip and a
 * fresh .pack file in that directory and recreates the encrypted .pdb header. Each next call
 * copies one zip entry's uncompressed bytes to the end of the pack and commits a row at the
 * running offset, and close closes the Realm, then the zip and the output.
 */
package ir.sybevio.inside.sharedlibs.resources.filepack;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import ir.sybevio.inside.sharedlibs.$;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FilePackerZip {
    long start;
    private Context context;
    private String pathString;
    private String name;
    private File path;
    private Realm realm;
    private ZipInputStream zipInput;
    private String lastFileName;
    private long lastStart;
    private long lastLength;
    private FileOutputStream outputStream;

    public FilePackerZip(Context context, String path, String name) {
        this.context = context;
        pathString = path;
        this.name = name;
        // Relative paths are resolved under context.getFilesDir(), so the zip, the pack and the
        // header all live in internal storage.
        this.path = new File($.join(context.getFilesDir().getAbsolutePath(), path));
    }

    public void prepare() {

        try {
            // The archive must be named name plus ".zip" and sit beside the pack it produces.
            zipInput = new ZipInputStream(new BufferedInputStream(new FileInputStream($.join(path.getAbsolutePath(), name + ".zip"))));
            outputStream = new FileOutputStream($.join(path.getAbsolutePath(), name + FilePack.PACK_CONTENT_EXTENSION));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // If the zip opened but the .pack could not be created, the zip is closed and zipInput
            // is left null.
            if (zipInput != null) {
                try {
                    zipInput.close();
                } catch (IOException ignored) {
                }
            }
            zipInput = null;
        }
        File realmFile = new File($.join(path.getAbsolutePath(), name + FilePack.PACK_HEADER_EXTENSION));
        if (realmFile.exists()) realmFile.delete();
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder().directory(path).name(name + FilePack.PACK_HEADER_EXTENSION)
                .encryptionKey(FilePack.PACK_ENCRYPTION).modules(new FilePackModules()).build();
        realm = Realm.getInstance(realmConfiguration);
        start = 0;

    }

    public boolean next() throws IOException {
        ZipEntry ze;
        boolean hasNext;
        ze = zipInput.getNextEntry();
        hasNext = ze != null;
        if (hasNext) {
            // A directory entry writes nothing and adds no row, yet next still returns true so the
            // caller keeps looping.
            if (ze.isDirectory()) {
                // directory entries are skipped
            } else {
                byte[] buffer = new byte[1024];
                int count;
                int read = 0;
                String fileName = ze.getName();
                // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                // copies exactly one entry and counts its real size even when the entry header
                // gives no size.
                while ((count = zipInput.read(buffer)) != -1) {
                    read += count;
                    outputStream.write(buffer, 0, count);
                }
                // closeEntry moves the stream past this entry so that the next getNextEntry can
                // find the following one.
                zipInput.closeEntry();
                addDB(fileName, read);
                start += read;


            }
        }
        // Returns false only once getNextEntry finds no more entries, so callers loop while next()
        // is true.
        return hasNext;
    }

    /**
     * The zip entry name, including any folder path, becomes the key that FilePack looks files up
     * by. A repeated name throws, as in FilePacker, after dropping the transaction and moving start
     * past the entry's bytes.
     */
    private void addDB(String fileName, long read) {
        realm.beginTransaction();
        FilePackItem filePackItem = new FilePackItem();
        filePackItem.setFilename(fileName);
        filePackItem.setStart(start);
        filePackItem.setLength(read);
        lastFileName = fileName;
        lastStart = start;
        lastLength = read;
        try {
            realm.copyToRealm(filePackItem);
        } catch (RuntimeException e) {
            realm.cancelTransaction();
            start += read;
            throw e;
        }
        realm.commitTransaction();
    }

    public void close() {
        realm.close();
        try {
            // If closing the zip throws, the output stream is not closed by this method.
            zipInput.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getLast() {
        return lastFileName + " (" + lastStart + " , " + lastLength + " )";
    }
}
