/*
 * Robolectric tests of MainActivity's word list and search over the dictionaries that
 * DicRun.dictionaries writes before each test. Rows are read back as "word|meta" strings, and
 * voices reports which of a row's voice buttons show. The tests cover the default prefix search,
 * the inline search switched on by the inline_search preference, case being ignored, and a cleared
 * query restoring the starting list.
 */
package ir.sybevio.dolphinenglishdic;

import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** The word list and its search. */
@RunWith(RobolectricTestRunner.class)
public class ListSearchTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        DicRun.dictionaries();
        main = DicRun.start(null).get();
    }

    @Test
    public void listShowsAWordsWithMetaAndVoicesAndSearchOpensAWord() {
        // The starting list holds three rows; Abacus and bat appear only through search.
        assertEquals(Arrays.asList("able|adjective", "about|preposition,adverb", "apple|noun"), DicRun.rows(main));
        // able shows only its American voice, about neither voice, apple both.
        assertEquals("10 00 11", voices(0) + " " + voices(1) + " " + voices(2));

        DicRun.search(main, "AB");
        // "AB" matches words starting with ab in any case, so Abacus comes in and row 1 becomes
        // able.
        assertEquals(Arrays.asList("Abacus|noun", "able|adjective", "about|preposition,adverb"), DicRun.rows(main));
        DicRun.row(main, 1).findViewById(R.id.button).performClick();
        DicRun.idle();
        assertEquals("able adjective", DicRun.text(main, R.id.words_header));
    }

    @Test
    public void searchIsByPrefixOrInlineAndIgnoresCase() {
        DicRun.search(main, "APP");
        assertEquals(Collections.singletonList("apple|noun"), DicRun.rows(main));
        DicRun.search(main, "BOUT");
        // In prefix mode "BOUT" sits inside about, not at its start, so nothing matches.
        assertEquals(Collections.emptyList(), DicRun.rows(main));

        // commit writes the preference at once, before the next search reads it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("inline_search", true).commit();
        DicRun.search(main, "BOU");
        assertEquals(Collections.singletonList("about|preposition,adverb"), DicRun.rows(main));
        DicRun.search(main, "aT");
        assertEquals(Collections.singletonList("bat|noun"), DicRun.rows(main));
    }

    @Test
    public void clearedSearchBringsBackTheListNotEveryWord() {
        DicRun.search(main, "b");
        // An empty query must bring back the three-row starting list rather than every word.
        assertEquals(3, DicRun.rows(main).size());
        DicRun.search(main, "");
        assertEquals(Arrays.asList("able|adjective", "about|preposition,adverb", "apple|noun"), DicRun.rows(main));
    }

    /** "1" for each of the row's American and British voice buttons that shows, else "0". */
    private String voices(int row) {
        View view = DicRun.row(main, row);
        // The parent's visibility is what is checked, e.g. "10" means only the American button's
        // parent is visible.
        return (((View) view.findViewById(R.id.talk).getParent()).getVisibility() == View.VISIBLE ? "1" : "0")
                + (((View) view.findViewById(R.id.talk_2).getParent()).getVisibility() == View.VISIBLE ? "1" : "0");
    }
}
