/*
 * Handles APK downloads that this app starts through the system DownloadManager, and opens the
 * package installer once one of them finishes. downloadAnotherApp chooses between three paths:
 * enqueue a download, open a web URL, or open a market link. Only the enqueue path records its id,
 * through addDownloadId, in a shared synchronized set. onReceive removes a completed id from that
 * set before it queries the download, so each recorded download is handled at most once and
 * broadcasts for other ids are ignored. On success with a local ".apk" URI, it builds a URI that
 * suits the SDK level and passes it to promptInstall, which also logs an Answers event.
 */
package ir.sybevio.dolphinenglishdic;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DownloadReceiver extends BroadcastReceiver {
    /**
     * Used both as the request MIME type when enqueuing and as the data type of the install
     * intent, so the two must stay the same.
     */
    public final static String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Static, so the ids stay shared between addDownloadId and the receiver instances created for
     * each broadcast; it is in memory only, so ids recorded before the process ends are gone
     * afterwards.
     */
    private static final Set<Long> downloadIds = Collections.synchronizedSet(new HashSet<Long>());

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored.
        if (intent != null && DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // If the extra is absent, getLong yields 0, which is only handled if 0 was recorded.
            long id = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);

            // The check and the removal share one lock, so two broadcasts for the same id cannot
            // both pass, and a later duplicate is ignored even if this handling fails.
            synchronized (downloadIds) {
                if (downloadIds.contains(id)) {
                    downloadIds.remove(id);

                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
                    // The filter limits the cursor to the row for this id; the finally block
                    // closes it on every path.
                    Cursor cursor = dm.query(query);
                    try {
                        if (cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            Log.i(this.getClass().getSimpleName(), "Download status is: " + status);
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                                // Only local files whose URI ends in ".apk" are offered for
                                // install; other successful downloads are left alone.
                                if ($.notEmpty(uriString) && uriString.endsWith(".apk")) {
                                    Uri uri = null;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        try {
                                            uri = FileProvider.getUriForFile(context, "ir.sybevio.dolphinenglishdic.provider", new File(Uri.parse(uriString).getPath()));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // If the path is outside the provider's configured
                                            // roots, getUriForFile throws; uri stays null, so only
                                            // this toast appears and no install prompt follows.
                                            Toast.makeText(context, "خطا در تشخیص فایل دانلود شده.", Toast.LENGTH_SHORT).show();
                                            Crashlytics.log("DownloadReceiver.Uri Error");
                                        }
                                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                        // Older versions accept the raw file URI as it is.
                                        uri = Uri.parse(uriString);
                                    }
                                    if (uri != null)
                                        promptInstall(context, uri);
                                }
                            } else if (status == DownloadManager.STATUS_FAILED) {
                                // COLUMN_REASON holds a DownloadManager error code or HTTP status,
                                // shown raw in the toast.
                                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                                Log.i(this.getClass().getSimpleName(), "Fail Reason : " + reason);
                                Toast.makeText(context, "خطا هنگام دانلود : " + reason, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Log.d(this.getClass().getSimpleName(), "No status found for completed download!");
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Opens the installer with ACTION_VIEW and the APK MIME type, then logs which app was updated.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity, and
     * FLAG_GRANT_READ_URI_PERMISSION lets the installer read a FileProvider URI.
     */
    private static void promptInstall(Context context, Uri uri) {
        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        promptInstall.setDataAndType(uri, APK_MIME);
        try {
            context.startActivity(promptInstall);
        } catch (Exception e) {
            e.printStackTrace();
            // If no activity takes the intent, the user only gets a toast through the application
            // context.
            Toast.makeText(AppBase.getAppContext(), "فایل دانلود شده را نصب کنید.", Toast.LENGTH_SHORT).show();
        }
        try {
            //log answers
            String path = uri.getPath().toLowerCase();
            String app;
            if (path.contains("leitner"))
                app = "Leitner";
            else if (path.contains("dic"))
                app = "Dictionary";
            else
                app = "Dolphin";
            Answers.getInstance().logCustom(new CustomEvent("Update App")
                    .putCustomAttribute("App", app));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the id returned by DownloadManager.enqueue; only ids added here lead to an install
     * prompt in onReceive.
     */
    public static void addDownloadId(long id) {
        synchronized (downloadIds) {
            downloadIds.add(id);
        }
    }

    public static void downloadAnotherApp(String appUrl, AppCompatActivity act) {
        if ($.empty(appUrl)) return;
        if (appUrl.startsWith("http://") || appUrl.startsWith("https://")) {
            if (appUrl.endsWith(".apk")) {
                try {
                    // Derives the file name from the URL, e.g. ".../dolphin.apk" gives
                    // "dolphin.apk"; it serves as both the file name in the app's external
                    // Downloads folder and the notification title.
                    String title = URLUtil.guessFileName(appUrl, null, DownloadReceiver.APK_MIME);
                    DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(appUrl));
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            .setMimeType(DownloadReceiver.APK_MIME)
                            .setDestinationInExternalFilesDir(act, Environment.DIRECTORY_DOWNLOADS, title)
                            .setTitle(title);
                    // Records the id so the completion broadcast for this download is recognised;
                    // an exception from enqueue is only printed.
                    DownloadReceiver.addDownloadId(dm.enqueue(req));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                AppBase.openUrl(act, appUrl);
            }
        } else if (appUrl.startsWith("market://")) {
            AppBase.openMarket(act, appUrl);
        }
    }
}
