/*
 * Keeps process-wide app state in static fields, along with the helpers that use it: the Context,
 * the package name, the launcher activity and its extras, a main-thread Handler and an optional
 * text cache. init must run first. It initializes Realm and the downloader, picks the storage
 * roots and stores the handler that launch and runOnUIThread post to. initFromContentProvider sets
 * up the same things except the launcher data, the handler and the cache. File lookups prefer
 * external storage when it passed a write test at startup and fall back to internal storage.
 */
package ir.sybevio.inside.sharedlibs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.liulishuo.filedownloader.FileDownloader;

import io.realm.Realm;

import ir.sybevio.inside.sharedlibs.connect.Activation;
import ir.sybevio.inside.sharedlibs.connect.EncImp;
import ir.sybevio.inside.sharedlibs.resources.TextCache;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AppBase {

	public static final int TEXT_CACHE_SIZE = 1048576; // 1MB

	private static final char[] my_iv = new char[]{'I', 'V', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', '_'};
	private static final char[] super_my_k = new char[]{'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_'};
	public static final byte[] k;
	public static final byte[] iv;

	private static volatile Context context;
	/**
	 * Set true only by init; initFromContentProvider runs only while this is false and leaves it
	 * false, so a later init still runs in full.
	 */
	private static boolean initialized = false;
	private static String packageName;
	private static Class<?> launcherActivity;
	private static Bundle launcherBundle;
	private static TextCache textCache;

	static {
		// k is built from a copy of super_my_k. Each char except the last is lowered by one when
		// the original next char is greater; for example, the chars A, C, B would become @, C, B.
		char[] my_k = new char[super_my_k.length];
		System.arraycopy(super_my_k, 0, my_k, 0, my_k.length);
		for (int i = 0; i < my_k.length - 1; i++)
			if (my_k[i + 1] > my_k[i])
				my_k[i]--;

		k = EncImp.charToBytesWithClearOrig(my_k);
		EncImp.charToBytesWithClearOrig(super_my_k);
		iv = EncImp.charToBytesWithClearOrig(my_iv);
	}

	public static void init(
			Context context,
			String packageName,
			Class<?> launchActivity,
			Bundle launcherBundle,
			Handler handler,
			boolean textCache
	) {
		// Realm has to be initialized before any Realm use, so this call comes first.
		Realm.init(context);
		AppBase.context = context;
		AppBase.packageName = packageName;
		AppBase.launcherActivity = launchActivity;
		AppBase.launcherBundle = launcherBundle;
		AppBase.handler = handler;

		// setStorages reads AppBase.context, so it must come after the assignments above.
		setStorages();

		FileDownloader.init(context);

		if (textCache)
			AppBase.textCache = new TextCache(TEXT_CACHE_SIZE);
		initialized = true;
	}

	public static void initFromContentProvider(Context context) {
		if (!initialized) {
			Realm.init(context);
			AppBase.context = context;
			AppBase.packageName = "ir.sybevio.inside.sharedlibs";
			setStorages();
			FileDownloader.init(context);
			initialized = false;
		}
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void initTask() {
		Activation activation = Activation.Builder(context);
		activation.copyFromAssets();
		activation.updateFiles();
	}

	public static Context getAppContext() {
		return context;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static final int STORAGE_INTERNAL = 1;
	public static final int STORAGE_EXTERNAL = 2;

	@NonNull
	private static volatile File internalStorage;
	@Nullable
	private static volatile File externalStorage;

	/**
	 * External storage wins whenever setStorages kept it, which means the directory existed and
	 * the test write succeeded.
	 */
	public static File getWritableFile() {
		if (externalStorage != null)
			return externalStorage;
		return internalStorage;
	}

	public static File getInternalStorage() {
		return internalStorage;
	}

	public static File getExternalStorage() {
		return externalStorage;
	}

	private static void setStorages() {
		internalStorage = _getInternal();
		externalStorage = context.getExternalFilesDir(null);
		if (externalStorage != null) {
			try {
				// Writes a small test file to prove the external directory is writable. Any
				// exception while opening or writing drops external storage until setStorages runs
				// again.
				File testFile = new File(externalStorage, "dummy.test");
				FileOutputStream fos = new FileOutputStream(testFile);
				try {
					fos.write("123".getBytes());
				} finally {
					fos.close();
				}
			} catch (Exception e) {
				externalStorage = null;
				e.printStackTrace();
			}
		}
		Log.v("AppBase", "internal : " + (internalStorage != null ? internalStorage.getAbsolutePath() : ""));
		Log.v("AppBase", "external : " + (externalStorage != null ? externalStorage.getAbsolutePath() : ""));
	}

	private static File _getInternal() {
		// getFilesDir is retried up to ten times in a row. If it still returns null, the code
		// falls back to dataDir/files, created with mkdirs, and if that throws, to a fixed path
		// under /data/data built from packageName.
		for (int i = 0; i < 10; i++) {
			File f = context.getFilesDir();
			if (f != null) return f;
		}

		try {
			ApplicationInfo info = context.getApplicationInfo();
			File f = new File(info.dataDir, "files");
			//noinspection ResultOfMethodCallIgnored
			f.mkdirs();
			return f;
		} catch (Exception e) {
			e.printStackTrace();
			return new File("/data/data/" + packageName + "/files");
		}
	}

	public static File getExistingFile(@NonNull String file) {
		return getExistingFile(null, file);
	}

	/**
	 * Looks on external storage first and falls back to internal when external is absent or lacks
	 * the file; returns null when neither has it. For example, folder "dict" and file "a.db" are
	 * looked up as dict/a.db under each root.
	 */
	public static File getExistingFile(@Nullable String folder, @NonNull String file) {
		String joined;
		if ($.notEmpty(folder)) {
			joined = $.join(folder, file);
		} else {
			joined = file;
		}
		File f = null;
		if (getExternalStorage() != null) {
			f = new File(getExternalStorage(), joined);
		}
		if (f == null || !f.exists()) {
			f = new File(getInternalStorage(), joined);
		}
		if (!f.exists()) {
			return null;
		}
		return f;
	}

	/**
	 * Any mode other than the two constants gives null, as does a file that does not exist under
	 * the chosen root.
	 */
	public static File getExistingFileOnStorage(@NonNull String file, int storageMode) {
		File f = null;
		if (storageMode == STORAGE_EXTERNAL) {
			f = new File(getExternalStorage(), file);
		} else if (storageMode == STORAGE_INTERNAL) {
			f = new File(getInternalStorage(), file);
		}
		if (f == null || !f.exists()) {
			f = null;
		}
		return f;
	}

	public static File getWritableFile(String file) {
		return getWritableFile(null, file);
	}

	/**
	 * Resolves under whichever root getWritableFile() picks and does not check whether the file
	 * exists.
	 */
	public static File getWritableFile(@Nullable String folder, @NonNull String file) {
		String joined;
		if ($.notEmpty(folder)) {
			joined = $.join(folder, file);
		} else {
			joined = file;
		}
		return new File(getWritableFile(), joined);
	}

	public static File getWritableFileInInternal(String file) {
		return new File(getInternalStorage(), file);
	}

	/**
	 * Posts to the main thread, so it needs init to have set both handler and launcherActivity.
	 * NEW_TASK is required because context is the application context, not an activity.
	 */
	public static void launch() {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(context, launcherActivity);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				if (launcherBundle != null)
					intent.putExtras(launcherBundle);

				context.startActivity(intent);
			}
		});
	}

	public static void runOnUIThread(Runnable runnable) {
		runOnUIThread(runnable, 0);
	}

	public static void runOnUIThread(Runnable runnable, long delay) {
		// A delay of 0 uses post; any other value uses postDelayed with that many milliseconds.
		if (delay == 0)
			handler.post(runnable);
		else
			handler.postDelayed(runnable, delay);
	}

	private static volatile Handler handler;

	public static TextCache getTextCache() {
		return textCache;
	}


	/**
	 * Returns false only for NameNotFoundException; any other exception propagates to the caller.
	 */
	public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
		try {
			packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void startNewActivity(Context context, String packageName) {
		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher activity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			// Bring user to the market or let them choose an app?
			openMarket(context, packageName);
		}
	}

	public static void openMarket(Context context, String packageName) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(Uri.parse("market://details?id=" + packageName));
		// Starting the intent can fail when no app handles market: links; the failure is only
		// logged.
		try {
			context.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void openUrl(Context c, String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			c.startActivity(browserIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constrains int parameters to the two storage constants during lint checks only; with SOURCE
	 * retention it has no effect at runtime.
	 */
	@IntDef({
			STORAGE_INTERNAL,
			STORAGE_EXTERNAL
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface StorageMode {
	}

}
