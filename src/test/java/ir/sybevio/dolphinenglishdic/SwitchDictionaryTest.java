/*
 * Each test fills both dictionaries and starts MainActivity through DicRun, keeping the controller
 * so later steps can pause, resume and switch. The first test checks that the switch action toasts
 * the newly active dictionary and rebuilds the list, or the open word page, in it. The second
 * checks when a pause and resume keeps the WordFragment and when it replaces it.
 */
package ir.sybevio.dolphinenglishdic;

import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Switching between the two dictionaries, and the page recreation it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SwitchDictionaryTest {

    /**
     * Kept to drive pause and resume of the same activity.
     */
    private ActivityController<MainActivity> run;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        DicRun.dictionaries();
        run = DicRun.start(null);
        main = run.get();
    }

    @Test
    public void switchRebuildsListAndWordPageInTheOtherDictionary() {
        DicRun.menu(main, R.id.action_switch);
        assertEquals("English Persian Dictionary", ShadowToast.getTextOfLatestToast());
        // Rows read as word|meta; the other dictionary holds only apple.
        assertEquals(Collections.singletonList("apple|noun"), DicRun.rows(main));
        DicRun.menu(main, R.id.action_switch);
        assertEquals("English Oxford Learners", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("able|adjective", "about|preposition,adverb", "apple|noun"), DicRun.rows(main));

        // Row 2 is apple in the Oxford list shown just above.
        DicRun.row(main, 2).findViewById(R.id.button).performClick();
        DicRun.idle();
        DicRun.menu(main, R.id.action_switch);
        assertEquals("English Persian Dictionary", ShadowToast.getTextOfLatestToast());
        assertTrue(DicRun.text(main, R.id.words_content).contains("1. sib"));
        main.onBackPressed();
        DicRun.idle();
        // Back returns to the list, now rebuilt in the dictionary that was active after the
        // switch.
        assertEquals(Collections.singletonList("apple|noun"), DicRun.rows(main));
    }

    @Test
    public void wordPageIsRebuiltOnlyWhenItsStyleOrLanguageChanged() {
        main.showWord("about");
        DicRun.idle();
        WordFragment page = DicRun.word(main);
        run.pause().resume();
        DicRun.idle();
        // Nothing changed, so resuming keeps the same fragment instance.
        assertSame(page, DicRun.word(main));

        // commit() writes synchronously, so the next resume already sees Large.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("word_font_size", "Large").commit();
        run.pause().resume();
        DicRun.idle();
        // The page is fetched again because it was rebuilt with the new style; it keeps its word
        // and dictionary.
        page = DicRun.word(main);
        assertEquals("about", page.getWord());
        assertEquals(PreferencesFont.WordSizes.Large.getResId(), page.getStyleID());
        assertEquals(DatabaseWrapper.Dictionaries.ENGLISH_OXFORD, page.getLanguage());

        DicRun.menu(main, R.id.action_switch);
        page = DicRun.word(main);
        assertEquals(DatabaseWrapper.Dictionaries.PERSIAN_F, page.getLanguage());
        assertEquals("about", page.getWord());
        assertTrue(DicRun.text(main, R.id.words_header).startsWith("about\n\n"));
        // In the switched dictionary's word page, the notes and buttons containers are hidden.
        assertEquals(View.GONE, main.findViewById(R.id.notes_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.buttons_container).getVisibility());
    }
}
