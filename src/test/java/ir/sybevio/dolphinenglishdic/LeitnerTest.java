/*
 * Robolectric tests that drive MainActivity's Leitner mode from a word page: checking meaning,
 * example and note boxes, picking a deck, and reading back the card and sound file that
 * LeitnerProvider stored. Before each test, wordPage writes two dictionaries holding the single
 * entry "apple" plus voice packs, starts the activity and opens that word. install must run before
 * select and send in the provider tests so that a Leitner package and provider exist; sendTo then
 * picks a deck in the dialog that send waits for. The download test skips install, so the add
 * button offers the APK, and each DownloadManager completion broadcast decides whether an install
 * prompt opens.
 */
package ir.sybevio.dolphinenglishdic;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;

import co.mobiwise.materialintro.view.MaterialIntroView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import standin.LeitnerProvider;

import static ir.sybevio.dolphinenglishdic.DicRun.idle;
import static ir.sybevio.dolphinenglishdic.TestPacks.menu;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeitnerTest {

    /**
     * Expected card front: the word and its part of speech in markup tags, built from the entry
     * that wordPage writes.
     */
    private static final String FRONT = "[word bold=\"true\" size=\"L\" color=\"#3F51B5\"]apple[/word]\n"
            + "[meta italic=\"true\" color=\"#666666\"]noun[/meta]";
    /**
     * %d is the meaning's 1-based number; callers append the closing [/examplesN] tag themselves.
     */
    private static final String EXAMPLES = "[examples%d italic=\"true\" lead=\"40\" size=\"s\" color=\"#444444\"]";
    /**
     * %1$d reuses the first argument so both tags carry the same number, e.g. format(MEANING, 2,
     * "a tree") gives [meaningtitle2 ...]◆ a tree[/meaningtitle2] and a newline.
     */
    private static final String MEANING = "[meaningtitle%d color=\"#B71C1C\"]◆ %s[/meaningtitle%1$d]\n";
    /**
     * Both numbers repeat in the closing tag: format(EXAMPLE, 1, 2, "Apples grow") gives
     * [1-example2]• Apples grow, a newline, then [/1-example2].
     */
    private static final String EXAMPLE = "[%d-example%d]• %s\n[/%1$d-example%2$d]";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric shadows this service, so complete can read back requests and set their status.
     */
    private final DownloadManager downloads = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
    /**
     * Set only by install; the download test never sets it.
     */
    private LeitnerProvider leitner;
    private MainActivity main;

    /** A Leitner app that answers no card id. */
    public static class NoIdProvider extends LeitnerProvider {
        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            // Returning no Uri makes the app report a failed add, which
            // noDecksOrNoCardIdFromTheLeitnerApp checks through its toast and cleared boxes.
            return null;
        }
    }

    @Before
    public void wordPage() throws Exception {
        // Both dictionary indexes get one entry: meaning 1 with two examples and meaning 2 with
        // one, plus two American voice names and one British.
        for (int index = 0; index < 2; index++)
            TestDictionaries.write(app, index, TestDictionaries.item(1, "apple", "noun", "apple_us1|apple_us2", "apple_uk",
                    "a fruit|I ate an apple|Apples grow", "a tree|The apple blossomed"));
        // These packs hold the sound data for the voice names; the first test compares the saved
        // sound with TestPacks.sound.
        TestPacks.write(app, 2, "apple_us1", "apple_us2");
        TestPacks.write(app, 4, "apple_uk");
        main = DicRun.start(null).get();
        // Opens the apple word page; idle then runs queued main-looper work so the page is built
        // before any test touches it.
        TestPacks.row(main, "apple").findViewById(R.id.button).performClick();
        idle();
    }

    private void install(Class<? extends LeitnerProvider> provider) {
        PackageInfo info = new PackageInfo();
        // The package and the provider share the authority name;
        // withoutTheLeitnerAppItsApkIsFetchedAndOffered runs without either and gets the install
        // offer instead.
        info.packageName = LeitnerProvider.AUTHORITY;
        shadowOf(app.getPackageManager()).installPackage(info);
        leitner = Robolectric.setupContentProvider(provider, LeitnerProvider.AUTHORITY);
    }

    private void installWithNote() {
        install(LeitnerProvider.class);
        // Deck id "7" is what the tests later read back as the card's deckid.
        leitner.addDeck("7", "Words");
        EditText note = (EditText) main.findViewById(R.id.note_edit);
        // Focus comes before typing, as in NotesTest, where the save button is visible once the
        // note field has focus.
        note.requestFocus();
        note.setText("my note");
        main.findViewById(R.id.save_button).performClick();
    }

    /**
     * Row order for the apple entry is meaning 1, its two examples, meaning 2, its example; the
     * tests show that clicking a meaning also checks its examples, so select(0, 1, 2) leaves
     * meaning 1 alone.
     */
    private ViewGroup select(int... clicks) {
        main.findViewById(R.id.add_to_leitner_button).performClick();
        idle();
        ViewGroup checks = (ViewGroup) main.findViewById(R.id.checkboxContainer);
        for (int click : clicks)
            checks.getChildAt(click).performClick();
        return checks;
    }

    /** Presses send and waits for the Leitner app's answer. */
    private MaterialDialog send() throws InterruptedException {
        Object before = ShadowDialog.getLatestDialog();
        menu(main).performIdentifierAction(R.id.action_send, 0);
        // Polls up to 500 times, 10 ms apart (about 5 s), running the main looper each pass, until
        // a newer dialog replaces the one seen before sending.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == before; i++) {
            Thread.sleep(10);
            idle();
        }
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void sendTo(int deck) throws InterruptedException {
        MaterialDialog decks = send();
        // The index is a position in the deck list; with the single deck added, 0 picks deck "7".
        decks.setSelectedIndex(deck);
        decks.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    @Test
    public void aCardGoesFromTheWordPageToTheLeitnerApp() throws Exception {
        installWithNote();

        ViewGroup checks = select(0);
        TestPacks.settle();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // Entering Leitner mode adds a MaterialIntroView as the decor view's topmost child.
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof MaterialIntroView);
        assertEquals(5, checks.getChildCount());
        assertEquals(app.getString(R.string.leitner_mode_title), main.getSupportActionBar().getTitle());
        ViewGroup voices = (ViewGroup) main.findViewById(R.id.words_audio_container);
        // The first voice starts selected; a long click on the second voice's talk button moves
        // the selection, so the stored sound is apple_us2, not apple_us1.
        assertTrue(voices.getChildAt(0).findViewById(R.id.audio_selected).isShown());
        voices.getChildAt(1).findViewById(R.id.talk).performLongClick();
        assertFalse(voices.getChildAt(0).findViewById(R.id.audio_selected).isShown());

        sendTo(0);
        // Card ids in the provider start at 1.
        ContentValues card = leitner.getCard(1);
        assertEquals("7", card.get("deckid"));
        assertEquals(FRONT, card.get("front"));
        // Checking meaning 1 brought both of its examples; the note follows [/meanings] after a
        // newline.
        assertEquals("[meanings]" + String.format(MEANING, 1, "a fruit") + String.format(EXAMPLES, 1)
                + String.format(EXAMPLE, 1, 1, "I ate an apple") + String.format(EXAMPLE, 1, 2, "Apples grow")
                + "[/examples1]\n[/meanings]\nmy note", card.get("back"));
        assertEquals(TestPacks.sound("apple_us2"), new String(Files.readAllBytes(leitner.getSoundFile(1).toPath()), "UTF-8"));
        assertEquals("لغت به جعبه افزوده شد", ShadowToast.getTextOfLatestToast());
        // After a send the checkbox rows are gone and the send action is no longer in the menu.
        assertEquals(0, checks.getChildCount());
        assertNull(menu(main).findItem(R.id.action_send));
    }

    @Test
    public void checkedViewsMakeTheDefinitions() throws Exception {
        installWithNote();

        // an example checked before any meaning makes a definition without meaning
        select(2, 3);
        // Row 2 is the example "Apples grow", numbered as example 1 inside examples1 with no
        // meaningtitle1; row 3 is meaning 2, which brings its own example.
        sendTo(0);
        assertEquals("[meanings]" + String.format(EXAMPLES, 1) + String.format(EXAMPLE, 1, 1, "Apples grow")
                + "[/examples1]\n" + String.format(MEANING, 2, "a tree") + String.format(EXAMPLES, 2)
                + String.format(EXAMPLE, 2, 1, "The apple blossomed") + "[/examples2]\n[/meanings]\nmy note",
                leitner.getCard(1).getAsString("back"));

        // a meaning without its examples, the note box unchecked
        select(0, 1, 2);
        // This click unchecks the note box, so nothing follows [/meanings]; the card is 2 because
        // the first send stored card 1.
        main.findViewById(R.id.add_note_to_leitner).performClick();
        sendTo(0);
        assertEquals("[meanings]" + String.format(MEANING, 1, "a fruit") + "[/meanings]",
                leitner.getCard(2).getAsString("back"));
    }

    @Test
    public void noDecksOrNoCardIdFromTheLeitnerApp() throws Exception {
        install(NoIdProvider.class);
        select(0);
        // No deck exists yet, so the dialog's positive button opens the Leitner app's store page.
        send().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Uri.parse("market://details?id=ir.sybevio.leitner"), shadowOf(app).getNextStartedActivity().getData());

        leitner.addDeck("7", "Words");
        // The deck now exists, but NoIdProvider returns no card id, so the failure toast shows and
        // the boxes are still cleared.
        sendTo(0);
        assertEquals("لغت به جعبه افزوده نشد", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.checkboxContainer)).getChildCount());
    }

    /** Accepts the offer to install the Leitner app; returns the download's id (from 0 on). */
    private long acceptInstall() {
        // With no provider installed, this button shows an install offer instead of entering
        // Leitner mode.
        main.findViewById(R.id.add_to_leitner_button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        return shadowOf(downloads).getRequestCount() - 1;
    }

    private void complete(long id, int status) {
        // The status is set before the broadcast so the completion handling sees SUCCESSFUL or
        // FAILED.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    @Test
    public void withoutTheLeitnerAppItsApkIsFetchedAndOffered() throws Exception {
        long id = acceptInstall();
        assertEquals(Uri.parse("http://downloads.example/apk/leitner_(latest).apk"), shadowOf(shadowOf(downloads).getRequest(id)).getUri());

        // a download the app did not enqueue is left alone
        long other = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://downloads.example/apk/other.apk"))
                .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, "other.apk"));
        complete(other, DownloadManager.STATUS_SUCCESSFUL);
        // The foreign download starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The app's own download succeeding opens ACTION_VIEW on the APK through a content Uri
        // from the app's provider under downloads/.
        complete(id, DownloadManager.STATUS_SUCCESSFUL);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, prompt.getAction());
        assertEquals(DownloadReceiver.APK_MIME, prompt.getType());
        assertEquals("content://ir.sybevio.dolphinenglishdic.provider/downloads/leitner_(latest).apk",
                prompt.getData().toString());

        // A second offer enqueues a new request; its failure shows the error toast asserted below
        // and starts nothing.
        complete(acceptInstall(), DownloadManager.STATUS_FAILED);
        assertEquals("خطا هنگام دانلود : 0", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
