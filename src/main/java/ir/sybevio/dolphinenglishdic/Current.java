/*
 * Supplies fixed constants for the ENDIC bundle: URL bases, a root path, data file names with hash
 * and size arrays, audio file stems and index values. It also implements ICurrent with answers
 * that never vary.
 */
package ir.sybevio.dolphinenglishdic;

import android.content.Context;

import ir.sybevio.inside.sharedlibs.connect.ICurrent;
import ir.sybevio.inside.sharedlibs.connect.Product;

public class Current implements ICurrent {
    public static final String BUNDLE = "ENDIC";

    //engine files
    public static final String AUDIO_URL_BASE = "http://vendor.example/products/ENDIC/audio/";
    public static final String DL_URL_BASE = "http://vendor.example/products/ENDIC/";
    public static final String rootPath = "bundles/ENDIC/";
    /**
     * FILES, HASHES and SIZES each hold six entries. americanFile and britishFile below equal the
     * stems of the audioam and audiobr entries here.
     */
    public static final String[] FILES = new String[]{"oxford.db", "database.db", "audioam.pack", "audioam.pdb","audiobr.pack","audiobr.pdb" };
    public static final String[] HASHES = new String[]{"859EF9AC8B85ED777C7197BBD8C4052F","A02CBE8785539EF1C4C5356F7441DB74",
            "70E045BF1368621D747839E22FD4673D","B398A9F3560C4AC5CA4667DF5CFDFEFB", "C08BA471CC4C703BEB5719EF311F1F11","3483813BDD682EF37F2B1A5D43DF73A7"};
    public static final int[] SIZES = new int[]{38342656,21303296,184459210,2134016,204254981,1998848};

    //audio
    public final static String americanFile = "audioam";
    public final static String britishFile = "audiobr";

    //audio accent
    public static final int INDEX_OXFORD = 0;
    public static final int INDEX_PERSIAN = 1;
    public static final int INDEX_AMERICAN = 2;
    public static final int INDEX_BRITISH = 4;

    public Current() {
    }

    /**
     * A new empty array is returned on each call, never null.
     */
    @Override
    public Product[] getStaticProducts() {
        return new Product[0];
    }

    /**
     * Answers false for every productId.
     */
    @Override
    public boolean shouldNewProductBeInstalled(String productId) {
        return false;
    }

    @Override
    public void install(Context context) {

    }
}
