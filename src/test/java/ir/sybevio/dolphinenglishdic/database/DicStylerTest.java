/*
 * Builds dictionary entries with the shared item helper and checks what DicStyler makes of them.
 * header() gives markup for the word and its types, and style() gives markup for the phonetics,
 * numbered meanings with their examples, and the related words. The text helper strips the tags,
 * so equality checks compare only the visible text, while the contains() checks pin down tag
 * names, attributes and nesting. A second test covers entries with missing parts and a null entry.
 */
package ir.sybevio.dolphinenglishdic.database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.RealmList;
import ir.sybevio.dolphinenglishdic.database.models.DicItem;
import ir.sybevio.dolphinenglishdic.database.models.DicString;
import ir.sybevio.inside.sharedlibs.widgets.BBString;

import static ir.sybevio.dolphinenglishdic.TestDictionaries.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DicStylerTest {

    @Test
    public void fullEntryGivesPhoneticsNumberedMeaningsExamplesAndRelatedWords() {
        // As the expected text below shows, the first '|' part becomes the first meaning's title
        // and the rest become its examples, while 'tree' is a second meaning with no examples.
        DicItem apple = item(1, "apple", "noun\nverb", "a", "b", "fruit|an apple|red apple", "tree");
        // A Persian line on the first example is shown under its English line, between 'an apple'
        // and 'red apple'.
        apple.getMeanings().get(0).getExamples().get(0).setExample_fa("sib");
        RealmList<DicString> related = new RealmList<DicString>();
        related.add(new DicString().setValue("apples"));
        related.add(new DicString().setValue("pear"));
        apple.setRelated(related);
        DicStyler styler = new DicStyler(apple);

        // Types stored on separate lines come back joined by a comma in an italic meta tag.
        assertEquals("[word bold=\"true\" size=\"L\" color=\"#3F51B5\"]apple[/word] [meta italic=\"true\"]noun,verb[/meta]",
                styler.header());
        String style = styler.style();
        // Each phonetic line is led by a non-breaking space, each meaning ends with a blank line,
        // and the related words follow a Persian label, joined by ' , '.
        assertEquals("[AMERICAN]\u00a0/apple/\n[BRITISH]\u00a0/apple/\n1. fruit\nan apple\nsib\nred apple\n\n2. tree\n"
                + "\nکلمات مرتبط :\napples , pear", text(style));
        // The examples block is numbered by meaning, and each example tag carries both the meaning
        // and the example index, as in 1-example2.
        assertTrue(style, style.contains("[examples1 italic=\"true\" lead=\"40\" size=\"s\" color=\"#444444\"]"
                + "[1-example1]an apple\nsib\n[/1-example1][1-example2]red apple\n[/1-example2][/examples1]"));
        assertTrue(style, style.contains("[2][number2 bold=\"true\" color=\"#88aa11\"]2. [/number2]"
                + "[meaningtitle2 color=\"#B71C1C\"]tree[/meaningtitle2][/2]"));
    }

    @Test
    public void missingPartsLeaveNoTrace() {
        DicItem item = item(2, "x", null, null, null, "m|en", "n");
        // An empty American phonetic drops its line entirely.
        item.setPhonetic_am("");
        // An example with no English text still shows its Persian line alone.
        item.getMeanings().get(0).getExamples().get(0).setExample(null);
        item.getMeanings().get(0).getExamples().get(0).setExample_fa("fa only");
        DicStyler styler = new DicStyler(item);
        // With no types, the header has no meta tag at all.
        assertEquals("[word bold=\"true\" size=\"L\" color=\"#3F51B5\"]x[/word]", styler.header());
        assertEquals("[BRITISH]\u00a0/x/\n1. m\nfa only\n\n2. n\n", text(styler.style()));

        item = item(3, "y", "", null, null);
        item.setPhonetic_am(null);
        item.setPhonetic_br(null);
        styler = new DicStyler(item);
        assertEquals("[word bold=\"true\" size=\"L\" color=\"#3F51B5\"]y[/word]", styler.header());
        // With no phonetics and no meanings, style() returns an empty string; only a null entry
        // gives null.
        assertEquals("", styler.style());

        assertNull(new DicStyler(null).header());
        assertNull(new DicStyler(null).style());
    }

    /**
     * Evaluating the markup into a StringBuilder leaves only the text a reader would see, without
     * tags.
     */
    private static String text(String markup) {
        StringBuilder text = new StringBuilder();
        new BBString(markup).evaluate(text);
        return text.toString();
    }
}
