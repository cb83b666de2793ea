/*
 * Holds a product's id, version, key and file list, built from a server JSON response, from a
 * stored ProductModel or directly. save writes the same data back to Realm, matching the product
 * by pid and its files by filename. getPath resolves the product's directory under the app's files
 * directory and creates it if missing. FileItem is an inner class and calls the outer getPath and
 * getPid to build its own file paths.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmList;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.settings.ProductFile;
import ir.sybevio.inside.sharedlibs.settings.ProductModel;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class Product {
    private static final String JSON_FILES_ARR = "files";
    private static final String JSON_FILEITEM_VERSION = "version";
    private static final String JSON_FILEITEM_TITLE = "title";
    private static final String JSON_FILEITEM_FILENAME = "filename";
    private static final String JSON_FILEITEM_HASH = "hash";
    private static final String JSON_FILEITEM_SIZE = "size";
    private static final String JSON_VERSION = "version";
    private static final String JSON_CODE = "code";

    public static final String DEMO_KEY = "DEMODEMODEMODEMO";

    private String pid;
    private Integer version;
    private ArrayList<FileItem> files;
    private String key;

    public Product(String pid, Integer version, ArrayList<FileItem> files, String key) {
        this.pid = pid;
        this.version = version;
        this.files = files;
        this.key = key;
    }

    /**
     * Reading stops at the first missing index. For example keys "1", "2" and "4" yield only two
     * items. A missing "code" or "version", or a missing field in an item, throws JSONException.
     */
    public Product(JSONObject response, String pid) throws JSONException {
        // "files" is an object keyed by consecutive indices starting at "1"
        this.pid = pid;
        key = response.getString(JSON_CODE);
        version = response.getInt(JSON_VERSION);
        // Without a "files" key the list stays null. addFileItem creates it on demand.
        if (response.has(JSON_FILES_ARR)) {
            JSONObject filesJson = response.getJSONObject(JSON_FILES_ARR);
            if (filesJson != null) {
                files = new ArrayList<>();
                for (int i = 1; filesJson.has(String.valueOf(i)); i++) {
                    JSONObject fileItemJson = filesJson.getJSONObject(String.valueOf(i));
                    FileItem fileItem = new FileItem();
                    fileItem.filename = fileItemJson.getString(JSON_FILEITEM_FILENAME);
                    fileItem.version = fileItemJson.getInt(JSON_FILEITEM_VERSION);
                    fileItem.title = fileItemJson.getString(JSON_FILEITEM_TITLE);
                    fileItem.hash = fileItemJson.getString(JSON_FILEITEM_HASH);
                    fileItem.size = fileItemJson.getLong(JSON_FILEITEM_SIZE);
                    files.add(fileItem);
                }
            }
        }
    }

    /**
     * Only filename and version are copied. title and hash stay null and size stays 0, so items
     * built this way cannot report a hash.
     */
    public Product(ProductModel model) {
        this.pid = model.getPid();
        this.version = model.getVersion();
        this.key = model.getKey();
        this.files = new ArrayList<>();
        for (ProductFile model_file : model.getFiles()) {
            FileItem fileItem = new FileItem();
            fileItem.filename = model_file.getFilename();
            fileItem.version = model_file.getVersion();
            this.files.add(fileItem);
        }
    }

    @SuppressWarnings("unused")
    public void save(Realm realm) {
        // All writes run in one transaction. On a RuntimeException the catch cancels it and
        // rethrows, and only a completed loop reaches the commit.
        realm.beginTransaction();
        try {
            // An update or insert keyed on pid: an existing model keeps its file list, and a new
            // one gets the pid set once here.
            ProductModel model = realm.where(ProductModel.class).equalTo("pid", pid).findFirst();
            if (model == null) {
                model = realm.createObject(ProductModel.class);
                model.setPid(pid);
            }
            model.setKey(key);
            model.setVersion(version);

            for (FileItem newFile : files) {
                RealmList<ProductFile> modelFiles = model.getFiles();
                // Files are matched by filename within this product's list. Stored files not in
                // the list are kept, and matched ones only get a new version.
                ProductFile productFile = modelFiles.where().equalTo("filename", newFile.filename).findFirst();
                if (productFile == null) {
                    // The filename is passed as the primary key value of the new ProductFile.
                    productFile = realm.createObject(ProductFile.class, newFile.filename);
                    modelFiles.add(productFile);
                }
                productFile.setVersion(newFile.version);
            }
        } catch (RuntimeException e) {
            // a failed save leaves no write transaction open
            realm.cancelTransaction();
            throw e;
        }
        realm.commitTransaction();
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public ArrayList<FileItem> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<FileItem> files) {
        this.files = files;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }


    public File getPath(Context context) {
        // The path is bundlesPath and the pid joined as one string, so bundlesPath itself must end
        // with a separator to give a subdirectory.
        File f = new File(context.getFilesDir(), Activation.bundlesPath + getPid());
        if (!f.exists() || !f.isDirectory()) {
            // noinspection ResultOfMethodCallIgnored
            f.mkdirs();
        }
        return f;
    }

    public boolean isDemoMode() {
        // True when the key is empty or the pid ends in "DEMO". For example pid "P1DEMO" is demo
        // mode even with a key.
        return $.empty(key) || getPid().endsWith("DEMO");
    }

    public void addFileItem(String filename, String hash, int version) {
        if (files == null) {
            files = new ArrayList<>();
        }
        FileItem fileItem = new FileItem();
        fileItem.filename = filename;
        fileItem.hash = hash;
        fileItem.version = version;
        files.add(fileItem);
    }

    @Deprecated
    public class FileItem {
        public String filename;
        public int version;
        public String title;
        public String hash;
        public long size;

        @Deprecated
        public File getFile(Context context) {
            String parent = getPath(context).getAbsolutePath();
            return new File($.join(parent, filename));
        }

        /**
         * Returns a path relative to bundlesPath, unlike getFile, which resolves under the app's
         * files directory.
         */
        public String getFileWithBase(){
            return Activation.bundlesPath + getPid() + File.separator + filename;
        }

        public void setSize(Context context) {
            // getFile goes through getPath, which creates the product directory if it is absent. A
            // missing file records -1 rather than 0.
            File f = getFile(context);
            if (f.exists()) {
                size = f.length();
            } else {
                size = -1;
            }
        }

        public String getFilename() {
            return filename;
        }
    }
}
