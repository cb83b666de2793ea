/*
 * Receives download progress and speed, and the switch to hashing.
 */
package ir.sybevio.inside.sharedlibs.connect;

public interface IDownloading {
    void onProgress(int percent, int speed);
    void showHashing();
}
