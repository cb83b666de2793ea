/*
 * Drives ResourceText, ResourceAssetText, TextCache and ResourceMedia against files written under
 * AppBase's internal storage, packs built with FilePacker, and a zip loaded as a host APK. Texts
 * are decrypted with a key when one is given, and template statements are expanded only when
 * processing is asked for: set, unset, if, insert with relative paths and ranges, variable
 * modifiers and counters. Inserted texts land in AppBase's shared text cache, which is emptied
 * after each test. Media checks hand packed entries and plain files to MediaPlayer, which
 * Robolectric's DataSource shadows identify.
 */
package ir.sybevio.inside.sharedlibs.resources;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.connect.EncImp;
import ir.sybevio.inside.sharedlibs.resources.filepack.FilePacker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Text and media resources read from the storage AppBase.init set, as a host reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceTextTest {

    /**
     * The same key encrypts the test files and is passed to ResourceText to decrypt them.
     */
    private static final byte[] KEY = "made-up test key".getBytes();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The text cache lives in AppBase and outlives a single test, so it is emptied afterwards to
     * keep cached inserts out of the next test; the null check covers a run where no cache exists.
     */
    @After
    public void clearCache() {
        if (AppBase.getTextCache() != null)
            AppBase.getTextCache().evictAll();
    }

    private static File write(String path, String text) throws IOException {
        File file = new File(AppBase.getInternalStorage(), path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    /**
     * Arguments alternate entry name, then text, while packer.next takes the text first; an odd
     * count would index past the end of the array.
     */
    private static void pack(String folder, String name, String... namesAndTexts) throws IOException {
        File dir = new File(AppBase.getInternalStorage(), folder);
        dir.mkdirs();
        FilePacker packer = new FilePacker(dir, name);
        packer.prepare();
        for (int i = 0; i < namesAndTexts.length; i += 2)
            packer.next(namesAndTexts[i + 1], namesAndTexts[i]);
        packer.close();
    }

    @Test
    public void encryptedPackedTextsAreInsertedAndCached() throws Exception {
        // AppBase is initialised with a main-looper handler before any file is written under its
        // storage.
        AppBase.init(context, context.getPackageName(), null, null, new Handler(Looper.getMainLooper()), true);
        // The page sets name, then inserts greet.txt from inside texts.pack, passing time as day.
        write("lesson/page.txt", EncImp.encrypt("{@set:v:@name=Sam}Hi{@insert:texts.pack/greet.txt:@time=day}", KEY));
        // The ../common/end.txt inside greet.txt resolves from texts.pack, so it reads
        // lesson/common/end.txt.
        pack("lesson", "texts", "greet.txt",
                EncImp.encrypt(" good {@time}, {@name}. {@insert:../common/end.txt}", KEY));
        File end = write("lesson/common/end.txt", EncImp.encrypt("Bye.", KEY));

        ResourceText page = new ResourceText("lesson", "page.txt", KEY, context, true);
        // Hi, then the insert's " good day, Sam. ", then the nested Bye. make up the expected
        // line.
        assertEquals("Hi good day, Sam. Bye.", page.getFileContent());
        // Inserted texts are cached in decrypted form, keyed by their path from the storage root.
        assertEquals("Bye.", AppBase.getTextCache().get("lesson/common/end.txt"));
        // Without the processing flag, the decrypted text keeps its statements exactly as written.
        assertEquals(" good {@time}, {@name}. {@insert:../common/end.txt}",
                new ResourceText("lesson", "texts.pack/greet.txt", KEY, context).getFileContent());

        // With end.txt deleted the result is unchanged, so the nested insert is served from the
        // cache.
        assertTrue(end.delete());
        assertEquals("Hi good day, Sam. Bye.", new ResourceText("lesson", "page.txt", KEY, context, true).getFileContent());
    }

    @Test
    public void cacheKeepsItsBoundDroppingTheLeastRecentlyUsed() {
        TextCache cache = new TextCache(AppBase.TEXT_CACHE_SIZE);
        String half = new String(new char[AppBase.TEXT_CACHE_SIZE / 4 - 8]);
        cache.put("a", half);
        cache.put("b", half);
        // Three of these strings do not fit within the bound. Reading a first makes b the least
        // recently used, so adding c evicts b.
        cache.get("a");
        cache.put("c", half);
        assertEquals(half, cache.get("a"));
        assertEquals(null, cache.get("b"));
        // An entry of TEXT_CACHE_SIZE / 2 chars is not kept at all, and the cache still stays
        // within its bound.
        cache.put("whole", new String(new char[AppBase.TEXT_CACHE_SIZE / 2]));
        assertEquals(null, cache.get("whole"));
        assertTrue(cache.size() <= AppBase.TEXT_CACHE_SIZE);
    }

    @Test
    public void templateStatementsVariablesAndNestedInserts() throws Exception {
        // The set statement defines lang, n and title_en for everything main.txt inserts, and the
        // line breaks do not appear in the expected result. The fa branch, insert included, is
        // skipped. After lang is unset, the en test fails, so still is dropped. The range i=1..3
        // repeats row.txt three times, missing.txt adds nothing, and 3..1 gives only [3].
        write("tpl/main.txt", "{@set:v:@lang=en:@n=3:@title_en=Hello}\n"
                + "{@insert:item.txt:@word=big apple}|\n"
                + "{@if:l:@lang=en}EN{@endif:l}{@if:l:@lang=fa}FA{@insert:row.txt:@i=1..3}{@endif:l}|\n"
                + "{@unset:v:@lang=}{@if:l:@lang=en}still{@endif:l}|\n"
                + "{@insert:row.txt:@i=1..3}a{@insert:missing.txt}b{@insert:row.txt:@i=3..1}");
        // title_+lang builds the name title_en, giving Hello. upper,underlined turns big apple
        // into BIG_APPLE, and plus,persian_num turns 3 into the Persian digit four. The two
        // counters give 1 and 2, and _COUNTER_LAST repeats 2.
        write("tpl/item.txt", "{@title_+lang} {@word>upper,underlined} {@n>plus,persian_num} "
                + "{@_COUNTER}{@_COUNTER}{@_COUNTER_LAST} {@insert:sub/sub.txt:@x=1}");
        // The nested insert sees word from its parent and its own x, and its counter starts again
        // at 1, giving (big apple/1/1[7]).
        write("tpl/sub/sub.txt", "({@word}/{@x}/{@_COUNTER}{@insert:../row.txt:@i=7})");
        write("tpl/row.txt", "[{@i}]");

        ResourceText main = new ResourceText("tpl", "main.txt", null, context, true);
        assertEquals("Hello BIG_APPLE \u06f4 122 (big apple/1/1[7])|EN||[1][2][3]ab[3]", main.getFileContent());
        // Read without processing, item.txt keeps its placeholders.
        assertTrue(new ResourceText("tpl", "item.txt", context).getFileContent().startsWith("{@title_+lang} "));
    }

    @Test
    public void assetTextsComeFromTheHostApk() throws Exception {
        // A zip with assets/ entries is loaded into a fresh AssetManager. A ContextWrapper then
        // hands out Resources built on it, so ResourceAssetText reads from this archive.
        File apk = new File(context.getFilesDir(), "host.apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/bundles/b1/card.txt"));
        zip.write("Card: {@insert:../parts/line.txt:@n=2}".getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("assets/bundles/parts/line.txt"));
        zip.write("line {@n>minus}".getBytes("UTF-8"));
        zip.close();
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getAbsolutePath());
        final Resources resources = new Resources(assets, context.getResources().getDisplayMetrics(),
                context.getResources().getConfiguration());
        Context host = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };

        // ../parts/line.txt resolves from bundles/b1 to bundles/parts/line.txt, and n=2 with minus
        // prints 1.
        ResourceText card = new ResourceAssetText("bundles", "b1/card.txt", host).setProcessing(true);
        assertEquals("Card: line 1", card.getFileContent());
    }

    @Test
    public void mediaSourceComesFromAPackEntryOrAFile() throws Exception {
        // Two entries are packed, so beep.aac sits after tick.aac at a non-zero offset.
        pack("media", "sounds", "tick.aac", "TICK", "beep.aac", "BEEP-DATA");
        File solo = write("media/solo.aac", "SOLO");
        // the device: it knows a descriptor source by the bytes found at its offset
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // A descriptor source is named by up to 64 bytes read at its offset, so a packed
                // entry is recognised by its content, BEEP-DATA.
                try {
                    ByteBuffer buffer = ByteBuffer.allocate(64);
                    new FileInputStream(fd).getChannel().read(buffer, offset);
                    return new String(buffer.array(), 0, buffer.position(), "UTF-8");
                } catch (IOException e) {
                    return e.toString();
                }
            }
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("BEEP-DATA"), new ShadowMediaPlayer.MediaInfo(1200, 0));
        // The plain file is registered under its path, so the test expects it to reach the player
        // as a path rather than a descriptor.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(solo.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(800, 0));

        MediaPlayer packed = new MediaPlayer();
        assertTrue(new ResourceMedia("media", "sounds.pack/beep.aac", context).setMediaPlayerDataSource(packed));
        packed.prepare();
        assertEquals(1200, packed.getDuration());
        MediaPlayer file = new MediaPlayer();
        assertTrue(new ResourceMedia("media", "solo.aac", context).setMediaPlayerDataSource(file));
        file.prepare();
        assertEquals(800, file.getDuration());

        ResourceMedia beep = new ResourceMedia("media", "sounds.pack/beep.aac", context);
        // Open descriptors are counted before twenty calls on one ResourceMedia.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++)
            beep.setMediaPlayerDataSource(new MediaPlayer());
        assertTrue(new File("/proc/self/fd").list().length < open + 10); // not one left open per call
        // A missing pack entry and a missing file both give false.
        assertFalse(new ResourceMedia("media", "sounds.pack/none.aac", context).setMediaPlayerDataSource(new MediaPlayer()));
        assertFalse(new ResourceMedia("media", "none.aac", context).setMediaPlayerDataSource(new MediaPlayer()));
    }
}
