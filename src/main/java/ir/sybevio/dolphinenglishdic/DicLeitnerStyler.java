/*
 * Turns a word's meanings and examples into markup text for the two sides of a Leitner card, using
 * BBStringBuilder and colors from DicStyler. The list given to the constructor is kept by
 * reference and read again on each styleBackCard call. A null list makes both style methods return
 * null.
 */
package ir.sybevio.dolphinenglishdic;

import ir.sybevio.dolphinenglishdic.database.DicStyler;
import ir.sybevio.dolphinenglishdic.database.models.DicExample;
import ir.sybevio.dolphinenglishdic.database.models.DicMeaningItem;
import ir.sybevio.inside.sharedlibs.$;

import java.util.ArrayList;
import java.util.List;

public class DicLeitnerStyler {
    private static final String diamond = "◆";
    private static final String bullet = "•";
    private static final String diamondSpace = diamond + " ";
    private static final String bulletSpace = bullet + " ";
    public static class LeitnerDefinitions {
        public DicMeaningItem meaning = null;
        public List<DicExample> examples = new ArrayList<>();
    }

    private List<LeitnerDefinitions> listOfDef;

    public DicLeitnerStyler(List<LeitnerDefinitions> definitions) {
        listOfDef = definitions;
    }

    public String styleFrontCard(String wordText, String metaText) {
        if (listOfDef == null)
            return null;
        // The word goes in a bold, large, colored word tag. The meta line and its newline are
        // added only when metaText is non-empty.
        BBStringBuilder frontCard = BBStringBuilder.builder()
                .tag("word").addProperty("bold", "true").addProperty("size", "L").addProperty("color", DicStyler.wordColor).text(wordText).endTag();
        if (metaText != null && metaText.length() > 0)
            frontCard.newLine().tag("meta").addProperty("italic", "true").addProperty("color", DicStyler.metaColor).text(metaText).endTag();

        return frontCard.toString();
    }

    public String styleBackCard(String note) {
        if (listOfDef == null)
            return null;
        BBStringBuilder meaningsSection = BBStringBuilder.builder();
        meaningsSection.tag("meanings");
        // meaningIndex advances for every definition, even one with a null meaning, so tag numbers
        // follow list position: the second definition's first example is tagged 2-example1 inside
        // examples2.
        int meaningIndex = 1;
        for (LeitnerDefinitions definition : listOfDef) {
            String meaningIndexStr = String.valueOf(meaningIndex);
            DicMeaningItem dicMeaning = definition.meaning;
            if (dicMeaning != null) {
                meaningsSection.tag("meaningtitle" + meaningIndexStr).addProperty("color", DicStyler.meaningColor).text(diamondSpace + dicMeaning.getMeaning()).endTag();
                meaningsSection.newLine();
            }
            // A definition with no examples gets no examples tag at all.
            if (definition.examples.size() > 0) {
                meaningsSection.tag("examples" + meaningIndexStr).addProperty("italic", "true").addProperty("lead", "40").addProperty("size", "s").addProperty("color", DicStyler.examplesColor);
                int exampleIndex = 1;
                for (DicExample dicExample : definition.examples) {
                    String exampleIndexStr = String.valueOf(exampleIndex);
                    meaningsSection.tag(meaningIndexStr + "-example" + exampleIndexStr);
                    String exen = dicExample.getExample();
                    String exfa = dicExample.getExample_fa();
                    // If $.empty(exen) holds, only exfa is written. Otherwise, if $.empty(exfa)
                    // holds, only exen is written. In the remaining case exen is written, then
                    // exfa on the next line. Each example ends with a newline inside its tag.
                    if ($.empty(exen))
                        meaningsSection.text(bulletSpace + exfa);
                    else if ($.empty(exfa))
                        meaningsSection.text(bulletSpace + exen);
                    else
                        meaningsSection.text(bulletSpace + exen).newLine().text(exfa);
                    meaningsSection.newLine();
                    meaningsSection.endTag();
                    exampleIndex++;
                }
                meaningsSection.endTag();
                meaningsSection.newLine();
            }
            meaningIndex++;
        }
        // Closes the outer meanings tag; the note is appended after it, outside any tag.
        meaningsSection.endTag();

        if ($.notEmpty(note)) {
            meaningsSection.newLine().text(note);
        }

        return meaningsSection.toString();
    }
}
