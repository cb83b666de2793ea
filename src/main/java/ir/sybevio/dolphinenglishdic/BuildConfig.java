package ir.sybevio.dolphinenglishdic;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ir.sybevio.dolphinenglishdic";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dictionary";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.2.4";
  // Fields from product flavor: dictionary
  public static final String AUTHORITY = "ir.sybevio.dolphinenglishdic.provider";
  public static final String DIC_APK_URL = "http://vendor.example/apk/dictionary_(latest).apk";
  public static final String HOST = "vendor.example";
  // Fields from default config.
  public static final boolean DEVELOPMENT = DEBUG || Boolean.parseBoolean("false");
  public static final String APP_APK_URL = "http://vendor.example/apk/app_(latest).apk";
  public static final String LEITNER_APK_URL = "http://vendor.example/apk/leitner_(latest).apk";
}
