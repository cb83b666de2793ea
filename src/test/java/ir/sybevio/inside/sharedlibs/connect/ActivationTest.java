/*
 * Drives ActivationActivity through login, redirect to a web login, product listing and
 * downloading, against a test HTTPS server that each test starts and trusts. Static helpers poll
 * the main looper, read the current fragment and the stepper text, flatten view text, and click or
 * type into views; LoginRulesTest reuses them, so a change here affects both classes. The static
 * controller keeps the most recent activity's controller for later lifecycle calls. productList
 * sets up storage stats, a host ICurrent, FileDownloader's service, paid products and their files,
 * then logs in and waits for the product list that the download tests start from.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.R;
import ir.sybevio.inside.sharedlibs.settings.ProductModel;
import ir.sybevio.inside.sharedlibs.settings.SettingsRealm;
import standin.Purchases;
import standin.VendorAppServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    static final String USER = "reader@example.com";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    VendorAppServer server;
    SSLSocketFactory defaultFactory;
    Application app;
    /**
     * Only productList sets this field, and stopServer uses it to tell whether FileDownloader was
     * started.
     */
    ServiceController<FileDownloadService.SharedMainProcessService> fileDownloadService;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new VendorAppServer();
        defaultFactory = startAndTrust(server);
    }

    /** Starts the server, points Connectivity at it and trusts it; returns the factory to restore. */
    static SSLSocketFactory startAndTrust(VendorAppServer server) throws Exception {
        server.start();
        // init must run after start so that it gets the running server's domain.
        Connectivity.init(server.getDomain());
        // The previous default factory is kept before being replaced, so stopServer can restore it
        // for later tests.
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.getClientSocketFactory());
        return defaultFactory;
    }

    @After
    public void stopServer() {
        // the process ends: nothing of FileDownloader's is left for the next test, no task, no
        // callback waiting for the main looper, no service
        if (fileDownloadService != null) {
            // Pausing first, then letting one second of looper time pass, runs the delayed
            // callbacks before the service is unbound and destroyed.
            FileDownloader.getImpl().pauseAll();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            FileDownloader.getImpl().unBindService();
            fileDownloadService.destroy();
        }
        server.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    /**
     * Checks the condition after each idle step, waiting 20 ms between checks, and fails with
     * 'timed out' after 15 seconds of wall time.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // FileDownloader posts its callbacks with a delay: let the clock run as well
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(20);
        }
    }

    static Fragment page(ActivationActivity activity) {
        // The fragment now in the activation container, or null if there is none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.activation_fragment_container);
    }

    static <T extends Fragment> void waitForPage(final ActivationActivity activity, final Class<T> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(page(activity));
            }
        });
    }

    static String step(Activity activity) {
        // The stepper's content description holds texts such as 'Step 1 of 4'.
        return activity.findViewById(R.id.activation_stepper).getContentDescription().toString();
    }

    static String text(View view) {
        // A non-empty text view contributes its text plus '|' and an empty one nothing, while
        // groups recurse over their children in order; for example, a row with 'Data' and an empty
        // label gives 'Data|'.
        if (view instanceof TextView)
            return ((TextView) view).length() == 0 ? "" : ((TextView) view).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                s.append(text(((ViewGroup) view).getChildAt(i)));
        return s.toString();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives an empty string when no dialog has been shown or the latest one is closed.
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs the work that the click posted to the main thread.
        shadowOf(getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Holds the controller from the latest start call, so a test can later pause, stop and destroy
     * that activity.
     */
    static ActivityController<ActivationActivity> controller;

    static ActivationActivity start(Intent intent) {
        controller = Robolectric.buildActivity(ActivationActivity.class, intent);
        return controller.setup().get();
    }

    static void login(ActivationActivity activity, String address, String password) {
        // The first click picks the sign-in form, and the second sends it once the fields are
        // filled.
        click(activity, R.id.signin_button);
        type(activity, R.id.email, address);
        type(activity, R.id.password, password);
        click(activity, R.id.signin_button);
    }

    @Test
    public void loginLeadsToProductsThenToTheWebLoginPage() throws Exception {
        server.addUser(USER, "secret");
        // a product known to the settings store without a key
        Activation.Builder(app).register(new Product("ENDIC", 1, new ArrayList<Product.FileItem>(), ""));

        ActivationActivity activity = start(new Intent(app, ActivationActivity.class));
        // With no session, a fresh start opens at the login page as step 1 of 4.
        assertTrue(page(activity) instanceof LoginFragment);
        assertEquals("Step 1 of 4", step(activity));
        login(activity, USER, "secret");
        // After login, the product without a key leads to the redirect page rather than the
        // product list.
        waitForPage(activity, RedirectFragment.class);
        assertEquals("Step 2 of 4", step(activity));
        User user = new User(app);
        assertEquals(USER, user.getUser());

        click(activity, R.id.activation_redirect_button);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser URL carries the account with '@' percent-encoded, the stored login token,
        // and the keyless product's id as p.
        assertEquals("https://" + server.getDomain() + "/login/app/reader%40example.com/"
                + user.getLoginToken() + "?p=ENDIC", browser.getDataString());
        // Opening the browser also finishes the activation screen.
        assertTrue(activity.isFinishing());

        // logged in and every product licensed: the product step finds nothing and closes
        Activation.Builder(app).register(new Product("ENDIC", 1, new ArrayList<Product.FileItem>(), "KEY"));
        // After the product is registered again with a key, nothing is left to license, so the
        // logged-in start goes straight to step 3.
        final ActivationActivity again = start(new Intent(app, ActivationActivity.class));
        assertTrue(page(again) instanceof DownloadProductsFragment);
        assertEquals("Step 3 of 4", step(again));
        // That step finds nothing to download and finishes the activity by itself.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.isFinishing();
            }
        });
    }

    /**
     * The same seed always gives the same bytes and a new seed changes them; parent folders are
     * created first.
     */
    static void write(File file, int size, int seed) throws Exception {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    // The host's part: its products, and FileDownloader's service as Android would run it.
    ActivationActivity productList(File folder, int freeBlocks) throws Exception {
        // Both storage roots get the same free-block count: 50000 leaves room for the downloads,
        // while 10 makes the low-storage test hit its dialog.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, freeBlocks, freeBlocks);
        ShadowStatFs.registerStats(AppBase.getWritableFile(), 100000, freeBlocks, freeBlocks);
        // A host that lists no static products and accepts every new product.
        CurrentSingleton.getInstance().setCurrent(new ICurrent() {
            @Override
            public Product[] getStaticProducts() {
                return new Product[0];
            }

            @Override
            public boolean shouldNewProductBeInstalled(String pid) {
                return true;
            }

            @Override
            public void install(Context context) {
            }
        });
        // in the app's process (assets/filedownloader.properties); started as Android starts it
        fileDownloadService = Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 1);
        server.addUser(USER, "secret");
        write(new File(folder, "a.db"), 300000, 1);
        write(new File(folder, "c.db"), 5000, 2);
        write(new File(folder, "b.db"), 20000, 3);
        // ENDIC gets a.db and c.db, and AUDIO gets b.db; the titles 'Data' and 'Audio' are what
        // the list rows show.
        Purchases.markPaid(server, USER, "ENDIC", "Data", "CODE1", 2, new File(folder, "a.db"), new File(folder, "c.db"));
        Purchases.markPaid(server, USER, "AUDIO", "Audio", "CODE2", 2, new File(folder, "b.db"));
        // an older b.db is on the device; c.db changes on the server after its hash was listed
        write(AppBase.getWritableFile("bundles/AUDIO/b.db"), 20000, 4);
        // Because seed 5 replaces the listed content, the downloaded c.db fails its check and is
        // expected to be rejected.
        write(new File(folder, "c.db"), 5000, 5);

        final ActivationActivity activity = start(new Intent(app, ActivationActivity.class));
        login(activity, USER, "secret");
        // The list is ready when its RecyclerView shows one row per paid product, two here.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.download_files_list) != null
                        && ((RecyclerView) activity.findViewById(R.id.download_files_list)).getChildCount() == 2;
            }
        });
        return activity;
    }

    @Test
    public void paidProductsDownloadAndAskForRestart() throws Exception {
        final ActivationActivity activity = productList(folder.getRoot(), 50000);
        assertEquals("Step 3 of 4", step(activity));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.download_files_list);
        // Sizes show in megabytes to two decimals, so 300000 bytes gives 0.30 and 20000 gives
        // 0.02; the update label is removed before comparing because its visibility is checked on
        // its own.
        assertEquals("Data|0.30 مگابایت|", text(list.getChildAt(0)).replace("به‌روزرسانی|", ""));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.activation_download_list_update).getVisibility());
        assertEquals("Audio|0.02 مگابایت|", text(list.getChildAt(1)).replace("به‌روزرسانی|", ""));
        // Only AUDIO shows the update label, because an older b.db is already on the device.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.activation_download_list_update).getVisibility());

        click(activity, R.id.activation_download_start_download);
        assertTrue(page(activity) instanceof DownloadingFragment);
        assertEquals("Step 4 of 4", step(activity));
        // Waits for the dialog text that the downloading page shows when it finishes.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogText().contains("پایان نصب");
            }
        });
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.activation_downloading_progress);
        // The bar uses a 0..1000 scale and must be full even though one file was rejected.
        assertEquals(1000, progress.getMax());
        assertEquals(1000, progress.getProgress());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.activation_downloading_percent)).getText().toString());
        // The toast reports the rejected c.db download.
        assertEquals("فایل دانلود شده سالم نیست", ShadowToast.getTextOfLatestToast());
        File bundles = AppBase.getWritableFile("bundles");
        // a.db matched and was stored, while c.db did not and is absent.
        assertEquals(MD5.calculateMD5(new File(folder.getRoot(), "a.db")), MD5.calculateMD5(new File(bundles, "ENDIC/a.db")));
        assertFalse(new File(bundles, "ENDIC/c.db").exists());
        // the older file stays; the new one waits beside it under the "update." name
        assertEquals(MD5.calculateMD5(new File(folder.getRoot(), "b.db")), MD5.calculateMD5(new File(bundles, "AUDIO/update.b.db")));
        assertEquals(20000, new File(bundles, "AUDIO/b.db").length());
        Realm realm = SettingsRealm.getRealm2(app);
        // The paid code becomes ENDIC's stored key in the settings Realm.
        assertEquals("CODE1", realm.where(ProductModel.class).equalTo("pid", "ENDIC").findFirst().getKey());
        realm.close();
    }

    @Test
    public void lowStorageShowsItsDialog() throws Exception {
        // With only 10 free blocks, starting must stop at the storage dialog, stay on step 3 and
        // store nothing.
        ActivationActivity activity = productList(folder.getRoot(), 10);
        click(activity, R.id.activation_download_start_download);
        assertTrue(dialogText().contains("حافظه کافی نیست"));
        assertTrue(page(activity) instanceof DownloadProductsFragment);
        assertEquals("Step 3 of 4", step(activity));
        assertFalse(new File(AppBase.getWritableFile("bundles"), "ENDIC/a.db").exists());
    }

    // true while a thread runs ConnectingFragment's code (its check of the downloaded files)
    static boolean checking() {
        // Matching by prefix also catches ConnectingFragment's inner and anonymous classes.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement element : stack)
                if (element.getClassName().startsWith(ConnectingFragment.class.getName()))
                    return true;
        return false;
    }

    @Test
    public void downloadsEndingWithNoScreenAreStillChecked() throws Exception {
        final ArrayList<Throwable> crashes = new ArrayList<>();
        // Uncaught exceptions from any thread are collected instead of ending the run, and finally
        // puts the previous handler back.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                crashes.add(e);
            }
        });
        try {
            ActivationActivity activity = productList(folder.getRoot(), 50000);
            click(activity, R.id.activation_download_start_download);
            // the user leaves while the files come in
            activity.onBackPressed();
            // The activity goes through the rest of its lifecycle while the downloads continue.
            controller.pause().stop().destroy();
            final File bundles = AppBase.getWritableFile("bundles");
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Done when the b.db update is stored, the bad c.db is absent, and no thread
                    // is still running the check.
                    return new File(bundles, "AUDIO/update.b.db").exists() && !new File(bundles, "ENDIC/c.db").exists()
                            && !checking();
                }
            });
            // No thread may have thrown while checking the files with no screen present.
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
