/*
 * Helpers for copying streams and asset trees to storage, reading free space and folder size, and
 * emptying folders. copyAssetFolder walks the asset listing recursively. It treats any entry that
 * lists no children as a file and hands it to copyAssetFile. copyAssetFile checks the asset size
 * against getFreeSpace and then streams the data through copyStreams with autoClose. NoFreeSpace
 * passes out through the whole recursion, while an IOException on a single file is only printed,
 * and the walk goes on.
 */
package ir.sybevio.inside.sharedlibs.resources;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.util.Log;

import ir.sybevio.inside.sharedlibs.$;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * An 8 KiB buffer is allocated on each copy call.
     */
    private static final int BUFFER_SIZE = 1024 * 8;

    public static class NoFreeSpace extends Exception {}

    public static void copyStreams(InputStream in, OutputStream out) throws IOException {
        copyStreams(in, out, false);
    }

    /**
     * Copies until end of stream. With autoClose, both streams are closed, also when the copy
     * fails, and close errors are only printed. Otherwise the caller owns both streams and out is
     * not flushed here.
     */
    public static void copyStreams(InputStream in, OutputStream out, boolean autoClose)
            throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        int len;
        try {
            // The loop ends only when read returns -1. A read of zero bytes writes nothing and
            // loops again.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            if (autoClose) {
                try {
                    // All three calls share one catch, so an exception from in.close skips the
                    // flush and the close of out.
                    in.close();
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath,
                                          File toPath, boolean force) throws NoFreeSpace {
        try {
            String[] files = assetManager.list(fromAssetPath);
            boolean res = true;

            // AssetManager.list returns an empty array for a plain file. This false result is how
            // the caller tells a file from a folder, so an empty asset folder is treated as a file
            // too.
            if (files == null || files.length == 0)
                return false;

            // mkdirs returns false when the folder already exists, so the isDirectory check
            // accepts an existing target.
            if (toPath.mkdirs() || toPath.isDirectory()) {
                for (String file : files)
                    if (!copyAssetFolder(assetManager, $.join(fromAssetPath, file),
                            new File(toPath, file), force))
                        try {
                            // This runs only when the recursive call returned false, meaning the
                            // entry listed no children and is copied as a single file.
                            copyAssetFile(assetManager, fromAssetPath, file, toPath, force);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
            } else {
                res = false;
            }
            // The result stays true even when single files failed, because their IOExceptions were
            // only printed.
            return res;
        }  catch (IOException e) {
            Log.e("ERROR", "Failed to get asset file list.", e);
            return false;
        }
    }

    public static void copyAssetFile(AssetManager assetManager, String fromAssetPath,
                                     String filename, File toPath, boolean force) throws IOException,
                                                                                        NoFreeSpace {
        File filePath = new File(toPath, filename);
        // an existing empty file is replaced only if it can be deleted
        if (!force && filePath.exists() && !(filePath.length() <= 0 && filePath.delete()))
            return;

        String assetFileName = $.join(fromAssetPath, filename);
        // check File size if bigger than Empty space
        try {
            // openFd throws for compressed assets. That IOException is swallowed below, so the
            // size check is skipped and the copy still runs.
            AssetFileDescriptor assetFd = assetManager.openFd(assetFileName);
            long needfullFileLength = assetFd.getLength();
            assetFd.close();
            long actualAvilibleSize = getFreeSpace(toPath.getPath());
            // The check runs only when both sizes are positive. Example: 5 MB needed and 3 MB free
            // throws NoFreeSpace before the output file is created.
            if (needfullFileLength > 0 && actualAvilibleSize > 0) {
                if (needfullFileLength > actualAvilibleSize) {
                    throw new NoFreeSpace();
                }
            }
        } catch (IOException e) { }

        InputStream inputStream = assetManager.open(assetFileName);

        OutputStream outputStream;
        try {
            // If the output cannot be opened, the input is closed here, because copyStreams will
            // not run to close it.
            outputStream = new FileOutputStream(filePath);
        } catch (IOException e) {
            inputStream.close();
            throw e;
        }

        Log.i("FileUtil", fromAssetPath + "/" + filename + " to " + toPath.getPath());

        copyStreams(inputStream, outputStream, true);

    }

    public static long getFreeSpace(String path) {
        StatFs stat = new StatFs(path);
        // StatFs returns these as int. Widening them into long locals before multiplying keeps the
        // product from overflowing int.
        long availableBlocks = stat.getAvailableBlocks();
        long blockSize = stat.getBlockSize();
        return availableBlocks * blockSize;
    }

    public static long getFolderSize(File d) {
        long size = 0;

        // Subfolders are summed recursively. A null or unlistable folder adds 0, and entries that
        // are neither files nor folders add nothing.
        if (d != null && d.isDirectory()) {
            File[] files = d.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && !file.isDirectory()) {
                        size += file.length();
                    } else if (file.isDirectory()) {
                        size += getFolderSize(file);
                    }
                }
            }
        }

        return size;
    }

    /**
     * Removes files only. With deleteInnerFolders, subfolders are emptied recursively, but the
     * folders themselves, including this one, remain. The results of delete are ignored.
     */
    public static void  deleteAllFiles(@Nullable File folder,boolean deleteInnerFolders) {
        if (folder != null && folder.isDirectory()) {
            File[] listOfFiles = folder.listFiles();
            if (listOfFiles != null && listOfFiles.length > 0) {
                for (File file : listOfFiles) {
                    try {
                        if (!file.isDirectory()) {
                            file.delete();
                        } else if (deleteInnerFolders) {
                            deleteAllFiles(file, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
