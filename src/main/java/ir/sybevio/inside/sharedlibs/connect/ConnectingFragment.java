/*
 * Runs the headless retained fragment that downloads every file item of the selected titles one
 * after another, reports combined progress to the attached downloading screen, and then checks
 * each file's size and MD5 digest. startDownload builds one task per file item, records its output
 * path and expected item, and starts the queue only when free storage exceeds the titles' total
 * size. The shared listener removes each task from currentTasks when it completes, errors or
 * warns. When that list empties, onTasksDone verifies the files on a worker thread, deletes
 * mismatches, resets the download state and posts onRestartAfterDownload to the main thread. The
 * attached context and listener live in static fields that onAttach replaces and onDetach clears,
 * so callbacks reach whichever activity is attached at that moment.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("ALL")
public class ConnectingFragment extends Fragment implements LiveParentGetterFragment {

    /**
     * Progress runs on a 0 to 1000 scale: 250,000 of 1,000,000 bytes is reported as 250.
     */
    public static final int PROGRESS_MAX = 1000;
    public static final String TAG = "ConnectingFragment";
    /**
     * Static, so the guard against overlapping batches spans instances; it is set only once a
     * writable root exists, and cancelDownloads or a low-storage abort resets it.
     */
    private static volatile boolean started = false;
    private List<BaseDownloadTask> tasks;
    /**
     * Static and volatile because the download callbacks and the worker thread in onTasksDone read
     * these while onAttach and onDetach replace or clear them.
     */
    private static volatile Context parent = null;
    private static volatile OnActivityFragmentInteraction mListener;
    private FileDownloadQueueSet queueSet;
    private FileDownloadListener listener;
    /**
     * Holds the tasks not yet finished; completion, error and warning each remove one, and the
     * removal that empties the list triggers onTasksDone.
     */
    private List<BaseDownloadTask> currentTasks;
    /**
     * Output paths in task order; filesToItems pairs each with the expected size and hash used for
     * verification.
     */
    private ArrayList<String> files;
    private HashMap<String, Product.FileItem> filesToItems;
    /**
     * Sum of the titles' reported sizes, used both as the progress denominator and as the
     * free-space requirement; totalSoFar counts only the bytes of finished tasks.
     */
    private long totalSize;
    private long totalSoFar;

    public static ConnectingFragment newInstance() {
        ConnectingFragment fragment = new ConnectingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ConnectingFragment() {
        // Built once per instance and shared by the queue of every startDownload call; only the
        // long-valued callbacks carry progress, and the int-valued overloads are left empty.
        listener = new FileDownloadLargeFileListener() {
            @Override
            protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {

            }

            @Override
            protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                IDownloading downloading = getDownloadingFragment();

                if (downloading != null) {
                    // Tasks run one at a time, so finished bytes plus the current task's bytes
                    // give the overall count: with 4,000 done, 1,000 in flight and a total of
                    // 10,000, percent is floor(5000 / 10000 * 1000) = 500.
                    long soFar = totalSoFar + soFarBytes;
                    int percent = (int) Math.floor((double) soFar / totalSize * PROGRESS_MAX);

                    downloading.onProgress(percent, task.getSpeed());
                }
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                IDownloading downloading = getDownloadingFragment();

                // calculate total so far
                totalSoFar += task.getLargeFileTotalBytes();

                // we may have partial value
                if (downloading != null && totalSoFar == totalSize) {
                    // Only an exact match with totalSize forces the bar to the full 1000 with zero
                    // speed; otherwise the last reported value stays on screen.
                    downloading.onProgress(PROGRESS_MAX, 0);
                }
                // counted even with no downloading screen attached, so the check still runs
                Log.w(TAG, "download complete");
                // Completion, error and warning all remove their task the same way, so onTasksDone
                // runs after the last task however that task ended.
                currentTasks.remove(task);
                if (currentTasks.size() == 0) {
                    onTasksDone();
                }
            }

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void blockComplete(BaseDownloadTask task) {

            }

            // A paused task is not removed from currentTasks, so pausing, as cancelDownloads does,
            // never leads to onTasksDone.
            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {

            }

            @Override
            protected void error(BaseDownloadTask task, Throwable throwable) {
                Log.w(TAG, "download error" + throwable.toString());
                currentTasks.remove(task);
                if (currentTasks.size() == 0) {
                    onTasksDone();
                }
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                Log.w(TAG, "download warned");
                currentTasks.remove(task);
                if (currentTasks.size() == 0) {
                    onTasksDone();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // every download in background
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view, because the fragment exists only to keep download state alive across
        // activity changes.
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        parent = context;

        // Attaching to a context that lacks the interaction interface fails at once with a
        // RuntimeException.
        if (context instanceof OnActivityFragmentInteraction) {
            mListener = (OnActivityFragmentInteraction) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnActivityFragmentInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        parent = null;
    }

    @Override
    public Activity getCurrentActivity() {
        // Returns null while detached; Connectivity turns that into its do-nothing activity.
        return (Activity) parent;
    }

    public void startDownload(DownloadProductsFragment.Titles titles) {
        // A call made while a batch is running, before cancelDownloads has reset the flag, does
        // nothing.
        if (!started) {

            Connectivity connectivity = new Connectivity(parent, this);
            String urlParent = connectivity.getDownloadURL();

            queueSet = new FileDownloadQueueSet(listener);

            tasks = new ArrayList<>();
            currentTasks = new ArrayList<>();
            files = new ArrayList<>();
            filesToItems = new HashMap<>();

            File targetRoot = AppBase.getWritableFile();

            // With no writable root nothing is queued and started stays false, so a later call can
            // try again.
            if (targetRoot != null) {
                started = true;
                totalSize = 0;
                totalSoFar = 0;

                for (DownloadProductsFragment.Title title : titles) {
                    totalSize += title.getSize();
                    for (Product.FileItem fileItem : title.getFileItems()) {
                        // Each file is fetched from the products base URL followed by the title's
                        // pid, a separator and the item's hash.
                        String url = urlParent + title.getPid() + File.separator + fileItem.hash;
                        Log.v(TAG, url);

                        File outputFile = new File(targetRoot, fileItem.getFileWithBase());
                        String output = outputFile.getAbsolutePath();

                        // safely delete file if it exists
                        if (outputFile.exists()) {
                            // An existing empty file that deletes is downloaded in place; a
                            // non-empty one, or one that will not delete, is kept and the task
                            // writes to a path built from its parent directory and the
                            // update.-prefixed name.
                            if (outputFile.length() == 0 && outputFile.delete()) {
                                // we can download directly
                            } else {
                                // keep the existing file and download beside it
                                output = $.join(outputFile.getParent(), "update." + outputFile.getName());
                            }
                        }

                        // Forced re-download makes the library fetch the file again even when it
                        // already has a record for this path.
                        BaseDownloadTask task = FileDownloader.getImpl().create(url)
                                .setPath(output)
                                .setForceReDownload(true);
                        tasks.add(task);
                        currentTasks.add(task);
                        files.add(output);
                        // Keyed by the final output path, so verification checks whichever file
                        // the task actually wrote.
                        filesToItems.put(output, fileItem);
                    }
                }

                // Free space is measured on the path Connectivity reports, as available blocks
                // times block size: 1,000 blocks of 4,096 bytes give 4,096,000 bytes.
                StatFs stat = new StatFs(new Connectivity(parent, this).getStoragePath());
                long free_memory = stat.getAvailableBlocks();
                free_memory *= stat.getBlockSize();

                // The queue starts only when free space strictly exceeds the total; an equal or
                // smaller amount cancels the batch and reports onLowStorage.
                if (free_memory > totalSize) {
                    queueSet.downloadSequentially(tasks).start();
                } else {
                    started = false;
                    cancelDownloads();
                    if (mListener != null) {
                        mListener.onLowStorage();
                    }
                }

            }
        }
    }

    private IDownloading getDownloadingFragment() {
        // Returns null when no activity listener is attached, so progress updates are then
        // skipped.
        return mListener == null ? null : mListener.getDownloadingFragment();
    }


    public void cancelDownloads() {
        // pauseAll pauses every task the FileDownloader instance is running, not only this batch;
        // files and filesToItems are left as they are.
        FileDownloader.getImpl().pauseAll();
        started = false;
        tasks = null;
        queueSet = null;
    }


    private void onTasksDone() {
        // Reading and hashing the files happens on a separate thread, keeping that work off the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int discarded = 0;
                for (String output : files) {
                    Product.FileItem item = filesToItems.get(output);

                    File f = new File(output);
                    boolean hashEqual = true;
                    String downloadedMD5 = null;

                    // A size mismatch fails the file without hashing it, leaving downloadedMD5
                    // null.
                    if (f.length() != item.size) {
                        hashEqual = false;
                    } else {
                        try {
                            downloadedMD5 = MD5.calculateMD5(f);
                            if ($.notEmpty(downloadedMD5)) {
                                downloadedMD5 = downloadedMD5.toUpperCase();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // equals is case-sensitive against the uppercased digest, so only an uppercase
                    // item.hash can match; a hashing exception leaves the digest null, and that
                    // also fails.
                    if ($.empty(item.hash) || !item.hash.equals(downloadedMD5)) {
                        hashEqual = false;
                    }

                    if (!hashEqual) {
                        Log.i(TAG, "hash failed : " + item.hash + " != " + downloadedMD5);
                        // Failed files are deleted and counted; the count only decides whether the
                        // toast is shown.
                        f.delete();

                        discarded++;
                    }
                }

                // Resetting started here is what lets the next startDownload begin a new batch.
                cancelDownloads();

                final int numberOfDiscarded = discarded;
                // posted to the main thread, not to the activity, which is null while none is
                // attached; by the time it runs a rotated activity is attached again
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (numberOfDiscarded > 0 && parent != null) {
                            Toast.makeText(parent, parent.getString(R.string.downloading_hashing_failed), Toast.LENGTH_LONG).show();
                        }
                        if (mListener != null) {
                            mListener.onRestartAfterDownload();
                        }
                    }
                });
            }
        }).start();
    }
}
