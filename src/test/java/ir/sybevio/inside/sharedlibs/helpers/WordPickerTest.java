/*
 * Checks, under Robolectric with a real TextView, two separate steps. WordPicker returns the run
 * of letters covering a text offset, or null when the character there is not a letter or the
 * offset falls outside the text. TextViewPosition turns a point into a layout offset by removing
 * padding, clamping to the text area, adding scroll and then asking the layout for the line and
 * the offset.
 */
package ir.sybevio.inside.sharedlibs.helpers;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The word under a touch: TextViewPosition maps the touch to an offset, WordPicker takes the word there. */
@RunWith(RobolectricTestRunner.class)
public class WordPickerTest {

    private final TextView view = new TextView(RuntimeEnvironment.getApplication());

    @Test
    public void wordIsTheRunOfLettersAroundTheOffset() {
        view.setText("ab, cd-ef سیب");
        // Entry i is the word for offset i - 1, so the loop covers offsets -1 through 13. For
        // example, offset 5 ('d') gives cd, while offset 6, the hyphen, gives null. A word needs a
        // letter at the offset itself, and the Persian letters count as letters.
        String[] expected = {null, "ab", "ab", null, null, "cd", "cd", null, "ef", "ef", null, "سیب", "سیب", "سیب", null};
        for (int offset = -1; offset < expected.length - 1; offset++)
            assertEquals("offset " + offset, expected[offset + 1], new WordPicker(offset, view).getWord());
        assertNull(new WordPicker(13, view).getWord());
        view.setText("");
        assertNull(new WordPicker(0, view).getWord());
        // A null view yields null rather than throwing.
        assertNull(new WordPicker(0, null).getWord());
    }

    @Test
    public void touchIsTakenInsideThePaddingAndScrollBeforeTheLayoutIsAsked() {
        TextViewPosition position = new TextViewPosition(view);
        view.setText("first line\nsecond line\nthird");
        // Before the view is measured and laid out, the lookup gives -1.
        assertEquals(-1, position.getOffsetForPosition(5, 5));

        view.setPadding(10, 6, 20, 4);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 300);
        // With left padding 10, x 4 would become -6 and is clamped to 0, while x 35 becomes 25.
        assertEquals(0f, position.convertToLocalHorizontalCoordinate(4), 0);
        assertEquals(25f, position.convertToLocalHorizontalCoordinate(35), 0);
        // The right edge clamps to width minus right padding minus one: 200 - 20 - 1 = 179.
        assertEquals(179f, position.convertToLocalHorizontalCoordinate(500), 0);
        view.scrollTo(7, 0);
        // Scroll is added after the padding is taken off: 35 - 10 + 7 = 32.
        assertEquals(32f, position.convertToLocalHorizontalCoordinate(35), 0);

        int second = view.getLayout().getLineTop(1);
        assertEquals(0, position.getLineAtCoordinate(0));
        assertEquals(1, position.getLineAtCoordinate(6 + second));
        assertEquals(2, position.getLineAtCoordinate(1000));
        assertEquals(view.getLayout().getOffsetForHorizontal(1, 32), position.getOffsetForPosition(35, 6 + second));
    }
}
