/*
 * Handles one product download per intent on the service's worker thread. It skips files already
 * on disk with a matching hash and queues the rest to download one after another. It then blocks
 * until the listener has counted every task out, and verifies each file. The listener callbacks
 * share the byte counters and the error flag with the worker under updateLock. A static instance
 * and a map from queued pid to start id, both guarded by instanceLock, let isActiveFor and
 * cancelDownload reach the running service from other threads to pause the current download or
 * drop a queued one.
 */
package ir.sybevio.dolphinenglishdic.download;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import ir.sybevio.dolphinenglishdic.Settings;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.connect.MD5;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads a product's files one after another, skipping files already on disk with the expected
 * hash. It then checks the size and hash of every file and reports through
 * DownloadProgressHandler: ACTION_DOWNLOAD_STARTED, ACTION_PROGRESS_UPDATE,
 * ACTION_DOWNLOAD_START_CHECK when the download phase is over, ACTION_DOWNLOAD_COMPLETED on success,
 * or ACTION_DOWNLOAD_ERROR with arg1 ERROR_CANT_CREATE_FOLDER, ERROR_HASH_ERROR (bad input or a
 * failed check) or ERROR_CANCELED.
 */
public class DownloadProductService extends IntentServiceEx
{
    /**
     * Intent extra keys; files, hashes and sizes are parallel lists read by the same index, so
     * hashes and sizes need at least as many entries as files.
     */
    public static final String ARG_UPDATE = "update";
    public static final String ARG_PID = "pid";
    public static final String ARG_FILES = "files";
    public static final String ARG_SIZES = "sizes";
    public static final String ARG_HASHES = "hashes";
    public static final String ARG_TOTAL_SIZE = "size";
    public static final String ARG_URL_BASE = "url";
    private static final String TAG = "DownloadService";

    /**
     * Preferences file in which each verified file name is stored as true.
     */
    private static final String SHARED_FILES_PREF = "files";
    /**
     * Passed to setAutoRetryTimes on every task.
     */
    private static final int RETRY_TIMES = 3;
    /**
     * The worker waits on this monitor, and over() notifies it once the last task reaches a
     * terminal callback.
     */
    final Object finished = new Object();
    /**
     * Guards the byte counters, mError and mCanceled, which the worker, the listener callbacks and
     * cancelThis all touch.
     */
    final Object updateLock = new Object();
    FileDownloadListener listener;
    static final Object instanceLock = new Object();
    /**
     * Set in onCreate and cleared in onDestroy; static methods reach the running service only
     * through it, under instanceLock.
     */
    protected static volatile DownloadProductService instance = null;
    private boolean mCanceled;
    private boolean mError;
    private long mCurrentFinished;
    /**
     * Bytes of tasks already completed, added to the current task's bytes to give overall
     * progress.
     */
    private long mSoFarFinished;
    /**
     * Bytes expected for this download; reduced by each skipped file and used as the total in
     * progress messages.
     */
    private long mTotalSize;
    private int mErrorValue;
    /**
     * Tasks still waiting for a terminal callback; the worker's wait ends when it reaches zero.
     */
    private AtomicInteger mCount;
    private List<BaseDownloadTask> tasks = null;
    private String pid;
    private static final boolean DEBUG = true;
    /**
     * Maps a queued product id to the startId of its intent; read and written under instanceLock.
     */
    private HashMap<String, Integer> activeDownloads = new HashMap<>();

