/*
 * Delivers download events on the main thread to one listener that is held only weakly. Producers
 * post Messages in which what selects the event, obj carries the pid, and arg1 and arg2 carry
 * numbers. handleMessage turns each message into the matching IDownloadListener call. All callers
 * share the singleton, and any message that arrives while no listener is set, or after the
 * listener has been collected, is dropped.
 */
package ir.sybevio.dolphinenglishdic.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

public class DownloadProgressHandler extends Handler {

	public static final int ACTION_PROGRESS_UPDATE = 1044992;
	public static final int ACTION_DOWNLOAD_COMPLETED = 1044993;
	public static final int ACTION_DOWNLOAD_ERROR = 1044994;
	public static final int ACTION_DOWNLOAD_START_CHECK = 1044995;
	public static final int ACTION_DOWNLOAD_STARTED = 1044997;

	public static final int ERROR_CANT_CREATE_FOLDER = 1;
	public static final int ERROR_HASH_ERROR = 2;
	public static final int ERROR_CANCELED = 3;

	/**
	 * Created eagerly when the class loads, so every caller of getInstance gets the same handler,
	 * bound to the main looper.
	 */
	private static DownloadProgressHandler ourInstance = new DownloadProgressHandler();

	@NonNull
	public static DownloadProgressHandler getInstance() { return ourInstance; }

	/**
	 * Weak so that this process-lifetime handler does not keep a destroyed screen alive; volatile
	 * because handleMessage reads it without taking the lock.
	 */
	private volatile WeakReference<IDownloadListener> mListener;

	private DownloadProgressHandler() {
		super(Looper.getMainLooper());
	}

	public synchronized void setListener(IDownloadListener listener) {
		if (listener != null)
			mListener = new WeakReference<>(listener);
		else
			mListener = null;
	}

	/**
	 * Clears the field only when the given listener is the one currently held, so a screen going
	 * away cannot remove a listener that another screen registered after it.
	 */
	public synchronized void unset(IDownloadListener unsettingListener) {
		if (mListener != null && mListener.get() == unsettingListener) {
			mListener = null;
		}
	}

	@Nullable
	private IDownloadListener getListener() {
		if (mListener != null) return mListener.get();
		return null;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		IDownloadListener listener = getListener();
		if (listener != null) {
			if (msg.what == ACTION_PROGRESS_UPDATE) {
				String pid = (String) msg.obj;
				// Both values come from int fields, so progress arrives limited to the int range
				// even though the listener takes longs.
				long current = msg.arg1;
				long total = msg.arg2;
				listener.onDownloadProgress(pid, current, total);
			} else if (msg.what == ACTION_DOWNLOAD_COMPLETED) {
				String pid = (String) msg.obj;
				listener.onDownloadComplete(pid);
			} else if (msg.what == ACTION_DOWNLOAD_STARTED) {
				String pid = (String) msg.obj;
				listener.onDownloadStarted(pid);
			} else if (msg.what == ACTION_DOWNLOAD_ERROR) {
				String pid = (String) msg.obj;
				int error = msg.arg1;
				listener.onDownloadError(pid, error);
			} else if (msg.what == ACTION_DOWNLOAD_START_CHECK) {
				// The listener receives the what code itself as messageId, here
				// ACTION_DOWNLOAD_START_CHECK.
				listener.onDownloadMessage((String) msg.obj, msg.what);
			}
		}
	}
}
