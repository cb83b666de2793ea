/*
 * Runs SplashActivity inside a Robolectric host app whose ICurrent blocks in getStaticProducts
 * until the test releases it, so the test can act while start-up is still working. HostApp
 * initialises AppBase with the host's launcher and installs that HostCurrent. Two latches let the
 * test first see that start-up has asked for products, then let the call return. The first test
 * checks that the work runs off the main thread, survives recreation, applies the 'update.' files
 * in both storage roots, and opens the launcher exactly once. The second checks that a splash
 * destroyed part-way still lets a later splash open the launcher.
 */
package ir.sybevio.inside.sharedlibs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ir.sybevio.inside.sharedlibs.connect.Activation;
import ir.sybevio.inside.sharedlibs.connect.CurrentSingleton;
import ir.sybevio.inside.sharedlibs.connect.ICurrent;
import ir.sybevio.inside.sharedlibs.connect.Product;

import static ir.sybevio.inside.sharedlibs.resources.FileUtilsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A host app starts at SplashActivity, which prepares the bundles and opens the host's launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SplashTest.HostApp.class)
public class SplashTest {

    public static class HostApp extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // HostMainActivity is the launcher that the splash is expected to start.
            AppBase.init(this, "com.example.host", HostMainActivity.class, null,
                    new Handler(Looper.getMainLooper()), true);
            // This is set before any activity starts, so the splash finds the blocking
            // HostCurrent.
            CurrentSingleton.getInstance().setCurrent(new HostCurrent());
        }
    }

    public static class HostMainActivity extends Activity {
    }

    static class HostCurrent implements ICurrent {
        /**
         * asked opens when start-up calls getStaticProducts, and answer is opened by the test to
         * let that call return; the ten-second cap keeps a failing test from hanging.
         */
        final CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        /**
         * Records the calling thread, which is later compared with the main looper's thread.
         */
        Thread thread;

        @Override
        public Product[] getStaticProducts() {
            thread = Thread.currentThread();
            asked.countDown();
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // A single product named HOST, matching the bundle folder the test fills.
            return new Product[]{new Product("HOST", 1, null, "")};
        }

        @Override
        public boolean shouldNewProductBeInstalled(String pid) {
            return false;
        }

        @Override
        public void install(Context context) {
        }
    }

    /**
     * Sizes the buffer from file.length(), reads it in one call, and decodes it with the platform
     * charset.
     */
    private static String read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        in.read(data);
        in.close();
        return new String(data);
    }

    @Test
    public void splashAppliesUpdatesOffTheMainThreadAndOpensTheLauncherOnceAfterRecreation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostCurrent current = (HostCurrent) CurrentSingleton.getInstance().getCurrent();
        File bundle = AppBase.getWritableFile(Activation.bundlesPath + "HOST");
        // data.pack has an update copy, data.xml exists only as an update, data.pdb has an empty
        // update, and empty.txt is empty; the asserts below expect each update to replace or add
        // its file and every empty file to be gone.
        write(new File(bundle, "data.pack"), "old");
        write(new File(bundle, "update.data.pack"), "new");
        write(new File(bundle, "update.data.xml"), "added");
        write(new File(bundle, "data.pdb"), "kept");
        write(new File(bundle, "update.data.pdb"), "");
        write(new File(bundle, "empty.txt"), "");
        File internal = AppBase.getWritableFileInInternal(Activation.bundlesPath + "HOST");
        // The same bundle path in internal storage gets its own update, which must be applied
        // there as well.
        write(new File(internal, "update.data.pack"), "inside");

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Start-up must reach getStaticProducts within ten seconds, on a thread other than the
        // main one.
        assertTrue(current.asked.await(10, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), current.thread);
        // Recreating while start-up is blocked checks that the new instance, returned by
        // splash.get(), is the one finished when the answer comes.
        splash.recreate();
        current.answer.countDown();

        SplashActivity activity = splash.get();
        // Polls up to 1000 times, 10 ms apart, running queued main-looper work so that results
        // posted by the worker thread are delivered.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(HostMainActivity.class.getName(), launched.getComponent().getClassName());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A second started activity would mean the launcher was opened more than once.
        assertNull(shadowOf(app).getNextStartedActivity());

        String[] left = bundle.list();
        Arrays.sort(left);
        // Only the three data files remain: every update file and the empty file are gone, and the
        // empty update left data.pdb as it was.
        assertEquals("[data.pack, data.pdb, data.xml]", Arrays.toString(left));
        assertEquals("new", read(new File(bundle, "data.pack")));
        assertEquals("added", read(new File(bundle, "data.xml")));
        assertEquals("kept", read(new File(bundle, "data.pdb")));
        assertEquals("inside", read(new File(internal, "data.pack")));
        assertFalse(new File(internal, "update.data.pack").exists());
    }

    // a splash screen closed by the system while start-up runs: nothing is left of it
    private static WeakReference<SplashActivity> closedSplash() {
        // The weak reference is taken after destroy, so the test can check that the instance can
        // still be collected.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().stop().destroy();
        return new WeakReference<>(splash.get());
    }

    @Test
    public void splashOpenedAgainAfterStartUpEndedAloneOpensTheLauncher() throws Exception {
        HostCurrent current = (HostCurrent) CurrentSingleton.getInstance().getCurrent();
        WeakReference<SplashActivity> closed = closedSplash();
        // Start-up is still blocked here, so a collected instance shows that the running start-up
        // holds no strong reference to the screen.
        assertTrue(current.asked.await(10, TimeUnit.SECONDS));
        for (int i = 0; i < 100 && closed.get() != null; i++)
            System.gc();
        assertNull(closed.get());
        current.answer.countDown();
        // Waits until the start-up that ran alone has started an activity, then clears it so the
        // next check sees only what the new splash starts.
        for (int i = 0; i < 1000 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // the user opens the app again
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With start-up already finished, the new splash closes after a single idle pass and opens
        // the launcher.
        assertTrue(again.isFinishing());
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HostMainActivity.class.getName(), launched.getComponent().getClassName());
    }
}
