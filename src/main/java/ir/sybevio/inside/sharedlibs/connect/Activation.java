/*
 * Manages locally stored product bundles and reads license state from the settings Realm. register
 * saves a product through SettingsRealm.getRealm2. copyFromAssets unpacks each static product's
 * asset folder under bundles/<pid>. updateFiles swaps staged "update." files into place in the
 * internal and external storage roots. isAnyUnlicensed and getUnlicensedIdList scan every
 * ProductModel for an empty key. Each database method opens its own Realm and closes it before
 * returning, so calls can come in any order.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import io.realm.Realm;
import io.realm.RealmResults;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.R;
import ir.sybevio.inside.sharedlibs.resources.FileUtils;
import ir.sybevio.inside.sharedlibs.settings.ProductModel;
import ir.sybevio.inside.sharedlibs.settings.SettingsRealm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Activation {
    private static final String TAG = "Activation";
    /**
     * Passed unchanged as the final flag of FileUtils.copyAssetFolder for every product in
     * copyFromAssets.
     */
    private static final boolean DEBUG_FORCE_COPY_ASSET = false;
    private static final String keyChanger = gen();
    private static final String activationSharedPref = "code";

    public static final String defaultPackPath = "data.pack";
    public static final String defaultFileName = "data.xml";
    public static final String defaultPackPDBPath = "data.pdb";
    public static final String bundlesPath = "bundles"+File.separator;
    public static final String updatePrefix = "update.";


    private Context context;

    private Activation(Context context){
        this.context = context;
    }

    public static Activation Builder(Context context){
        return new Activation(context);
    }


    public static class SettingsDatabaseError extends Exception{}

    /**
     * Returns null when the Realm cannot be opened, whether getRealm2 returns null or throws;
     * otherwise returns the same product object after saving it.
     */
    public Product register(Product product){
        Realm realm;
        try{
            realm = SettingsRealm.getRealm2(context);
            if(realm==null)
                return null;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        product.save(realm);
        realm.close();
        return product;
    }

    private static String gen(){
        return "KEY_CHANGER_PLACEHOLDER";
    }

    /**
     * Each storage root has its own try block, so a failure on internal storage does not stop the
     * external pass.
     */
    public void updateFiles(){
        try{
            updateFiles(AppBase.getInternalStorage());
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            updateFiles(AppBase.getExternalStorage());
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Walks bundles/<pid>/ under the given root and deletes zero-length files first, including
     * staged ones. Then, for example, "update.data.pack" replaces "data.pack" in the same product
     * folder.
     */
    private void updateFiles(File file){

        if(file==null)
            return;

        File bundlesFile = new File(file,bundlesPath);
        if(!bundlesFile.exists())
            return;

        // directories of all products
        for(File dir : bundlesFile.listFiles()){
            if(!dir.isDirectory()) {
                continue;
            }
            for(File existingFile : dir.listFiles()){
                String name = existingFile.getName();
                // Empty files are removed before the prefix check, so an empty staged update never
                // overwrites a working file.
                if(existingFile.length()==0){
                    existingFile.delete();
                    continue;
                }

                if(!name.startsWith(updatePrefix))
                    continue;
                File normalFile = new File(dir,name.substring(updatePrefix.length()));
                if(normalFile.exists()){
                    // A failed delete is only logged; the rename below is still attempted and may
                    // then fail as well.
                    if(!normalFile.delete()){
                        Log.v(TAG,"can't delete" + normalFile.getAbsolutePath());
                    }
                }
                if(!existingFile.renameTo(normalFile)){
                    Log.v(TAG,"can't move "+ existingFile.getAbsolutePath() + " to " + normalFile.getAbsolutePath());
                }else{
                    Log.v(TAG,"moved "+ existingFile.getAbsolutePath() + " to " + normalFile.getAbsolutePath());
                }

            }
        }
    }

    public void copyFromAssets(){

        // Returns quietly when there is no current configuration or it lists no static products.
        ICurrent current = CurrentSingleton.getInstance().getCurrent();
        if(current==null)
            return;
        Product[] products = current.getStaticProducts();
        if(products==null || products.length==0)
            return;
        for(Product product : products){
            // With pid "p1" this gives "bundles/p1", used both as the asset folder and as the
            // writable target path.
            String rootPath = bundlesPath + product.getPid();

            File root = AppBase.getWritableFile(rootPath);
            Log.v(TAG,"asset folder : " + rootPath + " to " + root.getAbsolutePath());
            try{
                FileUtils.copyAssetFolder(context.getAssets(),rootPath,root,DEBUG_FORCE_COPY_ASSET);
            } catch (FileUtils.NoFreeSpace noFreeSpace) {
                noFreeSpace.printStackTrace();
                final Context toastContext = context;
                AppBase.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(toastContext,toastContext.getString(R.string.disk_is_full), Toast.LENGTH_LONG).show();

                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when the database cannot be opened, so a database error reads the same as
     * "everything licensed".
     */
    public boolean isAnyUnlicensed(){
        Realm realm;
        // no db : error
        try {
            realm = SettingsRealm.getRealm2(context);
            if (realm == null)
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        RealmResults<ProductModel> productModels = realm.where(ProductModel.class).findAll();

        // any product without a key is unlicensed
        for(ProductModel model : productModels){
            // Closes the Realm before the early return, because the common close below is skipped
            // on this path.
            if($.empty(model.getKey())){
                realm.close();
                return true;
            }
        }
        realm.close();

        return false;
    }
    /**
     * Returns null when the database cannot be opened and an empty list when every product has a
     * key, so callers can tell the two apart. Ids appear in the order findAll yields them.
     */
    public List<String> getUnlicensedIdList(){
        Realm realm;
        // no db : error
        try {
            realm = SettingsRealm.getRealm2(context);
            if (realm == null)
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        RealmResults<ProductModel> productModels = realm.where(ProductModel.class).findAll();

        List<String> unlicensed = new ArrayList<>();

        // collect ids of products without a key
        for(ProductModel model : productModels){
            if($.empty(model.getKey())){
                unlicensed.add(model.getPid());
            }
        }
        realm.close();

        return unlicensed;
    }

}
