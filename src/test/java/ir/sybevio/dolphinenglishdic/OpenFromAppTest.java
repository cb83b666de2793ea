/*
 * Robolectric tests of MainActivity started by an ACTION_SEND plain-text intent, optionally with a
 * language extra naming a dictionary. As asserted, the sent word opens directly in lower case and
 * Back finishes the activity; a word missing from the chosen dictionary is looked up in the other;
 * empty text shows the list; and a word in neither dictionary shows a not-found header with notes
 * and buttons hidden.
 */
package ir.sybevio.dolphinenglishdic;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A word sent by another app. */
@RunWith(RobolectricTestRunner.class)
public class OpenFromAppTest {

    @Before
    public void setUp() throws Exception {
        DicRun.dictionaries();
    }

    @Test
    public void sentWordIsShownDirectlyAndBackLeavesTheApp() {
        MainActivity main = send("Apple", null);
        assertEquals("apple noun", DicRun.text(main, R.id.words_header));
        main.onBackPressed();
        DicRun.idle();
        // Back from a sent word finishes the activity instead of returning to the list.
        assertTrue(main.isFinishing());
    }

    @Test
    public void languageExtraChoosesTheDictionaryAndAMissingWordIsLookedUpInTheOther() {
        assertTrue(DicRun.text(send("apple", "persian_f"), R.id.words_content).contains("1. sib"));
        MainActivity main = send("zebra", null);
        // zebra is absent from the default dictionary, so the activity switches to PERSIAN_F,
        // where it is found.
        assertEquals(DatabaseWrapper.Dictionaries.PERSIAN_F, main.getCurrentLanguage());
        assertEquals("zebra noun", DicRun.text(main, R.id.words_header));
        // Empty text opens no word and shows the three-row list.
        assertEquals(3, DicRun.rows(send("", null)).size());
    }

    @Test
    public void wordInNeitherDictionaryShowsNotFound() {
        MainActivity main = send("qwerty", null);
        // The header holds the word, a blank line and the not-found string.
        assertEquals("qwerty\n\n" + main.getString(R.string.word_not_found), DicRun.text(main, R.id.words_header));
        assertEquals(View.GONE, main.findViewById(R.id.notes_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.buttons_container).getVisibility());
    }

    private static MainActivity send(String word, String language) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, word);
        // When language is null the extra is left out entirely, not sent empty.
        if (language != null)
            intent.putExtra("ir.sybevio.dolphinenglishdic.language", language);
        return DicRun.start(intent).get();
    }
}