    public DownloadProductService()
    {
        super(DownloadProductService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Clears fields a previous intent may have left set.
        cleanup();
        if (intent != null)
        {
            if (DEBUG) Log.v(TAG, "service started");
            Handler handler = DownloadProgressHandler.getInstance();
            pid = intent.getStringExtra(ARG_PID);
            String urlBase = intent.getStringExtra(ARG_URL_BASE);
            ArrayList<String> files = intent.getStringArrayListExtra(ARG_FILES);
            ArrayList<String> hashes = intent.getStringArrayListExtra(ARG_HASHES);
            ArrayList<Integer> sizes = intent.getIntegerArrayListExtra(ARG_SIZES);
            boolean isUpdate = intent.getBooleanExtra(ARG_UPDATE, false);
            mTotalSize = intent.getLongExtra(ARG_TOTAL_SIZE, 0);
            // A missing pid, base URL or file list, or a zero total size, is reported as
            // ERROR_HASH_ERROR before storage is touched.
            if ($.empty(pid) || $.empty(urlBase) || mTotalSize == 0 || $.empty(files))
            {
                removeFromActive(pid);
                Message message = handler.obtainMessage(DownloadProgressHandler.ACTION_DOWNLOAD_ERROR, DownloadProgressHandler.ERROR_HASH_ERROR, 0, pid);
                message.sendToTarget();
                cleanup();
            }
            else
            {
                int lenFiles = files.size();
                // discard[k] marks files that are already present with the expected hash, so no
                // task is built for them.
                boolean[] discard = new boolean[lenFiles];
                List<File> unDownloaded = new ArrayList<>(lenFiles);

                int k = 0;
                for (String file : files)
                {
                    discard[k] = false;
                    // A missing or zero-length file is never skipped, so it is always downloaded.
                    File curFile = AppBase.getExistingFile(file);
                    if (curFile != null && curFile.length() > 0)
                    {
                        String curHash = MD5.calculateMD5(curFile);
                        // The computed hash is upper-cased before equals, so expected hashes must
                        // be upper-case hex to match.
                        if ($.notEmpty(curHash)) curHash = curHash.toUpperCase();
                        if ($.notEmpty(curHash))
                            if (curHash.equals(hashes.get(k)))
                            {
                                if (DEBUG) Log.v(TAG, "file " + file + " with hash " + curHash + " dismissed from download");
                                discard[k] = true;
                                // Example: a total of 1000 with a matching 300-byte file already
                                // present leaves 700 as the progress total.
                                mTotalSize -= curFile.length(); // remove current file size from total size
                            }
                            else if (isUpdate)
                            {
                                if (DEBUG) Log.v(TAG, "file " + file + " with hash " + curHash + " removed for redownload");
                                // Only in update mode is a mismatched copy deleted here; otherwise
                                // it is left in place and the task below is still created with
                                // force re-download.
                                curFile.delete();
                            }
                    }
                    k++;
                }
                // Makes sure a slash separates the base from the hash that is appended to form
                // each file URL.
                if (!urlBase.endsWith("/")) urlBase += "/";
                urlBase = Settings.replaceLocalhost(urlBase);
                String basePath = "";

                // first check external folder
                File folder = AppBase.getWritableFile();
                // The result of mkdirs is not checked here; the directory test below decides
                // whether to go on.
                if (!folder.isDirectory()) folder.mkdirs();

                // then check internal
                File folderInternal = AppBase.getExistingFileOnStorage(basePath, AppBase.STORAGE_INTERNAL);
                if (folderInternal == null)
                {
                    folderInternal = AppBase.getWritableFileInInternal(basePath);
                    folderInternal.mkdirs();
                }

                // ERROR_CANT_CREATE_FOLDER is sent only when neither folder exists.
                if (!folder.isDirectory() && !folderInternal.isDirectory())
                {
                    // error
                    if (DEBUG) Log.w(TAG, "can't create folder " + basePath);
                    removeFromActive(pid);
                    Message message = handler.obtainMessage(DownloadProgressHandler.ACTION_DOWNLOAD_ERROR, DownloadProgressHandler.ERROR_CANT_CREATE_FOLDER, 0, pid);
                    message.sendToTarget();
                    cleanup();
                }
                else
                {
                    String path = folder.getAbsolutePath();
                    String pathInternal = folderInternal.getAbsolutePath();
                    // One listener serves every task and the queue set, and cancelThis pauses the
                    // downloads through it.
                    listener = new DownloadTaskListener();

                    // prepare task list
                    tasks = new ArrayList<>(lenFiles);
                    // i follows the position in files, not in tasks, so the hash index and task
                    // tag stay aligned with the input lists when files are skipped.
                    int i = 0;
                    for (String file : files)
                    {
                        if (discard[i])
                        {
                            i++;
                            continue;
                        }
                        String hash = hashes.get(i);
                        if (DEBUG) Log.v(TAG, "download: " + urlBase + hash);

                        String target;
                        // .pdb and .db files go to internal storage and all others to the external
                        // folder; the check loop applies the same rule and must stay in step with
                        // it.
                        if (file.endsWith(".pdb") || file.endsWith(".db"))
                            target = $.join(pathInternal, file);
                        else target = $.join(path, file);
                        // The URL is the base plus the expected hash, not the file name, and the
                        // tag is the file's index in the input lists.
                        BaseDownloadTask task = FileDownloader.getImpl().create(urlBase + hash).setPath(target)
                                .setTag(i).setAutoRetryTimes(RETRY_TIMES).setForceReDownload(true).setListener(listener);
                        tasks.add(task);
                        i++;
                    }
                    // run it
                    if (null != tasks && !tasks.isEmpty())
                    {
                        // Reached only when at least one file needs downloading; if every file was
                        // skipped, verification follows at once without waiting.
                        mCount = new AtomicInteger(tasks.size());
                        synchronized (updateLock)
                        {
                            mCurrentFinished = 0;
                            mSoFarFinished = 0;
                            mError = false;
                        }
                        // start download
                        Message message = handler.obtainMessage(DownloadProgressHandler.ACTION_DOWNLOAD_STARTED, pid);
                        message.sendToTarget();
                        FileDownloadQueueSet queueSet = new FileDownloadQueueSet(listener);
                        synchronized (finished)
                        {
                            if (DEBUG) Log.v(TAG, "download started, wait... ");
                            // start runs while the worker holds finished, and over() must take
                            // finished before notifyAll, so a task that ends at once cannot notify
                            // before wait releases the lock.
                            queueSet.downloadSequentially(tasks).start();
                            try
                            {
                                // Returns once the count reaches zero; an interrupt is only
                                // printed, and the code goes on as though all tasks had finished.
                                finished.wait();
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            // On cancel the paused callbacks count the tasks out, which releases
                            // the wait; ERROR_CANCELED is reported and no verification runs.
                            if (mCanceled)
                            {
                                message = handler.obtainMessage(DownloadProgressHandler.ACTION_DOWNLOAD_ERROR, DownloadProgressHandler.ERROR_CANCELED, 0, pid);
                                message.sendToTarget();
                                removeFromActive(pid);
                                cleanup();
                                if (DEBUG) Log.v(TAG, "download canceled...");
                                return;
                            }
                        }
                        if (DEBUG) Log.v(TAG, "wait ended...");
                        // Final progress update with current equal to the total.
                        sendProgress((int) mTotalSize);
                    }
                    // end download

                    Message message = handler.obtainMessage(DownloadProgressHandler.ACTION_DOWNLOAD_START_CHECK, pid);
                    message.sendToTarget();
                    // Verification runs only if no task reported an error, and it covers every
                    // file, skipped ones included.
                    if (!mError)
                    {
                        SharedPreferences.Editor editor = getSharedPreferences(SHARED_FILES_PREF, MODE_PRIVATE).edit();
                        i = 0;
                        // Checks go on after a failure, so each bad file is logged and files that
                        // pass are still recorded.
                        for (String file : files)
                        {
                            String hash = hashes.get(i);
                            int size = sizes.get(i);
                            // hash and size check
                            String target;
                            if (file.endsWith(".pdb") || file.endsWith(".db"))
                                target = $.join(pathInternal, file);
                            else target = $.join(path, file);
                            // Tests existence, then exact length against sizes, then MD5; a
                            // failure at any step sets mError.
                            File f = new File(target);
                            if (!f.exists())
                            {
                                if (DEBUG) Log.v(TAG, "file not found " + target);
                                mError = true;
                            }
                            else if (f.length() != size)
                            {
                                if (DEBUG) Log.v(TAG, "file size not equal, expected = " + size + " , current = " + f.length());
                                mError = true;
                            }
                            else
                            {
                                // check hash
                                String dHash = null;
                                boolean isHashEqual = true;
                                try
                                {
                                    dHash = MD5.calculateMD5(f);
                                    if ($.notEmpty(dHash)) dHash = dHash.toUpperCase();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                // An empty expected hash or a failed MD5 computation counts as a
                                // mismatch.
                                if ($.empty(hash) || !hash.equals(dHash)) isHashEqual = false;
                                if (!isHashEqual)
                                {
                                    if (DEBUG)
                                        Log.i(TAG, "hash failed : " + hash + " != " + dHash + " for file " + file);
                                    mError = true;
                                }
                                else
                                {
                                    // Only a file that passes all three checks is marked true
                                    // under its name.
                                    editor.putBoolean(file, true);
                                    if (DEBUG) Log.i(TAG, "hash ok : " + hash + " == " + dHash + " for file " + file);
                                }
                            }
                            i++;
                        }
                        // commit writes synchronously, so the records are on disk before the
                        // result is sent.
                        editor.commit();
                    }
                    if (mError)
                        message = Message.obtain(handler, DownloadProgressHandler.ACTION_DOWNLOAD_ERROR, DownloadProgressHandler.ERROR_HASH_ERROR, 0, pid);
                    else
                    {
                        try
                        {
                            message = handler.obtainMessage(DownloadProgressHandler.ACTION_DOWNLOAD_COMPLETED, pid);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            message = handler.obtainMessage(DownloadProgressHandler.ACTION_DOWNLOAD_ERROR, DownloadProgressHandler.ERROR_HASH_ERROR, 0, pid);
                        }
                    }
                    message.sendToTarget();
                    // Taking the pid out of the map and clearing the current pid in cleanup makes
                    // isActiveFor stop reporting this product.
                    removeFromActive(pid);
                    cleanup();
                }
            }
        }
    }

    /**
     * Resets per-download state; clearing pid matters because isQueued and cancelDownload compare
     * against it.
     */
    private void cleanup()
    {
        tasks = null;
        pid = null;
        mTotalSize = 0;
        mError = false;
        mCanceled = false;
        mSoFarFinished = 0;
        listener = null;
    }

    /**
     * Runs on the caller's thread; tasks that end up paused are counted out by the paused
     * callback, which wakes the worker so it sees mCanceled.
     */
    private void cancelThis()
    {
        synchronized (updateLock)
        {
            // Pauses by listener, then each task by itself; an exception from one task does not
            // stop the rest.
            FileDownloader.getImpl().pause(listener);
            mCanceled = true;
            if ($.notEmpty(tasks))
            {
                for (BaseDownloadTask task : tasks)
                {
                    try
                    {
                        task.pause();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Send progress.
     *
     * @param current the current
     */
    public void sendProgress(int current)
    {
        // arg1 is bytes done and arg2 the total, both cast to int; obj is the pid.
        Message message = DownloadProgressHandler.getInstance()
                .obtainMessage(DownloadProgressHandler.ACTION_PROGRESS_UPDATE, current, (int) mTotalSize, pid);
        message.sendToTarget();
    }

    /**
     * The type Listener class.
     */
    private class DownloadTaskListener extends FileDownloadListener
    {

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes)
        {
            // Only logs; pending does not change the task count.
            if (DownloadProductService.DEBUG) Log.v(TAG, "pending");
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes)
        {
            long cur;
            synchronized (updateLock)
            {
                // Overall bytes are the completed tasks' bytes plus this task's; example: 400
                // finished plus 150 of the second file gives 550.
                cur = mSoFarFinished + soFarBytes;
            }
            if (DownloadProductService.DEBUG)
                Log.v(TAG, "progress " + cur + " / " + mTotalSize + "(" + soFarBytes + "/" + mSoFarFinished + ")");
            sendProgress((int) cur);
        }

        @Override
        protected void completed(BaseDownloadTask task)
        {
            if (DownloadProductService.DEBUG)
                Log.v(TAG, "completed with size " + task.getLargeFileSoFarBytes());
            synchronized (updateLock)
            {
                // Adds the finished task's bytes before counting it out, so the next task's
                // progress starts from the right base.
                mSoFarFinished += task.getLargeFileSoFarBytes();
                over();
            }
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes)
        {
            if (DownloadProductService.DEBUG) Log.v(TAG, "paused");
            synchronized (updateLock)
            {
                // A paused task counts as finished, which is how a cancel releases the waiting
                // worker.
                over();
            }
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e)
        {
            if (DownloadProductService.DEBUG) Log.v(TAG, "error > " + e.getMessage());
            synchronized (updateLock)
            {
                // The error flag is set before the count drops, so the worker sees it after the
                // wait and skips verification.
                mError = true;
                over();
            }
        }

        @Override
        protected void warn(BaseDownloadTask task)
        {
            if (DownloadProductService.DEBUG) Log.v(TAG, "warn");
            synchronized (updateLock)
            {
                // warn also counts the task out, like the other terminal callbacks.
                over();
            }
        }

        /**
         * Over.
         */
        private void over()
        {
            // Called under updateLock by completed, paused, error and warn; the call that brings
            // the count to zero wakes the worker.
            if (mCount.decrementAndGet() == 0)
            {
                synchronized (finished)
                {
                    finished.notifyAll();
                }
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        synchronized (instanceLock)
        {
            // Published under instanceLock so the static methods see the running service.
            instance = this;
        }
    }

    @Override
    public void onQueueMessage(Intent intent, int startId)
    {
        // Records pid and startId for each intent with a non-empty pid; a repeated pid keeps the
        // later startId.
        if (intent != null && intent.hasExtra(ARG_PID))
        {
            String p = intent.getStringExtra(ARG_PID);
            if ($.notEmpty(p)) synchronized (instanceLock)
            {
                activeDownloads.put(p, startId);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        synchronized (instanceLock)
        {
            // Once cleared, isActiveFor returns false and cancelDownload does nothing.
            instance = null;
            activeDownloads.clear();
        }
        super.onDestroy();
    }

    private boolean isQueued(@NonNull String pid)
    {
        // True for the product now downloading or for one still waiting in the queue.
        return pid.equals(this.pid) || activeDownloads.containsKey(pid);
    }

    public static boolean isActiveFor(String pid)
    {
        synchronized (instanceLock)
        {
            return instance != null && instance.isQueued(pid);
        }
    }

    private void removeFromActive(String pid)
    {
        synchronized (instanceLock)
        {
            activeDownloads.remove(pid);
        }
    }

    /**
     * The caller holds instanceLock. removeMessages drops pending messages whose what equals
     * startId, then ERROR_CANCELED is reported.
     */
    private void cancelFromQueue(String pid)
    {
        // An unknown pid is ignored, and no cancel message is sent for it.
        if (activeDownloads.containsKey(pid))
        {
            int startId = activeDownloads.get(pid);
            getServiceHandler().removeMessages(startId);
            activeDownloads.remove(pid);
            final Handler handler = DownloadProgressHandler.getInstance();
            Message cancelMessage = handler.obtainMessage(DownloadProgressHandler.ACTION_DOWNLOAD_ERROR, DownloadProgressHandler.ERROR_CANCELED, 0, pid);
            cancelMessage.sendToTarget();
            if (DownloadProductService.DEBUG) Log.v(TAG, "download canceled...");
        }
    }

    public static void cancelDownload(String pid)
    {
        // An empty pid is ignored, and nothing happens when no service instance is running.
        if (!$.empty(pid)) synchronized (instanceLock)
        {
            if (instance != null)
            {
                // The current download is paused in place; any other pid is taken out of the
                // queue.
                if (pid.equals(instance.pid))
                {
                    Log.v(TAG, "cancel current " + pid);
                    instance.cancelThis();
                }
                else
                {
                    Log.v(TAG, "cancel from queue " + pid);
                    instance.cancelFromQueue(pid);
                }
            }
        }
    }
}
