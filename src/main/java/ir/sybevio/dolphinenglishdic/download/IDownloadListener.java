/*
 * Callbacks that DownloadProgressHandler makes on the main thread for each download event, keyed
 * by pid.
 */
package ir.sybevio.dolphinenglishdic.download;

public interface IDownloadListener {

	void onDownloadProgress(String pid, long current, long total);

	void onDownloadComplete(String pid);

	void onDownloadStarted(String pid);

	void onDownloadError(String pid, int errorType);

	void onDownloadMessage(String pid, int messageId);
}
