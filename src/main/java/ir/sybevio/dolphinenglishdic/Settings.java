package ir.sybevio.dolphinenglishdic;

public class Settings {

    public static final boolean DEBUG_REPLACE_LOCALHOST = true;
    public static String replaceLocalhost(String url) {
        if (Settings.DEBUG_REPLACE_LOCALHOST) {
            return url.replace("localhost", "10.0.2.2");    // Replace for android
        }
        return url;
    }
    public static class Production {
        /**
         * will force the internal dic to be used even when it isn't suitable
         */
        public static final boolean FORCE_USING_INTERNAL_FOR_PDB = true;
    }
}
