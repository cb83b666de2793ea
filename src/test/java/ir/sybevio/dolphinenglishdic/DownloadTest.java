/*
 * Robolectric tests that drive the dictionary download from the start page through
 * DownloadProductService and FileDownloader over HTTP. The requests go to a local
 * ProductFileServer that serves files named by their hash and is set as the JVM's HTTP proxy. The
 * test acts as host: startService builds each service once and delivers each start with a growing
 * startId, runStartedServices replays the starts Robolectric recorded, and await polls a condition
 * while doing both and advancing the main looper. holdDownloads swaps the proxy for a socket that
 * accepts and never answers, so a download stays running. The tests check progress, errors, the
 * hash and size checks, and the per-file flags in the "files" preferences.
 */
package ir.sybevio.dolphinenglishdic;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.liulishuo.filedownloader.FileDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import ir.sybevio.dolphinenglishdic.download.DownloadProductService;
import ir.sybevio.dolphinenglishdic.download.DownloadProgressHandler;
import ir.sybevio.dolphinenglishdic.download.IDownloadListener;
import ir.sybevio.inside.sharedlibs.connect.MD5;
import standin.ProductFileServer;

import static ir.sybevio.dolphinenglishdic.DicRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dictionary download from the start page through DownloadProductService and
 * FileDownloader to the product file server stand-in, reached as the JVM's HTTP proxy. The test is
 * the host: it runs the services the app starts (Robolectric only records startService) and idles
 * the main looper, where FileDownloader and DownloadProgressHandler deliver their callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The toast text expected when a download fails, compared exactly with the latest toast.
     */
    private static final String ERROR_TOAST = "\u062e\u0637\u0627 \u062f\u0631 \u0647\u0646\u06af\u0627\u0645 \u062f\u0627\u0646\u0644\u0648\u062f \u0641\u0627\u06cc\u0644\u0647\u0627";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File served;
    private ProductFileServer server;
    /**
     * Keyed by class name, so a second start of the same service reaches the instance already
     * created, as Android does.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Raised before each startCommand. IntentServiceEx stops itself with the newest id it
     * received, so ids must grow.
     */
    private int startId;
    /** A product file server that takes each request and never answers, and the requests it holds. */
    private ServerSocket holding;
    /**
     * Copy-on-write because the accept thread adds sockets while the test thread reads the list
     * and tearDown closes them.
     */
    private final List<Socket> held = new CopyOnWriteArrayList<Socket>();
    /** What DownloadProgressHandler delivers: "started PID", "progress N/TOTAL PID", "done PID", "error CODE PID". */
    private final List<String> events = new ArrayList<>();
    /**
     * Callbacks are delivered when the test idles the main looper, on the test thread, so a plain
     * ArrayList is enough for events. Messages are not recorded.
     */
    private final IDownloadListener recorder = new IDownloadListener() {
        public void onDownloadProgress(String pid, long current, long total) { events.add("progress " + current + "/" + total + " " + pid); }
        public void onDownloadComplete(String pid) { events.add("done " + pid); }
        public void onDownloadStarted(String pid) { events.add("started " + pid); }
        public void onDownloadError(String pid, int errorType) { events.add("error " + errorType + " " + pid); }
        public void onDownloadMessage(String pid, int messageId) { }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        served = tmp.newFolder("served");
        // The server offers the files in served by name, and the tests name them by hash, so a
        // file is found under its expected hash.
        server = new ProductFileServer(served);
        server.start();
        // Sent through the proxy, the app's requests reach this server whatever host the download
        // URL names.
        server.useAsHttpProxy();
        // a device with free space (FileDownloader checks it)
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() throws Exception {
        // the process ends: nothing of FileDownloader's is left for the next test, no task, no
        // callback waiting for the main looper, no service, and no listener of this test's screens
        FileDownloader.getImpl().pauseAll();
        // Lets callbacks posted by the pause run now, while this test's listener and activities
        // still exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FileDownloader.getImpl().unBindService();
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
        // The singleton handler outlives the test, so its listener is cleared.
        DownloadProgressHandler.getInstance().setListener(null);
        // Set only by holdDownloads. Closing it ends the accept thread through its IOException.
        if (holding != null) {
            holding.close();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // Closing the held connections ends requests the app is still waiting on.
        for (Socket socket : held)
            socket.close();
        server.stop();
    }

    @Test
    public void fromStartPageTheRealHashesRejectMadeUpFiles() throws Exception {
        // Files named by the app's real hashes but holding other bytes, so each download fails its
        // hash check.
        serve(Current.HASHES[0], "not the oxford data".getBytes());
        serve(Current.HASHES[1], "not the persian data".getBytes());
        MainActivity activity = DicRun.start(null).get();
        // The start page's button opens the choose page.
        click(page(activity).findViewById(R.id.action_button));

        View choose = page(activity);
        // Each choice shows its label filled in with its size and starts checked and visible.
        assertChoice(choose, R.id.choose_data, R.string.choose_data_item, "\u06f5\u06f7");
        assertChoice(choose, R.id.choose_american, R.string.choose_audio_item_american, "\u06f1\u06f7\u06f8");
        assertChoice(choose, R.id.choose_british, R.string.choose_audio_item_british, "\u06f1\u06f9\u06f7");
        ((CheckBox) choose.findViewById(R.id.choose_american)).setChecked(false);
        ((CheckBox) choose.findViewById(R.id.choose_british)).setChecked(false);
        click(choose.findViewById(R.id.action_button));
        // The choose page's button starts the download and shows the progress page.
        assertNotNull(page(activity).findViewById(R.id.downloading_progress));

        // The failed hash check shows up as the error toast.
        await(new Callable<Boolean>() {
            public Boolean call() { return ERROR_TOAST.equals(ShadowToast.getTextOfLatestToast()); }
        });
        idle();
        // After the failure, the choose page is shown again.
        assertNotNull(page(activity).findViewById(R.id.choose_data));
        // The rejected file stays on disk with the served bytes, but no flag marks it complete.
        assertEquals("not the oxford data", new String(java.nio.file.Files.readAllBytes(new File(app.getFilesDir(), "oxford.db").toPath())));
        assertFalse(flags().getBoolean("oxford.db", false) || flags().getBoolean("database.db", false));

        // the server now holds other bytes: starting again fetches the file that failed its check
        serve(Current.HASHES[0], "other oxford bytes".getBytes());
        // Without the reset, the next await would see the previous toast and return at once.
        ShadowToast.reset();
        ((CheckBox) page(activity).findViewById(R.id.choose_american)).setChecked(false);
        ((CheckBox) page(activity).findViewById(R.id.choose_british)).setChecked(false);
        click(page(activity).findViewById(R.id.action_button));
        await(new Callable<Boolean>() {
            public Boolean call() { return ERROR_TOAST.equals(ShadowToast.getTextOfLatestToast()); }
        });
        // oxford.db now holds the new bytes, so a file that failed its check is fetched again
        // rather than skipped.
        assertEquals("other oxford bytes", new String(java.nio.file.Files.readAllBytes(new File(app.getFilesDir(), "oxford.db").toPath())));
    }

    @Test
    public void madeUpFilesWithKnownHashesCompleteIntoTheList() throws Exception {
        String[] hashes = new String[2];
        for (int i = 0; i < 2; i++) {
            File dictionary = TestDictionaries.write(app, i, TestDictionaries.item(i + 1, "apple", "noun", null, null, "fruit " + i));
            // Upper-cased to match the form that hash() produces.
            hashes[i] = MD5.calculateMD5(dictionary).toUpperCase();
            // Moving the file into served leaves the server's copy as the only one.
            assertTrue(dictionary.renameTo(new File(served, hashes[i])));
        }
        MainActivity activity = DicRun.start(null).get();
        click(page(activity).findViewById(R.id.action_button));
        ((CheckBox) page(activity).findViewById(R.id.choose_american)).setChecked(false);
        ((CheckBox) page(activity).findViewById(R.id.choose_british)).setChecked(false);
        click(page(activity).findViewById(R.id.action_button));

        // the intent MainActivity.startDownload built, with the made-up files' hashes
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(Arrays.asList("oxford.db", "database.db"), intent.getStringArrayListExtra("files"));
        assertEquals(Arrays.asList(Current.SIZES[0], Current.SIZES[1]), intent.getIntegerArrayListExtra("sizes"));
        intent.putStringArrayListExtra("hashes", new ArrayList<String>(Arrays.asList(hashes)));
        startService(intent);
        final MainActivity downloading = activity;
        // The activity finishes once the download completes and its restart is requested.
        await(new Callable<Boolean>() {
            public Boolean call() { return downloading.isFinishing(); }
        });

        View progress = page(activity);
        assertEquals("100\u066a", ((TextView) progress.findViewById(R.id.downloading_percent)).getText().toString());
        assertEquals("57 \u0627\u0632 57 \u0645\u06af\u0627\u0628\u0627\u06cc\u062a", ((TextView) progress.findViewById(R.id.downloading_size)).getText().toString());
        assertTrue(flags().getBoolean("oxford.db", false) && flags().getBoolean("database.db", false));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // With both flags set, the restarted activity opens on the word list.
        MainActivity next = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        idle();
        assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainListFragment);
    }

    @Test
    public void stopButtonAsksAndCancelsTheRunningDownload() throws Exception {
        MainActivity activity = DicRun.start(null).get();
        click(page(activity).findViewById(R.id.action_button));
        // Two clicks: the start page, then the choose page with its default choices.
        click(page(activity).findViewById(R.id.action_button));
        // the service runs; the product file server holds its answer
        holdDownloads();
        startService(shadowOf(app).getNextStartedService());
        awaitDownloadRunning();

        // the progress page's arithmetic: 5 of 40 MB is 12.5%, shown as 12
        DownloadProgressHandler.getInstance().obtainMessage(DownloadProgressHandler.ACTION_PROGRESS_UPDATE,
                5 << 20, 40 << 20, "ENDIC").sendToTarget();
        idle();
        View progress = page(activity);
        assertEquals("12\u066a", ((TextView) progress.findViewById(R.id.downloading_percent)).getText().toString());
        assertEquals("5.0 \u0627\u0632 40 \u0645\u06af\u0627\u0628\u0627\u06cc\u062a", ((TextView) progress.findViewById(R.id.downloading_size)).getText().toString());

        click(progress.findViewById(R.id.action_button));
        // The stop button asks for confirmation first.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialogs_download_to_stop), dialog.getContentView().getText().toString());
        click(dialog.getActionButton(DialogAction.POSITIVE));
        await(new Callable<Boolean>() {
            public Boolean call() { return !DownloadProductService.isActiveFor("ENDIC"); }
        });
        // A cancel finishes the activity and starts another one, and shows no error toast.
        assertTrue(activity.isFinishing());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aQueuedDownloadIsDroppedWhenCanceled() throws Exception {
        DownloadProgressHandler.getInstance().setListener(recorder);
        holdDownloads();
        // FIRST takes the single worker thread and is held there; ENDIC then waits in the queue
        // behind it.
        startService(request("FIRST", "oxford.db"));
        awaitDownloadRunning();
        startService(request("ENDIC", "database.db"));
        // A download still waiting in the queue counts as active.
        assertTrue(DownloadProductService.isActiveFor("ENDIC"));
        DownloadProductService.cancelDownload("ENDIC");
        // The queued start is dropped at once, before it ever runs.
        assertFalse(DownloadProductService.isActiveFor("ENDIC"));
        DownloadProductService.cancelDownload("FIRST");
        await(new Callable<Boolean>() {
            // With no start left pending, IntentServiceEx stops the service itself.
            public Boolean call() { return shadowOf(services.get(DownloadProductService.class.getName()).get()).isStoppedBySelf(); }
        });
        idle();
        // ENDIC never started but still reports error 3, and FIRST reports error 3 after its
        // start.
        assertEquals(Arrays.asList("started FIRST", "error 3 ENDIC", "error 3 FIRST"), events);
    }

    @Test
    public void aFilePresentWithItsHashIsSkippedAndLeavesTheTotal() throws Exception {
        DownloadProgressHandler.getInstance().setListener(recorder);
        // content makes the same bytes for the same seed, so each file's hash is fixed.
        byte[] present = content(1000, 1), data = content(8 << 20, 2), audio = content(8 << 20, 3);
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "oxford.db"));
        out.write(present);
        out.close();
        // only the two missing files are served: fetching the present one would fail
        serve(hash(data), data);
        serve(hash(audio), audio);
        // oxford.db is already present with its hash, so only database.db and audioam.pack,
        // 16777216 bytes together, are fetched.
        startService(request("ENDIC", new String[]{"oxford.db", "database.db", "audioam.pack"},
                new String[]{hash(present), hash(data), hash(audio)}, present.length, data.length, audio.length));
        await(new Callable<Boolean>() {
            public Boolean call() { return events.contains("done ENDIC"); }
        });

        long total = data.length + audio.length, last = 0;
        for (String event : events) {
            if (!event.startsWith("progress"))
                continue;
            // Strips "progress " (9 characters) and " ENDIC" (6 characters), so "progress
            // 100/16777216 ENDIC" becomes "100/16777216".
            String[] values = event.substring(9, event.length() - 6).split("/");
            long current = Long.parseLong(values[0]);
            // The total reported excludes the 1000 bytes of the skipped file, and progress never
            // goes backwards.
            assertEquals(event, total, Long.parseLong(values[1]));
            assertTrue(event + " after " + last, current >= last && current <= total);
            last = current;
        }
        assertEquals(total, last);
        // The skipped file is flagged complete along with the two fetched ones.
        assertTrue(flags().getBoolean("oxford.db", false) && flags().getBoolean("database.db", false)
                && flags().getBoolean("audioam.pack", false));
    }

    @Test
    public void aWrongSizeOrHashFailsTheWholeDownload() throws Exception {
        DownloadProgressHandler.getInstance().setListener(recorder);
        byte[] first = content(3000, 4), second = content(2000, 5);
        serve(hash(first), first);
        serve(hash(second), second);
        String[] files = {"oxford.db", "database.db"};
        // a size one byte off
        startService(request("ENDIC", files, new String[]{hash(first), hash(second)}, first.length, second.length + 1));
        // the right size, but the file served under the expected hash holds other bytes
        byte[] other = content(2000, 6);
        // The bytes of second are served under hash(other), so the size is right but the hash is
        // not.
        serve(hash(other), second);
        startService(request("ENDIC", files, new String[]{hash(first), hash(other)}, first.length, second.length));
        await(new Callable<Boolean>() {
            // Waits until error 2 has been reported twice: once for the wrong size and once for
            // the wrong hash.
            public Boolean call() { return events.lastIndexOf("error 2 ENDIC") > events.indexOf("error 2 ENDIC"); }
        });
        assertFalse(events.contains("done ENDIC"));
        // downloaded, then rejected by the check
        assertEquals(second.length, new File(app.getFilesDir(), "database.db").length());
        assertFalse(flags().getBoolean("database.db", false));
    }

    @Test
    public void downloadMenuItemOpensTheChoosePageWithoutThePartsPresent() throws Exception {
        TestDictionaries.write(app, 0, TestDictionaries.item(1, "apple", "noun", null, null, "fruit"));
        TestDictionaries.write(app, 1, TestDictionaries.item(1, "apple", "noun", null, null, "fruit"));
        MainActivity activity = DicRun.start(null).get();
        shadowOf(activity).clickMenuItem(R.id.action_download);
        idle();
        View choose = page(activity);
        CheckBox data = (CheckBox) choose.findViewById(R.id.choose_data);
        // With both dictionaries present, the data choice is hidden and unchecked, and the audio
        // choices still show.
        assertTrue(data.getVisibility() == View.GONE && !data.isChecked());
        assertChoice(choose, R.id.choose_american, R.string.choose_audio_item_american, "\u06f1\u06f7\u06f8");
        assertChoice(choose, R.id.choose_british, R.string.choose_audio_item_british, "\u06f1\u06f9\u06f7");
    }

    // ---- host: the services and the main looper ----

    private void serve(String name, byte[] content) throws Exception {
        // The name given is the name the server offers the file under.
        FileOutputStream out = new FileOutputStream(new File(served, name));
        out.write(content);
        out.close();
    }

    private static byte[] content(int length, int seed) {
        byte[] bytes = new byte[length];
        // The same seed always gives the same bytes, so a file and its hash can be rebuilt.
        new java.util.Random(seed).nextBytes(bytes);
        return bytes;
    }

    /**
     * MD5 as 32 upper-case hex characters, two for each digest byte.
     */
    private static String hash(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(content))
            hex.append(String.format("%02X", b));
        return hex.toString();
    }

    /** The intent MainActivity.startDownload builds, for the given files. */
    private Intent request(String pid, String[] files, String[] hashes, Integer... sizes) {
        // The "size" extra is the sum of all file sizes; sizes 3000 and 2001 give 5001.
        long total = 0;
        for (Integer size : sizes)
            total += size;
        Intent intent = new Intent("action", null, app, DownloadProductService.class);
        intent.putExtra("pid", pid);
        intent.putExtra("url", "http://downloads.example/products/ENDIC/");
        intent.putExtra("files", new ArrayList<String>(Arrays.asList(files)));
        intent.putExtra("hashes", new ArrayList<String>(Arrays.asList(hashes)));
        intent.putExtra("sizes", new ArrayList<Integer>(Arrays.asList(sizes)));
        intent.putExtra("size", total);
        return intent;
    }

    private Intent request(String pid, String file) {
        // A single file of 10 bytes with a fixed hash. The tests that use it cancel before any
        // file is checked.
        return request(pid, new String[]{file}, new String[]{"0123456789ABCDEF0123456789ABCDEF"}, 10);
    }

    private SharedPreferences flags() {
        // Holds one boolean per file name, set once that file is downloaded and verified.
        return app.getSharedPreferences("files", Context.MODE_PRIVATE);
    }

    private static View page(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment.getView();
    }

    private void click(View view) {
        // Idles after the click, so page changes and posted work are done before the test asserts.
        view.performClick();
        idle();
    }

    private void assertChoice(View page, int id, int text, String megabytes) {
        CheckBox box = (CheckBox) page.findViewById(id);
        assertEquals(app.getString(text, megabytes), box.getText().toString());
        assertTrue(box.isChecked() && box.getVisibility() == View.VISIBLE);
    }

    /** Runs the services the app started since the last call, as Android would. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // Robolectric only records started services, so each recorded start is run here.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            startService(intent);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            // The service is created once with its first intent; later starts reuse it.
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, service);
        }
        // Each start, the first included, goes through onStartCommand with the next startId.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Points the downloads at a product file server that takes each request and never answers. */
    private void holdDownloads() throws IOException {
        // Port 0 picks a free port on loopback, with a backlog of 10.
        holding = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        // Only the port changes, so the proxy host set by useAsHttpProxy is kept.
        System.setProperty("http.proxyPort", String.valueOf(holding.getLocalPort()));
        new Thread() {
            public void run() {
                try {
                    // Accepts until holding is closed, then ends quietly.
                    while (true)
                        held.add(holding.accept());
                } catch (IOException closed) {
                }
            }
        }.start();
    }

    /** Waits until FileDownloader's service has the download and the server holds its request. */
    private void awaitDownloadRunning() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() { return !held.isEmpty(); }
        });
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Fails the test after 60 seconds of real time without the condition becoming true.
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            assertTrue("timed out; events " + events, System.currentTimeMillis() < end);
            runStartedServices();
            // Each pass moves the main looper clock on by 10 ms; the 5 ms sleep gives the download
            // and worker threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
