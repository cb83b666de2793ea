/*
 * Each test prepares the app's files directory and the "files" preferences, then launches
 * MainActivity through the resolved launcher intent. It then checks which fragment fills
 * R.id.container, or whether an error dialog appears instead. Dictionaries come from
 * TestDictionaries, which pads files to Current.SIZES and flags them; the tests alter length,
 * content or flag to reach each branch.
 */
package ir.sybevio.dolphinenglishdic;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app starts as Android starts it (MyApp from the manifest, then the launcher
 * activity) and MainActivity picks the download start page, the word list or its error dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aFreshInstallShowsTheDownloadStartPage() {
        // Nothing is written, so no dictionary passes the checks.
        MainActivity activity = launch();
        Fragment page = container(activity);
        assertTrue(page instanceof DownloadFragment);
        TextView text = (TextView) ((android.view.ViewGroup) page.getView()).getChildAt(0);
        assertEquals(app.getString(R.string.download_start_text), text.getText().toString());
        Button button = (Button) page.getView().findViewById(R.id.action_button);
        assertEquals(app.getString(R.string.download_start_button), button.getText().toString());
    }

    @Test
    public void bothDictionariesPresentAndFlaggedShowTheWordList() throws Exception {
        writeDictionaries();
        MainActivity activity = launch();
        assertTrue(container(activity) instanceof MainListFragment);
        // No dialog of any kind was shown on the way to the list.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void dictionaryFilesThatCannotBeOpenedGiveTheErrorDialog() throws Exception {
        for (int i = 0; i < 2; i++) {
            // Unreadable content is written, then pad extends it to the expected length and flags
            // it, so only opening the database can fail.
            FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), Current.FILES[i]));
            out.write("not a dictionary".getBytes());
            out.close();
            TestDictionaries.pad(app, i);
        }
        MainActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("\u062e\u0637\u0627 \u062f\u0631 \u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0641\u0627\u06cc\u0644 \u062f\u06cc\u062a\u0627\u0628\u06cc\u0633",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No fragment is placed in the container while the error dialog shows.
        assertNull(container(activity));
    }

    @Test
    public void theFilesFlagCheckDecidesBetweenTheListAndTheDownloadPage() throws Exception {
        // a file one byte short: download page, and its flag is cleared
        writeDictionaries();
        RandomAccessFile file = new RandomAccessFile(new File(app.getFilesDir(), Current.FILES[1]), "rw");
        file.setLength(Current.SIZES[1] - 1);
        file.close();
        assertTrue(container(launch()) instanceof DownloadFragment);
        // The default true would come back if the key were absent, so false shows the check stored
        // false for this file.
        assertFalse(app.getSharedPreferences("files", Context.MODE_PRIVATE).getBoolean(Current.FILES[1], true));

        // the right length but not flagged as verified: still the download page
        file = new RandomAccessFile(new File(app.getFilesDir(), Current.FILES[1]), "rw");
        file.setLength(Current.SIZES[1]);
        file.close();
        // Restoring the length alone is not enough: the flag cleared above keeps the download
        // page.
        assertTrue(container(launch()) instanceof DownloadFragment);

        // flagged again: the list
        TestDictionaries.pad(app, 1);
        assertTrue(container(launch()) instanceof MainListFragment);
    }

    private void writeDictionaries() throws Exception {
        TestDictionaries.write(app, 0, TestDictionaries.item(1, "apple", "noun", null, null, "a round fruit"));
        TestDictionaries.write(app, 1, TestDictionaries.item(1, "apple", "noun", null, null, "\u0633\u06cc\u0628"));
    }

    /**
     * Resolves the launcher intent to its component and asserts it is MainActivity. It then builds
     * a new activity through setup() (create, start, resume, visible) and drains the main looper
     * so that work posted at startup has run. Each call makes a separate activity instance.
     */
    private MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        launcher.setComponent(app.getPackageManager().resolveActivity(launcher, 0).activityInfo.getComponentName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the fragment in R.id.container, or null when none was added.
     */
    private static Fragment container(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
