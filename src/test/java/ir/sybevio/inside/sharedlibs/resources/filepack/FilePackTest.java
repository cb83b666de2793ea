/*
 * Builds packs with FilePacker, from strings and files, and with FilePackerZip, from a zip
 * archive, then reads them back through FilePack. The reads use the name list, per-entry offset
 * and length descriptors, and PackedFileInputStream, each read both in bulk and one byte at a
 * time. Entries are expected back to back in the order they were added. Further cases cover
 * unknown names, a pack whose files are absent, a repeated name, a fresh prepare over an
 * unfinished pack, and a header overwritten with other bytes.
 */
package ir.sybevio.inside.sharedlibs.resources.filepack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ir.sybevio.inside.sharedlibs.AppBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Packs written by FilePacker / FilePackerZip into the internal storage that AppBase.init
 * (run by the app's Application) set, and read back by FilePack as the host's sound code does.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePackTest {

    /**
     * Each byte is i * seed + 7 cut to a byte, so different seeds give different contents; seed 31
     * starts 7, 38, 69.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++)
            b[i] = (byte) (i * seed + 7);
        return b;
    }

    /**
     * byteByByte exercises the single-byte read; otherwise the stream is read in 1000-byte arrays.
     * Either way the stream is closed afterwards.
     */
    private static byte[] readAll(InputStream in, boolean byteByByte) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        int n;
        while ((n = byteByByte ? in.read() : in.read(buf)) != -1) {
            if (byteByByte) out.write(n);
            else out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Sorts in place, so the assertions do not depend on the order getFilesList returns.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    @Test
    public void packerWritesFilesAndStringsThatFilePackReads() throws Exception {
        File dir = new File(AppBase.getInternalStorage(), "packs");
        dir.mkdirs();
        byte[] big = bytes(20000, 31); // more than the packer's 16 KB buffer
        File bigFile = new File(dir, "big.bin");
        FileOutputStream out = new FileOutputStream(bigFile);
        out.write(big);
        out.close();

        FilePacker packer = new FilePacker(dir, "words");
        packer.prepare();
        packer.next("hello", "a.txt");
        packer.next(bigFile, "sound/big.aac");
        packer.next("last one", "c.txt");
        packer.close();

        // The pack is opened by its folder under internal storage and by its name, as written
        // above.
        FilePack pack = new FilePack("packs", "words");
        assertEquals(Arrays.asList("a.txt", "c.txt", "sound/big.aac"), sorted(pack.getFilesList()));
        FilePack.PackFileDescriptor big2 = pack.getFile("sound/big.aac");
        // Entries lie back to back in call order. hello takes bytes 0 to 4, the big file starts at
        // 5, and c.txt starts at 5 + 20000 = 20005 with its 8 bytes.
        assertEquals(5, big2.getOffset());
        assertEquals(20000, big2.getLength());
        FilePack.PackFileDescriptor last = pack.getFile("c.txt");
        assertEquals(20005, last.getOffset());
        assertEquals(8, last.getLength());

        // Both ways of opening an entry, from a descriptor or by name, are read in bulk and byte
        // by byte.
        assertArrayEquals(big, readAll(new PackedFileInputStream(big2), false));
        assertArrayEquals(big, readAll(pack.getFilePackedStream("sound/big.aac"), true));
        assertEquals("hello", new String(readAll(pack.getFilePackedStream("a.txt"), false)));
        assertEquals("last one", new String(readAll(new PackedFileInputStream(last), true)));
    }

    @Test
    public void zipEntriesBecomeEntriesAndMissingOnesAreNull() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "zips");
        dir.mkdirs();
        byte[] two = bytes(3000, 13);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "media.zip")));
        // A directory entry still makes next return true (three calls in all) but adds no entry
        // and no bytes, so two.aac starts at 5, right after first.
        zip.putNextEntry(new ZipEntry("sound/"));
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry("sound/one.aac"));
        zip.write("first".getBytes());
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry("two.aac"));
        zip.write(two);
        zip.closeEntry();
        zip.close();

        FilePackerZip packer = new FilePackerZip(RuntimeEnvironment.getApplication(), "zips", "media");
        packer.prepare();
        int calls = 0;
        while (packer.next())
            calls++;
        packer.close();
        assertEquals(3, calls);

        FilePack pack = new FilePack("zips", "media");
        assertEquals(Arrays.asList("sound/one.aac", "two.aac"), sorted(pack.getFilesList()));
        assertEquals(5, pack.getFile("two.aac").getOffset());
        assertArrayEquals(two, readAll(pack.getFilePackedStream("two.aac"), false));
        assertEquals("first", new String(readAll(pack.getFilePackedStream("sound/one.aac"), true)));

        // Unknown names give null, and one.aac without its folder does not match sound/one.aac.
        assertNull(pack.getFile("sound/none.aac"));
        assertNull(pack.getFilePackedStream("one.aac"));
        try {
            // Opening a pack whose files do not exist throws FileNotFoundException from the
            // constructor.
            new FilePack("zips", "absent");
            fail("a pack without its files must not open");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void repeatedNameIsRefusedAndPrepareStartsAfresh() throws Exception {
        File dir = new File(AppBase.getInternalStorage(), "again");
        dir.mkdirs();
        FilePacker packer = new FilePacker(dir, "p");
        packer.prepare();
        packer.next("old content", "x.txt");
        try {
            // Adding a name already in the pack throws.
            packer.next("other", "x.txt");
            fail("a repeated name must throw");
        } catch (RuntimeException expected) {
        }
        // A new packer on the same folder and name prepares from nothing, so x.txt from the
        // unfinished pack is gone.
        packer = new FilePacker(dir, "p");
        packer.prepare();
        packer.next("new", "y.txt");
        packer.close();

        FilePack pack = new FilePack("again", "p");
        assertEquals(Arrays.asList("y.txt"), pack.getFilesList());
        assertEquals("new", new String(readAll(pack.getFilePackedStream("y.txt"), false)));

        // a header that is not a store: no list, as the other lookups give none
        FileOutputStream header = new FileOutputStream(new File(dir, "p.pdb"));
        // The header file is the pack name plus .pdb. The pack opened above reads it again on this
        // call, so its list becomes null.
        header.write("not a header".getBytes());
        header.close();
        assertNull(pack.getFilesList());
    }
}
