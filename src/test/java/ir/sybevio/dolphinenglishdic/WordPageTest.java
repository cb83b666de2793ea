/*
 * Checks the word page shown after opening a list row: its header, styled content and voice
 * buttons, tapped words opening other entries, back navigation, and the numbered buttons that
 * switch between several entries of one word. Data and the activity come from DicRun in setUp. tap
 * turns a word's text offset into a touch point through the TextView's layout.
 */
package ir.sybevio.dolphinenglishdic;

import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.v7.widget.ActionMenuView;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The word page. */
@RunWith(RobolectricTestRunner.class)
public class WordPageTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        DicRun.dictionaries();
        main = DicRun.start(null).get();
    }

    @Test
    public void wordPageShowsStyledEntryOpensTappedWordAndGoesBack() {
        DicRun.search(main, "abo");
        DicRun.row(main, 0).findViewById(R.id.button).performClick();
        DicRun.idle();
        assertEquals("about preposition,adverb", DicRun.text(main, R.id.words_header));
        TextView content = (TextView) main.findViewById(R.id.words_content);
        String text = content.getText().toString();
        assertTrue(text, text.contains("1. on the subject of\napple trees are about here\n"));
        Spanned spanned = (Spanned) content.getText();
        // number is the offset of "1. "; number + 4 falls inside the meaning text "on the subject
        // of", whose last colour span is checked.
        int number = text.indexOf("1. ");
        assertEquals(Typeface.BOLD, spanned.getSpans(number, number + 1, StyleSpan.class)[0].getStyle());
        ForegroundColorSpan[] colors = spanned.getSpans(number + 4, number + 5, ForegroundColorSpan.class);
        assertEquals(0xFFB71C1C, colors[colors.length - 1].getForegroundColor());
        // About has no voice buttons, while apple below has two.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.words_audio_container)).getChildCount());

        // Tapping "apple" in the example opens that entry.
        tap(content, text.indexOf("apple"), 5);
        assertEquals("apple noun", DicRun.text(main, R.id.words_header));
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.words_audio_container)).getChildCount());

        main.onBackPressed();
        DicRun.idle();
        assertEquals("about preposition,adverb", DicRun.text(main, R.id.words_header));
        main.onBackPressed();
        DicRun.idle();
        // Backing out of two word pages restores the list with its search query and filtered rows.
        assertEquals("abo", DicRun.searchView(main).getQuery().toString());
        assertEquals(1, DicRun.rows(main).size());
    }

    @Test
    public void severalEntriesAreNumberedInOrderAndEachNumberOpensItsEntry() {
        DicRun.search(main, "bank");
        DicRun.row(main, 0).findViewById(R.id.button).performClick();
        DicRun.idle();
        // The two bank entries, ids 6 and 7, each get a numbered button, and the current entry's
        // button is disabled.
        assertArrayEquals(new int[]{6, 7}, DicRun.word(main).getItemsIDS());
        ActionMenuView numbers = (ActionMenuView) main.findViewById(R.id.custom_menu);
        assertEquals(2, numbers.getChildCount());
        assertFalse(numbers.getChildAt(0).isEnabled());
        assertEquals("bank noun", DicRun.text(main, R.id.words_header));

        numbers.getChildAt(1).performClick();
        DicRun.idle();
        assertEquals("bank verb", DicRun.text(main, R.id.words_header));
        // getCurrentItemIndex counts from 1: the second button gives 2.
        assertEquals(2, DicRun.word(main).getCurrentItemIndex());
        assertTrue(numbers.getChildAt(0).isEnabled());
        assertFalse(numbers.getChildAt(1).isEnabled());
    }

    /** A finger down and up on the word at [start, start + length), found where the view's layout puts it. */
    static void tap(TextView view, int start, int length) {
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(start);
        float x = -1;
        // Scans x from the left until the layout puts a character of the word under it; only the
        // line holding start is searched.
        for (int i = 0; i < view.getWidth() && x < 0; i++) {
            int offset = layout.getOffsetForHorizontal(line, i);
            if (offset >= start && offset < start + length)
                x = i + view.getTotalPaddingLeft();
        }
        assertTrue("word not laid out", x >= 0);
        // y is the middle of the line. Layout coordinates start inside the padding, so both x and
        // y add the view's total padding.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 50 ms apart form a tap; idle then lets the resulting
        // navigation run.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        DicRun.idle();
    }
}
