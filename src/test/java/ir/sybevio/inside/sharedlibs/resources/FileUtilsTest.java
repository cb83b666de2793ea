/*
 * Exercises FileUtils against Robolectric's app files folder and the packaged assets. Copying an
 * asset folder skips a target file that already has content unless forced, and reports a missing
 * folder with false. Copying a single asset is refused with NoFreeSpace when StatFs reports too
 * little room. Stream copying, recursive size sums and deletion with or without subfolder contents
 * are checked on small trees written by the helper.
 */
package ir.sybevio.inside.sharedlibs.resources;

import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Copying assets out, streams, folder sizes and clearing folders. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
    private final File root = RuntimeEnvironment.getApplication().getFilesDir();

    /**
     * Reading goes through FileUtils.copyStreams itself, so every byte comparison in these tests
     * also exercises that copy.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtils.copyStreams(in, out, true);
        return out.toByteArray();
    }

    /**
     * Parent folders are made first, so callers can name nested paths such as inner/deeper/c.
     */
    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes());
        out.close();
        return file;
    }

    @Test
    public void copiesAnAssetFolderKeepingFilledFilesUnlessForced() throws Exception {
        File to = new File(root, "copy/font");
        File font = new File(to, "Lato-Regular.ttf");
        byte[] asset = read(assets.open("font/Lato-Regular.ttf"));
        assertTrue(FileUtils.copyAssetFolder(assets, "font", to, false));
        assertArrayEquals(asset, read(new java.io.FileInputStream(font)));

        // A target that holds content (4 bytes) is kept without force, and the call still returns
        // true; an empty target, written next, is refilled.
        write(font, "mine");
        assertTrue(FileUtils.copyAssetFolder(assets, "font", to, false));
        assertEquals(4, font.length());
        write(font, "");
        FileUtils.copyAssetFolder(assets, "font", to, false);
        assertEquals(asset.length, font.length());
        write(font, "mine");
        // Forcing overwrites even a filled target.
        FileUtils.copyAssetFolder(assets, "font", to, true);
        assertEquals(asset.length, font.length());

        // A missing asset folder gives false and leaves no target folder behind.
        assertFalse(FileUtils.copyAssetFolder(assets, "bundles/absent", new File(root, "absent"), false));
        assertFalse(new File(root, "absent").exists());
    }

    @Test
    public void anAssetLargerThanTheFreeSpaceIsNotCopied() throws Exception {
        File to = new File(root, "images");
        to.mkdirs();
        // With two free blocks registered for the folder this asset does not fit, while the four
        // registered below are enough.
        ShadowStatFs.registerStats(to, 100, 2, 2);
        try {
            FileUtils.copyAssetFile(assets, "images", "android-logo-mask.png", to, false);
            fail("no NoFreeSpace");
        } catch (FileUtils.NoFreeSpace expected) {
            // The refusal leaves no partial file behind.
            assertFalse(new File(to, "android-logo-mask.png").exists());
        }
        ShadowStatFs.registerStats(to, 100, 4, 4);
        FileUtils.copyAssetFile(assets, "images", "android-logo-mask.png", to, false);
        assertEquals(assets.openFd("images/android-logo-mask.png").getLength(),
                new File(to, "android-logo-mask.png").length());
    }

    @Test
    public void streamsSizesAndDeletion() throws Exception {
        byte[] data = new byte[20000];
        Arrays.fill(data, (byte) 7);
        assertArrayEquals(data, read(new ByteArrayInputStream(data)));

        File folder = new File(root, "folder");
        write(new File(folder, "a"), "123");
        write(new File(folder, "inner/b"), "12345");
        write(new File(folder, "inner/deeper/c"), "1");
        // Sizes add up through nested folders: 3 + 5 + 1 = 9. A plain file and null both give 0.
        assertEquals(9, FileUtils.getFolderSize(folder));
        assertEquals(0, FileUtils.getFolderSize(new File(folder, "a")));
        assertEquals(0, FileUtils.getFolderSize(null));

        // Without the flag only files directly in the folder go, so a is removed and 5 + 1 = 6
        // bytes remain below it.
        FileUtils.deleteAllFiles(folder, false);
        assertFalse(new File(folder, "a").exists());
        assertEquals(6, FileUtils.getFolderSize(folder));
        // With the flag, files in subfolders are deleted too, but the folders themselves stay.
        FileUtils.deleteAllFiles(folder, true);
        assertEquals(0, FileUtils.getFolderSize(folder));
        assertTrue(new File(folder, "inner/deeper").isDirectory());
    }
}
